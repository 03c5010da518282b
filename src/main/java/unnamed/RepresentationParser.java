package unnamed;

import com.google.common.base.Strings;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.typeadapters.RuntimeTypeAdapterFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.commons.io.FileUtils;
import org.lorlerix.analysis.ar.nodes.ARClass;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARMethod;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.AbstractRepresentationNode;
import org.lorlerix.analysis.ar.nodes.Assignment;
import org.lorlerix.analysis.ar.nodes.BooleanLiteral;
import org.lorlerix.analysis.ar.nodes.BytesLiteral;
import org.lorlerix.analysis.ar.nodes.CompositeExpression;
import org.lorlerix.analysis.ar.nodes.DefaultAssignment;
import org.lorlerix.analysis.ar.nodes.FloatLiteral;
import org.lorlerix.analysis.ar.nodes.Identifier;
import org.lorlerix.analysis.ar.nodes.Import;
import org.lorlerix.analysis.ar.nodes.ImportAll;
import org.lorlerix.analysis.ar.nodes.Literal;
import org.lorlerix.analysis.ar.nodes.LongLiteral;
import org.lorlerix.analysis.ar.nodes.MemberExpression;
import org.lorlerix.analysis.ar.nodes.MethodInvocation;
import org.lorlerix.analysis.ar.nodes.NoneLiteral;
import org.lorlerix.analysis.ar.nodes.Return;
import org.lorlerix.analysis.ar.nodes.StringLiteral;
import org.lorlerix.analysis.ar.nodes.TypeIdentifier;
import org.lorlerix.analysis.ar.nodes.UnpackArgument;

public abstract class RepresentationParser {

    /**
     * One parser per language, created lazily and kept for the process lifetime.
     */
    private static final Map<Language, RepresentationParser> instances = new HashMap<>();
    /**
     * Static and mutable: a tempDirectory passed to any getInstance call changes it for every
     * parser.
     */
    protected static String tempDir = FileUtils.getTempDirectory().getAbsolutePath();
    protected final Gson gson;

    {
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Each factory picks the concrete class from a discriminator field in the JSON; the tags
        // must match what the external parsers emit.
        gsonBuilder.registerTypeAdapterFactory(
                RuntimeTypeAdapterFactory.of(Literal.class, "literalType")
                        .registerSubtype(LongLiteral.class, "INT")
                        .registerSubtype(StringLiteral.class, "STR")
                        .registerSubtype(BytesLiteral.class, "BYTES")
                        .registerSubtype(BooleanLiteral.class, "BOOL")
                        .registerSubtype(NoneLiteral.class, "NONE")
                        .registerSubtype(FloatLiteral.class, "FLOAT")
        );
        gsonBuilder.registerTypeAdapterFactory(
                RuntimeTypeAdapterFactory.of(ARType.class, "node_type")
                        .registerSubtype(ARFile.class, "FILE")
                        .registerSubtype(ARClass.class, "CLASS")
                        .registerSubtype(ARMethod.class, "METHOD")
        );
        gsonBuilder.registerTypeAdapterFactory(
                RuntimeTypeAdapterFactory.of(AbstractRepresentationNode.class, "node_type")
                        .registerSubtype(ARFile.class, "FILE")
                        .registerSubtype(ARMethod.class, "METHOD")
                        .registerSubtype(ARClass.class, "CLASS")
                        .registerSubtype(Literal.class, "LITERAL")
                        .registerSubtype(Identifier.class, "IDENTIFIER")
                        .registerSubtype(Assignment.class, "ASSIGNMENT")
                        .registerSubtype(DefaultAssignment.class, "DEFAULT_ASSIGNMENT")
                        .registerSubtype(UnpackArgument.class, "UNPACK_ARG")
                        .registerSubtype(Import.class, "IMPORT")
                        .registerSubtype(ImportAll.class, "IMPORT_ALL")
                        .registerSubtype(MemberExpression.class, "MEMBER_EXPRESSION")
                        .registerSubtype(CompositeExpression.class, "COMPOSITE")
                        .registerSubtype(Return.class, "RETURN")
                        .registerSubtype(MethodInvocation.class, "METHOD_INVOCATION")
                        .registerSubtype(TypeIdentifier.class, "TYPE_IDENTIFIER")
        );

        gson = gsonBuilder.create();
    }

