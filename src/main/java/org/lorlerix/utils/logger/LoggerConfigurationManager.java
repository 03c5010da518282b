package org.lorlerix.utils.logger;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.filter.ThresholdFilter;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.FileAppender;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.rolling.FixedWindowRollingPolicy;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy;
import ch.qos.logback.core.util.FileSize;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.lorlerix.utils.files.FilesUtils;
import org.lorlerix.utils.shutdown.cleanup.CleanupManager;
import org.lorlerix.utils.shutdown.cleanup.ICleanupExecutor;

/**
 * Configures Logback appenders programmatically and maintains cleanup for rolling logs.
 */
public class LoggerConfigurationManager implements ICleanupExecutor {

	/* --- Static members --- */
	public static final int LOGBACK_DEFAULT_MAX_FILE_SIZE = 10;
	public static final int LOGBACK_DEFAULT_MAX_FILE_COUNT = 3;
	public static final String LOGBACK_DEFAULT_LOG_LEVEL = Level.DEBUG.levelStr;
	public static final String LOGBACK_DEFAULT_LOCATION = Paths.get(".", "lorlerix").toString();
	public static final String LORLERIX_LOG_JSON = "lorlerix-log.json";
	private static final String ROLLING_APPENDER_NAME = "fileAppender";
	private static final String JSON_APPENDER_NAME = "jsonFileAppender";

	/**
	 * The lock object of the double-checked getInstance; instance is volatile, so no thread sees
	 * it before the constructor has finished.
	 */
	private static final Object lock = new Object();
	/**
	 * Captured once at class load, so every call to getLogFileDirectoryName in one run yields the
	 * same per-run folder name.
	 */
	private static final Date currentDate = new Date();
	private static volatile LoggerConfigurationManager instance = null;

	/* --- Private members --- */
	private String activeLogDirectoryPath = LOGBACK_DEFAULT_LOCATION;
	private String activeLogFileLevel = LOGBACK_DEFAULT_LOG_LEVEL;
	private String scanMethod;
	private boolean folderPerRun = true;

	/* --- Constructors --- */

	private LoggerConfigurationManager() {
		// Registering here means the singleton's cleanup runs on shutdown no matter which
		// configuration method, if any, was called.
		CleanupManager.addCleaner(this);
	}

	/* --- Interface implementation methods --- */

	@Override
	public void executeCleanup() {
		// Every appender of this logger is detached and stopped, which closes quick_mode.log
		// before the directory passes below run.
		stopLogger("quick_mode_logger");
		removeRollingFileAppender();
		removeJsonFileAppender();
		handleLogFilesAndDirectoriesDeletion();
	}

	/* --- Public methods --- */

	/**
	 * Configures the logger with the given parameters.
	 *
	 * @param logFileMaxCount Max count of log files
	 * @param logFileMaxSize  Max size of log file
	 * @param logFileLevel Log level
	 */
	public void setLoggerConfiguration(String logConsoleLevel, String logContext, int logFileMaxCount, int logFileMaxSize, String logFileLevel, String logFilesDirPath, String wssFolderPath) {
		activeLogFileLevel = logFileLevel;
		if (StringUtils.isNotEmpty(logContext)) {
			// Only a non-empty value replaces the context id, so an earlier id stays in effect
			// otherwise.
			LoggerFactory.contextId = logContext;
		}

		LoggerContext lc = (LoggerContext) org.slf4j.LoggerFactory.getILoggerFactory();

		// configure console logger instance
		updateConsoleLogLevel(lc, logConsoleLevel);

		// if log level is OFF then remove all rolling file appender and delete all empty logs directories
		if ("off".equalsIgnoreCase(activeLogFileLevel)) {
			removeRollingFileAppender();
			handleLogFilesAndDirectoriesDeletion();
		} else {
			// configure rolling file appender instance
			String logFileDirectoryPath = getLogFileDirectoryName(wssFolderPath, logFilesDirPath, folderPerRun);
			// remove the current RollingFileAppender and return the previous file
			String logFileForCopy = removeRollingFileAppender();
			// copy logs to the new location
			if (activeLogDirectoryPath != null && !activeLogDirectoryPath.equals(logFileDirectoryPath)) {
				copyAndDeleteLogsDirectory(logFileForCopy, logFileDirectoryPath);
			}
			// This must be set before addRollingFileAppender, which builds both the file name and
			// the rolling pattern from this field.
			activeLogDirectoryPath = logFileDirectoryPath;
			addRollingFileAppender(logFileMaxCount, logFileMaxSize, logFileLevel);
		}

		// configure collect to map logger instance
		Logger root = lc.getLogger("ROOT");
		Logger mapLog = lc.getLogger("org.lorlerix");
		// ROOT is forced to TRACE so that every event reaches the appenders; each appender's own
		// ThresholdFilter then decides what is kept.
		root.setLevel(Level.TRACE);
		LogMapAppender appender = (LogMapAppender) mapLog.getAppender("collectToMap");
		if (appender != null) {
			appender.setRootLevel(root.getLevel());
		}
	}

