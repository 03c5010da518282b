package org.lorlerix.agent.dependency.resolver.python;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.lorlerix.agent.DependencyCalculator;
import org.lorlerix.agent.api.model.AgentProjectInfo;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.agent.dependency.resolver.AbstractDependencyResolver;
import org.lorlerix.agent.dependency.resolver.python.constraints.ConstraintsApplier;
import org.lorlerix.agent.utils.DependencyInfoUtils;
import org.lorlerix.modules.ResolutionResult;
import org.lorlerix.utils.OsUtils;
import org.lorlerix.utils.command.Command;
import org.lorlerix.utils.files.FilesScanner;
import org.lorlerix.utils.files.FilesUtils;
import org.lorlerix.utils.files.TempFolders;
import org.lorlerix.utils.logger.LoggerFactory;
import org.lorlerix.utils.scaResults.ScaRes;
import org.lorlerix.utils.scaResults.dto.CmdRes;

/**
 * The settings, temp folders and pip helpers that the Python resolvers share.
 */
public abstract class AbstractPythonDependencyResolver extends AbstractDependencyResolver {

    private static final Logger logger = LoggerFactory.getLogger(AbstractPythonDependencyResolver.class);
    protected static final Logger quickModeLogger = LoggerFactory.getLogger("quickMode");

    /** Lines of a requirements file that are not one package for pip. */
    private static final Pattern NOT_A_PACKAGE = Pattern.compile(".*[|&$`{}].*");
    /** "name-version..." of a distribution file name. */
    private static final Pattern WHEEL = Pattern.compile("^(.+?)-(\\d[^-]*)-.+\\.whl$");
    /**
     * Example: "foo-1.0.tar.gz" gives foo and 1.0. The lazy version group leaves ".tar.gz" to the
     * extension, so the version is not "1.0.tar". The name stops at the first "-" followed by a
     * digit that lets the rest match.
     */
    private static final Pattern SDIST = Pattern.compile("^(.+?)-(\\d[^-]*?)(\\.tar\\.gz|\\.tgz|\\.tar\\.bz2|\\.tar\\.xz|\\.tar|\\.zip)$");

    protected boolean ignorePipInstallErrors;
    protected boolean resolvePipEditablePackages;
    protected boolean installVirtualEnv;
    protected boolean emptyEnvironment;
    protected boolean resolveHierarchyTree = true;
    protected boolean resolveSetupPy;
    protected boolean ignoreSourceFiles;

    protected String tempDirPackages;
    protected String tempDirVirtualEnv;
    protected String tempDirEditablePackages;
    protected String topLevelFolder;
    protected String pythonPath = "python";
    protected String pipPath = "pip";
    protected String pythonIndexUrl;
    protected String scanProjectFolder;

    protected String[] localPackagePathsToInstall = new String[0];
    protected String[] pipPathSplittedToArray = new String[0];
    protected List<String> pipPathSplittedToList = new ArrayList<>();
    protected List<String> commandList = new ArrayList<>();

    protected List<DependencyInfo> githubDependencies = new LinkedList<>();
    protected Set<String> githubFileNames = new HashSet<>();
    protected Collection<String> excludes = new LinkedList<>();
    protected FilesScanner fs = new FilesScanner();
    protected Pattern versionPatternSeparator = Pattern.compile("-\\d");
    protected ScaRes scaRes = ScaRes.getInstance();
    protected ConstraintsApplier constraintsApplier = new ConstraintsApplier(false);

    /** The folder index of the next one-package download (1, 2, ...). */
    private int downloadIndex;

