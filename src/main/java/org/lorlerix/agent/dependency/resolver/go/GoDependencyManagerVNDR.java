/*
 * Resolves Go dependencies for projects managed by vndr by reading a vendor.conf manifest.
 * collectDependencies can run "vndr init" in the root directory first, then parses the vendor.conf
 * found there. A staged path is also offered: preStepInit prepares vendor.conf, preStepPostInit
 * runs plain vndr, getDependenciesFile locates the file and parse reads it. Every accepted
 * manifest line becomes a GO DependencyInfo holding the import path and commit. The inherited
 * allowDeleteNewFile flag and pathsToRenamedFiles map carry pre-step state, and
 * recommendationHandler suggests this manager when a vendor.conf is detected.
 */
package org.lorlerix.agent.dependency.resolver.go;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.config.enums.GoDependencyManagerType;
import org.lorlerix.config.interfaces.EnableRecommendation;
import org.lorlerix.utils.OsUtils;
import org.lorlerix.utils.files.TimeUtils;
import org.lorlerix.utils.logger.LoggerFactory;

/**
 * Represents the vndr dependency manager used by go.
 */
@EnableRecommendation(prefix = "go")
public class GoDependencyManagerVNDR extends GoDependencyManagerAbstract {

    /**
     * Name returned by getPackageManager.
     */
    public static final String VNDR = "VNDR";
    private final Logger logger = LoggerFactory.getLogger(GoDependencyManagerVNDR.class);

    public GoDependencyManagerVNDR(boolean ignoreSourceFiles, boolean collectDependenciesAtRuntime,
         boolean goDetailedHierarchyTree) {
        super(ignoreSourceFiles, collectDependenciesAtRuntime, goDetailedHierarchyTree);
    }

    public GoDependencyManagerVNDR() {
        super();
    }

    @Override
    public String[] getBomPattern() {
        return new String[] { "**/*vendor.conf" };
    }

    /**
     * Optionally runs "vndr init" when collectDependenciesAtRuntime is set, then parses
     * rootDirectory/vendor.conf. A failed init only warns and goes through the fail-level handler,
     * so an existing vendor.conf is still parsed; a missing file throws.
     */
    @Override
    public List<DependencyInfo> collectDependencies(String rootDirectory) throws Exception {
        logger.debug("collecting dependencies using 'vndr'");
        String[] commandArgs = null;
        Boolean commandStatus = null;
        List<DependencyInfo> dependencyInfos = new ArrayList<>();
        // Reset on every call so the flag ends up true only when init ran and succeeded during
        // this call.
        allowDeleteNewFile = false;
        if (collectDependenciesAtRuntime) {
            commandArgs = cli.getCommandParams(GoDependencyManagerType.VNDR.getType(), "init");
            commandStatus = cli.runCmdWithoutOutput(rootDirectory, commandArgs);
            allowDeleteNewFile = commandStatus;
            if (!commandStatus) {
                logger.warn("Can't run 'vndr init' command, output might be outdated. Run the command manually.");
                failErrorLevelHandler.handleFailErrorLevel("go.collectDependenciesAtRuntime = true but pre-step failed", logger, "preStep",
                        isImpactAnalysisEnabled);
            }
        }
        // Looked up only directly in rootDirectory. getBomPattern, by contrast, matches any file
        // name ending in vendor.conf at any depth.
        File vndrConf = new File(rootDirectory + fileSeparator + "vendor.conf");
        if (vndrConf.isFile()) {
            dependencyInfos.addAll(parseVendorConf(vndrConf));
        } else {
            throw new Exception("Cannot find vendor.conf file.  Please make sure 'vndr' is installed " +
                    "and make sure 'go.collectDependenciesAtRuntime' is set to true " +
                    "or run 'vndr init' command");
        }
        return dependencyInfos;
    }

