/*
 * Checks which vulnerable .NET library elements are really declared in a project's DLL
 * dependencies. resolveElements drops dependencies that have no SHA-1 of either kind. When
 * vulnerable libraries exist, it then extracts the bundled DotnetPrioritize tooling, detects the
 * target framework, writes a JSON map of module type names to DLL paths, runs the type-dependency
 * assembly and loads the type aliases it leaves behind. Next it maps dot files to modules and
 * indexes module paths by SHA-1. For each vulnerable element it parses the candidate DLLs to
 * confirm that the class or method is declared, and records each element that is not found.
 * hasMatchingDll uses importsJsonPath and arParserPath, set earlier in the same call; it only runs
 * when vulnerable elements exist, which is also the condition for setting them.
 */
package unnamed;

import com.google.common.base.Strings;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.analysis.ar.nodes.ARClass;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARMethod;
import org.lorlerix.analysis.ar.nodes.ARType;

import via.AnalysisLevel;

import lorlerix.analysis.utils.LoggerQueueSingleton;
import lorlerix.analysis.utils.MessageCode;
import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerableElement;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import lorlerix.via.api.vulnerability.mapping.VulnerableElement;
import lorlerix.via.api.vulnerability.update.GlobalVulnerabilityAnalysisResult;

public final class DotNetDependencyAnalyzer extends VulnerabilityAnalysis {
    private final static LoggerQueueSingleton logger = LoggerQueueSingleton.getInstance();
    /**
     * Narrows a dependency's candidate DLL paths to those whose own SHA-1 matches the vulnerable
     * element.
     */
    private final DllFinder dllFinder;
    /**
     * Passed to DotnetRunner when the type-dependency assembly is launched.
     */
    private TargetFramework targetFramework;
    private String sitePackagesPath;
    /**
     * Maps a dotted module type name to an absolute DLL path; it is rebuilt on each
     * resolveElements call that has vulnerable libraries and is written to site_packages.json.
     */
    private HashMap<String, String> modulePaths;
    /**
     * Location of fullTypeNames.json, read back after the assembly runs and installed as the
     * parser's type aliases.
     */
    private String fullTypeNamesPath;

    public DotNetDependencyAnalyzer(LanguageAnalysisConfig languageConfig, AnalysisConfig analysisConfig) {
        super(languageConfig, analysisConfig);
        // analyzeElement delegates to this per-element analyzer.
        elementAnalyzer = new DotNetSignatureAnalysis();
        dllFinder = new DllFinder();
        Consumer<String> errorMsg = (msg) -> LoggerQueueSingleton.getInstance().error(msg);
        // Parser output goes to an "out" folder under the configured lorlerix path; parse
        // errors are routed to the shared logger.
        representationParser = RepresentationParser.getInstanceWithLog(Language.DotNet, logger.getLorlerixPath().toString() + File.separator + "out", errorMsg);

        representationParser.reset();
        // Stays at the default framework unless resolveElements detects one, which only
        // happens when there are vulnerable libraries.
        targetFramework = DotnetFrameworkDetector.DEFAULT_FRAMEWORK;
    }

    /**
     * Drops the directory and the last extension, e.g. "/libs/Foo.Bar.dll" gives "Foo.Bar".
     */
    protected final String getModuleName(String location) {
        File file = new File(location);
        String moduleName = file.getName();
        return FilenameUtils.removeExtension(moduleName);
    }

    @Override
    protected final void addDependencyUnlessNative(DependencyInfo dependency, String location) {
        // Locations ending in the underscore suffix are never added; all others still pass through
        // the base class's native check.
        if (!location.endsWith(FileExtension.UNDERSCORE_EXTENSION.suffix))
            super.addDependencyUnlessNative(dependency, location);
    }

    @Override
    protected final String getPathSeparator() {
        return ":";
    }

    @Override
    protected final String getArchiveTypeName() {
        return "dll";
    }

    @Override
    public final boolean isArchive(File name) {
        // Only names ending in .dll or .exe that also exist on disk count as archives.
        boolean dotNetFiles = name.getName().endsWith(FileExtension.DLL_EXTENSION.suffix) || name.getName().endsWith(FileExtension.EXE_EXTENSION.suffix);
        return dotNetFiles && Paths.get(name.getPath()).toFile().exists();
    }

    protected final boolean isNotNativeLibrary(String depModuleName) {
        // The .so test ignores case, while the .dylib test compares the name as given.
        return !depModuleName.toLowerCase().endsWith(FileExtension.SO_EXTENSION.suffix) && !depModuleName.endsWith(FileExtension.DYLIB_EXTENSION.suffix);
    }