    protected AbstractPythonDependencyResolver(Map<String, Object> config) {
        // These keys must be present as Booleans, since a missing one throws on unboxing.
        installVirtualEnv = (Boolean) config.get("python.installVirtualenv");
        emptyEnvironment = (Boolean) config.get("python.isEmptyEnvironment");
        resolveHierarchyTree = (Boolean) config.get("python.resolveHierarchyTree");
        // Either key turns on setup files, and a missing key counts as false.
        resolveSetupPy = Boolean.TRUE.equals(config.get("python.resolveSetupFiles"))
                || Boolean.TRUE.equals(config.get("python.resolveSetupPyFiles"));
        String python = (String) config.get("python.path");
        if (StringUtils.isNotBlank(python)) pythonPath = python.trim();
        String pip = (String) config.get("python.pipPath");
        if (StringUtils.isNotBlank(pip)) pipPath = pip.trim();
        pythonIndexUrl = (String) config.get("python.indexUrl");
        localPackagePathsToInstall = (String[]) config.get("python.localPackagePathsToInstall");
        Object excluded = config.get("excludes");
        // Excludes are taken only from a String[]; any other type is ignored.
        if (excluded instanceof String[]) excludes.addAll(Arrays.asList((String[]) excluded));
        // pip runs as a module of the configured python, so that both are the same installation.
        pipPathSplittedToList.addAll(Arrays.asList(pythonPath.split("\\s+")));
        // Example: a python.path of "py -3" gives the tokens py, -3, -m, pip.
        pipPathSplittedToList.addAll(Arrays.asList("-m", "pip"));
        pipPathSplittedToArray = pipPathSplittedToList.toArray(new String[0]);
        // Constraints apply only when the config enables them and the subclass overrides
        // appliesConstraints() to return true. The key must be present.
        constraintsApplier = new ConstraintsApplier((Boolean) config.get("python.applyConstraints") && appliesConstraints());
        tempDirPackages = FilesUtils.createTmpFolder(true, TempFolders.UNIQUE_PYTHON_TEMP_FOLDER);
        tempDirVirtualEnv = FilesUtils.createTmpFolder(true, TempFolders.UNIQUE_PYTHON_TEMP_FOLDER);
    }

    /**
     * Leaves the defaults: "python" and "pip", no temp folders, an empty pip command list, and
     * constraints off.
     */
    protected AbstractPythonDependencyResolver() {
    }

    /* --- Resolution --- */

    public abstract Collection<DependencyInfo> collectDependenciesOfResolver(String bomFile);

    @Override
    protected ResolutionResult resolveDependencies(String projectFolder, String topLevelFolder, Set<String> bomFiles) throws FileNotFoundException {
        scanProjectFolder = projectFolder;
        this.topLevelFolder = topLevelFolder;
        List<DependencyInfo> dependencies = new LinkedList<>();
        for (String bomFile : bomFiles) {
            // Download numbering restarts for each bom, so folder numbers repeat from 1 under the
            // same packages folder.
            downloadIndex = 0;
            Collection<DependencyInfo> found = collectDependenciesOfResolver(bomFile);
            // A null from the subclass means nothing was found for that bom.
            if (found != null) dependencies.addAll(found);
        }
        return new ResolutionResult(dependencies, getExcludesOfManifestScan(), getDependencyType(), topLevelFolder);
    }

    /** Whether the resolver passes constraints files to pip. */
    protected boolean appliesConstraints() {
        return false;
    }

    /** Whether the constraints were dropped for the bom. */
    protected boolean isConstraintsSuppressedFor(String bomFile) {
        return false;
    }

    @Override
    public DependencyType getDependencyType() {
        return DependencyType.PYTHON;
    }

    @Override
    public String[] getBomPattern() {
        return getDefaultBomPattern();
    }

    public abstract String[] getDefaultBomPattern();

    @Override
    protected Collection<String> getLanguageExcludes() {
        return Collections.emptyList();
    }

    @Override
    public Collection<String> getSourceFileExtensions() {
        return Collections.singletonList(".py");
    }

    public String getTempDirEditablePackages() {
        return tempDirEditablePackages;
    }

    /* --- Dependencies from files --- */

    /**
     * The packages downloaded into the folder, each with its name and version read from its file
     * name; the GitHub ones as found in pip's output.
     */
    public Collection<DependencyInfo> collectDependenciesFromFolder(File folder, String bomFile) {
        List<DependencyInfo> dependencies = new LinkedList<>();
        Map<String, DependencyInfo> github = new HashMap<>();
        for (DependencyInfo dependency : githubDependencies) {
            // Entries without a file name cannot be matched to a downloaded file, so they are
            // skipped.
            if (dependency.getFilename() != null) github.put(dependency.getFilename(), dependency);
        }
        String[] files = folder.isDirectory()
                ? fs.getDirectoryContent(folder.getPath(), new String[]{"**/*"}, new String[0], !OsUtils.isWindows(), false, false, false)
                : new String[0];
        for (String path : files) {
            File file = new File(folder, path);
            // A file pip reported from GitHub is taken as that entry, and its name is not parsed.
            DependencyInfo known = github.get(file.getName());
            if (known != null) {
                dependencies.add(getDependencyFromGithubDependencies(known.getArtifactId(), known.getVersion(), bomFile, known));
                continue;
            }
            String[] nameVersion = nameAndVersion(file.getName());
            if (nameVersion == null) {
                logger.debug("{} is not a python distribution", file);
                continue;
            }
            DependencyInfo dependency = getDependencyFromFile(file, bomFile, nameVersion[0], nameVersion[1]);
            if (dependency != null) dependencies.add(dependency);
        }
        return dependencies;
    }

