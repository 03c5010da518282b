/*
 * Writes a pretty-printed JSON report that lists the token and name of each project in a map. The
 * file is scanProjectDetails.json, under a base directory plus a child folder. Callers supply the
 * path, child folder and map through the constructor or setters, then call
 * createJsonObjectForProject. That method builds the JSON with Gson and hands it to
 * generateJsonFile, which creates the directory and writes the file. Write errors are logged and
 * swallowed, so the caller gets no signal of failure.
 */
package org.lorlerix.reports;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.BufferedWriter;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.slf4j.Logger;
import org.lorlerix.agent.api.model.ProjectDetails;
import org.lorlerix.utils.logger.LoggerFactory;

public class ScanProjectDetailsJsonReport {

    private final Logger logger = LoggerFactory.getLogger(ScanProjectDetailsJsonReport.class);

    private String path;
    private String childPath;
    private Map<String, ProjectDetails> projectNamesToDetails;

    public void setPath(String path) {
        this.path = path;
    }

    public void setProjectNamesToDetails(Map<String, ProjectDetails> projectNamesToDetails) {
        this.projectNamesToDetails = projectNamesToDetails;
    }

    public void setChildPath(String childPath) {
        this.childPath = childPath;
    }

    public static final String PROJECT_TOKEN = "projectToken";
    public static final String PROJECT_NAME = "projectName";
    public static final String PROJECTS = "projects";

    public ScanProjectDetailsJsonReport(String path,
        String childPath,
        Map<String, ProjectDetails> projectNamesToDetails) {
        this.childPath = childPath;
        this.path = path;
        this.projectNamesToDetails = projectNamesToDetails;
    }

    /**
     * Output has the shape {"projects": [{"projectToken": ..., "projectName": ...}, ...]}, with
     * one element per map entry in the map's iteration order. The map key is not written, only
     * fields of its ProjectDetails. A null map, path or childPath throws before anything is
     * written.
     */
    public void createJsonObjectForProject() {
        JsonObject jsonProject = new JsonObject();
        JsonArray jsonArray = new JsonArray();

        for (Map.Entry<String, ProjectDetails> entry : projectNamesToDetails.entrySet()) {
            JsonObject jsonData = new JsonObject();
            jsonData.addProperty(PROJECT_TOKEN, entry.getValue().getProjectToken());
            jsonData.addProperty(PROJECT_NAME, entry.getValue().getProjectName());
            jsonArray.add(jsonData);
        }
        jsonProject.add(PROJECTS, jsonArray);

        Gson gson = new GsonBuilder()
                .setPrettyPrinting()
                .create();
        String json = gson.toJson(jsonProject);

        // A relative path is resolved against the process working directory, e.g. path "out" and
        // childPath "scan" give <working dir>/out/scan.
        File outputDir = new File(path).getAbsoluteFile();
        File workDir = new File(outputDir, childPath);

        generateJsonFile(json, "scanProjectDetails.json", workDir);
    }

    public void generateJsonFile(String jsonProject, String fileName, File outputDirectory){
        logger.info("creating scanProjectDetails.json in {}", outputDirectory.toString());
        // Creates any missing parent folders; the boolean result is not checked, so a failure
        // shows up only as the write error caught below.
        outputDirectory.mkdirs();

        File projectJsonFile = new File(outputDirectory, fileName);
        Path path = Paths.get(projectJsonFile.toString());

        // Files.newBufferedWriter with no open options creates the file or truncates an existing
        // one, and encodes as UTF-8.
        try (BufferedWriter writer = Files.newBufferedWriter(path)) {
            writer.write(jsonProject);
        } catch (Exception e) {
            logger.info("couldn't create json file {}", e.getMessage());
        }
    }
}
