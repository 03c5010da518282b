package unnamed;

import lorlerix.analysis.utils.LoggerQueueSingleton;

/**
 * Logs the progress of an analysis, when reporting is on, each time it passes a multiple of the
 * step (in percent).
 */
public final class AnalysisProgress {

    /**
     * Starts at -1 so that the first report, even at 0%, is logged.
     */
    private int reported = -1;

    public synchronized void updateProgress(boolean report, double percent, int step) {
        // The cast binds before the division. For 37.9 with step 10, 37 / 10 gives 3, logged as
        // 30%. A step of 0 throws ArithmeticException.
        int passed = (int) percent / step;
        if (report && passed > reported) {
            reported = passed;
            LoggerQueueSingleton.getInstance().log("analysis progress: " + passed * step + "%");
        }
    }

    public void completeProgress(boolean report, int step) {
        // Logs 100% unless it has already been reported.
        updateProgress(report, 100, step);
    }
}