    /**
     * Performs no reflection analysis for .NET dependencies.
     */
    @Override
    protected final void runCallGraphAnalysis(Collection<DependencyInfo> dependencies, Path dependencyManagerRoot, AnalysisVulnerabilityElements vulnerableLibraries, GlobalVulnerabilityAnalysisResult globalAnalysisResult) {
        if (config.analysisLevel.equals(AnalysisLevel.ReflectionAnalysis)) {
        }
    }

    @Override
    @SneakyThrows
    public final Map<ModuleNode, Set<String>> resolveElements(List<DependencyInfo> dependencies, AnalysisVulnerabilityElements vulnerableLibraries,
                                                                  String vulnerableLibrariesPath, File dependencyDir, DotFiles dotFiles, Map<Path, String> pathMappings) {

        logger.log("start filter Dependencies Without Sha1 ... ");

        // Removes the matching entries from the caller's list in place, logging each one. After
        // this, every remaining dependency has a sha1 or an additionalSha1, which buildSha1Index
        // uses as its key.
        dependencies.removeAll(dependencies.stream()
                .filter(dep -> dep.getSha1() == null && dep.getAdditionalSha1() == null)
                .peek(dep -> logger.error(MessageCode.EUA010, dep.getArtifactId(), " missing both sha1 and additionalSha1"))
                .collect(Collectors.toList()));

        // The tooling setup and the external run happen only when at least one vulnerable library
        // entry exists; otherwise the parser keeps its state and the framework stays at the
        // default.
        if (!vulnerableLibraries.getSha1ToElements().isEmpty()) {
            logger.log("start fill Dot Folder ... ");
            final String NUGET_PLUGIN_NAME = "dotNet";
            final String NUGET_FOLDER_NAME = "../" + NUGET_PLUGIN_NAME;
            // The isPrioritizePublish predicate is handed to the resource extractor together with
            // the dotNet plugin name and its "../dotNet" folder.
            final Path pluginFolder = resourceExtractor.extractResources(config.resourcesRoot, logger, Language.DotNet.toString(), NUGET_PLUGIN_NAME, NUGET_FOLDER_NAME, this::isPrioritizePublish);
            // In development the extracted tree has an extra dotNet level, so DotnetPrioritize is
            // resolved beneath it.
            final File projectsFolder = (Environment.isDevelopment() ? pluginFolder.resolve(NUGET_PLUGIN_NAME) : pluginFolder).resolve("DotnetPrioritize").toFile();
            String projectPath = projectsFolder.getCanonicalPath();

            // The detected framework goes both to the parser and to the field, so parsing and
            // DotnetRunner use the same one.
            TargetFramework tfm = DotnetFrameworkDetector.detectFramework();
            ((DotNetRepresentationParser) representationParser).setTargetFramework(tfm);
            targetFramework = tfm;
            logger.log("DotnetFrameworkResolver: " + tfm);

            // arParserPath is the sibling PrioritizeArParser folder of the type-dependency
            // project, and hasMatchingDll hands it to the parser.
            parserPath = Paths.get(projectPath, "PrioritizeTypeDependency");
            arParserPath = Paths.get(parserPath.toString(), "../PrioritizeArParser");
            ((DotnetLibrary) ((DotNetRepresentationParser) representationParser).library).setProjectPath(projectPath);
            String dotnetCliVersion = DotnetLibrary.instance.getVersionString();

            // outDir is the "out" sibling of dependencyDir, e.g. /work/deps gives /work/out.
            File outDir = Paths.get(dependencyDir.getCanonicalPath(), "../out").toFile().getCanonicalFile();
            // dependencyDir must exist as a directory, or listFiles in the final log would return
            // null.
            dependencyDir.mkdirs();

            // With outDir = /work/out, "../out/imports.json" names the same file as
            // /work/out/imports.json.
            importsJsonPath = Paths.get(outDir.getCanonicalPath(), "../out" + File.separatorChar + "imports.json").toAbsolutePath().toString();
            fullTypeNamesPath = Paths.get(outDir.getCanonicalPath(), "../out" + File.separatorChar + "fullTypeNames.json").toAbsolutePath().toString();
            sitePackagesPath = Paths.get(outDir.getCanonicalPath(), "site_packages.json").toString();
            modulePaths = new HashMap<>();
            //Write site_packages file
            dependencies.forEach(dep ->
                    dep.getDependencyModulesToPaths().forEach((fullTypeName, namespacePath) -> {
                        File f;
                        // Module paths that do not exist on disk are left out of the map.
                        if ((f = new File(namespacePath)).exists()) {
                            // The module key becomes a dotted name without its extension, e.g.
                            // "Foo/Bar.dll" gives "Foo.Bar"; a later dependency with the same key
                            // overwrites an earlier path.
                            String typeName = toTypeName(fullTypeName);
                            modulePaths.put(typeName, f.getAbsolutePath());
                        }
                    })
            );
            // try-with-resources closes the JSON file before its path is passed to the assembly as
            // an argument.
            try (Writer writer = new FileWriter(sitePackagesPath)) {
                new GsonBuilder().setPrettyPrinting().create().toJson(modulePaths, writer); // Save modules paths
            }
            String solutionDir = dependencyDir.getParentFile().toPath().toString();
            String imports = sitePackagesPath;
            // The assembly takes its arguments in this order: vulnerable-libraries path,
            // site_packages.json path, solution directory (the parent of dependencyDir), dotnet
            // CLI version.
            String[] args = new String[]{
                    vulnerableLibrariesPath,
                    imports,
                    solutionDir,
                    dotnetCliVersion,
            };
            logger.log("DotNet Type dependency analysis: executing in " + parserPath + " Args= " + String.join(" ", args));
            DotnetRunner proc = new DotnetRunner(parserPath.toString(), targetFramework, args);
            String dotnetOutput = proc.runAssembly(parserPath.toFile());
            // The assembly's output is logged only when it is non-empty.
            if (!Strings.isNullOrEmpty(dotnetOutput)) {
                logger.log("Dot Exporter: " + dotnetOutput);
            }
            // The aliases are read from fullTypeNamesPath after the run and are used by the parser
            // when hasMatchingDll parses DLLs.
            final Map typeAliases = VulnerabilityReporter.loadJsonMap(this.fullTypeNamesPath);
            ((DotNetRepresentationParser) representationParser).typeAliases = typeAliases;
            logger.log("DotNet Type dependency analysis: dots in folder " + dependencyDir.getCanonicalPath() + " : " + dependencyDir.listFiles().length);
        }

        logger.log("start get Imprecise Entries ... ");

        // This mapping is the method's return value. Everything after it only records vulnerable
        // elements that were not found, as side effects.
        Map<ModuleNode, Set<String>> impreciseEntries = collectVulnerabilities(dotFiles, getProjectDir(), pathMappings);

        logger.log("start update NotExistingElements ... ");

        final Map<AnalysisLibVulnerableElement, Collection<String>> notExistingElements = new HashMap<>();

        Map<String, Collection<String>> sha1ToModulePaths = buildSha1Index(dependencies);

        // Elements from all SHA-1 keys are gathered into a set, so duplicates are checked once. An
        // element is kept only when some dependency with the same SHA-1 has at least one module
        // path; putIfAbsent keeps the first pairing.
        vulnerableLibraries.getSha1ToElements().values().stream().flatMap(Collection::stream).collect(Collectors.toSet())
                .forEach(element -> {
                    Collection<String> candidateModules = null;
                    if ((candidateModules = sha1ToModulePaths.get(element.getSha1())) != null && !candidateModules.isEmpty())
                        notExistingElements.putIfAbsent(element, candidateModules);
                });

        notExistingElements.forEach((dependency, candidateDllPaths) -> {
            Set<VulnerableElement> vulnerabilities = dependency.getElements();
            // Whitelisted libraries are skipped entirely, so none of their elements are checked.
            if (dependency.isWhitelisted()) return;

            for (VulnerableElement e : vulnerabilities) {
                String vulnNameHandle = e.getElement();
                // Element strings have the form "Class:Method" or "Class", with an optional
                // leading dot. For example, ".Ns.Type:Run" gives class "Ns.Type" and method "Run",
                // while "Ns.Type" or "Ns.Type:" gives a null method.
                if (vulnNameHandle.startsWith(".")) {
                    vulnNameHandle = vulnNameHandle.substring(1);
                }
                String className = vulnNameHandle.split(":").length > 0 ? vulnNameHandle.split(":")[0] : vulnNameHandle;
                String methodName = vulnNameHandle.split(":").length > 1 ? vulnNameHandle.split(":")[1] : null;

                Collection<String> actualDllPaths = null;
                // If no candidate DLL matches the element's own SHA-1, all of the dependency's
                // candidate paths are tried instead.
                List<String> dllPathsBySha1 = dllFinder.findBySha1(candidateDllPaths, e.getSha1());
                if (!dllPathsBySha1.isEmpty()) {
                    LoggerQueueSingleton.getInstance().log("Found matching dll paths by sha1 : " + dllPathsBySha1);
                    actualDllPaths = dllPathsBySha1;
                } else {
                    actualDllPaths = candidateDllPaths;
                }

                // When no candidate DLL declares the class or method, the library is counted in
                // the scan metrics and the element is recorded as bad.
                if (!hasMatchingDll(className, methodName, actualDllPaths)) {
                    if (!dependency.isWhitelisted()) {
                        scanMetrics.recordElement(getVulnerableElementStatuses(), dependency);
                    }
                    recordBadElement(dependency, e);
                }
            }
        });

        return impreciseEntries;
    }

