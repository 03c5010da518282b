/*
 * Base class for a timed scan step that records its completion status, elapsed time and comments,
 * and renders itself as one row of the scan summary table. A step calls startStatisticLog, does
 * its work, then calls one of the endStatisticLog overloads. A top-level step other than
 * ScanOriginStatistics then appends itself to the shared SummaryStatistics and adds its time to
 * the running total. Steps nest through subStatistics, which SummaryStatistics walks, setting
 * numberOfTabs before each toString. Subclasses fill comments in createComments and may override
 * the instance mergeStatisticsData, which the static merge uses to fold equal steps together.
 */
package org.lorlerix.statistics;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.DurationFormatUtils;
import org.apache.commons.lang.time.StopWatch;
import org.slf4j.Logger;
import org.lorlerix.statistics.StatisticsTypes.ScanOriginStatistics;
import org.lorlerix.utils.Prints.PrintUtils;
import org.lorlerix.utils.logger.LoggerFactory;

public abstract class Statistics implements Serializable {

    private final Logger logger = LoggerFactory.getLogger(Statistics.class);

    private static final long serialVersionUID = -5972838738131528661L;
    private static final String START = "Start: ";
    private static final String END = "End: ";
    private static final int NUM_OF_LONG_SEPARATOR = 72;
    private static final int NUM_OF_SHORT_SEPARATOR = 20;
    private static final int COMPLETION_STATUS_COLUMN = 55;
    public static final String DEFAULT_COMMENTS = "--------";

    private StopWatch stopWatch;
    private String stepName;
    private CompletionStatus completionStatus;
    private boolean isSubStatistics;
    private boolean printToLog;
    private Collection<Statistics> subStatistics;
    /**
     * Stays 0 until an end call or setElapsedTime sets it; endStatisticLog(status) keeps an
     * earlier non-zero value instead of the stopwatch reading.
     */
    private long elapsedTime;
    /**
     * Indent depth, set by SummaryStatistics before rendering a nested step; each level shortens
     * the name area by the three characters of TAB_SPACE.
     */
    private int numberOfTabs = 0;
    public String scannerType;

    protected String comments;

    public abstract void createComments();

    /**
     * Returns null unless a subclass overrides it.
     */
    public List<String> getTypesAsString() {
        return null;
    }

    /* --- Constructors --- */

    public Statistics(String stepName, boolean isSubStatistics, boolean printToLog) {
        this.stepName = stepName;
        this.isSubStatistics = isSubStatistics;
        this.comments = DEFAULT_COMMENTS;
        this.printToLog = printToLog;

        this.stopWatch = new StopWatch();
        this.subStatistics = new LinkedList<>();
        this.scannerType = "";
    }

    /* --- Public methods --- */


    @Override
    public String toString() {

        // Trims the name so it ends at least three characters before the status column. This
        // overwrites stepName, so the truncation persists after rendering. With two tabs the limit
        // is 55 - 3 - 6 = 46 characters.
        stepName = stepName.substring(0, Math.min(stepName.length(), COMPLETION_STATUS_COLUMN - 3 - SummaryStatistics.TAB_SPACE.length() * numberOfTabs));

        // Name plus margin plus indent always total 55. After the 2-space reduction below, the
        // status starts at character 53 of the row at every depth, counting the indent
        // SummaryStatistics prepends.
        int stepMargin = COMPLETION_STATUS_COLUMN - stepName.length() - (SummaryStatistics.TAB_SPACE.length() * numberOfTabs);
        // A zero elapsed time prints DEFAULT_COMMENTS with two spaces on each side instead of a
        // formatted duration.
        String elapsedTime = getElapsedTime() != 0 ? DurationFormatUtils.formatDuration(getElapsedTime(), SummaryStatistics.ELAPSED_RUNNING_TIME_FORMAT) : PrintUtils.printSpaces(2) + DEFAULT_COMMENTS + PrintUtils.printSpaces(2);

        // completionStatus must already be set, normally by endStatisticLog, or this throws
        // NullPointerException. The status is padded to 15 characters plus 12; e.g. COMPLETED (9
        // letters) gets 18 spaces.
        return stepName + PrintUtils.printSpaces(stepMargin - 2)
                + completionStatus.toString()
                + PrintUtils.printSpaces((15 - completionStatus.toString().length()) + 12)
                + elapsedTime
                + PrintUtils.printSpaces(SummaryStatistics.COLUMNS_TAB_SPACE)
                + comments;
    }

    /* --- Getters & Setters --- */

    public StopWatch getStopWatch() {
        return stopWatch;
    }

    public void setStopWatch(StopWatch stopWatch) {
        this.stopWatch = stopWatch;
    }

    public void setStepName(String stepName) {
        this.stepName = stepName;
    }

    public String getStepName() {
        return stepName;
    }

    public CompletionStatus getCompletionStatus() {
        return completionStatus;
    }

