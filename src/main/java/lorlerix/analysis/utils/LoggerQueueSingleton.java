package lorlerix.analysis.utils;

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
}
