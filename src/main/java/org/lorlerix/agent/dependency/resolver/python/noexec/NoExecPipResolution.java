package org.lorlerix.agent.dependency.resolver.python.noexec;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.lorlerix.agent.dependency.resolver.python.constraints.PythonVersionUtils;
import org.lorlerix.utils.logger.LoggerFactory;

/**
 * Resolves pip requirements without executing any code of the scanned project or of its
 * dependencies: pip runs {@code install --dry-run --report} against a {@link MetadataGapIndexServer}
 * on loopback, which serves wheels reduced to their metadata and synthetic wheels for source
 * distributions, so pip never builds anything.
 */
public final class NoExecPipResolution {

    private static final Logger logger = LoggerFactory.getLogger(NoExecPipResolution.class);

    /** The index pip uses when nothing else is configured. */
    static final String DEFAULT_INDEX_URL = "https://pypi.org/simple/";
    /** The first pip with {@code install --dry-run --report}. */
    private static final int[] MIN_PIP = {22, 2};
    private static final long MAX_REPORT_BYTES = 256L * 1024 * 1024;
    private static final Pattern PIP_VERSION = Pattern.compile("^pip (\\d+)\\.(\\d+)\\S* ");
    private static final Pattern CONFIG_LINE = Pattern.compile("^([\\w:.-]+)='(.*)'$");
    private static final Pattern PIN = Pattern.compile("^[A-Za-z0-9._-]{1,64}$");
    private static final Pattern VCS = Pattern.compile("^(?:([A-Za-z0-9][A-Za-z0-9._-]*)\\s*@\\s*)?git\\+(\\S+?)(?:@([^#@\\s/]+))?(?:#egg=([A-Za-z0-9._-]+))?$");

    /** Runs the processes of the resolution. */
    public interface ProcessRunner {
        int run(List<String> command, Map<String, String> env, File dir, List<String> out, List<String> err) throws IOException;

        int runBounded(List<String> command, Map<String, String> env, File dir, List<String> out, int maxLines) throws IOException;

        int runWatched(List<String> command, Map<String, String> env, File dir, File watched, long maxBytes) throws IOException;
    }

    /** What a resolution runs with. */
    public static final class Settings {
        final List<String> pipCommand;
        String indexUrl;
        List<String> constraintArgs = Collections.emptyList();
        Map<String, String> environment = Collections.emptyMap();
        File workDir;
        File interpreterDir;
        File projectRoot;
        Map<String, String> pipConfig = Collections.emptyMap();
        Set<String> expandableVariables = Collections.emptySet();
        PythonTarget target;

        public Settings(List<String> pipCommand) {
            this.pipCommand = new ArrayList<>(pipCommand);
        }

        public Settings indexUrl(String indexUrl) { this.indexUrl = indexUrl; return this; }
        public Settings constraintArgs(List<String> args) { this.constraintArgs = args; return this; }
        public Settings environment(Map<String, String> environment) { this.environment = environment; return this; }
        public Settings workDir(File workDir) { this.workDir = workDir; return this; }
        public Settings interpreterDir(File interpreterDir) { this.interpreterDir = interpreterDir; return this; }
        public Settings projectRoot(File projectRoot) { this.projectRoot = projectRoot; return this; }
        public Settings pipConfig(Map<String, String> pipConfig) { this.pipConfig = pipConfig; return this; }
        public Settings expandableVariables(Set<String> variables) { this.expandableVariables = variables; return this; }
        public Settings target(PythonTarget target) { this.target = target; return this; }
    }

    /** The outcome of one resolution. */
    public static final class Result {
        public boolean success;
        public String failure;
        public boolean manifestFailure;
        public boolean declarationIncomplete;
        public Map<String, Package> packages = new LinkedHashMap<>();
        public Map<String, Set<String>> children = new HashMap<>();
        public Collection<String> directKeys = new LinkedHashSet<>();
        public List<VcsRequirement> vcsRequirements = new ArrayList<>();
        public List<String[]> editableGitRepositories = new ArrayList<>();
        public List<String> notes = new ArrayList<>();
        public Collection<String> skippedRequirements = new ArrayList<>();
        public List<String> warnings = new ArrayList<>();
    }

    /** A resolved package; the artifact is null when it could not be downloaded. */
    public static final class Package {
        public String key;
        public String name;
        public String version;
        public File artifact;
    }