    /** The name and version in a wheel or source archive file name; null for other files. */
    static String[] nameAndVersion(String fileName) {
        Matcher m = WHEEL.matcher(fileName);
        // The wheel pattern is tried first, and the source archive pattern only if it fails.
        if (!m.matches()) m = SDIST.matcher(fileName);
        return m.matches() ? new String[]{m.group(1), m.group(2)} : null;
    }

    /** A package file as a dependency: its name, version, file, SHA-1 and the bom it came from. */
    protected DependencyInfo getDependencyFromFile(File file, String bomFile, String name, String version) {
        try {
            DependencyInfo dependency = new DependencyInfo(name, file.getName(), version);
            dependency.setFilename(file.getName());
            dependency.setSystemPath(file.getAbsolutePath());
            dependency.setSha1(DependencyCalculator.calculateSHA1(file));
            dependency.setAdditionalSha1(DependencyInfoUtils.calculateAdditionalSha1(name, version, DependencyType.PYTHON));
            dependency.setDependencyFile(bomFile);
            dependency.setDependencyType(DependencyType.PYTHON);
            return dependency;
        } catch (IOException e) {
            logger.warn("Cannot read {}: {}", file, e.getMessage());
            return null;
        }
    }

    /** A dependency taken from a git repository: the repository is its artifact, with its commit. */
    protected DependencyInfo getDependencyFromGithubDependencies(String name, String version, String bomFile, DependencyInfo dependency) {
        dependency.setGroupId(name);
        // A null version keeps the one the entry already has.
        if (version != null) dependency.setVersion(version);
        dependency.setDependencyFile(bomFile);
        dependency.setDependencyType(DependencyType.PYTHON);
        return dependency;
    }

    /** Fills the type and bom of dependencies that lack them, over the whole tree, each once. */
    protected void fixDependencyInfoIfMissing(Collection<DependencyInfo> dependencies, List<String> preventCircularDependencies) {
        for (DependencyInfo dependency : dependencies) {
            // Nulls appear as "null" in the key, so entries lacking the same fields share one
            // identity.
            String identity = dependency.getGroupId() + "|" + dependency.getArtifactId() + "|" + dependency.getVersion();
            // Each identity is handled once. This stops cycles, and it also leaves later entries
            // with the same identity unfixed.
            if (preventCircularDependencies.contains(identity)) continue;
            preventCircularDependencies.add(identity);
            if (dependency.getDependencyType() == null) dependency.setDependencyType(DependencyType.PYTHON);
            // The group id comes from the file name only when it is missing. The version comes
            // from there only when it is missing too.
            if (dependency.getGroupId() == null && dependency.getFilename() != null) {
                String[] nameVersion = nameAndVersion(dependency.getFilename());
                if (nameVersion != null) {
                    dependency.setGroupId(nameVersion[0]);
                    if (dependency.getVersion() == null) dependency.setVersion(nameVersion[1]);
                }
            }
            if (dependency.getChildren() != null) fixDependencyInfoIfMissing(dependency.getChildren(), preventCircularDependencies);
        }
    }

    /** The dependencies as the one project of a bom. */
    protected Collection<AgentProjectInfo> getSingleProjectList(List<DependencyInfo> dependencies) {
        AgentProjectInfo project = new AgentProjectInfo();
        project.setDependencies(new ArrayList<>(dependencies));
        return Collections.singletonList(project);
    }

    /* --- Requirements lines --- */

    /**
     * The package a requirements line asks for, as pip takes it; empty for comments, options
     * other than -e and lines a shell would read as more than one command.
     */
    protected String getPackageToInstall(String line) {
        String trimmed = line.replaceFirst("\\s+#.*$", "").trim();
        // "-e ./pkg" is kept, while "-r other.txt" and "--index-url ..." are dropped. "-e" counts
        // only when a space follows it.
        if (trimmed.isEmpty() || trimmed.startsWith("#") || (trimmed.startsWith("-") && !trimmed.startsWith("-e "))
                || NOT_A_PACKAGE.matcher(trimmed).matches()) {
            return "";
        }
        return trimmed;
    }

