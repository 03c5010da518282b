/*
 * Drives one command-line run: it parses the arguments into Java properties and folders, builds
 * the settings, scans the folders through FileSystemScanOrigin, then sends or writes the inventory
 * of each project found and runs the reachability analysis on the resolutions the scan collected.
 * The exit status combines the scan's status with the sending's. The summary and the cleaners run
 * only once the arguments were accepted, because an argument error returns at once.
 */
package org.lorlerix.fs;

import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.file.Files;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.lorlerix.agent.api.dispatch.UpdateInventoryResult;
import org.lorlerix.agent.api.model.AgentProjectInfo;
import org.lorlerix.agent.api.model.ProjectDetails;
import org.lorlerix.agent.client.LorlerixService;
import org.lorlerix.agent.utils.ConfigUtils;
import org.lorlerix.config.FSAConfigurationManager;
import org.lorlerix.config.scan.config.RequestConfiguration;
import org.lorlerix.fs.scanOrigins.FileSystemScanOrigin;
import org.lorlerix.modules.ViaComponents;
import org.lorlerix.reports.ScanProjectDetailsJsonReport;
import org.lorlerix.request.PlatformUrlResolver;
import org.lorlerix.statistics.SummaryStatistics;
import org.lorlerix.utils.StatusCode;
import org.lorlerix.utils.logger.LoggerConfigurationManager;
import org.lorlerix.utils.logger.LoggerFactory;
import org.lorlerix.utils.shutdown.cleanup.CleanupManager;

import lorlerix.analysis.server.FSAgentServer;
import lorlerix.analysis.utils.ViaLogger;
import lorlerix.analysis.vulnerabilities.VulnerabilitiesAnalysis;

/**
 * The start: {@code -c <config file>} (Java properties) and {@code -d <folder>} (repeatable).
 */
public final class Main {

    private static final Logger logger = LoggerFactory.getLogger(Main.class);
    private static final String USAGE = "Usage: java -jar <jar> [-c <config file>] -d <folder> [-d <folder> ...]";
    /**
     * The settings key for offline mode. It has no default, but FSAConfigurationManager turns the
     * text "true" or "false", in any case, into a Boolean, so "offline=TRUE" counts, while a value
     * such as "yes" stays a String and leaves the run online.
     */
    private static final String OFFLINE = "offline";
    /**
     * The agent name and version go to the service client, and the name also goes with each
     * project's request in send.
     */
    private static final String AGENT = "fs-agent";
    private static final String AGENT_VERSION = "1.0.0";

    private Main() {
    }

    public static void main(String[] args) {
        // The status's value becomes the process exit code; run itself never calls System.exit, so
        // it can be driven without ending the JVM.
        System.exit(run(args).getValue());
    }