	public void setLoggerConfiguration(String logConsoleLevel, String logContext, int logFileMaxCount, int logFileMaxSize, String logFileLevel, String logFilesDirPath, String wssFolderPath, String scanMethod) {
		setLoggerConfiguration(logConsoleLevel, logContext, logFileMaxCount, logFileMaxSize, logFileLevel, logFilesDirPath, wssFolderPath);
		// scanMethod is set after the configuration step, so it does not affect that step; it is
		// read only later, during cleanup.
		this.scanMethod = scanMethod;
	}

	public void setLoggerConfiguration(String logConsoleLevel, String logContext, int logFileMaxCount, int logFileMaxSize, String logFileLevel, String logFilesDirPath, String wssFolderPath, String scanMethod, boolean folderPerRun) {
		// This must be set first, because the chained call reads it when choosing the log
		// directory.
		this.folderPerRun = folderPerRun;
		setLoggerConfiguration(logConsoleLevel, logContext, logFileMaxCount, logFileMaxSize, logFileLevel, logFilesDirPath, wssFolderPath, scanMethod);
	}

	/**
	 * Adds the quick mode logger, which writes to the quick_mode.log file.
	 *
	 * @param directoryPath Log files directory path.
	 * @param fallbackDirectory Fallback directory for log, if no directory path supplied.
	 */
	public void addQuickModeLogger(String directoryPath, String fallbackDirectory) {
		if (StringUtils.isBlank(directoryPath)) {
			if (StringUtils.isNotBlank(fallbackDirectory)) {
				directoryPath = Paths.get(fallbackDirectory, "lorlerix").toString();
			} else {
				directoryPath = LOGBACK_DEFAULT_LOCATION;
			}
		}
		addFileAppenderAndLogger("quick_mode_logger", "quick_mode_logger", Paths.get(directoryPath, "quick_mode.log").toString(), Level.DEBUG);
	}

	/* --- Static methods --- */

	public static LoggerConfigurationManager getInstance() {
		if (instance != null) {
			return instance;
		}
		synchronized (lock) {
			if (instance == null) {
				instance = new LoggerConfigurationManager();
			}
		}
		return instance;
	}

	public static String getActiveLogDirectoryPath() {
		return getInstance().activeLogDirectoryPath;
	}

	public static String getLogbackActiveLogLevel() {
		return getInstance().activeLogFileLevel;
	}

	/* --- Private methods --- */

	private void updateConsoleLogLevel(LoggerContext lc, String logLevel) {
		if (StringUtils.isBlank(logLevel)) {
			logLevel = LOGBACK_DEFAULT_LOG_LEVEL;
		}

		@SuppressWarnings("unchecked")
		ConsoleAppender<ILoggingEvent> console = (ConsoleAppender<ILoggingEvent>) lc.getLogger("ROOT").getAppender("console");
		List<Filter<ILoggingEvent>> filtersList = console.getCopyOfAttachedFiltersList();
		// The level is changed only when the console appender has exactly one filter and it is a
		// ThresholdFilter; otherwise it is left as it is. A missing "console" appender throws
		// here.
		if (filtersList.size() == 1) {
			Filter<ILoggingEvent> filter = filtersList.get(0);
			if (filter instanceof ThresholdFilter) {
				ThresholdFilter thresholdFilter = (ThresholdFilter) filter;
				thresholdFilter.setLevel(logLevel);
			}
		}
	}

