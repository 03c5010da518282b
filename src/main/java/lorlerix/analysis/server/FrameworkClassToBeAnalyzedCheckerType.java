/*
 * Selects which checker FrameworkClassToBeAnalyzedChecker.getServer builds.
 */
package lorlerix.analysis.server;

public enum FrameworkClassToBeAnalyzedCheckerType
{
    PROD,
    TESTING
}
