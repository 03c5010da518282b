/*
 * Resolves Go dependencies for a top folder, one folder at a time. resolveDependencies takes the
 * folder of each bom file named like one of the manager's manifest files, or the top folder when
 * none is. It resolves each with resolveFolder in sorted order, and records a folder that yields
 * null as a manifest failure. resolveFolder either calls collectDependencies, or runs the two
 * pre-steps and parses the dependencies file. In the pre-step path it then deletes created
 * manifests and moves files listed in pathsToRenamedFiles back. Subclasses build entries with
 * createDependencyInfo, which sets group, version or commit, and a SHA-1 from name and version.
 */
package org.lorlerix.agent.dependency.resolver.go;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.agent.dependency.resolver.AbstractDependencyResolver;
import org.lorlerix.agent.hash.HashCalculator;
import org.lorlerix.config.enums.GoDependencyManagerType;
import org.lorlerix.modules.ResolutionResult;
import org.lorlerix.utils.cli.Cli;
import org.lorlerix.utils.files.FilesUtils;
import org.lorlerix.utils.logger.LoggerFactory;

/**
 * A Go dependency manager: resolves each folder that holds one of its manifest files (else the
 * top folder) by its pre-steps and the parse of its dependencies file, or by collectDependencies
 * when it does not resolve that way.
 */
public abstract class GoDependencyManagerAbstract extends AbstractDependencyResolver {

    private static final Logger logger = LoggerFactory.getLogger(GoDependencyManagerAbstract.class);

    /**
     * The cleanup in resolveFolder deletes manifest files only when this flag and
     * deleteNewlyCreatedFiles() are both true.
     */
    protected boolean allowDeleteNewFile;
    protected String fileSeparator = File.separator;
    protected Cli cli = new Cli();
    protected boolean collectDependenciesAtRuntime;
    /**
     * Files that a pre-step moved aside, by their original name; they are moved back after the folder is resolved.
     */
    protected Map<String, File> pathsToRenamedFiles = new HashMap<>();

    protected GoDependencyManagerAbstract() {
    }

    protected GoDependencyManagerAbstract(boolean ignoreSourceFiles, boolean collectDependenciesAtRuntime, boolean goDetailedHierarchyTree) {
        this.collectDependenciesAtRuntime = collectDependenciesAtRuntime;
    }

    public abstract List<DependencyInfo> collectDependencies(String rootDirectory) throws Exception;

    public abstract boolean isImprovedResolving();

    public abstract boolean preStepInit(String directory);

    public abstract boolean preStepPostInit(String directory);

    public abstract File getDependenciesFile(String directory);

    public abstract List<DependencyInfo> parse(File file) throws FileNotFoundException;

    public abstract String getInitErrorMessage();

    public abstract String getPostInitErrorMessage();

    public abstract String getFileErrorMessage();

    protected abstract boolean deleteNewlyCreatedFiles();

    protected abstract GoDependencyManagerType getDependencyManager();

    protected abstract String[] getManifestFileArr();

    public abstract String getPackageManager();

    @Override
    protected ResolutionResult resolveDependencies(String projectFolder, String topLevelFolder, Set<String> bomFiles) throws FileNotFoundException {
        // The TreeSet drops duplicate folders, as when two bom files share one folder, and
        // resolves folders in sorted order.
        Set<String> folders = new TreeSet<>();
        for (String bomFile : bomFiles) {
            File file = new File(bomFile);
            // Only a bom file whose exact name is one of getManifestFiles() picks its parent
            // folder; any other bom file is ignored here.
            if (getManifestFiles().contains(file.getName())) {
                folders.add(file.getParent());
            }
        }
        // When no bom file is a manifest, the top folder itself is resolved.
        if (folders.isEmpty()) {
            folders.add(topLevelFolder);
        }
        List<DependencyInfo> dependencies = new LinkedList<>();
        for (String folder : folders) {
            List<DependencyInfo> found = resolveFolder(folder);
            // A folder that yields null is only recorded; the other folders still add their
            // dependencies.
            if (found == null) {
                addManifestFailure(folder);
            } else {
                dependencies.addAll(found);
            }
        }
        return new ResolutionResult(dependencies, Collections.emptyList(), getDependencyType(), topLevelFolder);
    }

