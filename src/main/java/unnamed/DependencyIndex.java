package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.mozilla.javascript.ast.FunctionCall;
import org.mozilla.javascript.ast.Name;
import org.mozilla.javascript.ast.StringLiteral;

/**
 * The modules that the JavaScript files of a path (a file, or a folder's files) require, as
 * recorded last: directFiles those of application files and package entry files, the transitive
 * files those of a package's other files, and the children, by module, the files that require it.
 */
public final class DependencyIndex {

    /**
     * Static and cleared by each record call, so they hold only the last recorded path.
     */
    public static final Collection<String> directFiles = new LinkedHashSet<>();
    private static final Collection<String> transitiveFiles = new LinkedHashSet<>();
    private static final Map<String, Collection<String>> children = new HashMap<>();

    private DependencyIndex() {
    }

    /**
     * A path outside node_modules, or in the package of one of the entry points.
     */
    public static boolean isAllowed(Set<File> entryPoints, String path) {
        return !path.contains("node_modules") || entryPoints.stream().anyMatch(e -> DependencyGraphBuilder.findPackageDir(path).equals(DependencyGraphBuilder.findPackageDir(e.getPath())));
    }

    public static void record(String path, Set<File> entryPoints, boolean inApp) throws IOException {
        directFiles.clear();
        transitiveFiles.clear();
        children.clear();
        File recorded = new File(path);
        // For a folder, only its own .js files are read, not those in subfolders.
        File[] files = recorded.isDirectory() ? recorded.listFiles((dir, name) -> name.endsWith(".js")) : new File[]{recorded};
        for (File file : files) {
            String importer = file.getCanonicalPath();
            // Entry points match by canonical file.
            Collection<String> modules = inApp || entryPoints.contains(file.getCanonicalFile()) ? directFiles : transitiveFiles;
            CallGraphNodeFactory.parseJavaScript(importer).visit(node -> {
                // Only a require with exactly one string literal argument is recorded;
                // require(name) or require("a", b) is not.
                if (node instanceof FunctionCall && ((FunctionCall) node).getTarget() instanceof Name
                        && "require".equals(((Name) ((FunctionCall) node).getTarget()).getIdentifier())
                        && ((FunctionCall) node).getArguments().size() == 1 && ((FunctionCall) node).getArguments().get(0) instanceof StringLiteral) {
                    String module = ((StringLiteral) ((FunctionCall) node).getArguments().get(0)).getValue();
                    modules.add(module);
                    // Keyed by the module as written, such as "./lib"; a file that requires it
                    // twice is listed twice.
                    children.computeIfAbsent(module, k -> new ArrayList<>()).add(importer);
                }
                // Returning true keeps the walk going into nested nodes.
                return true;
            });
        }
    }

    public static Collection<String> getTransitiveFiles() {
        return transitiveFiles;
    }

    public static Map<String, Collection<String>> getChildren() {
        return children;
    }
}
