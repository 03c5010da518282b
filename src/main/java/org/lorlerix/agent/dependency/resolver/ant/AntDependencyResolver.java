/*
 * Turns Ant build files into hashed dependency records for a scan. Optional Ivy collection runs
 * first. After it, either every build.xml is parsed and the Ant path references matching
 * configured id patterns are listed, or each build.xml's lorlerix target is run to collect modules
 * as separate projects. When no module is found, a default scan of topLevelFolder/build.xml lists
 * archive-like files under its base dir. Each found file is hashed in createDependencyInfo, and
 * files whose SHA-1 Ivy already reported are dropped. State is shared through the static modules
 * vector, the running module count and pathIdIncludes, which the default scan overwrites.
 */
package org.lorlerix.agent.dependency.resolver.ant;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.compress.utils.FileNameUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.apache.tools.ant.PropertyHelper;
import org.apache.tools.ant.Target;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;
import org.slf4j.Logger;
import org.lorlerix.agent.DependencyCalculator;
import org.lorlerix.agent.api.model.AgentProjectInfo;
import org.lorlerix.agent.api.model.ChecksumType;
import org.lorlerix.agent.api.model.Coordinates;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.agent.dependency.resolution.IResolverEUA;
import org.lorlerix.agent.dependency.resolver.AbstractDependencyResolver;
import org.lorlerix.agent.dependency.resolver.ant.xml.types.ModuleXmlElement;
import org.lorlerix.agent.dependency.resolver.ant.xml.types.LorlerixXmlAntTask;
import org.lorlerix.agent.hash.ChecksumUtils;
import org.lorlerix.agent.hash.HashAlgorithm;
import org.lorlerix.agent.hash.HashCalculator;
import org.lorlerix.config.interfaces.EnableDependencyResolver;
import org.lorlerix.config.interfaces.EnableRecommendation;
import org.lorlerix.modules.ResolutionResult;
import org.lorlerix.utils.OsUtils;
import org.lorlerix.utils.Pair;
import org.lorlerix.utils.WssStringUtils;
import org.lorlerix.utils.eua.ViaLanguage;
import org.lorlerix.utils.files.FilesUtils;
import org.lorlerix.utils.files.patterns.PathMatcherUtils;
import org.lorlerix.utils.logger.LoggerFactory;

/**
 * Ant dependency resolver.
 *
 */
@EnableRecommendation(prefix = "ANT")
@EnableDependencyResolver(enableFlags = "ant.resolveDependencies" , disableFlags = "quickMode")
public class AntDependencyResolver extends AbstractDependencyResolver implements IResolverEUA {


    /* --- Static members --- */

    private final static Logger logger = LoggerFactory.getLogger(AntDependencyResolver.class);
    final static String LOG_PREFIX = "Ant-Resolver - ";
    private final static List<String> JAVA_SOURCE_FILES = Collections.singletonList(".java");
    /**
     * Held with a leading dot, because createDependencyInfo compares "." plus the file extension;
     * it is also the set returned as EUA extensions.
     */
    private final static HashSet<String> JAVA_ARCHIVE_EXTENSIONS = new HashSet<>(Arrays.asList(".jar", ".war", ".ear"));
    /**
     * Reference id under which creatDefaultPath registers its fileset path; creatDefaultPath also
     * makes it the only include pattern.
     */
    private static final String DEFAULT_PATH_ID = "white.source.default.id";
    /**
     * Used both as the target name and as the task name looked up in each build file.
     */
    private final static String LORLERIX = "lorlerix";
    private final static String[] DEFAULT_SCAN_EXTENSIONS =  {
            "jar"
            , "war"
            , "ear"
            , "par"
            , "rar"
            , "dll"
            , "exe"
            , "ko"
            , "so"
            , "msi"
            , "zip"
            , "tar"
            , "tar.gz"
            , "swc"
            , "swf"};
    /* --- Members --- */
    private final List<String> ignoredIvyConfigurations;
    private final boolean ivyEnabled;
    /**
     * Patterns matched against Ant reference ids; an empty array selects the module scan in
     * resolveDependencies.
     */
    private String[] pathIdIncludes;
    private String[] excludes;
    private final String fileSeparator = System.getProperty("file.separator");
    /**
     * One slot per configured entry; entries rejected in init stay null.
     */
    private Pair<String,String>[] externalParameters;
    /**
     * Static and shared across all instances; the lorlerix task is expected to fill it during
     * executeTarget, and it is cleared before each build file is scanned.
     */
    public static Vector<ModuleXmlElement> modules = null;
    /**
     * Running total of modules across build files; it is reset only in init, which only the
     * constructors call.
     */
    private int totalModulesFound;

