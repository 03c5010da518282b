package unnamed;

import java.io.File;

import lorlerix.analysis.utils.LoggerQueueSingleton;

/**
 * The jdeps graph of archive dependencies, into the folder beside the DOT folder named with
 * "_archive".
 */
public class ArchiveDotTask extends DotTask {

    /**
     * "-summary" makes jdeps print only archive-level dependencies.
     */
    public ArchiveDotTask(File dotDir, LoggerQueueSingleton logger, boolean modular) {
        super(dotDir, logger, modular, "-summary", "_archive");
    }
}
