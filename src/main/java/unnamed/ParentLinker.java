/*
 * Walks an AR tree and sets each node's parent to the nearest enclosing ARType. Files, classes and
 * methods take the given parent, then visit their CFG and declarations with themselves as the new
 * parent. Every other node takes the enclosing type and passes it unchanged to its children.
 * prepareFile starts it at the ARFile with a null parent.
 */
package unnamed;

import java.util.List;

import org.lorlerix.analysis.ar.nodes.ARClass;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARMethod;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.ARVisitor;
import org.lorlerix.analysis.ar.nodes.AbstractRepresentationNode;
import org.lorlerix.analysis.ar.nodes.Assignment;
import org.lorlerix.analysis.ar.nodes.DefaultAssignment;

final class ParentLinker extends ARVisitor<Void, ARType> {

    /**
     * Sets this node's parent, then makes the node the parent of its CFG entries and declarations.
     */
    private Void linkChildren(ARType node, ARType parent) {
        node.setParent(parent);
        // Visit the CFG and the declarations with this node as parent
        AnalysisUtils.concatLists(node.getCfg(), node.getDeclarations()).forEach(d -> d.accept(this, node));
        return null;
    }

    @Override
    public final Void visit(ARClass arc, ARType parent) {
        List<AbstractRepresentationNode> superClassExpressions = arc.getSuperClassExpressions();
        if (superClassExpressions != null) {
            // Superclass expressions belong to the enclosing scope, not to the class, so they
            // receive the parent.
            superClassExpressions.forEach(n -> n.accept(this, parent));
        }
        return linkChildren(arc, parent);
    }

    @Override
    public final Void visit(ARMethod method, ARType parent) {
        return linkChildren(method, parent);
    }

    @Override
    public final Void visit(ARFile node, ARType parent) {
        return linkChildren(node, parent);
    }

    @Override
    public final Void visit(DefaultAssignment node, ARType parent) {
        // Sends DefaultAssignment to the base visitor's Assignment overload.
        return super.visit((Assignment) node, parent);
    }

    @Override
    public final Void visit(AbstractRepresentationNode node, ARType parent) {
        // The parent is the enclosing type, not the containing expression; children get the same
        // type.
        node.setParent(parent);
        node.getChildren().forEach(d -> d.accept(this, parent));
        return null;
    }
}