    /* --- Constructors --- */
    public AntDependencyResolver() {
        // With no includes and no external parameters, this resolver always takes the module-scan
        // branch, with Ivy off.
        super();
        ivyEnabled = false;
        ignoredIvyConfigurations = new ArrayList<>();
        isImpactAnalysisEnabled = false;
        init(null,null);
    }

    public AntDependencyResolver(Map<String, Object> properties) {
        super();
        // Each of the Boolean entries must be present in the map, since unboxing a missing value
        // throws NullPointerException.
        this.ivyEnabled = (Boolean) properties.get("ant.ivy.resolveDependencies");
        this.ignoredIvyConfigurations = (List<String>) properties.get("ant.ivy.ignoredConfigurations");
        this.isImpactAnalysisEnabled = (Boolean) properties.get("enableImpactAnalysis");
        this.excludes = (String[]) properties.get("excludes");
        String[] includes = (String[]) properties.get("ant.pathIdIncludes");
        String[] externalParam =(String[]) properties.get("ant.external.parameters");
        init(includes,externalParam);
    }

    private void init(String[] pathidIncludes, String[] externalParameters) {
        totalModulesFound = 0;
        if (pathidIncludes != null) {
            pathIdIncludes = pathidIncludes;
        }
        else {
            pathIdIncludes = new String[0];
        }
        if (ArrayUtils.isNotEmpty(externalParameters))
        {
            this.externalParameters = new Pair[externalParameters.length];
            // Each entry keeps its index, so a rejected entry leaves a null slot that
            // createAndInitAntProject skips.
            for (int i = 0; i < externalParameters.length; i++) {
                // Split at the first '=' only, so in "a=b=c" the value is "b=c".
                String[] split = externalParameters[i].split("=", 2);
                // An entry without '=' yields a single element, so its value becomes "" and it is
                // rejected.
                String key = StringUtils.trim(split[0]);
                // a parameter without a value (e.g. "key=") is skipped below
                String value = split.length > 1 ? StringUtils.trim(split[1]) : "";
                // Both key and value must be non-empty after trimming; " =x" and "k= " are both
                // rejected.
                if ((key.length() > 0) && (value.length() > 0))
                    this.externalParameters[i] = new Pair<>(key,value) ;
                else
                    logger.warn(LOG_PREFIX +"init - skipping external parameter: {}",externalParameters[i]);

            }
        }
        else
            this.externalParameters = null;

    }
    /* --- Public methods --- */

