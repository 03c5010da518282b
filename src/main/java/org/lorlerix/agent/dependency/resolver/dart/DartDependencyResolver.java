/*
 * Resolves Pub dependencies for each pubspec.yaml manifest by optionally running `pub get` first,
 * then reading the sibling pubspec.lock into a name-keyed map of DependencyInfo. It then runs `pub
 * deps -s tree` and rebuilds the printed tree from that map. The map is instance state that is
 * cleared for every lock file, so each manifest's lock must be parsed before its tree output is
 * matched against it. The Pub command is located on every resolve call through the replaceable
 * commandLocator. Each manifest folder with a usable result becomes one project in the returned
 * ResolutionResult.
 */
package org.lorlerix.agent.dependency.resolver.dart;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.lorlerix.agent.api.model.AgentProjectInfo;
import org.lorlerix.agent.api.model.ChecksumType;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.agent.dependency.resolver.AbstractDependencyResolver;
import org.lorlerix.agent.hash.HashCalculator;
import org.lorlerix.agent.utils.DependencyInfoUtils;
import org.lorlerix.config.interfaces.EnableDependencyResolver;
import org.lorlerix.modules.ResolutionResult;
import org.lorlerix.termination.FailErrorLevelHandler;
import org.lorlerix.utils.OsUtils;
import org.lorlerix.utils.command.Command;
import org.lorlerix.utils.command.ToolVersion;
import org.lorlerix.utils.logger.LoggerFactory;
import org.lorlerix.utils.metrics.MetricsUtils;

@EnableDependencyResolver(enableFlags = "pub.resolveDependencies", disableFlags = "quickMode")
public class DartDependencyResolver extends AbstractDependencyResolver {
    /* --- Static members --- */

    private static final String PUB = "pub";
    private static final String DART = "dart";
    /**
     * Metric key "PUB"; the Pub version is probed and recorded at most once per key, not once per
     * manifest.
     */
    private static final String PUB_VERSION_METRIC = PUB.toUpperCase();
    private static final String GET = "get";
    private static final String DEPS = "deps";
    /**
     * With DEPENDENCY_TREE this forms the argument pair "-s tree" passed to `pub deps`.
     */
    private static final String STYLE = "-s";
    private static final String DEPENDENCY_TREE = "tree";
    /**
     * Either prefix at the start of a `pub get` output line counts as a successful pre-step.
     */
    private static final String GOT_DEPENDENCIES = "Got dependencies!";
    private static final String CHANGED = "Changed";
    private static final String DEPENDENCY = "dependency";
    private static final String SOURCE = "source";
    private static final String RESOLVED_REF = "resolved-ref";

    private static final String FILE_EXTENSION = ".dart";
    private static final String LOCK_FILE_NAME = "pubspec.lock";

    /**
     * Indices into the result of split(":") on a lock-file line: 0 is the key and 1 is the text
     * after the first colon.
     */
    private static final int VALUE_INDEX = 1;
    private static final int NAME_VALUE_INDEX = 0;
    /**
     * In the ASCII tree each nesting level moves the dash before a package name four columns to
     * the right, for example from column 6 to column 10.
     */
    private static final int INDENTATION_SIZE = 4;

    /**
     * Appended to `pub deps` only when pub.includeDevDependencies is false.
     */
    private static final String IGNORE_DEV_DEPS = "--no-dev";
    private static final long VERSION_TIMEOUT_SECONDS = 10L;

    /* --- Members--- */

    private final Logger logger = LoggerFactory.getLogger(DartDependencyResolver.class);

    private Set<String> fileExcludes;
    private boolean ignoreSourceFiles;
    private boolean runPreStep;
    private boolean pubIncludeDevDependencies;
    private List<String> dependencySourceExclude;
    /**
     * Filled from the most recently parsed lock file; parseTree looks up every tree line here and
     * drops names it does not find.
     */
    private HashMap<String, DependencyInfo> depInfoMap;// <dependencyName, dependencyInfo>
    List<DartPackageInfo> dartPackageInfos;

    /** Selected Pub command: the located {@code pub}, or the located {@code dart} followed by {@code pub}. {@code null} when neither can be found. */
    private List<String> pubExecutable;

