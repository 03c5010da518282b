/*
 * Finds the JavaScript files reachable from starting paths and renders, as DOT graph text, the
 * dependencies leading into packages that match recognized CVEs. buildDotGraph runs a worklist
 * over pendingPaths and visitedPaths, both TreeSets ordered by canonical path. For each path
 * taken, ModuleDependencies supplies the required modules. Each module is resolved as an existing
 * file, as a path relative to the module's directory, or as a name searched in node_modules
 * directories climbing toward the project root. A resolved target is followed only when its
 * package root has an identifier in recognizedCves, and edges run from importing paths to resolved
 * .js files.
 */
package via;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;

import lorlerix.analysis.utils.ViaLogger;
import lorlerix.analysis.vulnerabilities.JavaScript.PackageIdentifier;

public final class ReachableFileGraph {
    private static final ViaLogger logger = ViaLogger.getInstance();

    private final Set<String> pendingPaths;
    private final Set<String> visitedPaths;
    private final ModuleDependencies moduleDeps;

    /**
     * Orders by canonical path, so two spellings of one location, such as a/../b and b, are a
     * single TreeSet entry; each comparison resolves both paths on the filesystem.
     */
    public static Comparator<String> canonicalPathComparator = ReachableFileGraph::compareCanonicalPaths;

    /**
     * The sets are never cleared, so a second buildDotGraph call on the same instance skips every
     * path visited by the first.
     */
    public ReachableFileGraph() {
        pendingPaths = new TreeSet<>(canonicalPathComparator);
        visitedPaths = new TreeSet<>(canonicalPathComparator);
        moduleDeps = new ModuleDependencies();
    }

    /**
     * Traverses the given files for imports/requires, and all the imports/requires in those imports/requires, etc.,
     * and returns a dot graph mapping the reachable JS files.
     */
    @Deprecated
    public final String buildDotGraph(File projectRootPath,
                                      List<String> currentFiles,
                                      List<PackageIdentifier> recognizedCves,
                                      Set<File> excluded) throws IOException {
        pendingPaths.addAll(currentFiles);
        List<String> relationEdges = new ArrayList<>();
        while (pendingPaths.size() > 0) {
            // Checked once per worklist step; an interrupt, such as one from an executor's
            // shutdownNow, ends the traversal with a RuntimeException.
            if (Thread.currentThread().isInterrupted()) {
                String errorMsg = "Getting JS vulnerable reachable files was interrupted";
                logger.log(errorMsg);
                throw new RuntimeException(errorMsg);
            }

            // Takes the first path in canonical order; it is removed before the visited check, so
            // skipped paths also leave the queue.
            String modulePath = pendingPaths.iterator().next();
            String filePath;
            // A file path is reduced to its parent directory, which is the base for relative
            // requires and for the node_modules search.
            File currentModule = new File(modulePath);
            if (!currentModule.isDirectory())
                currentModule = currentModule.getParentFile();
            File currentModulePath = currentModule;
            pendingPaths.remove(modulePath);
            if (visitedPaths.contains(modulePath) || ModuleDependencies.isExcluded(excluded, modulePath)) {
                continue; // already visited or excluded
            }

            visitedPaths.add(modulePath);
            // The dependency fields read below are taken from moduleDeps after analyze has run on
            // this path.
            moduleDeps.analyze(modulePath, excluded);

            // iterate over transitive and direct deps
            Set<String> set = new HashSet<>(moduleDeps.directDeps);
            set.addAll(moduleDeps.transitiveDeps);
            for (String depFullName : set) {
                // Single quotes are stripped, e.g. 'express' becomes express.
                String firstPath = depFullName.replace("'", "");
                StringBuilder stringBuilder = new StringBuilder();
                File depFile = new File(firstPath);
                // An existing path is used in canonical form, and firstPath is replaced so the
                // moduleMap lookup below uses the same form; here filePath is the file itself
                // rather than a directory.
                if (depFile.exists()) {
                    filePath = depFile.getCanonicalPath();
                    stringBuilder.append(filePath);
                    firstPath = filePath;
                } else {
                    List<File> nodeModulePaths = findNodeModulesDirs(projectRootPath, currentModulePath);
                    // Paths starting with . or / are joined to the module directory; java.io.File
                    // treats an absolute child as relative to the parent, so /x also resolves
                    // under it.
                    if (firstPath.startsWith(".") || firstPath.startsWith("/")) {
                        File resolvableFile = new File(currentModulePath, firstPath);
                        File moduleFile = resolveModuleFile(resolvableFile);
                        if (moduleFile != null) { // located js module
                            appendCanonicalPath(stringBuilder, moduleFile);
                            filePath = moduleFile.getParent();
                        } else { // local lib in curr dir
                            filePath = resolveMainEntry(resolvableFile, stringBuilder);
                        }
                    } else { // find in dir/node modules
                        filePath = resolveInModules(firstPath, stringBuilder, nodeModulePaths);
                    }
                }
                // === location found by now, or current script resolved correctly
                if (filePath != null) { // resolved correctly
                    // The CVE check uses the package directory, e.g.
                    // .../node_modules/jquery/dist/jquery.js climbs past dist to
                    // .../node_modules/jquery.
                    String fileOrDir = getPackageRoot(filePath);
                    // only add if matches a CVE
                    if (PackageJsonReader.identifiersFor(fileOrDir).filter(recognizedCves::contains).isPresent()) {
                        // Only packages matching a recognized CVE add edges and get enqueued, so
                        // the traversal continues only into matching packages.
                        Map<String, Set<String>> depPathToImportedFromPathsMap;
                        // moduleMap maps a required path to the paths that required it. Each
                        // becomes an edge from importer to resolved file, skipped if already
                        // present or if the builder does not end in .js, for example a .json
                        // resolution or an empty builder when no main entry was found.
                        if ((depPathToImportedFromPathsMap = moduleDeps.moduleMap).containsKey(firstPath)) {
                            depPathToImportedFromPathsMap.get(firstPath).forEach(imported -> {
                                String user = stringBuilder.toString();
                                String format = String.format("\"%s\"->\"%s\"", imported, user);
                                if (!relationEdges.contains(format)) {
                                    if (user.endsWith(".js"))
                                        relationEdges.add(format);
                                }
                            });
                        }
                        // Enqueues the resolved directory, or the file for an existing path, even
                        // when no edge was added.
                        pendingPaths.add(filePath);
                    }

                }
            }
        }

        // Edges follow the fixed header, one per CRLF-terminated line; with no edges the result is
        // only the header and the closing brace.
        StringBuilder dotFile = new StringBuilder();
        dotFile.append("digraph \"DirectedGraph\" {\r\n" +
                "graph [label = \"mydotgrapg\", labelloc=t, concentrate = true];" +
                "center=true;" +
                "fontsize=6;" +
                "node [ color=blue," +
                "shape=\"box\"" +
                "fontsize=6," +
                "fontcolor=black," +
                "fontname=Arial];" +
                "edge [ color=black," +
                "fontsize=6," +
                "fontcolor=black," +
                "fontname=Arial]; \r\n");
        relationEdges.forEach(e -> {
            dotFile.append(e).append("\r\n");
        });
        dotFile.append("}");
        return dotFile.toString();
    }

