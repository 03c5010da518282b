/*
 * Finds the projects of the run in the -d folders. For each folder, a fresh copy of the settings
 * is first adjusted by the resolvers' recommendation handlers and completed with the defaults. The
 * resolvers it then enables resolve the bom files they match, grouped by top folder. Multi-project
 * results become separate projects, and all other dependencies are pooled into one project placed
 * first. scan stores the projects in projectsDetails and, with enableImpactAnalysis, the
 * per-resolution components in viaComponents; Main reads both after scan returns.
 */
package org.lorlerix.fs.scanOrigins;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.tools.ant.types.selectors.SelectorUtils;
import org.slf4j.Logger;
import org.lorlerix.agent.api.model.AgentProjectInfo;
import org.lorlerix.agent.api.model.Coordinates;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.dependency.resolution.IResolverEUA;
import org.lorlerix.agent.dependency.resolver.AbstractDependencyResolver;
import org.lorlerix.agent.dependency.resolver.ant.AntDependencyResolver;
import org.lorlerix.agent.dependency.resolver.conda.CondaDependencyResolver;
import org.lorlerix.agent.dependency.resolver.dart.DartDependencyResolver;
import org.lorlerix.agent.dependency.resolver.go.GoDependencyResolver;
import org.lorlerix.agent.dependency.resolver.ocaml.OcamlDependencyResolver;
import org.lorlerix.agent.dependency.resolver.python.PipDependencyResolver;
import org.lorlerix.agent.dependency.resolver.r.PackratDependencyResolver;
import org.lorlerix.agent.dependency.resolver.swift.SwiftDependencyResolver;
import org.lorlerix.agent.utils.DependencyInfoUtils;
import org.lorlerix.config.FSAConfigurationManager;
import org.lorlerix.config.interfaces.EnableDependencyResolver;
import org.lorlerix.config.interfaces.EnableRecommendation;
import org.lorlerix.modules.ProjectsDetails;
import org.lorlerix.modules.ResolutionResult;
import org.lorlerix.modules.ViaComponents;
import org.lorlerix.statistics.CompletionStatus;
import org.lorlerix.statistics.StatisticsTypes.ScanOriginStatistics;
import org.lorlerix.utils.StatusCode;
import org.lorlerix.utils.files.FilesScanner;
import org.lorlerix.utils.files.ResolvedFolder;
import org.lorlerix.utils.logger.LoggerFactory;

/**
 * Scans the folders given with -d: the resolvers that their files call for resolve the bom files
 * found, and their dependencies make the projects of the run. Resolutions that are not
 * multi-project are gathered into one project, named after the projectName setting or the first folder.
 */
public class FileSystemScanOrigin extends ScanOrigin {

    private static final Logger logger = LoggerFactory.getLogger(FileSystemScanOrigin.class);
    private static final String SCAN_ORIGIN_NAME = "File System Scan";

    /**
     * Every resolver of the agent.
     */
    static final List<Class<? extends AbstractDependencyResolver>> RESOLVERS = Arrays.asList(
            AntDependencyResolver.class,
            CondaDependencyResolver.class,
            DartDependencyResolver.class,
            GoDependencyResolver.class,
            OcamlDependencyResolver.class,
            PackratDependencyResolver.class,
            PipDependencyResolver.class,
            SwiftDependencyResolver.class);

    /**
     * Null until scan has run.
     */
    private ProjectsDetails projectsDetails;
    /**
     * Grows across all folders of the run, with one entry per resolution of a resolver that
     * implements IResolverEUA.
     */
    private final List<ViaComponents> viaComponents = new LinkedList<>();

    public FileSystemScanOrigin(FSAConfigurationManager config) {
        super(config);
    }

