package unnamed;

import java.io.File;

import lorlerix.analysis.utils.LoggerQueueSingleton;

/**
 * jdeps graphs of class dependencies, into the DOT folder that the analysis reads.
 */
public class ClassDotTask extends DotTask {

    public ClassDotTask(File dotDir, LoggerQueueSingleton logger, boolean modular) {
        // "-verbose:class" makes jdeps list dependencies class by class.
        super(dotDir, logger, modular, "-verbose:class", "");
    }
}
