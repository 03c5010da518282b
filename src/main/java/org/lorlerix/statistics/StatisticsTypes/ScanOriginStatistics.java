package org.lorlerix.statistics.StatisticsTypes;

import org.lorlerix.statistics.Statistics;

/**
 * The step of a scan origin; its comments say what the scan found.
 */
public class ScanOriginStatistics extends Statistics {

    private int projects;
    private int dependencies;

    public ScanOriginStatistics(String stepName) {
        super(stepName, false, true);
    }

    /**
     * Must be called before createComments, which otherwise reports zeros.
     */
    public void setFound(int projects, int dependencies) {
        this.projects = projects;
        this.dependencies = dependencies;
    }

    @Override
    public void createComments() {
        // For example: "Total projects: 2, total dependencies: 15".
        comments = "Total projects: " + projects + ", total dependencies: " + dependencies;
    }
}