    /** A requirement on a git repository, read from its checkout. */
    public static final class VcsRequirement {
        public String key;
        public String name;
        public String version;
        public String repositoryUrl;
        public String commit;
        public File archive;
        public File sourceDir;
    }

    /** A pip prepared for an interpreter that has none. */
    public static final class Runtime {
        public List<String> pipCommand;
        public PythonTarget target;
        public String note;
    }

    private final Settings settings;
    private final ProcessRunner runner;
    /** The requirements of each git requirement, by its key. */
    private final Map<String, List<String>> vcsLines = new HashMap<>();

    public NoExecPipResolution(Settings settings, ProcessRunner runner) {
        this.settings = settings;
        this.runner = runner;
    }

    /* --- Resolutions --- */

    /** Resolves a requirements file and its includes. */
    public Result resolveRequirementsFile(Path requirementsFile, File downloadDir) throws IOException {
        RequirementsFileParser.Parsed parsed = parser().parse(requirementsFile);
        Result result = new Result();
        List<String> requirements = prepare(parsed, result, downloadDir);
        resolve(requirements, parsed, result, downloadDir);
        return result;
    }

    /** Resolves each requirement of the file on its own; the ones that fail are reported as skipped. */
    public Result resolveRequirementsFileOneByOne(Path requirementsFile, File downloadDir) throws IOException {
        RequirementsFileParser.Parsed parsed = parser().parse(requirementsFile);
        Result result = new Result();
        List<String> requirements = prepare(parsed, result, downloadDir);
        for (String requirement : requirements) {
            Result one = new Result();
            resolve(Collections.singletonList(requirement), parsed, one, downloadDir);
            if (!one.success) {
                result.skippedRequirements.add(requirement + ": " + one.failure);
                continue;
            }
            for (Map.Entry<String, Package> entry : one.packages.entrySet()) result.packages.putIfAbsent(entry.getKey(), entry.getValue());
            for (Map.Entry<String, Set<String>> entry : one.children.entrySet())
                result.children.computeIfAbsent(entry.getKey(), k -> new LinkedHashSet<>()).addAll(entry.getValue());
            result.directKeys.addAll(one.directKeys);
            result.warnings.addAll(one.warnings);
            result.declarationIncomplete |= one.declarationIncomplete;
        }
        result.success = true;
        return result;
    }

