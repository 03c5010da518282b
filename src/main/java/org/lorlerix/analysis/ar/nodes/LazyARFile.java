package org.lorlerix.analysis.ar.nodes;

import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import unnamed.AnalysisBridge;

/**
 * An imported file that is parsed only when the analysis first needs it. ARType gives it no entry,
 * exit or call sites of its own (its class name holds "LazyARFile"). The interprocedural solver
 * creates it, with the analysis context that loads the file. The lazy files of one path are equal
 * (they take the id of the first) and share the loaded file, until the mapping of paths to lazy
 * files is cleaned, as each solver does when it starts.
 */
public class LazyARFile extends ARFile {

    private static final Map<Path, LazyARFile> lazyFiles = new ConcurrentHashMap<>();

    private final transient Path path;
    private final transient AnalysisBridge context;
    private final transient Consumer<ARType> onReady;
    private final transient Consumer<ARType> onLoad;
    private final transient LazyARFile first;
    private transient ARFile loaded;
    private transient boolean linked;

    public LazyARFile(Path path, AnalysisBridge context, Consumer<ARType> onReady, Consumer<ARType> onLoad, Import anImport) {
        this.path = path;
        this.context = context;
        this.onReady = onReady;
        this.onLoad = onLoad;
        this.filepath = path.toString();
        this.name = path.getFileName().toString();
        // The first lazy file made for a path is registered, and later ones for that path refer to
        // it.
        this.first = lazyFiles.computeIfAbsent(path, key -> this);
        // Copying the first's id makes all lazy files of one path equal.
        this.id = first.id;
    }

    public static void cleanLazyARFileMapping() {
        // After clearing, the next lazy file for a path becomes a new first and loads the file
        // again.
        lazyFiles.clear();
    }

    /**
     * Whether the file is loaded.
     */
    public boolean ready() {
        // Reads the first's loaded file, so every lazy file of the path is ready once any one has
        // loaded.
        return first.loaded != null;
    }

    /**
     * The file, parsed at the first call for its path; the first call on this lazy file links its
     * import to the file, then lets the analysis walk it.
     */
    public ARFile load() {
        // Only the first holds the loaded file, so a path is parsed once per mapping.
        if (first.loaded == null) {
            first.loaded = context.loadFile(path.toString());
        }
        // linked is kept per instance, so each lazy file runs onLoad and then onReady exactly
        // once, even when it shares an already loaded file.
        if (!linked) {
            linked = true;
            onLoad.accept(first.loaded);
            onReady.accept(first.loaded);
        }
        return first.loaded;
    }
}
