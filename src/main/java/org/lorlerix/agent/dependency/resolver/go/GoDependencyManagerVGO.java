/*
 * Collects Go module dependencies from go.mod and vendor/modules.txt, optionally running vgo
 * commands first to create or complete those files. getDependenciesFile prefers vendor/modules.txt
 * over go.mod, and parse dispatches on the file name to parseModulesTxt or parseGoMod. preStepInit
 * and preStepPostInit run 'vgo mod init', 'vgo build' and 'vgo mod vendor' to produce those files.
 * collectDependencies is a self-contained path that may copy the project to a temp folder,
 * optionally runs init and build, and parses only go.mod. recommendationHandler suggests VGO or
 * MODULES settings from where a dependency file lies and from the Go version that isGoVersionValid
 * reads.
 */
package org.lorlerix.agent.dependency.resolver.go;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.config.enums.GoDependencyManagerType;
import org.lorlerix.config.interfaces.EnableRecommendation;
import org.lorlerix.utils.OsUtils;
import org.lorlerix.utils.cli.Cli;
import org.lorlerix.utils.logger.LoggerFactory;

@EnableRecommendation(prefix = "go")
public class GoDependencyManagerVGO extends GoDependencyManagerAbstract {

    /**
     * Pseudo-version such as v0.0.0-20180101120000-abcdef123456 or v1.2.4-0.20180101120000-abcdef123456
     * (also after a pre-release, v1.2.4-pre.0.2018...): 14-digit timestamp, 12-character commit;
     * only the commit part is kept.
     */
    protected static final String PSEUDO_VERSION_REGEX = "v\\d+\\.\\d+\\.\\d+-([\\w.-]*\\.)?\\d{14}-\\w{12}";
    /**
     * Separator between the original and the replacement in a modules.txt module header.
     */
    private static final String GO_REPLACE_DIRECTIVE = "=>";
    private static final String GO_REPLACE = "replace";
    public static final String VGO = "VGO";
    /**
     * Lines in a go.mod require block that start with this after trimming are skipped.
     */
    private final String COMMENT_PREFIX = "//";
    /**
     * modules.txt annotation lines starting with this carry no module and are skipped.
     */
    private static final String GO_EXPLICIT = "## explicit";
    /**
     * Also used by the Modules subclass, so its log lines carry this class's logger name.
     */
    protected final Logger logger = LoggerFactory.getLogger(GoDependencyManagerVGO.class);

    public GoDependencyManagerVGO(boolean ignoreSourceFiles, boolean collectDependenciesAtRuntime, boolean goDetailedHierarchyTree) {
        super(ignoreSourceFiles, collectDependenciesAtRuntime, goDetailedHierarchyTree);
    }

    public GoDependencyManagerVGO() {
    }

    @Override
    public String[] getBomPattern() {
        return new String[]{"**/*go.mod"};
    }

    @Override
    public List<DependencyInfo> collectDependencies(String rootDirectory) throws Exception {
        logger.debug("collecting dependencies using 'Vgo'");
        List<DependencyInfo> dependencyInfos = new ArrayList<>();
        // Reset here, and set to true only when 'vgo mod init' below is about to create go.mod.
        allowDeleteNewFile = false;
        File goModFile = new File(rootDirectory + fileSeparator + "go.mod");

        boolean deleteTempFolder = false;
        String goPath = GoUtils.getEnvVariableGoPath();
        // Projects outside GOPATH are copied to a temp folder and scanned there; the copy is
        // deleted afterwards, also when no go.mod is found.
        if (StringUtils.isNotEmpty(goPath) && !Paths.get(rootDirectory).startsWith(goPath)) {
            rootDirectory = copyToTempFolder(rootDirectory).getPath();
            goModFile = new File(rootDirectory + fileSeparator + "go.mod");
            deleteTempFolder = true;
        }

        // With runtime collection on, a failed init or build is logged and passed to the
        // fail-error-level handler; after the handler returns, the method goes on, so an existing
        // go.mod is still parsed.
        if (collectDependenciesAtRuntime) {
            // if go.mod does not exist lets create one
            String[] commandArgs;
            boolean commandStatus;
            if (!goModFile.isFile()) {
                allowDeleteNewFile = true;
                commandArgs = cli.getCommandParams(GoDependencyManagerType.VGO.getType(), "mod", "init");
                commandStatus = cli.runCmdWithoutOutput(rootDirectory, commandArgs);

                if (!commandStatus) {
                    logger.warn("There was an error in running 'vgo mod init' command, go.mod has not been created, prestep failed.");
                    failErrorLevelHandler.handleFailErrorLevel("go.collectDependenciesAtRuntime = true but pre-step failed", logger, "preStep", isImpactAnalysisEnabled);
                }
            }

            // run "vgo build" to fetch related dependencies
            commandArgs = cli.getCommandParams(GoDependencyManagerType.VGO.getType(), "build");
            commandStatus = cli.runCmdWithoutOutput(rootDirectory, commandArgs);
            if (!commandStatus) {
                logger.warn("There was an error in running 'vgo build' command, please fix your code/imports for maximum results. The UA will try to parse the 'go.mod' file as-is.");
                failErrorLevelHandler.handleFailErrorLevel("go.collectDependenciesAtRuntime = true but pre-step failed", logger, "preStep", isImpactAnalysisEnabled);
            }
        }

        // Only go.mod is parsed here, even if vendor/modules.txt exists; a missing go.mod becomes
        // an exception, thrown after the temporary copy is removed.
        if (goModFile.isFile()) {
            dependencyInfos.addAll(parseGoMod(goModFile));
        } else {
            if (deleteTempFolder) {
                FileUtils.deleteDirectory(new File(rootDirectory));
            }
            throw new Exception("Cannot find go.mod file."
                    + "  Make sure 'go.collectDependenciesAtRuntime' is set to true"
                    + " or create an empty go.mod file and run the 'vgo build' command.");
        }

        if (deleteTempFolder) {
            FileUtils.deleteDirectory(new File(rootDirectory));
        }
        return dependencyInfos;
    }

