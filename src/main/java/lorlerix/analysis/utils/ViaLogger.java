/*
 * Keeps one process-wide logger that appends timestamped lines to a log file in a temporary
 * directory, moving to a fresh timestamped file once the current one passes 20 MiB. Plain text
 * lines go nowhere until setShouldWriteToFile(true) is called. Coded messages are also kept in an
 * in-memory list without duplicates, and coded errors set the hasErrors flag. Side files live in a
 * data subfolder beside the main log and are either appended line by line or overwritten with
 * indented Gson JSON. Serializing arbitrary objects is guarded, on one path by a one-minute
 * timeout on a worker thread and on the other by catching any Throwable.
 */
package lorlerix.analysis.utils;

import com.google.gson.ExclusionStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonWriter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.exception.ExceptionUtils;

import via.LogMessage;
import via.TempPathProvider;

/**
 * A single-constant enum, so INSTANCE is created once at class initialization and shared by every
 * caller and thread.
 */
public enum ViaLogger {
    INSTANCE;

    public static final String DATA = "data";
    public static final String BENCHMARK_DEBUG_FILENAME = "performance_debug_info.txt";

    /**
     * 20 × 1024 × 1024 bytes; getFilename compares the current log's length against it.
     */
    private static final int FILE_SIZE_IN_BYTES = 20971520; // 20 Megabytes

    private static final String EOL = "\n";

    private final SimpleDateFormat logNameFormat;
    private final SimpleDateFormat messagesDateFormat;
    /**
     * Wrapped as a synchronized list so concurrent add and contains calls do not corrupt it;
     * getMessages returns this same list, so callers see later additions.
     */
    private final List<LogMessage> messages;
    /**
     * Set only by error(MessageCode, String, String) when a new message is recorded, and never
     * reset.
     */
    private boolean hasErrors;

    private Path euaLogsDirectory;
    private String logName;
    /**
     * Starts false, so both log(String) and log(String, String) write nothing until a caller
     * enables file output.
     */
    private boolean shouldWriteToFile;


    /**
     * The two formats are assigned before getNewLogName runs, because that method locks on
     * logNameFormat and would fail on a null field.
     */
    ViaLogger() {
        logNameFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        messagesDateFormat = new SimpleDateFormat("hh:mm:ss");
        euaLogsDirectory = getNewTempPath();
        messages = Collections.synchronizedList(new LinkedList<>());
        logName = getNewLogName();
    }

    private static Path getNewTempPath() {
        return TempPathProvider.newTempPath();
    }

    public static ViaLogger getInstance() {
        return INSTANCE;
    }

    /**
     * Later log lines and data files go to the new directory; logName is kept, so the first line
     * written there starts a file with the existing name.
     */
    public void setNewTempPath() {
        this.euaLogsDirectory = getNewTempPath();
    }

    public List<LogMessage> getMessages() {
        return messages;
    }

    public void setShouldWriteToFile(boolean shouldWriteToFile) {
        this.shouldWriteToFile = shouldWriteToFile;
    }

    /**
     * This directory contains all data logs for Eua
     *
     * @return The path of the main logs directory
     */
    public Path getEUALogsDirectory() {
        return euaLogsDirectory;
    }

    /**
     * A missing file reports length 0 and is kept; once the file exceeds 20971520 bytes, a name
     * built from the current second replaces logName for this call and later ones.
     */
    public Path getFilename() {
        Path target = Paths.get(getEUALogsDirectory().toString(), logName);
        if (target.toFile().length() > FILE_SIZE_IN_BYTES) {
            logName = getNewLogName();
            target = Paths.get(getEUALogsDirectory().toString(), logName);
        }
        return target;
    }

    /**
     * Produces a line such as "02:05:09 <LogMessage text>" and appends it to the current main log,
     * which may just have rolled over.
     */
    public void log(String message) {
        if (shouldWriteToFile) {
            LogMessage logMessage = new LogMessage(message);
            String toWrite = String.format("%s %s", getCurrentTimePrefix(), logMessage.toString());
            writeToFile(toWrite, getFilename().toAbsolutePath().toString());
        }
    }

