/*
 * Maps installed Python dependency modules to paths keyed by dependency SHA1. It then runs an
 * external Python exporter over the project to produce per-file import data, and checks that each
 * vulnerable element named for a dependency can be found in that dependency's source files.
 * resolveElements is the hub: it sets the parser folder and imports JSON path that parseSourceFile
 * later reads, and writes the module-to-path JSON the exporter consumes. It finishes by locating
 * each element and passing located path@@@&&&inner%%%name strings to
 * AnalysisUtils.replaceVulnerableElements. Elements that cannot be located are logged, counted and
 * kept as bad elements, and a graph section merges project-to-dependency node sets into clusters
 * per element and SHA1.
 */
package unnamed;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARType;

import lorlerix.analysis.utils.LoggerQueueSingleton;
import lorlerix.analysis.utils.MessageCode;
import lorlerix.analysis.vulnerabilities.BadElement;
import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerableElement;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import lorlerix.via.api.vulnerability.mapping.VulnerableElement;
import lorlerix.via.api.vulnerability.update.GlobalVulnerabilityAnalysisResult;

import via.ProcessRunner;

@SuppressWarnings("UnstableApiUsage")
public class PythonDependencyAnalyzer extends VulnerabilityAnalysis {
	/**
	 * Leading alias segments, compared in lower case, that findElementFile drops before retrying a
	 * lookup, so an alias such as src.pkg.mod is retried as pkg.mod.
	 */
	private static final List<String> sourceDirNames;
	private final LoggerQueueSingleton logger = LoggerQueueSingleton.getInstance();
	/**
	 * Module name to absolute install path for every dependency; rebuilt on each resolveElements
	 * call and written to sitePackagesFile for the exporter.
	 */
	private Map<String, String> modulePaths;
	/**
	 * Path of site_packages.json in the out folder beside the parser output folder; set in
	 * resolveElements before the exporter runs.
	 */
	private String sitePackagesFile;

	static {
		sourceDirNames = Lists.newArrayList("src", "lib");
	}


	/**
	 * Wires the Python signature analysis and the shared Python representation parser, then gives
	 * that parser the interpreter and pip commands. The casts require the parser instance returned
	 * for Python to be a PythonRepresentationParser.
	 */
	public PythonDependencyAnalyzer(LanguageAnalysisConfig languageConfig, AnalysisConfig analysisConfig) {
		super(languageConfig, analysisConfig);
		elementAnalyzer = new PythonSignatureAnalysis();
		final RepresentationParser parser = RepresentationParser.getInstance(Language.Python);
		representationParser = parser;
		((PythonRepresentationParser) parser).pythonExe = pythonPath();
		((PythonRepresentationParser) parser).pipPath = pipPath();
	}

	private static String pythonCommand() {
		return AnalysisUtils.selectForPlatform("python", "python3");
	}

	private String pythonPath() {
		// The python.path setting wins; otherwise the platform default from pythonCommand is used.
		return config.getSetting("python.path").orElse(pythonCommand());
	}

	private String pipPath() {
		// Same lookup as pythonPath, for the python.pipPath setting and the platform pip command.
		return config.getSetting("python.pipPath").orElse(pipCommand());
	}

	private static String pipCommand() {
		return AnalysisUtils.selectForPlatform("pip", "pip3");
	}

	/*---------------------------* Dependency Analysis *---------------------------*/

	//Modules Map to path.
	@Override
	protected final Map<Path, String> mapModulesToPaths(Collection<DependencyInfo> deps){
		// Maps each module directory to the SHA1 of the dependency that owns it. Modules with
		// blank paths are skipped, and if two modules resolve to the same path the later SHA1
		// overwrites the earlier one.
		Map<Path, String> modulesToPath = new HashMap<>();
		deps.stream().forEach(d -> {
			d.getDependencyModulesToPaths().entrySet().forEach(m -> {
				if (StringUtils.isNotBlank(m.getValue())) {
					// For dotted module labels, the root package name is removed from the end of the
					// tool path and the dotted label is appended as directories.
					if (m.getKey().contains(".")) {
						// Example: key foo.bar with tool path /site/foo gives root foo, the
						// absolute path trimmed to /site/, and /site/foo/bar as the stored path.
						// If the tool path does not end with the root name, nothing is trimmed and
						// foo/bar is appended under the full path.
						String rootModule = m.getKey().split("\\.")[0];
						Path toolPath = Paths.get(m.getValue());
						Path libPath = Paths.get(StringUtils.removeEnd(toolPath.toAbsolutePath().toFile().toString(),
								rootModule), m.getKey().replace(".", File.separator));
						modulesToPath.put(libPath, d.getSha1());
						// Returns from this lambda only, skipping the plain-path put below for
						// this module.
						return;
					}
					Path modulePath = Paths.get(m.getValue()).toAbsolutePath();
					modulesToPath.put(modulePath, d.getSha1());
				}
			});
		});
		return modulesToPath;
	}

