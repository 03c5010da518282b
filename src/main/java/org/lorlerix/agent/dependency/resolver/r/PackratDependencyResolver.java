/*
 * Resolves R dependencies with packrat. When the pre-step is enabled, it first runs Rscript to set
 * the CRAN mirror and call packrat::init on the project folder. On Windows the R expression is
 * passed straight on the command line. Elsewhere it is written into a bash script in a temp
 * folder, which is then executed. PackratDependencyCollector then gathers projects from the
 * top-level folder. Their dependencies are flattened into a ResolutionResult along with the
 * optional R source-file excludes. recommendationHandler separately suggests the r.* flags when a
 * DESCRIPTION file is found among the scanned files.
 */
package org.lorlerix.agent.dependency.resolver.r;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.lorlerix.agent.api.model.AgentProjectInfo;
import org.lorlerix.config.interfaces.EnableDependencyResolver;
import org.lorlerix.config.interfaces.EnableRecommendation;
import org.lorlerix.modules.ResolutionResult;
import org.lorlerix.termination.FailErrorLevelHandler;
import org.lorlerix.utils.OsUtils;
import org.lorlerix.utils.command.Command;
import org.lorlerix.utils.command.ToolVersion;
import org.lorlerix.utils.files.FilesUtils;
import org.lorlerix.utils.files.TempFolders;
import org.lorlerix.utils.logger.LoggerFactory;
import org.lorlerix.utils.metrics.MetricsUtils;

@EnableRecommendation(prefix = "r")
@EnableDependencyResolver(enableFlags = {"r.resolveDependencies", "r.resolveDependencies-packrat"},
		disableFlags = "quickMode")
public class PackratDependencyResolver extends RAbstractDependencyResolver {

	/* --- Static members --- */
	private static final String PACKRAT_VERSION_METRIC = "PACKRAT";

	// The R expression prints packrat's installed version as bare text, with no quotes and no
	// "[1]" index prefix, so it can serve as the probe output for the PACKRAT metric.
	private static final String PACKRAT_VERSION_EXPRESSION = "cat(as.character(packageVersion('packrat')))";

	private static final Logger logger = LoggerFactory.getLogger(PackratDependencyResolver.class);


	// Paths reported as excluded in the result. This stays the initial empty set unless
	// ignoreSourceFiles is set, in which case each call replaces it.
	private HashSet<String> excludes = new HashSet<>();

	/* --- Public methods --- */


	@Override
	public Set<String> getPackageManagers() {
		return new HashSet<>(Collections.singletonList("packrat"));
	}


	public PackratDependencyResolver(Map<String, Object> properties) {
		super(properties);
	}

	public PackratDependencyResolver() {
		// do nothing
	}

	@Override
	protected ResolutionResult resolveDependencies(String projectFolder, String topLevelFolder, Set<String> bomFiles) {
		// The pre-step needs a mirror URL. When the URL is null or empty, no collection happens
		// and null is returned instead of a result.
		if (runPreStep) {
			if (cranMirrorUrl == null || cranMirrorUrl.length() == 0) {
				logger.error("when running r.runPreStep = true the parameter r.cranMirrorUrl cannot be empty");
				return null;
			}
			rRunPreStep(projectFolder);
			// Versions are probed from the user's home folder, only after the pre-step has run.
			recordPackratVersions(System.getProperty("user.home"));
		}
		if (ignoreSourceFiles) {
			// Each call gets a set of its own, so a result keeps only its project's R source files.
			excludes = new HashSet<>(normalizeLocalPath(projectFolder, topLevelFolder,
					extensionPattern(R_EXTENSIONS), null));
		}
		PackratDependencyCollector rDependencyCollector = new PackratDependencyCollector();
		Collection<AgentProjectInfo> projects = rDependencyCollector.collectDependencies(topLevelFolder);
		// Dependencies of every collected project are merged into one flat list.
		return new ResolutionResult(projects.stream().flatMap(project -> project.getDependencies().stream()).collect(Collectors.toList()), excludes, getDependencyType(), topLevelFolder);
	}

	private void recordPackratVersions(String folder) {
		// Each metric is probed only when not already recorded, so repeated resolutions don't
		// launch Rscript again.
		if (!MetricsUtils.hasPMVersion(R_VERSION_METRIC)) {
			MetricsUtils.recordPMVersion(R_VERSION_METRIC, ToolVersion.probe(folder, RSCRIPT, VERSION_PARAM));
		}
		if (!MetricsUtils.hasPMVersion(PACKRAT_VERSION_METRIC)) {
			MetricsUtils.recordPMVersion(PACKRAT_VERSION_METRIC, ToolVersion.probe(folder, RSCRIPT, "-e", PACKRAT_VERSION_EXPRESSION));
		}
	}

