/*
 * Prepares multi-module analysis rather than resolving dependencies itself. The constructor picks
 * multi-module components from the configured package manager names. scan() then asks each
 * component for the bom files under the first dependency directory and registers them with an
 * EuaMultiModuleAnalyzer. The analyzer writes the app-paths file only if at least one component
 * found bom files. The returned status tells a missing-files client failure apart from a failed
 * write.
 */
package org.lorlerix.fs.scanOrigins;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.lorlerix.agent.dependency.resolver.euaMultiModuleAnalyzer.EuaMultiModuleAnalyzer;
import org.lorlerix.agent.dependency.resolver.euaMultiModuleAnalyzer.EuaMultiModuleComponent;
import org.lorlerix.agent.dependency.resolver.euaMultiModuleAnalyzer.GradleMultiModuleComponent;
import org.lorlerix.agent.dependency.resolver.euaMultiModuleAnalyzer.MavenMultiModuleComponent;
import org.lorlerix.agent.dependency.resolver.euaMultiModuleAnalyzer.NpmMultiModuleComponent;
import org.lorlerix.agent.dependency.resolver.euaMultiModuleAnalyzer.SbtMultiModuleComponent;
import org.lorlerix.config.FSAConfigurationManager;
import org.lorlerix.utils.StatusCode;
import org.lorlerix.utils.logger.LoggerFactory;

public class MultiModuleAnalysisSetup extends ScanOrigin {

    private Logger logger = LoggerFactory.getLogger(MultiModuleAnalysisSetup.class);
    private Collection<EuaMultiModuleComponent> euaMultiModuleComponents = new ArrayList<>();
    private static final String VIA_MULTI_MODULE_ANALYZER_SCAN = "Via Multi Module Analyzer";
    /**
     * Looked for only directly inside the scanned directory by containsBomFile, and only to decide
     * whether to log a warning.
     */
    private final String[] bomFilesPatterns = {"build.gradle","pom.xml","package.json"};


    public MultiModuleAnalysisSetup(FSAConfigurationManager config) {
        super(config);
        // Components are fixed at construction, so changes to the package manager settings after
        // this point do not affect scan().
        addMultiModuleComponents(config);
    }

    @Override
    public StatusCode scan() {
        boolean foundBomFiles = false;
        boolean successToWriteFile;
        StatusCode statusCode = StatusCode.SUCCESS;
        // Only the first configured dependency directory is analyzed; any further entries are
        // ignored here.
        String directory = config.getDependencyDirs().get(0);
        EuaMultiModuleAnalyzer euaMultiModuleAnalyzer = new EuaMultiModuleAnalyzer(config.getAnalyzeMultiModule(), directory);
        for(EuaMultiModuleComponent euaMultiModuleComponent:euaMultiModuleComponents) {
            Map<String,String> bomFilesToParentFolder = euaMultiModuleComponent.getModulesNamesToBomFile(directory);
            // Only the map's keys, the module bom files, are registered per component; the
            // parent-folder values are not used in this method.
            euaMultiModuleAnalyzer.getBomFiles().put(euaMultiModuleComponent, bomFilesToParentFolder.keySet());
            if (!euaMultiModuleAnalyzer.getBomFiles(euaMultiModuleComponent).isEmpty()) {
                foundBomFiles = true;
            }
        }
        // Outcomes: no component found bom files gives CLIENT_FAILURE with no write attempt; files
        // found but the write returns false gives ERROR; files found and written gives SUCCESS.
        if (foundBomFiles) {
            successToWriteFile = euaMultiModuleAnalyzer.createAppPathsFile(config.getAnalyzeMultiModuleExclusions());
        } else {
            successToWriteFile = false;
            logger.error("Multi-module analysis could not establish the appPath based on the specified path. Please review the specified -d path.");
            statusCode = StatusCode.CLIENT_FAILURE;
        }
        if (successToWriteFile) {
            logger.info("The multi-module analysis setup file was created successfully.");
        }
        else if (statusCode == StatusCode.SUCCESS) {
            statusCode = StatusCode.ERROR;
        }
        // This check only logs a warning and never changes the status, so a scan can succeed even
        // when the top-level directory holds none of the listed files.
        if (!containsBomFile(directory)) {
            logger.warn("Didn't found any bom file in {} multi-module analysis may not workas expected",directory);
        }
        return statusCode;
    }

    /**
     * Returns true as soon as any listed file name exists directly in the directory;
     * subdirectories are not searched.
     */
    private boolean containsBomFile(String directory) {
        for (String pattern : bomFilesPatterns) {
            if (new File(directory,pattern ).exists()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getScanOriginName() {
        return VIA_MULTI_MODULE_ANALYZER_SCAN;
    }

    private void addMultiModuleComponents(FSAConfigurationManager config) {
        List<String> analyzeMultiModulePackageManagers;
        // A null or empty setting means every enum type, in declaration order: Maven, Gradle, npm,
        // sbt.
        if((config.getAnalyzeMultiModulePackageManagers() == null) || (config.getAnalyzeMultiModulePackageManagers().length == 0)) {
            // If no package manager was specified get all the available package manager.
            analyzeMultiModulePackageManagers = MultiModulePackageManagerTypes.getStringValues();
        }
        else {
            analyzeMultiModulePackageManagers = Arrays.asList(config.getAnalyzeMultiModulePackageManagers());
        }
        for(String packageManager : analyzeMultiModulePackageManagers) {
            // Matching ignores case, and unrecognized names map to null and are skipped without
            // logging. A name listed twice, such as "maven,MAVEN", adds two Maven components.
            MultiModulePackageManagerTypes packageManagerType = MultiModulePackageManagerTypes.fromString(packageManager);
            if (packageManagerType != null) {
                switch (packageManagerType) {
                    case MAVEN:
                        euaMultiModuleComponents.add(new MavenMultiModuleComponent(config.getPropertiesMap()));
                        break;
                    case GRADLE:
                        euaMultiModuleComponents.add(new GradleMultiModuleComponent(config.getPropertiesMap()));
                        break;
                    case NPM:
                        euaMultiModuleComponents.add(new NpmMultiModuleComponent(config.getPropertiesMap()));
                        break;
                    case SBT:
                        euaMultiModuleComponents.add(new SbtMultiModuleComponent(config.getPropertiesMap()));
                        break;
                }
            }

        }
    }
}