	private static String artifactLabel(DependencyInfo d) {
		// Labels log messages with the first module name of the dependency, falling back to its
		// artifact id when it has no modules; which key comes first depends on the map's iteration
		// order.
		if (d.getDependencyModulesToPaths().size() > 0) {
			return d.getDependencyModulesToPaths().keySet().iterator().next();
		}
		return d.getEuaArtifactId();
	}

	@Override
	protected final String getArchiveTypeName() {
		return "pip-requirements";
	}

	protected final boolean isRecursive() {
		return false;
	}

	@Override
	protected final boolean isDependencyIncluded(AnalysisVulnerabilityElements vulnerabilityElements, String sha1,
										  DependencyInfo d, boolean debug) {
		// The inclusion decision comes from the base class alone; the loop below only prunes
		// modules without a path from the dependency, so any later read of its module map no
		// longer sees them.
		boolean include = super.isDependencyIncluded(vulnerabilityElements, sha1, d, debug);
		List<String> toRemove = new LinkedList<>();
		if (!d.getDependencyModulesToPaths().isEmpty()) {
			for (Map.Entry<String, String> entry : d.getDependencyModulesToPaths().entrySet()) {
				if (StringUtils.isBlank(entry.getValue())) {
					// Keys are collected here and removed after the loop, since removing from the
					// map while iterating its entry set would break the iteration.
					toRemove.add(entry.getKey());
					logger.error(MessageCode.EUA010, "(artifactId:" + artifactLabel(d) + ", module: " + entry.getKey() +
							")", d.getSha1());
				}
			}
			//remove relevant module from the modulesMap of the relevant artifactId.
			toRemove.forEach(k -> d.getDependencyModulesToPaths().remove(k));
		}
		return include;
	}

	@Override
	protected final Path getParentDirectory(Path configFile) {
		return configFile.toFile().getParentFile().toPath();
	}


	protected final String getElementDelimiter() {
		// Separator between a source path and the rest of an element string, as in
		// path@@@&&&inner%%%name built by locateElementSource; retainElementsInFiles and
		// toSourcePath split on the same literal.
		return "@@@";
	}

	@Override
	protected final void runCallGraphAnalysis(Collection<DependencyInfo> dependencies, Path location,
										AnalysisVulnerabilityElements vulnerabilityElements,
										GlobalVulnerabilityAnalysisResult report) {
	}


	@Override
	public final boolean isScannable(File file) {
		// True for names ending in requirements.txt or setup.py, for directories, for anything
		// isArchive accepts, and when an entry named .py exists under the given path.
		return (file.getName().endsWith("requirements.txt") || file.getName().endsWith("setup.py") ||
				file.isDirectory()) || isArchive(file) ||
				Paths.get(file.getPath(), ".py").toFile().exists();
	}

