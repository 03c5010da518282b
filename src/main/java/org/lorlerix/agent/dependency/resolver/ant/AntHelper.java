/*
 * Parses an Ant build file into a configured Project and returns null, after a debug log, when Ant
 * rejects the file. The project's base folder is the folder the build file sits in.
 */
package org.lorlerix.agent.dependency.resolver.ant;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.slf4j.Logger;
import org.lorlerix.utils.logger.LoggerFactory;

public final class AntHelper {

    private static final Logger logger = LoggerFactory.getLogger(AntHelper.class);

    private AntHelper() {
    }

    /**
     * The Ant project of the build file; null when it cannot be parsed.
     */
    public static Project parseBuildFile(String path) {
        File buildFile = new File(path);
        Project project = new Project();
        try {
            // init comes first so that Ant's built-in task and type definitions are loaded.
            // Setting the base folder before configureProject anchors the build file's relative
            // paths to its own folder.
            project.init();
            project.setBaseDir(buildFile.getAbsoluteFile().getParentFile());
            ProjectHelper.configureProject(project, buildFile);
            return project;
        } catch (BuildException e) {
            logger.debug("Failed to parse {}: {}", path, e.getMessage());
            return null;
        }
    }
}
