/*
 * Collects a Swift project's package dependencies in one of two ways: as a tree from the JSON
 * output of `swift package show-dependencies`, or as a flat list from the Package.resolved file.
 * The tree route walks the parsed output with a stack and gathers three maps keyed by unique ID.
 * It then tries to add commit revisions and SHA1s from the resolved file before
 * DependencyInfoUtils.buildHierarchyTreeDeduped assembles the result. Both parsers sit in
 * replaceable functional fields. rootManifest tags every command result and every ScaRes project
 * entry, so it should be set before any parsing runs.
 */
package org.lorlerix.agent.dependency.resolver.swift;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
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

import org.slf4j.Logger;
import org.lorlerix.agent.DependencyCalculator;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.agent.dependency.resolver.swift.dto.SwiftResolved;
import org.lorlerix.agent.dependency.resolver.swift.dto.SwiftResolvedPin;
import org.lorlerix.agent.dependency.resolver.swift.dto.SwiftShowDependencies;
import org.lorlerix.agent.utils.DependencyInfoUtils;
import org.lorlerix.utils.command.Command;
import org.lorlerix.utils.logger.LoggerFactory;
import org.lorlerix.utils.scaResults.ScaRes;
import org.lorlerix.utils.scaResults.dto.CmdRes;
import org.lorlerix.utils.scaResults.enums.LevelEnum;
import org.lorlerix.utils.scaResults.enums.ResTypeEnum;

public class SwiftExecutor {

    private final Logger logger = LoggerFactory.getLogger(SwiftExecutor.class);

    private static final String CMD_SWIFT = "swift";
    private static final String MANIFEST_FILE_NAME = "Package.swift";
    private static final String RESOLVED_FILE_NAME = "Package.resolved";
    /**
     * Passed only to the dump-package command in getLocalPackagePaths; the unit is whatever
     * Command.setTimeout expects.
     */
    static final long DUMP_PACKAGE_TIMEOUT = 60;

    /**
     * Both fields default to this class's own parse methods. The tree and fallback methods always
     * call through these fields, so the setters below can swap in other parsers.
     */
    private ShowDependenciesParser showDependenciesParser = this::parseShowDependencies;
    private ResolvedParser resolvedParser = this::parseResolvedFile;
    private final ScaRes scaRes = ScaRes.getInstance();
    /**
     * Null until setRootManifest is called; it is used as the project key for CmdRes and for every
     * addProjRes entry.
     */
    private String rootManifest;

    /**
     * Runs 'swift package show-dependencies' and parses its JSON output
     */
    protected SwiftShowDependencies parseShowDependencies(String projectDirectory) throws ShowDependenciesParserException {
        List<String> args = Arrays.asList(CMD_SWIFT, "package", "show-dependencies", "--format", "json");

        Command cmd = new Command(projectDirectory, args);
        cmd.setCmdRes(new CmdRes("swift", rootManifest, true));

        // A failed command throws without recording a ScaRes entry here; the caller decides
        // whether to fall back.
        if(!cmd.execute()) {
            logger.warn("SwiftExecuter - Failed getting Swift dependency tree (using command: {})", args);
            throw new ShowDependenciesParserException("Failed getting Swift dependency tree");
        }

        try {
            // A parse failure is recorded at INFO level, not ERROR, because the message says the
            // resolved-file fallback will be tried next.
            return new ObjectMapper().readValue(cmd.getOutputFile(), SwiftShowDependencies.class);
        } catch(Exception e){
            logger.warn("SwiftExecuter - failed parsing show-dependencies for project {}: {}", projectDirectory, e.getMessage());
            scaRes.addProjRes(rootManifest, "swift", LevelEnum.INFO, ResTypeEnum.FILE_PARSING, "Failed to parse *show-dependencies* command output: ["+ e.getMessage() +"].<br>Attempting the fallback resolution.", true);
            throw new ShowDependenciesParserException("Failed parsing show-dependencies", e);
        }
    }