    /** Resolves a project folder from the requirements its setup files declare statically. */
    public Result resolveProject(Path projectDir, File downloadDir) throws IOException {
        Map<String, String> files = new HashMap<>();
        for (String name : Arrays.asList("PKG-INFO", "setup.py", "setup.cfg", "pyproject.toml")) {
            File file = projectDir.resolve(name).toFile();
            if (file.isFile() && file.length() <= StaticMetadataExtractor.MAX_METADATA_ENTRY_BYTES) {
                files.put(name, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            }
        }
        CoreMetadata metadata = StaticMetadataExtractor.fromSdistFiles(files);
        Result result = new Result();
        if (!metadata.isComplete()) {
            result.declarationIncomplete = true;
            result.warnings.add(projectDir + ": requirements computed by the build script are not read");
        }
        List<String> requirements = new ArrayList<>();
        for (String requirement : metadata.getRequiresDist()) {
            String line = PythonRequirement.forPip(requirement);
            if (line == null) {
                result.skippedRequirements.add(requirement + " (not from a package index)");
            } else if (!line.contains("extra ==") && !line.contains("extra==")) {
                requirements.add(line);
            }
        }
        resolve(requirements, null, result, downloadDir);
        return result;
    }

    /** Checks out the revision of the git repository into the target folder. */
    public boolean fetchGitSources(String url, String revision, File target, File workDir) {
        Map<String, String> env = new HashMap<>(settings.environment);
        env.put("GIT_TERMINAL_PROMPT", "0");
        try {
            List<String> out = new ArrayList<>();
            List<String> err = new ArrayList<>();
            if (runner.run(Arrays.asList("git", "-c", "protocol.ext.allow=never", "clone", "--quiet", "--no-checkout",
                    "--", url, target.getAbsolutePath()), env, workDir, out, err) != 0) {
                logger.debug("git clone failed: {}", err);
                return false;
            }
            return runner.run(Arrays.asList("git", "-c", "core.hooksPath=" + nullDevice(), "checkout", "--quiet",
                    revision == null ? "HEAD" : revision, "--"), env, target, out, err) == 0;
        } catch (IOException e) {
            logger.debug("git fetch of a repository failed: {}", e.getMessage());
            return false;
        }
    }

    private RequirementsFileParser parser() {
        return new RequirementsFileParser(settings.environment, settings.expandableVariables,
                settings.projectRoot == null ? null : settings.projectRoot.toPath());
    }

    /**
     * The requirements pip resolves from the index; editable and git requirements are taken
     * aside, anything else that is not from an index is reported as skipped.
     */
    private List<String> prepare(RequirementsFileParser.Parsed parsed, Result result, File downloadDir) {
        result.skippedRequirements.addAll(parsed.unsupportedLines);
        for (String variable : parsed.unexpandedVariables) {
            result.notes.add("Environment variable " + variable + " was not expanded");
        }
        List<String> requirements = new ArrayList<>();
        for (String requirement : parsed.requirements) {
            String line = PythonRequirement.forPip(requirement);
            if (line == null) result.skippedRequirements.add(requirement);
            else requirements.add(line);
        }
        int vcsCount = 0;
        for (String requirement : parsed.nonIndexRequirements) {
            boolean editable = parsed.editableRequirements.contains(requirement);
            Matcher vcs = VCS.matcher(requirement.replaceFirst("^-e\\s+", "").trim());
            if (!vcs.matches()) {
                result.skippedRequirements.add(requirement + " (not from a package index)");
            } else if (editable) {
                result.editableGitRepositories.add(new String[]{vcs.group(2), vcs.group(3)});
            } else {
                VcsRequirement fetched = fetchVcs(vcs, new File(downloadDir, "vcs-" + ++vcsCount), result);
                if (fetched == null) result.skippedRequirements.add(requirement + " (could not be fetched)");
                else result.vcsRequirements.add(fetched);
            }
        }
        return requirements;
    }

    /** A git requirement read from its checkout; its own requirements join the resolution. */
    private VcsRequirement fetchVcs(Matcher vcs, File target, Result result) {
        if (!fetchGitSources(vcs.group(2), vcs.group(3), target, settings.workDir)) return null;
        VcsRequirement requirement = new VcsRequirement();
        requirement.repositoryUrl = vcs.group(2);
        requirement.sourceDir = target;
        try {
            List<String> out = new ArrayList<>();
            if (runner.run(Arrays.asList("git", "rev-parse", "HEAD"), settings.environment, target, out, new ArrayList<>()) == 0
                    && !out.isEmpty()) requirement.commit = out.get(0).trim();
            Map<String, String> files = new HashMap<>();
            for (String name : Arrays.asList("PKG-INFO", "setup.py", "setup.cfg", "pyproject.toml")) {
                File file = new File(target, name);
                if (file.isFile()) files.put(name, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            }
            CoreMetadata metadata = StaticMetadataExtractor.fromSdistFiles(files);
            requirement.name = metadata.getName() != null ? metadata.getName()
                    : vcs.group(1) != null ? vcs.group(1) : vcs.group(4);
            requirement.version = metadata.getVersion();
            requirement.key = "vcs:" + PythonVersionUtils.normalizeName(String.valueOf(requirement.name));
            List<String> lines = new ArrayList<>();
            for (String dependency : metadata.getRequiresDist()) {
                String line = PythonRequirement.forPip(dependency);
                if (line != null && !line.contains("extra ==")) lines.add(line);
            }
            vcsLines.put(requirement.key, lines);
            if (!metadata.isComplete()) result.warnings.add(requirement.repositoryUrl + ": requirements computed by the build script are not read");
        } catch (IOException e) {
            logger.debug("could not read the checkout of {}: {}", target, e.getMessage());
        }
        return requirement;
    }

    /** Runs pip against the loopback index and turns its report into the graph. */
    private void resolve(List<String> requirements, RequirementsFileParser.Parsed parsed, Result result, File downloadDir) throws IOException {
        // The requirements of git checkouts are resolved together with the file's own.
        List<String> all = new ArrayList<>(requirements);
        for (VcsRequirement vcs : result.vcsRequirements) {
            for (String line : vcsLines.getOrDefault(vcs.key, Collections.emptyList())) {
                if (!all.contains(line)) all.add(line);
            }
        }
        if (all.isEmpty()) {
            result.success = true;
            return;
        }
        File work = Files.createTempDirectory(settings.workDir.toPath(), "noexec").toFile();
        List<IndexSource> sources = sources(parsed);
        try (MetadataGapIndexServer server = new MetadataGapIndexServer(sources, downloadDir)) {
            server.setTarget(settings.target);
            server.start();
            File requirementsFile = new File(work, "requirements.txt");
            Files.write(requirementsFile.toPath(), all, StandardCharsets.UTF_8);
            File report = new File(work, "report.json");
            File log = new File(work, "pip.log");
            List<String> command = new ArrayList<>(settings.pipCommand);
            command.addAll(Arrays.asList("--isolated", "install", "--dry-run", "--ignore-installed", "--no-input",
                    "--disable-pip-version-check", "--only-binary=:all:", "--index-url", server.indexUrl(0)));
            for (int i = 1; i < server.sourceCount(); i++) command.addAll(Arrays.asList("--extra-index-url", server.indexUrl(i)));
            if (settings.target != null) {
                command.addAll(settings.target.pipArgs());
                command.addAll(Arrays.asList("--target", new File(work, "target").getPath()));
            }
            command.addAll(settings.constraintArgs);
            if (parsed != null) {
                for (Path constraints : parsed.constraintFiles) command.addAll(Arrays.asList("-c", constraints.toString()));
                if (parsed.pre) command.add("--pre");
            }
            command.addAll(Arrays.asList("--log", log.getPath(), "--report", report.getPath(), "-r", requirementsFile.getPath()));
            // pip reads no configuration of its own: the sources above are all it sees.
            Map<String, String> env = new HashMap<>(settings.environment);
            env.put("PIP_CONFIG_FILE", nullDevice());
            int exit = runner.runWatched(command, env, work, report, MAX_REPORT_BYTES);
            List<String> transport = server.transportErrors();
            if (exit != 0 || !report.isFile()) {
                result.failure = "pip could not resolve the requirements: " + String.join("<br>", errors(log, transport));
                return;
            }
            readReport(new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8), server, result);
            for (String error : transport) result.warnings.add("package index: " + error);
            result.success = true;
        } finally {
            org.apache.commons.io.FileUtils.deleteQuietly(work);
        }
    }

    private void readReport(String json, MetadataGapIndexServer server, Result result) {
        PipInstallReport report = PipInstallReport.parse(json);
        Map<String, String> markers = settings.target != null ? settings.target.getMarkers() : report.getEnvironment();
        PythonMarkerEvaluator evaluator = new PythonMarkerEvaluator(markers);
        // The extras each package is asked for, by its own request or by a dependent.
        Map<String, Set<String>> extras = new HashMap<>();
        for (PipInstallReport.Item item : report.getItems()) {
            Set<String> own = extras.computeIfAbsent(PythonVersionUtils.normalizeName(item.name), k -> new HashSet<>());
            for (String extra : item.requestedExtras) own.add(PythonVersionUtils.normalizeName(extra));
            for (String requirement : item.requiresDist) {
                PythonRequirement parsed = PythonRequirement.parse(requirement);
                if (parsed != null) extras.computeIfAbsent(parsed.getNormalizedName(), k -> new HashSet<>()).addAll(parsed.getExtras());
            }
        }
        for (PipInstallReport.Item item : report.getItems()) {
            Package pkg = new Package();
            pkg.key = PythonVersionUtils.normalizeName(item.name);
            pkg.name = item.name;
            pkg.version = item.version;
            try {
                pkg.artifact = artifactOf(server, item.url, result, item.name + "==" + item.version);
            } catch (IOException e) {
                result.warnings.add(item.name + "==" + item.version + ": not downloaded (" + e.getMessage() + ")");
            }
            for (String requirement : server.requirementsNotPassedToPip(item.url)) {
                result.warnings.add(item.name + "==" + item.version + ": requirement not resolved: " + requirement);
            }
            result.packages.put(pkg.key, pkg);
            if (item.requested) result.directKeys.add(pkg.key);
        }
        for (VcsRequirement vcs : result.vcsRequirements) {
            Set<String> kept = new LinkedHashSet<>();
            for (String line : vcsLines.getOrDefault(vcs.key, Collections.emptyList())) {
                String key = PythonRequirement.parse(line).getNormalizedName();
                if (result.packages.containsKey(key)) kept.add(key);
            }
            result.children.put(vcs.key, kept);
        }
        for (PipInstallReport.Item item : report.getItems()) {
            String key = PythonVersionUtils.normalizeName(item.name);
            Set<String> children = new LinkedHashSet<>();
            for (String requirement : item.requiresDist) {
                PythonRequirement parsed = PythonRequirement.parse(requirement);
                if (parsed == null || !result.packages.containsKey(parsed.getNormalizedName())) continue;
                if (parsed.getMarker() == null || evaluator.evaluate(parsed.getMarker(), extras.getOrDefault(key, Collections.emptySet()))) {
                    children.add(parsed.getNormalizedName());
                }
            }
            result.children.put(key, children);
        }
    }

    /** The real file behind a url pip took from the loopback index. */
    private static File artifactOf(MetadataGapIndexServer server, String url, Result result, String what) throws IOException {
        MetadataGapIndexServer.ServedFile served = server.servedFileFor(url);
        if (served != null) return server.localCopy(served.file);
        MetadataGapIndexServer.SyntheticWheel synthetic = server.syntheticFor(url);
        if (synthetic == null) return null;
        CoreMetadata metadata = server.metadataOf(synthetic);
        if (!metadata.isComplete()) {
            result.declarationIncomplete = true;
            result.warnings.add(what + ": requirements computed by the build script are not read");
        }
        IndexFile sdist = synthetic.getSdist();
        return sdist == null ? null : server.localCopy(sdist);
    }

    /** The last error lines of pip's log, then the index failures. */
    private static List<String> errors(File log, List<String> transport) {
        List<String> errors = new ArrayList<>();
        try {
            if (log.isFile()) {
                for (String line : Files.readAllLines(log.toPath(), StandardCharsets.UTF_8)) {
                    int at = line.indexOf("ERROR: ");
                    if (at >= 0 && errors.size() < 20) errors.add(line.substring(at + 7).trim());
                }
            }
        } catch (IOException e) {
            errors.add("pip's log is unreadable: " + e.getMessage());
        }
        errors.addAll(transport);
        if (errors.isEmpty()) errors.add("pip failed");
        return errors;
    }

    /**
     * The sources pip sees through the loopback index: the file's index options, else the
     * configured index url, pip's environment and configuration, else the default index; then the
     * extra indexes and find-links locations.
     */
    private List<IndexSource> sources(RequirementsFileParser.Parsed parsed) {
        Map<String, String> env = settings.environment;
        Map<String, String> config = settings.pipConfig;
        Set<String> trusted = new LinkedHashSet<>();
        if (parsed != null) trusted.addAll(parsed.trustedHosts);
        NetworkSettings network = NetworkSettings.from(env, config, trusted);
        List<String> indexes = new ArrayList<>();
        if (parsed == null || !parsed.noIndex) {
            indexes.add(first(parsed == null ? null : parsed.indexUrl, settings.indexUrl, env.get("PIP_INDEX_URL"),
                    config.get("install.index-url"), config.get("global.index-url"), DEFAULT_INDEX_URL));
            for (String value : Arrays.asList(env.get("PIP_EXTRA_INDEX_URL"), config.get("global.extra-index-url"),
                    config.get("install.extra-index-url"))) {
                if (value != null) indexes.addAll(Arrays.asList(value.trim().split("\\s+")));
            }
            if (parsed != null) indexes.addAll(parsed.extraIndexUrls);
        }
        List<IndexSource> sources = new ArrayList<>();
        for (String index : new LinkedHashSet<>(indexes)) if (!index.isEmpty()) sources.add(IndexSource.simple(index, network));
        List<String> links = new ArrayList<>();
        for (String value : Arrays.asList(env.get("PIP_FIND_LINKS"), config.get("global.find-links"), config.get("install.find-links"))) {
            if (value != null) links.addAll(Arrays.asList(value.trim().split("\\s+")));
        }
        if (parsed != null) links.addAll(parsed.findLinks);
        for (String link : new LinkedHashSet<>(links)) {
            if (link.isEmpty()) continue;
            try {
                sources.add(link.startsWith("file:") ? IndexSource.findLinks(IndexSource.fileOf(link))
                        : link.contains("://") ? IndexSource.simple(link, network) : IndexSource.findLinks(new File(link)));
            } catch (IOException e) {
                logger.debug("find-links {} ignored: {}", link, e.getMessage());
            }
        }
        if (sources.isEmpty()) sources.add(IndexSource.findLinks(new File(nullDevice())));
        return sources;
    }

    /* --- The pip to run --- */

    /**
     * The environment that pins the interpreter version for the folder: the .python-version
     * nearest to it inside the repository, as pyenv reads it.
     */
    public static Map<String, String> interpreterVersionEnvironment(File folder, File repoRoot) {
        try {
            File root = repoRoot.getCanonicalFile();
            for (File dir = folder.getCanonicalFile(); dir != null; dir = dir.getParentFile()) {
                File pin = new File(dir, ".python-version");
                if (pin.isFile() && pin.length() < 4096) {
                    for (String line : Files.readAllLines(pin.toPath(), StandardCharsets.UTF_8)) {
                        String version = line.trim();
                        if (version.isEmpty() || version.startsWith("#")) continue;
                        return PIN.matcher(version).matches()
                                ? Collections.singletonMap("PYENV_VERSION", version) : Collections.emptyMap();
                    }
                }
                if (dir.equals(root)) break;
            }
        } catch (IOException e) {
            logger.debug("no interpreter pin read for {}: {}", folder, e.getMessage());
        }
        return Collections.emptyMap();
    }

    /** pip's configuration as {@code pip config list} prints it, e.g. "global.index-url". */
    public static Map<String, String> readPipConfig(List<String> pip, Map<String, String> env, ProcessRunner runner, File workDir) {
        Map<String, String> config = new HashMap<>();
        List<String> command = new ArrayList<>(pip);
        command.addAll(Arrays.asList("config", "list"));
        List<String> out = new ArrayList<>();
        try {
            if (runner.run(command, env, workDir, out, new ArrayList<>()) != 0) return config;
        } catch (IOException e) {
            return config;
        }
        for (String line : out) {
            Matcher m = CONFIG_LINE.matcher(line.trim());
            if (m.matches()) config.put(m.group(1), m.group(2));
        }
        return config;
    }

    /**
     * The first pip that can resolve without executing code: the configured pip, the configured
     * python's pip, then the default's. Null when none can; the reasons go to why.
     */
    public static List<String> pipCommandFor(List<String> python, boolean pythonConfigured, List<String> pipCommand,
                                             boolean pipConfigured, Map<String, String> pin, ProcessRunner runner,
                                             File workDir, List<String> why) {
        List<List<String>> candidates = new ArrayList<>();
        List<String> pythonPip = new ArrayList<>(python);
        pythonPip.addAll(Arrays.asList("-m", "pip"));
        if (pipConfigured) candidates.add(pipCommand);
        candidates.add(pythonPip);
        if (!pipConfigured && !pipCommand.equals(pythonPip)) candidates.add(pipCommand);
        for (List<String> candidate : candidates) {
            List<String> command = new ArrayList<>(candidate);
            command.add("--version");
            List<String> out = new ArrayList<>();
            try {
                runner.run(command, pin, workDir, out, new ArrayList<>());
            } catch (IOException e) {
                out.clear();
            }
            Matcher version = out.isEmpty() ? null : PIP_VERSION.matcher(out.get(0));
            if (version == null || !version.find()) {
                why.add("'" + String.join(" ", candidate) + "' could not run");
            } else if (Integer.parseInt(version.group(1)) * 1000 + Integer.parseInt(version.group(2)) < MIN_PIP[0] * 1000 + MIN_PIP[1]) {
                why.add("'" + String.join(" ", candidate) + "' is pip " + version.group(1) + "." + version.group(2)
                        + ", older than " + MIN_PIP[0] + "." + MIN_PIP[1]);
            } else {
                return candidate;
            }
        }
        return null;
    }

    /**
     * A pip for the interpreter, from a pip wheel the fetcher provides and run by the interpreter
     * itself; null when the interpreter may not be used or no wheel is found.
     */
    public static Runtime runtimeFor(List<String> interpreter, boolean configured, Map<String, String> pin,
                                     ProcessRunner runner, File workDir, Predicate<List<String>> allowed,
                                     BiFunction<PythonTarget, List<String>, File> pipWheelFetcher, List<String> why) {
        if (!allowed.test(interpreter)) {
            why.add("'" + String.join(" ", interpreter) + "' is inside the scanned repository");
            return null;
        }
        PythonTarget target = PythonTarget.probe(interpreter, pin, runner, workDir);
        if (target == null) {
            why.add((configured ? "the configured interpreter '" : "'") + String.join(" ", interpreter) + "' could not run");
            return null;
        }
        File wheel = pipWheelFetcher.apply(target, why);
        if (wheel == null) return null;
        Runtime runtime = new Runtime();
        runtime.pipCommand = new ArrayList<>(interpreter);
        runtime.pipCommand.add(new File(wheel, "pip").getPath());
        runtime.target = target;
        runtime.note = "Resolved with pip from " + wheel.getName() + " under python " + target.getVersion()
                + " because " + String.join("; ", why);
        return runtime;
    }

    /** The newest pip wheel of the index that supports the target, downloaded into the work folder. */
    public static File fetchPipWheel(Map<String, String> env, String indexUrl, PythonTarget target, File workDir, List<String> reasons) {
        String index = first(indexUrl, env.get("PIP_INDEX_URL"), DEFAULT_INDEX_URL);
        IndexSource source = IndexSource.simple(index, NetworkSettings.from(env, Collections.emptyMap(), Collections.emptyList()));
        try {
            IndexFile best = null;
            for (IndexFile file : source.listProject("pip")) {
                DistributionFilename name = DistributionFilename.parse(file.getFilename(), "pip");
                if (name == null || !name.isPureWheel() || file.isYanked() || !file.getFilename().contains("-py3")
                        || (target != null && !target.allows(file.getRequiresPython()))) continue;
                if (best == null || PythonVersionUtils.satisfies(name.getVersion(), ">",
                        DistributionFilename.parse(best.getFilename(), "pip").getVersion())) best = file;
            }
            if (best == null) {
                reasons.add("no pip wheel for the interpreter on " + source.describe());
                return null;
            }
            File dir = new File(workDir, "pip-wheel");
            File wheel = new File(dir, new File(best.getFilename()).getName());
            if (!wheel.isFile()) {
                Files.createDirectories(dir.toPath());
                source.download(best.getUrl(), wheel);
            }
            return wheel;
        } catch (IOException e) {
            reasons.add("no pip wheel could be fetched from " + source.describe() + ": " + e.getMessage());
            return null;
        }
    }

    /* --- Processes --- */

    public static int runStreaming(List<String> command, Map<String, String> env, File dir, List<String> out,
                                   int maxLines, long timeoutMillis) throws IOException {
        return runStreaming(command, env, dir, out, maxLines, timeoutMillis, null, 0);
    }

    /**
     * Runs the command with exactly the environment given, keeping at most maxLines lines of its
     * output; it is killed past the timeout, or once the watched file grows beyond maxBytes.
     */
    public static int runStreaming(List<String> command, Map<String, String> env, File dir, List<String> out,
                                   int maxLines, long timeoutMillis, File watched, long maxBytes) throws IOException {
        ProcessBuilder builder = new ProcessBuilder(command).directory(dir).redirectErrorStream(true);
        builder.environment().clear();
        builder.environment().putAll(env);
        Process process = builder.start();
        Thread reader = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = lines.readLine()) != null) {
                    synchronized (out) {
                        if (out.size() < maxLines) out.add(line);
                    }
                }
            } catch (IOException e) {
                logger.debug("output of {} unreadable: {}", command.get(0), e.getMessage());
            }
        });
        reader.setDaemon(true);
        reader.start();
        long deadline = System.currentTimeMillis() + timeoutMillis;
        try {
            while (!process.waitFor(200, TimeUnit.MILLISECONDS)) {
                if (System.currentTimeMillis() > deadline) {
                    process.destroyForcibly();
                    throw new IOException(command.get(0) + " did not finish within " + timeoutMillis / 1000 + " s");
                }
                if (watched != null && watched.length() > maxBytes) {
                    process.destroyForcibly();
                    throw new IOException(watched.getName() + " grew beyond " + maxBytes + " bytes");
                }
            }
            reader.join(5_000);
        } catch (InterruptedException e) {
            process.destroyForcibly();
            Thread.currentThread().interrupt();
            throw new IOException("interrupted");
        }
        return process.exitValue();
    }

    private static String nullDevice() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows") ? "nul" : "/dev/null";
    }

    private static String first(String... values) {
        for (String value : values) if (value != null && !value.trim().isEmpty()) return value.trim();
        return null;
    }
}