    public List<DependencyInfo> parseGoMod(File goModFile) throws FileNotFoundException {
        List<DependencyInfo> dependencyInfos = new ArrayList<>();
        String currLine;
        boolean insideRequire = false;
        try (FileReader fileReader = new FileReader(goModFile);
             BufferedReader bufferedReader = new BufferedReader(fileReader)) {
            while ((currLine = bufferedReader.readLine()) != null) {
                try {
                    // if line starts with "require" then we will extract dependency name and version
                    if (currLine.startsWith("require")) {
                        if (currLine.trim().endsWith(Character.toString('('))) {
                            insideRequire = true;
                            continue;
                        } else {
                            String[] requiresLine = currLine.split(" ");

                            DependencyInfo dependencyInfo = createDependencyInfo(requiresLine[1], requiresLine[2]);
                            dependencyInfos.add(dependencyInfo);
                        }
                    }
                    // Inside a block, blank and comment lines are skipped and a line ending in ')'
                    // closes it. Other lines lose their tabs and are split on spaces, so
                    // 'github.com/a/b v1.2.3 // indirect' gives path github.com/a/b and version
                    // v1.2.3, with later fields ignored.
                    if (insideRequire && !currLine.trim().equals("") && !currLine.trim().startsWith(COMMENT_PREFIX)) {
                        if (currLine.trim().endsWith(Character.toString(')'))) {
                            insideRequire = false;
                            continue;
                        } else {
                            currLine = currLine.replaceAll("\t", "");
                            String[] spaceSplit = currLine.split(" ");

                            DependencyInfo dependencyInfo = createDependencyInfo(spaceSplit[0], spaceSplit[1]);
                            dependencyInfos.add(dependencyInfo);
                        }
                    }

                } catch (IndexOutOfBoundsException outOfBounds) {
                    logger.warn("IndexOutOfBound Exception: row: {} , {}", currLine, outOfBounds.getMessage());
                }
            }
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException io) {
            logger.warn("IOException: {}", io.getMessage());
            logger.debug("", io);
        }
        return dependencyInfos;
    }

