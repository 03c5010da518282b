package unnamed;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.lorlerix.analysis.AnalysisNode;
import org.lorlerix.analysis.AnalysisState;
import org.lorlerix.analysis.Transformer;
import org.lorlerix.analysis.ar.nodes.ARClass;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARInvocation;
import org.lorlerix.analysis.ar.nodes.ARMethod;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.AbstractRepresentationNode;
import org.lorlerix.analysis.ar.nodes.BoundedMethod;
import org.lorlerix.analysis.ar.nodes.FileFunctionsInvocation;
import org.lorlerix.analysis.ar.nodes.Import;
import org.lorlerix.analysis.ar.nodes.LazyARFile;
import org.lorlerix.analysis.ar.nodes.MethodInvocation;
import org.lorlerix.analysis.types.analysis.TypeAnalysisState;

/**
 * The rough analysis of a language's files, and the backend of the interprocedural solver that
 * it runs: it loads files through the language's representation parser, finds the files through
 * which an entry file imports others, and solves the types from the entry file, whose functions
 * are called as well (they are entries of the application). The solver walks the imports and
 * calls that the import filter takes (the rough set of files), and leaves on the types the call
 * edges by which the entry reaches them.
 */
public final class RoughAnalysis extends AnalysisBridge {

    /**
     * Each field is fixed at creation; only the parser's folder and imports file below can be set
     * afterwards.
     */
    private final Language language;
    private final File baseDir;
    private final ImportFilter importFilter;
    private final Consumer<String> errorHandler;
    private final ResolverFactory resolverFactory = new AnyTypeResolverFactory();
    private final ArgumentBinder argumentBinder = new EmptyArgumentBinder();
    /**
     * Every file that loadFile has parsed, in load order. findType searches them in this order,
     * and reset clears their data.
     */
    private final Set<ARFile> files = new LinkedHashSet<>();
    /**
     * The parser's folder and the file of the modules it resolves imports through, where the
     * language's parser needs them.
     */
    File parserDir;
    String importsFile;

    private RoughAnalysis(Language language, File baseDir, ImportFilter importFilter, Consumer<String> errorHandler) {
        this.language = language;
        this.baseDir = baseDir;
        this.importFilter = importFilter;
        this.errorHandler = errorHandler;
    }

    /**
     * The rough analysis of the language's files under the base folder, with the import filter
     * of the factory over the paths that the mapper gives the types.
     */
    public static RoughAnalysis create(Language language, File baseDir, ImportFilterFactory filters, Consumer<String> errorHandler,
                                       Function<ARType, String> pathMapper) {
        return new RoughAnalysis(language, baseDir, filters.create(pathMapper), errorHandler);
    }

    /**
     * The files from which the entry file reaches one of the target files by imports, with the
     * entry and the targets reached; none when it reaches none.
     */
    public Set<String> findImporters(ARFile entry, Set<String> targets) {
        // Holds reversed import edges, from each imported file to the files importing it, so the
        // second walk can go back from the targets to the entry.
        Map<String, Set<String>> importedBy = new HashMap<>();
        // The entry counts as reached before the walk, so an import cycle back to it does not load
        // it again.
        Set<String> reached = new HashSet<>(Collections.singleton(entry.getFilepath()));
        Deque<ARFile> pending = new ArrayDeque<>(Collections.singleton(entry));
        while (!pending.isEmpty()) {
            ARFile file = pending.poll();
            for (AbstractRepresentationNode node : file.getDescendants()) {
                String imported = node instanceof Import ? ((Import) node).getImportedFilepath() : null;
                // Imports with no path, or whose file does not exist on disk, are skipped: they
                // are neither loaded nor recorded as edges.
                if (imported == null || !Files.exists(Paths.get(imported))) {
                    continue;
                }
                // Canonical paths make one file reached under two spellings a single key in both
                // reached and importedBy.
                imported = AnalysisUtils.resolveCanonicalPath(imported);
                // The edge is recorded even when the file was reached before, so every importer of
                // a file is known to the backward walk.
                importedBy.computeIfAbsent(imported, k -> new HashSet<>()).add(file.getFilepath());
                // Only the first arrival loads a file, so each file is parsed once. A file that
                // fails to parse is reported and stays in reached, but its imports are not walked.
                if (reached.add(imported)) {
                    try {
                        pending.add(loadFile(imported));
                    } catch (InvalidInputException e) {
                        errorHandler.accept(e.getMessage());
                    }
                }
            }
        }
        Set<String> importers = new HashSet<>();
        // Only targets that the forward walk reached seed the backward walk. If none was reached,
        // the result is empty. Targets must be spelled like the reached paths to match.
        Deque<String> back = targets.stream().filter(reached::contains).collect(Collectors.toCollection(ArrayDeque::new));
        while (!back.isEmpty()) {
            String file = back.poll();
            // The add guards against import cycles: a file already collected is not expanded
            // again.
            if (importers.add(file)) {
                back.addAll(importedBy.getOrDefault(file, Collections.emptySet()));
            }
        }
        return importers;
    }

