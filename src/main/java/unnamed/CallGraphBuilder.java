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

import com.ibm.wala.classLoader.IClass;
import com.ibm.wala.classLoader.IMethod;
import com.ibm.wala.classLoader.JarFileModule;
import com.ibm.wala.classLoader.Language;
import com.ibm.wala.core.util.config.AnalysisScopeReader;
import com.ibm.wala.ipa.callgraph.AnalysisCacheImpl;
import com.ibm.wala.ipa.callgraph.AnalysisOptions;
import com.ibm.wala.ipa.callgraph.AnalysisOptions.ReflectionOptions;
import com.ibm.wala.ipa.callgraph.AnalysisScope;
import com.ibm.wala.ipa.callgraph.CallGraph;
import com.ibm.wala.ipa.callgraph.Entrypoint;
import com.ibm.wala.ipa.callgraph.impl.DefaultEntrypoint;
import com.ibm.wala.ipa.callgraph.impl.Util;
import com.ibm.wala.ipa.callgraph.propagation.SSAPropagationCallGraphBuilder;
import com.ibm.wala.ipa.callgraph.propagation.cfa.ZeroXCFABuilder;
import com.ibm.wala.ipa.cha.ClassHierarchyException;
import com.ibm.wala.ipa.cha.ClassHierarchyFactory;
import com.ibm.wala.ipa.cha.IClassHierarchy;
import com.ibm.wala.types.ClassLoaderReference;
import com.ibm.wala.types.TypeReference;
import com.ibm.wala.util.viz.DotUtil;
import lombok.SneakyThrows;

import lorlerix.analysis.utils.AnalysisMetadata;
import lorlerix.analysis.utils.LoggerQueueSingleton;
import lorlerix.analysis.utils.PreciseAlgorithm;

public class CallGraphBuilder {

    private boolean includeLibraries = false;
    private boolean includeTests = false;
    public IClassHierarchy classHierarchy = null;
    public Map<String, Boolean> graphsWithMissingTargets = new HashMap<>();
    public AnalysisScope scope = null;
    public Map<String, CallGraph> callGraphs = new HashMap<>();
    private AnalysisMetadata analysisMetadata;

    public CallGraphBuilder(boolean includeLibraries, boolean includeTests, AnalysisMetadata analysisMetadata) {
        this.includeLibraries = includeLibraries;
        this.includeTests = includeTests;
        this.analysisMetadata = analysisMetadata;
    }

    public CallGraphBuilder() {
        this.analysisMetadata = new AnalysisMetadata();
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
            scope = AnalysisScopeReader.instance.readJavaScope(scopeName, null, CallGraphBuilder.class.getClassLoader());
        } catch (IOException e) {
            throw new JdepsException("fail to set scope", e);
        }
        LoggerQueueSingleton.getInstance().log("end  setting scope");