    /** Resolves a command name to its path on the PATH; overridable. */
    Function<String, String> commandLocator = OsUtils::findCommandOnPath;

    /* --- Constructors --- */

    /* Activate on blank constructor */
    public DartDependencyResolver() {
        fileExcludes = new HashSet<>();

        this.validationCommandTimeout = 10 * 60;    // set default timeout
        this.isPackageManagerGlobalInstallation = false;
    }

    /* Activate on property constructor */
    public DartDependencyResolver(Map<String, Object> properties)  {
        this();

        // These casts unbox the values, so each of these property keys must be present: a missing
        // one yields null and the unboxing throws NullPointerException.
        this.ignoreSourceFiles = (boolean) properties.get("pub.ignoreSourceFiles");
        this.runPreStep = (boolean) properties.get("pub.runPreStep");
        this.pubIncludeDevDependencies = (boolean) properties.get("pub.includeDevDependencies");
        // Must not be null, because lock-file parsing calls contains on it for every package.
        this.dependencySourceExclude = (List<String>) properties.get("pub.dependencySourceExclude");
        this.failErrorLevelHandler = FailErrorLevelHandler.getInstance();
        // Only this constructor creates the lock-file map, so resolving through an instance built
        // with the blank constructor has no map to fill.
        this.depInfoMap = new HashMap<>();
        dartPackageInfos = new ArrayList<>();
        fileExcludes = new HashSet<>();
    }

    /* --- Public methods --- */

    @Override
    protected ResolutionResult resolveDependencies(String projectFolder, String topLevelFolder, Set<String> bomFiles) {
        List<DependencyInfo> dependencyTree = new ArrayList<>();
        Map<AgentProjectInfo,Path> resolvedProjects = new HashMap<>();

        pubExecutable = findPubExecutable(commandLocator);
        if (pubExecutable == null) {
            // Without a Pub command no manifest is visited, and the result holds no projects.
            failErrorLevelHandler.handleFailErrorLevel(
                    "Dart.resolveDependencies failed, neither 'pub' nor 'dart' was found on PATH.",
                    logger, "error", isImpactAnalysisEnabled);
            return new ResolutionResult(resolvedProjects, getExcludesOfManifestScan(), getDependencyType(), topLevelFolder);
        }

        for (String bomFile : bomFiles){
            try {
                // The manifest's folder is the path up to its last separator, e.g.
                // "/w/app/pubspec.yaml" gives "/w/app"; a path with no separator makes substring
                // throw, and the catch below skips that manifest.
                String bomFileFolder = bomFile.substring(0, bomFile.lastIndexOf(File.separator));
                String lockFilePath = bomFileFolder + File.separator + LOCK_FILE_NAME;
                File lockFile = new File(lockFilePath);
                // Runs before the lock-file check, so a `pub get` that creates pubspec.lock lets
                // this same pass find it.
                if (runPreStep) {
                    runPreStep(bomFileFolder);
                }

                if (lockFile.isFile()) {
                    // Must come before the tree run, because parseTree resolves each printed name
                    // through the map this fills.
                    parsePubspecLockFile(lockFilePath);
                    List<DependencyInfo> dependencies = runPubDepsTree(bomFileFolder);
                    if (dependencies == null) {
                        // A failed tree run leaves this manifest out of resolvedProjects entirely,
                        // while a missing lock file still reports it with no dependencies.
                        continue;
                    }
                    dependencyTree = dependencies;
                    if (!MetricsUtils.hasPMVersion(PUB_VERSION_METRIC)) {
                        MetricsUtils.recordPMVersion(PUB_VERSION_METRIC, probePubVersion(bomFileFolder));
                    }
                } else {
                    dependencyTree = new ArrayList<>();
                    failErrorLevelHandler.handleFailErrorLevel(
                            "Dart.resolveDependencies failed, no lock file found.",
                            logger, "error", isImpactAnalysisEnabled);
                }
                AgentProjectInfo agentProjectInfo = new AgentProjectInfo();
                agentProjectInfo.setDependencies(dependencyTree);
                // Each project is keyed by the manifest's absolute parent folder.
                resolvedProjects.put(agentProjectInfo, Paths.get(bomFile).getParent().toAbsolutePath());
            } catch(Exception e){
                // Any failure here skips only this manifest; the loop continues with the rest.
                logger.warn("Couldn't parse line, error: {} - {}", e.getClass(), e.getMessage());
                logger.debug("Exception: ", e);
            }
        }

        return new ResolutionResult(resolvedProjects, getExcludesOfManifestScan(), getDependencyType(), topLevelFolder);
    }