    /**
     * Solves the types from the entry file: its code, and the calls of its functions (of a .NET
     * assembly, which has no code of its own, the methods of its classes).
     */
    public void solve(ARFile entry) {
        TypeAnalysisState state = new TypeAnalysisState();
        // Outside .NET these are the entry's top-level declarations. For .NET they are the
        // declarations inside its classes. Only methods are kept.
        Set<ARType> functions = entry.getDeclarations().stream()
                .flatMap(type -> language == Language.DotNet && type instanceof ARClass ? type.getDeclarations().stream() : Stream.of(type))
                .filter(type -> type instanceof ARMethod).collect(Collectors.toSet());
        // Each file-functions node of the entry's code is bound to all of these functions, so the
        // solver treats every one as called.
        entry.getCfg().stream().filter(node -> node instanceof FileFunctionsInvocation)
                .forEach(node -> state.addMapping(entry, ((FileFunctionsInvocation) node).getIdentifier().getName(), functions));
        try {
            new InterproceduralSolver(errorHandler, this).solve(Collections.singleton(entry.getEntry()), Collections.singletonMap(entry, state));
        } catch (RuntimeException | AssertionError e) {
            errorHandler.accept("the analysis from " + entry.getFilepath() + " stopped: " + e);
        }
    }

    @Override
    public AnalysisState getAnalysisState() {
        // Always a fresh, empty state.
        return new TypeAnalysisState();
    }

    @Override
    public Transformer getTransformer(AnalysisNode root) {
        return resolverFactory.transform((AbstractRepresentationNode) root, files, importFilter, null, this);
    }

    /**
     * A constructor that returns gives its class (an object of it).
     */
    @Override
    public void analyzeMethod(AnalysisState state, ARMethod method) {
        ((TypeAnalysisState) state).addMapping(method, method.getOutData().get(0).getName(), Collections.singleton(method.getParent()));
    }

    /**
     * The file parsed (a relative path is the base folder's); a file that cannot be parsed gives
     * InvalidInputException.
     */
    @Override
    public ARFile loadFile(String filePath) {
        // A relative path is taken from the base folder, as in "lib/a.py" becoming
        // baseDir/lib/a.py.
        File path = new File(filePath).isAbsolute() ? new File(filePath) : new File(baseDir, filePath);
        try {
            ARFile file = RepresentationParser.getInstance(language).parseFile(path.getPath(), importsFile, parserDir);
            // This is recorded after a successful parse only, so a failed file is never searched
            // or reset.
            files.add(file);
            return file;
        } catch (RuntimeException e) {
            // Any runtime failure of the parser becomes InvalidInputException with the path as
            // given.
            throw new InvalidInputException("cannot parse " + filePath + ": " + e.getMessage());
        }
    }

    @Override
    public ARType findType(String packageName, String typeName) {
        // A null package matches every file. Otherwise its dots become separators and the file's
        // path must contain the result, as "a.b" becoming "a/b" on Unix. The first loaded file
        // declaring the type wins.
        return files.stream().filter(file -> packageName == null || file.getFilepath().contains(packageName.replace('.', File.separatorChar)))
                .map(file -> file.searchDeclaredClass(typeName)).filter(type -> type != null).findFirst().orElse(null);
    }

    /**
     * The arguments bound to the parameters of the method (of the method that a bound method
     * invokes: its parameters are the scope's names).
     */
    @Override
    public List<ParameterBinding> resolveInvocation(ARMethod caller, MethodInvocation invocation, List<Set<ARType>> paramTypes) {
        // For a bound method, the arguments are bound to the invoked method's parameters.
        return argumentBinder.bindArguments(caller instanceof BoundedMethod ? ((BoundedMethod) caller).getInvoked() : caller, invocation, paramTypes);
    }

    /**
     * Clears the values that an earlier solve left on the files.
     */
    @Override
    public void reset() {
        files.forEach(ARType::clearData);
    }

    /**
     * Functions and files (not lazy ones) are walked when the filter takes the call or import.
     */
    @Override
    public boolean isApplicable(TypeAnalysisState state, ARInvocation invocation, ARType type) {
        // Lazy files and anything that is neither a method nor a file are never walked, whatever
        // the filter says.
        if (type instanceof LazyARFile || !(type instanceof ARMethod || type instanceof ARFile)) {
            return false;
        }
        return invocation instanceof Import ? importFilter.allowsImport(state, (Import) invocation) : importFilter.allowsInvocation(state, type, invocation);
    }

    @Override
    public ImportFilter getImportFilter() {
        return importFilter;
    }

    @Override
    public AnalysisState joinState(ARType type, AnalysisState other) {
        // The type is not used: the result is a fresh state joined with the other one.
        AnalysisState joined = getAnalysisState();
        joined.join(other);
        return joined;
    }
}
