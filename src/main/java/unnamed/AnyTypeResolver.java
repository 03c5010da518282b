package unnamed;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.Queue;
import java.util.Set;
import java.util.function.Consumer;

import org.lorlerix.analysis.ar.nodes.ARClass;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.Assignment;
import org.lorlerix.analysis.ar.nodes.DataFlowConnection;
import org.lorlerix.analysis.ar.nodes.Identifier;
import org.lorlerix.analysis.ar.nodes.OutDataPort;
import org.lorlerix.analysis.ar.nodes.TypeIdentifier;
import org.lorlerix.analysis.types.analysis.TypeAnalysisState;

/**
 * Type resolver that allows both classes and non-classes
 */
public final class AnyTypeResolver extends TypeResolver {

    /**
     * Every argument is passed straight to TypeResolver; this subclass adds only its scope lookup
     * rules.
     */
    public AnyTypeResolver(final Set<ARFile> arFiles, final ImportFilter filter, final String stubOrigin,
                           final AnalysisBridge analysisBridge) {
        super(arFiles, filter, stubOrigin, analysisBridge);
    }

    /**
     * No type is filtered out, so classes and non-classes both pass.
     */
    @Override
    final boolean isTypeAllowed(final ARType type) {
        return true;
    }

    @Override
    protected final Set<ARType> resolveAssignment(final Assignment a, final String target) {
        return resolveScope(target, a.getParent(), true);
    }

    /**
     * Enclosing scopes win: superclasses and outer parents are searched only when no enclosing
     * non-class scope declares the identifier.
     */
    private static Set<ARType> resolveScope(final String identifier, final ARType context,
                                            final boolean assignment) {
        // first look in the enclosing scopes
        Set<ARType> resolved = findInEnclosingScopes(identifier, context, assignment);

        // if not found in the enclosing scopes, search breadth-first through the superclasses and their parents
        if (resolved.isEmpty()) {
            resolved = searchSuperclassesBreadthFirst(identifier, context, assignment);
        }

        // if it is an assigned a variable, then store its name in all the resolved types
        if (assignment) {
            // Writing to a name registers it in every resolved scope, so later lookups in those
            // scopes find it. An empty result registers nothing.
            resolved.forEach(rt -> rt.addNameToScope(identifier));
        }

        return resolved;
    }

    /**
     * Traverse the AST upwards looking for the identifier, stopping at the first class
     *
     *
     * @param identifier Identifier to resolve
     * @param context    Staring context (node)
     * @param assignment A flag whether it is an assigned action
     * @return Set of ARTypes that in this state have current content of identifier
     */
    @SuppressWarnings("squid:S1226")
    private static Set<ARType> findInEnclosingScopes(final String identifier, ARType context,
                                                     final boolean assignment) {
        // Stops at the first scope that matches, or at the first ARClass, or at the root (null
        // parent); the ARClass itself is not examined here.
        final Set<ARType> resolved = new HashSet<>();

        while (resolved.isEmpty() && context != null && !(context instanceof ARClass)) {
            // check if context contains the targeted symbol between its variable declarations
            if (context.containsVariableDeclaration(identifier)) {
                resolved.add(context);
            }

            // when not assigning, also accept a scope that declares a subtype with that name
            if (!assignment && context.getDirectSubtypes().stream().anyMatch(e -> e.getName().equals(identifier))) {
                resolved.add(context);
            }

            context = context.getParent();
        }

        return resolved;
    }


