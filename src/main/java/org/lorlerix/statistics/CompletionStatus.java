/*
 * Final outcome of a step, recorded by Statistics.endStatisticLog and printed in the summary
 * table.
 */
package org.lorlerix.statistics;

public enum CompletionStatus {

    COMPLETED,
    SKIPPED,
    FAILED;
}