    /**
     * Logs to a dedicated file in the data folder of the EUA logs directory. Note that this will create any
     * file needed if it does not exist
     *
     * @param message      The message to log
     * @param logfileName - The name of the file to log into
     */
    public void log(String message, String logfileName) {
        if (!shouldWriteToFile)
        	{return;}

        // APPEND without CREATE needs the file to exist, which getDataLogfile ensures first; a
        // failure is reported through error and so lands in the main log.
        try(BufferedWriter writer = Files.newBufferedWriter(getDataLogfile(logfileName), StandardCharsets.UTF_8,
                                                            StandardOpenOption.APPEND)) {
            writer.write(message);
            // Adds a line break only when the message lacks one, so each message ends on its own
            // line.
            if (!message.endsWith("\n")) {
                writer.write("\n");
            }
        } catch(IOException e) {
            error("Failed logging message to dedicated logfile", e);
        }
    }

    /**
     * The message is stored in the list even when file output is off; if an equal LogMessage is
     * already present, it is neither written nor stored again.
     */
    public void log(MessageCode code, String trace, String message) {
        LogMessage logMessage = new LogMessage(message, code, trace);
        if (!messages.contains(logMessage)) {
            log(logMessage.toString());
            messages.add(logMessage);
        }
    }

    public <T> void logToFile(T message, String fileName) {
        logToFile(message, fileName, null);
    }

    /**
     * The data file is overwritten on each call, since newBufferedWriter without options truncates
     * it; failures are logged to the main log.
     */
    public <T> void logToFile(T message, String fileName, ExclusionStrategy exclusionStrategy) {
        try {
            writeComplexObject(message, exclusionStrategy, getDataLogfile(fileName));
        } catch(IOException e) {
            log("failed logging to file " + fileName + ". Exception message: " + e.getMessage());
        }
    }

    private <T> void writeComplexObject(T message, ExclusionStrategy exclusionStrategy, Path dataLogFile) throws IOException {
        Gson gson = getGson(exclusionStrategy);

        try(JsonWriter writer = new JsonWriter(Files.newBufferedWriter(dataLogFile, StandardCharsets.UTF_8))) {
            writer.setIndent("  "); // Add formatting to the debug-json file
            // Passing the runtime class serializes the fields of the actual subclass, not only
            // those declared by T.
            gson.toJson(message, message.getClass(), writer);
        }
   }

    /**
     * Joins code, trace and message with no separator, and neither stores the message nor sets
     * hasErrors.
     */
    public void debug(MessageCode code, String trace, String message) {
        debug(code.toString() + trace + message);
    }

    /**
     * Follows the same check-and-store path as log(MessageCode, String, String), then flags the
     * logger as having errors.
     */
    public void error(MessageCode code, String trace, String message) {
        LogMessage logMessage = new LogMessage(message, code, trace);
        if (!messages.contains(logMessage)) {
            log(logMessage.toString());
            messages.add(logMessage);
            hasErrors = true;
        }
    }

    public void error(MessageCode code, Object trace, Object message) {
        error(code, trace.toString(), message.toString());
    }

    public boolean hasErrors() {
        return hasErrors;
    }

    public void debug(String message) {
        writeLogs("debug -> ", message);
    }

    /**
     * Unlike the coded overload, this only writes a line and leaves hasErrors unchanged.
     */
    public void error(String message) {
        writeLogs("error -> ", message);
    }

    public void error(String prefix, Exception e) {
        error(prefix + getExceptionLogString(e));
    }

    /**
     * Adds two tab-indented parts, the localized message and the full stack trace from
     * commons-lang3.
     */
    private String getExceptionLogString(Exception e) {
        return "\n\tException message: " +
                e.getLocalizedMessage() +
                "\n\tStacktrace: " +
                ExceptionUtils.getStackTrace(e);
    }

    public void warn(String message) {
        writeLogs("warn -> ", message);
    }

    public void warn(String prefix, Exception e) {
        warn(prefix + getExceptionLogString(e));
    }