    /**
     * Parses the resolved file for project dependencies
     */
    protected SwiftResolved parseResolvedFile(String projectDirectory, boolean asFallback) throws ResolvedParserException {
        logger.debug("SwiftExecuter - Parsing resolved file for project: {}", projectDirectory);
        String lockFilePath = Paths.get(projectDirectory, getResolvedFileName()).toString();

        File file = new File(lockFilePath);
        if(!file.exists()) {
            logger.warn("SwiftExecuter - Resolved file not found at '{}'", lockFilePath);
            // asFallback decides whether failures are also reported to ScaRes as ERROR. When the
            // file is only read to enrich commits (asFallback false), a missing or broken file is
            // just logged before the exception.
            if (asFallback) {
                scaRes.addProjRes(rootManifest, "swift", LevelEnum.ERROR, ResTypeEnum.FILE_NOT_FOUND, "Fallback could not be used, missing *" + RESOLVED_FILE_NAME + "* file.", true);
            }
            throw new ResolvedParserException("Resolved file not found");
        }

        // The fallback notice is recorded before parsing, so if parsing then fails the project
        // ends up with both this INFO entry and the ERROR entry below.
        if (asFallback) {
            scaRes.addProjRes(rootManifest, "swift", LevelEnum.INFO, ResTypeEnum.FALLBACK_USED, "Primary resolution failed, fallback is used:<br>returns dependencies as flat list with no dependency hierarchy.", true);
        }

        try{
            return new ObjectMapper().readValue(file, SwiftResolved.class);
        } catch (Exception e) {
            logger.warn("SwiftExecuter - failed parsing resolved file {}: {}", projectDirectory, e.getMessage());
            if (asFallback) {
                scaRes.addProjRes(rootManifest, "swift", LevelEnum.ERROR, ResTypeEnum.FILE_PARSING, "Failed to parse *" + RESOLVED_FILE_NAME + "* file:<br>" + e.getMessage(), true);
            }
            throw new ResolvedParserException("Failed parsing resolved file", e);
        }
    }

    /**
     * Gets the dependency tree using the 'swift package show-dependencies' command
     */
    protected Collection<DependencyInfo> getDependencyTreeFromShowDependenciesCommand(String projectDirectory) throws ShowDependenciesParserException {
        logger.debug("SwiftExecuter - Getting Swift dependencies tree using show-dependencies command for project: {}", projectDirectory);
        SwiftShowDependencies deps = this.showDependenciesParser.parseShowDependencies(projectDirectory);
        // The manifest path is projectDirectory/Package.swift; its parent directory is later used
        // to find Package.resolved for commit enrichment.
        deps.setManifestFilePath(Paths.get(projectDirectory, getManifestFileName()).toString());

        // if there are no dependencies, return empty list
        if(!deps.hasDependencies()) {
            return Collections.emptyList();
        }
        // directDependencies holds the IDs of top-level packages, dependencyToChildren holds
        // parent-to-child ID edges, and dependencyInfos holds one DependencyInfo per unique ID;
        // all three feed the hierarchy builder.
        Set<String> directDependencies = new HashSet<>();
        Map<String, Set<String>> dependencyToChildren = new HashMap<>();
        Map<String, DependencyInfo> dependencyInfos = new HashMap<>();

        String manifestFileName = deps.getManifestFilePath();
        // Depth-first walk. A package reached under several parents is visited once per
        // occurrence, so its DependencyInfo is rebuilt and overwritten each time, while its child
        // edges merge into one set.
        Stack<Object> stack = new Stack<>();
        for(SwiftShowDependencies child : deps.getDependencies()) {
            directDependencies.add(child.getUniqueID());
            stack.push(child);
        }

        while(!stack.isEmpty()) {
            Object object = stack.pop();
            // Anything that is not a SwiftShowDependencies is logged and skipped instead of
            // failing the walk.
            if(!(object instanceof SwiftShowDependencies)){
                logger.warn("SwiftExecuter - Unexpected object in stack: {}", object.getClass().getName());
                continue;
            }


            SwiftShowDependencies currentLevel = (SwiftShowDependencies) object;
            dependencyInfos.put(currentLevel.getUniqueID(), getDependencyInfoFromSwiftShowDependencies(currentLevel, manifestFileName));

            if (currentLevel.hasDependencies()) {
                for (SwiftShowDependencies child : currentLevel.getDependencies()) {
                    stack.push(child);
                    // putIfAbsent keeps the existing child set when the same parent ID is visited
                    // again, so edges from every occurrence accumulate.
                    dependencyToChildren.putIfAbsent(currentLevel.getUniqueID(), new HashSet<>());
                    dependencyToChildren.get(currentLevel.getUniqueID()).add(child.getUniqueID());
                }
            }
        }
        if(manifestFileName != null && !manifestFileName.isEmpty()){
            try{
                // The parent of the manifest path is the project directory, made absolute. Passing
                // false keeps a missing or unreadable resolved file from being reported as an
                // error; the tree is still returned, just without commits.
                enrichCommitFromResolvedFile(dependencyInfos, this.resolvedParser.parseResolvedFile(Paths.get(manifestFileName).getParent().toAbsolutePath().toString(), false));
            }
            catch (ResolvedParserException e){
                logger.debug("SwiftExecuter - Failed enriching commit from resolved file: failed parsing resolved file for project {}: {}", projectDirectory, e.getMessage());
            }
        }

        return DependencyInfoUtils.buildHierarchyTreeDeduped(directDependencies, dependencyToChildren, dependencyInfos);
    }

