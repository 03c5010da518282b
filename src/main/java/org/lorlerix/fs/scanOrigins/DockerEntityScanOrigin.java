/*
 * Scans Docker entities and labels the result: scan() builds a DockerResolver from the shared
 * config, wraps whatever it resolves in a ProjectsDetails marked SUCCESS, then derives a display
 * name from the resolver's container remotes. scanOriginName stays null until scan() has run, and
 * getProjectsDetails returns null before then unless a value was set.
 */
package org.lorlerix.fs.scanOrigins;

import java.util.Collection;

import org.lorlerix.agent.api.model.AgentProjectInfo;
import org.lorlerix.agent.dependency.resolver.docker.DockerResolver;
import org.lorlerix.config.FSAConfigurationManager;
import org.lorlerix.modules.ProjectsDetails;
import org.lorlerix.utils.StatusCode;

public class DockerEntityScanOrigin extends ScanOrigin {

    private static final String DOCKER_IMAGE = "Local Docker Images";
    private static final String DOCKER_CONTAINER = "Local Docker Containers";
    private static final String DOCKER_IMAGE_REGISTRY = "Docker Image Registry";
    private String scanOriginName;
    private ProjectsDetails projectsDetails;

    public DockerEntityScanOrigin(FSAConfigurationManager config) {
        super(config);
    }

    /**
     * Registry remotes take priority over the config flags. For remotes ["a", "b"] the name is
     * "Docker Image Registry - a, b"; with no remotes the image flag is checked before the
     * container flag.
     */
    private void createScanOriginName(Collection<String> containerRemotes) {
        int commaCounter = containerRemotes.size();
        StringBuilder sb = new StringBuilder();

        if (commaCounter > 0) {
            sb.append(DOCKER_IMAGE_REGISTRY);
            sb.append(" ");
            sb.append("-");
            sb.append(" ");
            for (String remote : containerRemotes) {
                sb.append(remote);
                // commaCounter counts the remotes still to append, so a separator follows every
                // remote except the last: with 2 remotes, "a" gets ", " (counter 2) and "b" gets
                // none (counter 1).
                if (commaCounter > 1) {
                    sb.append(",");
                    sb.append(" ");
                }
                commaCounter--;
            }

            scanOriginName = sb.toString();
        } else if (config.isScanDockerImages()) {
            scanOriginName = DOCKER_IMAGE;
        } else if (config.isScanDockerContainers()) {
            scanOriginName = DOCKER_CONTAINER;
        }
    }

    @Override
    public StatusCode scan() {
        DockerResolver dockerResolver = new DockerResolver(config);
        Collection<AgentProjectInfo> tempDockerProjects = dockerResolver.resolveDockerEntities();
        // The status is fixed at SUCCESS here, so scan() always returns SUCCESS.
        projectsDetails = new ProjectsDetails(tempDockerProjects, StatusCode.SUCCESS, "");
        createScanOriginName(dockerResolver.getContainerRemotes());
        return this.projectsDetails.getStatusCode();
    }

    @Override
    public String getScanOriginName() {
        return this.scanOriginName;
    }

    public ProjectsDetails getProjectsDetails() {
        return projectsDetails;
    }

    public void setProjectsDetails(ProjectsDetails projectsDetails) {
        this.projectsDetails = projectsDetails;
    }
}
