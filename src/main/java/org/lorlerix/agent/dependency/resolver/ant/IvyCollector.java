/*
 * Finds Ant builds that use Ivy and resolves their dependencies with Ivy. isIvyProject checks a
 * parsed build for Ivy tasks. collect looks for an ivy.xml beside each given build file and
 * resolves it with a fresh Ivy instance, configured by an ivysettings.xml in the same folder or by
 * Ivy's defaults. Each resolved module becomes a Maven-typed DependencyInfo; when a file was
 * downloaded for it, the entry also gets that file's name, path and SHA-1. Files that fail, or
 * resolve with errors, collect in manifestFailures, and SHA-1s collect in foundSha1s, across every
 * call on the same instance.
 */
package org.lorlerix.agent.dependency.resolver.ant;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.ivy.Ivy;
import org.apache.ivy.core.module.descriptor.Artifact;
import org.apache.ivy.core.module.id.ModuleRevisionId;
import org.apache.ivy.core.report.ArtifactDownloadReport;
import org.apache.ivy.core.report.ResolveReport;
import org.apache.ivy.core.resolve.IvyNode;
import org.apache.ivy.core.resolve.ResolveOptions;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Target;
import org.apache.tools.ant.Task;
import org.slf4j.Logger;
import org.lorlerix.agent.DependencyCalculator;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.utils.logger.LoggerFactory;

/**
 * Resolves the ivy.xml beside each build file with Ivy, and keeps the SHA-1 of every file found.
 */
public class IvyCollector {

    private static final Logger logger = LoggerFactory.getLogger(IvyCollector.class);
    private static final String IVY_XML = "ivy.xml";
    private static final String IVY_SETTINGS_XML = "ivysettings.xml";
    private static final String IVY_ANTLIB = "antlib:org.apache.ivy.ant";

    /**
     * A module is skipped only when every root configuration that brought it in is listed here;
     * null or empty skips nothing.
     */
    private final List<String> ignoredConfigurations;
    private final boolean enableImpactAnalysis;
    private final Collection<String> manifestFailures = new LinkedList<>();
    /**
     * Never cleared, so it grows over all collect calls on this instance.
     */
    private final Set<String> foundSha1s = new HashSet<>();

    public IvyCollector(List<String> ignoredConfigurations, boolean enableImpactAnalysis) {
        this.ignoredConfigurations = ignoredConfigurations;
        this.enableImpactAnalysis = enableImpactAnalysis;
    }

    /**
     * True when the build file uses Ivy's tasks.
     */
    public static boolean isIvyProject(Project project) {
        if (project == null) {
            return false;
        }
        for (Target target : project.getTargets().values()) {
            for (Task task : target.getTasks()) {
                String type = task.getTaskType();
                // Both the antlib namespace form and the plain "ivy:" prefix count, so
                // "antlib:org.apache.ivy.ant:resolve" and "ivy:retrieve" each mark the build as
                // using Ivy.
                if (type != null && (type.startsWith(IVY_ANTLIB) || type.startsWith("ivy:"))) {
                    return true;
                }
            }
        }
        return false;
    }

    public Collection<DependencyInfo> collect(String topLevelFolder, Set<String> buildXmls) {
        Collection<DependencyInfo> dependencies = new LinkedList<>();
        for (String buildXml : buildXmls) {
            File folder = new File(buildXml).getAbsoluteFile().getParentFile();
            File ivyXml = new File(folder, IVY_XML);
            // A build file with no ivy.xml beside it is skipped quietly and is not recorded as a
            // failure.
            if (!ivyXml.isFile()) {
                continue;
            }
            try {
                dependencies.addAll(resolve(folder, ivyXml));
            } catch (Exception e) {
                logger.warn("IvyCollector - failed to resolve {}: {}", ivyXml, e.getMessage());
                manifestFailures.add(ivyXml.getPath());
            }
        }
        return dependencies;
    }

    private Collection<DependencyInfo> resolve(File folder, File ivyXml) throws Exception {
        Ivy ivy = Ivy.newInstance();
        File settings = new File(folder, IVY_SETTINGS_XML);
        if (settings.isFile()) {
            ivy.configure(settings);
        } else {
            ivy.configureDefault();
        }
        // Every configuration ("*") is resolved, transitively, with downloads on, so local files
        // exist to be hashed.
        ResolveOptions options = new ResolveOptions().setConfs(new String[]{"*"}).setTransitive(true).setDownload(true);
        ResolveReport report = ivy.resolve(ivyXml.toURI().toURL(), options);
        // A report with errors is recorded as a failure, but its dependencies are still read
        // below.
        if (report.hasError()) {
            manifestFailures.add(ivyXml.getPath());
        }
        // putIfAbsent keeps the first downloaded file of each module revision, so a module with
        // several artifacts gets one file and one SHA-1.
        Map<ModuleRevisionId, File> files = new HashMap<>();
        for (ArtifactDownloadReport download : report.getAllArtifactsReports()) {
            Artifact artifact = download.getArtifact();
            if (download.getLocalFile() != null) {
                files.putIfAbsent(artifact.getModuleRevisionId(), download.getLocalFile());
            }
        }
        Collection<DependencyInfo> dependencies = new LinkedList<>();
        for (Object item : report.getDependencies()) {
            IvyNode node = (IvyNode) item;
            // Nodes evicted in all configurations have lost out to another revision and are not
            // reported.
            if (node.isCompletelyEvicted() || isIgnored(node)) {
                continue;
            }
            ModuleRevisionId id = node.getResolvedId();
            DependencyInfo dependency = new DependencyInfo(id.getOrganisation(), id.getName(), id.getRevision());
            dependency.setDependencyType(DependencyType.MAVEN);
            dependency.setDependencyFile(ivyXml.getAbsolutePath());
            // A module with no downloaded file is still reported, just without filename, path or
            // SHA-1.
            File file = files.get(id);
            if (file != null) {
                dependency.setFilename(file.getName());
                dependency.setSystemPath(file.getAbsolutePath());
                dependency.setSha1(DependencyCalculator.calculateSHA1(file));
                foundSha1s.add(dependency.getSha1());
                if (enableImpactAnalysis) {
                    dependency.initAnalysisInputs();
                }
            }
            dependencies.add(dependency);
        }
        return dependencies;
    }

    private boolean isIgnored(IvyNode node) {
        if (ignoredConfigurations == null || ignoredConfigurations.isEmpty()) {
            return false;
        }
        // Example: with ignored ["test"], a node from ["compile","test"] hits "compile", returns
        // false and is kept. A node from only ["test"] reaches true and is dropped.
        for (String configuration : node.getRootModuleConfigurations()) {
            if (!ignoredConfigurations.contains(configuration)) {
                return false;
            }
        }
        return true;
    }

    public Collection<String> getManifestFailures() {
        return manifestFailures;
    }

    public Set<String> getFoundSha1s() {
        return foundSha1s;
    }
}