    public List<DependencyInfo> parseModulesTxt(File modulesFile) throws FileNotFoundException {
        List<DependencyInfo> dependencyInfos = new ArrayList<>();

        String currLine;
        String name;
        String version;
        String commitId;

        try (FileReader fileReader = new FileReader(modulesFile);
             BufferedReader bufferedReader = new BufferedReader(fileReader)) {
            version = null;
            commitId = null;
            // version and commitId persist across lines: a '# path version' header sets them, and
            // each following non-'#' line is taken whole as a package name that gets that module's
            // version or commit. Lines before any header get neither.
            while ((currLine = bufferedReader.readLine()) != null) {
                if (currLine.startsWith("#")) {
                    // '## explicit' annotations and '#' lines without a space are skipped without
                    // touching the current version or commit.
                    if (currLine.startsWith(GO_EXPLICIT) || !currLine.contains(" ")) {
                        continue;
                    }
                    String[] dependencyDetails = currLine.split(" ");
                    // Headers with fewer than three fields are skipped, leaving the previous
                    // module's version in force for the package lines after them.
                    if (dependencyDetails.length < 3) {
                        continue;
                    }
                    // "# old v => new v2" has six or more fields, "# old => new v2" five; the
                    // replacement path and version are used instead of the original ones.
                    if (dependencyDetails.length > 5 && dependencyDetails[3].equals(GO_REPLACE_DIRECTIVE)) {
                        dependencyDetails[1] = dependencyDetails[4];
                        dependencyDetails[2] = dependencyDetails[5];
                    } else if (dependencyDetails.length > 4 && dependencyDetails[2].equals(GO_REPLACE_DIRECTIVE)) {
                        dependencyDetails[1] = dependencyDetails[3];
                        dependencyDetails[2] = dependencyDetails[4];
                    }
                    // A replacement by a local directory, such as '# a v1.0.0 => ../a', has five
                    // fields with '=>' at index 3, so it matches neither branch and the original
                    // path and version are kept.
                    name = dependencyDetails[1];
                    Pattern pattern = Pattern.compile(PSEUDO_VERSION_REGEX);
                    Matcher matcher = pattern.matcher(dependencyDetails[2]);
                    // find matches anywhere in the token. For v0.0.0-20180101120000-abcdef123456,
                    // the text after the last '-' gives commit abcdef123456 and no version; any
                    // other token becomes the version with no commit.
                    if (matcher.find()) {
                        commitId = dependencyDetails[2].substring(dependencyDetails[2].lastIndexOf("-") + 1);
                        version = null;
                    } else {
                        version = dependencyDetails[2];
                        commitId = null;
                    }
                } else {
                    name = currLine;
                }

                DependencyInfo dependencyInfo = new DependencyInfo();
                dependencyInfo.setGroupId(getGroupId(name));
                dependencyInfo.setArtifactId(name);
                if (StringUtils.isNotEmpty(version)){
                    dependencyInfo.setVersion(cleanVersion(version));
                }
                if (StringUtils.isNotEmpty(commitId)){
                    dependencyInfo.setCommit(commitId);
                }
                dependencyInfo.setDependencyType(DependencyType.GO);
                setSha1(dependencyInfo);
                // Duplicates, as judged by DependencyInfo.equals, are dropped, keeping the first
                // occurrence in file order.
                if (!dependencyInfos.contains(dependencyInfo)) {
                    dependencyInfos.add(dependencyInfo);
                }
            }
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException io) {
            logger.warn("IOException: {}", io.getMessage());
            logger.debug("", io);
        } catch (Exception e) {
            logger.warn("Exception: {}", e.getMessage());
            logger.debug("", e);
        }
        return dependencyInfos;
    }

    protected boolean isGoVersionValid() {
        // Runs 'go version' in the current directory with a new Cli rather than the shared cli
        // field; anything other than exactly one output line counts as invalid.
        List<String> lines = new Cli().runCmd(".", new String[]{"go", "version"});

        if (lines == null || lines.size() != 1) {
            logger.debug("failed extracting go version");
            return false;
        }

        try {
            // For 'go version go1.12.5 linux/amd64' the third field is 'go1.12.5', and dropping
            // its first two characters leaves '1.12.5'.
            String goVersion = lines.get(0).split(" ")[2]
                    .substring(2);

            if (!goVersion.contains(".")) {
                logger.warn("failed extracting go version out of {}", goVersion);
                return false;
            }

            String[] version = goVersion.split("\\.");
            // Only the major and minor numbers count: 1.12.5 passes, 1.9 fails because 9 < 11, and
            // any major above 1 passes whatever its minor.
            if (Integer.parseInt(version[0]) <= 1) {
                if (Integer.parseInt(version[1]) < 11) {
                    logger.warn("found Go version {}; scanning without dependency manager is supported from Go version 1.11 and above", goVersion);
                    return false;
                }
            }

            return true;
        } catch (IndexOutOfBoundsException | NumberFormatException e) {
            logger.warn("failed extracting go version out of {}", lines.get(0));
        }
        return false;
    }

    @Override
    public boolean isImprovedResolving() {
        return true;
    }

    @Override
    public boolean preStepInit(String directory) {
        logger.debug("GoDependencyManager VGO -  preStepInit() - Start - Directory {}", directory);

        allowDeleteNewFile = false;
        File dependenciesFile = getDependenciesFile(directory);
        boolean statusInit = true;

        String[] commandArgs;
        // Runs 'vgo mod init' only when getDependenciesFile finds neither vendor/modules.txt nor
        // go.mod; otherwise the step succeeds without running a command.
        if (dependenciesFile == null) {
            allowDeleteNewFile = true;
            commandArgs = cli.getCommandParams(GoDependencyManagerType.VGO.getType(), "mod", "init");
            statusInit = cli.runCmdWithoutOutput(directory, commandArgs);
        }
        logger.debug("GoDependencyManager VGO -  preStepInit() - EndEnd - Status {}", statusInit);

        return statusInit;
    }