    /**
     * For ex. input: /../vulnerable_2/node_modules/jquery/package.json -> /.../vulnerable_2/node_modules/jquery
     *
     * @param filePath fullpath/to/pkg/lib/json
     * @return fullpath/to/pkg
     */
    private static String getPackageRoot(String filePath) {
        File packageDir = new File(filePath);
        // Paths outside node_modules are returned unchanged; inside, the loop climbs until the
        // parent is a node_modules dir or a scope dir starting with "@", e.g.
        // .../node_modules/@scope/pkg/lib -> .../node_modules/@scope/pkg; without such a parent
        // it stops at the root.
        if (packageDir.toString().contains("node_modules"))
            while (packageDir.getParentFile() != null && !packageDir.getParentFile().toString().endsWith("node_modules") && !packageDir.getParentFile().getName().startsWith("@")) {
                packageDir = packageDir.getParentFile();
            }
        return packageDir.getPath();
    }

    /**
     * @param modulePath          - express/main.js
     * @param stringBuilder
     * @param nodeModulePathsList - project/node_modules, ../node_modules, ../../node_modules
     * @return module/file dir
     * @throws IOException
     */
    private static String resolveInModules(String modulePath,
                                           StringBuilder stringBuilder,
                                           List<File> nodeModulePathsList) throws IOException {
        File moduleFile;

        // Directories are tried in list order, nearest first as findNodeModulesDirs builds them,
        // and the first hit wins; each tries a direct file before a package main entry.
        for (File nodeModulePath : nodeModulePathsList) {
            if ((moduleFile = resolveModuleFile(new File(nodeModulePath, modulePath))) != null) { // located js module
                appendCanonicalPath(stringBuilder, moduleFile);
                return moduleFile.getParent();
            } else { // not located js module
                String filePath;
                if ((filePath = resolveMainEntry(new File(nodeModulePath, modulePath), stringBuilder)) != null) {
                    return filePath; // fullpath/to/resolved/lib
                }
            }
        }
        return null;    // if module was not resolved
    }