    /** A name or url in one form for comparisons: lower case, "-" and "." as "_". */
    protected String reFormatPipArtifact(String artifact) {
        // "Zope.Interface" becomes "zope_interface", and null becomes "". Underscores are kept, so
        // "a-b", "a.b" and "a_b" compare equal.
        return artifact == null ? "" : artifact.toLowerCase(Locale.ROOT).replaceAll("[-.]", "_");
    }

    /* --- Commands --- */

    /** Runs the command in the top folder; failures are recorded for the bom of cmdRes. */
    protected boolean processCommand(List<String> command, CmdRes cmdRes) {
        // With no top folder, the command runs in ".". Output is logged at debug whether or not
        // the command succeeds.
        Command cmd = new Command(topLevelFolder != null ? topLevelFolder : ".", command);
        if (cmdRes != null) cmd.setCmdRes(cmdRes);
        boolean success = cmd.execute();
        cmd.getOutputLines().forEach(logger::debug);
        return success;
    }

    /** Runs the command in the top folder; its output lines, or none when it fails. */
    protected List<String> processCommandWithLines(List<String> command, CmdRes cmdRes) {
        Command cmd = new Command(topLevelFolder != null ? topLevelFolder : ".", command);
        if (cmdRes != null) cmd.setCmdRes(cmdRes);
        boolean success = cmd.execute();
        List<String> lines = new ArrayList<>(cmd.getOutputLines());
        lines.forEach(logger::debug);
        // On failure the output, already logged, is replaced by an empty list.
        return success ? lines : new ArrayList<>();
    }

    /** The pip command in the virtual environment, or the configured pip in an empty environment. */
    protected String venvAwarePipCommand() {
        // Outside an empty environment, this is the bare "pip" command, not the configured
        // pipPath.
        return emptyEnvironment ? pipPath : "pip";
    }

    protected List<String> venvAwarePipTokens() {
        // Example: "python3 -m pip" gives three tokens.
        return new ArrayList<>(Arrays.asList(venvAwarePipCommand().trim().split("\\s+")));
    }

    /* --- Effective usage --- */

    /**
     * The packages of the environment the resolution installed into, one "name==version (path)"
     * line each.
     */
    protected List<String> listInstalledPackages(boolean appendFailure) {
        // The virtual environment's python is used only when it exists and the environment is not
        // empty. Otherwise the configured python is used.
        File venvPython = new File(tempDirVirtualEnv, OsUtils.isWindows() ? "env\\Scripts\\python.exe" : "env/bin/python");
        List<String> command = new ArrayList<>(emptyEnvironment || !venvPython.isFile()
                ? Arrays.asList(pythonPath.split("\\s+")) : Collections.singletonList(venvPython.getPath()));
        // importlib.metadata requires Python 3.8 or later. locate_file('') gives the folder each
        // distribution is installed under.
        command.addAll(Arrays.asList("-c", "import importlib.metadata as m\n"
                + "for d in m.distributions(): print('%s==%s (%s)' % (d.metadata['Name'], d.version, d.locate_file('')))"));
        Command cmd = new Command(topLevelFolder != null ? topLevelFolder : ".", command);
        cmd.setAppendFailure(appendFailure);
        // A failed run yields no packages.
        return cmd.execute() ? new ArrayList<>(cmd.getOutputLines()) : new ArrayList<>();
    }

    /** Maps each top-level module of each dependency of the tree to its folder or file where it is installed. */
    protected void findEUAPathsForEachDependency(List<DependencyInfo> dependencies) {
        if (dependencies == null) return;
        Map<String, String> paths = new HashMap<>();
        // Example: "requests==2.31.0 (/venv/lib/site-packages)" gives the key "requests==2.31.0"
        // and that folder. Versions must match exactly.
        Pattern line = Pattern.compile("^(.+?)==(\\S+) \\((.*)\\)$");
        for (String installed : listInstalledPackages(false)) {
            Matcher m = line.matcher(installed.trim());
            // Lines that do not match are skipped. A later line with the same key overwrites an
            // earlier one.
            if (m.matches()) paths.put(reFormatPipArtifact(m.group(1)) + "==" + m.group(2), m.group(3));
        }
        mapPaths(dependencies, paths, new HashSet<>());
    }

