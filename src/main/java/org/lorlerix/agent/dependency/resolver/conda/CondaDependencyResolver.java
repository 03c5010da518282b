/*
 * Resolves dependencies declared in conda environment files by building a temporary conda
 * environment from each file and inspecting what was installed into it. resolveDependencies first
 * filters the manifests down to real environment specifications. It then checks once that conda is
 * on the path, and collects a tree for each environment. For each environment, packages come from
 * two sources: pip packages, downloaded again through the shared PipDependencyResolver from the
 * pip section of a "conda env export", and conda packages read from the environment prefix, with
 * pip entries taking precedence. Parent-child links come from pip list and pipdeptree run with the
 * environment's own pip. Every failure is recorded against the manifest path and routed through
 * the fail-error-level handler rather than thrown.
 */
package org.lorlerix.agent.dependency.resolver.conda;

import java.io.File;
import java.nio.file.Files;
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

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.lorlerix.agent.DependencyCalculator;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.agent.dependency.resolver.AbstractDependencyResolver;
import org.lorlerix.agent.dependency.resolver.conda.dto.CondaPackage;
import org.lorlerix.agent.dependency.resolver.conda.dto.DependenciesSection;
import org.lorlerix.agent.dependency.resolver.conda.dto.EnvironmentYaml;
import org.lorlerix.agent.dependency.resolver.conda.dto.PackageIndex;
import org.lorlerix.agent.dependency.resolver.conda.dto.PackageMetadata;
import org.lorlerix.agent.dependency.resolver.conda.dto.PipDep;
import org.lorlerix.agent.dependency.resolver.conda.dto.PipInfo;
import org.lorlerix.agent.dependency.resolver.python.PipDependencyResolver;
import org.lorlerix.agent.dependency.resolver.python.PythonToolVersions;
import org.lorlerix.agent.utils.DependencyInfoUtils;
import org.lorlerix.config.interfaces.EnableDependencyResolver;
import org.lorlerix.config.interfaces.EnableRecommendation;
import org.lorlerix.modules.ResolutionResult;
import org.lorlerix.utils.OsUtils;
import org.lorlerix.utils.command.Command;
import org.lorlerix.utils.files.FilesUtils;
import org.lorlerix.utils.files.UniqueNamesGenerator;
import org.lorlerix.utils.logger.LoggerFactory;
import org.lorlerix.utils.metrics.MetricsUtils;

/**
 * Dependency resolver for projects with conda environment specification files, typically environment.yml
 */
@EnableDependencyResolver(enableFlags = "conda.resolveDependencies")
@EnableRecommendation(prefix = "conda")
public class CondaDependencyResolver extends AbstractDependencyResolver {

    private final Logger logger = LoggerFactory.getLogger(CondaDependencyResolver.class);

    private static final String CONDA = "conda";
    private static final String PYTHON_PACKAGE = "python";
    private static final String ENVIRONMENT_YML = "environment.yml";
    private static final String ENVIRONMENT_YAML = "environment.yaml";
    private static final String REQ_TXT_TEMPLATE = ".ws-temp-%s-requirements.txt";

    /**
     * Created only by the constructor that takes properties; it runs pip downloads and parses
     * their results for the pip part of each environment.
     */
    private PipDependencyResolver pipResolver;

    /**
     * Holds the cached result of "conda --version": null until condaInstalled first runs, then
     * true or false for the rest of this instance's life.
     */
    private Boolean isCondaInstalled;
    /**
     * Set to true when resolveDependencies meets at least one real environment file; nothing shown
     * sets it back. getPackageManagers depends on it, so its answer only means something after
     * resolution has run.
     */
    private boolean condaEnvironmentFound;

    public CondaDependencyResolver() {
    }

    /**
     * A null isCondaInstalled forces the first condaInstalled call to run the conda command.
     */
    public CondaDependencyResolver(Map<String, Object> properties) {
        pipResolver = new PipDependencyResolver(properties);
        isCondaInstalled = null;
    }

    @Override
    public Collection<String> getRecommendationIncludes(){
        return new ArrayList<>();
    }

