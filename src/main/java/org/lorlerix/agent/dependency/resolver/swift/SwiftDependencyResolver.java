/*
 * Resolves Swift package dependencies for each scanned manifest, preferring the executor's
 * show-dependencies tree and falling back to the flat list from the resolved file. It returns them
 * with patterns that exclude manifests, resolved files and Swift sources. Members must be marked
 * by rearrangeTopFolders before resolution: it finds manifests that another scanned manifest uses
 * as a local package and moves top folders holding them last. resolveDependencies then handles
 * non-members before members. It remembers reported group ids and module directories, so a member
 * adds only new group ids and can be skipped when it fails but was already covered. This state
 * persists across resolveDependencies calls and is cleared only by rearrangeTopFolders.
 */
package org.lorlerix.agent.dependency.resolver.swift;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.agent.dependency.resolver.AbstractDependencyResolver;
import org.lorlerix.config.interfaces.EnableDependencyResolver;
import org.lorlerix.config.interfaces.EnableRecommendation;
import org.lorlerix.modules.ResolutionResult;
import org.lorlerix.utils.command.ToolVersion;
import org.lorlerix.utils.files.ResolvedFolder;
import org.lorlerix.utils.logger.LoggerFactory;
import org.lorlerix.utils.metrics.MetricsUtils;

@EnableDependencyResolver(enableFlags = "swift.resolveDependencies")
@EnableRecommendation(prefix = "swift")
public class SwiftDependencyResolver extends AbstractDependencyResolver {
    private final Logger logger = LoggerFactory.getLogger(SwiftDependencyResolver.class);

    private SwiftExecutor swiftExecutor;
    private boolean ignoreSourceFiles;
    private List<String> excludedPatterns;

    // manifests that are local packages of another manifest
    private final Set<String> members = new HashSet<>();
    /**
     * Normalized absolute directories of module dependencies that had a system path, gathered from
     * every tree reported so far; a failing member whose directory is here is skipped rather than
     * failing the folder.
     */
    private final Set<String> coveredPackages = new HashSet<>();
    /**
     * Group ids reported so far at any depth of the trees; members drop top-level dependencies
     * whose group id is here.
     */
    private final Set<String> reportedPackages = new HashSet<>();

    private static final String SWIFT_EXT = ".swift";
    private static final String SWIFT_VERSION_METRIC = "SWIFT";
    private static final Pattern SWIFT_VERSION = Pattern.compile("\\bSwift version (\\S+)");
    private static final String SWIFT_BUILD_FOLDER = ".build";

    //--- Constructors ---//
    public SwiftDependencyResolver() {
        this.swiftExecutor = new SwiftExecutor();
        this.excludedPatterns = new LinkedList<>();
    }

    /**
     * The properties must hold swift.ignoreSourceFiles as a Boolean; a missing value is unboxed
     * from null and throws. The no-argument constructor leaves it false.
     */
    public SwiftDependencyResolver(Map<String, Object> properties) {
        this.swiftExecutor = new SwiftExecutor();
        this.ignoreSourceFiles = (Boolean) properties.get("swift.ignoreSourceFiles");
        this.excludedPatterns = new LinkedList<>();
    }

    //--- Public Methods ---//
    /**
     * swift dependency resolver implementation
     * recursive dependency tree includes hierarchy
     * flat dependency tree is flat
     */
    @Override
    @SuppressWarnings("ReturnCount")
    protected ResolutionResult resolveDependencies(String projectFolder, String topLevelFolder, Set<String> bomFiles) {
        logger.debug("SwiftDependencyResolver - resolveDependencies - START - {}", topLevelFolder);
        List<DependencyInfo> allDependencies = new ArrayList<>();
        // regular manifests first; local packages afterwards, skipping everything already reported
        for (String manifestFilePath : rootsFirst(bomFiles)) {
            // A relative manifest path is resolved against the process working directory.
            String projectDirectory = Paths.get(manifestFilePath).getParent().toAbsolutePath().toString();
            recordSwiftVersion(projectDirectory);
            boolean member = members.contains(manifestFilePath);
            Collection<DependencyInfo> dependencies;
            try {
                // The executor is given the root manifest before the show-dependencies call; the
                // fallback reads the resolved file from the directory alone.
                swiftExecutor.setRootManifest(manifestFilePath);
                dependencies = swiftExecutor.getDependencyTreeFromShowDependenciesCommand(projectDirectory);
            } catch (Exception e) {
                logger.warn("SwiftExecuter - No dependencies found using show-dependencies command (error: " + e.getMessage() + "); Falling-back to get dependencies from resolved file (flat tree).");
                try {
                    dependencies = swiftExecutor.getDependencyTreeFromResolvedFile(projectDirectory);
                } catch (Exception ex) {
                    logger.warn("SwiftExecuter - No dependencies found using resolved file: " + ex.getMessage());
                    // a local package already covered by another manifest is skipped; otherwise the failure is fatal
                    if (member && coveredPackages.contains(normalized(projectDirectory))) {
                        logger.info("SwiftDependencyResolver - {} was resolved as a local package of another manifest", manifestFilePath);
                        continue;
                    }
                    // Returning null also discards the dependencies already gathered from earlier
                    // manifests in this folder.
                    return null;
                }
            }
            // The filter checks only top-level group ids; children of a kept dependency stay as
            // they are, so they may repeat packages already reported.
            if (member) {
                // a local package only reports dependencies that were not reported yet
                dependencies = dependencies.stream()
                        .filter(dependency -> !reportedPackages.contains(dependency.getGroupId()))
                        .collect(Collectors.toList());
            }
            // Recording happens after filtering, so a later member also skips what this one added.
            collectReported(dependencies);
            allDependencies.addAll(dependencies);
        }

        // A new list each time, so that an earlier result keeps its own patterns.
        setExcludedPatterns(projectFolder, topLevelFolder);

        logger.debug("SwiftDependencyResolver - resolveDependencies - END - {}", topLevelFolder);
        return new ResolutionResult(allDependencies, excludedPatterns, getDependencyType(), topLevelFolder);
    }

