package unnamed;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.SneakyThrows;

import mypackage.JarFileModule;

import lorlerix.analysis.utils.AnalysisMetadata;
import lorlerix.analysis.utils.LoggerQueueSingleton;
import lorlerix.analysis.utils.PreciseAlgorithm;

public class CallGraphBuilder {

    private boolean includeLibraries = false;
    private boolean includeTests = false;
    public FunctionLookup classHierarchy = null;
    public Map<String, Boolean> visitedClasses = new HashMap<>();
    public AnalysisScope scope = null;
    public Map<String, CallGraphResult> callGraphs = new HashMap<>();
    private AnalysisMetadata analysisMetadata;

    public CallGraphBuilder(boolean includeLibraries, boolean includeTests, AnalysisMetadata analysisMetadata) {
        this.includeLibraries = includeLibraries;
        this.includeTests = includeTests;
        this.analysisMetadata = analysisMetadata;
    }

    public CallGraphBuilder() {

    }


    private static List<JarFileModule> openJars = new ArrayList<>();


    /**
     * Loads the analysis scope and builds the class hierarchy for it.
     *
     * @param scopeName name of file containing the scope information
     */
    @SneakyThrows
    public final void setScope(final String scopeName) {

        try {
            LoggerQueueSingleton.getInstance().log("start setting scope ... ");
            scope = ScopeFactory.load(scopeName, CallGraphBuilder.class.getClassLoader());
        } catch (IOException e) {
            throw new JdepsException("fail to set scope", e);
        }
        LoggerQueueSingleton.getInstance().log("end  setting scope");

        try {
            LoggerQueueSingleton.getInstance().log("start making cha ... ");
            classHierarchy = ClassHierarchyFactory.create(scope);
        } catch (ClassHierarchyException cpe) {
            throw new JdepsException("fail to make cha", cpe);
        }
        LoggerQueueSingleton.getInstance().log("end  making cha");
    }


    /**
     * Build a call graph, given an appropriate AnalysisScope and class hierarchy. If the entry points are empty,
     * no call graph is built and null is returned.
     *
     * @param scope        scope of analyzed application, not including JVM classes.
     * @param cha          pre-built class hierarchy
     * @param entryPoints  entry points to be used, possibly empty
     * @return the computed call graph
     */
    @SneakyThrows
    public final CallGraphResult buildCallGraph(final AnalysisScope scope,
                                                final FunctionLookup cha,
                                                final Iterable<EntryPoint> entryPoints) {
        CallGraphResult cg = null;
        // An empty entry-point iterable skips graph construction entirely, so callers must handle
        // a null result.
        if (entryPoints.iterator().hasNext()) {
            Options options = new Options(scope, entryPoints);
            options.scopeMode = ScopeMode.NONE;
            options.fullAnalysis = true;
            CallGraphAlgorithm algo = AlgorithmFactory.create(options, new CacheState(), cha, scope);
            // The cast assumes every algorithm from the factory is a CallGraphCache; any other
            // type fails here with a ClassCastException.
            CallGraphCache builder = (CallGraphCache) algo;
            // Records which precise algorithm ran so the metadata reports ZERO_ONE_CFA only when
            // that cache type was produced.
            if (builder instanceof ZeroOneCfaCache) {
                analysisMetadata.setPreciseAlgorithm(PreciseAlgorithm.ZERO_ONE_CFA);
            } else {
                analysisMetadata.setPreciseAlgorithm(PreciseAlgorithm.UNKNOWN);
            }
            try {
                cg = algo.run(options);
            } catch (Throwable e) {
                throw new JdepsException(e.getMessage());
            }
        }
        return cg;
    }


    /**
     * Output the call graph
     *
     * @param cg           the computed call graph
     * @param outputPath   path to write Call graph dot file.
     *
     */
    @SneakyThrows
    public static void writeDotGraph(final CallGraphResult cg, final String outputPath) {
        // The rendered graph is split into lines so that every line mentioning Primordial nodes
        // can be dropped before writing.
        StringBuilder graphAsString = DotWriter.render(cg, "mydotgrapg");
        Stream<String> linesAsString = Arrays.stream(graphAsString.toString().split("\n"));
        StringBuilder filteredLinesAsString = new StringBuilder();
        linesAsString.forEach(line -> {
            if (!line.contains("Primordial"))
                filteredLinesAsString.append(line + "\n");
        });
        // Files.newBufferedWriter creates or truncates the target file, so an existing graph at
        // outputPath is replaced.
        try (BufferedWriter bw = Files.newBufferedWriter(Paths.get(outputPath))) {
            bw.write(filteredLinesAsString.toString());
        }
    }


