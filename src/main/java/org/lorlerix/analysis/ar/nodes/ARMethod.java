package org.lorlerix.analysis.ar.nodes;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * A method or function. JSON label METHOD.
 */
public class ARMethod extends ARType {

    /**
     * Starts empty, so a method without parameters has an empty list, never null.
     */
    protected List<String> parameters = new ArrayList<>();
    /**
     * The names of the *args and **kwargs parameters; null when there are none.
     */
    protected String varargs;
    protected String kwargs;
    /**
     * True for a method that takes no receiver and is not bound to its class.
     */
    protected boolean isStatic;
    /**
     * Declared in a class.
     */
    protected boolean isClassMethod;
    /**
     * Takes the receiver as its first parameter.
     */
    protected boolean isInstanceMethod;
    /**
     * Marked by the representation parser once the tree is linked.
     */
    protected transient boolean isConstructor;

    public static ARMethod create(String name, List<String> parameters, List<AbstractRepresentationNode> body) {
        ARMethod method = new ARMethod();
        method.name = name;
        // The parameters and body are copied into new lists, so later changes to the caller's
        // lists do not reach the method.
        method.parameters = new ArrayList<>(parameters);
        method.cfg = new LinkedList<>(body);
        return method;
    }

    @Override
    public <T, R> T accept(ARVisitor<T, R> visitor, R param) {
        return visitor.visit(this, param);
    }

    public List<String> getParameters() {
        return parameters;
    }

    public String getVarargs() {
        return varargs;
    }

    public String getKwargs() {
        return kwargs;
    }

    public boolean isConstructor() {
        return isConstructor;
    }

    public void setConstructor(boolean constructor) {
        this.isConstructor = constructor;
    }

    public boolean isStatic() {
        return isStatic;
    }

    public boolean isClassMethod() {
        return isClassMethod;
    }

    public boolean isInstanceMethod() {
        return isInstanceMethod;
    }
}