    /**
     * Picks the Pub command to use: the {@code pub} executable when present, otherwise
     * {@code dart pub} when {@code dart} is present, otherwise {@code null}.
     */
    static List<String> findPubExecutable(Function<String, String> locator) {
        String pub = locator.apply(PUB);
        if (pub != null) {
            return Collections.singletonList(pub);
        }
        String dart = locator.apply(DART);
        if (dart != null) {
            // A two-element fixed-size list, "dart" then "pub"; pubCommand copies it before
            // appending arguments.
            return Arrays.asList(dart, PUB);
        }
        return null;
    }

    /** Builds a Pub sub-command, e.g. {@code pubCommand(folder, "get")} runs {@code pub get} or {@code dart pub get}. */
    private Command pubCommand(String folderPath, String... args) {
        // Copied because singletonList and Arrays.asList both return lists that cannot grow.
        List<String> parameters = new ArrayList<>(pubExecutable);
        parameters.addAll(Arrays.asList(args));
        return toolCommand(folderPath, parameters);
    }

    /** Builds a command running the given executable, without the OS prefix. */
    private static Command toolCommand(String folderPath, List<String> parameters) {
        Command command = new Command(folderPath, parameters);
        command.setAddOsPrefix(false);
        return command;
    }

    /** Probes the Pub version. */
    private String probePubVersion(String folderPath) {
        // Only the first element is run, so for [dart, pub] this runs "dart --version" rather than
        // "dart pub --version".
        Command command = toolCommand(folderPath, Arrays.asList(pubExecutable.get(0), "--version"))
                .setReportFailures(false)
                .setTimeout(VERSION_TIMEOUT_SECONDS);
        // Yields null when the command fails, and that null is what gets recorded as the version.
        return command.execute() ? ToolVersion.parse(command.getOutputLines(), command.getErrorOutputLines()) : null;
    }

    /**
     * Fields of one package accumulate in dartPackageInfo until its "version" line, which turns
     * them into a map entry and starts a fresh object. This relies on "version" following the
     * other fields of its block; a field after it would land on the next package.
     */
    private void parsePubspecLockFile(String filePath) {
        // Cleared so packages from a previously parsed lock file cannot match this manifest's
        // tree.
        depInfoMap.clear();
        try (BufferedReader bufferedReader = new BufferedReader(new FileReader(filePath))) {
            String currLine;
            DartPackageInfo dartPackageInfo = new DartPackageInfo();

            while ((currLine = bufferedReader.readLine()) != null) {
                if (currLine.isEmpty() || currLine.trim().isEmpty() || currLine.trim().startsWith("#")) {
                    continue;
                }
                logger.debug(currLine);
                // Exactly two leading spaces marks a package-name line, e.g. "  http:" sets the
                // name "http"; deeper fields and unindented keys fall through to the switch.
                if (currLine.startsWith("  ") && !currLine.startsWith("   ")) {
                    dartPackageInfo.setDependencyName(currLine.trim().split(":")[NAME_VALUE_INDEX]);
                    continue;
                }
                // The key is the trimmed text before the first colon, so "    source: hosted"
                // switches on "source".
                switch (currLine.trim().split(":")[NAME_VALUE_INDEX]) {
                    case (DEPENDENCY):
                        // The value is only the text between the first and second colons, with any
                        // quotes kept, e.g. `dependency: "direct main"` stores `"direct main"`.
                        dartPackageInfo.setDependencyFrom(currLine.split(":")[VALUE_INDEX].trim());
                        break;
                    case (SOURCE):
                        dartPackageInfo.setSource(currLine.split(":")[VALUE_INDEX].trim());
                        break;
                    case ("url"):
                        // URLs contain colons, so the value is cut between the first quote and the
                        // last character instead of being split, e.g. `url: "abc"` gives abc; this
                        // assumes the line ends with a closing quote.
                        currLine = currLine.trim();
                        int index = currLine.indexOf("\"");
                        dartPackageInfo.setDependencyUrl(currLine.substring(index + 1, currLine.length() - 1));
                        break;
                    case (RESOLVED_REF):
                        dartPackageInfo.setResolvedRef(currLine.split(":")[VALUE_INDEX].trim());
                        break;
                    case ("path"):
                        dartPackageInfo.setDependencyPath(currLine.split(":")[VALUE_INDEX].trim());
                        break;
                    case ("version"):
                        // The version is expected to be quoted: `version: "1.2.3"` yields
                        // `"1.2.3"`, and dropping the first and last characters gives 1.2.3.
                        String dependencyVersion = currLine.trim().split(":")[VALUE_INDEX].trim();
                        dependencyVersion = dependencyVersion.substring(1, dependencyVersion.length() - 1);
                        dartPackageInfo.setVersion(dependencyVersion);
                        // The entry, including its hash, is built before the exclusion check, so
                        // excluded packages are hashed too.
                        DependencyInfo newDepInfo = createDependencyInfo(dartPackageInfo);
                        // Packages whose source is listed in pub.dependencySourceExclude never
                        // enter the map, and parseTree later skips them along with their subtrees.
                        if (!dependencySourceExclude.contains(dartPackageInfo.getSource())) {
                            // putIfAbsent keeps the first block seen for a duplicated package
                            // name.
                            depInfoMap.putIfAbsent(dartPackageInfo.getDependencyName(), newDepInfo);
                        }
                        dartPackageInfo = new DartPackageInfo();
                        break;
                    default:
                        break;
                }
            }
        } catch (IOException e) {
            // An I/O failure stops reading, but entries already added stay in the map and are used
            // for the tree.
            logger.warn("Error {}: parsing pubspec.lock file", e.getMessage());
            logger.debug("Exception: ", e);
        }
    }