    private void recordSwiftVersion(String projectDirectory) {
        // Returns early once a Swift version metric exists, so swift --version runs in the project
        // directory only until a version has been recorded.
        if (MetricsUtils.hasPMVersion(SWIFT_VERSION_METRIC)) {
            return;
        }
        MetricsUtils.recordPMVersion(SWIFT_VERSION_METRIC,
                parseSwiftVersion(ToolVersion.output(projectDirectory, SwiftExecutor.getSwiftCommand(), "--version")));
    }

    // extracts the version following "Swift version" in the output of swift --version
    static String parseSwiftVersion(List<String> outputLines) {
        // Null lines are skipped and the first match wins, e.g. "Swift version 5.9.2
        // (swift-5.9.2-RELEASE)" passes "5.9.2" to ToolVersion.parse; with no match the result is
        // null.
        for (String line : outputLines) {
            Matcher matcher = line == null ? null : SWIFT_VERSION.matcher(line);
            if (matcher != null && matcher.find()) {
                return ToolVersion.parse(Collections.singletonList(matcher.group(1)));
            }
        }
        return null;
    }

    @Override
    public Collection<String> getExcludesOfManifestScan() {
        return new LinkedList<>();
    }

    /**
     * enum DependencyType.SWIFT
     *
     * @return DependencyType.SWIFT
     */
    @Override
    public DependencyType getDependencyType() {
        return DependencyType.SWIFT;
    }

    /**
     * "Swift"
     *
     * @return "Swift"
     */
    @Override
    public String getDependencyTypeName() {
        return "Swift";
    }

    /**
     * string "**\/" + Package.swift
     *
     * @return package.swift
     */
    @Override
    public String[] getBomPattern() {
        return new String[]{"**/" + SwiftExecutor.getManifestFileName()};
    }

    @Override
    public Collection<String> getManifestFiles() {
        return Collections.singletonList(SwiftExecutor.getManifestFileName());
    }

    /**
     * @return no language excludes
     */
    @Override
    protected Collection<String> getLanguageExcludes() {
        return Collections.emptyList();
    }

    private void setExcludedPatterns(String projectFolder, String topLevelFolder) {
        // The .build folder is handed to normalizeLocalPath only when source files are not
        // ignored; otherwise it receives null. The resolved file and manifest are then excluded at
        // any depth.
        List<String> excludePatterns = Collections.singletonList("**/*" + SWIFT_EXT);
        String ignoredFolder = null;
        this.excludedPatterns = new LinkedList<>();

        if (!ignoreSourceFiles) {
            ignoredFolder = SWIFT_BUILD_FOLDER;
        }

        this.excludedPatterns.addAll(normalizeLocalPath(projectFolder, topLevelFolder, excludePatterns, ignoredFolder));
        this.excludedPatterns.add("**/" + SwiftExecutor.getResolvedFileName());
        this.excludedPatterns.add("**/" + SwiftExecutor.getManifestFileName());
        logger.debug("SwiftDependencyResolver - Excluded patterns: {}", excludedPatterns);
    }

    @Override
    public Collection<String> getSourceFileExtensions() {
        return Collections.emptyList();
    }

    @Override
    public String[] getValidateCommandParams() {
        return new String[]{SwiftExecutor.getSwiftCommand(), "--version"};
    }

    @Override
    public Collection<String> getRecommendationIncludes() {
        return Collections.emptyList();
    }

