/*
 * Resolves Go dependencies with the go command instead of vgo, reusing the go.mod and
 * vendor/modules.txt parsing it inherits. preStepInit creates a go.mod with 'go mod init' only
 * when neither dependency file exists and modules are usable. preStepPostInit then runs 'go build'
 * and 'go mod vendor'. Both steps go through checkForModulesAvailability, which caches the Go
 * version check in modulesAvailable and re-checks the folder against GOPATH and GO111MODULE on
 * each call. getVendorPath must run before isExtractedFromCacheFolder, because it sets the
 * vendorFolderFound flag that the latter reads.
 */
package org.lorlerix.agent.dependency.resolver.go;

import java.io.File;
import java.nio.file.Paths;

import org.apache.commons.lang3.StringUtils;
import org.lorlerix.config.enums.GoDependencyManagerType;
import org.lorlerix.config.interfaces.EnableRecommendation;

@EnableRecommendation(prefix = "go")
public class GoDependencyManagerModules extends GoDependencyManagerVGO {

    public static final String MODULES = "MODULES";
    /**
     * Boxed so null means "not yet checked"; whether the Go version allows modules is checked once
     * and then reused for every directory this instance handles.
     */
    private Boolean modulesAvailable;
    /**
     * Set as a side effect of getVendorPath; isExtractedFromCacheFolder reads it, so getVendorPath
     * must run first.
     */
    private boolean vendorFolderFound;

    public GoDependencyManagerModules(boolean ignoreSourceFiles, boolean collectDependenciesAtRuntime, boolean goDetailedHierarchyTree) {
        super(ignoreSourceFiles, collectDependenciesAtRuntime, goDetailedHierarchyTree);
    }

    public GoDependencyManagerModules() {
    }

    @Override
    protected File copyToTempFolder(String rootDirectory) {
        return null;
    }

    @Override
    public boolean preStepInit(String directory) {
        logger.debug("GoDependencyManager Modules -  preStepInit() - Start - Directory {}", directory);

        // Reset on every call, and set to true only when 'go mod init' is about to create a new
        // go.mod here.
        allowDeleteNewFile = false;
        boolean statusInit = true;
        File dependenciesFile = getDependenciesFile(directory);
        // With no vendor/modules.txt and no go.mod, a go.mod is needed; when modules are not
        // usable the step fails instead of running the command.
        if (dependenciesFile == null) {
            if (checkForModulesAvailability(directory)) {
                allowDeleteNewFile = true;
                String[] commandArgs = cli.getCommandParams("go", "mod", "init", GoDependencyManagerType.MODULES.getType());
                // The command's success becomes the result; an existing dependency file leaves
                // statusInit true without running anything.
                statusInit = cli.runCmdWithoutOutput(directory, commandArgs);
            } else {
                statusInit = false;
            }
        }

        logger.debug("GoDependencyManager Modules -  preStepInit() - EndEnd - Status {}", statusInit);
        return statusInit;
    }

    @Override
    protected String getVendorPath(String rootDir) {
        // Uses the inherited vendor location when it is an existing directory; otherwise it falls
        // back to the module cache at GOPATH/pkg/mod.
        String vendorDir = super.getVendorPath(rootDir);
        if (Paths.get(vendorDir).toFile().isDirectory()) {
            vendorFolderFound = true;
            return vendorDir;
        } else {
            vendorFolderFound = false;
            return Paths.get(GoUtils.getEnvVariableGoPath(), "pkg", "mod").toString();
        }
    }

    @Override
    protected boolean isExtractedFromCacheFolder() {
        // True when getVendorPath fell back to GOPATH/pkg/mod; before any getVendorPath call the
        // flag is false, so this returns true.
        return !vendorFolderFound;
    }

    @Override
    public boolean preStepPostInit(String directory) {
        logger.debug("GoDependencyManager Modules -  preStepPostInit() - Start - Directory {}", directory);

        boolean commandStatus = false;
        // Both commands run whenever modules are usable, even if the build fails, and the step
        // succeeds only if both do; when modules are unusable nothing runs and the result is
        // false.
        if (checkForModulesAvailability(directory)) {
            String[] commandArgs = cli.getCommandParams("go", "build");
            boolean buildStatus = cli.runCmdWithoutOutput(directory, commandArgs);

            commandArgs = cli.getCommandParams("go", "mod", "vendor");
            boolean vendorStatus = cli.runCmdWithoutOutput(directory, commandArgs);
            commandStatus = buildStatus && vendorStatus;
        }
        logger.debug("GoDependencyManager Modules -  preStepPostInit() - End - Status {}", commandStatus);
        return commandStatus;
    }

    @Override
    public String[] getBomPattern() {
        return new String[]{"**/*go.mod", "**/*vendor/modules.txt",
                "**/*go"
        };
    }

    @Override
    public String getInitErrorMessage() {
        return "There was an error in running 'go mod init' command, " +
                "go.mod has not been created, prestep failed.";
    }

    @Override
    public String getPostInitErrorMessage() {
        return "There was an error in running 'go build' command, please fix your code/imports for maximum results.";
    }

    @Override
    protected GoDependencyManagerType getDependencyManager() {
        return GoDependencyManagerType.MODULES;
    }

    @Override
    public String getFileErrorMessage() {
        return "Cannot find vendor" + fileSeparator + "modules.txt file. '" + getDependencyManager().getType() +
                "' package manager initialize command failed. The UA was unable to extract any dependencies.";
    }

    @Override
    public String getPackageManager() {
        return GoDependencyManagerModules.MODULES;
    }

    /**
     * Caches the Go version check; the folder's location is checked on every call.
     */
    private boolean checkForModulesAvailability(String projectFolder) {
        if (modulesAvailable == null) {
            if (isGoVersionValid()) {
                modulesAvailable = true;
            } else {
                logger.debug("failed to find valid Go version; scanning without dependency manager is supported from Go version 1.11 and above");
                modulesAvailable = false;
            }
        }
        // Short-circuits: with an unsuitable Go version the project location is not checked and no
        // location warning is logged.
        return modulesAvailable && checkProjectLocation(projectFolder);
    }

    private boolean checkProjectLocation(String projectFolder) {
        //check and compare with GOPATH value
        String goPath = GoUtils.getEnvVariableGoPath();
        String go111Module = GoUtils.getEnvVariableGo111Module();
        // Unset or 'auto' GO111MODULE enables modules only outside GOPATH, a folder that is
        // GOPATH or lies under it.
        if (StringUtils.isEmpty(go111Module) || go111Module.equals("auto")) {
            // Path.startsWith compares whole name elements, so with GOPATH /home/go the folder
            // /home/go/src/app is inside while /home/gopath/app is not; an empty GOPATH lets every
            // folder pass.
            if (StringUtils.isEmpty(goPath) || !Paths.get(projectFolder).startsWith(goPath)) {
                return true;
            } else {
                logger.warn("the GO111MODULE isn't set (or set to 'auto'); in such case Go 1.11+ does not allow projects inside of GOPAHT/src to be scanned when any dependency manager other than 'modules' is set in the 'go.dependencyManager' flag;" +
                        "Please set a valid value for 'go.dependencyManager' or move the project outside of GOPAHT/src");
            }
        } else if (go111Module.equals("on")) {
            return true;
        } else if (go111Module.equals("off")) {
            logger.warn("the value of GO111MODULE is set to 'off' - remove it or set it to 'on' to support scanning with 'modules' dependency manager");
        }
        // Reached for 'off', for folders under GOPATH in auto mode and, without any warning, for
        // any other GO111MODULE value.
        return false;
    }

}