    /**
     * The key is sha1, falling back to additionalSha1. Dependencies that share a key merge their
     * canonical module paths into one set, so duplicates collapse. Any path that cannot be
     * canonicalized aborts the whole resolution with a JdepsException.
     */
    private Map<String, Collection<String>> buildSha1Index(List<DependencyInfo> dependencies) {
        Map<String, Collection<String>> sha1ToModulePaths = new HashMap<>();
        for (DependencyInfo dep: dependencies) {
            String depSha1 = dep.getSha1() != null ? dep.getSha1() : dep.getAdditionalSha1();
            sha1ToModulePaths.putIfAbsent(depSha1, new HashSet<>());
            for (String namespacePath: dep.getDependencyModulesToPaths().values()) {
                try {
                    sha1ToModulePaths.get(depSha1).add(new File(namespacePath).getCanonicalPath());
                } catch (IOException e) {
                    logger.log("Cannot find dll: " + namespacePath);
                    throw new JdepsException(e.getMessage());
                }
            }
        }
        return sha1ToModulePaths;
    }

    /**
     * Paths are tried in iteration order, and the method returns true at the first DLL whose
     * parsed file declares the element. A parse failure on one path is collected and does not stop
     * the others. If nothing matches, every collected exception is logged and the result is false.
     * Parse results are cached by the pair of path and class name.
     */
    private boolean hasMatchingDll(String className, String methodName, Collection<String> potentialPaths) {
        Set<Exception> exceptions = new HashSet<>();
        ARType parsedType;
        ARFile parsedFile;
        for (String potentialPath : potentialPaths) {
            try {
                parsedType = representationParser.parseCached(new PairKey(potentialPath, className), importsJsonPath, arParserPath.toFile());
                parsedFile = parsedType.getARFile();
                if (hasDeclaration(parsedFile, className, methodName)) {
                    return true;
                }
            } catch (Exception e) {
                exceptions.add(e);
            }
        }
        logger.log(String.format("Couldn't find %s:%s in DLLs: %s.\nExceptions: %s", className, methodName, potentialPaths, exceptions));
        return false;
    }