    @Override
    public void recommendationHandler(Set<String> filesSet, Map<String, Object> params) {
        // Both manifest names are matched as whole trailing path elements, so
        // "src/environment.yml" counts but "myenvironment.yml" does not.
        for (String path: filesSet) {
            if(Paths.get(path).endsWith(ENVIRONMENT_YML)||Paths.get(path).endsWith(ENVIRONMENT_YAML)) {
                // putIfAbsent leaves a value the user already set for the flag untouched,
                // including false.
                params.putIfAbsent("conda.resolveDependencies", true);
                logger.info("{} file/folder detected", path);
            }
        }
    }

    @Override
    public Collection<String> getExcludesOfManifestScan(){
        return new LinkedList<>();
    }

    @Override
    public DependencyType getDependencyType() {
        return DependencyType.CONDA;
    }

    @Override
    public String getDependencyTypeName() {
        return "Conda";
    }

    @Override
    public String[] getBomPattern() {
        // Matches both spellings at any depth, e.g. "a/b/environment.yaml".
        return new String[]{"**/" + ENVIRONMENT_YML, "**/" + ENVIRONMENT_YAML};
    }

    @Override
    public Collection<String> getManifestFiles() {
        return Arrays.asList(ENVIRONMENT_YML, ENVIRONMENT_YAML);
    }

    @Override
    protected Collection<String> getLanguageExcludes() {
        return new HashSet<>();
    }

    @Override
    public Collection<String> getSourceFileExtensions() {
        return new ArrayList<>();
    }

    @Override
    protected Map<String, Set<String>> rearrangeTopFolders(Set<String> allBoms) {
        return null;
    }

    @Override
    public String[] getValidateCommandParams() {
        return new String[]{CONDA, "--version"};
    }

    @Override
    protected ResolutionResult resolveDependencies(String projectFolder, String topLevelFolder, Set<String> bomFiles) {
        logger.debug("CondaDependencyResolver - resolveDependencies - START - {}", topLevelFolder);
        // Files that fail to parse are already recorded as manifest failures inside
        // condaEnvironments, so an empty list here can still come with failures.
        List<EnvironmentYaml> environments = condaEnvironments(bomFiles);
        if (environments.isEmpty()) {
            logger.debug("CondaDependencyResolver - resolveDependencies - END - no conda environment specification among {}", bomFiles);
            return new ResolutionResult(Collections.emptyList(), Collections.emptyList(), getDependencyType(), topLevelFolder);
        }
        condaEnvironmentFound = true;
        // Runs only after at least one environment was found, so projects without conda files
        // never execute the conda command.
        if (!condaInstalled()) {
            logger.warn("{} is not installed, not resolving {} files {}", CONDA, ENVIRONMENT_YML, bomFiles.toString());
            logger.debug("CondaDependencyResolver - resolveDependencies - END - {} not installed", CONDA);
            handleFailErrorLevel(CONDA + " is not installed", "error");
            // The failure is recorded against each environment file found.
            environments.forEach(environment -> addManifestFailure(environment.getPath()));
            return new ResolutionResult(Collections.emptyList(), Collections.emptyList(), getDependencyType(), topLevelFolder);
        }

        List<DependencyInfo> deps = new ArrayList<>();
        // Each environment contributes its own tree. Results are appended without deduplication
        // across files, so a package used by two environments appears twice.
        for (EnvironmentYaml envYaml: environments) {
            Collection<DependencyInfo> depTree = collectDeps(envYaml);
            logger.debug("CondaDependencyResolver tree size - {}", DependencyInfoUtils.countTreeSize(depTree));
            deps.addAll(depTree);
        }
        logger.debug("CondaDependencyResolver - resolveDependencies - END - {}", topLevelFolder);
        return new ResolutionResult(deps, Collections.emptyList(), getDependencyType(), topLevelFolder);
    }

    /**
     * Sorts the manifests into three groups. Unparseable files become errors and manifest
     * failures. Files that parse but do not describe a conda environment are skipped with only a
     * debug log. The rest are returned in the iteration order of bomFiles.
     */
    List<EnvironmentYaml> condaEnvironments(Set<String> bomFiles) {
        List<EnvironmentYaml> environments = new ArrayList<>();
        for (String bomFile: bomFiles) {
            EnvironmentYaml envYaml = CondaUtils.parseEnvironmentYml(bomFile);
            if (envYaml == null) {
                String err = String.format("failed to parse %s", bomFile);
                logger.warn(err);
                handleFailErrorLevel(err, "error");
                addManifestFailure(bomFile);
            } else if (CondaUtils.specifiesCondaEnvironment(envYaml)){
                environments.add(envYaml);
            } else {
                logger.debug("CondaDependencyResolver - skipping {} - not a conda environment specification", bomFile);
            }
        }
        return environments;
    }

