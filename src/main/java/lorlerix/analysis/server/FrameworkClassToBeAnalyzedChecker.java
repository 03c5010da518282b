/*
 * Picks a checker by type: PROD throws NotImplementedException, and TESTING returns a
 * LocalFrameworkClassToBeAnalyzedChecker. Instances expose vulnerableClassesCallers, which is null
 * until assigned.
 */
package lorlerix.analysis.server;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

import unnamed.ClassNameSet;

public class FrameworkClassToBeAnalyzedChecker extends ServerSender<ClassNameSet>
{
    ClassNameSet vulnerableClassesCallers;

    protected FrameworkClassToBeAnalyzedChecker()
    {
    }

    public ClassNameSet getVulnerableClassesCallers()
    {
        return vulnerableClassesCallers;
    }

    public static FrameworkClassToBeAnalyzedChecker getServer(FrameworkClassToBeAnalyzedCheckerType type)
    {
        if (type.equals(FrameworkClassToBeAnalyzedCheckerType.PROD))
        {
            throw new NotImplementedException();
        }
        // The assert runs only with assertions enabled. Without them, any non-PROD value reaches
        // the local checker, and a null type throws NullPointerException.
        assert type.equals(FrameworkClassToBeAnalyzedCheckerType.TESTING);
        return new LocalFrameworkClassToBeAnalyzedChecker();
    }
}