    /**
     * Swift (and the swift package manager) projects are identified by the existence of a "Package.swift" file
     */
    @Override
    public void recommendationHandler(Set<String> filesSet, Map<String, Object> params) {
        for (String path : filesSet) {
            // Path.endsWith compares whole name elements, so only a file named exactly like the
            // manifest matches, not one merely ending in the same characters; putIfAbsent keeps a
            // value already present in params.
            if (Paths.get(path).endsWith(SwiftExecutor.getManifestFileName())) {
                params.putIfAbsent("swift.resolveDependencies", true);
                logger.info("{} file/folder detected", path);
            }
        }
    }

    /**
     * Detects manifests that are local packages of other manifests and orders the top folders
     * so that folders without such manifests come first
     */
    @Override
    public void rearrangeTopFolders(ResolvedFolder resolvedFolder) {
        // The three sets are cleared first, so nothing marked or reported during an earlier scan
        // affects this one.
        members.clear();
        coveredPackages.clear();
        reportedPackages.clear();
        Map<String, Set<String>> scanned = resolvedFolder.getTopFoldersFound();
        Set<String> allBoms = scanned.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
        // With fewer than two manifests, or without the package manager, no members are marked and
        // the folder order stays as found.
        if (allBoms.size() < 2 || !isPackageManagerInstalled(".")) {
            return;
        }
        Map<String, String> bomByDirectory = new HashMap<>();
        // Keys are normalized absolute directories, so a local package path from the executor
        // matches only when it is in that same exact form.
        allBoms.forEach(bom -> bomByDirectory.put(packageDirectory(bom), bom));
        for (String referrer : allBoms) {
            Path referrerDirectory = Paths.get(packageDirectory(referrer));
            // a scanned manifest used as a local package by this one, and not its ancestor, is a member
            for (String localPackage : swiftExecutor.getLocalPackagePaths(referrerDirectory.toString())) {
                String member = bomByDirectory.get(localPackage);
                // A package that contains the referrer is not a member: /repo/App/Sub using
                // /repo/App leaves /repo/App/Package.swift a root, while /repo/App using
                // /repo/Libs/Core makes /repo/Libs/Core/Package.swift a member. startsWith
                // compares path elements, not characters.
                if (member != null && !referrerDirectory.startsWith(Paths.get(localPackage))) {
                    members.add(member);
                }
            }
        }
        // If every manifest is a member there is no root to resolve first, so the marks are
        // dropped just as when there are none.
        if (members.isEmpty() || members.size() == allBoms.size()) {
            members.clear();
            return;
        }
        // top folders without members first
        Map<String, Set<String>> topFolders = new LinkedHashMap<>();
        // Booleans sort false first, so folders holding no member come before those that do, and
        // the LinkedHashMap keeps that order for the caller.
        scanned.entrySet().stream()
                .sorted(Comparator.comparing(entry -> entry.getValue().stream().anyMatch(members::contains)))
                .forEach(entry -> topFolders.put(entry.getKey(), entry.getValue()));
        resolvedFolder.setTopFoldersFound(topFolders);
    }

    /**
     * Not used; the top folders are rearranged by rearrangeTopFolders(ResolvedFolder)
     */
    @Override
    protected Map<String, Set<String>> rearrangeTopFolders(Set<String> allBoms) {
        return null;
    }

    /**
     * Regular manifests first, local packages (members) after them.
     * Members only report what the regular manifests left out (see resolveDependencies).
     */
    private List<String> rootsFirst(Set<String> bomFiles) {
        // List.sort is stable and false sorts first, so non-members keep their relative order
        // ahead of members.
        List<String> ordered = new ArrayList<>(bomFiles);
        ordered.sort(Comparator.comparing(members::contains));
        return ordered;
    }

    /**
     * Walks the whole tree recursively, recording every group id and the normalized system path of
     * each module dependency that has one.
     */
    private void collectReported(Collection<DependencyInfo> dependencies) {
        for (DependencyInfo dependency : dependencies) {
            reportedPackages.add(dependency.getGroupId());
            if (dependency.getIsModule() && dependency.getSystemPath() != null) {
                coveredPackages.add(normalized(dependency.getSystemPath()));
            }
            collectReported(dependency.getChildren());
        }
    }

    // normalized directory of a manifest
    private String packageDirectory(String manifestFilePath) {
        return normalized(Paths.get(manifestFilePath).getParent().toString());
    }

    /**
     * Relative directories are resolved against the working directory and dot segments removed, so
     * "./a/../b" becomes the working directory followed by "/b".
     */
    private static String normalized(String directory) {
        return Paths.get(directory).toAbsolutePath().normalize().toString();
    }

    public void setSwiftExecutor(SwiftExecutor swiftExecutor) {
        this.swiftExecutor = swiftExecutor;
    }
}