	@SneakyThrows
	@Override
	public final Map<ModuleNode, Set<String>> resolveElements(List<DependencyInfo> deps,
														 AnalysisVulnerabilityElements vulnerabilityElements, String depPath,
														 File parserOutputFolder, DotFiles imports, Map<Path, String> modulesToSha1) {
		String python = "python";
		Predicate<String> parserFilter = s -> s.contains("python_parser");
		// Extracts the bundled parser resources. In development the parser lives in a
		// python_parser subfolder of the extracted folder, otherwise in the folder itself;
		// parserPath and arParserPath must be set here before parseSourceFile runs during
		// verifySourceLocations.
		Path parserFolder = resourceExtractor.extractResources(config.resourcesRoot, logger, Language.Python.toString(),
				"python", "../python/python", parserFilter);
		parserPath = Environment.isDevelopment() ? parserFolder.resolve("python_parser") : parserFolder;
		arParserPath = parserPath;
		// The out folder is a sibling of the parser output folder; canonicalising resolves the ..
		// so the paths handed to scripts are plain absolute paths.
		File out = new File(Paths.get(parserOutputFolder.getCanonicalPath(), "../out").toFile().getCanonicalPath());
		String resultsDir = parserOutputFolder.getCanonicalPath();
		parserOutputFolder.mkdirs();	//NB: Note that this line makes a change to the file system.

		// When activateVenv is set, the parser folder's install script runs first with the
		// interpreter and pip commands. On Windows install.bat is given by absolute path;
		// elsewhere install.sh is named relatively, alongside the parser folder passed to the
		// runner.
		if (activateVenv) {
			String[] installArgs;
			String parser = parserPath.toString();
			String pythonPath = pythonPath();
			String pipPath = pipPath();
			if (AnalysisUtils.isWindows()) {
				installArgs = new String[]{Paths.get(parser, "install.bat").toFile().getCanonicalPath(), pythonPath,
						pipPath};
			} else {
				installArgs = new String[]{"sh", "install.sh", pythonPath, pipPath};
			}
			LoggerQueueSingleton.getInstance().log("Activate venv: " + parser + " " + Arrays.toString(installArgs));
			ProcessRunner r = new ProcessRunner(parser, installArgs);
			r.run();
		}
		// imports.json sits in a data folder next to out, and importsJsonPath is later read by
		// parseSourceFile.
		sitePackagesFile = Paths.get(out.getCanonicalPath(), "site_packages.json").toString();
		importsJsonPath = Paths.get(out.getCanonicalPath(), "../data/imports.json").toString();
		// Rebuilt from scratch so modules from an earlier call do not carry over; a module name
		// present in several dependencies keeps the last path seen.
		modulePaths = new HashMap<>();
		deps.forEach(d -> d.getDependencyModulesToPaths().forEach((key, value) -> modulePaths.put(key,
				new File(value).getAbsolutePath())));
		// Written before the exporter runs, since the exporter is handed this file with -s.
		try (Writer writer = new FileWriter(sitePackagesFile)) {
			Gson gson = new GsonBuilder().setPrettyPrinting().create();
			gson.toJson(modulePaths, writer);
		}
		// the application's folder: the folder given, else the folder of its file
		String projectDir = (new File(depPath).isDirectory() ? new File(depPath) : new File(depPath).getParentFile()).getCanonicalPath();
		// Quoted form used in the shell script line; the Windows branch passes the same values as
		// separate arguments instead.
		String parserArgs = " -d \"" + projectDir + "\"" +
				" -e \"" + resultsDir + "\"" +
				" -s \"" + sitePackagesFile + "\"";
		String[] args;
		String exporterScript = Paths.get(parserPath.toString(), "sources", "imprecise_analysis", "DotsExporter.py")
				.toFile().getCanonicalPath();
		if (AnalysisUtils.isWindows()) {
			// Windows chains venv activation, the PYTHONPATH setting and the exporter with &&
			// tokens.
			String venvPath = Paths.get(parserPath.toString(), "venv/Scripts/activate.bat").toString();
			// One argument per path, so that paths containing spaces stay whole.
			args = new String[]{venvPath, "&&", "set", "PYTHONPATH=" + parserPath, "&&", python, exporterScript,
					"-d", projectDir, "-e", resultsDir, "-s", sitePackagesFile};
		} else {
			// Elsewhere the same steps are written to run_exporter.sh in the parser folder,
			// replacing any earlier copy, and the script is run with sh; the venv activation path
			// in it is relative to the shell's working directory.
			String cmdString = "export PYTHONPATH=\"" + parserPath + "\" && " + python + " \"" + exporterScript + "\"" + parserArgs;
			String[] scriptLines = {"#!/bin/bash", ". ./venv/bin/activate", cmdString};
			Path script = Paths.get(parserPath.toString(), "run_exporter.sh");
			Files.write(script, Arrays.asList(scriptLines), StandardCharsets.UTF_8);
			args = new String[]{"sh", Paths.get(script.toString()).toFile().getCanonicalPath()};
		}
		logger.log("Dot Exporter: executing in " + parserPath + "  Args= " + String.join(" ", args));

		ProcessRunner runner = new ProcessRunner(parserPath.toString(), args);
		int dotsExportStatus = runner.run();
		String pyOutput = runner.output;
		// Exit status 2 marks an application file problem and 3 a dependency file problem, each
		// logged with its own message code. Status 3 then continues with whatever the exporter
		// produced, while 2 and any other non-zero status throw with the process output. Example:
		// status 1 skips the logging and throws; status 3 logs EUA275 and goes on.
		if (dotsExportStatus != 0) {
			if (dotsExportStatus == 2 || dotsExportStatus == 3) {
				//get an error code to inform the user to check his files for a syntax error or not found
				MessageCode messageCode;
				String fileType;
				if (dotsExportStatus == 2) {
					fileType = "application";
					messageCode = MessageCode.EUA270;
				} else {
					fileType = "dependency";
					messageCode = MessageCode.EUA275;
				}
				String errmsg = String.format("File not found / Syntax error in %s file", fileType);
				logger.error(messageCode, "", errmsg);
			}
			if (dotsExportStatus != 3) {
				String message = String.format("Failed while extracting dots from project files.%n " +
						"process exit-code: %d%n process err output: %s", dotsExportStatus, pyOutput);
				throw new RuntimeException(message);
			}
		}
		if (!Strings.isNullOrEmpty(pyOutput)) {
			LoggerQueueSingleton.getInstance().log("Dot Exporter: " + pyOutput);
		}
		logger.log("Dot Exporter: dots in folder " + parserOutputFolder.getCanonicalPath() + " : " +
				parserOutputFolder.listFiles().length);
		// Import data is mapped onto modules first; verifySourceLocations then uses the same
		// path-to-SHA1 map to locate each vulnerable element, parsing files with the parser paths
		// set above.
		Map<ModuleNode, Set<String>> dots = collectVulnerabilities(imports, config.dotsFolderPath(), modulesToSha1);
		verifySourceLocations(vulnerabilityElements, modulesToSha1);
		return dots;
	}

	@Override
	protected final Set<String> flattenValues(Map<ModuleNode, Set<String>> dots) {
		// Each module contributes the files found by resolveSourceFiles; duplicates across modules
		// collapse in the set.
		Set<String> filenames = new HashSet<>();
		for (ModuleNode dep : dots.keySet()) {
			filenames.addAll(resolveSourceFiles(dep, dots.get(dep)));
		}
		return filenames;
	}