    @Override
    public Set<String> getPackageManagers(){
        // Returns no package managers when no environment file was found, so conda is reported
        // only for projects that really use it.
        return condaEnvironmentFound ? super.getPackageManagers() : new HashSet<>();
    }

    boolean condaInstalled() {
        if (null != isCondaInstalled) {
            return isCondaInstalled;
        }
        // The command runs in the current directory, and its success result is cached. Later calls
        // reuse the answer even if conda is installed or removed in the meantime.
        isCondaInstalled = (new Command(".", CONDA, "--version")).execute();
        return isCondaInstalled;
    }

    Collection<DependencyInfo> collectDeps(EnvironmentYaml envYaml) {
        String envYamlPath = envYaml.getPath();
        // A null prefix means the temporary environment could not be created; the failure uses the
        // "preStep" level instead of "error".
        String envPrefix = CondaUtils.createEnvironment(envYamlPath);
        if (envPrefix == null) {
            String err = String.format("failed to created temporary %s environment from %s", CONDA, envYamlPath);
            logger.warn(err);
            logger.debug("CondaDependencyResolver - failed to create environment");
            handleFailErrorLevel(err, "preStep");
            addManifestFailure(envYamlPath);
            return Collections.emptyList();
        }
        // The conda version is recorded against the directory holding the environment file, e.g.
        // "proj/sub" for "proj/sub/environment.yml".
        PythonToolVersions.recordToolVersion("CONDA", (new File(envYamlPath)).getParent(),
                CONDA, "--version");
        try {
            return resolve(envPrefix, envYaml);
        } catch (Exception e) {
            logger.debug("CondaDependencyResolver - error during resolution: " + e);
            logger.warn("failed to resolve dependencies");
            handleFailErrorLevel(e.getMessage(), "error");
            addManifestFailure(envYamlPath);
            return Collections.emptyList();
        }
    }

    Collection<DependencyInfo> resolve(String envPrefix, EnvironmentYaml envYaml) {
        String pipBin = findPipBinary(envPrefix);
        // Package info is gathered before the tree structure, so the flat fallback in the catch
        // below still has every enriched package.
        Map<String, DependencyInfo> depsInfo = enrichDependencies(pipBin, envPrefix, envYaml);
        try {
            Set<String> directDeps = extractDirectDeps(pipBin, envYaml);
            Map<String, Set<String>> deps2Children = extractDeps2Children(pipBin);
            // addMissingCondaDeps adds one key to deps2Children for each package missing from it.
            // So deps2Children can only be empty here when depsInfo is empty as well, meaning
            // direct names came from the manifest but nothing was resolved.
            addMissingCondaDeps(directDeps, deps2Children, depsInfo);
            if (!directDeps.isEmpty() && deps2Children.isEmpty()) {
                addManifestFailure(envYaml.getPath());
            }
            return DependencyInfoUtils.buildHierarchyTreeDeduped(directDeps, deps2Children, depsInfo);
        } catch (Exception e) {
            logger.warn("CondaDependencyResolver - failed to build hierarchy tree, will reflect flat list");
            // If building the tree throws, every package is returned as a flat list with no
            // parent-child links.
            return depsInfo.values();
        }
    }

    /**
     * Looks for pip under "Scripts" on Windows and under "bin" elsewhere, e.g. "/envs/x/bin/pip".
     * The returned path always ends in "pip". An empty string means no pip was found, and every
     * caller checks for it to skip the pip steps.
     */
    String findPipBinary(String envPrefix) {
        String binFolder;
        String pip;
        if (OsUtils.isWindows()) {
            binFolder = Paths.get(envPrefix, "Scripts").toString();
            pip = "pip.exe";
        } else {
            binFolder = Paths.get(envPrefix, "bin").toString();
            pip = "pip";
        }
        String pipPath = Paths.get(binFolder, pip).toString();
        return (new File(pipPath).exists()) ? Paths.get(binFolder, "pip").toString() : "";
    }

