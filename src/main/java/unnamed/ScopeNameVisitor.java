/*
 * Fills the scope of files, classes and methods with the names declared in them. Each gets the
 * names of its direct subtypes and of every identifier assigned in its CFG, including assignments
 * nested in composite expressions. Methods first receive their parameters, varargs and kwargs.
 * Every visit returns null, and default assignments are handled as plain assignments.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.lorlerix.analysis.ar.nodes.ARClass;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARMethod;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.ARVisitor;
import org.lorlerix.analysis.ar.nodes.AbstractRepresentationNode;
import org.lorlerix.analysis.ar.nodes.Assignment;
import org.lorlerix.analysis.ar.nodes.CompositeExpression;
import org.lorlerix.analysis.ar.nodes.DefaultAssignment;
import org.lorlerix.analysis.ar.nodes.Identifier;
import org.lorlerix.analysis.ar.nodes.Literal;

public class ScopeNameVisitor extends ARVisitor {
    /**
     * Protected, so only subclasses or code in the same package can create one.
     */
    protected ScopeNameVisitor() {}

    protected void addScopeNames(ARType t) {
        // Subtype names are added to the scope before assigned names.
        Stream<String> subtypeNames = subtypeNames(t).stream();
        List<AbstractRepresentationNode> list = new ArrayList<>();
        t.getCfg()
                .stream()
                .filter((AbstractRepresentationNode node) -> {
                    // Nested types are skipped, so their contents are not flattened into this
                    // scope.
                    return !(node instanceof ARType);
                })
                .forEach((AbstractRepresentationNode node) -> list.addAll(flatten(node)));
        Stream<String> nameStream = list.stream()
                .filter((AbstractRepresentationNode node) -> node instanceof Assignment)
                .filter((AbstractRepresentationNode node) -> {
                    // Assignments whose left side is not an Identifier contribute no name; for
                    // example, x = 1 adds "x".
                    return ((Assignment) node).getLhs() instanceof Identifier;
                })
                .map((AbstractRepresentationNode node) -> ((Identifier)((Assignment) node).getLhs()).getName())
                .collect(Collectors.toList())
                .stream();
        Stream.concat(subtypeNames, nameStream)
                .forEach(t::addNameToScope);
    }

    /**
     * Collected into a set, so two subtypes with the same name yield one entry.
     */
    protected static Set<String> subtypeNames(ARType t) {
        return t.getDirectSubtypes()
                .stream()
                .map(ARType::getName)
                .collect(Collectors.toSet());
    }

    /**
     * Preorder walk: the node comes first, then each CompositeExpression child recursively, e.g. a
     * composite with children a and b gives [composite, a, b].
     */
    private List<AbstractRepresentationNode> flatten(AbstractRepresentationNode node) {
        List<AbstractRepresentationNode> list = new ArrayList<>();
        list.add(node);
        if (node instanceof CompositeExpression)
            for (AbstractRepresentationNode child : ((CompositeExpression) node).getExpressions())
                list.addAll(flatten(child));
        return list;
    }

    @Override
    public Object visit(Literal literal, Object o) {
        return null;
    }

    @Override
    public Object visit(DefaultAssignment assignment, Object o) {
        // The cast selects the Assignment overload, so both kinds share one path.
        return visit((Assignment) assignment, o);
    }

    @Override
    public Object visit(ARClass arClass, Object parentScope) {
        addScopeNames(arClass);
        return null;
    }

    @Override
    public Object visit(ARMethod arMethod, Object parentScope) {
        arMethod.getParameters()
                .forEach(arMethod::addNameToScope);
        // Varargs and kwargs are added after the parameters and before the body's names.
        arMethod.addNameToScope(arMethod.getVarargs());
        arMethod.addNameToScope(arMethod.getKwargs());
        addScopeNames(arMethod);
        return null;
    }

    @Override
    public Object visit(ARFile arFile, Object o) {
        addScopeNames(arFile);
        return null;
    }
}