	private static Set<String> resolveSourceFiles(ModuleNode dep, Set<String> relativePaths) {
		// A module that is a single .py file contributes only itself, whatever its relative paths;
		// a package directory contributes each relative path that resolveFile matches to an
		// existing file, and unmatched paths are dropped.
		Set<String> sourcePaths = new HashSet<>();
		if (dep.getPath().toString().endsWith(".py")) {
			sourcePaths.add(dep.getPath().toString());
		} else {
			Path base = dep.getPath();
			File res;
			for (String path : relativePaths) {
				res = resolveFile(base, path);
				if (res.exists()) {
					sourcePaths.add(res.toString());
				}
			}
		}
		return sourcePaths;
	}

	private static File resolveFile(Path base, String path) {
		// Tries the path as given, then drops leading segments one at a time and appends the rest
		// to base. Example: base /site/pkg and path a/pkg/mod.py try /site/pkg/a/pkg/mod.py,
		// /site/pkg/pkg/mod.py, then /site/pkg/mod.py. If nothing exists, the original missing
		// file is returned and the caller's exists check filters it.
		File res = new File(path);
		if (!res.exists()) {
			// The separator is escaped so that a backslash separator is taken literally by the
			// regex split.
			String[] split = path.split("\\" + File.separator);
			for (int i = 0; i < split.length; i++) {
				String part = StringUtils.join(split, File.separator, i, split.length);
				File candidate = new File(base.toString() + File.separator + part);
				if (candidate.exists()) {
					return candidate;
				}
			}
		}
		return res;
	}

	public final int getOrder() {
		return 5;
	}

	public final boolean requiresProjectFile() {
		return false;
	}

	@Override
	public final boolean isArchive(File file) {
		try {
			// Only existing directories and .py files count; any exception from the file checks is
			// treated as not an archive.
			return file.exists() && (file.isDirectory() || file.getName().endsWith(".py"));
		} catch (Exception ignored) {
		}
		return false;
	}

	/*---------------------------* Import Analysis *---------------------------*/

	@Override
	public final Map<ModuleNode, Set<String>> collectVulnerabilities(DotFiles importsPerFile,
														  String dependencySourcePath, Map<Path, String> modulesToSha1) {
		return PathIndex.applyPathMapping(dependencySourcePath, importsPerFile, modulesToSha1);
	}

	@Override
	protected final AnalysisVulnerabilityElements filterElements(Collection<DependencyInfo> dependencies,
																 AnalysisVulnerabilityElements elementsPerSha1, Set<String> referencedElements,
																 Set<String> referencedLibraryModules) {
		// Referenced element names play no part here; filtering uses only the referenced library
		// modules, compared as file names.
		return retainLocatedElements(elementsPerSha1, referencedLibraryModules, dependencies);
	}

	public final AnalysisVulnerabilityElements filterElementsByNames(Collection<DependencyInfo> deps,
																	 AnalysisVulnerabilityElements allLibraryElements, Collection<String> whiteListedFiles) {
		return retainLocatedElements(allLibraryElements, whiteListedFiles, deps);
	}

	private AnalysisVulnerabilityElements retainLocatedElements(AnalysisVulnerabilityElements allLibraryElements,
																Collection<String> whiteListedFiles, Collection<DependencyInfo> dependencies) {
		// Builds a new result keyed like the input. Libraries whose SHA1 is not among the given
		// dependencies are skipped, and each remaining one is cut down to elements whose file part
		// is in whiteListedFiles. A library left with no elements is dropped, so a SHA1 appears
		// only when at least one element survives.
		Map<String, DependencyInfo> sha1ToDep = utils.indexBySha1(dependencies);
		AnalysisVulnerabilityElements elementsReferencedInWhiteListedFiles = new AnalysisVulnerabilityElements();
		for (String sha1 : allLibraryElements.getSha1ToElements().keySet()) {
			for (AnalysisLibVulnerableElement elemWithSha1 : allLibraryElements.getSha1ToElements().get(sha1)) {
				if (!sha1ToDep.containsKey(elemWithSha1.getSha1())) {
					continue;
				}
				AnalysisLibVulnerableElement retainedElems = retainElementsInFiles(elemWithSha1, whiteListedFiles);
				if (retainedElems.getElements().size() > 0) {
					if (!elementsReferencedInWhiteListedFiles.getSha1ToElements().containsKey(sha1)) {
						elementsReferencedInWhiteListedFiles.getSha1ToElements().put(sha1, new HashSet<>());
					}
					elementsReferencedInWhiteListedFiles.getSha1ToElements().get(sha1).add(retainedElems);
				}
			}
		}
		return elementsReferencedInWhiteListedFiles;
	}