    Map<String, DependencyInfo> enrichDependencies(String pipBin, String envPrefix, EnvironmentYaml envYaml) {
        // Order matters: pip packages go in first so the conda pass can see their normalised keys
        // and skip clashing names.
        Map<String, DependencyInfo> depsInfo = enrichPipDeps(envPrefix, pipBin);
        enrichCondaDeps(depsInfo, envPrefix, envYaml);
        return depsInfo;
    }

    Map<String, DependencyInfo> enrichPipDeps(String envPrefix, String pipBin) {
        Map<String, DependencyInfo> depsInfo = new HashMap<>();

        // Without pip in the environment, the result holds only conda packages.
        if (pipBin.isEmpty()) {
            return depsInfo;
        }
        
        try {
        	// collect deps from pip
        	EnvironmentYaml allDepsYaml = getAllDepsYaml(envPrefix);
        	if (null == allDepsYaml) {
                logger.debug("CondaDependencyResolver - Failed to extract pip deps section");
        		return depsInfo;
        	}

            DependenciesSection depsSection = allDepsYaml.getDependenciesSection();
            List<String> pipSection = depsSection.getPipSection();
            if (pipSection.isEmpty()) {
                return depsInfo;
            }        

            // The pip section is written as a requirements file next to the exported file's
            // location, for the pip resolver to download from.
            File requirementsTxt = createTempFile(allDepsYaml.getPath());
            FileUtils.writeLines(requirementsTxt, pipSection);

            pipResolver.setCondaProps(pipBin);
            List<String> lines = pipResolver.runPipDownload(requirementsTxt.getAbsolutePath(), true);
            // An empty download output is reported, but collection still runs on whatever is in
            // the temporary packages folder.
            if (lines.isEmpty()) {
                pipResolver.pipDownloadFailedHandler(requirementsTxt.getAbsolutePath());
            }
            Collection<DependencyInfo> deps = new LinkedList<>(pipResolver.collectDependenciesFromFolder(new File(pipResolver.getTempDirPackages()), requirementsTxt.getAbsolutePath()));

            for (DependencyInfo di: deps) {
                // pipdeptree is installed into the environment by fetchDeps only to read the tree,
                // so it is kept out of the results.
                if (!di.getGroupId().equals("pipdeptree")) {
                    // Keys are normalised so pip and conda names can be compared, e.g.
                    // "Flask-Login" is stored as "flask_login".
                    depsInfo.put(di.getGroupId().replace("-", "_").toLowerCase(), di);
                }
            }

        } catch (Exception e) {
        	logger.warn("failed to resolve pip dependencies");
        	logger.debug("CondaDependencyResolver - error - {}", e.getMessage());
        }

        return depsInfo;
    }

    void enrichCondaDeps(Map<String, DependencyInfo> depsInfo, String envPrefix, EnvironmentYaml envYaml) {
        List<CondaPackage> condaPackages = CondaUtils.getPackages(envPrefix);
        for (CondaPackage pkg: condaPackages) {
            String name = pkg.getMetadata().getName();
            if (PYTHON_PACKAGE.equals(name)) {
                // The version of the "python" conda package is recorded as a metric. The package
                // itself is still processed like any other below.
                MetricsUtils.recordPMVersion("CONDA_PYTHON", pkg.getMetadata().getVersion());
            }
            // Pip entries are added first and win on a name clash, so a package known to both pip
            // and conda is reported once, as the pip entry; the name is looked up normalised as the
            // pip keys are.
            if (!depsInfo.containsKey(name.replace("-", "_").toLowerCase())) {
                DependencyInfo d = createDepInfo(envYaml, pkg);
                if (null != d) { 
                    depsInfo.put(name, d);
                }
            }
        }
    }

    /**
     * Each package that pipdeptree did not report, such as a conda-only library, becomes a leaf
     * with no children and is also marked direct. This keeps it at the top level of the tree
     * instead of dropping it.
     */
    void addMissingCondaDeps(Set<String> directDeps, Map<String, Set<String>> deps2Children, Map<String, DependencyInfo> depsInfo) {
        for (Map.Entry<String, DependencyInfo> dep: depsInfo.entrySet()) {
            if (!deps2Children.containsKey(dep.getKey())) {
                deps2Children.put(dep.getKey(), new HashSet<>());
                directDeps.add(dep.getKey());
            }
        }
    }

