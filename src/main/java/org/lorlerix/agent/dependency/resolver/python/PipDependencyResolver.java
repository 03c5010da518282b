/*
 * Resolves the Python dependencies of requirements files, setup.py and setup.cfg manifests into
 * DependencyInfo lists or trees, along one of two paths chosen per instance by ignoreScripts. The
 * default path hands each manifest to NoExecPipResolution. It uses a pip that trustedPipCommand
 * and choosePip pick and cache per interpreter pin, turns the Result into dependencies within
 * MAX_PACKAGES, MAX_EDGES and MAX_TREE_DEPTH, and lays each artifact out into a site-packages
 * folder so that listInstalledPackages can report it. The install-based path runs pip download,
 * then pip install plus pip list and pipdeptree, and matches the JSON tree against the downloaded
 * files, falling back to a flat list of those files. Both paths read shared instance state such as
 * dependencyFileType, topLevelFolder, commandList and the temp folders, so resolveDependencies
 * must set it before resolvePipDependencies runs.
 */
package org.lorlerix.agent.dependency.resolver.python;

import io.jsonwebtoken.lang.Strings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.codehaus.plexus.util.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.lorlerix.agent.api.model.AgentProjectInfo;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.dependency.resolution.IResolverEUA;
import org.lorlerix.agent.dependency.resolution.IResolverQuick;
import org.lorlerix.agent.dependency.resolver.python.noexec.NoExecPipResolution;
import org.lorlerix.agent.dependency.resolver.python.noexec.PythonTarget;
import org.lorlerix.agent.dependency.resolver.python.noexec.SitePackagesMaterializer;
import org.lorlerix.agent.utils.DependencyInfoUtils;
import org.lorlerix.agent.utils.FeatureFlags;
import org.lorlerix.config.interfaces.EnableDependencyResolver;
import org.lorlerix.config.interfaces.EnableRecommendation;
import org.lorlerix.modules.ResolutionResult;
import org.lorlerix.utils.Constants;
import org.lorlerix.utils.ContextExecutors;
import org.lorlerix.utils.OsUtils;
import org.lorlerix.utils.WssStringUtils;
import org.lorlerix.utils.eua.ViaLanguage;
import org.lorlerix.utils.command.Command;
import org.lorlerix.utils.command.CommandUtils;
import org.lorlerix.utils.files.FilesScanner;
import org.lorlerix.utils.files.FilesUtils;
import org.lorlerix.utils.files.TempFolders;
import org.lorlerix.utils.logger.LoggerFactory;
import org.lorlerix.utils.scaResults.dto.CmdRes;
import org.lorlerix.utils.scaResults.enums.LevelEnum;
import org.lorlerix.utils.scaResults.enums.ResTypeEnum;

/**
 * Registered under the python recommendation prefix and enabled by python.resolveDependencies;
 * implements quick-mode resolution and the reachability hooks. Every public entry point checks
 * ignoreScripts and either stays on the no-execution path or hands over to its ...WithScripts
 * counterpart.
 */
@EnableRecommendation(prefix = "python")
@EnableDependencyResolver(enableFlags = {"python.resolveDependencies"})
public class PipDependencyResolver extends AbstractPythonDependencyResolver implements IResolverQuick, IResolverEUA {

	/* --- Static members --- */

	private static final String VERSION_PARAMETER = "-V";
	/** pip's constraint-file flag. */
	private static final String CONSTRAINT_PARAMETER = "-c";

	private static final Logger logger = LoggerFactory.getLogger(PipDependencyResolver.class);

	/* installed packages that are NOT relevant to packages to scan */
	private final static List<String> INSTALLED_SYSTEM_PACKAGES =
			Arrays.asList("packaging", "setuptools", "wheel", "pipdeptree", "pip", "pkg-resources");
	// The pip download output related to artifact info
	private static final String SAVED = "Saved";
	// Prefixes of pip download output lines. A block of lines ends at a Saved line (see
	// splitLinesToBlocks), while Collecting and Cloning lines carry the repository URL and commit
	// of a VCS requirement.
	private static final String COLLECTING = "Collecting";
	private static final String CLONING = "Cloning";
	// Separates the repository from the archive name in a Collecting line. For example
	// '<repo>/archive/v1.0.zip' splits into '<repo>' and 'v1.0.zip', and the version then becomes
	// 'v1.0'.
	private static final String ARCHIVE = "/archive/";
	private static final String GITPLUS = "git+";
	private static final String REVISION = "revision";
	// A block counts as a GitHub dependency only when one of its lines contains this scheme
	// separator directly followed by Constants.GITHUB, so a bare mention of the host without '://'
	// does not count.
	private static final String GITHUB_URL_FILTER = "://" + Constants.GITHUB;
	/* --- Private members --- */

	private DependenciesFileType dependencyFileType;
	// The pip executable exactly as configured by python.pipPath, or 'pip' when that is unset.
	// choosePip compares it to 'pip' to decide whether pip was configured, and trustedPipCommand
	// checks that it does not lie inside the scanned project.
	private String originalPipPath;
	// Whether creating the virtualenv in collectDependenciesWithScripts succeeded. The
	// install-based path runs pip install and pipdeptree only when this flag or emptyEnvironment
	// is true; otherwise it goes straight to the flat list.
	private boolean successEnv;
	/**
	 * BOM files whose declared constraints had to be dropped. Reported
	 * dependencies for these do not honor the declared constraints - see
	 * {@link #isConstraintsSuppressedFor}.
	 */
	private final Set<String> constraintsSuppressedBoms = new HashSet<>();
	/**
	 * Package versions recorded by pip list after the install, before
	 * pipdeptree is installed; empty when no baseline exists.
	 */
	private Map<String, String> baselineInstalledVersions = Collections.emptyMap();
	// True selects the no-execution path in every entry point. The configuring constructor sets it
	// to the negation of legacyResolution, while the no-argument constructor keeps the default
	// true.
	boolean ignoreScripts = true;
	/** Installed-package lines of every package laid out by the no-execution resolution. */
	private final List<String> installedPackageLines = new ArrayList<>();
	// Numbers the site-packages folder of each buildDependencies call (site-packages-1,
	// site-packages-2, ...) under tempDirVirtualEnv, so the layouts of different manifests never
	// share a folder.
	private final AtomicInteger sitePackagesCounter = new AtomicInteger();
	// Numbers each editable checkout folder (editable-1, editable-2, ...) under
	// tempDirEditablePackages. projectRootFor relies on every checkout being a direct child of
	// that folder.
	private final AtomicInteger editableCounter = new AtomicInteger();
	/** The pip chosen for each interpreter pin. */
	private final Map<Map<String, String>, PipChoice> pipChoices = new HashMap<>();
	// Copies of the failure, note and target of the PipChoice that trustedPipCommand returned
	// last. They describe the current interpreter pin only after that method has run, which is why
	// callers invoke it before reading these fields.
	private String trustedPipFailure;
	private String trustedPipNote;
	private PythonTarget trustedPipTarget;
	// One budget shared by every layout this instance performs. Once SitePackagesMaterializer
	// reports it exhausted, materialize returns null for later packages, and listInstalledPackages
	// then omits them.
	private final SitePackagesMaterializer.Budget layoutBudget = SitePackagesMaterializer.Budget.perScan();
	// The installed-package line of each artifact already laid out. It is keyed by absolute path,
	// file length and name==version, so an artifact met again by another manifest reuses its line
	// instead of being materialized a second time.
	private final Map<String, String> laidOut = new HashMap<>();
	// Keeps the exhausted-budget warning in buildDependencies to a single log line per instance.
	private boolean layoutBudgetReported;
	/** Environment variables that may be expanded in requirements files. */
	private final Set<String> expandableVariables = new HashSet<>();
	/** The process-execution adapter behind the no-execution resolution. */
	NoExecPipResolution.ProcessRunner processRunner = new NoExecPipResolution.ProcessRunner() {

		// Delegates to runTrustedProcess, which returns 0 on success and a non-zero code on any
		// failure.
		@Override
		public int run(List<String> command, Map<String, String> env, File dir,
				List<String> out, List<String> err) {
			return runTrustedProcess(command, env, dir, out, err);
		}

		// Builds the merged environment in a new map, so the global custom environment itself is
		// never modified. Output is capped at maxLines and the run at BOUNDED_COMMAND_MILLIS.
		@Override
		public int runBounded(List<String> command, Map<String, String> env, File dir,
				List<String> out, int maxLines) throws IOException {
			// Call-specific variables win over the global ones.
			Map<String, String> all = new HashMap<>(Command.getGlobalCustomEnvironment());
			all.putAll(env);
			return NoExecPipResolution.runStreaming(command, all, dir, out, maxLines, BOUNDED_COMMAND_MILLIS);
		}

		// Same environment merge as runBounded, but the output goes into a throwaway list capped
		// at 10,000 lines. The watched file and its maxBytes limit are passed through to
		// runStreaming together with the same time limit.
		@Override
		public int runWatched(List<String> command, Map<String, String> env, File dir,
				File watched, long maxBytes) throws IOException {
			Map<String, String> all = new HashMap<>(Command.getGlobalCustomEnvironment());
			all.putAll(env);
			return NoExecPipResolution.runStreaming(command, all, dir, new ArrayList<>(), 10_000,
					BOUNDED_COMMAND_MILLIS, watched, maxBytes);
		}
	};
	// 15 × 60,000 = 900,000 ms, the time limit applied to each bounded or watched run.
	private static final long BOUNDED_COMMAND_MILLIS = 15 * 60_000L;

	/** Environment variable that rolls back to install-based resolution. */
	static final String LEGACY_RESOLUTION_ENV = "MEND_SCA_PIP_LEGACY_RESOLUTION";

	/**
	 * Whether install-based resolution (which executes the project's scripts)
	 * is requested, by configuration, environment or organization capability.
	 */
	static boolean legacyResolution(Map<String, Object> properties, Function<String, String> env,
			BooleanSupplier capability) {
		// There are three outcomes, checked in order. If pip.ignoreScripts is explicitly false, or
		// the rollback variable reads 'true' in any case and with surrounding spaces ignored, the
		// install-based path is forced. Otherwise offline mode or a false capability keeps the
		// no-execution path, and in any remaining case the capability turns install-based
		// resolution on. String.valueOf turns an unset variable into 'null', which never equals
		// 'true'.
		if (Boolean.FALSE.equals(properties.get("pip.ignoreScripts"))
				|| "true".equalsIgnoreCase(String.valueOf(env.apply(LEGACY_RESOLUTION_ENV)).trim())) {
			logger.debug("python: install-based resolution (rollback)");
			return true;
		}
		// The || short-circuits, so the capability supplier is evaluated only when offline is not
		// true. For example, offline=true with the variable unset returns false without the
		// FeatureFlags lookup that the constructor's supplier would make.
		if (Boolean.TRUE.equals(properties.get("offline")) || !capability.getAsBoolean()) return false;
		logger.debug("python: install-based resolution (organization rollback)");
		return true;
	}

	/* --- Constructors --- */

	public PipDependencyResolver(Map<String, Object> config) {
		super(config);
		// These casts require the configuration values to be Boolean objects; a String value such
		// as "true" would throw ClassCastException here.
		ignorePipInstallErrors = (Boolean) config.get("python.ignorePipInstallErrors");
		resolvePipEditablePackages = (Boolean) config.get("python.resolvePipEditablePackages");
		// Passing System::getenv means the rollback variable is read from this process's
		// environment. The capability lambda runs only when the first check in legacyResolution
		// has not already decided.
		ignoreScripts = !legacyResolution(config, System::getenv,
				() -> FeatureFlags.isPipLegacyResolution((String) config.get("wss.url"),
						(String) config.get("apiKey"), (String) config.get("userKey")));
		// Names may be separated by commas, whitespace or both, so "A, B  C" yields {A, B, C}. A
		// leading separator produces an empty first token, which the isEmpty check drops.
		Object variables = config.get("pip.requirementsEnvironmentVariables");
		for (String name : variables == null ? new String[0]
				: String.valueOf(variables).split("[,\\s]+")) {
			if (!name.isEmpty()) expandableVariables.add(name);
		}
		// A cast, so python.pipPath must be a String. A missing or empty value falls back to a
		// bare 'pip', which is looked up on PATH.
		String pipPathFromProperties = (String) config.get("python.pipPath");
		originalPipPath = StringUtils.isNotEmpty(pipPathFromProperties) ? pipPathFromProperties : "pip";
	}

	// Leaves every configuration field at its default: ignoreScripts is true and originalPipPath
	// is null until setCondaProps or other setters run.
	public PipDependencyResolver() {
	}

	/* --- Public methods --- */

	@Override
	protected boolean appliesConstraints() {
		// Tells the base class that constraints files apply to this resolver's manifests;
		// isConstraintsSuppressedFor then names the manifests for which they were dropped.
		return true;
	}

	// True only for manifests passed to suppressConstraintsForBom during this instance's life. The
	// path must match exactly the string used there.
	@Override
	protected boolean isConstraintsSuppressedFor(String bomFile) {
		return constraintsSuppressedBoms.contains(bomFile);
	}