        try {
            LoggerQueueSingleton.getInstance().log("start making cha ... ");
            classHierarchy = ClassHierarchyFactory.make(scope);
        } catch (ClassHierarchyException cpe) {
            throw new JdepsException("fail to make cha", cpe);
        }
        LoggerQueueSingleton.getInstance().log("end  making cha");
    }


    /**
     * Build a call graph, given an appropriate AnalysisScope and class hierarchy. If the entry points are empty,
     * no call graph is built and null is returned. One graph is built at a time: the analyses of several
     * vulnerabilities share the class hierarchy, which concurrent builds corrupt.
     *
     * @param scope        scope of analyzed application, not including JVM classes.
     * @param cha          pre-built class hierarchy
     * @param entryPoints  entry points to be used, possibly empty
     * @return the computed call graph
     */
    @SneakyThrows
    public final synchronized CallGraph buildCallGraph(final AnalysisScope scope,
                                                final IClassHierarchy cha,
                                                final Iterable<Entrypoint> entryPoints) {
        CallGraph cg = null;
        // An empty entry-point iterable skips graph construction entirely, so callers must handle
        // a null result.
        if (entryPoints.iterator().hasNext()) {
            AnalysisOptions options = new AnalysisOptions(scope, entryPoints);
            options.setReflectionOptions(ReflectionOptions.NONE);
            options.setHandleStaticInit(true);
            SSAPropagationCallGraphBuilder algo = Util.makeZeroOneCFABuilder(Language.JAVA, options, new AnalysisCacheImpl(), cha, scope);
            // Records which precise algorithm ran so the metadata reports ZERO_ONE_CFA only when
            // that cache type was produced.
            if (algo instanceof ZeroXCFABuilder) {
                analysisMetadata.setPreciseAlgorithm(PreciseAlgorithm.ZERO_ONE_CFA);
            } else {
                analysisMetadata.setPreciseAlgorithm(PreciseAlgorithm.UNKNOWN);
            }
            try {
                cg = algo.makeCallGraph(options, null);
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
    public static void writeDotGraph(final CallGraph cg, final String outputPath) {
        // The rendered graph is split into lines so that every line mentioning Primordial nodes
        // can be dropped before writing.
        StringBuilder graphAsString = DotUtil.dotOutput(cg, null, "mydotgrapg");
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
    public final Collection<Entrypoint> collectEntryPoints(IClassHierarchy cha, Set<String> entryClasses) {
        return collectEntryPoints(cha, entryClasses, false);
    }

    /**
     * Collects the entry points of the specified entry classes. Synthetic methods are always skipped; library
     * code is skipped unless tests, libraries or ignoreCallEntryPoints are enabled.
     *
     */
    public final Collection<Entrypoint> collectEntryPoints(IClassHierarchy cha, Set<String> entryClasses, boolean ignoreCallEntryPoints) {
        Collection<Entrypoint> result = new ArrayList<>();
        for (String entryClass : entryClasses) {
            IClass entryType = cha.lookupClass(applicationType(entryClass));

            if (entryType != null) {
                Collection<? extends IMethod> declaredMethods = entryType.getDeclaredMethods();
                for (IMethod declaredMethod : declaredMethods) {
                    // Because && binds tighter than ||, synthetic methods are always skipped,
                    // while library code is skipped only when tests, libraries and
                    // ignoreCallEntryPoints are all off.
                    if (!includeTests && !includeLibraries && !ignoreCallEntryPoints && isLibraryCode(declaredMethod) || declaredMethod.isSynthetic()) {
                        continue;
                    }
                    result.add(new DefaultEntrypoint(declaredMethod, cha));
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

    private boolean isNotMainClass(Entrypoint entryPoint) {
        // Reads the instance scope field, so setScope must have run before entry points are
        // filtered.
        return !entryPoint.getMethod().getDeclaringClass().getName().toString().equals(mainClassName(scope));
    }

    /**
     * The type of a class (by its name, "pkg.Class") as the application's class loader, or a
     * parent of it, finds it.
     */
    public static TypeReference applicationType(String className) {
        return TypeReference.findOrCreate(ClassLoaderReference.Application, "L" + className.replace('.', '/'));
    }

    /**
     * The name of a class, "pkg.Class".
     */
    public static String className(IClass klass) {
        return klass.getName().toString().substring(1).replace('/', '.');
    }

    private static boolean isLibraryCode(IMethod method) {
        return !method.getDeclaringClass().getClassLoader().getReference().equals(ClassLoaderReference.Application);
    }

    /**
     * The Main-Class of the application jar's manifest, as a type name ("Lpkg/Main"), or null.
     */
    @SneakyThrows
    private static String mainClassName(AnalysisScope scope) {
        for (com.ibm.wala.classLoader.Module module : scope.getModules(ClassLoaderReference.Application)) {
            if (module instanceof JarFileModule && ((JarFileModule) module).getJarFile().getManifest() != null) {
                String mainClass = ((JarFileModule) module).getJarFile().getManifest().getMainAttributes().getValue("Main-Class");
                if (mainClass != null) {
                    return "L" + mainClass.replace('.', '/');
                }
            }
        }
        return null;
    }


    /**
     * Adds the scope's jar modules to the shared static list so closeJarFiles can later close
     * them.
     */
    public static void collectJarModules(AnalysisScope scope) {

        if (scope != null) {
            scope.getLoaders().forEach(r -> scope.getModules(r).forEach(m -> {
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
            scope.getLoaders().forEach(r -> scope.getModules(r).forEach(m -> {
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