    Set<String> extractDirectDeps(String pipBin, EnvironmentYaml envYaml) {
    	Set<String> directs = new HashSet<>();
    	if (!pipBin.isEmpty()) {
	        // "--not-required" limits the list to installed packages that no other installed
	        // package depends on, which are treated as the top-level ones.
	        Command pipListCmd = new Command(".", pipBin, "list", "--format=json", "--not-required", "--disable-pip-version-check");
	        pipListCmd.execute();
	        // A failed pip list leaves the set to be filled only from the manifest below.
	        if (pipListCmd.isErrorInProcess()) {
	            logger.warn("CondaDependencyResolver - Failed to extract direct dependencies");
	        } else {
	            PipInfo[] directsInfo = FilesUtils.mapFileToClass(pipListCmd.getOutputFile(), PipInfo[].class);
	            for (PipInfo direct: directsInfo) {
	                directs.add(direct.getDirectName());
	            }
	        }
    	}
    	Set<String> addedFromManifest = new HashSet<>();
    	DependenciesSection section = envYaml.getDependenciesSection();
        if (section != null) {
        	// Conda match specs in the manifest are added as direct dependencies even when pip
        	// list did not report them.
        	for (String spec: section.getCondaDependencies()) {
        		String name = CondaUtils.dependencyNameFromMatchSpec(spec);
        		if (!directs.contains(name)) {
        			directs.add(name);
        			addedFromManifest.add(name);
        		}
        	}
        	for (String spec: section.getPipSection()) {
        		String trimmed = spec.trim();
        		// Pip option lines such as "-r extra.txt" or "--index-url ..." and URL
        		// requirements carry no plain package name, so they are skipped.
        		if (trimmed.startsWith("-") || trimmed.contains("://")) {
        			continue;
        		}
        		// Hyphens are turned into underscores to follow the key style used for pip
        		// packages, e.g. "scikit-learn" becomes "scikit_learn".
        		String name = CondaUtils.dependencyNameFromMatchSpec(trimmed).replace("-","_");
        		if (!directs.contains(name)) {
        			directs.add(name);
        			addedFromManifest.add(name);
        		}
        	}
        }
        if (!addedFromManifest.isEmpty()) {
        	logger.debug("CondaDependencyResolver - added direct dependencies from manifest that were missing from pip list: {}", addedFromManifest);
        }
        return directs;
    }

    Map<String, Set<String>> extractDeps2Children(String pipBin) {
        Map<String, Set<String>> deps2Children = new HashMap<>();
        if (pipBin.isEmpty()) {
        	return deps2Children;
        }      
        // A later entry with the same name replaces an earlier one, so each name keeps exactly one
        // children set.
        for (PipDep pd: fetchDeps(pipBin)) {
            deps2Children.put(pd.getName(), pd.getChildren());
        }
        return deps2Children;
    }

    File createTempFile(String envYamlPath) {
        String envYamlDir = Paths.get(envYamlPath).getParent().toString();
        // The six-character random part lets several environments in one directory each get their
        // own file, e.g. ".ws-temp-abc123-requirements.txt".
        String name = String.format(REQ_TXT_TEMPLATE, UniqueNamesGenerator.createUniqueString(6));
        File f = new File(envYamlDir, name);
        // The file is only removed when the JVM exits, so it stays beside the environment file for
        // the rest of the run.
        f.deleteOnExit();
        return f;
    }

    DependencyInfo createDepInfo(EnvironmentYaml envYaml, CondaPackage pkg) {
        PackageMetadata metadata = pkg.getMetadata();
        PackageIndex idx = pkg.getIndex();
        DependencyInfo d = new DependencyInfo();
        d.setDependencyType(DependencyType.CONDA);
        d.setArtifactId(metadata.getName());
        d.setVersion(metadata.getVersion());
        d.setDependencyFile(envYaml.getPath());
        d.setArchitecture(idx.getArch());
        String systemPath = getSystemPath(metadata);
        // Packages without an archive on disk are left out entirely, because there is nothing to
        // hash.
        if (null == systemPath) {
        	logger.debug("CondaDependencyResolver - no archive file found for {}:{}, skipping", metadata.getName(), metadata.getVersion());
        	return null;
        }
        d.setSystemPath(systemPath);
        // The file name comes from the archive path, e.g. "pkgs/foo-1.0.tar.bz2" gives
        // "foo-1.0.tar.bz2".
        d.setFilename(Paths.get(systemPath).getFileName().toString());
        // The SHA-1 is taken over the archive file; the additional SHA-1 below comes from name,
        // version and type only, so it is set even when archive hashing fails.
        calcSha1(d);
        calcAdditionalSha1(d);
        return d;
    }