	private void addRollingFileAppender(int maxFilesCount, int maxFileSize, String logLevel) {
		if (maxFilesCount <= 0) {
			maxFilesCount = LOGBACK_DEFAULT_MAX_FILE_COUNT;
		}
		if (maxFileSize <= 0) {
			maxFileSize = LOGBACK_DEFAULT_MAX_FILE_SIZE;
		}
		if (StringUtils.isBlank(logLevel)) {
			logLevel = LOGBACK_DEFAULT_LOG_LEVEL;
		}

		LoggerContext lc = (LoggerContext) org.slf4j.LoggerFactory.getILoggerFactory();
		RollingFileAppender<ILoggingEvent> appender = new RollingFileAppender<>();
		appender.setName(ROLLING_APPENDER_NAME);
		appender.setFile(Paths.get(activeLogDirectoryPath, "lorlerix.0.log").toString());
		appender.setContext(lc);

		// filter
		ThresholdFilter filter = new ThresholdFilter();
		filter.setLevel(logLevel);
		filter.start();
		// layout
		PatternLayoutEncoder ple = new PatternLayoutEncoder();
		ple.setPattern("[%level] [%d{\"yyyy-MM-dd HH:mm:ss,SSS Z\"}] - %msg%n");
		ple.setContext(lc);
		ple.start();
		// rolling policy
		FixedWindowRollingPolicy rollingPolicy = new FixedWindowRollingPolicy();
		rollingPolicy.setFileNamePattern(Paths.get(activeLogDirectoryPath, "lorlerix.%i.log").toString());
		rollingPolicy.setMinIndex(1);
		// Indices 1..maxFilesCount-1 hold rolled files and lorlerix.0.log is the live file, so
		// the total is maxFilesCount; with the default of 3 that gives lorlerix.0.log,
		// lorlerix.1.log and lorlerix.2.log.
		rollingPolicy.setMaxIndex(maxFilesCount - 1);
		rollingPolicy.setContext(lc);
		rollingPolicy.setParent(appender);
		rollingPolicy.start();
		// trigger policy
		SizeBasedTriggeringPolicy<ILoggingEvent> triggerPolicy = new SizeBasedTriggeringPolicy<>();
		// maxFileSize is in megabytes; the long literals keep the product from overflowing int, so
		// the default of 10 becomes 10 * 1024 * 1024 = 10485760 bytes.
		triggerPolicy.setMaxFileSize(new FileSize(maxFileSize * 1024L * 1024L));
		triggerPolicy.start();
		// attach to appender
		appender.addFilter(filter);
		appender.setEncoder(ple);
		appender.setRollingPolicy(rollingPolicy);
		appender.setTriggeringPolicy(triggerPolicy);
		appender.start();

		Logger logger = lc.getLogger("ROOT");
		logger.addAppender(appender);
	}

	private String removeRollingFileAppender() {
		LoggerContext lc = (LoggerContext) org.slf4j.LoggerFactory.getILoggerFactory();
		Logger logger = lc.getLogger("ROOT");
		Appender<ILoggingEvent> appender = logger.getAppender(ROLLING_APPENDER_NAME);
		if (appender == null) {
			return null;
		}
		if (appender.isStarted()) {
			appender.stop();
		}
		logger.detachAppender(appender);
		// The cast assumes that any appender with this name was created by addRollingFileAppender.
		return ((RollingFileAppender<?>) appender).getFile();
	}