    @Override
    public boolean preStepPostInit(String directory) {
        logger.debug("GoDependencyManager VGO -  preStepPostInit() - Start - Directory {}", directory);

        String[] commandArgs;
        commandArgs = cli.getCommandParams(GoDependencyManagerType.VGO.getType(), "build");
        // 'vgo mod vendor' runs even if the build failed; the step succeeds only when both
        // commands do.
        boolean buildStatus = cli.runCmdWithoutOutput(directory, commandArgs);

        commandArgs = cli.getCommandParams(GoDependencyManagerType.VGO.getType(), "mod", "vendor");
        boolean vendorStatus = cli.runCmdWithoutOutput(directory, commandArgs);
        boolean commandStatus = buildStatus && vendorStatus;

        logger.debug("GoDependencyManager VGO -  preStepPostInit() - End - Status {}", commandStatus);
        return commandStatus;
    }

    @Override
    public File getDependenciesFile(String directory) {
        logger.debug("GoDependencyManager Modules/VGO - getDependenciesFile - START - {}", directory);
        // vendor/modules.txt is preferred over go.mod; the result is null when neither is a
        // regular file, which preStepInit treats as the cue to create go.mod.
        File modulesFile = new File(directory + fileSeparator + "vendor" + fileSeparator + "modules.txt");
        if (!modulesFile.isFile()) {
            File goModFile = new File(directory + fileSeparator + "go.mod");
            if (!goModFile.isFile()) {
                goModFile = null;
            }
            modulesFile = goModFile;
        }
        logger.debug("GoDependencyManager Modules/VGO - getDependenciesFile - END - status: {}", modulesFile != null);
        return modulesFile;
    }

    @Override
    public List<DependencyInfo> parse(File file) throws FileNotFoundException {
        logger.debug("GoDependencyManager Modules/VGO - parse() - Start");
        List<DependencyInfo> dependencyInfos;

        // Files named exactly modules.txt go to parseModulesTxt; any other file, go.mod included,
        // is read as go.mod.
        if (file.getName().equals("modules.txt")) {
            dependencyInfos = parseModulesTxt(file);
        } else {
            dependencyInfos = parseGoMod(file);
        }
        logger.debug("GoDependencyManager Modules/VGO - parse() - End, found: {} dependencies", dependencyInfos.size());
        return dependencyInfos;
    }

    @Override
    public String getInitErrorMessage() {
        return "There was an error in running 'vgo mod init' command, go.mod has not been created, prestep failed.";
    }

    @Override
    public String getPostInitErrorMessage() {
        return "There was an error in running 'vgo build' command, please fix your code/imports for maximum results.";
    }

    @Override
    public String getFileErrorMessage() {
        return "Cannot find go.mod file. '" + getDependencyManager().getType() +
                "' package manager initialize command failed. The UA was unable to extract any dependencies.";
    }

    @Override
    protected boolean deleteNewlyCreatedFiles() {
        return false;
    }

    @Override
    protected GoDependencyManagerType getDependencyManager() {
        return GoDependencyManagerType.VGO;
    }

    @Override
    protected String[] getManifestFileArr() {
        return new String[]{"go.mod"};
    }

    @Override
    public String getPackageManager() {
        return GoDependencyManagerVGO.VGO;
    }

    @Override
    public Collection<String> getRecommendationIncludes() {
        return new LinkedList<>();
    }

    @Override
    public void recommendationHandler(Set<String> filesSet, Map<String, Object> params) {
        String goPath = GoUtils.getEnvVariableGoPath();

        // Only the first path ending in go.mod or vendor/modules.txt is examined: the loop breaks
        // after it even when no setting is made, and putIfAbsent leaves values already in params
        // unchanged.
        for (String filePath : filesSet) {
            if (filePath.endsWith(OsUtils.SYS_FILE_SEPARATOR + "go.mod") || filePath.endsWith(OsUtils.SYS_FILE_SEPARATOR + "vendor" + OsUtils.SYS_FILE_SEPARATOR + "modules.txt")) {
                // Under GOPATH, VGO is suggested; elsewhere MODULES is suggested only when
                // isGoVersionValid accepts the installed Go, and otherwise nothing is set.
                if (goPath != null && Paths.get(filePath).startsWith(goPath)) {
                    params.putIfAbsent("go.resolveDependencies", true);
                    params.putIfAbsent("go.dependencyManager", GoDependencyManagerType.VGO.getType());
                    logger.info("{} file/folder detected", "go.mod or modules.txt");
                } else if (isGoVersionValid()) {
                    params.putIfAbsent("go.resolveDependencies", true);
                    params.putIfAbsent("go.dependencyManager", GoDependencyManagerType.MODULES.getType());
                    logger.info("{} file/folder detected", "go.mod or modules.txt");
                }
                break;
            }
        }
    }

    @Override
    public String[] getValidateCommandParams() {
        return new String[]{"go", "version"};
    }

}