	// Resolves one manifest: a requirements file path, or the project folder for setup.py and
	// setup.cfg. It returns an empty list when a failure was reported, and null when an exception
	// escaped. Recovery runs in a fixed order: first a retry without constraints files, then, for
	// requirements files with ignorePipInstallErrors, a one-by-one resolution. Each attempt starts
	// from an emptied tempDirPackages, so packages from a failed attempt never mix into the next.
	public List<DependencyInfo> resolvePipDependencies(String requirementsTxtOrSetupPyPath, boolean noMoreDeps) {
		if (!ignoreScripts) return resolvePipDependenciesWithScripts(requirementsTxtOrSetupPyPath, noMoreDeps);
		logger.debug("python resolution without executing code for {}", requirementsTxtOrSetupPyPath);
		try {
			logger.debug("Collecting python dependencies. It might take a few minutes.");
			FileUtils.cleanDirectory(tempDirPackages);
			// Calling trustedPipCommand here, before resolveWithoutExecution calls it again, also
			// refreshes trustedPipNote, which is read further down. Versions are recorded only
			// when a pip could be chosen.
			if (!trustedPipCommand().isEmpty())
				PythonToolVersions.recordPipVersions("PIP", "PIP_PYTHON", tempDirVirtualEnv, trustedPipCommand());
			NoExecPipResolution.Result result = resolveWithoutExecution(requirementsTxtOrSetupPyPath);
			// Read after the first attempt. Once the manifest is suppressed, constraintsFilesFor
			// returns nothing, so a second failure can never start another constraints retry.
			List<String> constraintsFiles = constraintsFilesFor(requirementsTxtOrSetupPyPath);
			if (!result.success && !constraintsFiles.isEmpty()) {
				logger.warn("python resolution failed with constraints file(s) {} in effect; retrying without them",
						constraintsFiles);
				suppressConstraintsForBom(requirementsTxtOrSetupPyPath, constraintsFiles);
				FileUtils.cleanDirectory(tempDirPackages);
				result = resolveWithoutExecution(requirementsTxtOrSetupPyPath);
			}
			// Runs after the constraints retry, so when both conditions hold, the one-by-one pass
			// already runs without constraints.
			if (!result.success && ignorePipInstallErrors
					&& dependencyFileType == DependenciesFileType.REQUIREMENTS_TXT) {
				logger.warn("python.ignorePipInstallErrors=true, resolving each dependency in {} on its own",
						requirementsTxtOrSetupPyPath);
				FileUtils.cleanDirectory(tempDirPackages);
				result = newNoExecResolution(requirementsTxtOrSetupPyPath).resolveRequirementsFileOneByOne(
						Paths.get(requirementsTxtOrSetupPyPath), new File(tempDirPackages));
			}
			// Editable repositories are fetched before the success check.
			// collectDependenciesOfResolver resolves the fetched checkouts under
			// tempDirEditablePackages after this manifest.
			if (resolvePipEditablePackages) cloneEditableRepositories(result.editableGitRepositories, requirementsTxtOrSetupPyPath);

			// Both notes are inserted at index 0, so the virtualenv note, added last, ends up
			// ahead of the pip-choice note in the log.
			if (trustedPipNote != null) result.notes.add(0, trustedPipNote);
			if (installVirtualEnv || emptyEnvironment)
				result.notes.add(0, "python.installVirtualenv / python.isEmptyEnvironment have no effect: versions are resolved, not read from an installed environment");
			for (String note : result.notes) logger.warn("{}: {}", requirementsTxtOrSetupPyPath, note);
			reportSkippedRequirements(requirementsTxtOrSetupPyPath, result.skippedRequirements);
			// All four conditions must hold: a result with any package or any VCS requirement is
			// kept even when its declaration is incomplete.
			if (result.success && result.declarationIncomplete && result.packages.isEmpty() && result.vcsRequirements.isEmpty()) {
				// Dependencies computed by a build script cannot be read; an
				// empty successful result would falsely report "no dependencies".
				result.success = false;
				result.failure = "The dependencies of " + requirementsTxtOrSetupPyPath
						+ " are computed by its build script, which is never executed during resolution";
				result.manifestFailure = true;
			}
			// Warnings are reported only for a successful result; a failure is reported once,
			// through resolutionFailedHandler.
			if (result.success) reportResolutionWarnings(requirementsTxtOrSetupPyPath, result.warnings);
			if (!result.success) {
				// manifestFailure decides both whether the manifest is registered as failed and
				// whether the report is raised from INFO to ERROR.
				if (result.manifestFailure) addManifestFailure(requirementsTxtOrSetupPyPath);
				resolutionFailedHandler(requirementsTxtOrSetupPyPath, result.failure, result.manifestFailure);
				return new LinkedList<>();
			}

			// Bound the size of the resolved graph, so that building and
			// reporting it cannot exhaust the JVM's resources.
			if (result.packages.size() > MAX_PACKAGES)
				return treeTooLarge(requirementsTxtOrSetupPyPath, result.packages.size() + " packages");
			// Edges are summed over every adjacency set, so two parents sharing one child count as
			// two edges. The checks run from cheapest to most costly: package count, edge count,
			// graph depth, then the depth of the built tree.
			int edges = 0;
			for (Set<String> children : result.children.values()) edges += children.size();
			if (edges > MAX_EDGES) return treeTooLarge(requirementsTxtOrSetupPyPath, edges + " dependency edges");
			// Check the depth of the resolved graph before the tree is built
			// from it; the roots include the VCS requirements.
			Set<String> roots = new LinkedHashSet<>(result.directKeys);
			for (NoExecPipResolution.VcsRequirement vcs : result.vcsRequirements) roots.add(vcs.key);
			// graphDepth stops counting once it passes MAX_TREE_DEPTH, so a value of
			// MAX_TREE_DEPTH + 1 only means "too deep", not the real depth.
			int graphDepth = graphDepth(roots, result.children);
			if (graphDepth > MAX_TREE_DEPTH)
				return treeTooLarge(requirementsTxtOrSetupPyPath, "a dependency chain " + graphDepth + " deep");

			List<DependencyInfo> dependencies = buildDependencies(requirementsTxtOrSetupPyPath, result);
			// Checked again after building: graphDepth counts shortest-path levels from the roots,
			// while treeDepth measures the longest chain in the tree that buildDependencies
			// actually produced, and the two can differ.
			int depth = treeDepth(dependencies);
			return depth > MAX_TREE_DEPTH
					? treeTooLarge(requirementsTxtOrSetupPyPath, "a dependency chain " + depth + " deep")
					: dependencies;
		} catch (OutOfMemoryError | StackOverflowError e) {
			logger.error("Resolving {} ran out of resources: {}", requirementsTxtOrSetupPyPath, e.toString());
			addManifestFailure(requirementsTxtOrSetupPyPath);
			resolutionFailedHandler(requirementsTxtOrSetupPyPath,
					"Resolution ran out of resources (" + e + ")", true);
			return new LinkedList<>();
		} catch (Exception e) {
			logger.debug("Failed to resolve dependencies from {}", requirementsTxtOrSetupPyPath, e);
			failErrorLevelHandler.handleFailErrorLevel("Cannot read the requirements.txt file", logger, "error", isImpactAnalysisEnabled);
			scaRes.addProjRes(requirementsTxtOrSetupPyPath, "pip", noMoreDeps ? LevelEnum.ERROR : LevelEnum.WARN,
					ResTypeEnum.FILE_PARSING, "Cannot resolve dependencies from *" + requirementsTxtOrSetupPyPath + "* file. Error:<br>" + e.getMessage(), true);
			if (noMoreDeps) {
				addManifestFailure(requirementsTxtOrSetupPyPath);
			}
			return null;
		}
	}

	// The install-based path. pip download fetches every artifact into tempDirPackages and
	// collects the GitHub dependencies. Then either the downloaded files are listed as they are,
	// or, with resolveHierarchyTree, pip install plus pipdeptree supply the tree. A failed install
	// or tree read falls back to collectFlatList over the same downloaded files. It returns
	// whatever list was built, possibly empty, and null only when an exception escapes.
	private List<DependencyInfo> resolvePipDependenciesWithScripts(String requirementsTxtOrSetupPyPath, boolean noMoreDeps) {
        List<DependencyInfo> dependencies = new LinkedList<>();
        try {
            logger.debug("Collecting python dependencies. It might take a few minutes.");
            FileUtils.cleanDirectory(tempDirPackages);

            boolean succeededGetTree = false;
            // Run pip download with dependencies for a complete list of python packages
            List<String> lines = runPipDownload(requirementsTxtOrSetupPyPath, false);

            // Record PIP + PIP_PYTHON versions.
            PythonToolVersions.recordPipVersions("PIP", "PIP_PYTHON", topLevelFolder, pipPathSplittedToList);

            // An empty output list is how a failed download shows up here. The retry does anything
            // only when constraints files apply to this manifest.
            if (lines.isEmpty()) {
                // pip may have rejected the file because of the declared
                // constraints: drop them, surface a warning and retry once.
                lines = retryPipDownloadWithoutConstraints(requirementsTxtOrSetupPyPath);
            }
            // Still empty after the retry: pipDownloadFailedHandler either downloads line by line
            // or reports the failure. Resolution then goes on with whatever tempDirPackages holds.
            if (lines.isEmpty()) {
                // pip download failed; report it, or download each dependency on its own if pip install errors are ignored
                pipDownloadFailedHandler(requirementsTxtOrSetupPyPath);
            }

            if (!resolveHierarchyTree) {
                // Collect source files from temp folder without running pip install, populates the dependencies list with path to temp folder dependencies
                dependencies.addAll(collectDependenciesFromFolder(new File(tempDirPackages), requirementsTxtOrSetupPyPath));
            } else {

                // Install the dependencies and write their hierarchy tree with pipdeptree
                if(successEnv || emptyEnvironment) {
                    succeededGetTree = getTreePipInstall(requirementsTxtOrSetupPyPath);
                }
                if(succeededGetTree) {
                    // Collect packages from pipdeptree (json format) , saves the dependencies with their hierarchy in the dependencies list.
                    succeededGetTree = collectDependenciesFromTree(dependencies, requirementsTxtOrSetupPyPath);
                }
                if(!succeededGetTree) {
                    // read the downloaded dependencies list from the temp folder and collect all of the packages without their hierarchy, adds all of them to dependencies list
                    collectFlatList(dependencies, requirementsTxtOrSetupPyPath);
                }
            }
        } catch (Exception e) {
            logger.debug("Failed to resolve dependencies from {}", requirementsTxtOrSetupPyPath, e);
            failErrorLevelHandler.handleFailErrorLevel("Cannot read the requirements.txt file", logger, "error", isImpactAnalysisEnabled);
            scaRes.addProjRes(requirementsTxtOrSetupPyPath, "pip", noMoreDeps ? LevelEnum.ERROR : LevelEnum.WARN,
                    ResTypeEnum.FILE_PARSING, "Cannot resolve dependencies from *" + requirementsTxtOrSetupPyPath + "* file. Error:<br>" + e.getMessage(), true);
            if (noMoreDeps) {
                addManifestFailure(requirementsTxtOrSetupPyPath);
            }
            return null;
        }
        return dependencies;
    }

	// Entry point for each manifest. The temp folders must exist. topLevelFolder is set to the
	// manifest's folder before any resolution, because the pip choice, the interpreter pin and the
	// project root are all derived from it. Returns null only when the manifest resolution
	// returned null and no editable dependency was found.
	@Override
	public Collection<DependencyInfo> collectDependenciesOfResolver(String bomFile) {
        if (!ignoreScripts) return collectDependenciesWithScripts(bomFile);
        if (tempDirVirtualEnv == null || tempDirPackages == null) {
            scaRes.addProjRes(bomFile, "pip", LevelEnum.ERROR,
                    ResTypeEnum.MISSING_COMPONENT, "Failed to create necessary temp folders for the resolver");
            addManifestFailure(bomFile);
            return null;
        }
        LinkedList<DependencyInfo> resultDependencies = new LinkedList<>();

        // In order to include all nested projects we are searching if a dependency file exist under each file path to be scanned
        String currentTopLevelFolder = Paths.get(bomFile).getParent().toString();
        topLevelFolder = currentTopLevelFolder;
        if (localPackagePathsToInstall.length > 0) {
            // Local package paths are resolved, but their dependencies are not added to the result.
            for (String directoryPath : localPackagePathsToInstall) {
                resolveDependenciesOfLocalFolder(directoryPath);
            }
        }
        // noMoreDeps is true here, so an exception during this manifest is reported at ERROR and
        // registered as a manifest failure.
        List<DependencyInfo> dependenciesList = resolveDependencies(currentTopLevelFolder, bomFile, true);

        // resolveDependenciesOfLocalFolder calls resolveDependencies, which overwrites
        // topLevelFolder for each checkout, so the field is restored right afterwards.
        if (resolvePipEditablePackages && getTempDirEditablePackages() != null) { // only if we need to support editable dependencies, resolve editable packages under "\tmp"
            resultDependencies.addAll(resolveDependenciesOfLocalFolder(getTempDirEditablePackages()));
            topLevelFolder = currentTopLevelFolder;
        }

        if (dependenciesList == null && resultDependencies.isEmpty()) { // case = all resolved dependencies failed
            return null;
        }
        if(isImpactAnalysisEnabled) {
            try {
                // Any exception is swallowed, so impact analysis never changes the dependencies
                // that are returned.
                findEUAPathsForEachDependency(dependenciesList);
            } catch (Exception e) {
                // doing nothing, in case we have a failure in impact analysis task, we just skip it
                logger.debug("Failed to find EUA paths");
            }
        }
        if (dependenciesList != null) {
            resultDependencies.addAll(dependenciesList);
        }

        return resultDependencies;
    }

    // Install-based counterpart. It creates a new virtualenv under tempDirVirtualEnv unless
    // emptyEnvironment is set, resolves the editable checkouts first, then the manifest. For
    // requirements files and setup projects with resolveHierarchyTree, it rebuilds the tree from
    // the direct dependency names. Because editable results are collected first, noMoreDeps is
    // true for the manifest only when no editable dependency was found.
    private Collection<DependencyInfo> collectDependenciesWithScripts(String bomFile) {
        if (tempDirVirtualEnv == null || tempDirPackages == null) {
            scaRes.addProjRes(bomFile, "pip", LevelEnum.ERROR,
                    ResTypeEnum.MISSING_COMPONENT, "Failed to create necessary temp folders for the resolver");
            addManifestFailure(bomFile);
            return null;
        }
        LinkedList<DependencyInfo> resultDependencies = new LinkedList<>();
        Collection<DependencyInfo> dependencies = new LinkedList<>();

        // In order to include all nested projects we are searching if a dependency file exist under each file path to be scanned
        String currentTopLevelFolder = Paths.get(bomFile).getParent().toString();
        topLevelFolder = currentTopLevelFolder;
        // create a fresh virtual envirement if property is false, then in each iteration inside resolveDependencies we will install the file path to be scanned
        if (!emptyEnvironment) {
            // virtualEnvironmentValidator may replace tempDirVirtualEnv with a new folder, so the
            // virtualenv command below has to be built after it.
            virtualEnvironmentValidator(bomFile);
            successEnv = processCommand(Arrays.asList(pythonPath, "-m", "virtualenv", tempDirVirtualEnv + "/env"),
                    new CmdRes("pip", bomFile));
        }

        if (localPackagePathsToInstall.length > 0) {
            // Local package paths are resolved, but their dependencies are not added to the result.
            for (String directoryPath : localPackagePathsToInstall) {
                resolveDependenciesOfLocalFolder(directoryPath);
            }
        }
        if (resolvePipEditablePackages) { // only if we need to support editable dependencies, resolve editable packages under tmp
            resultDependencies.addAll(resolveDependenciesOfLocalFolder(getTempDirEditablePackages()));
        }

        List<DependencyInfo> dependenciesList = resolveDependencies(currentTopLevelFolder, bomFile, resultDependencies.isEmpty());

        if (dependenciesList == null && resultDependencies.isEmpty()) { // case = all resolved dependencies failed
            return null;
        }
        if(isImpactAnalysisEnabled) {
            try {
                findEUAPathsForEachDependency(dependenciesList);
            } catch (Exception e) {
                // doing nothing, in case we have a failure in impact analysis task, we just skip it
                logger.debug("Failed to find EUA paths");
            }
        }
        if (dependenciesList != null) {
            // flatten dependencies list by removing dependencies from type projects
            Collection<AgentProjectInfo> projects = getSingleProjectList(dependenciesList);
            dependencies = projects.stream().flatMap(project -> project.getDependencies().stream()).collect(Collectors.toList());
            // for requirements.txt or setup.py file, create dependency tree, we set dependencyInfo.children field
            if (!dependencies.isEmpty() && resolveHierarchyTree && (dependencyFileType == DependenciesFileType.REQUIREMENTS_TXT || dependencyFileType == DependenciesFileType.SETUP)) {
                // get direct dependencies
                Set<String> directDependenciesNames = getDirectDependenciesNames(dependencies, bomFile);
                if (!directDependenciesNames.isEmpty()) {
                    // get dependencies-children mapping
                    Map<String, DependencyInfo> dependencyInfosMap = new HashMap<>();
                    // Keys follow the file type: file names for requirements files and group ids
                    // for setup projects. The direct names, child names and map keys therefore all
                    // live in one key space.
                    Map<String, Set<String>> dependenciesToChildren = getDependenciesToChildren(dependencies);

                    if (dependencyFileType == DependenciesFileType.REQUIREMENTS_TXT) {
                        // Collectors.toMap requires unique keys; two dependencies with the same
                        // file name would throw IllegalStateException out of this method.
                        dependencyInfosMap = dependencies.stream().collect(Collectors.toMap(DependencyInfo::getFilename, Function.identity())); // (dependency filename -> dependencyInfo)
                    } else if (dependencyFileType == DependenciesFileType.SETUP) {
                        dependencyInfosMap = dependencies.stream().collect(Collectors.toMap(DependencyInfo::getGroupId, Function.identity())); // (dependency groupId -> dependencyInfo)
                    }
                    // remove dependency children in order to build the dependency tree
                    dependencyInfosMap.values().forEach(dependencyInfo -> dependencyInfo.setChildren(new HashSet<>()));
                    // build tree - this will change the children of all the dependencies in "dependencies" param
                    dependencies = DependencyInfoUtils.buildHierarchyTreeDeduped(directDependenciesNames, dependenciesToChildren, dependencyInfosMap);
                }
            }
            resultDependencies.addAll(dependencies);
        }

        return resultDependencies;
    }

    // Sets ignoreSourceFiles and the scanned project folder before resolving, so that
    // trustedPipCommand can see the project. Every manifest is still resolved after a failure, but
    // the method returns null if any of them yielded null or an empty collection. A manifest that
    // has no dependencies at all therefore also fails quick mode.
    @Override
    public ResolutionResult resolveInQuickMode(String projectFolder, String topLevelFolder,
                                               Set<String> bomFiles) {
        this.ignoreSourceFiles = true;
        // Set before the loop because insideScannedProject, insideRepository and projectRootFor
        // prefer scanProjectFolder over topLevelFolder.
        scanProjectFolder = projectFolder;
        Collection<DependencyInfo> resultDependencies = new ArrayList<>();
        // Any bom file that yields no dependencies fails the whole quick-mode resolution.
        boolean errorOccurred = false;
        for (String bomFile : bomFiles) {
            Collection<DependencyInfo> dependencies = collectDependenciesOfResolver(bomFile);
            if (CollectionUtils.isEmpty(dependencies)) {
                errorOccurred = true;
                continue;
            }
            resultDependencies.addAll(dependencies);
        }
        if (errorOccurred) {
            quickModeLogger.warn("Errors occurred during PIP resolution");
            return null;
        }
        return new ResolutionResult(resultDependencies, getExcludesOfManifestScan(), getDependencyType(), topLevelFolder);
    }