        @Override
    protected ResolutionResult resolveDependencies(String projectFolder, String topLevelFolder, Set<String> bomFiles) throws FileNotFoundException {
        logger.debug(LOG_PREFIX + "resolveDependencies - START");
        Map<AgentProjectInfo,Path> resolvedProjects = null;
        ResolutionResult result = null;
        List<DependencyInfo> dependencyInfoList = new LinkedList<>();
        // Created even when Ivy is off, so its found SHA-1 set can always be passed to
        // addIfFileNotFoundAlready.
        IvyCollector ivyCollector = new IvyCollector(ignoredIvyConfigurations, isImpactAnalysisEnabled);
        if (ivyEnabled) {
            dependencyInfoList.addAll(ivyCollector.collect(topLevelFolder, bomFiles));
            manifestFailures.addAll(ivyCollector.getManifestFailures());
        }
        // With explicit path ids, each build.xml is scanned for matching references; otherwise
        // lorlerix modules are tried first, and the default scan is the fallback.
        if ((pathIdIncludes != null) && (pathIdIncludes.length > 0))
        {
            for (String bomFile : bomFiles) {
                try{
                    File buildXml = new File(bomFile);
                    // Each build file is evaluated with its own folder as the Ant base dir, which
                    // is also the root for relative exclude checks.
                    Project antProject = createAndInitAntProject(buildXml.getParent());
                    customConfigureProject(antProject,buildXml );
                    Set<File> files = scanAvailablePaths(antProject);
                    for (File file: files) {
                        DependencyInfo depInfo = createDependencyInfo(file);
                        addIfFileNotFoundAlready(depInfo, dependencyInfoList, ivyCollector.getFoundSha1s());
                    }
                } catch (Exception e) {
                    logger.warn(LOG_PREFIX + "resolveDependencies - failed to resolve dependencies for file: {}", bomFile, e);
                    // A failing build file is recorded and the loop goes on with the next one.
                    addManifestFailure(bomFile);
                }
            }
            // Ivy entries and path-scan entries end up in one flat result.
            result = new ResolutionResult(dependencyInfoList, getExcludesOfManifestScan(), getDependencyType(), topLevelFolder);
        }
        else
        {
            for (String bomFile : bomFiles) {
                try {
                    File buildXml = new File(bomFile);
                    // Parses the file and, when a lorlerix task is present, runs it, which fills
                    // the static modules vector.
                    scanLorlerixAntModules(buildXml);
                    // modules is cleared per file, so it holds only this file's modules.
                    if (modules != null)
                    {
                        // One map gathers the projects of every build file with modules.
                        if (resolvedProjects == null)
                            resolvedProjects = new HashMap<>();
                        for (ModuleXmlElement module: modules) {
                            AgentProjectInfo agentProjectInfo = createAgentProjectInfoFromModule(module);
                            // Each module becomes its own project, keyed by its info and paired
                            // with the folder of the build file that declared it.
                            resolvedProjects.put(agentProjectInfo,buildXml.toPath().getParent());
                        }

                    }
                } catch (Exception e) {
                    logger.warn(LOG_PREFIX + "resolveDependencies - failed to resolve dependencies for file: {}", bomFile, e);
                    addManifestFailure(bomFile);
                }
            }
            // The counter adds up module counts over every build file, so one file with modules is
            // enough for a multi-project result.
            if (totalModulesFound > 0)
            {
                // we have modules and we are preforming multi-scan
                result = new ResolutionResult(resolvedProjects, getExcludesOfManifestScan(), getDependencyType(), topLevelFolder);
                // Flags the result so the logging below reports per-module counts.
                result.setMultiProject(true);

            }
            else // no modules found, we fall back to default scan
            {
                logger.debug(LOG_PREFIX + "resolveDependencies - lorlerix XML setting scan didn't find any modules");
                logger.debug(LOG_PREFIX + "resolveDependencies - running default scan");
                try{
                    // Needs topLevelFolder/build.xml to exist; a missing file throws
                    // FileNotFoundException, which is recorded as a manifest failure below.
                    Project antProject = createDefaultProject(topLevelFolder);
                    Set<File> files = scanAvailablePaths(antProject);
                    for (File file: files) {
                        DependencyInfo depInfo = createDependencyInfo(file);
                        addIfFileNotFoundAlready(depInfo, dependencyInfoList, ivyCollector.getFoundSha1s());
                    }
                } catch (FileNotFoundException | RuntimeException e) {
                    logger.warn(LOG_PREFIX + "resolveDependencies - default scan failed for folder: {}", topLevelFolder, e);
                    addManifestFailure(topLevelFolder + fileSeparator + "build.xml");
                }

                // Built even when the default scan failed, holding whatever Ivy entries were
                // collected.
                result = new ResolutionResult(dependencyInfoList, getExcludesOfManifestScan(), getDependencyType(), topLevelFolder);
            }
        }

        // print results
        if (result.isMultiProject())
        {
            for (AgentProjectInfo projectInfo : result.getResolvedProjects().keySet())
            {
                int moduleResultSize = projectInfo.getDependencies().size();
                String moduleName = projectInfo.getCoordinates().getArtifactId();
                logger.info(LOG_PREFIX+"Found {} dependencies/files in module: {}" , moduleResultSize, moduleName);
            }
        }
        logger.debug(LOG_PREFIX + "resolveDependencies - END");
        return result;
    }




