package org.lorlerix.fs;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.lorlerix.config.FSAConfigurationManager;
import org.lorlerix.fs.scanOrigins.FileSystemScanOrigin;
import org.lorlerix.statistics.SummaryStatistics;
import org.lorlerix.utils.StatusCode;
import org.lorlerix.utils.logger.LoggerConfigurationManager;
import org.lorlerix.utils.logger.LoggerFactory;
import org.lorlerix.utils.shutdown.cleanup.CleanupManager;

/**
 * The start: {@code -c <config file>} (Java properties) and {@code -d <folder>} (repeatable).
 */
public final class Main {

    private static final Logger logger = LoggerFactory.getLogger(Main.class);
    private static final String USAGE = "Usage: java -jar <jar> [-c <config file>] -d <folder> [-d <folder> ...]";

    private Main() {
    }

    public static void main(String[] args) {
        System.exit(run(args).getValue());
    }

    /**
     * Scans the folders with the settings of the arguments, logs the summary and runs the
     * cleaners; returns the status that is the exit code.
     */
    public static StatusCode run(String[] args) {
        Properties properties = new Properties();
        List<String> dependencyDirs = new LinkedList<>();
        for (int i = 0; i < args.length; i++) {
            if (i + 1 < args.length && "-d".equals(args[i])) {
                dependencyDirs.add(args[++i]);
            } else if (i + 1 < args.length && "-c".equals(args[i])) {
                try (InputStream input = new FileInputStream(args[++i])) {
                    properties.load(input);
                } catch (IOException e) {
                    logger.error("Cannot read the config file {}: {}", args[i], e.getMessage());
                    return StatusCode.CLIENT_FAILURE;
                }
            } else {
                logger.error("Unknown argument {}. {}", args[i], USAGE);
                return StatusCode.CLIENT_FAILURE;
            }
        }
        if (dependencyDirs.isEmpty()) {
            logger.error("No folder to scan. {}", USAGE);
            return StatusCode.CLIENT_FAILURE;
        }
        FSAConfigurationManager config = new FSAConfigurationManager(properties, dependencyDirs);
        String logLevel = properties.getProperty(FSAConfigurationManager.LOG_LEVEL, "info");
        LoggerConfigurationManager.getInstance().setLoggerConfiguration(logLevel, null, 0, 0, logLevel, null, null, null, true);

        FileSystemScanOrigin scanOrigin = new FileSystemScanOrigin(config);
        SummaryStatistics.getInstance().setScanOriginName(scanOrigin.getScanOriginName());
        StatusCode status = scanOrigin.scan();

        logger.info(SummaryStatistics.getInstance().printSummary(status));
        CleanupManager.executeCleanup();
        return status;
    }
}