    /**
     * Returns the dependency tree from the resolved file
     */
    protected Collection<DependencyInfo> getDependencyTreeFromResolvedFile(String projectDirectory) throws ResolvedParserException {
        logger.debug("SwiftExecuter - Getting Swift dependencies tree from resolved file for project: {}", projectDirectory);
        // Passing true makes failures and fallback use visible in ScaRes. Each pin becomes a
        // top-level entry, with no parent-child links.
        SwiftResolved swiftResolved = this.resolvedParser.parseResolvedFile(projectDirectory, true);
        Collection<DependencyInfo> dependencies = new ArrayList<>();

        for(SwiftResolvedPin pin : swiftResolved.getPins()) {
            dependencies.add(getDependencyInfoFromSwiftResolvedPin(pin, projectDirectory));
        }

        return dependencies;
    }

    /**
     * Enhance dependencies with the commit ID from the resolved file, and calculate SHA1
     */
    protected void enrichCommitFromResolvedFile(Map<String, DependencyInfo> dependencyInfos, SwiftResolved swiftResolved){
        // With nothing from show-dependencies, pins have nothing to attach to, so the resolved
        // file is not even iterated.
        if (dependencyInfos.isEmpty()) {
            return;
        }

        logger.debug("SwiftExecuter - Enriching dependencies with commit from resolved file");
        for (SwiftResolvedPin pin : swiftResolved.getPins()) {

            // Pins match tree entries by unique ID. A pin with no matching entry is not added to
            // the result; it is only warned about.
            if (!dependencyInfos.containsKey(pin.getUniqueID())) {
                logger.warn("SwiftExecuter - Dependency '" + pin.getUniqueID() + "' was found in resolved file but not in show-dependencies output.");
                continue;
            }

            DependencyInfo dependencyInfo = dependencyInfos.get(pin.getUniqueID());
            // The commit from the pin overwrites any existing commit, and the SHA1 is then
            // recomputed from groupId plus that commit.
            dependencyInfo.setCommit(pin.getState().getRevision());
            dependencyInfo.setSha1(this.calculateSha1(dependencyInfo));
        }
    }

    /**
     * Retrieves the absolute paths of local (file system) package dependencies
     */
    protected Collection<String> getLocalPackagePaths(String projectDirectory) {
        List<String> args = Arrays.asList(CMD_SWIFT, "package", "dump-package");

        // On failure this returns an empty list rather than throwing, so a project whose manifest
        // cannot be dumped simply reports no local packages.
        Command cmd = new Command(projectDirectory, args).setReadOutput(false).setReadErrors(false).setTimeout(DUMP_PACKAGE_TIMEOUT);
        cmd.setAppendFailure(false);

        if(!cmd.execute()) {
            logger.debug("SwiftExecuter - could not dump the manifest of {}", projectDirectory);
            return Collections.emptyList();
        }

        return parseLocalPackagePaths(cmd.getOutputFile());
    }

    /**
     * Parses the absolute path of local package dependencies from a file containing the output of `swift package dump-package`
     */
    protected Collection<String> parseLocalPackagePaths(File manifestDump) {
        Collection<String> paths = new ArrayList<>();
        try {
            JsonNode manifest = new ObjectMapper().readTree(manifestDump);

            // path() returns a missing node for absent keys, and iterating it yields nothing, so a
            // manifest without "dependencies" or "fileSystem" gives an empty list. Entries
            // collected before a parse exception are still returned.
            for (JsonNode dependency : manifest.path("dependencies")) {
                for (JsonNode local : dependency.path("fileSystem")) {
                    String path = local.path("path").asText("");
                    if (!path.isEmpty()) {
                        // Relative paths resolve against the JVM working directory, not the
                        // project directory; for example "../Lib" run from /work/app becomes
                        // /work/Lib after normalize.
                        paths.add(Paths.get(path).toAbsolutePath().normalize().toString());
                    }
                }
            }
        } catch (Exception e) {
            logger.debug("SwiftExecuter - failed parsing the manifest dump {}: {}", manifestDump, e.getMessage());
        }
        return paths;
    }

    public static String getSwiftCommand() {
        return CMD_SWIFT;
    }

    public static String getManifestFileName(){
        return MANIFEST_FILE_NAME;
    }

    public static String getResolvedFileName(){
        return RESOLVED_FILE_NAME;
    }