    /**
     * Deduplicates only against the SHA-1 values Ivy reported; a null record, from a file whose
     * hashing failed, is dropped silently.
     */
    private void addIfFileNotFoundAlready(DependencyInfo depInfo, List<DependencyInfo> dependencyInfoList, Set<String> foundSha1s) {
        if (depInfo == null) return;
        if (!foundSha1s.contains(depInfo.getSha1())) {
            dependencyInfoList.add(depInfo);
        } else {
            logger.debug(LOG_PREFIX + "ignoring {}, it was already found in ivy resolution", depInfo.getSystemPath());
        }
    }


    @Override
    public String[] getValidateCommandParams() {
        return new String[0];
    }

    @Override
    public Collection<String> getExcludesOfManifestScan() {
        return Collections.emptyList();
    }

    @Override
    public DependencyType getDependencyType() {
        return DependencyType.JAVA;
    }

    @Override
    public String getDependencyTypeName() {
        return "ANT";
    }

    @Override
    public String[] getBomPattern() {
        // Each build.xml matched by this pattern arrives in bomFiles for resolveDependencies.
        return new String[]{"**/build.xml"};
    }

    @Override
    public Collection<String> getManifestFiles() {
        return Collections.singletonList("build.xml");
    }


    @Override
    protected Collection<String> getLanguageExcludes() {
        return Collections.emptyList();
    }

    @Override
    public Collection<String> getSourceFileExtensions() {
        return JAVA_SOURCE_FILES;
    }


    /**
     * EUA specific methods
     */

    @Override
    public Set<String> getEuaExtensions() {
        return JAVA_ARCHIVE_EXTENSIONS;
    }

    @Override
    public boolean checkEuaPreConditionFailures() {
        return false;
    }

    @Override
    public ViaLanguage euaLanguage() {
        return ViaLanguage.JAVA;
    }




    /* --- Private methods --- */

    private Project createDefaultProject(String folder) throws FileNotFoundException {
        // Only a missing build file is fatal; a configuration error is logged and recorded, and
        // the fileset scan still runs on the project.
        logger.debug(LOG_PREFIX + "createDefaultProject - START - {}", folder);
        String filePathString = folder + fileSeparator + "build.xml";
        File buildXml = new File(filePathString);
        if (!buildXml.isFile())
        {
            throw new FileNotFoundException(filePathString);
        }
        logger.debug(LOG_PREFIX +"createDefaultProject - build.xml file used: {}", filePathString);
        Project project = createAndInitAntProject(folder);
        try {
            customConfigureProject(project, buildXml);
        } catch (BuildException e) {
            logger.warn(LOG_PREFIX + "createDefaultProject - {} could not be configured, falling back to scanning {} for dependency files: {}",
                filePathString, folder, e.getMessage());
            addManifestFailure(filePathString);
        }
        // Registers the default path even after a failed configuration, so scanAvailablePaths
        // always has the default reference to scan.
        creatDefaultPath(project);
        logger.debug(LOG_PREFIX + "createDefaultProject - END");
        return project;
    }