    String getSystemPath(PackageMetadata metadata) {
    	String tarballFullPath = metadata.getPackageTarballFullPath();
    	// The tarball path wins only when it points to an existing regular file, not a directory
    	// or a missing path.
    	if ((null != tarballFullPath) && (Files.isRegularFile(Paths.get(tarballFullPath)))) {
    		return tarballFullPath;
    	}
    	// fall back to the .conda archive next to the extracted package directory
    	String extractedPackageDir = metadata.getExtractedPackageDir();
    	if (null != extractedPackageDir) {
    		// For example, the extracted directory "pkgs/foo-1.0" leads to "pkgs/foo-1.0.conda".
    		String condaPath = extractedPackageDir + ".conda";
    		if (Files.isRegularFile(Paths.get(condaPath))) {
            	return condaPath;    			
    		}
    	}
    	return null;
    }

    List<PipDep> fetchDeps(String pipBin) {
    	// install pipdeptree==2.3.3
    	Command pipInstallPipdeptreeCmd = new Command(".", pipBin, "install", "pipdeptree==2.3.3");
        pipInstallPipdeptreeCmd.execute();
        if (pipInstallPipdeptreeCmd.isErrorInProcess()) {
        	logger.debug("CondaDependencyResolver - Failed to install pipdeptree");
        	return Collections.emptyList();
        }
        // The pipdeptree script is expected to sit beside pip, e.g. "/envs/x/bin/pip" gives
        // "/envs/x/bin/pipdeptree".
        String pipDepTree = pipBin + "deptree";
        // "-e pipdeptree" asks pipdeptree to leave itself out of the tree it prints.
        Command pipDepTreeCmd = new Command(".", pipDepTree, "--json", "-e", "pipdeptree");
        pipDepTreeCmd.execute();
        if (pipDepTreeCmd.isErrorInProcess()) {
        	logger.debug("CondaDependencyResolver - Failed to run pipdeptree");
        	return Collections.emptyList();
        }        
        PipDep[] depsList = FilesUtils.mapFileToClass(pipDepTreeCmd.getOutputFile(), PipDep[].class);
        return  Arrays.asList(depsList);    	
    }

    EnvironmentYaml getAllDepsYaml(String envPrefix) {
        // The export describes the environment at the given prefix; its output file is parsed with
        // the same reader used for manifests.
        Command condaEnvExport = new Command(".", CONDA, "env", "export", "-p", envPrefix);
        condaEnvExport.execute();
        // A null result tells enrichPipDeps to skip the pip packages entirely.
        if (condaEnvExport.isErrorInProcess()) {
        	return null;
        }
        String exportEnvYamlPath = condaEnvExport.getOutputFile().getAbsolutePath();
        return CondaUtils.parseEnvironmentYml(exportEnvYamlPath);    	
    }

    void calcSha1(DependencyInfo d) {
        try {
            File packageTar = new File(d.getSystemPath());
            String sha1 = DependencyCalculator.calculateSHA1(packageTar);
            d.setSha1(sha1);
        } catch (Exception e) {
        	String name = d.getArtifactId();
        	String version = d.getVersion();
            logger.debug("CondaDependencyResolver - calcSha1 - failed to calculate sha1 for {}:{}", name, version, e);
        }
    }

    void calcAdditionalSha1(DependencyInfo d) {
        String name = d.getArtifactId();
        String version = d.getVersion();
        String sha1 = DependencyInfoUtils.calculateAdditionalSha1(name, version, DependencyType.CONDA);
        d.setAdditionalSha1(sha1);
    }

    /**
     * Handle dependency resolver failure
     * @param reason reason for failure
     * @param level error level
     */
    void handleFailErrorLevel(String reason, String level) {
        // The message always names the enabling flag, e.g. "conda.resolveDependencies=true, but
        // conda is not installed".
        String err = String.format("%s=true, but %s", "conda.resolveDependencies", reason);
        failErrorLevelHandler.handleFailErrorLevel(err, logger, level, isImpactAnalysisEnabled);
    }

}
