/*
 * Holds what visiting one subtree produced: value nodes, plus statements and types gathered
 * alongside. All three lists are mutable, and the add and merge methods append in place, so
 * combining changes the receiving result.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.AbstractRepresentationNode;

public final class VisitResult {
    final List<AbstractRepresentationNode> statements;
    final List<ARType> types;
    public final List<AbstractRepresentationNode> nodes;

    private VisitResult(List<AbstractRepresentationNode> statements,
                        List<ARType> types,
                        List<AbstractRepresentationNode> nodes) {
        this.statements = statements;
        this.types = types;
        this.nodes = nodes;
    }

    @SafeVarargs
    private static <T> List<T> listOf(T... array) {
        // Copies into an ArrayList so the list can grow, unlike the fixed-size view from
        // Arrays.asList.
        List<T> result = new ArrayList<>(array.length);
        result.addAll(Arrays.asList(array));
        return result;
    }

    public static <T extends AbstractRepresentationNode> VisitResult of(List<T> op) {
        // The identity map widens List<T> to List<AbstractRepresentationNode> while copying;
        // statements and types start empty.
        List<AbstractRepresentationNode> nodes = op.stream().map(a -> a).collect(Collectors.toList());
        return new VisitResult(new ArrayList<>(), new ArrayList<>(), nodes);
    }

    public static VisitResult of(AbstractRepresentationNode... ops) {
        return of(listOf(ops));
    }

    public final VisitResult addTypes(List<ARType> argumentTypes) {
        types.addAll(argumentTypes);
        return this;
    }

    public final VisitResult addStatements(List<AbstractRepresentationNode> statements) {
        this.statements.addAll(statements);
        return this;
    }

    /**
     * Adds the statements and types of another visit result to this one.
     *
     * @param visitResult the other visit result
     */
    public final void merge(VisitResult visitResult) {
        // Nodes are left alone; callers decide which nodes to carry over.
        addStatements(visitResult.statements);
        addTypes(visitResult.types);
    }
}