    /**
     * parse vendor.conf file
     *
     * @param vendorConf vendor.conf file
     * @return Dependency Info List
     */
    private List<DependencyInfo> parseVendorConf(File vendorConf) throws IOException {
        logger.debug("GoDependencyManager VNDR - parseVendorConf - START - {}", vendorConf.getPath());
        List<DependencyInfo> dependencyInfos = new ArrayList<>();
        // Lines that parseSingleLine rejects come back as null and are skipped, so an empty or
        // comment-only file yields an empty list. A FileNotFoundException is rethrown unchanged
        // and reaches callers as an IOException.
        try (BufferedReader bufferedReader = new BufferedReader(new FileReader(vendorConf));) {
            String currLine;
            while ((currLine = bufferedReader.readLine()) != null) {
                DependencyInfo dependencyInfo = parseSingleLine(currLine);
                if (dependencyInfo != null)
                    dependencyInfos.add(dependencyInfo);
            }
        } catch (FileNotFoundException except) {
            throw except;
        }

        logger.debug("GoDependencyManager VNDR - parseVendorConf - END - {}", dependencyInfos.size());
        return dependencyInfos;
    }

    /**
     * parse line of vendor.conf file
     *
     * @param currLine Line from vendor.conf file
     * @return Dependency Info
     */
    private DependencyInfo parseSingleLine(String currLine) {
        try {
            // Lines with no literal space character, such as blank lines or lines separated only
            // by tabs, are rejected before any normalising.
            if (!currLine.contains(" ")) {
                return null;
            }
            DependencyInfo dependencyInfo = new DependencyInfo();
            // Runs of whitespace collapse to one space and the ends are trimmed. For example, "
            // github.com/pkg/errors   v0.8.0  # pin" gives the fields github.com/pkg/errors,
            // v0.8.0, # and pin, of which only the first two are used. Trimming first also lets
            // indented comment lines be caught by the # check.
            currLine = currLine.replaceAll("\\s+", " ").trim();
            if (currLine.startsWith("#")) {
                return null;
            }
            String[] split = currLine.split(" ");
            // A line such as " foo" trims to the single field "foo" and is dropped here.
            if (split.length < 2) {
                return null;
            }
            // The full import path serves as the artifactId and, through getGroupId, as the source
            // of the groupId. The second field is stored as the commit, and any further fields are
            // ignored.
            String name = split[0];
            dependencyInfo.setGroupId(getGroupId(name));
            dependencyInfo.setArtifactId(name);
            dependencyInfo.setCommit(split[1]);
            dependencyInfo.setDependencyType(DependencyType.GO);
            setSha1(dependencyInfo);
            return dependencyInfo;
        } catch (Exception e) {
            logger.debug("Unable to parse line {}, {}", currLine, e.getMessage());
            return null;
        }
    }

    @Override
    public boolean isImprovedResolving() {
        return true;
    }

    /**
     * Returns the init result when there is no vendor folder. Returns true, skipping init, when
     * both the folder and vendor.conf exist. Returns false when the folder exists but vendor.conf
     * does not.
     */
    @Override
    public boolean preStepInit(String directory) {
        logger.debug("GoDependencyManager VNDR - preStepInit - START - {}", directory);
        boolean commandStatus = false;
        allowDeleteNewFile = false;
        File vendorDir = new File(directory + fileSeparator + "vendor");
        File vendorConf = new File(directory + fileSeparator + "vendor.conf");
        boolean dirExists = vendorDir.isDirectory();
        boolean confExists = vendorConf.isFile();
        // A vendor.conf with no vendor folder is renamed to a timestamped name, so init does not
        // find it. The original name is recorded against the new File, and confExists is forced
        // false even if the rename fails.
        if (!dirExists && confExists) {
            String fileName = TimeUtils.getFileNameWithTimeStamp("vendor", ".conf");
            if (vendorConf.renameTo(new File(directory + fileSeparator + fileName))) {
            	pathsToRenamedFiles.put(vendorConf.getName(), new File(
 					   vendorConf.getParent() + fileSeparator + fileName));
                logger.warn("Vendor folder doesn't exist, file: {} will be renamed to {}", vendorConf.getPath(), fileName);
            }
            confExists = false;
        }
        if (!dirExists) {
            // Set before init runs and kept whatever its outcome, unlike collectDependencies,
            // which ties the flag to the command succeeding.
            allowDeleteNewFile = true;
            String[] commandArgs = cli.getCommandParams(GoDependencyManagerType.VNDR.getType(), "init");
            commandStatus = cli.runCmdWithoutOutput(directory, commandArgs);
        } else if (confExists) {
            commandStatus = true;
            logger.debug("GoDependencyManager VNDR - preStepInit - vendor.conf and vendor exists, init command skipped");
        }

        logger.debug("GoDependencyManager VNDR - preStepInit - END - {}", commandStatus);
        return commandStatus;
    }

