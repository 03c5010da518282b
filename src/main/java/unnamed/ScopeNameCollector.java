/*
 * Fills each type's scope with the names of its subtypes plus the identifier of each variable
 * declaration, through the type's addNameToScope.
 */
package unnamed;

import java.util.stream.Stream;

import org.lorlerix.analysis.ar.nodes.ARType;

public final class ScopeNameCollector extends ScopeNameVisitor {
    
    protected ScopeNameCollector() { }

    @Override
    protected final void addScopeNames(ARType arType) {
        Stream.concat(subtypeNames(arType).stream(),
                arType.getVariableDeclarations().stream().map(v -> v.getVariableId().toString()))
                .forEach(s -> arType.addNameToScope(s));
    }
}
