/*
 * Runs each jdeps task in list order on one application path and class path, and throws
 * JdepsException unless at least one ClassDotTask succeeded.
 */
package unnamed;

import java.util.Collections;
import java.util.List;

import lorlerix.analysis.utils.LoggerQueueSingleton;

/**
 * Runs jdeps tasks on an application; fails when no class-level task succeeded.
 */
public class DotTaskRunner {

    private final List<DotTask> tasks;
    private final LoggerQueueSingleton logger;
    private final boolean verbose;

    public DotTaskRunner(List<DotTask> tasks, LoggerQueueSingleton logger, boolean verbose) {
        this.tasks = tasks;
        this.logger = logger;
        this.verbose = verbose;
    }

    public void run(String outPath, String classPath) {
        boolean classGraphs = false;
        for (DotTask task : tasks) {
            boolean done = task.run(Collections.emptyList(), classPath, Collections.singletonList(outPath), verbose);
            // DotTask.run has already logged a failed task, and the failure does not stop the
            // loop; only a successful ClassDotTask sets the flag.
            classGraphs |= done && task instanceof ClassDotTask;
        }
        // An empty task list also throws here, and so does a failed ClassDotTask alongside a
        // successful task of another kind.
        if (!classGraphs) {
            throw new JdepsException("jdeps gave no class graph of " + outPath);
        }
        logger.log("jdeps graphs of " + outPath + " written");
    }
}