    private DependencyInfo createDependencyInfo(DartPackageInfo dartPackageInfo) {
        String dependencyName = dartPackageInfo.getDependencyName();
        String dependencyVersion = dartPackageInfo.getVersion();
        // The package name is passed as both of the first two constructor arguments.
        DependencyInfo newDepInfo = new DependencyInfo(dependencyName, dependencyName, dependencyVersion);

        String additionalSha1 = null;
        try {
            // The SHA-1 is computed from name, version and the PUB type; on IOException it stays
            // null.
            additionalSha1 = new HashCalculator().calculateSha1ByNameVersionAndType(dependencyName, dependencyVersion, DependencyType.PUB);
        } catch (IOException e) {
            logger.warn("Couldn't parse line, error: {} - {}", e.getClass(), e.getMessage());
            logger.debug("Exception: ", e);
        }
        // A null hash is still stored, both as the additional SHA-1 and as a checksum entry.
        newDepInfo.setAdditionalSha1(additionalSha1);
        newDepInfo.addChecksum(ChecksumType.ADDITIONAL_SHA1, additionalSha1);
        return newDepInfo;
    }

    @Override
    public Collection<String> getExcludesOfManifestScan() {
        if (ignoreSourceFiles) {
            // This adds to the shared set on every call, which is harmless because the set ignores
            // the repeated glob.
            fileExcludes.add("**/*" + FILE_EXTENSION);
        }
        return fileExcludes;
    }

    @Override
    public DependencyType getDependencyType() {
        return DependencyType.PUB;
    }

    @Override
    public String getDependencyTypeName() {
        return PUB.toUpperCase();
    }

    @Override
    public String[] getBomPattern() {
        // Matches any file name ending in pubspec.yaml, such as "my_pubspec.yaml", not only the
        // exact name.
        return new String[]{"**/*pubspec.yaml"};
    }

    @Override
    public Collection<String> getManifestFiles() {
        return Collections.singletonList("pubspec.yaml");
    }

    @Override
    protected Collection<String> getLanguageExcludes() {
        return null;
    }

    @Override
    public Collection<String> getSourceFileExtensions() {
        return Collections.singletonList(FILE_EXTENSION);
    }

    @Override
    public String[] getValidateCommandParams() {
        return new String[0];
    }

    @Override
    public Collection<String> getRecommendationIncludes() {
        return null;
    }