	private void removeJsonFileAppender() {
		LoggerContext lc = (LoggerContext) org.slf4j.LoggerFactory.getILoggerFactory();
		Logger logger = lc.getLogger("ROOT");
		Appender<ILoggingEvent> appender = logger.getAppender(JSON_APPENDER_NAME);
		if (appender == null) {
			return;
		}
		if (appender.isStarted()) {
			appender.stop();
		}
		logger.detachAppender(appender);
	}

	private void stopLogger(String loggerName) {
		LoggerContext lc = (LoggerContext) org.slf4j.LoggerFactory.getILoggerFactory();
		Logger logger = lc.getLogger(loggerName);
		logger.detachAndStopAllAppenders();
	}

	private void addFileAppenderAndLogger(String appenderName, String loggerName, String filePath, Level level) {
		LoggerContext lc = (LoggerContext) org.slf4j.LoggerFactory.getILoggerFactory();
		PatternLayoutEncoder ple = new PatternLayoutEncoder();
		ple.setPattern("[%level] %msg%n");
		ple.setContext(lc);
		ple.start();

		FileAppender<ILoggingEvent> fileAppender = new FileAppender<>();
		fileAppender.setName(appenderName);
		fileAppender.setFile(filePath);
		fileAppender.setEncoder(ple);
		fileAppender.setContext(lc);
		// The file is truncated on each start, so quick_mode.log holds only the current run.
		fileAppender.setAppend(false);
		fileAppender.start();

		ch.qos.logback.classic.Logger logger = (ch.qos.logback.classic.Logger) org.slf4j.LoggerFactory.getLogger(loggerName);
		logger.addAppender(fileAppender);
		logger.setLevel(level);
		// With additivity off, quick mode messages go only to quick_mode.log and not to ROOT's
		// appenders.
		logger.setAdditive(false);
	}

	String getLogFileDirectoryName(String wssFolderPath, String logFilePath, boolean folderPerRun) {
		if (StringUtils.isBlank(logFilePath)) {
			if (StringUtils.isNotBlank(wssFolderPath)) {
				logFilePath = Paths.get(wssFolderPath, "lorlerix").toString();
			} else {
				logFilePath = LOGBACK_DEFAULT_LOCATION;
			}
		}

		if (!folderPerRun) {
			return Paths.get(logFilePath).toString();
		}

		// "kk" is hour 1-24 and the pattern has no characters that are unsafe in a path; an
		// example result is "Mon-Jan-05-2026-14.03.07".
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE-MMM-dd-yyyy-kk.mm.ss", Locale.ENGLISH);
		String stringDate = simpleDateFormat.format(currentDate);

		return Paths.get(logFilePath, stringDate).toString();
	}

	void deleteEmptyLogFiles(String logDirectoryPath, boolean isLogFilesLevelOff, boolean deleteFolderIfEmpty) {
		try {
			File tempFolder = new File(logDirectoryPath);// with folder name
			if (tempFolder.exists() && tempFolder.isDirectory()) {
				File[] subFile = tempFolder.listFiles();
				if (subFile != null) {
					for (File currentFile : subFile) {
						// An empty file is always deleted. A non-empty file is deleted only when
						// file logging is off and its name matches lorlerix*.log, which leaves
						// other files in the folder alone.
						if (currentFile.isFile() && (currentFile.length() == 0 || isLogFilesLevelOff && currentFile.getName().startsWith("lorlerix") && currentFile.getName().endsWith(".log"))) {
							FileUtils.forceDelete(currentFile.getAbsoluteFile()); // delete zero len file.
						}
					}
				}
				// check if the folder is empty after deleting zero len files
				subFile = tempFolder.listFiles();
				// listFiles returns null for an I/O error, and that case is treated as an empty
				// folder.
				if (deleteFolderIfEmpty && (subFile == null || subFile.length == 0)) {
					FileUtils.forceDelete(tempFolder); //delete the folder
				}
			}
		} catch (Exception ex) {
			System.err.println("deleteLogsFolder - couldn't delete logs folder: " + logDirectoryPath + " - Reason: " + ex.getMessage());
		}
	}

