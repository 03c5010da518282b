/*
 * Scans the installed Linux packages: scan() turns the PackageManagerExtractor's projects into a
 * SUCCESS ProjectsDetails and passes it to ScanOriginUtils along with the request's project name
 * and this origin's own projects field. getProjectsDetails exposes that field, which the
 * constructor path starts as an empty result.
 */
package org.lorlerix.fs.scanOrigins;

import java.util.ArrayList;
import java.util.Collection;

import org.lorlerix.agent.api.model.AgentProjectInfo;
import org.lorlerix.agent.dependency.resolver.packageManger.PackageManagerExtractor;
import org.lorlerix.config.FSAConfigurationManager;
import org.lorlerix.modules.ProjectsDetails;
import org.lorlerix.utils.StatusCode;

public class LinuxPackagesScanOrigin extends ScanOrigin {

    private final static String LINUX_PACKAGES_SCAN = "Linux Package Manager";
    /**
     * Starts as an empty SUCCESS result, so getProjectsDetails has a value before scan() runs.
     */
    private ProjectsDetails projects = new ProjectsDetails(new ArrayList<>() , StatusCode.SUCCESS, "");

    public LinuxPackagesScanOrigin(FSAConfigurationManager config) {
        super(config);
    }

    @Override
    public StatusCode scan(){
        ScanOriginUtils scanOriginUtils = new ScanOriginUtils();
        Collection<AgentProjectInfo> tempProjects = new PackageManagerExtractor().createProjects();
        // This status is set to SUCCESS just above, so scan() always returns SUCCESS, whatever the
        // utility call does.
        ProjectsDetails projectsDetails = new ProjectsDetails(tempProjects, StatusCode.SUCCESS, "");
        String projectName = config.getRequest().getProjectName();
        // The utility receives both the new details and this.projects, which getProjectsDetails
        // returns to callers.
        scanOriginUtils.addSingleProjectToProjects(projectsDetails, projectName, this.projects, config);
        return projectsDetails.getStatusCode();
    }

    @Override
    public String getScanOriginName() {
        return LINUX_PACKAGES_SCAN;
    }

    public ProjectsDetails getProjectsDetails() {
        return projects;
    }

    public void setProjectsDetails(ProjectsDetails projects) {
        this.projects = projects;
    }
}