    /**
     * @param resolvableFile - resolved dir path (ex. /node_modules/express
     * @return resolved file
     */
    private static File resolveModuleFile(File resolvableFile) {
        // Tries the exact path, then .js, then .json appended, e.g. lib/util checks lib/util,
        // lib/util.js and lib/util.json; a bare directory yields null.
        if (resolvableFile.isFile()) {
            return resolvableFile;
        }
        File file;
        if ((file = new File(resolvableFile + ".js")).isFile()) {
            return file;
        }
        if ((file = new File(resolvableFile + ".json")).isFile()) {
            return file;
        }
        return null;
    }

    /**
     * @param projectRootPath
     * @param currModulePath
     * @return Paths for all directories - from root to src module directory - to be searched for external depModules
     * @throws IOException
     */
    private static List<File> findNodeModulesDirs(File projectRootPath, File currModulePath) throws IOException {
        List<File> retList = new LinkedList<>();
        // Climbs while the canonical path starts with the project root's path and the filesystem
        // root is not reached. Example: root /p and current /p/node_modules/a/lib give
        // a/lib/node_modules, a/node_modules and /p/node_modules; directories named node_modules
        // are skipped, so no node_modules/node_modules entry appears.
        while (currModulePath != null
                && currModulePath.getCanonicalPath().startsWith(projectRootPath.getCanonicalPath())
                && currModulePath.toPath().getNameCount() > 0) {
            if (!currModulePath.getName().equals("node_modules")) {
                retList.add(new File(currModulePath, "node_modules"));
            }
            currModulePath = currModulePath.getParentFile();
        }
        return retList;
    }

    /**
     * Search for 'main' module entry in package json file (read path directory to json file and current level for
     * main module entry)
     *
     * @param resolvableFile
     * @param stringBuilder
     * @return
     * @throws IOException
     */
    private static String resolveMainEntry(File resolvableFile, StringBuilder stringBuilder) throws IOException {
        // resolve main entry script
        File packageJsonFile;
        // Climbs through existing ancestors to the nearest one holding package.json; a path that
        // does not exist, or passing the root, ends with null. Example: an existing
        // node_modules/express/lib without package.json climbs to node_modules/express.
        while (true) {
            if (resolvableFile.exists()) {
                File packageJson;
                if ((packageJson = new File(resolvableFile, "package.json")).exists()) {
                    packageJsonFile = packageJson;
                    break;
                }
                if ((resolvableFile = resolvableFile.getParentFile()) != null) {
                    continue;
                }
            }
            packageJsonFile = null;
            break;
        }

        if (packageJsonFile == null || !packageJsonFile.isFile()) return null;
        File packageJsonDir = packageJsonFile.getParentFile();
        try {
            // main is tried as a file, then with .js added, then as a directory; for a directory,
            // main.json is checked and index.js inside it is the fallback when nothing was
            // appended.
            String mainModule = PackageJsonReader.readPackageJson(packageJsonDir).getMain();
            File mainEntry = new File(packageJsonDir, mainModule);
            File mainEntryJs = new File(packageJsonDir, mainModule + ".js");
            if (mainEntry.isFile()) {
                appendCanonicalPath(stringBuilder, resolveModuleFile(mainEntry));
            } else if (mainEntryJs.isFile()) {
                appendCanonicalPath(stringBuilder, resolveModuleFile(mainEntryJs));
            } else if (mainEntry.isDirectory()) {
                appendCanonicalPath(stringBuilder, resolveModuleFile(mainEntry));
                if (StringUtils.isBlank(stringBuilder.toString())) {
                    appendCanonicalPath(stringBuilder, resolveModuleFile(new File(mainEntry, "index.js")));
                }
            }
            // Returns the package directory even when no entry file was found and the builder
            // stays empty.
            return packageJsonFile.getParent(); // fullpath/to/pkg/package.json -> fullpath/to/pkg

        } catch (JSONException e) {
            // Invalid JSON is logged and treated as unresolved.
            logger.log("exception reading " + packageJsonFile + " as json -> " + e.getMessage());
        }
        return null;
    }

    private static void appendCanonicalPath(StringBuilder builder, File file) throws IOException {
        // A null file appends nothing, leaving the builder empty for that dependency.
        if (file != null) {
            builder.append(file.getCanonicalPath());
        }
    }

    private static int compareCanonicalPaths(String p1, String p2) {
        try {
            File first = new File(p1);
            File second = new File(p2);
            return first.getCanonicalPath().compareTo(second.getCanonicalPath());
        } catch (IOException e) {
            // Logs the failure and returns -1, placing p1 first.
            logger.error(String.format("Failed comparing %s and %s by canonical path. \nException: %s", p1, p2, e.getLocalizedMessage()));
            return -1;
        }
    }
}