	private static AnalysisLibVulnerableElement retainElementsInFiles(AnalysisLibVulnerableElement elemWithSha1,
																	  Collection<String> validFileNames) {
		// The copy carries the SHA1, artifact, version and vulnerability but starts with no
		// elements. Each element is compared by the text before its first @@@, so x/mod.py@@@f is
		// kept when x/mod.py is listed; an element without @@@ is compared whole.
		AnalysisLibVulnerableElement retainedElems = new AnalysisLibVulnerableElement(elemWithSha1.getSha1(),
				elemWithSha1.getArtifactId(), elemWithSha1.getArtifactVersion());
		retainedElems.setVulnerabilityAndCheckAllowList(elemWithSha1.getVulnerability());
		for (VulnerableElement el : elemWithSha1.getElements()) {
			String cleanElement = el.getElement();
			if (cleanElement.contains("@@@")) {
				cleanElement = cleanElement.split("@@@")[0];
			}
			if (validFileNames.contains(cleanElement)) {
				retainedElems.addElement(el);
			}
		}
		return retainedElems;
	}


	protected final String stripElementSuffix(String sourceModule) {
		// Cuts at the first delimiter: pkg/mod.py@@@&&&f%%%pkg/mod becomes pkg/mod.py, and text
		// without the delimiter is returned unchanged.
		if (sourceModule.contains(getElementDelimiter())) {
			sourceModule = sourceModule.substring(0, sourceModule.indexOf(getElementDelimiter()));
		}
		return sourceModule;
	}

	protected final SuffixMatcher<String> createSuffixMatcher() {
		// Lookups go through moduleIndex, and the predicate accepts a pair when its second string
		// ends with its first.
		SuffixMatcher<String> patternBasedMatcher = new SuffixMatcher<>(moduleIndex::get);
		patternBasedMatcher.matchPredicate = (a, b) -> b.endsWith(a);
		return patternBasedMatcher;
	}

	/**
	 * For each element of the {@code elementsPerSha1} object, ping the {@code idRepresentationMap}'s keyset to collect
	 * all entries that are associated with the given sha1 (key).
	 *
	 * @param elementsPerSha1 - map of cves per sha1
	 * @param idRepresentationMap - map of files and their representation (sha1 or file name)
	 */
	private void verifySourceLocations(AnalysisVulnerabilityElements elementsPerSha1,
									   Map<Path, String> idRepresentationMap) {
		// For each vulnerable library, its files are the map keys whose SHA1 matches, ignoring
		// case. With no such file the library is logged and given FAILURE status and none of its
		// elements are searched; otherwise every element is looked up in every matching file.
		for (Collection<AnalysisLibVulnerableElement> analysisElements : elementsPerSha1.getSha1ToElements().values()) {
			for (AnalysisLibVulnerableElement analysisElement : analysisElements) {
				// idRepresentationMap represents a map where the key is a path and the value is the sha1.
				Set<Path> affectedFiles = new HashSet<>();
				String elementSha1 = analysisElement.getSha1();
				for (Map.Entry<Path, String> entry : idRepresentationMap.entrySet()) {
					if (entry.getValue().equalsIgnoreCase(elementSha1)) {
						affectedFiles.add(entry.getKey());
					}
				}
				if (affectedFiles.isEmpty()) {
					String cve = analysisElement.getVulnerability();
					String logMessage = MessageCode.EUA010 + ": " + elementSha1 + ":" + cve;
					logger.log(logMessage);
					VulnerabilityReporter.putStatus(elementSha1, VulnerabilityAnalysisResult.Status.FAILURE, cve,
							getVulnerableElementStatuses());
					String errorMessage = "Failed to locate library source files for elements of "
							+ cve + ". Artifact: " + analysisElement.getArtifactId() +
							", Artifact SHA1: " + elementSha1;
					logger.error(errorMessage);
				}
				if (!affectedFiles.isEmpty()) {
					for (VulnerableElement vulnerableElement : analysisElement.getElements()) {
						locateElementSource(analysisElement, analysisElement.getSha1(), affectedFiles, vulnerableElement);
					}
				}
			}
		}
	}