    @Override
    public StatusCode scan() {
        ScanOriginStatistics statistics = new ScanOriginStatistics(SCAN_ORIGIN_NAME);
        // The statistics step is opened before any folder is scanned and closed as COMPLETED or
        // FAILED once the projects are counted.
        statistics.startStatisticLog();
        List<DependencyInfo> singleProjectDependencies = new LinkedList<>();
        List<AgentProjectInfo> projects = new LinkedList<>();
        StatusCode status = StatusCode.SUCCESS;
        for (String dependencyDir : config.getDependencyDirs()) {
            // Each folder is made absolute, so project names and bom paths derive from absolute
            // paths. A path that is not a folder marks the scan ERROR, but the remaining folders
            // are still scanned.
            File folder = new File(dependencyDir).getAbsoluteFile();
            if (!folder.isDirectory()) {
                logger.error("{} is not a folder", dependencyDir);
                status = StatusCode.ERROR;
                continue;
            }
            for (ResolutionResult result : resolveFolder(folder.getPath())) {
                // A multi-project result adds one project per resolved project. Any other result
                // adds its dependencies to the pooled project, even one carrying projects by
                // folder, which ResolutionResult.getDependencies then flattens.
                if (result.isMultiProject()) {
                    result.getResolvedProjects().forEach((project, path) -> projects.add(named(project, path)));
                } else {
                    singleProjectDependencies.addAll(result.getDependencies());
                }
            }
        }
        // The pooled project is created when it has dependencies or when nothing else was found,
        // so the scan always yields at least one project, possibly with no dependencies. Index 0
        // puts it ahead of the multi-project ones.
        if (!singleProjectDependencies.isEmpty() || projects.isEmpty()) {
            AgentProjectInfo project = new AgentProjectInfo();
            String name = config.getRequest().getProjectName();
            if (name == null || name.isEmpty()) {
                // Without a projectName setting the project takes the name of the first -d folder
                // as given, even if that path was not a folder; "-d ./app -d ./lib" names it
                // "app".
                name = config.getDependencyDirs().isEmpty() ? "" : new File(config.getDependencyDirs().get(0)).getAbsoluteFile().getName();
            }
            project.setCoordinates(new Coordinates(null, name, null));
            project.setDependencies(singleProjectDependencies);
            projects.add(0, project);
        }
        int dependencies = 0;
        for (AgentProjectInfo project : projects) {
            // The total adds each project's tree size as countTreeSize reckons it.
            int size = DependencyInfoUtils.countTreeSize(project.getDependencies());
            logger.info("Project {}: {} dependencies", project.getCoordinates().getArtifactId(), size);
            dependencies += size;
        }
        // Only a folder that could not be scanned turns the status to ERROR, which brings the
        // message and a FAILED step; resolver failures inside a folder are logged and leave it
        // SUCCESS.
        projectsDetails = new ProjectsDetails(projects, status, status == StatusCode.SUCCESS ? "" : "Not every folder was scanned");
        statistics.setFound(projects.size(), dependencies);
        statistics.createComments();
        statistics.endStatisticLog(status == StatusCode.SUCCESS ? CompletionStatus.COMPLETED : CompletionStatus.FAILED);
        logger.info(statistics.toString());
        return status;
    }

    /**
     * Runs the recommendation of each resolver on the files of the folder, then each resolver
     * that is then switched on over the bom files it finds.
     */
    private List<ResolutionResult> resolveFolder(String folder) {
        // The settings are copied for each folder, so what is added here reaches neither the next
        // folder nor the map that Main reads for offline mode and the service URL.
        Map<String, Object> settings = new HashMap<>(config.getPropertiesMap());
        // These are all files under the folder, as paths relative to it. The relative form is kept
        // for pattern matching in resolve, while the recommendation handlers see absolute paths
        // built from it.
        String[] relativeFiles = new FilesScanner().getDirectoryContent(folder, new String[]{"**/*"}, new String[0], true, false, false, false);
        Set<String> files = new HashSet<>();
        for (String file : relativeFiles) {
            files.add(new File(folder, file).getPath());
        }
        // Every recommendation runs before any resolver is created, so a handler's switches are in
        // place when isEnabled reads them, and resolvers run in the order of RESOLVERS. An
        // annotated resolver needs a public no-argument constructor here, and a reflective failure
        // only skips its recommendation.
        for (Class<? extends AbstractDependencyResolver> resolverClass : RESOLVERS) {
            if (resolverClass.isAnnotationPresent(EnableRecommendation.class)) {
                try {
                    resolverClass.getConstructor().newInstance().recommendationHandler(files, settings);
                } catch (ReflectiveOperationException e) {
                    logger.warn("Recommendation of {} failed: {}", resolverClass.getSimpleName(), e.getMessage());
                }
            }
        }
        // Defaults come after the recommendations and go through putIfAbsent, so they fill only
        // keys that neither the given settings nor the handlers set. They also make every unboxed
        // setting present, such as enableImpactAnalysis, which is cast below.
        FSAConfigurationManager.addDefaults(settings);

        List<ResolutionResult> results = new LinkedList<>();
        for (Class<? extends AbstractDependencyResolver> resolverClass : RESOLVERS) {
            if (!isEnabled(resolverClass.getAnnotation(EnableDependencyResolver.class), settings)) {
                continue;
            }
            try {
                // Each resolver is built through its constructor that takes a Map, and all of this
                // folder's resolvers share the same settings map.
                AbstractDependencyResolver resolver = resolverClass.getConstructor(Map.class).newInstance(settings);
                resolver.setImpactAnalysisEnabled((Boolean) settings.get("enableImpactAnalysis"));
                List<ResolutionResult> resolved = resolve(resolver, folder, relativeFiles, settings);
                results.addAll(resolved);
                // Each result gives one component, with the scanned folder rather than the
                // result's top folder, and a copy of the result's dependencies.
                if (resolver instanceof IResolverEUA && Boolean.TRUE.equals(settings.get("enableImpactAnalysis"))) {
                    for (ResolutionResult result : resolved) {
                        viaComponents.add(new ViaComponents(folder, ((IResolverEUA) resolver).euaLanguage(), new ArrayList<>(result.getDependencies())));
                    }
                }
                if (!resolver.getManifestFailures().isEmpty()) {
                    logger.warn("{} failed to resolve {}", resolver.getDependencyTypeName(), resolver.getManifestFailures());
                }
            } catch (Exception e) {
                // A failing resolver is logged, and the others still run.
                logger.error("{} failed on {}: {}", resolverClass.getSimpleName(), folder, e.getMessage(), e);
            }
        }
        return results;
    }

