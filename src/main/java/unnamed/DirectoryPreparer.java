package unnamed;

import java.io.File;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import com.ibm.wala.cast.ipa.callgraph.CAstAnalysisScope;
import com.ibm.wala.cast.js.ipa.callgraph.JSCallGraphUtil;
import com.ibm.wala.cast.js.loader.JavaScriptLoader;
import com.ibm.wala.cast.js.loader.JavaScriptLoaderFactory;
import com.ibm.wala.cast.js.translator.CAstRhinoTranslatorFactory;
import com.ibm.wala.cast.js.types.JavaScriptTypes;
import com.ibm.wala.cast.loader.CAstAbstractLoader;
import com.ibm.wala.classLoader.Module;
import com.ibm.wala.classLoader.ModuleEntry;
import com.ibm.wala.classLoader.SourceFileModule;
import com.ibm.wala.core.util.warnings.Warning;
import com.ibm.wala.ipa.cha.ClassHierarchyException;
import com.ibm.wala.ipa.cha.ClassHierarchyFactory;
import com.ibm.wala.ipa.cha.IClassHierarchy;

/**
 * Opens the JavaScript files of an application for a call graph, through WALA's JavaScript front
 * end (Rhino): each file is a module named by AnalyzerConfig.fallbackResolver from the application
 * folder. The files that the front end cannot read are left out and recorded, with the reasons,
 * under the thread in TraceRegistry.leftOutFiles.
 */
public final class DirectoryPreparer {

    private DirectoryPreparer() {
    }

    /**
     * Makes the folder where the call graphs are written.
     */
    public static void prepare(File outputDir) {
        // An existing folder is left as it is.
        outputDir.mkdirs();
    }

    public static CallGraphSession open(File dir, Set<File> mains, Set<File> files) throws CallGraphException {
        // Set before makeLoaders below, which makes its loaders with this factory. It is static
        // state shared by every caller.
        JSCallGraphUtil.setTranslatorFactory(new CAstRhinoTranslatorFactory());
        // Mains come first, and a file in both sets is opened once.
        Set<File> sources = new LinkedHashSet<>(mains);
        sources.addAll(files);
        // Files not ending in ".js" are dropped without notice.
        Module[] modules = sources.stream().filter(f -> f.getName().endsWith(".js")).map(f -> {
            String name = AnalyzerConfig.fallbackResolver.resolve(dir, f).name;
            // getName returns the resolved name, so errors and the leftOutFiles keys use it rather
            // than the file path.
            return new SourceFileModule(f, name, null) {
                @Override
                public String getName() {
                    return name;
                }
            };
        }).toArray(Module[]::new);
        JavaScriptLoaderFactory loaders = JSCallGraphUtil.makeLoaders();
        CAstAnalysisScope scope = new CAstAnalysisScope(modules, loaders, Collections.singleton(JavaScriptLoader.JS));
        IClassHierarchy cha;
        try {
            cha = ClassHierarchyFactory.make(scope, loaders, JavaScriptLoader.JS);
        } catch (ClassHierarchyException e) {
            throw new CallGraphException("cannot read the JavaScript files of " + dir, e);
        }
        CAstAbstractLoader loader = (CAstAbstractLoader) cha.getLoader(JavaScriptTypes.jsLoader);
        // Parse errors do not fail the call; those files are only recorded.
        for (Iterator<ModuleEntry> failed = loader.getModulesWithParseErrors(); failed.hasNext(); ) {
            ModuleEntry module = failed.next();
            // Keyed by thread name, so threads sharing a name share one map, and a module recorded
            // again replaces its messages.
            TraceRegistry.leftOutFiles.computeIfAbsent(Thread.currentThread().getName(), k -> new ConcurrentHashMap<>())
                    .put(module.getName(), loader.getMessages(module).stream().map(Warning::getMsg).collect(Collectors.toSet()));
        }
        return new CallGraphSession(scope, cha);
    }
}