	private void locateElementSource(AnalysisLibVulnerableElement analysisElement, String sha1, Set<Path> broadDepFiles,
									 VulnerableElement vulnerableElement) {
		// Each dependency file is searched in turn. Every hit adds a pair of the alias and its
		// located string and puts the file part before @@@ into sourceFiles; the collected pairs
		// are passed to replaceVulnerableElements after each file, including files with no hit.
		boolean found = false;
		Set<Pair<String,String>> elementMappedToSourcePath = new HashSet<>();
		String cveAlias = vulnerableElement.getElement();
		ElementReference ref;
		for (Path depPath : broadDepFiles) {
			ref = findElementFile(depPath, cveAlias);
			if (ref.found) {
				// Example: path /site/pkg/mod.py, inner path meth###Cls and name pkg/mod give
				// /site/pkg/mod.py@@@&&&meth###Cls%%%pkg/mod.
				String vulnerableElSources = ref.path + getElementDelimiter();
				//if it is a part of a file
				if (ref.innerFound) {
					vulnerableElSources += "&&&" + ref.innerPath;
				}
				vulnerableElSources += "%%%" + ref.elementName;
				elementMappedToSourcePath.add(new Pair<>(cveAlias, vulnerableElSources));
				String addSource = vulnerableElSources.substring(0, vulnerableElSources.indexOf(getElementDelimiter()));
				sourceFiles.add(new File(addSource));
			}
			AnalysisUtils.replaceVulnerableElements(analysisElement, elementMappedToSourcePath);
			//even if the file was found we haven't found an inner function if there is an inner path.
			if (ref.found &&
					(StringUtils.isBlank(ref.innerPath) || ref.innerFound)) {
				found = true;
			}
		}
		// Not found means no file gave both a hit and, where an inner path was asked for, the
		// inner member. The lookup is repeated on the first file only to obtain its syntax-error
		// and parse-failure flags and error message for the bad element and the log; the caller
		// passes this method only non-empty file sets.
		if (!found) {
			String cve = analysisElement.getVulnerability();
			scanMetrics.recordElement(getVulnerableElementStatuses(), analysisElement);

			ref = findElementFile(broadDepFiles.iterator().next(), cveAlias);
			BadElement badElement = new BadElement(vulnerableElement, analysisElement.getArtifactId(),
					analysisElement.getVulnerability(), analysisElement.getSha1(), ref.syntaxError, ref.parseFailed);
			badElements.add(badElement);
			String errorOutput;
			String pathsString = broadDepFiles.stream()
					.map(Path::toString)
					.collect(Collectors.joining("; "));
			if (ref.errorMessage != null) {
				errorOutput = String.format("Couldn't find element %s of %s in its library source files [sha1: %s, " +
								"library source files: %s] due to error in %s",
						vulnerableElement.getElement(), cve, sha1, pathsString, ref.errorMessage);
			} else {
				errorOutput = String.format("Couldn't find element %s of %s in its library source files [sha1: %s, " +
								"library source files: %s]", vulnerableElement.getElement(), cve,
						sha1, pathsString);
			}
			logger.error(MessageCode.EUA280, analysisElement.getEua280Format(), errorOutput);
		}
	}

	private ElementReference findElementFile(Path depPath, String cveAlias) {
		ElementReference elementReference = locateSourceFile(cveAlias, depPath);
		// if not found, retry without a leading source directory (src/lib) and then without a leading package
		// that the dependency path already ends with.
		if (!elementReference.found && StringUtils.isNotBlank(cveAlias)) {
			// Example: alias src.pkg.mod under /site/pkg fails as given, is retried as pkg.mod
			// because src is a source directory name, and if that fails, stripPackagePrefix sees
			// that /site/pkg ends with pkg and retries mod, reporting the element name as pkg/mod.
			String[] cveAliasParts = splitQualifiedName(cveAlias);
			String baseDirName = cveAliasParts[0];
			if (sourceDirNames.contains(baseDirName.toLowerCase())) {
				cveAlias = cveAliasParts[1];
				elementReference = locateSourceFile(cveAlias, depPath);
			}
			if (!elementReference.found) {
				String strippedAlias = stripPackagePrefix(cveAlias, depPath);
				if (!Strings.isNullOrEmpty(strippedAlias)) {
					elementReference = locateSourceFile(strippedAlias, depPath);
					// The element name is set even when the stripped lookup also fails.
					elementReference.elementName = toFilePath(cveAlias);
				}
			}
		}
		return elementReference;
	}

	private static String[] splitQualifiedName(String cveAlias) {
		// Splits at the first dot only: a.b.c gives a and b.c, and a name without dots gives one
		// part.
		return cveAlias.split("\\.", 2);
	}

	private static String stripPackagePrefix(String cveAlias, Path depPath) {
		// Returns the alias minus its first segment only when the dependency path string ends with
		// that segment, else an empty string, which findElementFile treats as no retry. The check
		// is a plain string suffix test, so /site/mypkg also matches pkg.
		String baseDirName;
		String[] cveAliasParts = splitQualifiedName(cveAlias);
		if (cveAliasParts.length == 2) {
			baseDirName = cveAliasParts[0];
			if (depPath.toString().endsWith(baseDirName)) {
				return cveAliasParts[1];
			}
		}
		return "";
	}

	protected final Set<String> getExpectedFileNames(AnalysisLibVulnerableElement vulnModuleElements) {
		// Each element yields its module path plus .py; elements for which toSourcePath finds no
		// path matching the source file give null and are skipped.
		Set<String> res = new HashSet<>();
		for (VulnerableElement ve : vulnModuleElements.getElements()) {
			String path = toSourcePath(ve);
			if (path != null) {
				res.add(path + ".py");
			}
		}
		return res;
	}

	private static String toSourcePath(VulnerableElement vulnElem) {
		// Takes the source file from before the last @@@ and the module path from after the last
		// %%%. With a source file, the module path loses its last segment until the file name ends
		// with it plus .py. Example: /site/pkg/mod.py@@@%%%pkg/mod/Cls gives pkg/mod after one
		// step; if nothing matches, getParent eventually yields null, which is returned.
		String element = vulnElem.getElement();
		String sig = null;
		if (element.contains("@@@")) {
			sig = element.substring(0, element.lastIndexOf("@@@"));
		}
		if (element.contains("%%%")) {
			String[] splits = element.split("%%%");
			if (splits.length > 0) {
				element = splits[splits.length - 1];
			}
		}
		//match source path and name which may only be partially qualified in the alias
		if (StringUtils.isNotBlank(sig)) {
			while (StringUtils.isNotBlank(element) && !sig.endsWith(element + ".py")) {
				// there may be a mismatch between dependency path and alias in which case we need to truncate
				// top-level packages in alias.
				element = new File(element).getParent();
			}
		}
		return element;
	}

