package unnamed;

import java.io.File;

import lorlerix.analysis.utils.LoggerQueueSingleton;

/**
 * jdeps graphs of package dependencies, into the folder beside the DOT folder named with
 * "_package".
 */
public class PackageDotTask extends DotTask {

    public PackageDotTask(File dotDir, LoggerQueueSingleton logger, boolean modular) {
        // -verbose:package makes jdeps report dependencies between packages rather than between
        // classes.
        super(dotDir, logger, modular, "-verbose:package", "_package");
    }
}
