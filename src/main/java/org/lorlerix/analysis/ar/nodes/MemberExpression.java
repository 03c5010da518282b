/*
 * Reads a member of an object; the object is a sub-node, while the member is only a string, so it
 * never becomes a child.
 */
package org.lorlerix.analysis.ar.nodes;

import java.util.Collection;

/**
 * object.member. JSON label MEMBER_EXPRESSION.
 */
public class MemberExpression extends AbstractRepresentationNode {

    private AbstractRepresentationNode object;
    private String member;

    /**
     * Leaves both fields null; getChildren then returns an empty list.
     */
    private MemberExpression() {
    }

    public MemberExpression(AbstractRepresentationNode object, String member) {
        this.object = object;
        this.member = member;
    }

    @Override
    public <T, R> T accept(ARVisitor<T, R> visitor, R param) {
        return visitor.visit(this, param);
    }

    public AbstractRepresentationNode getObject() {
        return object;
    }

    public String getMember() {
        return member;
    }

    @Override
    public Collection<AbstractRepresentationNode> getChildren() {
        // Yields at most one child, the object; a null object gives none.
        return present(object);
    }

    @Override
    public String toString() {
        // Joins with a dot, e.g. object a and member b print as a.b; a null object prints as
        // null.b.
        return object + "." + member;
    }
}