    /**
     * Only class and method declarations directly under the node are considered, and the first
     * whose name equals className exactly is taken; a blank className never matches here. When a
     * declaration is found: a null methodName means a class match is enough; a method name equal
     * to the class's simple name also matches, e.g. "Ns.Widget" with "Widget"; otherwise the
     * declaration's own methods are searched for the name, get_name or set_name. An empty
     * methodName matches no method. If nothing is declared, direct subtypes are searched
     * depth-first.
     */
    private boolean hasDeclaration(ARType declaringType, String className, String methodName) {
        Set<ARType> declarations = declaringType.getDeclarations().stream()
                .filter(dec -> dec instanceof ARClass || dec instanceof ARMethod).collect(Collectors.toSet());

        ARType declaration = StringUtils.isNotBlank(className)
                ? declarations.stream().filter(dec -> dec.getName().equals(className)).findFirst().orElse(null) : null;

        boolean declared = false;
        if (declaration != null) { // Class found
            if (methodName == null) {
                declared = true;
            } else if (StringUtils.isNotBlank(methodName) && className.substring(className.lastIndexOf(".") + 1).equals(methodName)) {
                // method named like the class itself
                declared = true;
            } else if (!StringUtils.isBlank(methodName)) {
                Set<String> methodNames = declaration.getDeclarations().stream()
                        .filter(dec -> dec instanceof ARMethod).map(dec -> dec.getName()).collect(Collectors.toSet());
                declared = methodNames.contains(methodName) // search for a specific method
                        || methodNames.contains("get_" + methodName) // or the methods getter
                        || methodNames.contains("set_" + methodName); // or the methods setter
            }
        }

        if (!declared) {
            for (ARType t : declaringType.getDirectSubtypes()) {
                if (hasDeclaration(t, className, methodName))
                    return true;
            }
            return false;
        }
        return true;
    }