    private void creatDefaultPath(Project antProject) {
        logger.debug(LOG_PREFIX + "creatDefaultPath - START");
        List<String> includes = new ArrayList<>();
        FileSet fs = new FileSet();
        fs.setDir(antProject.getBaseDir());
        for (String extension: DEFAULT_SCAN_EXTENSIONS) {
            includes.add("**/*." + extension);
        }
        fs.setIncludes(StringUtils.join(includes,","));
        org.apache.tools.ant.types.Path path = new org.apache.tools.ant.types.Path(antProject);
        path.addFileset(fs);
        antProject.addReference(DEFAULT_PATH_ID, path);
        pathIdIncludes = new String[]{DEFAULT_PATH_ID};
        logger.debug(LOG_PREFIX + "creatDefaultPath - END");

    }


    private void scanLorlerixAntModules(File buildXml)
    {
        logger.debug(LOG_PREFIX + "scanLorlerixAntModules - START - {}", buildXml.getPath());
        // Cleared first, so after this call modules holds only what this build file's task
        // produced, or null.
        modules = null;
        Project antProject = createAndInitAntProject(buildXml.getParent());
        // A BuildException from parsing propagates to the caller, which records the build file as
        // a manifest failure.
        customConfigureProject(antProject, buildXml);
        Target lorlerixTarget = antProject.getTargets().get(LORLERIX);
        // Build files without a usable lorlerix target just add no modules.
        if ((null == lorlerixTarget) || (lorlerixTarget.getTasks() == null) ||( lorlerixTarget.getTasks().length == 0))
        {
            logger.debug(LOG_PREFIX + "scanLorlerixAntModules - {} target not found or empty", LORLERIX);
            return;
        }
        Task lorlerixTask = null;
        // The task is used only when the target holds exactly one task and it is named
        // lorlerix; any other layout is skipped.
        if (lorlerixTarget.getTasks().length == 1)
        {
            lorlerixTask = lorlerixTarget.getTasks()[0];
        }
        if ((lorlerixTask == null) || (!LORLERIX.equals(lorlerixTask.getTaskName())))
        {
            logger.debug(LOG_PREFIX + "scanLorlerixAntModules - {} task not found" , LORLERIX);

        }
        else
        {
            // Runs the target, whose lorlerix task is expected to fill the static modules vector;
            // its size is then added to the running total.
            antProject.executeTarget(LORLERIX);
            if (modules != null)
            {
                totalModulesFound+=modules.size();
            }
            logger.debug(LOG_PREFIX + "scanLorlerixAntModules - END");
        }
    }


    /**
     * Lists every path of the module and keeps existing regular files, de-duplicated as File
     * objects. Each is hashed into a record, and files that fail hashing are left out. Unlike the
     * flat scans, no exclude patterns or Ivy SHA-1 checks apply. The project's coordinates carry
     * only the module name as artifact id.
     */
    private AgentProjectInfo createAgentProjectInfoFromModule(ModuleXmlElement module) {
        logger.debug(LOG_PREFIX + "createAgentProjectInfoFromModule - START - {}", module.getName());
        Set<File> availableFiles = new HashSet<>();
        List<DependencyInfo> dependencyInfoList = new LinkedList<>();

        for (org.apache.tools.ant.types.Path path: module.getPaths()) {
            for (String fileName : path.list()) {
                File file = new File(fileName);
                if (file.exists() && !file.isDirectory())
                    availableFiles.add(file);
            }
        }
        for (File file: availableFiles) {
            DependencyInfo depInfo = createDependencyInfo(file);
            if (depInfo != null)
                dependencyInfoList.add(depInfo);

        }
        Coordinates coordinates = new Coordinates();
        coordinates.setArtifactId(module.getName());
        AgentProjectInfo pInfo = new AgentProjectInfo();
        pInfo.setCoordinates(coordinates);
        pInfo.setDependencies(dependencyInfoList);
        logger.debug(LOG_PREFIX + "createAgentProjectInfoFromModule - END");
        return pInfo;
    }