    @Override
    public boolean packageManagerExists() {
        // In no-execution mode pip counts as present while the project is still unknown, because
        // the choice is deferred until then, or when a pip could be chosen. Otherwise '<pip> -V'
        // runs and its first line is split on spaces: for 'pip X from /p (python A.B)' the version
        // is 'X' and python is '(pythonA.B)', the last two tokens joined. Fewer than three tokens
        // counts as not found.
        if (ignoreScripts) {
            boolean found = projectUnknown() || !trustedPipCommand().isEmpty();
            if (!found) quickModeLogger.warn("No usable pip to resolve dependencies without executing code: {}", trustedPipFailure);
            return found;
        }
        final Command cmd = new Command(".", originalPipPath, VERSION_PARAMETER);
        cmd.setAppendFailure(false);
        boolean success = cmd.execute();

        List<String> pip = cmd.getOutputLines();
        if (!pip.isEmpty() && success) {
            String[] pipVerLine = pip.get(0).split(" ");
            if (pipVerLine.length > 2) {
                String pipVersion = pipVerLine[1];
                String pythonVersion = pipVerLine[pipVerLine.length - 2] + pipVerLine[pipVerLine.length - 1];
                quickModeLogger.info("Using installed PIP version {} {} ", pipVersion, pythonVersion);
                return true;
            }
        }
        quickModeLogger.warn("Unable to locate pip to resolve dependencies ");
        return false;
    }

    @Override
    public Set<String> getPackageManagers() {
        return new HashSet<>(Collections.singletonList("pip"));
    }

    @Override
    public Collection<String> getManifestFiles() {
        return new ArrayList<>(Arrays.asList("requirements.txt", "setup.py", "setup.cfg"));
    }

	@Override
	public Collection<String> getRecommendationIncludes() {
		List<String> includes = new LinkedList<>();
		includes.add("**/*requirements.txt");
		includes.add("setup.py");
		includes.add("**/*setup.cfg");
		return includes;
	}

	@Override
	public String getDependencyTypeName() {
		// Always returns 'PIP'.
		return "pip".toUpperCase();
	}

    @Override
    public String[] getBomPattern() {
        // Keeps only the base patterns ending in .txt, setup.py or setup.cfg. With resolveSetupPy
        // it also appends recursive patterns for setup.py and setup.cfg.
        String[] bomPattern = super.getBomPattern();
        List<String> bomPatternList = Arrays.stream(bomPattern)
                .filter(patterns -> patterns.endsWith(".txt") || patterns.endsWith("setup.py") || patterns.endsWith("setup.cfg"))
                .collect(Collectors.toList());
        if (resolveSetupPy) {
            bomPatternList.add("**/setup.py");
            bomPatternList.add("**/*setup.cfg");
        }
        return bomPatternList.toArray(new String[0]);
    }

    @Override
    public String[] getDefaultBomPattern() {
        return new String[]{"**/*requirements.txt"};
    }

    @Override
	public String[] getValidateCommandParams() {
		// The tokens of the configured pip command with -V appended as the last argument.
		return ArrayUtils.addAll(pipPathSplittedToArray, new String[]{ VERSION_PARAMETER });
	}

    @Override
    public boolean isPackageManagerInstalled(String rootDirectory) {
        // Install-based mode requires both 'pip -V' with originalPipPath and '-V' on the split pip
        // command to succeed. Each call is bounded by applyValidationTimeout, and only the first
        // output line of each is logged.
        if (ignoreScripts) return projectUnknown() || !trustedPipCommand().isEmpty();
        // first we try "pip" with path from configuration file or default value
        Command commandParamsPip = new Command(rootDirectory, originalPipPath, VERSION_PARAMETER);
        commandParamsPip.setAppendFailure(false);

        Command commandParamsPythonPip = new Command(rootDirectory, pipPathSplittedToList);
        commandParamsPythonPip.addArgs(VERSION_PARAMETER);
        commandParamsPythonPip.setAppendFailure(false);

        applyValidationTimeout(commandParamsPip);
        applyValidationTimeout(commandParamsPythonPip);

        boolean successInPip = commandParamsPip.execute();
        List<String> pip = commandParamsPip.getOutputLines();
        if (!pip.isEmpty()) {
            logger.info("pip -V result : {}", pip.get(0));

        }
        boolean successInPythonPip = commandParamsPythonPip.execute();
        List<String> pythonPip = commandParamsPythonPip.getOutputLines();
        if (!pythonPip.isEmpty()) {
            logger.info("python -m pip -V result : {}", pythonPip.get(0));

        }

        return successInPip && successInPythonPip;
    }

    @Override
    public void recommendationHandler(Set<String> filesSet, Map<String, Object> params) {
        // putIfAbsent keeps any value the user already set. The loop stops at the first setup.py
        // or setup.cfg found, since by then python.resolveDependencies is already set;
        // requirements files only switch resolution on.
        Set<String> dependencyFiles = new HashSet<>();
        for (String file : filesSet) {
            if (isExcludedTargetFolder(file)) continue;
            if (file.endsWith("setup.py") || file.endsWith("setup.cfg")) {
                // enable dependency resolution and set resolution flags for setup.py or setup.cfg
                params.putIfAbsent("python.resolveDependencies", true);
                params.putIfAbsent("python.resolveSetupFiles", true);
                params.putIfAbsent("python.resolveSetupPyFiles", true);
                break;
            }
            if (file.endsWith("requirements.txt")) {
                params.putIfAbsent("python.resolveDependencies", true);
            }
        }
        if (!dependencyFiles.isEmpty()) {
            String filesFound = StringUtils.join(dependencyFiles, ", ");
            logger.info("{} file/folder detected", filesFound);
        }
    }

	/* --- Private methods --- */

    private Map<String, Set<String>> getDependenciesToChildren(Collection<DependencyInfo> dependencies) {
        // Maps each dependency's key to its children's keys, using file names for requirements
        // files and group ids for setup projects; for any other file type the map stays empty. For
        // example, 'a.whl' with children 'b.whl' and 'c.whl' gives a.whl → {b.whl, c.whl}, and
        // null children give an empty set.
        Map<String, Set<String>> dependenciesChildren = new HashMap<>();
        if (dependencyFileType == DependenciesFileType.REQUIREMENTS_TXT) {
            dependencies.forEach(dependencyInfo -> {
                Set<String> childrenNames = new HashSet<>();
                if (dependencyInfo.getChildren() != null) {
                    childrenNames = dependencyInfo.getChildren().stream().map(DependencyInfo::getFilename).collect(Collectors.toSet());
                }
                dependenciesChildren.put(dependencyInfo.getFilename(), childrenNames);
            });
        } else if (dependencyFileType == DependenciesFileType.SETUP) {
            dependencies.forEach(dependencyInfo -> {
                Set<String> childrenNames = new HashSet<>();
                if (dependencyInfo.getChildren() != null) {
                    childrenNames = dependencyInfo.getChildren().stream().map(DependencyInfo::getGroupId).collect(Collectors.toSet());
                }
                dependenciesChildren.put(dependencyInfo.getGroupId(), childrenNames);
            });
        }
        return dependenciesChildren;
    }

    private Set<String> getFoundDependencyFiles(String privatePackageFolder) {
        // Lists the files under the folder that match the current BOM patterns, minus the
        // excludes, and returns each one joined onto the folder path.
        FilesScanner fs = new FilesScanner();
        String[] dependencyFilesFoundInEditableMode = fs.getDirectoryContent(privatePackageFolder, getBomPattern(), excludes.toArray(new String[0]), !OsUtils.isWindows(), false, false, false);
        return Arrays.stream(dependencyFilesFoundInEditableMode).map(dep -> Paths.get(privatePackageFolder, dep).toString()).collect(Collectors.toSet());
    }

    private Collection<DependencyInfo> resolveDependenciesOfLocalFolder(String privatePackageFolder) {
        // Resolves every manifest found under the folder with noMoreDeps false, so no failure here
        // ever registers a manifest failure; null results are skipped. A blank folder yields an
        // empty collection.
        Collection<DependencyInfo> allDependencyInfos = new LinkedList<>();
        // get a list of all files in the folder that match the BOM file patterns
        if (StringUtils.isNotBlank(privatePackageFolder)) {
            Set<String> dependencyFilesFound = getFoundDependencyFiles(privatePackageFolder);
            for (String dependencyPath : dependencyFilesFound) {
                Collection<DependencyInfo> dependencyInfos = resolveDependencies(privatePackageFolder, dependencyPath, false);
                if (dependencyInfos != null) {
                    allDependencyInfos.addAll(dependencyInfos);
                }
            }
        }
        return allDependencyInfos;
    }

	private List<DependencyInfo> resolveDependencies(String topLevelFolder, String requirementsTxtOrSetupPyPath, boolean noMoreDeps) {
		// reset the list that collecting local github dependencies
		githubDependencies = new LinkedList<>();
		// githubDependencies and githubFileNames are per-manifest state read while matching
		// artifacts, so they are reset before each manifest.
		githubFileNames = new HashSet<>();
		// Overwrites the shared field; callers that resolve nested folders restore it afterwards.
		this.topLevelFolder = topLevelFolder;

		// For setup.py the path becomes the project folder: '/p/setup.py' loses 'setup.py' and its
		// separator, 9 characters, leaving '/p'. Both resolution paths then treat that folder as a
		// project.
		if (requirementsTxtOrSetupPyPath.endsWith("setup.py")) { // check if the path of the file we are trying to resolve is setup.py
			requirementsTxtOrSetupPyPath = requirementsTxtOrSetupPyPath.substring(0, requirementsTxtOrSetupPyPath.length() - ("setup.py".length() + 1)); // remove /setup.py from file path
			dependencyFileType = DependenciesFileType.SETUP;
		} else if (requirementsTxtOrSetupPyPath.endsWith("setup.cfg")) {
			dependencyFileType = DependenciesFileType.SETUP;

			// A setup.cfg without an install_requires line returns an empty list without running
			// pip. The path is trimmed to its folder only after this check, because
			// hasDependencies reads the file itself.
			if (!hasDependencies(requirementsTxtOrSetupPyPath)) {
				logger.debug("PipDependencyResolver - resolveDependencies - {} doesn't contain dependencies", requirementsTxtOrSetupPyPath);
				return new LinkedList<>();
			}

			requirementsTxtOrSetupPyPath = requirementsTxtOrSetupPyPath.substring(0, requirementsTxtOrSetupPyPath.length() - ("setup.cfg".length() + 1));
		}else {
			dependencyFileType = DependenciesFileType.REQUIREMENTS_TXT;
		}
		// auxiliary folder that saves all resolved local github repos
		if (tempDirEditablePackages == null) {
			// Created once and reused for every later manifest; editable checkouts and pip's --src
			// target both live in this folder.
			tempDirEditablePackages = FilesUtils.createTmpFolder(false, TempFolders.UNIQUE_PYTHON_TEMP_FOLDER);
		}

		List<DependencyInfo> dependencies = resolvePipDependencies(requirementsTxtOrSetupPyPath, noMoreDeps);
		if (dependencies == null) {
			return null;
		}

		List<String> preventCircularDependencies = new LinkedList<>();
		fixDependencyInfoIfMissing(dependencies, preventCircularDependencies);
		return dependencies;
	}