    protected DependencyInfo getDependencyInfoFromSwiftShowDependencies(SwiftShowDependencies swiftDependency, String manifestFilePath){
        DependencyInfo d = new DependencyInfo();

        d.setDependencyFile(manifestFilePath);

        // An empty version or the literal "unspecified" (as in a local package) becomes "0.0.0",
        // so calculateAdditionalSha1 still gets a non-empty version.
        String version = "unspecified".equals(swiftDependency.getVersion()) || swiftDependency.getVersion().isEmpty() ? "0.0.0" : swiftDependency.getVersion();
        String url = urlCleaner(swiftDependency.getUrl());

        d.setGroupId(url);
        d.setVersion(version);
        d.setFilename(swiftDependency.getName());
        d.setDependencyType(DependencyType.SWIFT);
        d.setArtifactId(swiftDependency.getName());
        d.setSystemPath(swiftDependency.getPath());
        // A package counts as local when its URL is non-empty and equal to its path, e.g. url and
        // path both "/src/Lib"; a remote URL never equals the checkout path.
        d.setIsModule(isLocalPackage(swiftDependency));
        d.setAdditionalSha1(this.calculateAdditionalSha1(d));

        return d;
    }

    private boolean isLocalPackage(SwiftShowDependencies swiftDependency){
        return !swiftDependency.getUrl().isEmpty() && swiftDependency.getUrl().equals(swiftDependency.getPath());
    }

    protected DependencyInfo getDependencyInfoFromSwiftResolvedPin(SwiftResolvedPin pin, String projectDirectory){
        DependencyInfo d = new DependencyInfo();

        d.setDependencyFile(Paths.get(projectDirectory, getResolvedFileName()).toString());

        // The repository URL is preferred and location is the fallback; likewise packageName is
        // preferred and identity is the fallback, since pins may carry either field.
        String url = urlCleaner(!pin.getRepositoryURL().isEmpty() ? pin.getRepositoryURL() : pin.getLocation());
        d.setArtifactId(!pin.getPackageName().isEmpty() ? pin.getPackageName() : pin.getIdentity());
        d.setCommit(pin.getState().getRevision());
        d.setVersion(pin.getState().getVersion());
        d.setDependencyType(DependencyType.SWIFT);
        d.setGroupId(url);

        // Each hash is computed only when its input exists, so a pin with a version but no
        // revision gets only the additional SHA1.
        if(!d.getVersion().isEmpty()){
            d.setAdditionalSha1(this.calculateAdditionalSha1(d));
        }
        if(!d.getCommit().isEmpty()){
            d.setSha1(this.calculateSha1(d));
        }

        return d;
    }

    protected String calculateSha1(DependencyInfo d){
        // Example: groupId "github.com/Apple/nio" with commit "AB12" hashes
        // "github.com/apple/nio_ab12_SWIFT". If either part is null or empty, the result is ""
        // instead of a hash.
        return d.getGroupId() != null && !d.getGroupId().isEmpty() && d.getCommit() != null && !d.getCommit().isEmpty() ? DependencyCalculator.calculateSHA1(d.getGroupId().toLowerCase() + "_" + d.getCommit().toLowerCase() + "_SWIFT") : "";
    }

    protected String calculateAdditionalSha1(DependencyInfo d){
        // Same scheme as calculateSha1, but keyed on version: "github.com/apple/nio" with "2.0.0"
        // hashes "github.com/apple/nio_2.0.0_SWIFT".
        return d.getGroupId() != null &&!d.getGroupId().isEmpty() && d.getVersion() != null && !d.getVersion().isEmpty() ? DependencyCalculator.calculateSHA1(d.getGroupId().toLowerCase() + "_" + d.getVersion().toLowerCase() + "_SWIFT") : "";
    }

    protected String urlCleaner(String url){
        if(url == null) return "";
        url = url.endsWith(".git") ? url.substring(0, url.length() - ".git".length()) : url;
        url = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        url = url.startsWith("git@") ? url.substring("git@".length()) : url;
        int splitIndex = url.indexOf("://");
        if(splitIndex != -1){
            url = url.substring(splitIndex + "://".length());
        }
        return url;
    }

    public void setShowDependenciesParser(ShowDependenciesParser showDependenciesParser) {
        this.showDependenciesParser = showDependenciesParser;
    }

    public void setResolvedParser(ResolvedParser resolvedParser) {
        this.resolvedParser = resolvedParser;
    }

    /**
     * Every CmdRes and ScaRes entry created afterwards is filed under this value, so it should be
     * set before the parse methods run.
     */
    public void setRootManifest(String rootManifest){
        this.rootManifest = rootManifest;
    }
}
