/*
 * Traces which JavaScript files an application reaches from a start file and renders them as
 * Graphviz dot text in dotGraph. buildDependencyGraph works through a queue of paths: each path
 * taken is recorded through DependencyIndex, its direct and transitive files are resolved to files
 * on disk or to node_modules packages, and those whose package is in the filter set are linked by
 * edges and queued. resolveModule, resolveFile, findPackageJson and findPackageDir do the
 * Node-style lookup. The three path sets belong to the instance and are never cleared, so one
 * builder serves one traversal.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public final class DependencyGraphBuilder {

    private Set<String> visited;
    /**
     * As a sorted set, the queue yields the smallest canonical path first, not the oldest entry.
     */
    private Set<String> pending;
    private Set<String> processed;
    public String dotGraph;

    /**
     * Creates a builder whose path sets are ordered by canonical path.
     *
     */
    public DependencyGraphBuilder() {
        Comparator<String> compare = pathComparator();
        this.visited =  new TreeSet<>(compare);
        this.pending = new TreeSet<>(compare);
        this.processed =  new TreeSet<>(compare);
    }

    /**
     * Two strings with the same canonical path compare equal, so a TreeSet holds "a/../b.js" and
     * "b.js" as one entry. If either path throws IOException, the stack trace is printed and the
     * first argument ranks lower.
     */
    public static Comparator<String> pathComparator() {
        return (str1, str2) -> {
            try {
                File ff1 = new File(str1);
                File ff2 = new File(str2);
                String canPath1 = ff1.getCanonicalPath();
                String canPath2 = ff2.getCanonicalPath();
                return canPath1.compareTo(canPath2);
            } catch (IOException e) {
                e.printStackTrace();
                return -1;
            }
        };
    }

    /**
     * Builds a dot dependency graph for an application, following only files whose package is in
     * filterPackageNamesList.
     *
     */
    @SneakyThrows
    public final void buildDependencyGraph(String initFile, Set<PackageId> filterPackageNamesList, Set<File> entryPoints) {
        // Root for node_modules lookups: resolveModule never climbs above this folder.
        File entryDir = toDirectory(initFile);
        this.pending.add(initFile);
        List<String> graphEdges = new ArrayList<>();

        while (this.pending.size() > 0) {
            // A caller that timed out interrupts the traversal, which stops at the next path.
            if (Thread.currentThread().isInterrupted()) {
                throw new RuntimeException("Getting JS vulnerable reachable files was interrupted");
            }
            File dir = null;
            // The path is removed before the checks, so a skipped path cannot stall the loop.
            String current = this.pending.iterator().next();
            dir = toDirectory(current);
            this.pending.remove(current);
            boolean isAllowed = DependencyIndex.isAllowed(entryPoints,current);
            if (this.processed.contains(current) || !isAllowed)
                continue;
            this.processed.add(current);
            // Recording must come first: the next two reads take this path's files from
            // DependencyIndex's static state.
            DependencyIndex.record(current, entryPoints, DependencyGraphAnalyzer.isAncestorOutsideNodeModules(new File(initFile), new File(current)));
            Set<String> dependencies = new HashSet<>(DependencyIndex.directFiles);
            dependencies.addAll(DependencyIndex.getTransitiveFiles());

            for (String dependency : dependencies) {
                dependency = dependency.replace("'", "");
                File file = new File(dependency);
                StringBuilder builder = new StringBuilder();
                String resolved;
                // An existing file is canonicalised, and that form is also the key for the
                // children lookup below; otherwise resolveModule may append the module's file to
                // builder.
                if (file.exists()) {
                    resolved = file.getCanonicalPath();
                    builder.append(resolved);
                    dependency = resolved;
                } else {
                    resolved = resolveModule(entryDir, dir, dependency, builder);
                }
                // A module resolves to its file (builder), else to its package's folder.
                String resolvedPath = builder.length() > 0 ? builder.toString() : resolved;
                if (resolved != null) {
                    String resolveAddr = DependencyGraphBuilder.findPackageDir(resolvedPath);
                    Optional<PackageId> resolvedPackageId = NodePackageUtils.readPackageId(resolveAddr);
                    // Files of packages outside the filter set, or whose package id cannot be
                    // read, are neither linked nor queued.
                    if (!visited.contains(resolvedPath) && resolvedPackageId.isPresent() && filterPackageNamesList.contains(resolvedPackageId.get())) {
                        // Edges run from each child listed under the dependency key to the
                        // resolved file; a target not ending in .js, such as a package folder,
                        // gets no edge.
                        if (DependencyIndex.getChildren().containsKey(dependency))
                            DependencyIndex.getChildren().get(dependency).forEach((child) -> {
                                String edge = builder.toString();
                                if (!graphEdges.contains(String.format("\"%s\"->\"%s\"", child, edge)) && edge.endsWith(".js"))
                                    graphEdges.add(String.format("\"%s\"->\"%s\"", child, edge));
                            });
                        this.visited.add(resolvedPath);
                        this.pending.add(resolvedPath);
                    }
                }
            }
        }

        StringBuilder builder = new StringBuilder();
        builder.append("digraph \"DirectedGraph\" {\r\n" +
                "graph [label = \"" + "mydotgrapg" + "\", labelloc=t, concentrate = true];" +
                "center=true;fontsize=6;node [ color=blue,shape=\"box\"fontsize=6,fontcolor=black,fontname=Arial];" +
                "edge [ color=black,fontsize=6,fontcolor=black,fontname=Arial]; \r\n");
        graphEdges.forEach(row -> builder.append(row + "\r\n"));
        builder.append("}");
        this.dotGraph = builder.toString();
    }

    static String findPackageDir(String packagePath) {
        File packageDir = new File(packagePath);
        if (packageDir.toString().contains("node_modules")) {

            // Climbs to the directory directly under node_modules, stopping earlier at an @-scope
            // parent, or at the root when no such ancestor exists.
            while (packageDir.getParentFile() != null && !packageDir.getParentFile().toString().endsWith("node_modules") && !packageDir.getParentFile().getName().startsWith("@")) {
                packageDir = packageDir.getParentFile();
            }
        } else {
            // Outside node_modules (the application's files), the folder of the nearest
            // package.json.
            File packageJson = findPackageJson(packageDir);
            if (packageJson != null) {
                packageDir = packageJson.getParentFile();
            }
        }


        return  packageDir.getPath();
    }


    /**
     * Returns null when dir does not exist or no ancestor holds package.json.
     */
    private static File findPackageJson(File dir) {
        while (dir.exists()) {
            File pkgJson = new File(dir, "package.json");
            if (pkgJson.exists()) {
                return pkgJson;
            }

            dir = dir.getParentFile();
            if (dir == null) {
                break;
            }
        }
        return null;
    }

    /**
     * A path that is not an existing directory, even a missing one, is replaced by its parent,
     * which is null for a bare name.
     */
    private static File toDirectory(String file) {
        File directory = new File(file);
        if (!directory.isDirectory()) {
            directory = directory.getParentFile();
        }

        return directory;
    }

    @SneakyThrows
    private static String resolveModule(File root, File moduleDir, String deep, StringBuilder resultBuilder) {
        List<File> modulesDir = new LinkedList<>();

        // Candidates run nearest first; folders already named node_modules are skipped, and a
        // moduleDir outside root yields no candidates and so null.
        for(File dir = moduleDir; dir != null && dir.getCanonicalPath().startsWith(root.getCanonicalPath()) && dir.toPath().getNameCount() > 0; dir = dir.getParentFile()) {
            if (!dir.getName().equals("node_modules")) {
                modulesDir.add(new File(dir, "node_modules"));
            }
        }

        Iterator<File> iterator = modulesDir.iterator();

        while(iterator.hasNext()) {
            File modules = iterator.next();
            // The specifier is first tried relative to moduleDir, e.g. ./util as util, util.js or
            // util.json.
            File para = new File(moduleDir, deep);
            String foundFile = resolveFile(para, resultBuilder);
            if (foundFile != null) {
                return foundFile;
            }

            File dir = new File(modules, deep);
            // A missing candidate path gives null; otherwise the search may match a package.json
            // in a higher folder.
            File pkgJson = DependencyGraphBuilder.findPackageJson(dir);
            String found = null;
            if (pkgJson != null && pkgJson.isFile()) {
                File moduleFolder = pkgJson.getParentFile();
                String json = FileUtils.readFileToString(pkgJson);
                JSONObject jsonObject = new JSONObject(json);
                String name;
                // The package folder is returned even when neither main nor index.js resolves,
                // leaving resultBuilder empty.
                if (jsonObject.has("main")) {
                    name = jsonObject.getString("main");
                    File file = new File(moduleFolder, name);
                    String mainFile = DependencyGraphBuilder.resolveFile(file,resultBuilder);
                    if (StringUtils.isBlank(resultBuilder.toString())) {
                        DependencyGraphBuilder.resolveFile(new File(file, "index.js"),resultBuilder);
                    }
                } else {
                    name = DependencyGraphBuilder.resolveFile(new File(moduleFolder, "index.js"),resultBuilder);
                }
                found = pkgJson.getParent();
            }

            if (found != null) {
                return found;
            }
        }

        return null;
    }

    @SneakyThrows
    private static String resolveFile(File packageFile, StringBuilder modulePath) {

        String path;
        if (packageFile.isFile()) {
            path = packageFile.getCanonicalPath();
            modulePath.append(path);
            return packageFile.getParent();
        } else {
            path = packageFile + ".js";
            File newFile = new File(path);
            if (newFile.isFile()) {
                modulePath.append(newFile.getCanonicalPath());
                return newFile.getParent();
            } else {
                File file = new File(packageFile + ".json");
                if (file.isFile()) {
                    modulePath.append(file.getCanonicalPath());
                    return file.getParent();
                } else {
                    return null;
                }
            }
        }
    }
}