    public void setCompletionStatus(CompletionStatus completionStatus) {
        this.completionStatus = completionStatus;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public String getComments() {
        return comments;
    }

    public boolean isSubStatistics() {
        return isSubStatistics;
    }

    public String getScannerType() {
        return scannerType;
    }

    public void setSubStatistics(boolean subStatistics) {
        isSubStatistics = subStatistics;
    }

    public boolean isPrintToLog() {
        return printToLog;
    }

    public void setPrintToLog(boolean printToLog) {
        this.printToLog = printToLog;
    }

    public Collection<Statistics> getSubStatistics() {
        return subStatistics;
    }

    public void addSubStatistics(Statistics statistics) {
        subStatistics.add(statistics);
    }

    public void setSubStatistics(Collection<Statistics> subStatistics) {
        this.subStatistics = subStatistics;
    }

    public long getElapsedTime() {
        return elapsedTime;
    }

    public void setElapsedTime(long elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    /* --- Statistics Log management --- */

    public void startStatisticLog() {
        // Commons-lang StopWatch.start throws IllegalStateException unless the watch is unstarted,
        // so each watch is started once unless setStopWatch supplies a fresh one.
        stopWatch.start();
        if (printToLog) logger.info(PrintUtils.getStatisticFirstLastSection(START + stepName, NUM_OF_LONG_SEPARATOR, NUM_OF_SHORT_SEPARATOR, "-"));
    }

    public void printStatisticLogStartMessage() {
        logger.info(PrintUtils.getStatisticFirstLastSection(START + stepName, NUM_OF_LONG_SEPARATOR, NUM_OF_SHORT_SEPARATOR, "-"));
    }

    public void endStatisticLog(CompletionStatus completionStatus) {
        // Requires a prior startStatisticLog; stopping a watch that is not running throws
        // IllegalStateException.
        stopWatch.stop();

        // Keeps an elapsed time set earlier, e.g. by setElapsedTime, instead of the stopwatch
        // reading.
        if (elapsedTime == 0L) {
            elapsedTime = stopWatch.getTime();
        }
        this.completionStatus = completionStatus;

        if (printToLog) logger.info(PrintUtils.getStatisticFirstLastSection(END + stepName, NUM_OF_LONG_SEPARATOR, NUM_OF_SHORT_SEPARATOR, "-"));

        // Only top-level steps are listed and timed in the summary. Nested steps are reached
        // through their parent's subStatistics, and ScanOriginStatistics is printed in its own
        // section. Calling an end method twice lists the step twice and adds its time twice.
        if (!isSubStatistics && !(this instanceof ScanOriginStatistics)) {
            SummaryStatistics.getInstance().getStatisticsList().add(this);

            long totalElapsedTime = SummaryStatistics.getInstance().getTotalElapsedTime() + getElapsedTime();
            SummaryStatistics.getInstance().setTotalElapsedTime(totalElapsedTime);
        }
    }

    /**
     * Uses a time measured elsewhere and never touches the stopwatch. A sub-statistic keeps its
     * previous elapsedTime, because the given value is stored only for top-level steps.
     */
    public void endStatisticLog(CompletionStatus completionStatus, long elapsedTime) {
        this.completionStatus = completionStatus;

        if (printToLog) logger.info(PrintUtils.getStatisticFirstLastSection(END + stepName, NUM_OF_LONG_SEPARATOR, NUM_OF_SHORT_SEPARATOR, "-"));

        if (!isSubStatistics && !(this instanceof ScanOriginStatistics)) {
            this.elapsedTime = elapsedTime;
            SummaryStatistics.getInstance().getStatisticsList().add(this);

            long totalElapsedTime = SummaryStatistics.getInstance().getTotalElapsedTime() + elapsedTime;
            SummaryStatistics.getInstance().setTotalElapsedTime(totalElapsedTime);
        }
    }

    public void setNumberOfTabs(int numberOfTabs) {
        this.numberOfTabs = numberOfTabs;
    }

    public void mergeStatisticsData(Statistics statisticsToMerge) {
        // The default only logs at debug, so merging leaves the target unchanged unless a subclass
        // overrides this.
        logger.debug("mergeStatisticsData is not implemented for this type. class: {}", this.getClass().getName());
    }

    /* --- Static methods --- */

    public static Collection<Statistics> mergeStatisticsData(Collection<Statistics> firstStatistics, Collection<Statistics> secondStatistics) {
        // Groups both collections by class name plus step name and keeps the first member of each
        // group, taken from firstStatistics when it has one. The rest of the group is merged into
        // that member in order, and the kept objects are the input instances, changed in place.
        // Result order follows HashMap iteration, not input order. Example: first = [A "Scan"] and
        // second = [A "Scan", B "Scan"] give two entries: first's A with second's A merged into
        // it, and B unchanged.
        Map<String, List<Statistics>> typeNameToStats = new HashMap<>();
        Collection<Statistics> result = new LinkedList<>();

        // map statistics by their class type and name
        mapStatisticsByTypeAndName(firstStatistics, typeNameToStats);
        mapStatisticsByTypeAndName(secondStatistics, typeNameToStats);

        // merge data of each statistics type
        for (Map.Entry<String, List<Statistics>> entry : typeNameToStats.entrySet()) {
            List<Statistics> statisticsListType = entry.getValue();

            // Every list has at least one element, because a key is only created when a statistic
            // is added under it.
            Statistics aggregated = statisticsListType.remove(0);

            result.add(aggregated);

            for (Statistics toMerge : statisticsListType) {
                aggregated.mergeStatisticsData(toMerge);
            }
        }
        return result;
    }

    private static void mapStatisticsByTypeAndName(Collection<Statistics> statistics, Map<String, List<Statistics>> statsMap) {

        for (Statistics stats :  statistics) {
            // Joining class name and step name keeps equal step names of different classes in
            // separate groups.
            String key = stats.getClass().getName() + "-" + stats.getStepName();
            if (!statsMap.containsKey(key)) {
                statsMap.put(key, new LinkedList<>());
            }
            statsMap.get(key).add(stats);
        }
    }

}