    private final ScopeNameVisitor nameVisitor = new ScopeNameVisitor();
    /**
     * Single-writer concurrency level. Entries never expire; only reset replaces the cache.
     */
    protected Cache<AbstractKey, ARType> typeCache = CacheBuilder.newBuilder()
            .concurrencyLevel(1)
            .build();
    protected CommandRunner runner = new CommandRunner();
    private VisitorRunner nameBinder;
    public LibrarySource library;
    private ParentLinker parentLinker;

    {
        parentLinker = new ParentLinker();
    }

    /**
     * Try to get instance of the parser, parser location detected from the working directory, this will always return the same instance
     * Will throw UnsupportedOperationException if the language is not valid
     * @return Instance of the parser
     */
    public static synchronized RepresentationParser getInstance(final Language language) {
        return getInstanceWithLog(language, null, null);
    }

    public static synchronized RepresentationParser getInstanceAt(final Language language, final String tempDirectory) {
        return getInstanceWithLog(language, tempDirectory, null);
    }

    /**
     * The logger is used only when the instance is first created and is ignored afterwards.
     */
    public static synchronized RepresentationParser getInstanceWithLog(final Language language, final String tempDirectory, final Consumer<String> logger) {
        if (tempDirectory != null) {
            tempDir = tempDirectory;
        }
        if (!instances.containsKey(language)) {
            RepresentationParser inst = createParser(language, logger);
            instances.put(language, inst);
        }
        return instances.get(language);
    }

    private static RepresentationParser createParser(final Language language, final Consumer<String> logger) {
        RepresentationParser rp;
        switch (language) {
            case DotNet:
                rp = new DotNetRepresentationParser(locateDotNetDir(), logger);
                // reset must run before first use; it creates nameBinder, which prepareFile
                // requires.
                rp.reset();
                break;
            case Python:
                rp = new PythonRepresentationParser(locatePythonDir());
                rp.reset();
                break;
            case C:
                rp = new CFileAnalyzer(new GccCfgDumper(), new ParserHolder(new SourceParser()));
                rp.reset();
                break;
            default:
                throw new UnsupportedOperationException("Unsupported language " + language);
        }

        return rp;
    }

    public static void resetAll() {
        instances.values().forEach(RepresentationParser::reset);
    }

    /**
     * Paths are relative to the working directory; the fallback is returned without checking that
     * it exists.
     */
    private static File locateDotNetDir() {
        Path dotNetParserDir = Paths.get("../../dotNet/DotnetPrioritize/PrioritizeArParser");
        if (Paths.get(dotNetParserDir.toString(), "PrioritizeArParser.csproj").toFile().exists()) {
            // Parser project found two levels up
            return dotNetParserDir.toFile();
        }

        // Otherwise fall back to the project one level up
        return Paths.get("../dotNet/DotnetPrioritize/PrioritizeArParser").toFile();
    }

    private static File locatePythonDir() {
        Path pythonParserDir = Paths.get("..", "python");

        if (Paths.get(pythonParserDir.toString(), "run.bat").toFile().exists()) {
            // Parser scripts found directly in ../python
            return pythonParserDir.toFile();
        }

        // Otherwise fall back to ../python/python
        return Paths.get("..", "python", "python").toFile();
    }

    public ScopeNameVisitor getNameVisitor() {
        return this.nameVisitor;
    }