    /**
     * Resolves the bom files among the folder's files (paths relative to it): those that match
     * the resolver's bom pattern and no exclude, outside the folders a build made.
     */
    private List<ResolutionResult> resolve(AbstractDependencyResolver resolver, String folder, String[] relativeFiles,
                                           Map<String, Object> settings) throws Exception {
        // "excludes" is always a String[] here: text given for it is split on commas and
        // whitespace, and its default is an empty array.
        List<String> excludes = new LinkedList<>(Arrays.asList((String[]) settings.get("excludes")));
        excludes.addAll(resolver.getExcludes());
        Set<String> bomFiles = new HashSet<>();
        for (String file : relativeFiles) {
            if (matchesAny(Arrays.asList(resolver.getBomPattern()), file) && !matchesAny(excludes, file)
                    && !resolver.isExcludedTargetFolder(file)) {
                bomFiles.add(new File(folder, file).getPath());
            }
        }
        List<ResolutionResult> results = new LinkedList<>();
        // With no bom file, the resolver is never called for this folder.
        if (bomFiles.isEmpty()) {
            return results;
        }
        logger.info("{}: {} bom files in {}", resolver.getDependencyTypeName(), bomFiles.size(), folder);
        // All bom files start under the scanned folder as its single top folder.
        // rearrangeTopFolders may regroup them, and resolve is called once per top folder found,
        // with null results dropped.
        Map<String, Set<String>> topFolders = new HashMap<>();
        topFolders.put(folder, bomFiles);
        ResolvedFolder resolvedFolder = new ResolvedFolder(topFolders);
        resolver.rearrangeTopFolders(resolvedFolder);
        for (Map.Entry<String, Set<String>> topFolder : resolvedFolder.getTopFoldersFound().entrySet()) {
            ResolutionResult result = resolver.resolve(folder, topFolder.getKey(), topFolder.getValue());
            if (result != null) {
                results.add(result);
            }
        }
        return results;
    }

    /**
     * Returns false for an empty pattern list, so an empty exclude list excludes nothing.
     */
    private static boolean matchesAny(Collection<String> patterns, String path) {
        for (String pattern : patterns) {
            if (SelectorUtils.matchPath(pattern, path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A resolver without the annotation is never enabled. Flags are read through String.valueOf,
     * so a missing key ("null") or any text but "true" counts as false. With enableFlags {"a"} and
     * disableFlags {"b"}, a=true with b absent enables the resolver, while b=true or a missing
     * does not.
     */
    private static boolean isEnabled(EnableDependencyResolver flags, Map<String, Object> settings) {
        if (flags == null) {
            return false;
        }
        for (String flag : flags.enableFlags()) {
            if (!Boolean.parseBoolean(String.valueOf(settings.get(flag)))) {
                return false;
            }
        }
        for (String flag : flags.disableFlags()) {
            if (Boolean.parseBoolean(String.valueOf(settings.get(flag)))) {
                return false;
            }
        }
        return true;
    }

    private static AgentProjectInfo named(AgentProjectInfo project, Path path) {
        // A name is set only when the project has none, from the last element of its folder path:
        // ".../svc/api" gives "api".
        if (project.getCoordinates() == null || project.getCoordinates().getArtifactId() == null) {
            project.setCoordinates(new Coordinates(null, path.getFileName().toString(), null));
        }
        return project;
    }

    /**
     * With enableImpactAnalysis, the folder, language and dependencies of each resolution whose
     * resolver the reachability analysis takes.
     */
    public List<ViaComponents> getViaComponents() {
        return viaComponents;
    }

    /**
     * Null before scan runs.
     */
    public ProjectsDetails getProjectsDetails() {
        return projectsDetails;
    }

    @Override
    public String getScanOriginName() {
        return SCAN_ORIGIN_NAME;
    }
}
