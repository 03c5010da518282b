package org.lorlerix.agent.dependency.resolver.ant.xml.types;

import java.util.Vector;

import org.apache.tools.ant.Task;
import org.lorlerix.agent.dependency.resolver.ant.AntDependencyResolver;

/**
 * The {@code <lorlerix>} task: hands its modules to the Ant resolver when the target runs.
 */
public class LorlerixXmlAntTask extends Task {

    private final Vector<ModuleXmlElement> modules = new Vector<>();

    public void addModule(ModuleXmlElement module) {
        modules.add(module);
    }

    @Override
    public void execute() {
        // Replaces the shared module list on each run, so the last task executed wins.
        AntDependencyResolver.modules = modules;
    }
}