    private void mapPaths(Collection<DependencyInfo> dependencies, Map<String, String> paths, Set<DependencyInfo> seen) {
        for (DependencyInfo dependency : dependencies) {
            // Each dependency is visited once, which also stops cycles in the tree.
            if (!seen.add(dependency)) continue;
            String path = paths.get(reFormatPipArtifact(dependency.getGroupId()) + "==" + dependency.getVersion());
            if (path != null) dependency.getDependencyModulesToPaths().putAll(topLevelModules(path, dependency));
            if (dependency.getChildren() != null) mapPaths(dependency.getChildren(), paths, seen);
        }
    }

    /**
     * The modules that the dependency installed in the site folder, as the files of its
     * dist-info's RECORD name them (their first folder, or a .py file); else the folder or .py
     * file named after it, else its name for the site.
     */
    private static Map<String, String> topLevelModules(String site, DependencyInfo dependency) {
        Map<String, String> modules = new HashMap<>();
        // Example: "Foo.Bar" 1.0 gives "foo_bar-1.0.dist-info". The version is not escaped, and
        // folder names match case-insensitively.
        String distInfo = PythonPackageNameUtils.escapeDistributionName(dependency.getGroupId()) + "-" + dependency.getVersion() + ".dist-info";
        File[] infos = new File(site).listFiles(f -> f.getName().equalsIgnoreCase(distInfo));
        try {
            // RECORD lines are "path,hash,size", and only the path is used. A missing dist-info
            // folder gives no lines.
            for (String line : infos == null || infos.length == 0 ? Collections.<String>emptyList() : Files.readAllLines(new File(infos[0], "RECORD").toPath())) {
                String file = line.split(",")[0];
                // "requests/api.py" gives the module "requests", and "six.py" gives "six".
                String top = file.contains("/") ? file.substring(0, file.indexOf('/')) : file;
                if (top.endsWith(".py") && !file.contains("/")) modules.put(top.substring(0, top.length() - 3), new File(site, top).getPath());
                else if (file.contains("/") && !top.startsWith("..") && !top.endsWith(".dist-info") && !top.endsWith(".data")
                        && !top.equals("__pycache__")) modules.put(top, new File(site, top).getPath());
            }
        } catch (IOException e) {
            // An unreadable RECORD falls back to the name-based guesses below.
            logger.debug("Cannot read the files of {}: {}", dependency.getGroupId(), e.getMessage());
        }
        String module = PythonPackageNameUtils.escapeDistributionName(dependency.getGroupId());
        // Fallbacks in order: a folder, then a .py file, then the raw name mapped to the site
        // folder itself.
        if (modules.isEmpty() && new File(site, module).isDirectory()) modules.put(module, new File(site, module).getPath());
        else if (modules.isEmpty() && new File(site, module + ".py").isFile()) modules.put(module, new File(site, module + ".py").getPath());
        else if (modules.isEmpty()) modules.put(dependency.getGroupId(), site);
        return modules;
    }

    /**
     * Downloads one requirement with its dependencies into its own numbered folder under the
     * packages folder, numbered in the order the downloads are created.
     */
    protected class DownloadDependency implements Callable<Boolean> {

        private final String requirement;
        private final int index;

        public DownloadDependency(String requirement) {
            this.requirement = requirement;
            // The index is taken at construction, not when call() runs, so numbering follows
            // creation order. downloadIndex is a plain int, so downloads should be created from
            // one thread.
            this.index = ++downloadIndex;
        }

        @Override
        public Boolean call() {
            // Downloads use the configured python's pip, not the virtual environment's.
            List<String> command = new ArrayList<>(pipPathSplittedToList);
            command.addAll(Arrays.asList("download", "--no-input"));
            // The requirement is split on whitespace, so options inside it become separate
            // arguments.
            command.addAll(Arrays.asList(requirement.trim().split("\\s+")));
            // Example: index 3 downloads into <tempDirPackages>/3.
            command.addAll(Arrays.asList("-d", Paths.get(tempDirPackages, String.valueOf(index)).toString()));
            if (StringUtils.isNotBlank(pythonIndexUrl)) command.addAll(Arrays.asList("-i", pythonIndexUrl));
            // Failures are recorded under "pip" with this requirement.
            boolean success = processCommand(command, new CmdRes("pip", requirement));
            if (!success) logger.warn("Failed to download {}", requirement);
            return success;
        }
    }
}
