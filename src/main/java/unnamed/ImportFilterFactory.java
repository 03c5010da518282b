package unnamed;

import java.util.function.Function;

import org.lorlerix.analysis.ar.nodes.ARType;

/**
 * Makes the import filter of an analysis, given how it maps a type to the path it is judged by.
 */
@FunctionalInterface
public interface ImportFilterFactory {

    /**
     * The returned filter judges each type by the path that pathMapper gives for it.
     */
    ImportFilter create(Function<ARType, String> pathMapper);
}
