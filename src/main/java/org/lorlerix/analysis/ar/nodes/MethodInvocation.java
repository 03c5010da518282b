package org.lorlerix.analysis.ar.nodes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * A call: target(arguments). Keyword arguments are the last arguments, namedParameters holds
 * their names. In the graph its in-ports are the target, the object of a member target, then the
 * arguments. JSON label METHOD_INVOCATION.
 */
public class MethodInvocation extends ARInvocation {

    private AbstractRepresentationNode target;
    private List<AbstractRepresentationNode> arguments = new ArrayList<>();
    /**
     * Names the trailing arguments. For example, f(a, b, c=1) has the arguments [a, b, 1] and
     * namedParameters [c].
     */
    private List<String> namedParameters = new ArrayList<>();

    private MethodInvocation() {
    }

    public MethodInvocation(AbstractRepresentationNode target, List<AbstractRepresentationNode> arguments) {
        this.target = target;
        // Keeps the given list, not a copy.
        this.arguments = arguments;
    }

    @Override
    public <T, R> T accept(ARVisitor<T, R> visitor, R param) {
        return visitor.visit(this, param);
    }

    public AbstractRepresentationNode getTarget() {
        return target;
    }

    public List<AbstractRepresentationNode> getArguments() {
        return arguments;
    }

    public Collection<String> getNamedParameters() {
        return namedParameters;
    }

    @Override
    public Collection<AbstractRepresentationNode> getChildren() {
        // The target comes first, then the arguments in order, with nulls dropped.
        List<AbstractRepresentationNode> children = present(target);
        arguments.stream().filter(Objects::nonNull).forEach(children::add);
        return children;
    }

    @Override
    public String toString() {
        // String.valueOf prints null arguments as "null".
        return target + "(" + arguments.stream().map(String::valueOf).collect(Collectors.joining(", ")) + ")";
    }
}