    // A line-based check: true as soon as any line, once trimmed, starts with install_requires,
    // whatever section it is in. A read error also returns true, so the manifest is still resolved
    // rather than skipped.
    private boolean hasDependencies(String setupCfgPath) {
        File file = new File(setupCfgPath);
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = br.readLine()) != null) {
                if (line.trim().startsWith("install_requires")) return true;
            }
        } catch (IOException e) {
            logger.warn("PipDependencyResolver - hasDependencies - failed to parse setup.cfg: {}", e.getMessage());
            return true; // in case of an exception, we assume the setup.cfg has dependencies
        }
        return false;
    }

    /**
     * Runs pip download for the given requirements.txt or setup.py file and
     * collects the GitHub dependencies from its output.
     *
     * @return the output lines of the pip download command
     */
    public List<String> runPipDownload(String requirementsTxtOrSetupPyPath, boolean directOnly) {
        // As a side effect, this replaces githubDependencies with those parsed from the output.
        // resolveGithubDependencies also adds their saved file names to githubFileNames, which
        // later artifact matching consults.
        List<String> lines = processCommandWithLines(buildPipDownloadCommand(requirementsTxtOrSetupPyPath, directOnly), null);
        githubDependencies = resolveGithubDependencies(lines,requirementsTxtOrSetupPyPath);
        return lines;
    }

    /**
     * Build the pip download argv for the given bom file. The
     * {@code commandList} field is shared across calls, so it is cleared and
     * a copy is returned.
     */
    List<String> buildPipDownloadCommand(String requirementsTxtOrSetupPyPath, boolean directOnly) {
        commandList.clear();

        if (dependencyFileType == DependenciesFileType.REQUIREMENTS_TXT) {
            commandList.addAll(pipPathSplittedToList);
            commandList.addAll(Arrays.asList("download", "--no-input", "-r", requirementsTxtOrSetupPyPath, "-d", tempDirPackages, "--src", tempDirEditablePackages));
            // constraints.txt support
            List<String> constraintsFiles = addConstraintsArgs(commandList, requirementsTxtOrSetupPyPath);
            // Logged only when the full dependency set is downloaded.
            if (!directOnly && !constraintsFiles.isEmpty())
                logger.info("Passing constraints file(s) {} to pip via -c for {} (python.applyConstraints=true)",
                        constraintsFiles, requirementsTxtOrSetupPyPath);
        } else if (dependencyFileType == DependenciesFileType.SETUP){
            commandList.addAll(pipPathSplittedToList);
            commandList.addAll(Arrays.asList("download", "--no-input", requirementsTxtOrSetupPyPath, "-d", tempDirPackages));
        }

        if (directOnly) {
            commandList.add("--no-deps");
        }
        if (StringUtils.isNotBlank(pythonIndexUrl)) {
            commandList.add("-i");
            commandList.add(pythonIndexUrl);
        }
        return new ArrayList<>(commandList);
    }

    /**
     * The constraints files that apply to the bom, or none once they were
     * suppressed for it.
     */
    private List<String> constraintsFilesFor(String requirementsTxtPath) {
        // Suppression takes precedence over the applier: once a manifest is suppressed, every
        // later command built for it, on either path, omits -c.
        if (constraintsSuppressedBoms.contains(requirementsTxtPath)) return Collections.emptyList();
        return constraintsApplier.constraintsFilesFor(requirementsTxtPath);
    }

    /**
     * Best-effort recovery for a failed pip download when a constraints file
     * is in effect. The cause can be exclusive declared pins or a constraints
     * file pip cannot accept (editables, extras, URLs, hashes), so we drop the
     * constraint and retry once. If the retry also fails, the bom is broken on
     * its own and the caller's fallback handles it. Once suppressed, later
     * downloads for the same bom run without -c.
     *
     * @return lines if the retry succeeded; otherwise empty list (so the
     *         caller's existing fallback can run).
     */
    List<String> retryPipDownloadWithoutConstraints(String requirementsTxtOrSetupPyPath) throws IOException {
        List<String> constraintsFiles = constraintsFilesFor(requirementsTxtOrSetupPyPath);
        if (constraintsFiles.isEmpty()) {
            // Nothing to suppress; let the caller's existing fallback handle
            // the failure as before.
            return Collections.emptyList();
        }
        logger.info("pip download failed with constraints file(s) {} in effect; retrying without them to determine whether the constraints caused the failure", constraintsFiles);
        // Suppression is recorded before the retry, so runPipDownload, then
        // buildPipDownloadCommand, then addConstraintsArgs already see no constraints for this
        // manifest.
        suppressConstraintsForBom(requirementsTxtOrSetupPyPath, constraintsFiles);
        // The failed first attempt may have downloaded some packages into
        // tempDirPackages; clean it before the retry.
        if (tempDirPackages != null) {
            FileUtils.cleanDirectory(tempDirPackages);
        }
        return runPipDownload(requirementsTxtOrSetupPyPath, false);
    }

    private void suppressConstraintsForBom(String bomFile, List<String> constraintsFiles) {
        // Records the manifest in constraintsSuppressedBoms, logs a warning and adds a
        // FALLBACK_USED result at WARN. From then on, isConstraintsSuppressedFor and
        // constraintsFilesFor reflect the suppression.
        constraintsSuppressedBoms.add(bomFile);
        logger.warn("constraints file(s) {} could not be applied; reported dependencies for {} will not honor constraints.txt",
                constraintsFiles, bomFile);
        scaRes.addProjRes(bomFile, "pip", LevelEnum.WARN, ResTypeEnum.FALLBACK_USED,
                "constraints.txt could not be applied to *" + bomFile + "*; reported dependencies do not honor it "
                        + "(the pins may be mutually exclusive, or the file may contain entries pip does not accept in constraints files: "
                        + "editables, extras, URLs, hashes)", true);
    }

    /**
     * Add {@code -c <path>} argument pairs for each constraints file that
     * applies to this requirements file. Returns the constraint files added
     * (empty if none) so callers can decide whether to log.
     */
    private List<String> addConstraintsArgs(List<String> command, String requirementsTxtPath) {
        // For example, two files a.txt and b.txt append '-c', 'a.txt', '-c', 'b.txt' as four
        // separate argv entries, so paths with spaces need no quoting in this form.
        List<String> files = constraintsFilesFor(requirementsTxtPath);
        for (String file : files) {
            command.add(CONSTRAINT_PARAMETER);
            command.add(file);
        }
        return files;
    }

    /** Appends quoted {@code -c <path>} arguments to a POSIX shell command line. */
    private void appendConstraintsArgsForPosixShell(StringBuilder sb, String requirementsTxtPath) {
        // Each path is wrapped in quotes by WssStringUtils.wrapWithQuotes, because this text is
        // run by a shell script where a space would split the path.
        for (String file : constraintsFilesFor(requirementsTxtPath)) {
            sb.append(CONSTRAINT_PARAMETER).append(" ").append(WssStringUtils.wrapWithQuotes(file)).append(" ");
        }
    }

    /** Appends unquoted {@code -c <path>} arguments to a Windows command line. */
    private void appendConstraintsArgsForWindowsCmd(StringBuilder sb, String requirementsTxtPath) {
        for (String file : constraintsFilesFor(requirementsTxtPath)) {
            sb.append(CONSTRAINT_PARAMETER).append(" ").append(file).append(" ");
        }
    }

    /**
     * In case of failure on pip download with dependencies, there must be a failure earlier in pip
     * Meaning, that tempDirPackages will not have any dependencies on it,
     * so we try to download each dependency from the requirements.txt file one by one
     * @param requirementsTxtOrSetupPyPath
     * @throws IOException
     */
    public void pipDownloadFailedHandler(String requirementsTxtOrSetupPyPath) throws IOException {
        // Only requirements files with ignorePipInstallErrors get the line-by-line download, and
        // only when tempDirPackages exists. Every other requirements or setup case reports the
        // failure at INFO and passes a longer message with debug hints to failErrorLevelHandler.
        boolean successTemp = true;
        String errorMsg = "";
        if (dependencyFileType == DependenciesFileType.REQUIREMENTS_TXT) {
            errorMsg = "Fail to run '" + pipPath + " download -r " + requirementsTxtOrSetupPyPath + "'";
            if (ignorePipInstallErrors) {
                logger.warn(errorMsg);
                logger.info("python.ignorePipInstallErrors=true, Trying to download each dependency in {} file one by one. It might take a few minutes.", requirementsTxtOrSetupPyPath);
                // In case there is a problem with the command pip download and property ignorePipInstallErrors is true, we will download each dependency from the requirements.txt file one by one
                if (tempDirPackages != null) { // Clean folder from previous failures
                    FileUtils.cleanDirectory(tempDirPackages);
                    downloadLineByLine(requirementsTxtOrSetupPyPath);
                }
            } else {
                successTemp = false;
            }
        } else if (dependencyFileType == DependenciesFileType.SETUP) {
            errorMsg = "Fail to run '" + pipPath + " download " + requirementsTxtOrSetupPyPath + "'";
            successTemp = false;
        }

        if(!successTemp) {
            // The single quotes around the command become asterisks, the *...* emphasis the other
            // result messages use.
            scaRes.addProjRes(requirementsTxtOrSetupPyPath, "pip", LevelEnum.INFO, ResTypeEnum.CMD_EXECUTE,
                    errorMsg.replace("'", "*"));
            errorMsg += ", To see the full error, re-run the resolver with these parameters in the config file: log.level=debug, printCliErrors=true, " +
                    " python.resolveDependencies = true, but failed to run pip download";
            failErrorLevelHandler.handleFailErrorLevel(errorMsg, logger, "error", isImpactAnalysisEnabled);
        }
    }

    /**
     * Runs pip install and pipdeptree to write the hierarchy tree
     *
     * @return whether the commands succeeded
     */
    private boolean getTreePipInstall(String requirementsTxtPath) {
        // An exception from the first attempt counts as a failed install. The one-by-one retry
        // needs a virtualenv (not emptyEnvironment), ignorePipInstallErrors and a requirements
        // file, and exceptions from that retry are not caught here.
        boolean success = false;
        try {
            success = runPipInstallHierarchyTree(requirementsTxtPath, false);
        } catch (Exception e) {
            logger.warn("Cannot install requirements.txt in the virtual environment.");
            scaRes.addProjRes(requirementsTxtPath, "pip", LevelEnum.INFO,
                    ResTypeEnum.CMD_EXECUTE,
                    "Failed to run *pip install* command on *" + requirementsTxtPath + "*, Error:<br>" + e.getMessage(), true);
        }

        if (!emptyEnvironment && !success && ignorePipInstallErrors && dependencyFileType == DependenciesFileType.REQUIREMENTS_TXT) {
            logger.info("pip install command failed, ignorePipInstallErrors=true, the code will try to install dependencies 1 by 1 and exclude failures");
            scaRes.addProjRes(requirementsTxtPath, "pip", LevelEnum.INFO,
                    ResTypeEnum.CMD_EXECUTE,
                    "*pip install* command failed, trying to install dependencies one by one", true);
            success = runPipInstallHierarchyTree(requirementsTxtPath, true);
        }

        return success;
    }

    /**
     * Collect dependencies fetched from the given requierments file and directory tree json file
     */
    private boolean collectDependenciesFromTree(List<DependencyInfo> dependencies, String requirementsTxtOrSetupPyPath) {
		// The tree and baseline files sit in tempDirPackages for the global environment and in
		// tempDirVirtualEnv otherwise, matching where the script builders write them. The baseline
		// must be loaded before collectDependenciesWithTree, because getDependencyByName consults
		// it for every package it cannot match.
		String tempDir = emptyEnvironment ? tempDirPackages : tempDirVirtualEnv;
		// The baseline tells the project's packages apart from those
		// installed only for pipdeptree.
		baselineInstalledVersions = readInstalledBaseline(tempDir);
        List<DependencyInfo> dependenciesFromTree = collectDependenciesWithTree(Paths.get(tempDir, "HierarchyTree.txt").toString(), requirementsTxtOrSetupPyPath);

        if (dependenciesFromTree != null) { // In case that we didn't manage to get dependencies from requirements.txt we will continue to the next one
            dependencies.addAll(dependenciesFromTree);
        }

        return dependenciesFromTree != null;
	}

	/**
	 * Reads the package list written by pip list after the install. Missing
	 * or unreadable is returned as an empty map: detection falls back to its
	 * prior behavior for the whole tree.
	 */
	private Map<String, String> readInstalledBaseline(String tempDir) {
		// Parses a JSON array of objects with name and version, keyed by the normalized,
		// lower-cased name, so 'Zope.Interface' becomes 'zope_interface'. Entries without a name
		// are skipped, and a missing version maps to an empty string. Any parse error discards the
		// whole baseline.
		Path baselinePath = Paths.get(tempDir, "installed_baseline.json");
		if (!Files.exists(baselinePath)) {
			logger.debug("No pip install baseline at {}; failed-dependency detection falls back to prior behavior", baselinePath);
			return Collections.emptyMap();
		}
		try {
			String content = new String(Files.readAllBytes(baselinePath), StandardCharsets.UTF_8);
			JSONArray installed = new JSONArray(content);
			Map<String, String> nameToVersion = new HashMap<>();
			for (int i = 0; i < installed.length(); i++) {
				JSONObject installedPackage = installed.getJSONObject(i);
				String name = installedPackage.optString("name", null);
				if (StringUtils.isNotBlank(name)) {
					nameToVersion.put(normalizeName(name).toLowerCase(), installedPackage.optString("version", ""));
				}
			}
			return nameToVersion;
		} catch (Exception e) {
			logger.debug("Could not read pip install baseline at {}: {}", baselinePath, e.getMessage());
			return Collections.emptyMap();
		}
	}

	/** The shell command writing the installed packages as JSON to installed_baseline.json. */
	private String pipListBaselineCommand(String pipInvocation, String tempDir) {
		// For example, pipInvocation 'pip' and tempDir '/t' give: pip list --format=json >
		// followed by the quoted path /t/installed_baseline.json.
		return pipInvocation + " " + "list --format=json" + " " + ">" + " "
				+ WssStringUtils.wrapWithQuotes(Paths.get(tempDir, "installed_baseline.json").toString());
	}

	private String pipListBaselineCommandChained(String pipInvocation, String tempDir) {
		// Appends ' && ' so the next command is chained onto pip list.
		return pipListBaselineCommand(pipInvocation, tempDir) + " " + "&&" + " ";
	}

    // The fallback when no tree was produced. It reports FALLBACK_USED, escalates through
    // failErrorLevelHandler unless ignorePipInstallErrors is set, and lists whatever pip download
    // left in tempDirPackages, with no hierarchy.
    private void collectFlatList(List<DependencyInfo> dependencies, String requirementsTxtOrSetupPyPath) {
        scaRes.addProjRes(requirementsTxtOrSetupPyPath, "pip", LevelEnum.WARN, ResTypeEnum.FALLBACK_USED,
                "Failed to get hierarchy tree, trying to collect a flat list (which may only contain partial results)", true);
        String errorMsg = "Failed to get hierarchy tree probably because a failure of 'pip install' command.";
        if(!ignorePipInstallErrors) {
            failErrorLevelHandler.handleFailErrorLevel(errorMsg, logger, "error", this.isImpactAnalysisEnabled);
        }
        logger.error("{} Trying to collect a flat list.", errorMsg);
        dependencies.addAll(collectDependenciesFromFolder(new File(tempDirPackages), requirementsTxtOrSetupPyPath));
    }

    // Three ways to run the same steps. On Windows with a virtualenv, the argv from
    // getWindowsPipInstallCommand goes straight to processCommand. The Windows global and
    // one-by-one variants, and every POSIX variant, are written to a script file and run from
    // topLevelFolder. Success is the exit status; output is only logged at debug level.
    private boolean runPipInstallHierarchyTree(String requirementsTxtPath, boolean ignoreErrors) {
        boolean success;
        if(OsUtils.isWindows()) {
            if (!ignoreErrors) {
                if (!emptyEnvironment) {
                    // Execute the pip install command with hierarchy tree using virtual environment file structure
                    success = processCommand(getWindowsPipInstallCommand(requirementsTxtPath), new CmdRes("pip", requirementsTxtPath, true));
                } else {
                    // Execute the pip install command with hierarchy tree using empty environment
                    List<String> commandsList = getWindowsPipInstallCommandEmptyEnvironment(requirementsTxtPath);
                    String scriptFilePath = CommandUtils.createScriptFile(commandsList);
                    logger.debug("Copying command: \"{}\" to script at {}", StringUtils.join(commandsList, " "), scriptFilePath);

                    Command cmd = new Command(topLevelFolder, scriptFilePath);
                    cmd.setCmdRes(new CmdRes("pip", requirementsTxtPath, true));
                    success = cmd.execute();

                    List<String> result = cmd.getOutputLines();
                    result.forEach(logger::debug);
                }
            } else {
                // Execute the pip install 1 by 1 command with hierarchy tree using virtual environment file structure
                List<String> commandsList = getWindowsPipInstallCommandIgnoredErrors(requirementsTxtPath);
                String scriptFilePath = CommandUtils.createScriptFile(commandsList);
                logger.debug("Copying command: \"{}\" to script at {}", StringUtils.join(commandsList, " "), scriptFilePath);

                Command cmd = new Command(topLevelFolder, scriptFilePath);
                cmd.setCmdRes(new CmdRes("pip", requirementsTxtPath, true));
                success = cmd.execute();

                List<String> result = cmd.getOutputLines();
                result.forEach(logger::debug);
            }
        } else {
            List<String> scriptRows = createShellPipInstall(requirementsTxtPath, ignoreErrors);
            scriptRows.forEach(logger::debug);
            String scriptFilePath = CommandUtils.createScriptFile(scriptRows);
            logger.debug("Copying command: \"{}\" to script at {}", StringUtils.join(scriptRows, " "), scriptFilePath);

            Command cmd = new Command(topLevelFolder, scriptFilePath);
            cmd.setCmdRes(new CmdRes("pip", requirementsTxtPath, true));
            success = cmd.execute();

            List<String> result = cmd.getOutputLines();
            result.forEach(logger::debug);
        }

        return success;
    }

    // Builds the script rows in the shared commandList in this order: optional activation, the
    // install, pip list into installed_baseline.json, pip install pipdeptree, and pipdeptree
    // --json into HierarchyTree.txt. The baseline must come before the pipdeptree install, so that
    // packages brought in only by pipdeptree are missing from it; skipBaselinePackage relies on
    // that absence.
    private List<String> createShellPipInstall(String requirementsTxtPath, boolean ignoreErrors) {
        // (1) run installation and pipdeptree if there is no flag of emptyEnv
        commandList.clear();
        // Sourced with '.', so the activation changes the shell that runs the rest of the script
        // rather than a subshell.
        String activateEnv = ". " + WssStringUtils.wrapWithQuotes(Paths.get(tempDirVirtualEnv, "/env/bin/activate").toString()) + " "; //in a virtualenv, use pip install (and not pip3 install)


        StringBuilder sb = new StringBuilder();
        if (dependencyFileType == DependenciesFileType.REQUIREMENTS_TXT) {
            if (!ignoreErrors) {
                this.pipInstallRequirementsTxt(requirementsTxtPath, activateEnv, sb);
            } else {
                // In one-by-one mode the activation row carries no '&&' and is followed by one
                // install row per package from pipInstallOneByOne.
                if(!emptyEnvironment) commandList.add(activateEnv);
                pipInstallOneByOne(requirementsTxtPath, false);
            }
        } else if (dependencyFileType == DependenciesFileType.SETUP) {
            installSetupPy(requirementsTxtPath, activateEnv, sb);
        }

        // Install pipdeptree to generate dependencies hierarchy ...
        if (StringUtils.isNotBlank(sb.toString())) commandList.add(sb.toString());
        // The virtualenv variant calls plain pip, which the activation puts first on PATH; the
        // global variant uses the configured pipPath.
        if(!emptyEnvironment) {
            commandList.add(pipListBaselineCommandChained("pip", tempDirVirtualEnv));
            commandList.add("pip install --no-input pipdeptree && ");
            commandList.add("pipdeptree --json > " + WssStringUtils.wrapWithQuotes(Paths.get(tempDirVirtualEnv, "HierarchyTree.txt").toString()));
        } else {
            commandList.add(pipListBaselineCommandChained(pipPath, tempDirPackages));
            commandList.add(pipPath + " " + "install" + " " + "--no-input" + " " + "pipdeptree" + " " + "&&" + " ");
            commandList.add("pipdeptree --json > " + WssStringUtils.wrapWithQuotes(Paths.get(tempDirPackages, "HierarchyTree.txt").toString()));
        }

        return commandList;
    }

    // The Windows global-environment script: one install row, with -r and unquoted -c pairs only
    // for requirements files, then the pip list baseline and a pipdeptree row. Both output files
    // go to tempDirPackages, where collectDependenciesFromTree looks when emptyEnvironment is set.
    private List<String> getWindowsPipInstallCommandEmptyEnvironment(String requirementsTxtPath) {
        commandList.clear();

        StringBuilder sb = new StringBuilder();
        // install command
        sb.append(pipPath).append(" ").append("install").append(" ").append("--no-input").append(" ");
        if(dependencyFileType == DependenciesFileType.REQUIREMENTS_TXT) {
            sb.append("-r").append(" ");
        }
        sb.append(requirementsTxtPath).append(" ").append("-f").append(" ").append(tempDirPackages).append(" ");
        // constraints.txt support
        if(dependencyFileType == DependenciesFileType.REQUIREMENTS_TXT) {
            appendConstraintsArgsForWindowsCmd(sb, requirementsTxtPath);
        }
        if (StringUtils.isNotBlank(pythonIndexUrl)) {
            sb.append("-i").append(" ");
            sb.append(pythonIndexUrl).append(" ");
        }
        commandList.add(sb.toString());

        // hierarchy tree command '&&'
		commandList.add(pipListBaselineCommand(pipPath, tempDirPackages));
		commandList.add(pipPath + " " + "install" + " " + "--no-input" + " " + "pipdeptree" + " " + "&&" + " "
                + "pipdeptree" + " " + "--json" + " " + ">" + " " + Paths.get(tempDirPackages, "HierarchyTree.txt").toString() + " ");

        return commandList;
    }

    // The Windows one-by-one script. activate.bat is run with 'call' so that control returns to
    // the script. Then come one install row per package, the baseline, pipdeptree, and a 'call' to
    // deactivate.bat.
    private List<String> getWindowsPipInstallCommandIgnoredErrors(String requirementsTxtPath) {
        commandList.clear();
        commandList.add("call " + Paths.get(tempDirVirtualEnv, "\\env\\Scripts\\activate.bat").toString() + " ");
        pipInstallOneByOne(requirementsTxtPath, true);

		commandList.add(pipListBaselineCommand(venvAwarePipCommand(), tempDirVirtualEnv));
        commandList.add(venvAwarePipCommand() + " " + "install" + " " + "--no-input" + " " + "pipdeptree" + " "
                + "&&" + " " + "pipdeptree" + " " + "--json" + " " + ">" + " "
                + Paths.get(tempDirVirtualEnv, "HierarchyTree.txt").toString() + " ");
        commandList.add("call " + Paths.get(tempDirVirtualEnv, "\\env\\Scripts\\deactivate.bat").toString());

        return commandList;
    }

    // A single argv in which '&&' tokens chain activation, install, pip list and pipdeptree. It
    // goes to processCommand rather than into a script file, so its entries are separate tokens
    // and are not quoted.
    private List<String> getWindowsPipInstallCommand(String requirementsTxtPath) {
        commandList.clear();
        commandList.add(tempDirVirtualEnv + "\\env\\Scripts\\activate.bat");
        commandList.add("&&");
        commandList.addAll(venvAwarePipTokens());
        commandList.add("install");
        commandList.add("--no-input");
        if(dependencyFileType == DependenciesFileType.REQUIREMENTS_TXT) {
            commandList.add("-r");
        }
        commandList.addAll(Arrays.asList(requirementsTxtPath, "-f", tempDirPackages));
        // constraints.txt support: appended to the pip install argv as -c <path> entries.
        if(dependencyFileType == DependenciesFileType.REQUIREMENTS_TXT) {
            addConstraintsArgs(commandList, requirementsTxtPath);
        }
        if (StringUtils.isNotBlank(pythonIndexUrl)) {
            commandList.add("-i");
            commandList.add(pythonIndexUrl);
        }
        commandList.add("&&");
        // Capture the installed packages right after the install, before
        // pipdeptree itself is installed into the same environment.
        commandList.addAll(venvAwarePipTokens());
        // 'list --format=json' is split so that each word is its own argv entry.
        commandList.addAll(Arrays.asList("list --format=json".split(" ")));
        commandList.addAll(Arrays.asList(">", Paths.get(tempDirVirtualEnv, "installed_baseline.json").toString(), "&&"));
        commandList.addAll(venvAwarePipTokens());
        commandList.addAll(Arrays.asList("install", "--no-input", "pipdeptree", "&&", "pipdeptree", "--json", ">", Paths.get(tempDirVirtualEnv, "HierarchyTree.txt").toString()));

        return commandList;
	}

    // Appends one install row per requirement line to commandList. Each row points -f at its own
    // folder tempDirPackages/<n>, where n counts only the lines that yielded a package, so the
    // third installable line uses tempDirPackages/3. Lines that yield no package, are not comments
    // and contain one of , | ; & $ { } are collected and reported once as unparsable.
    private void pipInstallOneByOne(String requirementsTxtPath, boolean windowsCmd) {
        List<String> allPackages = FilesUtils.readFileAsList(requirementsTxtPath);

        int index = 0;
        List<String> wrongPackages = new LinkedList<>();
        for (String dependencyLine : allPackages) {
        	String dependency = getPackageToInstall(dependencyLine);
        	if (StringUtils.isNotBlank(dependency)) { // pip install, 1 by 1 and ignore failures
        		index++;
				StringBuilder command = new StringBuilder();
				command.append(venvAwarePipCommand()).append(" ").append("install").append(" ")
                        .append(scriptArguments(dependency, windowsCmd)).append(" ").append("-f").append(" ")
                        .append(Paths.get(tempDirPackages, String.valueOf(index)).toString()).append(" ");
                // constraints.txt support
                if(windowsCmd) {
                    appendConstraintsArgsForWindowsCmd(command, requirementsTxtPath);
                } else {
                    appendConstraintsArgsForPosixShell(command, requirementsTxtPath);
                }

                if (StringUtils.isNotBlank(pythonIndexUrl)) {
                    command.append("-i").append(" ");
                    command.append(pythonIndexUrl).append(" ");
                }
                commandList.add(command.toString());
            } else if (!dependencyLine.startsWith("#") && WssStringUtils.isMatchingPattern(dependencyLine, ".*[,|\\||;|&|$|\\{|\\}].*")) {
                wrongPackages.add(dependencyLine);
            }
		}
        if(!wrongPackages.isEmpty()) {
            scaRes.addProjRes(requirementsTxtPath, "pip", LevelEnum.WARN, ResTypeEnum.FILE_PARSING,
                    "Failed to parse the following dependencies: *[" + StringUtils.join(wrongPackages, ", ") + "]* from *" + requirementsTxtPath + "* file", true);
        }
	}

    /**
     * Quotes each whitespace-separated token of a requirement so that the
     * script passes it to pip as literal arguments.
     */
    private static String scriptArguments(String value, boolean windowsCmd) {
        List<String> tokens = new ArrayList<>();
        for (String token : value.trim().split("\\s+")) {
            if (token.isEmpty()) continue;
            if (windowsCmd) {
                // cmd escaping: '%' is doubled, and ^ & | < > ( ) and the double quote each get a
                // caret, so 'a<2' becomes 'a^<2'.
                tokens.add(token.replace("%", "%%").replaceAll("([\\^&|<>()\"])", "^$1"));
            } else {
                // Each token is single-quoted and an embedded quote is written as '\'' , so it's
                // becomes 'it'\''s'. Because the value is split on whitespace first, 'pkg >= 1.0'
                // becomes three arguments.
                tokens.add("'" + token.replace("'", "'\\''") + "'");
            }
        }
        return String.join(" ", tokens);
    }

    // The activation row goes into commandList, but the install goes into sb, which
    // createShellPipInstall appends after it. The row ends with '&& ' to chain into the pip list
    // baseline row.
    private void pipInstallRequirementsTxt(String requirementsTxtPath, String activateEnv, StringBuilder sb) {
        // (1) virtualenv with pip install (2) emptyEnv with pipPath global installation
        if(!emptyEnvironment) commandList.add(activateEnv + "&&" + " ");
        sb.append(venvAwarePipCommand()).append(" ").append("install").append(" ").append("--no-input").append(" ")
                .append("-r").append(" ").append(WssStringUtils.wrapWithQuotes(requirementsTxtPath)).append(" ")
                .append("-f").append(" ").append(WssStringUtils.wrapWithQuotes(tempDirPackages)).append(" ");
        // constraints.txt support
        appendConstraintsArgsForPosixShell(sb, requirementsTxtPath);

        if (StringUtils.isNotBlank(pythonIndexUrl)) {
            sb.append("-i").append(" ").append(pythonIndexUrl).append(" ");
        }
        sb.append("&&").append(" ");
    }

    // Same shape as pipInstallRequirementsTxt, but it installs the project folder itself and
    // passes no constraints.
    private void installSetupPy(String setupDir, String activateEnv, StringBuilder sb) {
        // (1) virtualenv with pip install (2) emptyEnv with pipPath global installation
        if(!emptyEnvironment) commandList.add(activateEnv + "&&" + " ");
        sb.append(venvAwarePipCommand()).append(" ").append("install").append(" ").append("--no-input").append(" ")
                .append(WssStringUtils.wrapWithQuotes(setupDir)).append(" ")
                .append("-f").append(" ").append(WssStringUtils.wrapWithQuotes(tempDirPackages)).append(" ");
        if (StringUtils.isNotBlank(pythonIndexUrl)) {
            sb.append("-i").append(" ").append(pythonIndexUrl).append(" ");
        }
        sb.append("&&").append(" ");
    }

    // For requirements files, pip download --no-deps into a separate temp folder leaves only the
    // direct artifacts, whose file names match the file-name keys of the tree. For setup projects,
    // a python one-liner runs distutils.core.run_setup and prints each install_requires entry cut
    // at its first '=', '<' or '>', so 'requests>=2.0' prints 'requests'. Those names are matched
    // to group ids ignoring case. Any failure returns an empty set, which keeps the list flat.
    private Set<String> getDirectDependenciesNames(Collection<DependencyInfo> dependencies, String requirementsTxtOrSetupPyPath) {
        logger.debug("Trying to get all the direct dependencies.");
        boolean success = false;
        Set<String> directDependenciesNames = new HashSet<>();
        try {
            String tempDirDirectPackages = FilesUtils.createTmpFolder(false, TempFolders.UNIQUE_PYTHON_TEMP_FOLDER + "_direct");
            commandList.clear();
            if (dependencyFileType == DependenciesFileType.REQUIREMENTS_TXT) {
                commandList.addAll(pipPathSplittedToList);
                commandList.addAll(Arrays.asList("download", "--no-input", "-r", requirementsTxtOrSetupPyPath, "--no-deps", "-d", tempDirDirectPackages));
                addConstraintsArgs(commandList, requirementsTxtOrSetupPyPath);

                if (StringUtils.isNotBlank(pythonIndexUrl)) {
                    commandList.add("-i");
                    commandList.add(pythonIndexUrl);
                }
                success = processCommand(commandList, null);
                if (success) {
                    return findDirectDependencies(dependencies, tempDirDirectPackages);
                } else {
                    logger.debug("Cannot download direct dependencies.");
                    scaRes.addProjRes(requirementsTxtOrSetupPyPath, "pip", LevelEnum.INFO,
                            ResTypeEnum.TREE_BUILD, "Failed to build the hierarchy tree for *" + requirementsTxtOrSetupPyPath + "* file, returns dependencies as flat list");
                }
            } else if (dependencyFileType == DependenciesFileType.SETUP) {
                // Prefers the virtualenv's python when its executable exists; otherwise 'python'
                // is looked up on PATH.
                String pythonPath = OsUtils.isWindows() ? tempDirVirtualEnv + "\\env\\Scripts\\python.exe" : tempDirVirtualEnv + "/env/bin/python";
                File f = new File(pythonPath);
                if(f.exists() && !f.isDirectory()) {
                    commandList.add(pythonPath);
                } else {
                    commandList.add("python");
                }
                // Strings.replace puts the manifest path in place of the placeholder inside the
                // r'...' literal of the Python snippet.
                commandList.addAll(Arrays.asList("-c", Strings.replace("import distutils.core;import re; setup = distutils.core.run_setup(r'path/to/setup.py'); [print(re.split('[=<>]', direct)[0].strip()) for direct in setup.install_requires];", "path/to/setup.py", requirementsTxtOrSetupPyPath)));
                Set<String> directNames = processCommandWithLines(commandList, null).stream().collect(Collectors.toSet());
                dependencies.forEach(dependency -> {
                    String groupId = dependency.getGroupId();
                    if (directNames.stream().anyMatch(directName -> directName.equalsIgnoreCase(groupId))) {
                        directDependenciesNames.add(groupId);
                    }
                });
                return directDependenciesNames;
            }
        } catch (Exception e) {
            logger.debug("Cannot download direct dependencies.");
            scaRes.addProjRes(requirementsTxtOrSetupPyPath, "pip", LevelEnum.INFO,
                    ResTypeEnum.TREE_BUILD, "Failed to build the hierarchy tree for *" + requirementsTxtOrSetupPyPath + "* file, returns dependencies as flat list");
        }
        return directDependenciesNames;
    }

    // Returns the names of the files in the folder; a folder that cannot be listed yields an empty
    // set.
    private Set<String> findDirectDependencies(Collection<DependencyInfo> dependencies, String tempDirDirectPackages) {
        File directDependenciesFolder = new File(tempDirDirectPackages);
        File[] directDependenciesFiles = directDependenciesFolder.listFiles();
        Set<String> directDependenciesNames = new HashSet<>();
        if (directDependenciesFiles != null ) {
            directDependenciesNames = Arrays.stream(directDependenciesFiles).map(file -> file.getName()).collect(Collectors.toSet());
        }
        return directDependenciesNames;
    }
    /**
     * Collect all dependencies fetched from the hierarchy tree json file
     *
     * @return List of dependency information fetched from the requierments file
     */
    private List<DependencyInfo> collectDependenciesWithTree(String treeFile, String requirementsTxtPath) {
        List<DependencyInfo> dependencies = new LinkedList<>();
        Set<String> failedDeps = new HashSet<>();
        try {
            // Keyed by lower-cased file name so getDependencyByName can look up a downloaded file
            // without regard to case; Collectors.toMap throws IllegalStateException if two entries
            // share a name.
            Map<String, DependencyInfo> fileToGithubDependency = this.githubDependencies.stream()
                    .collect(Collectors.toMap(mapEntry -> mapEntry.getFilename().toLowerCase(), mapEntry -> mapEntry));
            // Parse a JSON document into a JSONArray
            String allTreeFile = new String(Files.readAllBytes(Paths.get(treeFile)), StandardCharsets.UTF_8);
            JSONArray treeArray = new JSONArray(allTreeFile);
            // Every file under tempDirPackages, at any depth, is a candidate artifact, including
            // those in the numbered one-by-one folders.
            String[] filePaths = fs.getDirectoryContent(tempDirPackages, new String[]{"**/*"}, new String[]{}, OsUtils.isWindows(), false, false, false);
            File[] files = Arrays.stream(filePaths).map(filePath -> Paths.get(tempDirPackages, filePath).toFile()).toArray(File[]::new);

            if (dependencyFileType == DependenciesFileType.REQUIREMENTS_TXT) {
                dependencies = collectDependenciesReq(treeArray, files, requirementsTxtPath, failedDeps, fileToGithubDependency);
            } else if (dependencyFileType == DependenciesFileType.SETUP) {
                dependencies = collectDependenciesReq(treeArray, files, requirementsTxtPath, failedDeps, fileToGithubDependency);
            }
        }catch (IOException e) {
            logger.warn("Cannot read the hierarchy tree file");
            scaRes.addProjRes(requirementsTxtPath, "pip", LevelEnum.INFO, ResTypeEnum.FILE_PARSING,
                    "Failed to read hierarchy tree file for *" + requirementsTxtPath + "* file. Error:<br>" + e.getMessage(), true);
            return null;
        }
        // Failed names are reported at WARN when some dependencies were found and at INFO when
        // none were. In the latter case null makes the caller fall back to a flat list.
        if (!failedDeps.isEmpty()) {
            scaRes.addProjRes(requirementsTxtPath, "pip", dependencies.isEmpty() ? LevelEnum.INFO : LevelEnum.WARN,
                    ResTypeEnum.FILE_PARSING, "Failed to resolve the following dependencies: *[" + StringUtils.join(failedDeps, ", ") + "]* from *" + requirementsTxtPath + "* file. ", true);
            if (dependencies.isEmpty()) return null;
        }
        return dependencies;
    }

    /**
     * Collect all dependencies fetched from the tree json file
     * "pipdeptree --json > file" returns a directed dependency tree which resembles a json array, for example:
     * {
     *    "package":{
     *       "package_name":"flask_babel",
     *       "installed_version":"0.12.2"
     *    },
     *    "dependencies":[
     *       {
     *          "package":{
     *             "package_name":"Flask",
     *             "installed_version":"1.1.1"
     *          },
     *          "dependencies":[
     *             {
     *                "package":{
     *                   "package_name":"click",
     *                   "installed_version":"7.0"
     *                },
     *                .........
     *            }
     *            .................
     *            ..........
     *       },
     *       ......................
     *       ......................
     *    ]
     * },
     * {
     *    "package":{
     *       "package_name":"password_strength",
     *       "installed_version":"0.0.3.post2"
     *    },
     *    "dependencies":[
     *
     *    ]
     * },
     * .........
     * .........
     * @return List of dependency information fetched from the requierments file
     */
    private List<DependencyInfo> collectDependenciesReq(JSONArray dependenciesArray, File[] files, String requirementsTxtPath, Set<String> failedDeps, Map<String, DependencyInfo> fileToGithubDependency) {
        // Turns pipdeptree entries into DependencyInfo trees recursively. An entry may wrap its
        // data in a 'package' object or carry package_name and installed_version directly. A
        // package with no matching artifact is dropped together with its whole subtree, since its
        // children are never visited. The recursion is as deep as the JSON tree.
        List<DependencyInfo> dependencies = new LinkedList<>();

        for (int i = 0; i < dependenciesArray.length(); i++) {
            JSONObject packageObject = dependenciesArray.getJSONObject(i);
            JSONObject packageObjectInfo = packageObject.has("package") ? packageObject.getJSONObject("package") : packageObject;
            DependencyInfo dependency = getDependencyByName(files, packageObjectInfo.getString("package_name"), packageObjectInfo.getString("installed_version"), requirementsTxtPath, failedDeps, fileToGithubDependency);

            if (dependency != null) {
                dependencies.add(dependency);
                if (packageObject.has("dependencies")) {
                    dependency.setChildren(collectDependenciesReq(packageObject.getJSONArray("dependencies"), files, requirementsTxtPath, failedDeps, fileToGithubDependency));
                }
            }
        }

        return dependencies;
    }

    private ArrayList<Integer> findIndexInArrayOfPipdeptree(JSONArray treeArray) {
        ArrayList<Integer> newPackages = new ArrayList<>();
        JSONObject extractedPackage;

        for (int i = 0; i < treeArray.length(); i++) {
            extractedPackage = treeArray.getJSONObject(i);
            JSONObject packageObjectInfo = extractedPackage.has("package") ? extractedPackage.getJSONObject("package") : extractedPackage;
            if (!INSTALLED_SYSTEM_PACKAGES.contains(packageObjectInfo.getString("package_name"))) {
                newPackages.add(i);
            }
        }
        return newPackages;
    }

    /**
     * Get dependency information by file name
     * @param name
     * @param version
     * @param requirementsTxtPath
     * @return DependencyInfo
     */
    private DependencyInfo getDependencyByName(File[] files, String name, String version, String requirementsTxtPath, Set<String> failedDeps, Map<String, DependencyInfo> fileToGithubDependency) {
        // Tries, in order: a downloaded artifact named '<name>-<version>'; then a GitHub
        // dependency whose file is present, whose artifact id contains the reformatted name and
        // whose version contains the reported one. For setup projects, it then skips the project
        // itself when named UNKNOWN or versioned 0.0.0. Any other package not in
        // INSTALLED_SYSTEM_PACKAGES is either skipped as pipdeptree tooling or retried at its
        // baseline version before it lands in failedDeps.
        DependencyInfo fromArtifactFile = getDependencyFromArtifactFile(files, name, version, requirementsTxtPath, fileToGithubDependency);
        if (fromArtifactFile != null) return fromArtifactFile;
        // Second pass for github dependencies
        for (File file : files) {
            String fileNameLowerCase = file.getName().toLowerCase();
            if (fileToGithubDependency.containsKey(fileNameLowerCase)) {
                DependencyInfo dep = fileToGithubDependency.get(fileNameLowerCase);
                if (reFormatPipArtifact(dep.getArtifactId()).contains(reFormatPipArtifact(name)) && dep.getVersion().toLowerCase().contains(version.toLowerCase())) {
                    return getDependencyFromGithubDependencies(name, version, requirementsTxtPath, dep);
                }
            }
        }

        // Third pass for UNKNOWN package [may happen during pipdeptree setup init.py related]
        if (dependencyFileType == DependenciesFileType.SETUP && "UNKNOWN".equalsIgnoreCase(name)) {
            logger.debug("Skipping UNKNOWN package from pipdeptree output — setup.py at {} has no name metadata; treating as the local project itself", requirementsTxtPath);
            return null;
        }

        // Forth pass for 0.0.0 version [may happen during pipdeptree setup init.py related]
        if (dependencyFileType == DependenciesFileType.SETUP && "0.0.0".equals(version)) {
            logger.warn("Skipping {}-{} from pipdeptree output — no artifact found in tempDirPackages. "
                    + "Likely the local setup.py project itself (version defaults to 0.0.0 when not specified). "
                    + "If this is a real transitive dependency, verify it is reachable on the package index.", name, version);
            return null;
        }
        // Fifth pass for non-important package [may happen due to temp env in setup init.py related]
        if (!INSTALLED_SYSTEM_PACKAGES.contains(name.toLowerCase())) {
            // A package missing from the install baseline entered the
            // environment only with pipdeptree's installation.
            if (skipBaselinePackage(name)) {
                logger.debug("Skipping {}-{} from {} — present only via pipdeptree tooling, not in the project install baseline", name, version, requirementsTxtPath);
            } else {
                // For example, the tree reports six-2.0 while the baseline recorded six 1.0. The
                // lookup is retried at 1.0, and if that also fails the failure is reported as
                // six-1.0.
                String unresolvedVersion = version;
				String projectVersion = projectInstallVersion(name, version);
				if (projectVersion != null) {
					DependencyInfo fromProjectInstall = getDependencyFromArtifactFile(files, name, projectVersion, requirementsTxtPath, fileToGithubDependency);
					if (fromProjectInstall != null) {
						logger.debug("Resolving {} from {} at its project install version {} instead of {}, which the pipdeptree install put in the environment", name, requirementsTxtPath, projectVersion, version);
						return fromProjectInstall;
					}
					unresolvedVersion = projectVersion;
				}
                logger.debug("dependency: {}-{} from {}, might not have been resolved completely", name, unresolvedVersion, requirementsTxtPath);
                failedDeps.add(name + "-" + unresolvedVersion);
            }
        }
        return null;
    }

	// Returns a dependency for the first file whose lower-cased name matches: a GitHub dependency
	// when the file is in the map, otherwise a plain one. A file listed in githubFileNames but
	// missing from the map is passed over and the search continues.
	private DependencyInfo getDependencyFromArtifactFile(File[] files, String name, String version, String requirementsTxtPath, Map<String, DependencyInfo> fileToGithubDependency) {
		for (File file : files) {
			String fileNameLowerCase = file.getName().toLowerCase();
			if (isNameVersionMatch(name, version, fileNameLowerCase)) {
				if (fileToGithubDependency.containsKey(fileNameLowerCase)) {
					return getDependencyFromGithubDependencies(name, version, requirementsTxtPath, fileToGithubDependency.get(fileNameLowerCase));
                } else if (!githubFileNames.contains(file.getName())) {
                    return getDependencyFromFile(file, requirementsTxtPath, name, version);
                }
            }
        }
        return null;
    }

	/**
	 * True when a baseline was captured and does not list the package, i.e.
	 * it was installed only together with pipdeptree. False when no baseline
	 * exists, so detection keeps its prior behavior.
	 */
	private boolean skipBaselinePackage(String name) {
		// For example, with a baseline of {six, requests}, 'pipdeptree' is absent and skipped,
		// while 'Requests' normalizes to 'requests' and is kept.
		return !baselineInstalledVersions.isEmpty()
				&& !baselineInstalledVersions.containsKey(normalizeName(name).toLowerCase());
	}

	/**
	 * The version the project install left in the baseline, when it differs
	 * from the version pipdeptree reports; otherwise null.
	 */
	private String projectInstallVersion(String name, String treeVersion) {
		// Returns null when the versions agree, or when the package is missing from the baseline
		// or has a blank version there.
		String baselineVersion = baselineInstalledVersions.get(normalizeName(name).toLowerCase());
		return StringUtils.isNotBlank(baselineVersion) && !baselineVersion.equals(treeVersion) ? baselineVersion : null;
	}

	/**
	 * A ".dYYYYMMDD" tag inside a local version, ignored when names and
	 * versions are matched against file names.
	 */
	private static final Pattern LOCAL_VERSION_DIRTY_TAG = Pattern.compile("\\.d\\d{8}(?=[.\\-]|$)");

	/** Limits of a resolved graph; larger graphs are reported as failures. */
	static final int MAX_PACKAGES = 5_000;
	// A chain of 200 is allowed and 201 fails. graphDepth and treeDepth both stop scanning once a
	// depth passes this value.
	static final int MAX_TREE_DEPTH = 200;
	// Compared with the sum of all adjacency-set sizes of the unfiltered result.
	static final int MAX_EDGES = 100_000;

	// Registers a manifest failure and reports it at ERROR, then returns an empty list, so the
	// caller sees a reported failure rather than an exception.
	private List<DependencyInfo> treeTooLarge(String bomPath, String what) {
		addManifestFailure(bomPath);
		resolutionFailedHandler(bomPath, "The resolved dependency graph is too large (" + what
				+ "; limits: " + MAX_PACKAGES + " packages, depth " + MAX_TREE_DEPTH + ")", true);
		return new LinkedList<>();
	}

	static boolean isNameVersionMatch(String packageName, String packageVersion, String fileName) {
		// The tag is removed from both sides first, so a version '1.2+g1a2b.d12345678' is compared
		// as '1.2+g1a2b'. A version that is empty after stripping never matches, so no file can
		// match on the name alone.
		String version = LOCAL_VERSION_DIRTY_TAG.matcher(packageVersion).replaceAll("");
		if (version.isEmpty()) return false;
		String file = LOCAL_VERSION_DIRTY_TAG.matcher(fileName).replaceAll("");
        String nameVersion = getNameVersion(packageName, version);
        String normalizedNameVersion = getNameVersion(normalizeName(packageName), version);

		// Matches when the lower-cased file name starts with '<name>-<version>', taken either as
		// given or with '-' and '.' in the name turned into '_'. For example, zope.interface 5.4
		// matches 'zope_interface-5.4-cp39-...whl' through the normalized form.
		return file.startsWith(nameVersion) || file.startsWith(normalizedNameVersion);
    }

    private static String getNameVersion(String packageName, String packageVersion) {
        String nameVersion = packageName + "-" + packageVersion;
        return nameVersion.toLowerCase();
    }

    private static String normalizeName(String name) {
        // For example, 'ruamel.yaml-clib' becomes 'ruamel_yaml_clib'.
        return name.replaceAll("[-.]", "_");
    }

    /**
     * In case of a failure of running pip download -r requirements.txt, try to download each dependency from the requirements.txt file one by one
     * @param requirementsTxtPath
     */
    private void downloadLineByLine(String requirementsTxtPath) {
        // Reads the requirements file line by line, strips a leading '-e ' from each extracted
        // package, and queues one DownloadDependency per non-blank package, run on a fixed pool of
        // 8 threads. A read error is reported at INFO, and the pool is shut down in every case.
        String line;
        ExecutorService executorService = null;
        try (BufferedReader bufferedReader = new BufferedReader(new FileReader(requirementsTxtPath))) {
            executorService = ContextExecutors.newFixedThreadPool(8);
            Collection<DownloadDependency> threadsCollection = new LinkedList<>();
            while((line = bufferedReader.readLine()) != null) {
                if(StringUtils.isNotBlank(line)){
                    String packageNameToDownload = getPackageToInstall(line);
	                if (packageNameToDownload.startsWith("-e ")) {
		                packageNameToDownload = packageNameToDownload.substring(3);
	                }
	                if (StringUtils.isNotBlank(packageNameToDownload)) { // pip download, each package on separated thread
                        threadsCollection.add(new DownloadDependency(packageNameToDownload));
                    }
                }
            }
            runThreadCollection(executorService, threadsCollection);
        } catch (IOException e) {
            logger.warn("Cannot read the requirements.txt file: {}", e.getMessage());
            scaRes.addProjRes(requirementsTxtPath, "pip", LevelEnum.INFO, ResTypeEnum.FILE_PARSING,
                    "Failed to manually download the dependencies from the *" + requirementsTxtPath + "* file. Error:<br>" + e.getMessage());
        } finally {
            if(executorService!=null && !executorService.isShutdown()) executorService.shutdown();
        }
	}

    // invokeAll blocks until every task has finished. An interruption restores the thread's
    // interrupt flag so that callers can still see it.
    private void runThreadCollection(ExecutorService executorService, Collection<DownloadDependency> threadsCollection) {
        try {
            executorService.invokeAll(threadsCollection);
            executorService.shutdown();
        } catch (InterruptedException e) {
            logger.warn("One of the threads was interrupted, please try to scan again the project. Error: {}", e.getMessage());
            logger.debug("One of the threads was interrupted, please try to scan again the project. Error: ", e);
            Thread.currentThread().interrupt();
        } finally {
            if(executorService!=null && !executorService.isShutdown()) executorService.shutdown();
        }
    }

    /**
     * Extract github dependencies from the output of a pip download command
     * @param lines the lines received when running a pip download command
     */
    protected List<DependencyInfo> resolveGithubDependencies(List<String> lines, String bom) {
        // Splits the output into blocks that end at Saved lines, keeps the blocks that mention a
        // GitHub URL, and builds one DependencyInfo per block from its Cloning, Collecting and
        // Saved lines. A parse error on one line is logged, and the rest of the block still
        // applies. A block that yields no artifact id is reported as unparsed instead.
        List<DependencyInfo> dependencies = new LinkedList<>();
        List<List<String>> blocks = splitLinesToBlocks(lines);
        List<List<String>> githubBlocks = filterGithubBlocks(blocks);
        StringBuilder failedLines = new StringBuilder("");
        for (List<String> blockLines : githubBlocks) {
            DependencyInfo dependency = new DependencyInfo();
            for (String blockLine : blockLines) {
                try {
                    String trimmedBlockLine = blockLine.trim();

                    if (trimmedBlockLine.startsWith(CLONING)) {
                        enrichGitArtifactFromCloning(dependency, trimmedBlockLine);
                    }

                    if (trimmedBlockLine.startsWith(COLLECTING) && trimmedBlockLine.contains(Constants.GITHUB) && trimmedBlockLine.contains(ARCHIVE)) {
                        enrichDependencyGithubArchive(dependency, trimmedBlockLine);
                    }

                    if (trimmedBlockLine.startsWith(COLLECTING) && trimmedBlockLine.contains(GITPLUS) && trimmedBlockLine.contains("@")) {
                        enrichDependencyGithubCommit(dependency, trimmedBlockLine);
                    }

                    // The version is taken from the saved file name only when no earlier line set
                    // it, so the version from an archive Collecting line takes precedence.
                    if (trimmedBlockLine.startsWith(SAVED) && dependency.getArtifactId() != null && dependency.getVersion() == null) {
                        enrichVersionFromSavedLine(dependency, trimmedBlockLine);
                    }

                    if (trimmedBlockLine.startsWith(SAVED)) {
                        enrichFileNameFromSaved(dependency, trimmedBlockLine);
                    }
                } catch (Exception e) {
                    logger.error("Exception when parsing blockline {}, Error:{}", blockLine, e.getMessage());
                }
            }

            String artifact = dependency.getArtifactId();
            if (artifact != null) {
                if (artifact.startsWith("git://github")) {
                    dependency.setArtifactId(artifact.replaceFirst("git", "https"));
                }
                if (!artifact.endsWith(".git")) {
                    dependency.setArtifactId(dependency.getArtifactId() + ".git");
                }
                dependencies.add(dependency);
            } else {
                logger.debug("dependencyInfo not found for the blockLines:{}", StringUtils.join(blockLines, OsUtils.NEW_LINE));
                failedLines.append(StringUtils.join(blockLines, "<br>")).append("<br>");
            }
        }
        if (failedLines.length() > 0) {
            scaRes.addProjRes(bom, "pip", LevelEnum.WARN, ResTypeEnum.FILE_PARSING,
                    "Failed to identify some GitHub dependencies in file: *" + bom + "*.<br>The following lines could not be parsed:<br>" + failedLines);
        }

        return dependencies;
    }

    private void enrichDependencyGithubCommit(DependencyInfo dep, String line) {
        // Whitespace is removed first, so 'Collecting git+<repo>@<commit>#egg=x' collapses into
        // one string, and splitting on 'git+' must give exactly two parts. The part after '@',
        // minus any '#...' fragment, is the commit; the part before it is the artifact id. With no
        // '@', only the artifact id is set.
        String[] parts = StringUtils.splitByWholeSeparator(line.replaceAll("\\s+",""), "git+");
        if (parts.length != 2) {
            return;
        }
        String[] urlAndCommit = StringUtils.split(parts[1], "@");
        if (urlAndCommit.length > 0) {
            String url = urlAndCommit[0];
            dep.setArtifactId(url);
            if (urlAndCommit.length > 1) {
                String commit = urlAndCommit[1].replaceAll("#.*$","");
                dep.setCommit(commit);
            }
        }
    }

    private void enrichFileNameFromSaved(DependencyInfo dependency, String trimmedBlockLine) {
        // Adding the name to githubFileNames lets getDependencyFromArtifactFile tell this file
        // apart from a plain package artifact.
        String fileName = getFileNameFromSavedLine(trimmedBlockLine);
		if (fileName != null) {
            dependency.setFilename(fileName);
            githubFileNames.add(fileName);
        } else {
            logger.warn("Failed to extract file from blockline: {}",trimmedBlockLine);
        }
    }

    // Takes the last space-separated token as the saved path and returns its file name only if
    // that file exists. A path containing spaces is cut at its last space and is then not found.
    private String getFileNameFromSavedLine(String trimmedBlockLine) {
        try {
            String[] splitSavedLine = trimmedBlockLine.split(" ");
            String filePath = splitSavedLine[splitSavedLine.length - 1];
            File file = new File(filePath);
            if (!file.exists()) {
                return null;
            }
            return file.getName();
        } catch (Exception e) {
            logger.error("PythonDependencyCollector :: getFileNameFromSavedLine,  error in parsing blockline {}, error: {}", trimmedBlockLine, e.getMessage());
        }
        return null;
    }

    // For example, 'Collecting <repo>/archive/v2.1.tar.gz' gives the artifact id '<repo>.git' and
    // the version 'v2.1'.
    private void enrichDependencyGithubArchive(DependencyInfo dependency, String trimmedBlockLine) {
        try {
            String[] collectingLine = trimmedBlockLine.split(" ");
            String[] artifactVersion = collectingLine[1].split(ARCHIVE);
            dependency.setArtifactId(artifactVersion[0] + ".git");
            String versionTemp = artifactVersion[1];
            setVersionWithoutExtension(dependency, versionTemp);
        } catch (Exception e) {
            logger.error("PythonDependencyCollector :: enrichDependencyGithubArchive,  error in parsing blockline {}, error: {}", trimmedBlockLine, e.getMessage());
        }

    }

    // For the artifact '<...>/mylib.git' and a saved file 'mylib-1.3.tar.gz', the name 'mylib' and
    // its dash are cut off, leaving '1.3'. A file that does not start with the name falls back to
    // the first match of versionPatternSeparator and takes the text after that match's first
    // character.
    private void enrichVersionFromSavedLine(DependencyInfo dependency, String trimmedBlockLine) {
        try {
            String artifact = dependency.getArtifactId();
            if (artifact.endsWith(".git")) {
                String nameOfDependency = artifact.substring(artifact.lastIndexOf("/") + 1, artifact.indexOf(".git"));
                String fileName = getFileNameFromSavedLine(trimmedBlockLine);
                if (fileName != null && fileName.startsWith(nameOfDependency)) {
                    String versionTemp = fileName.substring(nameOfDependency.length() + 1);
                    setVersionWithoutExtension(dependency, versionTemp);
                } else if (fileName != null) {
                    Matcher dotNumberDashMatcher = versionPatternSeparator.matcher(fileName);
                    if (dotNumberDashMatcher.find()) {
                        int index = fileName.indexOf(dotNumberDashMatcher.group());
                        String versionTemp = fileName.substring(index + 1);
                        setVersionWithoutExtension(dependency, versionTemp);
                    }
                }
            }
        } catch (Exception e) {
            logger.error("PythonDependencyCollector :: enrichVersionFromSavedLine,  error in parsing blockline {}, error: {}", trimmedBlockLine, e.getMessage());
        }
    }

    // '1.3.tar.gz' becomes '1.3'; any other value loses only its last extension, so '1.3.zip'
    // becomes '1.3'. A value without a dot throws StringIndexOutOfBoundsException, which both
    // callers catch and log.
    private void setVersionWithoutExtension(DependencyInfo dependency, String version) {
        if (version.endsWith(".tar.gz")) {
            dependency.setVersion(version.substring(0, version.lastIndexOf(".tar.gz")));
        } else {
            dependency.setVersion(version.substring(0, version.lastIndexOf(".")));
        }

    }

    // Each block runs up to and including a Saved line. Lines after the last Saved line form no
    // block and are ignored.
    private List<List<String>> splitLinesToBlocks(List<String> lines) {
        List<List<String>> blocks = new LinkedList<>();
        List<String> block = new LinkedList<>();
        for (String line : lines) {
            block.add(line);
            if (line.trim().startsWith(SAVED)) {
                blocks.add(block);
                block = new LinkedList<>();
            }
        }
        return blocks;
    }

    // For 'Cloning <url> (to revision <hash>) to <dir>' the tokens are Cloning, <url>, (to,
    // revision, <hash>), and so on; the last character of token 4, the closing parenthesis, is
    // dropped. The hash is kept only when it is 36 to 44 characters long, which admits a
    // 40-character SHA-1. An artifact id set by an earlier line is not replaced.
    private void enrichGitArtifactFromCloning(DependencyInfo dependency, String trimmedBlockLine) {
        try {
            String[] split = trimmedBlockLine.split(" ");
            if (dependency.getArtifactId() == null) {
                String gitArtifact = split[1];
                if (!gitArtifact.endsWith(".git")) {
                    gitArtifact = gitArtifact + ".git";
                }
                dependency.setArtifactId(gitArtifact);
            }
            if (trimmedBlockLine.contains(REVISION) && split.length > 4 && split[3].equals(REVISION)) {
                String commit = split[4].substring(0, split[4].length() - 1);
                if (commit.length() > 35 && commit.length() < 45) {
                    dependency.setCommit(commit);
                }
            }
        } catch (Exception e) {
            logger.error("PythonDependencyCollector :: enrichGitArtifactFromCloning,  error in parsing blockline {}, error: {}", trimmedBlockLine, e.getMessage());
        }
    }

    private List<List<String>> filterGithubBlocks(List<List<String>> blocks) {
        return blocks.stream().filter(blocklines -> {
            for (String line : blocklines) {
                if (line.contains(GITHUB_URL_FILTER)) {
                    return true;
                }
            }
            return false;
        }).collect(Collectors.toList());
    }

    // With installVirtualEnv and resolveHierarchyTree, this first runs 'pip install --user
    // virtualenv'. If 'python -m virtualenv --version' then fails, the error goes through
    // failErrorLevelHandler, and the caller still attempts to create the env. If an env folder
    // already exists, a new temp folder replaces tempDirVirtualEnv, so the new virtualenv starts
    // empty.
    private void virtualEnvironmentValidator(String bomFile) {
        if (installVirtualEnv && resolveHierarchyTree) {
            List<String> commands = new LinkedList<>(Arrays.asList(pipPathSplittedToArray));
            commands.addAll(Arrays.asList("install", "--user", "virtualenv"));
            processCommand(commands, new CmdRes("pip", bomFile));
        }
        Command cmd = new Command(topLevelFolder, pythonPath, "-m", "virtualenv", "--version");
        cmd.setAppendFailure(false);
        boolean virtualEnvInstalled = cmd.execute();
        if (!virtualEnvInstalled) {
            String errorMsg = "Virutalenv package is not installed properly, please install virtualEnv by setting flag " +
                    "python.installVirtualEnv=true, or run 'pip install virtualenv --user' manually";
            failErrorLevelHandler.handleFailErrorLevel(errorMsg, logger, "error", isImpactAnalysisEnabled);
        } else {
            File envFolder = new File(tempDirVirtualEnv, "/env");
            if (envFolder.exists()) {
                tempDirVirtualEnv = FilesUtils.createTmpFolder(true, TempFolders.UNIQUE_PYTHON_TEMP_FOLDER);
            }
        }
    }

    // Points this instance at one pip executable: the pip command becomes that single path,
    // requirements-file mode is set, an editables temp folder is created, and topLevelFolder is
    // set two levels up, so '/envs/x/bin/pip' gives '/envs/x'. The path needs at least two parent
    // levels, or getParent() returns null.
    public void setCondaProps(String pipPath){
        this.pipPathSplittedToList = new ArrayList<>();
        this.pipPathSplittedToList.add(pipPath);
        this.dependencyFileType = DependenciesFileType.REQUIREMENTS_TXT;
        this.tempDirEditablePackages = FilesUtils.createTmpFolder(false, TempFolders.UNIQUE_PYTHON_TEMP_FOLDER);
        this.topLevelFolder = Paths.get(pipPath).getParent().getParent().toString();
    }

    public String getTempDirPackages() {
        return this.tempDirPackages;
    }

    /** Resolves the bom without executing any scanned-repository command. */
    private NoExecPipResolution.Result resolveWithoutExecution(String requirementsTxtOrSetupPyPath) throws IOException {
        // Returns a failed Result instead of throwing when no pip is usable, which is marked as a
        // manifest failure, or when a setup.cfg folder has neither setup.py nor pyproject.toml,
        // which is not marked. Otherwise setup projects go to resolveProject and requirements
        // files to resolveRequirementsFile, both downloading into tempDirPackages.
        NoExecPipResolution resolution = newNoExecResolution(requirementsTxtOrSetupPyPath);
        if (trustedPipCommand().isEmpty()) {
            NoExecPipResolution.Result unavailable = new NoExecPipResolution.Result();
            unavailable.failure = "No usable pip found: " + trustedPipFailure;
            unavailable.manifestFailure = true;
            return unavailable;
        }
        if (dependencyFileType == DependenciesFileType.SETUP) {
            // A project is resolved only with a setup.py or pyproject.toml in its folder.
            File project = new File(requirementsTxtOrSetupPyPath);
            if (!new File(project, "setup.py").isFile() && !new File(project, "pyproject.toml").isFile()) {
                NoExecPipResolution.Result notAProject = new NoExecPipResolution.Result();
                notAProject.failure = "Fail to run *pip download " + requirementsTxtOrSetupPyPath + "*: neither setup.py nor pyproject.toml found next to setup.cfg";
                return notAProject;
            }
            return resolution.resolveProject(Paths.get(requirementsTxtOrSetupPyPath), new File(tempDirPackages));
        }
        return resolution.resolveRequirementsFile(Paths.get(requirementsTxtOrSetupPyPath), new File(tempDirPackages));
    }

    /**
     * Number of breadth-first levels reachable from the roots, counted only
     * until it exceeds {@code MAX_TREE_DEPTH}. Each key is visited once, so
     * cycles in the graph are harmless.
     */
    static int graphDepth(Collection<String> directs, Map<String, Set<String>> children) {
        // For example, roots {a} with a→b and b→c give the levels {a}, {b}, {c} and a depth of 3;
        // adding b→a changes nothing, because a is already seen. Empty roots give 0. The loop ends
        // once depth reaches MAX_TREE_DEPTH + 1, so no larger value is ever returned.
        Set<String> seen = new HashSet<>(directs);
        List<String> level = new ArrayList<>(directs);
        int depth = 0;
        while (!level.isEmpty() && depth <= MAX_TREE_DEPTH) {
            depth++;
            List<String> next = new ArrayList<>();
            for (String key : level) {
                for (String child : children.getOrDefault(key, Collections.emptySet())) {
                    if (seen.add(child)) next.add(child);
                }
            }
            level = next;
        }
        return depth;
    }

    /**
     * Longest chain in the built tree; returns as soon as a chain exceeds
     * {@code MAX_TREE_DEPTH}. Iterative, so deep trees cannot overflow the stack.
     */
    static int treeDepth(Collection<DependencyInfo> roots) {
        // Depth-first over an explicit stack of (node, depth) pairs, with roots at depth 1, so a
        // root with one child and one grandchild gives 3. A shared subtree is walked once per
        // parent. Cyclic children end the walk by returning MAX_TREE_DEPTH + 1 instead of looping
        // forever.
        int max = 0;
        Deque<Object[]> stack = new ArrayDeque<>();
        for (DependencyInfo root : roots) stack.push(new Object[] {root, 1});
        while (!stack.isEmpty()) {
            Object[] top = stack.pop();
            int depth = (Integer) top[1];
            if (depth > max) max = depth;
            if (depth > MAX_TREE_DEPTH) return depth;
            Collection<DependencyInfo> children = ((DependencyInfo) top[0]).getChildren();
            if (children != null) for (DependencyInfo child : children) stack.push(new Object[] {child, depth + 1});
        }
        return max;
    }

    /** pip specifiers of the interpreter that applies to the scanned project. */
    private Map<String, String> interpreterPin() {
        // Uses topLevelFolder, falling back to scanProjectFolder, together with its repository
        // root; no folder at all yields an empty map. The map is the key into pipChoices, so
        // folders with equal specifiers share one pip choice.
        String folder = topLevelFolder != null ? topLevelFolder : scanProjectFolder;
        return folder == null ? Collections.emptyMap()
                : NoExecPipResolution.interpreterVersionEnvironment(new File(folder), new File(repositoryRoot(folder)));
    }

    /**
     * The interpreter to prepare a runtime for: the configured python, unless
     * only pip is configured and a python executable sits next to it.
     */
    private List<String> targetInterpreter(boolean pythonConfigured, boolean pipConfigured) {
        // For example, pip configured as '/opt/py/bin/pip' with python not configured gives
        // ['/opt/py/bin/python'] when that file exists. Otherwise python.path is split on
        // whitespace, so 'py -3' gives ['py', '-3'].
        if (!pythonConfigured && pipConfigured && pipPathSplittedToList.size() == 1) {
            File pip = new File(pipPathSplittedToList.get(0));
            File python = pip.getParentFile() == null ? null : new File(pip.getParentFile(), "python");
            if (python != null && python.isFile()) return Collections.singletonList(python.getPath());
        }
        return Arrays.asList(pythonPath.trim().split("\\s+"));
    }

    private static Map<String, String> pipEnvironment() {
        // Where names are equal, the global custom variables override the process environment.
        Map<String, String> environment = new HashMap<>(System.getenv());
        environment.putAll(Command.getGlobalCustomEnvironment());
        return environment;
    }

    /** A no-execution resolution with the trusted pip and this bom's settings. */
    private NoExecPipResolution newNoExecResolution(String requirementsTxtOrSetupPyPath) {
        // Built new for each use. Constraints are included only for requirements files and only
        // while they are not suppressed, so a resolution created after suppressConstraintsForBom
        // passes none. The target is the one stored by the last trustedPipCommand call, and
        // trustedPipConfig needs that call to have chosen a pip for the current pin.
        Map<String, String> environment = pipEnvironment();
        List<String> constraintArgs = new ArrayList<>();
        if (dependencyFileType == DependenciesFileType.REQUIREMENTS_TXT) {
            List<String> files = addConstraintsArgs(constraintArgs, requirementsTxtOrSetupPyPath);
            if (!files.isEmpty()) logger.info("Passing constraints file(s) {} to pip via -c for {} (python.applyConstraints=true)", files, requirementsTxtOrSetupPyPath);
        }
        NoExecPipResolution.Settings settings = new NoExecPipResolution.Settings(trustedPipCommand())
                .indexUrl(pythonIndexUrl).constraintArgs(constraintArgs).environment(environment)
                .workDir(new File(tempDirVirtualEnv)).interpreterDir(new File(topLevelFolder))
                .projectRoot(new File(projectRootFor(requirementsTxtOrSetupPyPath)))
                .pipConfig(trustedPipConfig()).expandableVariables(expandableVariables)
                .target(trustedPipTarget);
        return new NoExecPipResolution(settings, processRunner);
    }

    private static int runTrustedProcess(List<String> command, Map<String, String> env, File dir,
            List<String> out, List<String> err) {
        // Collects stdout and stderr into the caller's lists. A failure returns the exit status
        // but never less than 1, so a failed run whose status reads 0 or negative still counts as
        // non-zero.
        Command cmd = new Command(dir.getAbsolutePath(), command);
        cmd.setCustomEnvironmentVariables(env);
        cmd.setAppendFailure(false);
        boolean success = cmd.execute();
        out.addAll(cmd.getOutputLines());
        err.addAll(cmd.getErrorOutputLines());
        return success ? 0 : Math.max(1, cmd.getExitStatus());
    }

    private boolean insideScannedProject(String command) {
        // The root is scanProjectFolder when known, else topLevelFolder; insideRepository widens
        // it to the enclosing repository.
        return inside(command, scanProjectFolder != null ? scanProjectFolder : topLevelFolder);
    }

    private boolean insideRepository(String command) {
        return inside(command, repositoryRoot(scanProjectFolder != null ? scanProjectFolder : topLevelFolder));
    }

    // Only the first whitespace token counts, so 'python -m pip' checks 'python'. A bare name
    // looked up on PATH is never inside. A relative path is resolved against root, and both sides
    // are canonicalized before Path.startsWith compares whole components. For example, root /p
    // with './venv/bin/python' resolves to /p/venv/bin/python, which is inside.
    private static boolean inside(String command, String root) {
        if (command == null || root == null) return false;
        String executable = command.trim().split("\\s+")[0];
        if (!executable.contains("/") && !executable.contains("\\")) return false; // bare name from PATH
        try {
            File file = new File(executable);
            File resolved = (file.isAbsolute() ? file : new File(root, executable)).getCanonicalFile();
            return resolved.toPath().startsWith(new File(root).getCanonicalFile().toPath());
        } catch (IOException e) {
            return true; // unresolvable: refuse rather than execute on a guess
        }
    }

    /**
     * The nearest enclosing folder with a .git entry, below the home
     * directory; otherwise the folder itself.
     */
    private static String repositoryRoot(String folder) {
        // Walks up from the canonical folder and stops before the filesystem root and before the
        // home directory; the first folder holding a .git file or directory wins. For example,
        // /w/repo/sub with .git in /w/repo returns /w/repo. Without any .git on the way, the
        // folder is returned as given, not canonicalized.
        if (folder == null) return null;
        try {
            // Never treat the home directory as the repository root: a stray
            // ~/.git must not capture every scan performed as that user.
            File home = new File(System.getProperty("user.home")).getCanonicalFile();
            for (File dir = new File(folder).getCanonicalFile(); dir != null
                    && dir.getParentFile() != null && !dir.equals(home); dir = dir.getParentFile()) {
                if (new File(dir, ".git").exists()) return dir.getPath();
            }
            return folder;
        } catch (IOException e) {
            logger.debug("Could not resolve the repository of {}", folder);
            return folder;
        }
    }

    /** The scanned project a manifest's relative local paths belong to. */
    private String projectRootFor(String bomPath) {
        // Editable checkouts are fetched under the shared temp directory;
        // each checkout is its own project root.
        if (tempDirEditablePackages != null && bomPath != null
                && new File(bomPath).toPath().normalize().startsWith(new File(tempDirEditablePackages).toPath().normalize())) {
            // Climbs until the parent is the editable folder itself, so for
            // <editables>/editable-3/pkg/requirements.txt the root is <editables>/editable-3.
            File dir = new File(bomPath).getParentFile();
            while (dir != null && dir.getParentFile() != null
                    && !dir.getParentFile().toPath().normalize()
                        .equals(new File(tempDirEditablePackages).toPath().normalize())) dir = dir.getParentFile();
            return dir != null ? dir.getPath() : tempDirEditablePackages;
        }
        return repositoryRoot(scanProjectFolder != null ? scanProjectFolder : topLevelFolder);
    }

    /** pip's configuration as read by the chosen pip, read once per interpreter pin. */
    private Map<String, String> trustedPipConfig() {
        // A non-empty trustedPipCommand result means a choice is stored for the current pin, so
        // the lookup below finds it. The configuration is read once and cached on the choice. The
        // pin is passed only when no prepared runtime target exists.
        if (trustedPipCommand().isEmpty()) return Collections.emptyMap();
        PipChoice choice = pipChoices.get(interpreterPin());
        if (choice.config == null) choice.config = NoExecPipResolution.readPipConfig(choice.command,
                choice.target == null ? interpreterPin() : Collections.emptyMap(),
                processRunner, new File(tempDirVirtualEnv));
        return choice.config;
    }

    private boolean projectUnknown() {
        return scanProjectFolder == null && topLevelFolder == null;
    }

    /**
     * The pip chosen for one interpreter pin, with its target, configuration
     * and outcome. A failed choice is retried after RETRY_FAILED_PIP_MILLIS.
     */
    private static final class PipChoice {
        /**
         * An empty command marks a failed choice, with failure and failedAt set. target is set
         * only when a runtime was prepared, and config is filled lazily by trustedPipConfig.
         */
        List<String> command = Collections.emptyList();
        PythonTarget target;
        Map<String, String> config;
        String note;
        String failure;
        long failedAt;
    }

    /** How long a failed pip choice is kept before it is made again. */
    private static final long RETRY_FAILED_PIP_MILLIS = 10 * 60_000L;

    /**
     * The pip command used for resolution, chosen once per interpreter pin;
     * empty when no pip may be used.
     */
    private List<String> trustedPipCommand() {
        // The scanned project is not known before the first project is walked.
        if (projectUnknown()) {
            trustedPipFailure = "the scanned project is not known yet";
            return Collections.emptyList();
        }
        // An interpreter inside the scanned tree could run the project's code.
        if (insideScannedProject(pythonPath) || insideScannedProject(originalPipPath)) {
            // Only path-like values can fail this check; bare names such as 'pip' pass, as inside
            // shows. Neither early return caches anything.
            trustedPipFailure = "python.path and python.pipPath may not point inside the scanned project "
                    + "(an environment there can run the project's code)";
            return Collections.emptyList();
        }
        // A successful choice stays cached for the pin. A failed one is made again once more than
        // RETRY_FAILED_PIP_MILLIS, i.e. 600,000 ms, have passed since it failed.
        Map<String, String> pin = interpreterPin();
        PipChoice choice = pipChoices.get(pin);
        // A failed choice is made again once RETRY_FAILED_PIP_MILLIS have passed.
        if (choice == null || (choice.command.isEmpty()
                && System.currentTimeMillis() - choice.failedAt > RETRY_FAILED_PIP_MILLIS)) {
            choice = choosePip(pin);
            pipChoices.put(pin, choice);
        }
        // Copied on every call, cached choices included, so these fields always describe the pin
        // of the current folder.
        trustedPipTarget = choice.target;
        trustedPipNote = choice.note;
        trustedPipFailure = choice.failure;
        return choice.command;
    }

    private PipChoice choosePip(Map<String, String> pin) {
        // First asks pipCommandFor for an existing pip; the reasons it collects in why become a
        // note when a pip is still found. Failing that, runtimeFor prepares a runtime for the
        // target interpreter, rejecting commands inside the repository and allowed to fetch a pip
        // wheel from the index. If both fail, the collected reasons become the failure text and
        // failedAt starts the retry clock.
        PipChoice choice = new PipChoice();
        List<String> why = new ArrayList<>();
        // Anything but the default pip / python counts as configured.
        boolean pipConfigured = !"pip".equals(originalPipPath);
        boolean pythonConfigured = !"python".equals(pythonPath.trim());
        List<String> chosen = NoExecPipResolution.pipCommandFor(
                Arrays.asList(pythonPath.trim().split("\\s+")), pythonConfigured,
                pipPathSplittedToList, pipConfigured, pin, processRunner,
                new File(tempDirVirtualEnv), why);
        if (chosen != null && !why.isEmpty()) {
            choice.note = "Resolved with '" + String.join(" ", chosen) + "' because " + String.join("; ", why);
            logger.warn(choice.note);
        }
        if (chosen == null) {
            // No usable pip: fall back to a runtime prepared for the target interpreter.
            NoExecPipResolution.Runtime runtime = NoExecPipResolution.runtimeFor(
                    targetInterpreter(pythonConfigured, pipConfigured), pythonConfigured || pipConfigured, pin,
                    processRunner, new File(tempDirVirtualEnv),
                    command -> !insideRepository(command.get(0)),
                    (config, reasons) -> NoExecPipResolution.fetchPipWheel(pipEnvironment(), pythonIndexUrl,
                            config, new File(tempDirVirtualEnv), reasons),
                    why);
            if (runtime != null) {
                chosen = runtime.pipCommand;
                choice.target = runtime.target;
                choice.note = runtime.note;
                logger.warn(choice.note);
            }
        }
        if (chosen == null) {
            choice.failure = String.join("<br>", why);
            choice.failedAt = System.currentTimeMillis();
            return choice;
        }
        choice.command = chosen;
        logger.info("python resolution uses '{}'", String.join(" ", chosen));
        return choice;
    }

    private List<DependencyInfo> buildDependencies(String bomPath, NoExecPipResolution.Result result) {
        // Each package with a downloaded artifact becomes a node under its key; the others are
        // reported as not downloaded. Edges to missing nodes are dropped, directs are filtered the
        // same way, and VCS requirements are added as extra direct nodes. Every artifact is also
        // laid out in a new site-packages folder for listInstalledPackages. Without
        // resolveHierarchyTree the flat node list is returned; otherwise the deduplicated tree
        // built from the directs.
        Map<String, DependencyInfo> byKey = new LinkedHashMap<>();
        // The installed layout of this resolution's packages.
        File sitePackages = new File(tempDirVirtualEnv, "site-packages-" + sitePackagesCounter.incrementAndGet());
        List<String> unresolved = new ArrayList<>();
        for (NoExecPipResolution.Package pkg : result.packages.values()) {
            if (pkg.artifact == null) {
                unresolved.add(pkg.name + "==" + pkg.version);
                continue;
            }
            DependencyInfo dependency = getDependencyFromFile(pkg.artifact, bomPath, pkg.name, pkg.version);
            // A null from getDependencyFromFile leaves the package out without a report, and its
            // edges are then removed below like those of unresolved packages.
            if (dependency == null) continue;
            dependency.setChildren(new HashSet<>());
            byKey.put(pkg.key, dependency);
            // The key includes the file length, so a different file written at the same path gets
            // a new layout instead of the cached line.
            String artifactKey = pkg.artifact.getAbsolutePath() + "|" + pkg.artifact.length() + "|" + pkg.name + "==" + pkg.version;
            String installedLine = laidOut.get(artifactKey);
            // A layout that returned null is not cached, so it is attempted again for the next
            // manifest that has the same artifact.
            if (installedLine == null) {
                installedLine = SitePackagesMaterializer.materialize(pkg.artifact, pkg.name, pkg.version,
                        sitePackages, layoutBudget);
                if (installedLine != null) laidOut.put(artifactKey, installedLine);
                else if (layoutBudget.exhausted() && !layoutBudgetReported) {
                    layoutBudgetReported = true;
                    logger.warn("The effective usage layout reached its limit for this scan; later python packages are not laid out");
                }
            }
            if (installedLine != null) installedPackageLines.add(installedLine);
        }
        if (!unresolved.isEmpty()) {
            // A dependency that could not be downloaded is reported, not dropped silently.
            scaRes.addProjRes(bomPath, "pip", LevelEnum.WARN, ResTypeEnum.FILE_PARSING,
                    "Could not download the following dependencies of *" + bomPath + "*: " + String.join(", ", unresolved), true);
        }

        // Keep only the edges between resolved packages.
        Map<String, Set<String>> children = new HashMap<>();
        for (String key : byKey.keySet()) {
            Set<String> kept = new HashSet<>();
            for (String child : result.children.getOrDefault(key, Collections.emptySet())) {
                if (byKey.containsKey(child)) kept.add(child);
            }
            children.put(key, kept);
        }

        Set<String> directs = new LinkedHashSet<>();
        for (String key : result.directKeys) if (byKey.containsKey(key)) directs.add(key);

        // VCS nodes are added after the package loop, so their kept children cover regular
        // packages and VCS keys added earlier in this loop. A VCS requirement without a version is
        // not laid out; one with an archive is laid out from it, otherwise from its source folder.
        for (NoExecPipResolution.VcsRequirement vcs : result.vcsRequirements) {
            DependencyInfo dependency = vcsDependency(vcs, bomPath);
            dependency.setChildren(new HashSet<>());
            byKey.put(vcs.key, dependency);
            directs.add(vcs.key);
            Set<String> kept = new HashSet<>();
            for (String child : result.children.getOrDefault(vcs.key, Collections.emptySet())) {
                if (byKey.containsKey(child)) kept.add(child);
            }
            children.put(vcs.key, kept);
            String installedLine = vcs.version == null ? null
                    : vcs.archive != null
                            ? SitePackagesMaterializer.materialize(vcs.archive, vcs.name, vcs.version, sitePackages, layoutBudget)
                            : SitePackagesMaterializer.materializeDirectory(vcs.sourceDir, vcs.name, vcs.version, sitePackages, layoutBudget);
            if (installedLine != null) installedPackageLines.add(installedLine);
        }
        if (!resolveHierarchyTree) return new LinkedList<>(byKey.values());
        return new LinkedList<>(DependencyInfoUtils.buildHierarchyTreeDeduped(directs, children, byKey));
    }

    /**
     * A VCS direct requirement: the repository URL as artifact id, with its
     * commit, name and version.
     */
    private DependencyInfo vcsDependency(NoExecPipResolution.VcsRequirement vcs, String bomPath) {
        // The repository URL and commit are set before getDependencyFromGithubDependencies
        // completes the record for the given name and version.
        DependencyInfo dependency = new DependencyInfo();
        dependency.setArtifactId(vcs.repositoryUrl);
        dependency.setCommit(vcs.commit);
        return getDependencyFromGithubDependencies(vcs.name, vcs.version, bomPath, dependency);
    }

    /** Editable dependencies ("-e git+<repo>"): fetch each checkout into the editable packages folder. */
    private void cloneEditableRepositories(List<String[]> repositories, String bomPath) {
        if (repositories.isEmpty()) return;
        if (tempDirEditablePackages == null) {
            tempDirEditablePackages = FilesUtils.createTmpFolder(false, TempFolders.UNIQUE_PYTHON_TEMP_FOLDER);
        }
        NoExecPipResolution git = newNoExecResolution(bomPath);
        for (String[] repository : repositories) {
            File target = new File(tempDirEditablePackages,
                    "editable-" + editableCounter.incrementAndGet());
            if (!git.fetchGitSources(repository[0], repository[1], target, new File(tempDirVirtualEnv)))
                // The URL may carry embedded credentials - never log the raw remote.
                logger.warn("Could not fetch editable repository {}",
                        repository[0].replaceFirst("^([a-zA-Z][a-zA-Z0-9+.-]*://)[^/@]*@", "$1***@"));
        }
    }

    /** Reports the dependencies that could only be partially resolved. */
    private void reportResolutionWarnings(String bomPath, List<String> warnings) {
        // Logs the warnings one per line and reports them once at WARN as FALLBACK_USED; an empty
        // list reports nothing.
        if (warnings.isEmpty()) return;
        logger.warn("{}: {} dependencies could only be partially resolved without executing code:{}{}",
                bomPath, warnings.size(),
                System.lineSeparator(), String.join(System.lineSeparator(), warnings));
        scaRes.addProjRes(bomPath, "pip", LevelEnum.WARN, ResTypeEnum.FALLBACK_USED,
                "Some dependencies of *" + bomPath + "* could only be partially resolved without executing code:<br>"
                        + String.join("<br>", warnings), true);
    }

    /**
     * Requirements that were not read are absent from the graph, together
     * with their dependencies, so they are reported as errors.
     */
    private void reportSkippedRequirements(String bomPath, Collection<String> skipped) {
        if (skipped.isEmpty()) return;
        String message = "Requirements of *" + bomPath + "* were not read, so dependencies may be missing "
                + "(includes are read only inside the scanned repository, within size limits):<br>"
                + String.join("<br>", skipped);
        logger.error(message);
        scaRes.addProjRes(bomPath, "pip", LevelEnum.ERROR, ResTypeEnum.FILE_PARSING, message, true);
    }

    private void resolutionFailedHandler(String bomPath, String failure, boolean manifestFailure) {
        // The result entry carries the failure text, while failErrorLevelHandler receives only the
        // generic message with debug hints. manifestFailure raises the entry from INFO to ERROR.
        String errorMsg = "Failed to resolve python dependencies of " + bomPath;
        logger.warn("{}: {}", errorMsg, failure);
        scaRes.addProjRes(bomPath, "pip", manifestFailure ? LevelEnum.ERROR : LevelEnum.INFO,
                ResTypeEnum.CMD_EXECUTE, errorMsg + "<br>" + failure);
        failErrorLevelHandler.handleFailErrorLevel(errorMsg
                        + ", To see the full error, re-run the resolver with these parameters in the config file: "
                        + "log.level=debug, printCliErrors=true",
                logger, "error", isImpactAnalysisEnabled);
    }

	/**
	 * Without script execution, the installed packages are those the
	 * resolution laid out; otherwise they come from the installed environment.
	 */
	@Override
	protected List<String> listInstalledPackages(boolean appendFailure) {
		// Returns a copy, so callers cannot change the lines gathered across all manifests;
		// appendFailure matters only on the install-based path.
		return ignoreScripts ? new ArrayList<>(installedPackageLines)
				: super.listInstalledPackages(appendFailure);
	}

	/* --- Reachability analysis: the sources of the installed packages --- */

	@Override
	public Set<String> getEuaExtensions() {
		// Only .py sources are part of the analysis.
		return Collections.singleton(".py");
	}

	@Override
	public boolean checkEuaPreConditionFailures() {
		// Always false: no precondition is checked before the Python analysis.
		return false;
	}

	@Override
	public ViaLanguage euaLanguage() {
		return ViaLanguage.PYTHON;
	}
}