    @Override
    public final Map<ModuleNode, Set<String>> collectVulnerabilities(DotFiles dotFiles, String rootPath, Map<Path, String> pathMappings) {
        return PathIndex.applyPathMapping(rootPath, dotFiles, pathMappings);
    }

    @Override
    protected final Pair<GlobalVulnerabilityAnalysisResult, Boolean> analyzeElement(AnalysisLibVulnerableElement library, int size, float current, String entry) {
        reset();
        return elementAnalyzer.analyzeElement(library, size, current, entry);
    }

    /**
     * Both the platform separator and '/' become dots before the last extension is dropped, e.g.
     * "Lib/Sub/Foo.dll" gives "Lib.Sub.Foo".
     */
    private static String toTypeName(String path) {
        path = path.replace(File.separatorChar, '.');
        path = path.replace('/', '.');
        return FilenameUtils.removeExtension(path);
    }

    private boolean isPrioritizePublish(String vulnerabilityKey) {
        // True only when the key contains both "DotnetPrioritize" and "publish".
        if (vulnerabilityKey.contains("DotnetPrioritize") && vulnerabilityKey.contains("publish"))
            return true;
        return false;
    }

    @Override
    protected final Set<String> flattenValues(Map<ModuleNode, Set<String>> moduleDependencies) {
        // Forms the union of all value sets, so a path shared by several modules appears once.
        return moduleDependencies.values().stream().flatMap(Set::stream).collect(Collectors.toSet());
    }

    protected final Set<String> linkDependencyPaths(Map<ModuleNode, Set<String>> moduleDependencies, Map<Path, String> pathMappings, Map<String, Set<String>> moduleToPaths) {
        Set<ModuleNode> analyzedModules = moduleDependencies.keySet();
        Set<String> moduleToPathsKeys = moduleToPaths.keySet();

        // The first path mapping whose key, as a string, ends with the module's compact name
        // decides the link. pathMappings is iterated in its own order, so when several keys match,
        // that order picks the winner. Because the test is a plain string suffix, "Foo" also
        // matches ".../BarFoo".
        for (ModuleNode module : analyzedModules) {
            String moduleCompactName = module.getCompactName();

            boolean linked = false;
            for (Map.Entry<Path, String> path : pathMappings.entrySet()) {
                if (path.getKey().toString().endsWith(moduleCompactName)) {
                    linkModuleTo(moduleToPaths, module, path.getValue());
                    linked = true;
                    break;
                }
            }

            // The module's own entries in moduleToPaths are used only when no path mapping
            // matched.
            if (!linked && moduleToPathsKeys.contains(moduleCompactName)) {
                moduleToPaths.get(moduleCompactName).forEach(dependencyPath -> linkModuleTo(moduleToPaths, module, dependencyPath));
            }
        }
        // Returns the non-null labels of all analyzed modules, not the linked paths.
        return analyzedModules.stream().map(k -> k.getLabels()).flatMap(Set::stream).filter(Objects::nonNull).collect(Collectors.toSet());
    }

    /**
     * Keys are dotted module type names produced by toTypeName. A module supplied by several
     * dependencies collects the sha1 of each; only getSha1 is read, not additionalSha1.
     */
    protected final Map<String, Set<String>> buildModuleMap(Collection<DependencyInfo> dependencyInfos) {
        Map<String, Set<String>> moduleToSha1s = new HashMap<>();
        dependencyInfos.forEach(dep ->
                dep.getDependencyModulesToPaths().forEach((module, namespacePath) -> {
                    final String moduleName = toTypeName(module);
                    moduleToSha1s.putIfAbsent(moduleName, new HashSet<>());
                    moduleToSha1s.get(moduleName).add(dep.getSha1());
                })
        );
        return moduleToSha1s;
    }

    @Override
    protected final boolean isDependencyIncluded(AnalysisVulnerabilityElements vulnerableLibraries, String depName, DependencyInfo dependency, boolean withAgg) {
        boolean included = super.isDependencyIncluded(vulnerableLibraries, depName, dependency, withAgg);
        boolean containDll = false;
        Collection<String> dependencyModules = dependency.getDependencyModulesToPaths().values();
        if (!dependencyModules.isEmpty()) {
            containDll = dependencyModules.stream().allMatch(module -> module.endsWith(FileExtension.UNDERSCORE_EXTENSION.suffix));
        }
        // When every module path ends in the underscore suffix, withAgg decides; otherwise the
        // base rule does. An empty module list keeps the base rule.
        return containDll ? withAgg : included;
    }
}
