/*
 * Provides a default visitor over representation nodes in which every node-specific visit overload
 * widens its argument to AbstractRepresentationNode and falls through to the generic visit, which
 * throws UnsupportedOperationException. Subclasses override only the overloads for the node kinds
 * they handle, so an unhandled kind fails at run time instead of being skipped quietly. T is the
 * result type and R the extra argument carried into each call.
 */
package org.lorlerix.analysis.ar.nodes;

public class ARVisitor<T, R> {

    public T visit(StubNode node, R param) {
        // The cast selects the generic overload at compile time; without it the call would resolve
        // to this same method and recurse until the stack overflows.
        return visit((AbstractRepresentationNode) node, param);
    }

    public T visit(ARFile file, R param) {
        return visit((AbstractRepresentationNode) file, param);
    }

    public T visit(ARMethod method, R param) {
        return visit((AbstractRepresentationNode) method, param);
    }

    public T visit(ARClass clazz, R param) {
        return visit((AbstractRepresentationNode) clazz, param);
    }

    public T visit(Assignment assignment, R param) {
        return visit((AbstractRepresentationNode) assignment, param);
    }

    public T visit(DefaultAssignment defaultAssignment, R param) {
        return visit((AbstractRepresentationNode) defaultAssignment, param);
    }

    public T visit(Import imp, R param) {
        return visit((AbstractRepresentationNode) imp, param);
    }

    public T visit(MethodInvocation methodInvocation, R param) {
        return visit((AbstractRepresentationNode) methodInvocation, param);
    }

    public T visit(Identifier identifier, R param) {
        return visit((AbstractRepresentationNode) identifier, param);
    }

    public T visit(Literal literal, R param) {
        return visit((AbstractRepresentationNode) literal, param);
    }

    public T visit(Return retNode, R param) {
        return visit((AbstractRepresentationNode) retNode, param);
    }

    public T visit(CompositeExpression compositeExpression, R param) {
        return visit((AbstractRepresentationNode) compositeExpression, param);
    }

    public T visit(MemberExpression memberExpression, R param) {
        return visit((AbstractRepresentationNode) memberExpression, param);
    }

    public T visit(ImportAll importAll, R param) {
        return visit((AbstractRepresentationNode) importAll, param);
    }

    public T visit(ResumeMethodCall resumeMethodCall, R param) {
        return visit((AbstractRepresentationNode) resumeMethodCall, param);
    }

    public T visit(ReturnFile returnFile, R param) {
        return visit((AbstractRepresentationNode) returnFile, param);
    }

    public T visit(ImportAllReceiver importAllReceiver, R param) {
        return visit((AbstractRepresentationNode) importAllReceiver, param);
    }

    public T visit(UnpackArgument unpackArgument, R param) {
        return visit((AbstractRepresentationNode) unpackArgument, param);
    }

    public T visit(AbstractRepresentationNode node, R param) {
        // The one fallback for every overload in this class; a subclass that overrides it can give
        // all node kinds it does not handle a default result instead of an exception.
        throw new UnsupportedOperationException();
    }

    /**
     * The overload that runs is fixed by the argument's static type where visit is called, not by
     * the object's run-time class.
     */
    public T visit(ARInvocation invocation, R param) {
        return visit((AbstractRepresentationNode) invocation, param);
    }

    public T visit(Dereference deref, R param) {
        return visit((AbstractRepresentationNode) deref, param);
    }

    public T visit(TypeIdentifier typeIdentifier, R param) {
        return visit((AbstractRepresentationNode) typeIdentifier, param);
    }
}
