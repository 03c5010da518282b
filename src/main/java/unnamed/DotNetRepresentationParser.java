/*
 * Parses a .NET input by running an external parser project through DotnetRunner, which writes a
 * JSON representation to a temp file that Gson then reads into an ARFile. The base class reaches
 * parseSource through parseCached. The superclass expressions of each parsed class are resolved
 * either against classes declared in the same file or, through the type-to-DLL map loaded from an
 * imports JSON, by recursively parsing the declaring DLL under a PairKey of DLL and type. Type
 * requests are merged into an earlier ARFile with the same path, kept in filesByPath until reset.
 */
package unnamed;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.apache.commons.io.FileUtils;
import org.lorlerix.analysis.ar.nodes.ARClass;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARMethod;
import org.lorlerix.analysis.ar.nodes.ARType;

/**
 * A class containing all methods that are needed to analyze .Net binaries
 */
public final class DotNetRepresentationParser extends RepresentationParser {

    /**
     * Static, so the constructor and every parseSource call given a parser file replace it for all
     * instances.
     */
    private static File parserPath = new File(AnalysisUtils.resolveCanonicalPath("../../dotNet/DotnetPrioritize/PrioritizeArParser"));

    private final Consumer<String> logger;
    private TargetFramework targetFramework;
    private ScopeNameVisitor scopeCollector = new ScopeNameCollector();
    private String importsPath;
    private String delegatesPath;
    /**
     * Maps a type name to the DLL that declares it; read from the imports JSON and used to resolve
     * superclasses declared outside the parsed file.
     */
    private Map<String, String> typeToDll;
    /**
     * Maps a nickname to the real type name; when null, names pass to the parser unchanged.
     */
    public Map<String, String> typeAliases;
    /**
     * Merged files keyed by ARFile.getFilepath(), so several type requests on one DLL share one
     * ARFile.
     */
    private Map<String, ARFile> filesByPath = new HashMap<>();

    /**
     * Initialize a new parser
     * @param parserFile Path to Dotnet parser project directory
     */
    private DotNetRepresentationParser(File parserFile, TargetFramework targetFramework, Consumer<String> logger) {
        parserPath = parserFile;
        this.logger = logger;
        // Must precede setTargetFramework, which casts this.library to DotnetLibrary.
        this.library = DotnetLibrary.instance;
        setTargetFramework(targetFramework);
    }

    DotNetRepresentationParser(File parserFile, Consumer<String> logger) {
        this(parserFile, DotnetFrameworkDetector.DEFAULT_FRAMEWORK, logger);
    }

    /**
     * Also pushes the framework version into the shared DotnetLibrary singleton, so changing
     * the framework here affects every user of that library instance.
     */
    public final void setTargetFramework(TargetFramework targetFramework) {
        this.targetFramework = targetFramework;
        ((DotnetLibrary)this.library).setVersion(targetFramework);
    }

    @Override
    public final ScopeNameVisitor getNameVisitor() {
        return scopeCollector;
    }

    @Override
    protected final void markConstructors(final ARType type) {
        // A .NET constructor is a method directly under a class with the class's own name, e.g.
        // method Foo in class Foo; nested classes are matched against their own names.
        type.getDescendants().stream()
                .filter(c -> c instanceof ARClass)
                .map(c -> (ARClass)c)
                .forEach(arc -> arc.getDirectSubtypes().forEach(m -> {
                    if (m instanceof ARMethod && m.getName().equals(arc.getName())) {
                        ((ARMethod)m).setConstructor(true);
                    }
                }));
    }

