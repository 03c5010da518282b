/*
 * A single cleanup action that CleanupManager runs at the end of the run.
 */
package org.lorlerix.utils.shutdown.cleanup;

public interface ICleanupExecutor {

    void executeCleanup();
}