    /**
     * Serialization runs on a worker thread bounded to one minute; a failure inside the worker
     * arrives as ExecutionException, an overrun as TimeoutException, and either is logged instead
     * of thrown.
     */
    public void safeLogInfo(String message, Object object) {
        try {
            Runnable runner = () -> serializeAndWrite(message, object);
            runWithTimeout(runner);
        }
        catch(OutOfMemoryError | InterruptedException | ExecutionException | TimeoutException e) {
            log(message + " : Caught " + e.getClass().getSimpleName() + " in json serialization: " + e.getMessage());
        }
    }

    public void safeLogInfo(Object object, String prefix, ExclusionStrategy exclusionStrategy) {
        try {
            String json = gsonify(object, exclusionStrategy);
            String message = String.format("%s %s", prefix, json);
            log(message);
        } catch (Throwable t) {
            log(prefix + " : Caught throwable in json serialization: " + t.getMessage());
        }
    }

    private String getNewLogName() {
        // SimpleDateFormat is not thread-safe, so calls to format on it are serialized.
        synchronized (logNameFormat) {
            return "log_" + logNameFormat.format(new Date()) + ".txt";
        }
    }

    private String gsonify(Object object, ExclusionStrategy exclusionStrategy) {

        return new GsonBuilder().addSerializationExclusionStrategy(exclusionStrategy).create().toJson(object);

    }

    private Gson getGson(ExclusionStrategy exclusionStrategy){

        // With a null strategy no exclusion is added and a default Gson is used.
        return exclusionStrategy != null ?
                new GsonBuilder().addSerializationExclusionStrategy(exclusionStrategy).create()
                : new Gson();
    }

    private Path getDataLogfile(String dataLogfileName) throws IOException {
        Path mainLogFile = getFilename();
        // Resolves to <log directory>/data/<name>; the call to getFilename can roll the main log
        // name but does not change the directory.
        Path targetLogFile = Paths.get(mainLogFile.toAbsolutePath().getParent().toString(), DATA, dataLogfileName);
        createFileIfNotExists(targetLogFile.toFile());

        return targetLogFile;
    }

    private void writeToFile(String msg, String fileName) {
        File f = new File(fileName);

        try {
            createFileIfNotExists(f);
            // Locks on the singleton so lines from concurrent threads are appended whole; the
            // writer uses the platform default charset.
            synchronized (this) {
                try (FileOutputStream stream = new FileOutputStream(f, true)) {
                    try(OutputStreamWriter osr = new OutputStreamWriter(stream)) {
                        try(BufferedWriter bufferedWriter = new BufferedWriter(osr)) {
                            bufferedWriter.write(msg);
                            bufferedWriter.newLine();
                        }
                    }
                }
            }
        } catch(IOException e) {
            //TODO: Add failure to log the log?
        }
    }

    private void createFileIfNotExists(File f) throws IOException {
        if (f.exists())
        	{return;}
        // mkdirs builds the whole chain, such as the logs directory and its data folder, before
        // createNewFile runs.
        if (f.getParentFile() != null)
        	if (!f.getParentFile().exists())
        		{f.getParentFile().mkdirs();}
        f.createNewFile();
    }

    private void writeLogs(String type, String message) {
        log(type + message);
    }

    private void runWithTimeout(Runnable runnable) throws InterruptedException, ExecutionException, TimeoutException {
        // A fresh pool per call, shut down in finally, so its threads do not outlive the call.
        ExecutorService executor = Executors.newCachedThreadPool();
        Future<?> future = executor.submit(runnable);
        try {
            future.get(1, TimeUnit.MINUTES);
        }
        catch(TimeoutException ex) {
            // cancel(true) interrupts the worker; a serializer that ignores interrupts can keep
            // running after the exception is rethrown.
            future.cancel(true);
            throw ex;
        }
        finally {
            executor.shutdownNow();
        }
    }

    private void serializeAndWrite(String message, Object object) {
        Gson gson = new Gson();
        // No separator is placed between the message and the JSON.
        log(message + gson.toJson(object));
    }

    private String getCurrentTimePrefix() {
        // The formatter is not thread-safe, and threads log through the one instance.
        synchronized (messagesDateFormat) {
            // hh is the 12-hour clock with no AM/PM marker, so 14:05:09 prints as 02:05:09.
            return messagesDateFormat.format(new Date());
        }
    }
}