    /**
     * Works in two passes: it first collects the reference ids matching pathIdIncludes, then
     * resolves each one. Only references that are Ant Path objects are listed; other reference
     * types are ignored.
     */
    private Set<File> scanAvailablePaths(Project antProject) {
        logger.debug(LOG_PREFIX + "scanAvailablePaths - START");
        Set<File> availableFiles = new HashSet<>();
        Set<String> keysMatched = new HashSet<>();
        logger.debug(LOG_PREFIX + "scanAvailablePaths - includes: {}", Arrays.asList(pathIdIncludes));
        for (String refId: antProject.getReferences().keySet())
        {
            if (WssStringUtils.isMatchingPattern(refId, pathIdIncludes)) {

                keysMatched.add(refId);
            }

        }
        logger.debug(LOG_PREFIX + "scanAvailablePaths - keys matched: {}", keysMatched);
        for (String ref: keysMatched) {
            Object obj = antProject.getReference(ref);
            if (obj instanceof org.apache.tools.ant.types.Path) {
                logger.debug(LOG_PREFIX + "scanAvailablePaths - scanning path id: {}", ref);
                for (String fileName : ((org.apache.tools.ant.types.Path) obj).list()) {
                    File file = new File(fileName);
                    Set<PathMatcher> globalExcludeMatchers = PathMatcherUtils.toMatchers(excludes, "ANT", false);
                    // Exclude patterns are matched against the path relative to the base dir, e.g.
                    // base /p and file /p/lib/a.jar give lib/a.jar.
                    Path relPath = Paths.get(antProject.getBaseDir().getPath()).relativize(file.toPath());
                    // Files listed by a path that do not exist, and directories, are skipped as
                    // well as excluded ones; the set removes files named by several paths.
                    if (!FilesUtils.checkIfPrefixExcluded(relPath, globalExcludeMatchers) && file.exists() && !file.isDirectory()) {
                        availableFiles.add(file);
                    }
                }
            }
        }
        logger.debug(LOG_PREFIX + "scanAvailablePaths - END");
        return  availableFiles;
    }

    /**
     * Fills filename, artifact id and absolute path from the file, then its SHA-1, MD5 and super
     * hash. JavaScript files get extra hashes as well. Any IOException from hashing makes the
     * result null, which every caller drops.
     */
    private DependencyInfo createDependencyInfo(File dependencyFile) {
        logger.debug(LOG_PREFIX + "createDependencyInfo - START - {}", dependencyFile.getPath());
        // initializing dependency
        String fileName = dependencyFile.getName();
        DependencyInfo dependency = new DependencyInfo();
        try {
            dependency.setFilename(fileName);
            dependency.setArtifactId(fileName);
            dependency.setSystemPath(dependencyFile.getAbsolutePath());
            dependency.setSha1(DependencyCalculator.calculateSHA1(dependencyFile));
            dependency.addChecksum(ChecksumType.MD5, ChecksumUtils.calculateHash(dependencyFile, HashAlgorithm.MD5));
            // Lower-casing first makes "App.JS" match; "a.json" does not, since the pattern must
            // end in ".js".
            if (fileName.toLowerCase().matches(".*\\.js")) {
                    try {
                        Map<ChecksumType, String> javaScriptChecksums = new HashCalculator().calculateJavaScriptHashes(dependencyFile);
                        for (Map.Entry<ChecksumType, String> entry : javaScriptChecksums.entrySet()) {
                            dependency.addChecksum(entry.getKey(), entry.getValue());
                        }
                    } catch (Exception e) {
                        // A failed JavaScript hash is only logged; the record still gets its other
                        // checksums.
                        logger.warn("Failed to calculate javaScript hash for file: " + dependencyFile.getPath() + ", error: ", e);
                    }
            }
            ChecksumUtils.calculateSuperHash(dependency, dependencyFile);
            if (isImpactAnalysisEnabled) {
                dependency.initAnalysisInputs();
            }
            // For "lib.jar" this gives ".jar", so the record is typed JAVA; for "a.tar.gz" it
            // gives ".gz", which leaves the type unset.
            String ext = "." + FileNameUtils.getExtension(fileName);
            if (JAVA_ARCHIVE_EXTENSIONS.contains(ext))
            {
                dependency.setDependencyType(getDependencyType());
            }

        } catch(IOException e) {
            logger.warn("Failed to create dependency " + fileName + " to dependency list: ", e);
            dependency = null;
        }
        logger.debug(LOG_PREFIX + "createDependencyInfo - END");
        return dependency;
    }