	private ElementReference locateSourceFile(String element, Path installDir) {
		// Converts the dotted element to a relative path and walks it upward: each step tries
		// installDir/path.py and, on failure, moves the last segment onto the inner-path builder.
		// Example: pkg.mod.Cls.meth tries pkg/mod/Cls/meth.py and pkg/mod/Cls.py, then parses
		// pkg/mod.py, leaving inner path meth###Cls, which is reversed to walk Cls then meth
		// inside the parsed file.
		ElementReference ref = new ElementReference();
		StringBuilder sb = initPathBuilder(element);
		String basePath = toFilePath(element);
		Optional<ARFile> codeElement = Optional.empty();
		//Go stepwise up the import path saving popped subpath to sb and leaving basePath till codeElement is found
		ref.path = basePath;
		// The loop ends when a file parses or when one path segment is left; a file that exists
		// but fails to parse does not stop the walk.
		while (!codeElement.isPresent()) {
			//resolve source-path first using the installation-path and path up to the element found till now.
			Path sourcePath = resolveSourcePath(installDir, ref.path);
			//parse the file only if exists.
			if (Files.exists(sourcePath)) {
				ref.path = sourcePath.toString();
				codeElement = parseSourceFile(ref);
			}
			//if the file exists and was successfully parsed.
			if (codeElement.isPresent()) {
				ref.found = true;
				ref.elementName = basePath;
				continue;
			}
			if (isSingleSegment(basePath)) {
				break;
			}
			sb.append("###").append(getLastSegment(basePath));
			basePath = getParentPath(basePath);
			ref.path = basePath;
		}
		// An inner path is recorded even when no file was found; innerFound is set only when a
		// file parsed.
		if (sb.toString().contains("###")) {
			ref.innerPath = buildPathSuffix(sb);
		}
		// With no inner path innerFound is false, and locateElementSource then accepts the hit
		// because the inner path is blank.
		codeElement.ifPresent(codeElem -> {
			if (ref.innerPath != null) {
				//if an inner path is found iterate over it to find the inner method.
				String[] allPaths = ref.innerPath.split("###");
				ArrayUtils.reverse(allPaths);
				boolean found = true;
				ARType type = codeElem;
				for (String path : allPaths) {
					type = type.getAccessibleType(path);
					// we didnt find the inner function yet.
					if (type == null) {
						found = false;
						break;
					}
				}
				ref.innerFound = found;
			} else {
				ref.innerFound = false;
			}
		});
		return ref;
	}

	private static StringBuilder initPathBuilder(String element) {
		// A colon marks a member inside a file: pkg.mod:Cls starts the builder with ###Cls while
		// toFilePath keeps pkg.mod. With several colons only the second part is used.
		StringBuilder sb = new StringBuilder();
		if (element.contains(":")) {
			String[] splits = element.split(":");
			if (splits.length > 1) {
				//there is a path that may be necessary inside a file.
				element = splits[1];
				sb = new StringBuilder("###" + element);
			}
		}
		return sb;
	}

	private static String buildPathSuffix(StringBuilder sb) {
		//find the inner function
		return sb.toString().replaceFirst("###", "");
	}

	private static String getParentPath(String basePath) {
		// Callers check isSingleSegment first, since a path without a separator would give
		// lastIndexOf -1 and make this substring call throw.
		return basePath.substring(0, basePath.lastIndexOf(File.separator));
	}

	private static String getLastSegment(String basePath) {
		return basePath.substring(basePath.lastIndexOf(File.separator) + 1);
	}


	private static boolean isSingleSegment(String basePath) {
		if (!basePath.contains(File.separator)) {
			return true;
		}
		return false;
	}

	private Optional<ARFile> parseSourceFile(ElementReference ref) {
		// Relies on the imports JSON path and parser folder set by resolveElements. A syntax error
		// sets syntaxError and logs EUA275, any other exception sets parseFailed; both record an
		// error message and return empty so locateSourceFile keeps walking up.
		Optional<ARFile> codeElem = Optional.empty();
		try {
			RepresentationParser parser = RepresentationParser.getInstance(Language.Python);
			return Optional.of(parser.parseFile(ref.path, importsJsonPath, arParserPath.toFile()));
		} catch (SyntaxErrorException tce) {
			String errorPath = tce.getMessage();
			ref.errorMessage = tce.getCause().toString();
			ref.syntaxError = true;
			logger.error(MessageCode.EUA275, "", String.format("Syntax error in file %s", errorPath));
		} catch (Exception e) {
			ref.parseFailed = true;
			// An exception without a cause stands for itself.
			String cause = String.valueOf(e.getCause() != null ? e.getCause() : e);
			ref.errorMessage = cause;
			logger.error("File parse failed. Cause:" + "\n" + cause);
		}
		return codeElem;
	}