    @Override
    @SneakyThrows
    protected final ARType parseSource(AbstractKey key, String importsFile, File parserFile) {
        // Through parseCached this is already the canonical path.
        String text = key.text;

        // Resolve the real type alias, in case nickname is used
        String type = null;
        if (key instanceof PairKey) {
            type = ((PairKey) key).second;
            if (type != null && typeAliases != null) {
                // The alias only changes the -type argument; the cache key and the lookup before
                // returning keep the original name.
                type = typeAliases.getOrDefault(type, type);
            }
        }

        // Use the given parser location if supplied
        if (parserFile != null) {
            parserPath = parserFile;
        }

        // Remember the imports file and a delegates file next to it
        if (importsFile != null) {
            this.importsPath = importsFile;

            // A delegates.json beside the imports file is picked up; if none exists, an earlier
            // delegatesPath stays.
            String delegatesFile = new File(importsPath).getParent() + File.separatorChar + "delegates.json";
            if (new File(delegatesFile).exists()) {
                this.delegatesPath = delegatesFile;
            }

            // Load the type to DLL map from the imports file
            try (FileReader reader = new FileReader(importsPath)) {
                // Raw map from Gson; values are read back as DLL path strings.
                this.typeToDll = (new Gson()).fromJson(reader, Map.class);
            } catch (FileNotFoundException e) {
                // ignore
            }
        }

        String fileName = new File(key.text).getName();
        if (key instanceof PairKey) {
            // Characters not allowed in file names become underscores, e.g. input Lib.dll with
            // type A<T> writes Lib.dll(A_T_).json, so outputs of different types never share a
            // file.
            String second = ((PairKey) key).second.replaceAll("[\\\\/:*?\"<>|]", "_");
            fileName += "(" + second + ")";
        }
        fileName = fileName + ".json";

        File outputFile = new File(tempDir, fileName).getCanonicalFile();

        // Each flag is paired with its value and included only when its value applies: an imports
        // file named imports.json, a known delegates path, a resolved type.
        new DotnetRunner(parserPath.toString(), targetFramework,
                "-inputFile", text,
                "-outputFile", outputFile.getCanonicalPath(),
                isImportsFileValid() ? "-importJson" : null, isImportsFileValid() ? this.importsPath : null,
                hasDelegates() ? "-delegates" : null, hasDelegates() ? this.delegatesPath : null,
                type != null ? "-type" : null, type)
                .runAssembly(parserPath);

        String json = FileUtils.readFileToString(outputFile, StandardCharsets.UTF_8);

        ARFile file = this.gson.fromJson(json, ARFile.class);

        // Link superclasses that come from different libs:
        file.getDescendants().stream()
                .filter(n -> n instanceof ARClass)
                .map(n -> (ARClass)n)
                .forEach(arc -> {
                    arc.getSuperClassExpressions().forEach(n -> {
                        // Generic arguments are dropped before lookup, e.g. List<int> becomes
                        // List.
                        String superName = stripGenerics(n.toString());

                        // Classes declared in the same file win; only unresolved names go through
                        // the type-to-DLL map to another DLL.
                        ARClass found = file.searchDeclaredClass(superName);
                        if (found == null) {
                            if (this.typeToDll == null) {
                                log("type2DllPath is null, cannot look for " + superName);
                                found = null;
                            } else {
                                superName = stripGenerics(superName);
                                String containingDll = this.typeToDll.get(superName);
                                if (containingDll != null){
                                    // Goes back through the base cache, so each DLL and type pair
                                    // is parsed once until reset; a type request returns the
                                    // class, not the file.
                                    found = (ARClass) super.parseCached(new PairKey(containingDll, superName),
                                            this.importsPath, parserPath);
                                } else {
                                    // The class is left without this superclass; parsing goes on.
                                    log(("Failed to find containing DLL for type : " + superName + ", check imports file " + importsPath));
                                    found = null;
                                }
                            }

                            if (found != null) {
                                linkSuperclass(found, arc);
                            }
                        } else {
                            linkSuperclass(found, arc);
                        }
                    });
                });

        // Runs after linking, so cached classes already carry their external superclasses.
        cacheClasses(file, text, key);

        if (type != null) {
            // parseCached prepares only ARFile results, and this branch returns a class, so the
            // merged file is prepared here.
            ARFile merged = mergeFile(file);
            // Prepare the merged file again, including its newly added classes:
            prepareFile(merged);
            // May be null if the merged file declares no class of that name.
            return merged.searchDeclaredClass(((PairKey) key).second);
        }
        return file;
    }

    private boolean hasDelegates() {
        return (this.delegatesPath != null);
    }

    /**
     * Stores each class under PairKey(input path, class name) so a later superclass lookup of the
     * same pair is a cache hit.
     */
    private void cacheClasses(ARFile file, String text, AbstractKey key) {
        // Cache all of the classes declared in the file
        List<ARClass> classes = file.getDescendants().stream()
                .filter(d -> d instanceof ARClass)
                .map(d -> (ARClass) d)
                .collect(Collectors.toList());

        // If key is a pair key .i.e someClass(someDll), the type might appear in the file, and we don't want to re-insert it
        String className = null;
        if (key instanceof PairKey) {
            className = ((PairKey) key).second;
        }

        for (ARClass arc : classes) {
            // The requested class is skipped because parseCached's own cache call stores it under
            // this key.
            if (!arc.getName().equals(className)) {
                PairKey classKey = new PairKey(text, arc.getName());
                // The first class stored under a name wins; duplicates are not overwritten.
                if (typeCache.getIfPresent(classKey) == null) {
                    typeCache.put(classKey, arc);
                }
            }
        }
    }

    /**
     * For a path seen before, moves the new declarations into the known file and reparents them,
     * e.g. requesting types A then B from one DLL yields one ARFile holding both; otherwise
     * records the file.
     */
    private ARFile mergeFile(ARFile file) {
        String filepath = file.getFilepath();

        ARFile knownFile = null;
        if (filesByPath.containsKey(filepath)) {
            knownFile = filesByPath.get(filepath);
            // Declarations to add
            List<ARType> incoming =  file.getDeclarations();
            for (ARType type : incoming) {
                // Add type to existing file, set the parent
                knownFile.getDeclarations().add(type);
                type.setParent(knownFile);
            }
            return knownFile;
        }

        filesByPath.put(filepath, file);
        return file;
    }

    /**
     * Only a path ending in imports.json counts; any other name is logged and treated as absent.
     */
    private boolean isImportsFileValid() {
        if (this.importsPath != null) {
            if (this.importsPath.endsWith("imports.json")) {
                return true;
            }
            log("An imports json with invalid filename was supplied: " + this.importsPath);
        }

        return false;
    }

    /**
     * With no logger, messages are dropped.
     */
    private void log(String message) {
        if (this.logger != null) {
            this.logger.accept(message);
        }
    }

    /**
     * Cuts at the first '<' and logs when the last '>' is not the final character, e.g. Foo<T>.Bar
     * becomes Foo with a log line.
     */
    private String stripGenerics(String typeName) {
        String result = typeName;
        if (typeName.contains("<")) {
            int firstAngle = typeName.indexOf('<');
            int lastAngle = typeName.lastIndexOf('>');

            result = typeName.substring(0, firstAngle);
            if (lastAngle >= typeName.length() - 1) {
                // ignore
            } else {
                log("Unexpected class name with generics: " + typeName + ". After removing: " + result);
            }
        }

        return result;
    }

    /**
     * Adds arc as a superclass of the inheritor; a null arc changes nothing.
     */
    private static ARClass linkSuperclass(ARClass arc, ARType inheritorComponent) {
        if (arc != null) {
            ((ARClass)inheritorComponent).expandSuperclasses(Collections.singleton(arc));
        }
        return arc;
    }

    @Override
    public final void reset() {
        // Cleared before the base reset rebuilds the cache, so type requests after a reset start
        // new merged files.
        this.filesByPath.clear();
        super.reset();
    }
}
