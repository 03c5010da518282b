/*
 * Rebuilds assignment targets node by node so each Assignment owns its tree: Identifier,
 * Dereference and MemberExpression are recreated recursively, with names and member text reused.
 * Each copy call uses a fresh copier.
 */
package unnamed;

import org.lorlerix.analysis.ar.nodes.ARVisitor;
import org.lorlerix.analysis.ar.nodes.AbstractRepresentationNode;
import org.lorlerix.analysis.ar.nodes.Dereference;
import org.lorlerix.analysis.ar.nodes.Identifier;
import org.lorlerix.analysis.ar.nodes.MemberExpression;

final class NodeCopier extends ARVisitor {

    private NodeCopier() {
    }

    public static <T extends AbstractRepresentationNode> AbstractRepresentationNode copy(T node) {
        return (AbstractRepresentationNode) node.accept(new NodeCopier(), null);
    }

    @Override
    public final Object visit(Dereference node, Object parameter) {
        // The inner copy comes from visit(Identifier), so the cast holds.
        return new Dereference((Identifier) node.getIdentifier().accept(this, null));
    }

    @Override
    public final Object visit(MemberExpression node, Object parameter) {
        return new MemberExpression((AbstractRepresentationNode) node.getObject().accept(this, null), node.getMember());
    }

    @Override
    public final Object visit(Identifier node, Object parameter) {
        return new Identifier(node.getName());
    }
}