    /**
     * @return the entry points of the given entry classes, or null if a class cannot be loaded
     *
     */
    public final Collection<EntryPoint> collectEntryPoints(FunctionLookup cha, Set<String> entryClasses) {
        return collectEntryPoints(cha, entryClasses, false);
    }

    /**
     * Collects the entry points of the specified entry classes. Synthetic methods are always skipped; library
     * code is skipped unless tests, libraries or ignoreCallEntryPoints are enabled.
     *
     */
    public final Collection<EntryPoint> collectEntryPoints(FunctionLookup cha, Set<String> entryClasses, boolean ignoreCallEntryPoints) {
        Collection<EntryPoint> result = new ArrayList<>();
        for (String entryClass : entryClasses) {
            ResolveOptions resolveOptions = cha.getNode(TypeDescriptor.of(ReferenceKind.CLASS, Atoms.fromString(entryClass)));

            if (resolveOptions != null) {
                Collection<Resolution> calledMethods = resolveOptions.getCallees();
                for (Resolution calledMethod : calledMethods) {
                    // Because && binds tighter than ||, synthetic methods are always skipped,
                    // while library code is skipped only when tests, libraries and
                    // ignoreCallEntryPoints are all off.
                    if (!includeTests && !includeLibraries && !ignoreCallEntryPoints && calledMethod.isLibraryCode() || calledMethod.isSynthetic()) {
                        continue;
                    }
                    result.add(new EntryPointImpl(calledMethod, cha));
                }
            } else {
                LoggerQueueSingleton.getInstance().log(": failed to load entryClasses class: " + entryClass);
                // One unresolved class makes the whole result null, discarding entry points
                // already collected for other classes.
                return null;
            }
        }
        // Collecting into a set removes duplicate entry points, and methods declared by the
        // application's main class are excluded.
        return result.stream().filter(this::isNotMainClass).collect(Collectors.toSet());
    }

    private boolean isNotMainClass(EntryPoint entryPoint) {
        // Reads the instance scope field, so setScope must have run before entry points are
        // filtered.
        final boolean notMainClass = !entryPoint.callee.getMethod().getDeclaringClass().getName().equals(scope.getApplication().mainClassName);
        return notMainClass;
    }


    /**
     * Adds the scope's jar modules to the shared static list so closeJarFiles can later close
     * them.
     */
    public static void collectJarModules(AnalysisScope scope) {

        if (scope != null) {
            scope.getRoots().forEach(r -> scope.getModules(r).forEach(m -> {
                if (m instanceof JarFileModule) {
                    JarFileModule module = (JarFileModule) m;
                    openJars.add(module);
                }
            }));
        }
    }

    /**
     * Close failures are only logged, so one unclosable jar does not stop the others from being
     * closed.
     */
    private static void closeJarFile(JarFileModule module) {
        try {
            module.getJarFile().close();
        } catch (IOException e) {
            LoggerQueueSingleton.getInstance().log("could not close jar file (io)" + e.toString());
        } catch (Exception e) {
            LoggerQueueSingleton.getInstance().log("could not close jar file" + e.toString());
        }
    }

    public final void closeJarFiles() {

        if (scope != null) {
            scope.getRoots().forEach(r -> scope.getModules(r).forEach(m -> {
                if (m instanceof JarFileModule) {
                    JarFileModule module = (JarFileModule) m;
                    closeJarFile(module);
                    // Jars closed through the scope are removed from the static list so the final
                    // pass does not close them again.
                    if (openJars.contains(module)) {
                        openJars.remove(module);
                    }
                }
            }));
        }
        LoggerQueueSingleton.getInstance().log("remaining jar to close" + openJars.size());
        // The remaining jars came from scopes other than this builder's current one; they are
        // closed but stay in the list.
        openJars.forEach(zipFile -> {
            closeJarFile(zipFile);
        });
    }
}
