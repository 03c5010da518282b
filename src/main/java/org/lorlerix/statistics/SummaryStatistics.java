/*
 * Collects the top-level step statistics of a scan in one shared instance and renders them as a
 * text summary table. Statistics.endStatisticLog appends each finished top-level step to
 * statisticsList and adds its time to totalElapsedTime. printSummary then prints a banner, the
 * scan origin, column headings, one row per step with nested steps indented below their parent,
 * the total time and the exit code. Each row comes from the step's createComments followed by its
 * toString.
 */
package org.lorlerix.statistics;

import java.util.LinkedList;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DurationFormatUtils;
import org.lorlerix.statistics.StatisticsTypes.ScanOriginStatistics;
import org.lorlerix.utils.Prints.PrintUtils;
import org.lorlerix.utils.StatusCode;

public final class SummaryStatistics {

    /**
     * Created eagerly when the class loads; every caller shares this state, which persists until
     * replaced through the setters.
     */
    private static final SummaryStatistics instance = new SummaryStatistics();

    private static final String LORLERIX_SCAN_SUMMARY = "LorleRix Scan Summary:";
    private static final String STEP = "Step";
    private static final String COMPLETION_STATUS = "Completion Status";
    private static final String ELAPSED = "Elapsed";
    private static final String COMMENTS = "Comments";
    private static final String ELAPSED_RUNNING_TIME = "Elapsed running time:";
    private static final String SCAN_ORIGIN = "Scan Origin: ";

    public static final String TAB_SPACE = "   ";

    private static final int NUM_OF_LONG_SEPARATOR = 150;
    private static final int NUM_OF_SHORT_SEPARATOR = 61;
    public static final int COLUMNS_TAB_SPACE = 15;
    private static final int STEP_TAB_SPACE = 46;
    /**
     * Used both for the total running time here and for each row's elapsed column in
     * Statistics.toString.
     */
    public static final String ELAPSED_RUNNING_TIME_FORMAT = "HH:mm:ss.SS";

    private String scanOriginName;
    private LinkedList<Statistics> statisticsList = new LinkedList<>();
    private long totalElapsedTime;

    /* --- Static methods --- */

    public static SummaryStatistics getInstance() {
        return instance;
    }

    /* --- Getters & Setters --- */

    public LinkedList<Statistics> getStatisticsList() {
        return statisticsList;
    }

    public void setStatisticsList(LinkedList<Statistics> statisticsList) {
        this.statisticsList = statisticsList;
    }

    public long getTotalElapsedTime() {
        return totalElapsedTime;
    }

    public void setTotalElapsedTime(long totalElapsedTime) {
        this.totalElapsedTime = totalElapsedTime;
    }

    public String getScanOriginName() {
        return scanOriginName;
    }

    public void setScanOriginName(String scanOriginName) {
        this.scanOriginName = scanOriginName;
    }

    /* --- Public methods --- */

    public String printSummary(StatusCode processExitCode) {
        // The total-time label is padded to 80 characters before the formatted duration, and the
        // exit code prints as its enum name followed by its numeric value.
        return PrintUtils.getStatisticFirstLastSection(LORLERIX_SCAN_SUMMARY, NUM_OF_LONG_SEPARATOR, NUM_OF_SHORT_SEPARATOR, "-") + "\n" +
                PrintUtils.getSeparator(NUM_OF_LONG_SEPARATOR, "=") + "\n" +
                printScanOriginStatistics() + "\n" +
                PrintUtils.getSeparator(NUM_OF_LONG_SEPARATOR, "=") + "\n" +
                getColumnsName() + "\n" +
                PrintUtils.getSeparator(NUM_OF_LONG_SEPARATOR, "=") + "\n" +
                getSummaryInfo() + "\n" +
                PrintUtils.getSeparator(NUM_OF_LONG_SEPARATOR, "=") + "\n" +

                // elapsed running time
                ELAPSED_RUNNING_TIME + PrintUtils.printSpaces(80 - ELAPSED_RUNNING_TIME.length()) + DurationFormatUtils.formatDuration(totalElapsedTime, ELAPSED_RUNNING_TIME_FORMAT) + "\n" +
                PrintUtils.getSeparator(NUM_OF_LONG_SEPARATOR, "=") + "\n" +
                "Process finished with exit code " + processExitCode.name() + " (" + processExitCode.getValue() + ")";
    }

    /* --- Private methods --- */

    private String printScanOriginStatistics() {
        // A null, empty or whitespace-only origin name yields an empty line between the
        // separators.
        if (StringUtils.isNotBlank(scanOriginName)) {
            return SCAN_ORIGIN + scanOriginName;
        }
        return "";
    }

    private String getSummaryInfo() {
        StringBuilder stringBuilder = new StringBuilder();

        for (Statistics statistics : statisticsList) {

            /** The scan origin is printed in its own section */
            if (statistics instanceof ScanOriginStatistics) {
                continue;
            }

            // createComments must run before toString because subclasses fill the Comments column
            // there.
            statistics.createComments();

            /** Print the statistics with its sub statistics */
            if (!statistics.getSubStatistics().isEmpty()) {
                stringBuilder.append(statistics.toString());
                stringBuilder.append("\n");

                // Children start one tab deep; both branches print the parent row the same way,
                // and they differ only in this recursion.
                subStatisticsHierarchy(stringBuilder, statistics, 1);
            } else {
                stringBuilder.append(statistics.toString());
                stringBuilder.append("\n");
            }

        }
        return stringBuilder.toString();
    }

    private void subStatisticsHierarchy(StringBuilder stringBuilder, Statistics statistics, int numberOfTabs) {
        for (Statistics subStatistics : statistics.getSubStatistics()) {
            // Sets the depth before toString so the shortened name area offsets the prepended
            // TAB_SPACE indent, keeping the status column aligned with top-level rows.
            subStatistics.setNumberOfTabs(numberOfTabs);
            subStatistics.createComments();

            for (int i = 0; i < numberOfTabs; i++) {
                stringBuilder.append(TAB_SPACE);
            }
            stringBuilder.append(subStatistics.toString());
            stringBuilder.append("\n");

            if (!subStatistics.getSubStatistics().isEmpty()) {
                // Each deeper level adds one more TAB_SPACE, e.g. a grandchild row is prefixed by
                // six spaces.
                subStatisticsHierarchy(stringBuilder, subStatistics, numberOfTabs + 1);
            }
        }
    }

    private String getColumnsName() {
        // Headings are spaced by fixed counts: "Step" plus 46 spaces puts "Completion Status" at
        // character 50.
        return STEP + PrintUtils.printSpaces(STEP_TAB_SPACE) + COMPLETION_STATUS + PrintUtils.printSpaces(COLUMNS_TAB_SPACE) + ELAPSED + PrintUtils.printSpaces(COLUMNS_TAB_SPACE + 3) + COMMENTS;
    }
}