	private static String toFilePath(String expression) {
		// Drops everything from the first colon and turns dots into separators: pkg.mod:Cls
		// becomes pkg/mod on Unix.
		if (expression.contains(":")) {
			expression = expression.split(":")[0];
		}
		return expression.replace(".", File.separator);
	}

	private static Path resolveSourcePath(Path installPath, String path) {
		// When the dependency path is itself a file, that file is returned for every step, so the
		// first attempt in locateSourceFile parses it whatever the element path.
		if (installPath.toFile().isFile()) {
			return installPath;
		}
		return Paths.get(installPath.toString(), path + ".py");
	}

	@Override
	protected final Pair<GlobalVulnerabilityAnalysisResult, Boolean> analyzeElement(
			AnalysisLibVulnerableElement library, int size, float current, String entry) {
		// reset() runs before every delegation to the signature analysis.
		reset();
		return elementAnalyzer.analyzeElement(library, size, current, entry);
	}

	/*----------------------------* Broad Dependency Analysis *----------------------------*/

	public final void clusterDependencies(List<String> orderedUrls, Map<String, Set<String>> graph,
										  Set<String> downloadableDeps, Set<Set<String>> separation,
										  Set<String> stubFiles) {
		// The last URL is the project node. Nodes reachable from it form fromProject; a stub node
		// is then added as a successor of each downloadable dependency, changing the caller's
		// graph, and a search from the stub over reversed edges, kept inside fromProject, finds
		// nodes leading to a downloadable dependency. The intersection, nodes on some path from
		// the project to a downloadable dependency, is added to separation; the stub is excluded
		// because fromProject was computed before it existed.
		String project = orderedUrls.get(orderedUrls.size() - 1);

		Set<String> fromProject = new HashSet<>();
		visitReachable(project, graph, fromProject, false, null);

		// The random suffix makes a clash with a real node name unlikely.
		String stub = "STUB_" + new Random().nextInt(Integer.MAX_VALUE);
		downloadableDeps.forEach(dep -> {
			graph.putIfAbsent(dep, new HashSet<>());
			graph.get(dep).add(stub);
		});

		Map<String, Set<String>> invertedGraph = invertGraph(graph);
		Set<String> toProject = new HashSet<>();
		visitReachable(stub, invertedGraph, toProject, true, fromProject);

		Set<String> middle = new HashSet<>(Sets.intersection(fromProject, toProject));
		separation.add(middle);
	}

	/**
	 * Return a graph having flipped the directions of edges in the
	 * supplied graph (A -> B becomes B -> A).
	 */
	private static Map<String, Set<String>> invertGraph(Map<String, Set<String>> graph) {
		// Nodes with no incoming edges in the input get no key in the result; visitReachable copes
		// with missing keys through getOrDefault.
		Map<String, Set<String>> res = new HashMap<>();
		for (String node : graph.keySet()) {
			Set<String> next = graph.get(node);
			for (String neighbor : next) {
				res.putIfAbsent(neighbor, new HashSet<>());
				res.get(neighbor).add(node);
			}
		}
		return res;
	}

	private void visitReachable(String source, Map<String, Set<String>> graph, Set<String> visited,
								boolean limit, Set<String> limitScope) {
		// Recursive depth-first search that adds every reached node to visited. The source is
		// always added, but with limit set, neighbours outside limitScope are not entered;
		// recursion depth grows with path length.
		visited.add(source);

		Set<String> next = graph.getOrDefault(source, Collections.emptySet());
		for (String node : next) {
			if (visited.contains(node)) {
				continue;
			}

			if (limit && !limitScope.contains(node)) {
				continue;
			}

			visitReachable(node, graph, visited, limit, limitScope);
		}
	}

	/*---------------------------* Dependency-Element Matching *---------------------------*/

	@SuppressWarnings("ConstantConditions")
	protected final void assignToCluster(String sha1, Set<Set<String>> separation, AnalysisLibVulnerableElement cve) {
		// After registering the element, the separation's single middle set is merged into the
		// first candidate set whose overlap reaches 80% of either set's size, or else added as a
		// new set. Example: middle 10, candidate 20, overlap 8 gives 0.8 × 10 = 8 ≤ 8, so they
		// merge. The SHA1 is then added to every candidate set; when middle itself was added, that
		// also changes the set held in separation.
		registerElement(sha1, cve);

		Set<Set<String>> candidateSets = dependencyGraphs.get(cve).get(sha1);
		assert (separation.size() == 1);
		Set<String> middle = separation.iterator().next();
		Set<String> toMerge = null;
		for (Set<String> candidateSet : candidateSets) {
			Sets.SetView<String> intersection = Sets.intersection(candidateSet, middle);
			if ((0.8) * middle.size() <= intersection.size()
					|| (0.8) * candidateSet.size() <= intersection.size()) {
				toMerge = candidateSet;
				break;
			}
		}
		if (toMerge != null) {
			toMerge.addAll(middle);
		} else {
			candidateSets.addAll(separation);
		}
		candidateSets.forEach(newSet -> newSet.add(sha1));
	}
}