    /**
     * Runs the bare vndr command, with its type name and no arguments, in the directory and
     * returns whether it succeeded.
     */
    @Override
    public boolean preStepPostInit(String directory) {
        logger.debug("GoDependencyManager VNDR - preStepPostInit - START - {}", directory);
        String[] commandArgs = { GoDependencyManagerType.VNDR.getType() };
        boolean commandStatus = cli.runCmdWithoutOutput(directory, commandArgs);
        logger.debug("GoDependencyManager VNDR - preStepPostInit - END - {}", commandStatus);
        return commandStatus;
    }

    /**
     * Returns null instead of a File when vendor.conf is absent, so callers must check for null.
     */
    @Override
    public File getDependenciesFile(String directory) {
        logger.debug("GoDependencyManager VNDR - getDependenciesFile - START - {}", directory);
        File conf = new File(directory + fileSeparator + "vendor.conf");
        if (!conf.isFile()){
            conf = null;
        }
        logger.debug("GoDependencyManager VNDR - getDependenciesFile - END - status: {}", conf != null);
        return conf;
    }

    /**
     * Returns null when reading fails, but an empty list when the file holds no usable entries, so
     * the two outcomes can be told apart.
     */
    @Override
    public List<DependencyInfo> parse(File file) {
        logger.debug("GoDependencyManager VNDR - parse - start - {}", file != null ? file.getPath() : null);
        List<DependencyInfo> dependencyInfoList = null;
        try {
            dependencyInfoList = parseVendorConf(file);
        } catch (IOException e) {
            logger.warn("GoDependencyManager VNDR - parse - error parsing file", e);
        }
        logger.debug("GoDependencyManager VNDR - parse - END - dependency result size: {}",
                dependencyInfoList != null ? dependencyInfoList.size() : 0);
        return dependencyInfoList;
    }

    @Override
    public String getInitErrorMessage() {
        return "Can't run 'vndr init' command, output might be outdated. Run the command manually.";
    }

    @Override
    public String getPostInitErrorMessage() {
        return "";
    }

    /**
     * The manager type in the message comes from getDependencyManager, which here is VNDR.
     */
    @Override
    public String getFileErrorMessage() {
        return "Cannot find vendor.conf file. '" + getDependencyManager().getType()
                + "' package manager initialize command failed. The UA was unable to extract any dependencies.";
    }

    @Override
    protected boolean deleteNewlyCreatedFiles() {
        return false;
    }

    @Override
    protected GoDependencyManagerType getDependencyManager(){
        return GoDependencyManagerType.VNDR;
    }

    @Override
    protected String[] getManifestFileArr() {
        return new String[] { "vendor.conf" };
    }

    @Override
    public String getPackageManager() {
        return VNDR;
    }

    /**
     * A new empty list on each call.
     */
    @Override
    public Collection<String> getRecommendationIncludes() {
        return new LinkedList<>();
    }

    /**
     * Stops at the first path ending in separator + "vendor.conf" outside excluded folders. Unlike
     * getBomPattern, a name such as myvendor.conf does not match. putIfAbsent keeps any values
     * already present in params.
     */
    @Override
    public void recommendationHandler(Set<String> filesSet, Map<String, Object> params) {
        for (String filePath : filesSet) {
            if (filePath.endsWith(OsUtils.SYS_FILE_SEPARATOR + "vendor.conf") &&
                    !isExcludedTargetFolder(filePath)) {
                params.putIfAbsent("go.resolveDependencies", true);
                params.putIfAbsent("go.dependencyManager", GoDependencyManagerType.VNDR.getType());

                logger.info("{} file/folder detected", "vendor.conf", "go.dependencyManager", GoDependencyManagerType.VNDR.getType());
                break;
            }
        }
    }

    /**
     * Only the Go toolchain is validated, not the vndr tool itself.
     */
    @Override
    public String[] getValidateCommandParams() {
        return new String[] { "go", "version" };
    }
}
