package unnamed;

import org.lorlerix.analysis.ar.nodes.AbstractRepresentationNode;

public final class TreeDumper {
    /**
     * Renders a node tree to a string by running a DumpVisitor from the node, passing 0.
     */
    public static String dump(AbstractRepresentationNode node) {
        var visitor = new DumpVisitor();
        node.accept(visitor, 0);
        return visitor.getResult();
    }
}