    /**
     * The dependencies of one folder; null when the manager found none to parse.
     */
    private List<DependencyInfo> resolveFolder(String directory) throws FileNotFoundException {
        // Without improved resolving there are no pre-steps, no dependencies file and no cleanup.
        // Any exception is reported through the fail-error-level handler and the folder yields
        // null.
        if (!isImprovedResolving()) {
            try {
                return collectDependencies(directory);
            } catch (Exception e) {
                failErrorLevelHandler.handleFailErrorLevel(e.getMessage(), logger, "error", isImpactAnalysisEnabled);
                return null;
            }
        }
        try {
            // A failed pre-step is reported but does not stop the folder; the dependencies file is
            // still looked for. preStepPostInit runs only when preStepInit succeeded.
            if (!preStepInit(directory)) {
                failErrorLevelHandler.handleFailErrorLevel(getInitErrorMessage(), logger, "preStep", isImpactAnalysisEnabled);
            } else if (!preStepPostInit(directory)) {
                failErrorLevelHandler.handleFailErrorLevel(getPostInitErrorMessage(), logger, "preStep", isImpactAnalysisEnabled);
            }
            File dependenciesFile = getDependenciesFile(directory);
            // Only a missing dependencies file ends the folder with null; a FileNotFoundException
            // from parse propagates after the finally block.
            if (dependenciesFile == null) {
                failErrorLevelHandler.handleFailErrorLevel(getFileErrorMessage(), logger, "error", isImpactAnalysisEnabled);
                return null;
            }
            return parse(dependenciesFile);
        } finally {
            // This cleanup runs whether parse succeeds, the method returns null, or an exception
            // is thrown, so moved files are restored in each case.
            if (allowDeleteNewFile && deleteNewlyCreatedFiles()) {
                for (String manifest : getManifestFileArr()) {
                    FilesUtils.deleteDirectoryOrFile(new File(directory, manifest));
                }
            }
            for (Map.Entry<String, File> renamed : pathsToRenamedFiles.entrySet()) {
                try {
                    // Each file moved aside goes back into its own folder under its original name,
                    // replacing any file now there; a failed move is only logged.
                    Files.move(renamed.getValue().toPath(), new File(renamed.getValue().getParent(), renamed.getKey()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {
                    logger.warn("Could not rename {} back to {}: {}", renamed.getValue(), renamed.getKey(), e.getMessage());
                }
            }
            // Clearing stops entries of this folder from being moved again while the next folder
            // is resolved.
            pathsToRenamedFiles.clear();
        }
    }

    /**
     * A copy of the project in a new temporary folder.
     */
    protected File copyToTempFolder(String rootDirectory) {
        try {
            // Each call makes a new temporary folder holding a full copy of the project; it is not
            // deleted here.
            File copy = Files.createTempDirectory("lorlerix_go").toFile();
            FileUtils.copyDirectory(new File(rootDirectory), copy);
            return copy;
        } catch (IOException e) {
            // The IOException is rethrown unchecked, so callers need no throws clause.
            throw new UncheckedIOException(e);
        }
    }

    protected String getVendorPath(String rootDir) {
        return rootDir + fileSeparator + "vendor";
    }

    protected boolean isExtractedFromCacheFolder() {
        return false;
    }

    /**
     * A GO dependency by its import path; a pseudo-version gives its commit, any other version its clean form.
     */
    protected DependencyInfo createDependencyInfo(String name, String version) {
        DependencyInfo dependencyInfo = new DependencyInfo();
        dependencyInfo.setGroupId(getGroupId(name));
        dependencyInfo.setArtifactId(name);
        // find() accepts a match anywhere in the version. On a match only the commit is set, as
        // the text after the last dash: "a-b-c1d2" gives "c1d2".
        if (Pattern.compile(GoDependencyManagerVGO.PSEUDO_VERSION_REGEX).matcher(version).find()) {
            dependencyInfo.setCommit(version.substring(version.lastIndexOf('-') + 1));
        } else {
            dependencyInfo.setVersion(cleanVersion(version));
        }
        dependencyInfo.setDependencyType(DependencyType.GO);
        // Must follow the version or commit step, since setSha1 hashes whichever of the two is
        // present.
        setSha1(dependencyInfo);
        return dependencyInfo;
    }

    /**
     * The last element of the import path.
     */
    protected String getGroupId(String importPath) {
        // Example: "github.com/pkg/errors" gives "errors"; a path without a slash is returned
        // whole.
        return importPath.substring(importPath.lastIndexOf('/') + 1);
    }

    /**
     * The version without its leading "v" and its "+incompatible" mark.
     */
    protected String cleanVersion(String version) {
        // Example: "v1.2.3+incompatible" gives "1.2.3"; only a leading "v" is removed, so "1.0v"
        // stays as is.
        return version.replaceFirst("^v", "").replace("+incompatible", "");
    }

    /**
     * The SHA-1 of the name with the version (else the commit); none when both are missing.
     */
    protected void setSha1(DependencyInfo dependencyInfo) {
        // The version wins over the commit; createDependencyInfo sets only one of them.
        String version = dependencyInfo.getVersion() != null ? dependencyInfo.getVersion() : dependencyInfo.getCommit();
        try {
            dependencyInfo.setSha1(new HashCalculator().calculateSha1ByNameVersionAndType(dependencyInfo.getArtifactId(), version, DependencyType.GO));
        } catch (IOException e) {
            // On an IOException the SHA-1 stays unset and the dependency is still kept.
            logger.debug("No sha1 for {}: {}", dependencyInfo.getArtifactId(), e.getMessage());
        }
    }

    @Override
    public DependencyType getDependencyType() {
        return DependencyType.GO;
    }

    @Override
    public String getDependencyTypeName() {
        return DependencyType.GO.name();
    }

    @Override
    public Collection<String> getManifestFiles() {
        // A fixed-size list over the array; resolveDependencies matches bom file names against it
        // to pick folders.
        return Arrays.asList(getManifestFileArr());
    }

    @Override
    protected Collection<String> getLanguageExcludes() {
        return Collections.emptyList();
    }

    @Override
    public Collection<String> getSourceFileExtensions() {
        return Collections.singletonList(".go");
    }
}
