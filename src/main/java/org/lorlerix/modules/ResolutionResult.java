package org.lorlerix.modules;

import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Map;

import org.lorlerix.agent.api.model.AgentProjectInfo;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;

/**
 * What a resolver found under a top folder: either the dependencies of one project, or projects
 * by their folder. Projects by folder make one project each only when the result is multi-project.
 */
public class ResolutionResult {

    private final Collection<DependencyInfo> dependencies;
    private final Map<AgentProjectInfo, Path> resolvedProjects;
    private final Collection<String> excludes;
    private final DependencyType dependencyType;
    private final String topLevelFolder;
    /**
     * False unless set, so projects given by folder are merged into one project until the caller
     * sets this.
     */
    private boolean multiProject;

    /**
     * Exactly one of dependencies and resolvedProjects is set, depending on the constructor used.
     */
    public ResolutionResult(Collection<DependencyInfo> dependencies, Collection<String> excludes, DependencyType dependencyType, String topLevelFolder) {
        this(dependencies, null, excludes, dependencyType, topLevelFolder);
    }

    public ResolutionResult(Map<AgentProjectInfo, Path> resolvedProjects, Collection<String> excludes, DependencyType dependencyType, String topLevelFolder) {
        this(null, resolvedProjects, excludes, dependencyType, topLevelFolder);
    }

    private ResolutionResult(Collection<DependencyInfo> dependencies, Map<AgentProjectInfo, Path> resolvedProjects,
                             Collection<String> excludes, DependencyType dependencyType, String topLevelFolder) {
        this.dependencies = dependencies;
        this.resolvedProjects = resolvedProjects;
        this.excludes = excludes;
        this.dependencyType = dependencyType;
        this.topLevelFolder = topLevelFolder;
    }

    /**
     * The dependencies of the result as one project: those given, or those of all its projects.
     */
    public Collection<DependencyInfo> getDependencies() {
        // Given dependencies are returned as the same collection, so changes to it change the
        // result.
        if (dependencies != null) {
            return dependencies;
        }
        // A new list is built on every call, in the map's order of keys. A result with neither
        // collection gives an empty list.
        Collection<DependencyInfo> all = new LinkedList<>();
        if (resolvedProjects != null) {
            resolvedProjects.keySet().forEach(project -> all.addAll(project.getDependencies()));
        }
        return all;
    }

    /**
     * This is null for results built from dependencies.
     */
    public Map<AgentProjectInfo, Path> getResolvedProjects() {
        return resolvedProjects;
    }

    public boolean isMultiProject() {
        return multiProject;
    }

    public void setMultiProject(boolean multiProject) {
        this.multiProject = multiProject;
    }
}