    private Project createAndInitAntProject(String baseDir) {
        logger.debug(LOG_PREFIX + "createAndInitAntProject - START - baseDir: {}", baseDir);
        Project antProject = new Project();
        antProject.init();
        // External parameters are set before the build file is parsed; setNewProperty leaves an
        // already-defined property unchanged, and Ant properties that are set cannot be overridden
        // by the build file.
        PropertyHelper ph = antProject.getReference("ant.PropertyHelper");
        if (externalParameters != null)
        {
            for (Pair<String, String> p: externalParameters) {
                // skipped parameters leave empty slots
                if (p == null)
                    continue;
                ph.setNewProperty(p.getKey(), p.getValue());
            }
        }


        // With a null base dir, Ant's default base dir is kept.
        if (baseDir != null) {
            antProject.setBasedir(baseDir);
            logger.debug(LOG_PREFIX + "createAndInitAntProject - BaseDir: {}", antProject.getBaseDir().getAbsolutePath());
        }
        logger.debug(LOG_PREFIX + "createAndInitAntProject - END");

        return antProject;
    }

    /**
     * Defines the lorlerix task before parsing, so build files that use it resolve. After parsing,
     * the definition is removed if present and added again, so a build file's own taskdef under
     * that name does not replace LorlerixXmlAntTask when the target runs.
     */
    private void customConfigureProject(Project project, File buildXml) {
        logger.debug(LOG_PREFIX + "customConfigureProject - START");
        // add our custom lorlerix task
        project.addTaskDefinition(LORLERIX, LorlerixXmlAntTask.class);
        // configure project
        ProjectHelper.configureProject(project, buildXml);

        if (project.getTaskDefinitions().get(LORLERIX) != null)
        {
            logger.debug(LOG_PREFIX+"customConfigureProject - remove old {} <taskdef>", LORLERIX);
            project.getTaskDefinitions().remove(LORLERIX);
        }
        project.addTaskDefinition(LORLERIX, LorlerixXmlAntTask.class);
        logger.debug(LOG_PREFIX + "customConfigureProject - END");
    }

    /*
    Recommendation Handler
 */

    @Override
    public Collection<String> getRecommendationIncludes() {
        return new LinkedList<>();
    }

    @Override
    public void recommendationHandler(Set<String> filesSet, Map<String, Object> params) {
        for (String filePath : filesSet) {
            if(isExcludedTargetFolder(filePath))
                continue;
            // ant manifest file
            if(filePath.endsWith(OsUtils.SYS_FILE_SEPARATOR + "build.xml")) {
                params.putIfAbsent("ant.resolveDependencies", true);
                logger.info("{} file/folder detected, {}:{}", "build.xml", "ant.resolveDependencies", true);
                // find if ivy is used inside ant as well:
                Project p = AntHelper.parseBuildFile(filePath);
                if (IvyCollector.isIvyProject(p)) {
                    params.putIfAbsent("ant.ivy.resolveDependencies", true);
                    logger.info("{} file/folder detected, {}:{}", "build.xml", "ant.ivy.resolveDependencies", true);
                }
                break;
            }
        }
    }

    @Override
    protected Map<String, Set<String>> rearrangeTopFolders(Set<String> allBoms) {
        return null;
    }
}