    /**
     * Scans the folders with the settings of the arguments, sends the projects, logs the summary
     * and runs the cleaners; returns the status that is the exit code.
     */
    public static StatusCode run(String[] args) {
        Properties properties = new Properties();
        List<String> dependencyDirs = new LinkedList<>();
        // Arguments are read in pairs, and a flag with no value after it, like a trailing "-d",
        // fails the i + 1 check and is reported as unknown. "-d" may repeat, and its folders keep
        // their order. "-c" may also repeat; each file is loaded into the same Properties, so a
        // key in a later file replaces the same key from an earlier one.
        for (int i = 0; i < args.length; i++) {
            if (i + 1 < args.length && "-d".equals(args[i])) {
                // The pre-increment consumes the value, so the loop's own i++ moves on to the next
                // flag.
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
        // A config file alone is not enough: "-c a.properties" with no -d ends with
        // CLIENT_FAILURE.
        if (dependencyDirs.isEmpty()) {
            logger.error("No folder to scan. {}", USAGE);
            return StatusCode.CLIENT_FAILURE;
        }
        FSAConfigurationManager config = new FSAConfigurationManager(properties, dependencyDirs);
        // The level comes from the raw, untrimmed property text, or "info" when the key is absent,
        // which is the same as the default FSAConfigurationManager keeps for it.
        String logLevel = properties.getProperty(FSAConfigurationManager.LOG_LEVEL, "info");
        LoggerConfigurationManager.getInstance().setLoggerConfiguration(logLevel, null, 0, 0, logLevel, null, null, null, true);

        FileSystemScanOrigin scanOrigin = new FileSystemScanOrigin(config);
        SummaryStatistics.getInstance().setScanOriginName(scanOrigin.getScanOriginName());
        // scan fills the projects and the reachability components that the next two calls read, so
        // it must come first.
        StatusCode status = scanOrigin.scan();
        StatusCode sent = send(config, scanOrigin.getProjectsDetails().getProjects());
        analyze(config, scanOrigin.getViaComponents(), scanOrigin.getProjectsDetails().getProjects());
        // The scan's failure outranks the sending's: a scan ERROR with send SUCCESS stays ERROR,
        // and send's ERROR shows only after a successful scan.
        if (status == StatusCode.SUCCESS) {
            status = sent;
        }

        logger.info(SummaryStatistics.getInstance().printSummary(status));
        // Cleanup runs after the summary is logged, whatever the status.
        CleanupManager.executeCleanup();
        return status;
    }

    /**
     * Runs the reachability analysis of each scanned application whose resolver the analysis
     * takes, with the vulnerable elements of the service of the wss.url setting, and logs for each
     * element whether it is reachable, with its traces. A failed analysis is logged only.
     */
    private static void analyze(FSAConfigurationManager config, Collection<ViaComponents> components, Collection<AgentProjectInfo> projects) {
        // Components exist only when enableImpactAnalysis was on during the scan, so otherwise
        // nothing runs.
        if (components.isEmpty()) {
            return;
        }
        String wssUrl = ConfigUtils.getWssUrl(config);
        // Offline mode or a blank service URL skips the analysis, because its vulnerable elements
        // come from the service.
        if (Boolean.TRUE.equals(config.getPropertiesMap().get(OFFLINE)) || StringUtils.isBlank(wssUrl)) {
            logger.info("The reachability analysis is skipped: its vulnerable elements come from the service of {}, with {} unset", ConfigUtils.WSS_URL, OFFLINE);
            return;
        }
        ViaLogger.getInstance().setShouldWriteToFile(true);
        logger.info("The reachability analysis logs to {}", ViaLogger.getInstance().getEUALogsDirectory());
        RequestConfiguration request = config.getRequest();
        LorlerixService service = new LorlerixService(AGENT, AGENT_VERSION, AGENT_VERSION, wssUrl);
        // One server, built around the first project, serves every component; the scan always
        // leaves at least one project, so next() has an element here.
        FSAgentServer server = new FSAgentServer(projects.iterator().next(), service, request.getApiToken(), request.getUserKey());
        for (ViaComponents component : components) {
            // The analysis is chosen by the lower-cased name of the component's language constant;
            // any exception, including one from choosing it, is caught below and ends only this
            // component.
            String type = component.getLanguage().name().toLowerCase();
            try {
                VulnerabilitiesAnalysis analysis = VulnerabilitiesAnalysis.getAnalysis(type);
                // checkFile gets the scanned folder the component came from; a folder the analysis
                // does not take is skipped with a warning.
                if (!analysis.checkFile(new File(component.getAppPath()))) {
                    logger.warn("The {} analysis does not take {}", type, component.getAppPath());
                    continue;
                }
                logger.info("Reachability analysis ({}) of {}:", type, component.getAppPath());
                analysis.runAnalysis(server, component.getDependencies(), new HashMap<>()).forEach(logger::info);
            } catch (Exception e) {
                logger.error("The reachability analysis of {} failed: {}", component.getAppPath(), e.getMessage(), e);
            }
        }
    }

    /**
     * Sends each project's inventory to the service of the wss.url setting, or with offline=true
     * writes its update request to a file in the working folder; with neither, sends nothing.
     */
    private static StatusCode send(FSAConfigurationManager config, Collection<AgentProjectInfo> projects) {
        // offline is tested before the URL, so with offline=true the requests go to files even
        // when a URL is set.
        boolean offline = Boolean.TRUE.equals(config.getPropertiesMap().get(OFFLINE));
        String wssUrl = ConfigUtils.getWssUrl(config);
        // With neither set the run still succeeds, and no inventory is sent or written.
        if (!offline && StringUtils.isBlank(wssUrl)) {
            logger.info("Neither {} nor {}=true is set: the inventory is not sent", ConfigUtils.WSS_URL, OFFLINE);
            return StatusCode.SUCCESS;
        }
        RequestConfiguration request = config.getRequest();
        // The client is created in offline mode too, with a URL that may be blank; in that mode
        // the loop only asks each server for its offline update request.
        LorlerixService service = new LorlerixService(AGENT, AGENT_VERSION, AGENT_VERSION, wssUrl);
        Map<String, ProjectDetails> projectDetails = new LinkedHashMap<>();
        StatusCode status = StatusCode.SUCCESS;
        // number counts the files written, so the first project goes to update-request-1.json, the
        // second to update-request-2.json, in project order; a file of that name in the working
        // folder is overwritten.
        int number = 0;
        for (AgentProjectInfo project : projects) {
            // The artifactId names the project in each request and log line; the scan sets one for
            // every project, possibly empty.
            String name = project.getCoordinates().getArtifactId();
            FSAgentServer server = new FSAgentServer(project, service, request.getApiToken(), request.getUserKey());
            try {
                if (offline) {
                    File file = new File("update-request-" + ++number + ".json").getAbsoluteFile();
                    try (Writer writer = Files.newBufferedWriter(file.toPath())) {
                        new GsonBuilder().setPrettyPrinting().create().toJson(server.getOfflineUpdateRequest(project.getDependencies(), AGENT, name), writer);
                    }
                    logger.info("The update request of project {} is in {}", name, file);
                } else {
                    UpdateInventoryResult result = server.sendDependencies(project.getDependencies(), AGENT, name);
                    // The link to the project is resolved from the send result; when it comes back
                    // null nothing is logged.
                    String url = new PlatformUrlResolver(wssUrl, request.getApiToken(), request.getUserKey(), null, result).resolve(name);
                    if (url != null) {
                        logger.info("Project {}: {}", name, url);
                    }
                    // Details from all projects are merged by project name, and a name repeated in
                    // a later result replaces the earlier entry.
                    projectDetails.putAll(result.getProjectNamesToDetails());
                }
            } catch (Exception e) {
                // A failure of one project, in writing its file or in sending, marks the run
                // ERROR, but the remaining projects are still handled.
                logger.error("Sending project {} failed: {}", name, e.getMessage());
                status = StatusCode.ERROR;
            }
        }
        // The JSON report goes to the working folder only when an online send returned details;
        // offline runs never fill the map.
        if (!projectDetails.isEmpty()) {
            new ScanProjectDetailsJsonReport(".", "", projectDetails).createJsonObjectForProject();
        }
        return status;
    }
}
