package org.lorlerix.agent.dependency.resolver;

import java.io.FileNotFoundException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.modules.ResolutionResult;
import org.lorlerix.termination.FailErrorLevelHandler;
import org.lorlerix.utils.command.Command;
import org.lorlerix.utils.files.ResolvedFolder;

/**
 * A resolver of one package manager: which bom files it takes, and how it resolves the
 * dependencies of the bom files found under a top folder.
 */
public abstract class AbstractDependencyResolver {

    /**
     * Folders that hold what a build made or installed, not the project's own bom files.
     */
    private static final Set<String> TARGET_FOLDERS = new HashSet<>(Arrays.asList("target", "node_modules", ".build"));

    /**
     * One shared handler instance decides how a failure is reported for every resolver.
     */
    protected FailErrorLevelHandler failErrorLevelHandler = FailErrorLevelHandler.getInstance();
    protected boolean isImpactAnalysisEnabled;
    /**
     * Appended to by addManifestFailure; a manifest that fails twice is listed twice.
     */
    protected Collection<String> manifestFailures = new LinkedList<>();
    protected long validationCommandTimeout;
    protected boolean isPackageManagerGlobalInstallation;

    /* --- Resolution --- */

    protected abstract ResolutionResult resolveDependencies(String projectFolder, String topLevelFolder, Set<String> bomFiles) throws FileNotFoundException;

    /**
     * Resolves the bom files found under the top folder of the scanned project folder; null when
     * the resolver has no result for them.
     */
    public ResolutionResult resolve(String projectFolder, String topLevelFolder, Set<String> bomFiles) throws FileNotFoundException {
        // The single entry point; subclasses vary the work through resolveDependencies.
        return resolveDependencies(projectFolder, topLevelFolder, bomFiles);
    }

    public abstract DependencyType getDependencyType();

    public abstract String getDependencyTypeName();

    public abstract String[] getBomPattern();

    public abstract Collection<String> getManifestFiles();

    protected abstract Collection<String> getLanguageExcludes();

    public abstract Collection<String> getSourceFileExtensions();

    public abstract String[] getValidateCommandParams();

    public abstract Collection<String> getRecommendationIncludes();

    /**
     * Sets the resolver's own settings (with putIfAbsent) when it recognises the files.
     */
    public abstract void recommendationHandler(Set<String> filesSet, Map<String, Object> params);

    /**
     * The patterns of the files that the resolution covers.
     */
    public Collection<String> getExcludesOfManifestScan() {
        // Defaults to the general excludes; override when the manifest scan must differ.
        return getExcludes();
    }

    public Collection<String> getExcludes() {
        // A new list on each call, so a caller may add to it without touching other callers.
        return new LinkedList<>();
    }

    /**
     * Bom files regrouped by the top folder to resolve them under; null keeps the folders as found.
     */
    protected Map<String, Set<String>> rearrangeTopFolders(Set<String> allBoms) {
        // The default keeps every top folder as the scan found it.
        return null;
    }

    public void rearrangeTopFolders(ResolvedFolder resolvedFolder) {
        Set<String> allBoms = new HashSet<>();
        // The bom files of all top folders go into one set before regrouping; a file listed under
        // two folders counts once.
        resolvedFolder.getTopFoldersFound().values().forEach(allBoms::addAll);
        Map<String, Set<String>> rearranged = rearrangeTopFolders(allBoms);
        // A null regrouping leaves the found folders as they are.
        if (rearranged != null) {
            resolvedFolder.setTopFoldersFound(rearranged);
        }
    }

    public Set<String> getPackageManagers() {
        Set<String> packageManagers = new HashSet<>();
        // The type name in lower case, e.g. "GO" gives "go".
        packageManagers.add(getDependencyTypeName().toLowerCase());
        return packageManagers;
    }

    /**
     * True when the validation command of the resolver runs in the folder.
     */
    public boolean isPackageManagerInstalled(String rootDirectory) {
        String[] params = getValidateCommandParams();
        // With no validation command there is nothing to check, so the manager counts as
        // installed.
        if (params == null || params.length == 0) {
            return true;
        }
        // A missing package manager is a normal answer here, so the failure is not reported.
        Command command = new Command(rootDirectory, params).setReportFailures(false);
        applyValidationTimeout(command);
        return command.execute();
    }

    public void setImpactAnalysisEnabled(boolean impactAnalysisEnabled) {
        this.isImpactAnalysisEnabled = impactAnalysisEnabled;
    }

    public Collection<String> getManifestFailures() {
        return manifestFailures;
    }

    /* --- Helpers of the resolvers --- */

    protected void addManifestFailure(String manifest) {
        manifestFailures.add(manifest);
    }

    public boolean isExcludedTargetFolder(String path) {
        // Each path element is compared whole: "a/node_modules/b" matches, "a/node_modules_old"
        // does not.
        for (Path part : Paths.get(path)) {
            if (TARGET_FOLDERS.contains(part.toString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The patterns made relative to the project folder, where the top folder is below it; the
     * ignored folder, when given, is excluded whole.
     */
    protected Collection<String> normalizeLocalPath(String projectFolder, String topLevelFolder, Collection<String> patterns, String ignoredFolder) {
        // Both paths are made absolute and normalized first, so relativize works when one is given
        // relative; backslashes become '/' for glob patterns.
        String relative = Paths.get(projectFolder).toAbsolutePath().normalize()
                .relativize(Paths.get(topLevelFolder).toAbsolutePath().normalize()).toString().replace('\\', '/');
        // Project "/p" with top "/p/a/b" gives the prefix "a/b/"; the same folder, or a top folder
        // outside the project (".."), gives "".
        String prefix = relative.isEmpty() || relative.startsWith("..") ? "" : relative + "/";
        List<String> normalized = new LinkedList<>();
        for (String pattern : patterns) {
            normalized.add(prefix + pattern);
        }
        if (ignoredFolder != null) {
            normalized.add(prefix + "**/" + ignoredFolder + "/**");
        }
        return normalized;
    }

    protected Collection<String> extensionPattern(List<String> extensions) {
        List<String> patterns = new LinkedList<>();
        for (String extension : extensions) {
            patterns.add("**/*" + extension);
        }
        return patterns;
    }

    protected void applyValidationTimeout(Command command) {
        // Zero or a negative value leaves the command's own timeout in place.
        if (validationCommandTimeout > 0) {
            command.setTimeout(validationCommandTimeout);
        }
    }
}