    @Override
    public void recommendationHandler(Set<String> filesSet, Map<String, Object> params) {
    }

    @Override
    protected Map<String, Set<String>> rearrangeTopFolders(Set<String> allBoms) {
        return null;
    }

    /* --- Private methods --- */

    private void runPreStep(String folderPath) {
        logger.debug("running pre-steps on folder {}", folderPath);
        boolean success = false;
        // Output lines are returned even when the command failed, so the marker check below still
        // decides success.
        List<String> pubGetOutput = runPubGet(folderPath);

        if (!pubGetOutput.isEmpty() && pubGetOutput.stream().anyMatch(s -> s.startsWith(GOT_DEPENDENCIES) || s.startsWith(CHANGED))) {
            success = true;
        }

        // A `pub get` that fails to execute reports the fail level in runPubGet and, lacking a
        // success marker, again here.
        if (!success) {
            logger.warn("Can't run '{} {}'", PUB, GET);
            failErrorLevelHandler.handleFailErrorLevel(
                    "pub.runPreStep = true, but the pre-step failed",
                    logger, "preStep", isImpactAnalysisEnabled);
        }
    }

    private List<String> runPubGet(String folderPath) {
        Command c = pubCommand(folderPath, GET);
        try {
            if (!c.execute()) {
                logger.warn("Failed to execute pub get command");
                failErrorLevelHandler.handleFailErrorLevel(
                        "pub.runPreStep = true, but the pre-step failed",
                        logger, "preStep", isImpactAnalysisEnabled);
            }
        } catch (Exception e) {
            logger.warn("Failed during run pub get command, Exception: {}", e.getMessage());
            logger.debug("Exception: ", e);
        }

        return c.getOutputLines();
    }

    private List<DependencyInfo> runPubDepsTree(String folderPath) {
        try {
            // Builds for example "pub deps -s tree --no-dev", or the same after "dart pub".
            Command c = pubCommand(folderPath, DEPS, STYLE, DEPENDENCY_TREE);
            if (!pubIncludeDevDependencies) {
                c.addArgs(IGNORE_DEV_DEPS);
            }
            // An empty output counts as a failure, just like a failed execution.
            if (c.execute() && !c.getOutputLines().isEmpty()) {
                return parseTree(c.getOutputLines());
            }
        } catch (Exception e) {
            logger.warn("Couldn't parse line, error: {} - {}", e.getClass(), e.getMessage());
            logger.debug("Exception: ", e);
        }

        // Reached on failed execution, empty output or any exception; the null return tells the
        // caller to skip this manifest.
        failErrorLevelHandler.handleFailErrorLevel(
                "Dart.resolveDependencies failed, '" + String.join(" ", pubExecutable) + " deps -s tree' failed in " + folderPath +
                        ", its dependencies are not reported.",
                logger, "error", isImpactAnalysisEnabled);
        return null;
    }