	private void rRunPreStep(String rootDirectory) {
		// Without Rscript the fail-error-level handler decides the outcome, and packrat::init is
		// skipped.
		if (!isRscriptExist()) {
			FailErrorLevelHandler.getInstance().handleFailErrorLevel("RScript doesn't Exist", logger, "preStep");
			return;
		}
		try {
			String repos = stripQuotes(cranMirrorUrl);
			String rDirectory = stripQuotes(rootDirectory);
			if (OsUtils.isWindows()) {
				// windows
				Command cmd = new Command(System.getProperty("user.home"), RSCRIPT, "-e", "\"options(repos=",
						toRString(repos, '\''), ")", ";packrat::init(", toRString(rDirectory, '\''), ")\"");
				boolean success = cmd.execute();
				List<String> lines = cmd.getOutputLines();
				if (!success) {
					logger.debug("{}", lines);
					logger.debug("Failed to initialize R Project '{}' by packrat", rootDirectory);
				} else {
					logger.debug("{}", lines);
					logger.debug("R Project '{}' initialized successfully by packrat", rootDirectory);
				}
			} else {
				// Double-quoted R literals are used here because the script wraps the whole
				// expression in single quotes for bash.
				String scriptPath = createScript(toRString(repos, '"'), toRString(rDirectory, '"'));
				boolean failed = true;
				if (scriptPath != null) {
					// mac / linux
					Command cmd = new Command(System.getProperty("user.home"), scriptPath);
					boolean success = cmd.execute();
					failed = !success;
				}
				// failed stays true when createScript returned null, so a missing script and a
				// failed run log the same message.
				if (failed) {
					logger.info("failed to run the rScript file");
				}
			}
		} catch (Exception io) {
			// Any exception is only logged at debug level, and resolution then continues without
			// the pre-step.
			logger.debug("Failed to initialize R Project '{}' by packrat: {}", rootDirectory, io);
		}
	}

	// Removes the quotes only when the first and last characters are the same quote. For example,
	// 'abc' becomes abc, while 'abc" and a lone ' (length below 2) are returned unchanged.
	private static String stripQuotes(String value) {
		if (value.length() >= 2) {
			char first = value.charAt(0);
			if ((first == '\'' || first == '"') && value.charAt(value.length() - 1) == first) {
				return value.substring(1, value.length() - 1);
			}
		}
		return value;
	}

	// Builds an R string literal. Backslashes are doubled, and single and double quotes become the
	// R hex escapes \x27 and \x22, so neither quote character appears raw between the delimiters.
	// For example, a'b with quote " gives "a\x27b".
	private static String toRString(String value, char quote) {
		StringBuilder literal = new StringBuilder().append(quote);
		for (char c : value.toCharArray()) {
			if (c == '\\') {
				literal.append("\\\\");
			} else if (c == '\'') {
				literal.append("\\x27");
			} else if (c == '"') {
				literal.append("\\x22");
			} else {
				literal.append(c);
			}
		}
		return literal.append(quote).toString();
	}

	// Writes a two-line bash script (shebang plus one Rscript -e call) into a unique R temp
	// folder. It returns the script path, or null when the folder can't be created. If writing
	// fails, the path is still returned.
	private String createScript(String repos, String rDirectory) {
		// create script file within the OS tmp folder
		String path = FilesUtils.createTmpFolder(false, TempFolders.UNIQUE_R_FOLDER);
		String scriptPath = null;
		if (path != null) {
			scriptPath = path + SCRIPT_SH;
			File file = new File(scriptPath);
			try (FileOutputStream fos = new FileOutputStream(file); BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(fos))) {
				bufferedWriter.write(BIN_BASH);
				bufferedWriter.newLine();
				String script = String.join(" ", RSCRIPT, "-e", "\'options(repos=" + repos + ");packrat::init(" + rDirectory + ")\'");
				bufferedWriter.write(script);
				bufferedWriter.newLine();
				file.setExecutable(true);

			} catch (IOException e) {
				logger.info("PackratDependencyResolver :: createScript, cannot create script");
			}
		}
		return scriptPath;
	}

	/* --- Overridden methods --- */

	@Override
	public Collection<String> getRecommendationIncludes() {
		return new LinkedList<>();
	}

	@Override
	public void recommendationHandler(Set<String> filesSet, Map<String, Object> params) {

		// Only the first DESCRIPTION outside excluded target folders is acted on. putIfAbsent
		// leaves any value already present in params untouched.
		for (String filePath : filesSet) {
			// r.resolveDependencies if DESCRIPTION file exists
			if (!isExcludedTargetFolder(filePath) && filePath.endsWith(OsUtils.SYS_FILE_SEPARATOR + DESCRIPTION)) {
				params.putIfAbsent("r.resolveDependencies", true);
				params.putIfAbsent("r.resolveDependencies-packrat", true);
				logger.info("{} file/folder detected", DESCRIPTION, "r.resolveDependencies", true);

				// r.runPreStep=true if the packrat.lock file doesn't exist
				Optional<String> packratLock = filesSet.stream()
						.filter(path -> path.endsWith(OsUtils.SYS_FILE_SEPARATOR + "packrat.lock")).findFirst();

				// The pre-step is recommended only when no path anywhere in filesSet ends in
				// packrat.lock, not just paths in the DESCRIPTION's own folder.
				if (!packratLock.isPresent()) {
					params.putIfAbsent("r.runPreStep", true);
					logger.info("{} file/folder not detected", "packrat.lock", "r.runPreStep", true);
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