    /**
     * Get abstract representation of the given source file
     * Multiple calls to parseFile return the cached object if the same file was given twice
     *
     * @param filePath The name of the file that will be analyzed
     * @param importsFile The path to the file containing imports for source resolving
     * @param parserFile Path to the parser directory
     * @return Abstract representation object of the source
     * @throws ParseFailedException in case analysis fails
     */
    public final ARFile parseFile(final String filePath, final String importsFile, File parserFile) {
        return (ARFile) parseCached(new SimpleKey(filePath), importsFile, parserFile);
    }

    /**
     * Look in cache for given filepath and return if found. Calls parseSource if requested file hasn't been parsed yet.
     * If the same file is parsed twice, the previous representation will be returned
     *
     * @param key      Filepath or a pair of filepath and type
     * @param importsFile File containing imports for source resolving
     * @param parserFile Path to the parser directory
     */
    public final ARType parseCached(final AbstractKey key, final String importsFile, final File parserFile) {
        // Keys are canonicalized first, so different spellings of the same path share one cache
        // entry.
        String file = key.text;

        if (Strings.isNullOrEmpty(file)) {
            throw new InvalidInputException("Filepath cannot be null or empty");
        }

        String canonicalPath = canonicalPath(key.text);
        AbstractKey canonicalKey = key.copy();
        canonicalKey.text = canonicalPath;

        try {
            // Cache.get runs the loader at most once per key. Files are prepared inside the
            // loader, so callers never see an unprepared ARFile.
            return typeCache.get(canonicalKey,
                () -> {
                    ARType result = parseSource(canonicalKey, importsFile, parserFile);
                    if (result instanceof ARFile) {
                        prepareFile((ARFile) result);
                    }
                    return result;
                }
            );

        } catch (Exception e) {
            // Cache.get wraps loader failures; a syntax error is detected only from a failed
            // command whose output contains "SyntaxError".
            boolean isSyntaxError = e.getCause() != null && e.getCause() instanceof CommandFailedException
                    ? ((CommandFailedException) e.getCause()).output.contains("SyntaxError") : false;
            if (isSyntaxError) {
                throw new SyntaxErrorException(file, e);
            } else if (e.getCause() instanceof RuntimeException && !(e.getCause() instanceof CommandFailedException)) {
                // Other unchecked causes are rethrown wrapped in RuntimeException rather than
                // converted to ParseFailedException.
                throw new RuntimeException(e.getCause());
            }

            String type = key instanceof PairKey ? ((PairKey) key).second : "FILE";
            throw new ParseFailedException(String.format("Couldn't parse file at %s. Details = %s, TypeKey = %s", file, e.getMessage(), type), e);
        }
    }

    private static String canonicalPath(String filePath) {
        try {
            return new File(filePath).getCanonicalPath();
        } catch (IOException e) {
            throw new RuntimeException("Couldn't find canonical path for given filepath: " + filePath, e);
        }
    }

    /**
     * Order matters: parents and scope names must exist before constructors are marked, and CFGs
     * are built last.
     */
    protected final void prepareFile(ARFile file) {
        // Set parent references and scope name
        file.accept(parentLinker, null);
        nameBinder.visitFile(file);
        // Find constructors
        markConstructors(file);
        // Build CFG
        file.getDescendants().forEach(d -> {
            if (d instanceof ARType) {
                ((ARType)d).initCfg();
            }
        });
        file.initCfg();
    }

    protected abstract void markConstructors(ARType type);

    protected abstract ARType parseSource(final AbstractKey key, final String importsFile, final File parserFile);

    /**
     * Clears cached data inside every class representation
     */
    public final void clearData() {
        // Clears data inside the cached nodes but keeps the entries themselves.
        typeCache.asMap().forEach((k, v) -> v.clearData());
    }

    /**
     * Reset the parser to defaults
     */
    public void reset() {
        // Replaces rather than clears, so anything holding the old cache keeps its stale entries.
        this.typeCache = CacheBuilder.newBuilder()
                .concurrencyLevel(1)
                .build();
        this.runner = new CommandRunner();
        this.parentLinker = new ParentLinker();
        this.nameBinder = new VisitorRunner(this.getNameVisitor());
    }
}