	void copyAndDeleteLogsDirectory(final String sourcePath, final String destinationPath) {
		if (StringUtils.isBlank(sourcePath)) {
			return;
		}
		File logFile = new File(sourcePath);
		File destinationDirectory = new File(destinationPath);

		// A missing file or a directory at sourcePath is skipped, and nothing is deleted.
		if (!logFile.isFile()) {
			// No log file to copy - keep the original parent directory
			return;
		}

		File destinationFile = new File(destinationDirectory, logFile.getName());
		// Canonical paths resolve links and relative parts, so copying a file onto itself, which
		// would then be deleted, is avoided.
		if (isSameFile(logFile, destinationFile)) {
			return;
		}

		try {
			if (destinationFile.isFile()) {
				// If the destination already holds a file of that name, the old log is appended to
				// it rather than overwriting it.
				FileUtils.writeByteArrayToFile(destinationFile, FileUtils.readFileToByteArray(logFile), true);
			} else {
				FileUtils.copyFileToDirectory(logFile, destinationDirectory);
			}
			// The source is deleted only after its copy, so a failed copy keeps that log file.
			FilesUtils.deleteDirectoryOrFile(logFile);
		} catch (IOException ex) {
			System.err.println("copyAndDeleteLogsDirectory - src:" + sourcePath + " dist:" + destinationPath + " exception: " + ex.getMessage());
		}

		// Try removing only the empty parent directory (may have existing logs)
		File parentFile = logFile.getParentFile();
		try {
			if (FileUtils.isEmptyDirectory(parentFile)) {
				FilesUtils.deleteDirectoryOrFile(parentFile);
			}
		} catch (IOException e) {
			// No need to handle this exception, log delete is not critical
		}
	}

	private boolean isSameFile(File first, File second) {
		try {
			return first.getCanonicalFile().equals(second.getCanonicalFile());
		} catch (IOException ex) {
			// If canonical resolution fails, absolute paths are compared instead; this can miss
			// paths that differ only through links.
			return first.getAbsoluteFile().equals(second.getAbsoluteFile());
		}
	}

	/**
	 * Deletes the json log files in the default log location
	 */
	private void deleteJsonLogFiles() {
		Path jsonLogPath = getJsonLogPath(LORLERIX_LOG_JSON);
		File jsonLogFile = jsonLogPath.toFile();
		if (jsonLogFile.exists()) {
			FileUtils.deleteQuietly(jsonLogFile);
		}

		Path jsonLogGzPath = getJsonLogPath(LORLERIX_LOG_JSON + ".gz");
		File jsonLogGzFile = jsonLogGzPath.toFile();
		if (jsonLogGzFile.exists()) {
			FileUtils.deleteQuietly(jsonLogGzFile);
		}
	}


	public static Path getJsonLogPath(String fileName) {
		Path logDir = Paths.get(LOGBACK_DEFAULT_LOCATION);
		return logDir.resolve(fileName);
	}

	private void handleLogFilesAndDirectoriesDeletion() {
		boolean isLogFileLevelOff = "off".equalsIgnoreCase(activeLogFileLevel);
		// The per-run folder is removed only when folderPerRun is set; otherwise the directory was
		// given by the caller and is kept even when empty.
		deleteEmptyLogFiles(activeLogDirectoryPath, isLogFileLevelOff, folderPerRun);
		// This pass removes only zero-length files, then removes the default folder if nothing
		// else remains in it.
		deleteEmptyLogFiles(LOGBACK_DEFAULT_LOCATION, false, true);
		deleteJsonLogFiles();
		// remove the whole default lorlerix directory for SCA wrapper scans
		if (StringUtils.isNotBlank(scanMethod) && scanMethod.equals("SCA_WRAPPER")) {
			try {
				File logsDir = new File(LOGBACK_DEFAULT_LOCATION);
				if (logsDir.exists() && logsDir.isDirectory()) {
					FileUtils.deleteDirectory(logsDir);
				}
			} catch (IOException ignored) {

			}
		}
	}
}
