package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.ARVisitor;
import org.lorlerix.analysis.ar.nodes.AbstractRepresentationNode;
import org.lorlerix.analysis.ar.nodes.ImportAllReceiver;
import org.lorlerix.analysis.ar.nodes.MemberExpression;
import org.lorlerix.analysis.ar.nodes.MethodInvocation;
import org.lorlerix.analysis.ar.nodes.VariableName;

/**
 * Links the control-flow graph of one type into the ring that the solver walks:
 * first.accept(connector, second) links first to second. The sub-expressions of a node come
 * before it in the ring, each before the node that reads it, and each writes one variable that
 * the reading node's in-data names, so that ARType.connectDataEdges can join them. A nested type
 * is one node of the ring. A method invocation reads its target, the object of a member target,
 * then its arguments; an ImportAllReceiver reads the import before it.
 */
public final class ChainConnector extends ARVisitor<Void, AbstractRepresentationNode> {

    /**
     * Its id prefixes every variable name made here, so names from different types stay apart.
     */
    private final ARType type;

    public ChainConnector(ARType type) {
        this.type = type;
    }

    @Override
    public Void visit(AbstractRepresentationNode node, AbstractRepresentationNode next) {
        // Flattening first gives the node its out variable, which an ImportAllReceiver as next
        // then copies.
        flatten(node);
        // Linking to next's entry makes next's sub-expressions run before next itself.
        link(node, entryOf(next));
        // A copy, so later edits to either list do not reach the other.
        if (next instanceof ImportAllReceiver) next.setInData(new ArrayList<>(node.getOutData()));
        return null;
    }

    /**
     * Links the sub-expressions of the node in order, the last to the node, and names their values.
     */
    private void flatten(AbstractRepresentationNode node) {
        // A nested type stays one node: its members are neither linked here nor given variable
        // names.
        if (node instanceof ARType) return;
        List<AbstractRepresentationNode> children = new ArrayList<>(node.getChildren());
        for (int i = 0; i < children.size(); i++) {
            flatten(children.get(i));
            // Each child leads to the entry of the following child, and the last leads to the
            // node. For children a and b of n: a links to entryOf(b), and b links to n.
            link(children.get(i), i + 1 < children.size() ? entryOf(children.get(i + 1)) : node);
        }
        List<AbstractRepresentationNode> inputs = children;
        if (node instanceof MethodInvocation && ((MethodInvocation) node).getTarget() instanceof MemberExpression) {
            // Index 1 puts the member object right after the first child, which is the target.
            inputs.add(1, ((MemberExpression) ((MethodInvocation) node).getTarget()).getObject());
        }
        if (!inputs.isEmpty()) {
            // A childless node keeps its in-data. Each input gives its first out variable.
            node.setInData(inputs.stream().map(input -> input.getOutData().get(0)).collect(Collectors.toList()));
        }
        // Every flattened node writes exactly one variable; type id T and node id 7 give "T:7".
        node.setOutData(new ArrayList<>(Collections.singletonList(
                new VariableName(type.getId() + ":" + node.getId()))));
    }

    /**
     * The first node of the node's part of the ring: its first sub-expression's, or itself.
     */
    private static AbstractRepresentationNode entryOf(AbstractRepresentationNode node) {
        // A call whose first child is a name enters the ring at that name.
        if (node instanceof ARType || node.getChildren().isEmpty()) return node;
        return entryOf(node.getChildren().iterator().next());
    }

    private static void link(AbstractRepresentationNode from, AbstractRepresentationNode to) {
        from.getSuccessors().add(to);
        to.getPredecessors().add(from);
    }
}