    /**
     * Traverse the AST upwards looking for the identifier specified in the context ARFile and method invocation
     * root node AND in their super-classes using Breadth-first Search
     *
     * @param identifier Identifier to resolve
     * @param context    Staring context (node)
     * @param assignment A flag whether it is an assigned action
     * @return Set of ARTypes that in this state have current content of identifier
     */
    private static Set<ARType> searchSuperclassesBreadthFirst(final String identifier, final ARType context,
                                                             final boolean assignment) {
        // Breadth-first order means nearer scopes are dequeued before farther ones, but every
        // match is collected, not only the nearest.
        final Queue<ARType> queue = Lists.newLinkedList();
        final Set<ARType> resolved = new HashSet<>();

        // The starting context may be a non-class scope already checked by findInEnclosingScopes;
        // it is checked again here.
        queue.add(context);

        while (!queue.isEmpty()) {
            ARType head = queue.poll();

            // check if context contains the targeted symbol between its variable declarations
            if (head.containsVariableDeclaration(identifier)) {
                resolved.add(head);
            }

            // when not assigning, also accept a scope that declares a subtype with that name
            if (!assignment && head.getDirectSubtypes().stream().anyMatch(e -> e.getName().equals(identifier))) {
                resolved.add(head);
            }

            // put the superclasses in the queue
            if (head instanceof ARClass) {
                ((ARClass) head).getProcessedSuperclasses().stream().filter(e -> !queue.contains(e)).forEach(queue::add);
            }

            // An ARFile is the top of the parent chain, so its parent is never queued. A chain
            // that never reaches an ARFile would give a null head.
            if (!(head instanceof ARFile)) {
                // Parents are queued without the contains check used for superclasses, so a shared
                // ancestor can be visited more than once; the resulting set removes the
                // duplicates.
                queue.add(head.getParent());
            }
        }

        return resolved;
    }

    @Override
    protected final Set<ARType> resolveAccessible(final TypeAnalysisState state, final ARType caller, final String member) {
        // Merges three sources: the caller's own accessible types, the state mapping of each scope
        // holding the member, and those scopes' accessible types.
        final Set<ARType> result = new HashSet<>();

        // current type within typeMap
        result.addAll(caller.getAccessibleTypes(member));

        // find the scopes that hold the member
        Set<ARType> resolved = resolveScope(member, caller, false);

        // collect the accessed types
        resolved.forEach(ar -> {
            result.addAll(state.getMapping(ar, member));
            result.addAll(ar.getAccessibleTypes(member));
        });

        return result;
    }

    /**
     * Falls back to a whole-file class search by name only when no scope mapping or nested
     * declaration matches.
     */
    @Override
    protected final Set<ARType> resolveIdentifier(final Identifier s, final TypeAnalysisState currentMap) {

        final Set<ARType> scope = resolveScope(s.getName(), s.getParent(), false);

        Set<ARType> result = new HashSet<>();

        for (final ARType resolvedScope : scope) {
            result.addAll(currentMap.resolveMapping(resolvedScope, s.getName()));
            // look for class declaration
            result.addAll(resolvedScope.getDirectSubtypes(s.getName()));
        }

        if (result.isEmpty()) {
            result = findNamedClasses(s.getARFile(), s.getName());
        }

        return result;
    }

    /**
     *
     * Search for class declaration with ARType name attribute = name
     * @param root current context type
     * @param name searched name of a class
     * @return Set of ARClasses whose name equals the given name
     */
    private Set<ARType> findNamedClasses(final ARType root, final String name) {
        // Depth-first walk over getDirectSubtypes from root. Every class with an equal name is
        // returned, so equal names in different nesting give several results.
        final Set<ARType> foundClasses = new HashSet<>();

        // consider the current root if it is a class
        if (root instanceof ARClass && root.getName().equals(name)) {
            foundClasses.add(root);
        }

        // stop when there are no subtypes
        if (root.getDirectSubtypes().isEmpty()) {
            return foundClasses;
        }

        // recursively look in direct subtypes
        for (final ARType child : root.getDirectSubtypes()) {
            foundClasses.addAll(findNamedClasses(child, name));
        }

        return foundClasses;
    }


    @Override
    @SuppressWarnings("squid:S1905")
    public final Object visit(final TypeIdentifier e, final Object param) {
        // Builds a deferred action; the type lookup runs each time the consumer is applied to a
        // state, and the map argument is not read.
        return (Consumer<TypeAnalysisState>) map -> {
            ARType t = analysisBridge.findType(e.getPath(), e.getName());

            // An unknown type leaves the outgoing connections unchanged instead of clearing them.
            if (t != null) {
                Set<ARType> resolved = Sets.newHashSet(t);

                for (final OutDataPort port : e.getOutDataPorts()) {
                    for (final DataFlowConnection p : port.getConnections()) {
                        // Every connection of every out port receives the same set instance.
                        p.setData(resolved);
                    }
                }
            }
        };
    }
}
