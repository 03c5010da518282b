package lorlerix.analysis.utils;

import java.nio.file.Path;

import com.google.gson.ExclusionStrategy;

/**
 * The file logger of the analyses under the name the analyses use: a facade over ViaLogger.
 */
public final class LoggerQueueSingleton {

    private static final LoggerQueueSingleton INSTANCE = new LoggerQueueSingleton();

    private LoggerQueueSingleton() {
    }

    public static LoggerQueueSingleton getInstance() {
        return INSTANCE;
    }

    public void log(String message) {
        ViaLogger.getInstance().log(message);
    }

    /**
     * Writes the object as JSON to the file of that name in the data folder of the logs.
     */
    public <T> void infoInNewFile(T object, String fileName) {
        ViaLogger.getInstance().logToFile(object, fileName);
    }

    /**
     * The same, leaving out of the JSON the fields that the strategy excludes.
     */
    public <T> void infoInNewFile(T object, String fileName, ExclusionStrategy exclusionStrategy) {
        ViaLogger.getInstance().logToFile(object, fileName, exclusionStrategy);
    }

    public void error(MessageCode code, String trace, String message) {
        ViaLogger.getInstance().error(code, trace, message);
    }

    public void error(String message) {
        ViaLogger.getInstance().error(message);
    }

    public void debug(String message) {
        ViaLogger.getInstance().debug(message);
    }

    /**
     * Logs the prefix with the object as JSON.
     */
    public void safeLogInfo(Object object, String prefix) {
        ViaLogger.getInstance().safeLogInfo(prefix, object);
    }

    /**
     * The same, leaving out of the JSON the fields that the strategy excludes.
     */
    public void safeLogInfo(Object object, String prefix, ExclusionStrategy exclusionStrategy) {
        ViaLogger.getInstance().safeLogInfo(object, prefix, exclusionStrategy);
    }

    /**
     * The folder of the analysis logs, under which the analyses keep their work files.
     */
    public Path getLorlerixPath() {
        return ViaLogger.getInstance().getEUALogsDirectory();
    }
}