    /**
     * Rebuilds the dependency tree from ASCII tree lines, keeping a stack of the current
     * ancestors. A top-level line ("|--" or "'--") resets the stack to itself. A nested line's
     * depth is the column of its last dash, and the stack is popped until its top is the new
     * node's parent. Each node is a clone taken from the lock-file map, and any name not found in
     * the map is dropped.
     */
    private List<DependencyInfo> parseTree(List<String> treeOutput) {
        List<DependencyInfo> dependencyTree = new ArrayList<>();
        Stack<DependencyInfo> parentDependencies = new Stack<DependencyInfo>();
        DependencyInfo lastDependency;
        DependencyInfo currentDependency;
        int prevLineIndentation = 0;

        // Normalize unicode box-drawing characters to the ASCII format the parsing logic expects.
        List<String> projectsLines = treeOutput.stream().map(DartDependencyResolver::toAsciiTree)
                .filter(line -> line.trim().startsWith("|") || line.trim().startsWith("'")).collect(Collectors.toList());

        for (String singleLine : projectsLines) {
            try {
                // For "|-- http 0.13.5" the text before the last space is "|-- http", and the word
                // after its last space is the name "http".
                if (singleLine.startsWith("|--") || singleLine.startsWith("'--")) {
                    // Top-level entries reset the depth to 0, so their first child (dash at column
                    // 6) counts as deeper and is pushed without a pop.
                    prevLineIndentation = 0;
                    int indexOfLastSpace = singleLine.lastIndexOf(" ");
                    String subString =  singleLine.substring(0, indexOfLastSpace);
                    String dependencyName = subString.substring(subString.lastIndexOf(" ") + 1);
                    // Packages absent from the lock file map, including those whose source was
                    // excluded, are skipped together with this line and the lines nested under it.
                    if (depInfoMap.get(dependencyName) == null) {
                        parentDependencies.clear();
                        continue;
                    }
                    DependencyInfo depInfo = DependencyInfoUtils.shallowPartialClone(depInfoMap.get(dependencyName));
                    depInfo.setDependencyType(DependencyType.PUB);
                    dependencyTree.add(depInfo);
                    parentDependencies.clear();
                    parentDependencies.push(depInfo);
                } else {
                    // The last dash before the last space, as a version may hold dashes too.
                    int indexOfLastDash = singleLine.lastIndexOf("-", singleLine.lastIndexOf(" "));
                    String dependencyName;
                    // For "|   |-- meta 1.8.0" the last dash is at column 6 and the name runs from
                    // column 8 to the last space: "meta". For a line ending in dots, such as "|
                    // '-- meta...", the name stops two characters before the last dot, which also
                    // gives "meta".
                    if (singleLine.charAt(singleLine.length() - 1) != '.'){
                        dependencyName = singleLine.substring(indexOfLastDash + 2, singleLine.lastIndexOf(" "));
                    } else {
                        dependencyName = singleLine.substring(indexOfLastDash + 2, singleLine.lastIndexOf(".") - 2);
                    }
                    if (depInfoMap.get(dependencyName) == null) {
                        continue;
                    }

                    currentDependency = DependencyInfoUtils.shallowPartialClone(depInfoMap.get(dependencyName));

                    if (singleLine.startsWith("|") || singleLine.startsWith(" ")) {
                        // With no parent on the stack, for instance under a skipped top-level
                        // package, the nested line is dropped.
                        if (parentDependencies.isEmpty()) {
                            continue;
                        } else if (indexOfLastDash == prevLineIndentation) {
                            parentDependencies.pop();
                        } else if (indexOfLastDash < prevLineIndentation) {
                            // Going back up pops once per level, plus once for the sibling slot:
                            // from depth 10 to depth 6 pops at 10 and at 6, stopping at 2, which
                            // leaves the top-level parent on top.
                            while (prevLineIndentation > indexOfLastDash - INDENTATION_SIZE && !parentDependencies.isEmpty()) {
                                parentDependencies.pop();
                                prevLineIndentation -= INDENTATION_SIZE;
                            }
                        }

                        // If the pops emptied the stack, the node becomes a root instead of a
                        // child.
                        lastDependency = (parentDependencies.isEmpty()) ? null : parentDependencies.peek();
                        if (lastDependency != null) {
                            lastDependency.getChildren().add(currentDependency);
                        } else {
                            dependencyTree.add(currentDependency);
                        }

                        parentDependencies.push(currentDependency);
                    } else {
                        // Any other tree line is treated as a new root and restarts the ancestor
                        // stack.
                        dependencyTree.add(currentDependency);
                        parentDependencies.clear();
                        parentDependencies.push(currentDependency);
                    }
                    // The depth of this node is what the next nested line compares against.
                    prevLineIndentation = indexOfLastDash;
                }

            } catch (Exception e) {
                // A malformed line is logged and skipped, and the stack and depth are kept for the
                // following lines.
                logger.warn("Couldn't parse line {}, error: {} - {}", singleLine, e.getClass(), e.getMessage());
                logger.debug("Exception: ", e);
            }
        }

        return dependencyTree;
    }

    /**
     * Converts the unicode box-drawing characters ({@code ├ │ └ ─}) to
     * their plain ASCII counterparts ({@code | ' -}).
     */
    private static String toAsciiTree(String line) {
        // For example, "│   └── meta 1.8.0" becomes "|   '-- meta 1.8.0", which the top-level and
        // nested checks in parseTree can read.
        return line.replace('\u251C', '|').replace('\u2502', '|').replace('\u2514', '\'').replace('\u2500', '-');
    }
}
