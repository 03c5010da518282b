package unnamed;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.lorlerix.analysis.ar.nodes.ARClass;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.ARVisitor;
import org.lorlerix.analysis.ar.nodes.AbstractRepresentationNode;
import org.lorlerix.analysis.ar.nodes.Assignment;
import org.lorlerix.analysis.ar.nodes.CompositeExpression;
import org.lorlerix.analysis.ar.nodes.DataFlowConnection;
import org.lorlerix.analysis.ar.nodes.DefaultAssignment;
import org.lorlerix.analysis.ar.nodes.Identifier;
import org.lorlerix.analysis.ar.nodes.ImportAllReceiver;
import org.lorlerix.analysis.ar.nodes.InDataPort;
import org.lorlerix.analysis.ar.nodes.LazyARFile;
import org.lorlerix.analysis.ar.nodes.MemberExpression;
import org.lorlerix.analysis.ar.nodes.MethodInvocation;
import org.lorlerix.analysis.ar.nodes.RefType;
import org.lorlerix.analysis.ar.nodes.Return;
import org.lorlerix.analysis.ar.nodes.ReturnFile;
import org.lorlerix.analysis.ar.nodes.TypeIdentifier;
import org.lorlerix.analysis.ar.nodes.UnpackArgument;
import org.lorlerix.analysis.types.analysis.TypeAnalysisState;

/**
 * The transfer functions of the type analysis: visiting a node of a graph gives the
 * Consumer&lt;TypeAnalysisState&gt; that applies the node to a state (names of scopes to the
 * types they may hold) and puts the node's value, the types it may give, on its out-ports, where
 * the nodes that read it find it. A name is written where an assignment puts it and read from its
 * scope; a member from the scope of each type of its object, a class's also from its
 * superclasses; a function returns into its out variable, a file returns itself. Invocations and
 * imports are left to the solver. Subclasses choose the types allowed and how names are found.
 */
public abstract class TypeResolver extends ARVisitor<Object, Object> {

    final AnalysisBridge analysisBridge;

    /**
     * The files, filter and stub origin of the analysis are its bridge's.
     */
    TypeResolver(Set<ARFile> arFiles, ImportFilter filter, String stubOrigin, AnalysisBridge analysisBridge) {
        this.analysisBridge = analysisBridge;
    }

    /**
     * Only identifiers, members and class invocations pass their types through this filter;
     * assignments, composites and type identifiers pass theirs unfiltered.
     */
    abstract boolean isTypeAllowed(ARType type);

    /**
     * The scopes that an assignment to the name writes in: the innermost that holds the name.
     */
    protected Set<ARType> resolveAssignment(Assignment a, String target) {
        // With no scope holding the name yet, the assignment's own parent scope gets it, so a
        // first assignment declares the name there.
        ARType owner = AnalysisUtils.findScopeOwner(a.getParent(), target);
        return Collections.singleton(owner == null ? a.getParent() : owner);
    }

    /**
     * The types of the member of the caller: those the state maps it to and those declared
     * under its name.
     */
    protected Set<ARType> resolveAccessible(TypeAnalysisState state, ARType caller, String member) {
        // The result is a fresh set, so adding the declared types never changes the set the state
        // returned.
        Set<ARType> result = new HashSet<>(state.getMapping(caller, member));
        result.addAll(caller.getDirectSubtypes(member));
        return result;
    }

    /**
     * The types of the name in the innermost scope that holds it.
     */
    protected Set<ARType> resolveIdentifier(Identifier s, TypeAnalysisState state) {
        ARType owner = AnalysisUtils.findScopeOwner(s.getParent(), s.getName());
        // A name no scope holds gives an empty set, not null.
        return owner == null ? new HashSet<>() : resolveAccessible(state, owner, s.getName());
    }

    /**
     * Nodes that change no name and give no types: stubs, tails, literals, and the invocations
     * and imports, which the solver follows.
     */
    @Override
    public Object visit(AbstractRepresentationNode node, Object param) {
        // The consumer does nothing, so the out-ports of these nodes keep whatever they held.
        return (Consumer<TypeAnalysisState>) state -> {
        };
    }

    @Override
    public Object visit(Identifier identifier, Object param) {
        return (Consumer<TypeAnalysisState>) state -> identifier.setOutDataPortsValues(allowed(resolveIdentifier(identifier, state)));
    }

    /**
     * A class called gives its object (the class), whether or not a constructor runs; the solver
     * gives the values of the other calls.
     */
    @Override
    public Object visit(MethodInvocation invocation, Object param) {
        return (Consumer<TypeAnalysisState>) state -> {
            // Port 0 carries the callee. Only class types count, and when none is there the
            // out-ports are left as they are, keeping values the solver set.
            Set<ARType> classes = input(invocation, 0).stream().filter(type -> type instanceof ARClass).collect(Collectors.toSet());
            if (!classes.isEmpty()) {
                invocation.setOutDataPortsValues(allowed(classes));
            }
        };
    }

    @Override
    public Object visit(TypeIdentifier typeIdentifier, Object param) {
        return (Consumer<TypeAnalysisState>) state -> {
            ARType type = analysisBridge.findType(typeIdentifier.getPath(), typeIdentifier.getName());
            // A type the bridge cannot find becomes a reference named by path and name, e.g. path
            // a.b and name C give a.b.C.
            typeIdentifier.setOutDataPortsValues(Collections.singleton(type != null ? type : RefType.of(typeIdentifier.getPath() + "." + typeIdentifier.getName())));
        };
    }

    @Override
    public Object visit(MemberExpression member, Object param) {
        return (Consumer<TypeAnalysisState>) state -> member.setOutDataPortsValues(allowed(members(state, input(member, 0), member.getMember())));
    }

    @Override
    public Object visit(Assignment assignment, Object param) {
        return (Consumer<TypeAnalysisState>) state -> {
            // Port 1 carries the assigned value; it is also this node's output, unfiltered, so a
            // chained assignment reads it.
            Set<ARType> value = input(assignment, 1);
            AbstractRepresentationNode lhs = assignment.getLhs();
            if (lhs instanceof Identifier) {
                String name = ((Identifier) lhs).getName();
                resolveAssignment(assignment, name).forEach(scope -> state.addMapping(scope, name, value));
            } else if (lhs instanceof MemberExpression) {
                // Port 0 of the member expression carries its object; each object, lazy files
                // loaded first, gets the member.
                input(lhs, 0).forEach(object -> state.addMapping(loaded(object), ((MemberExpression) lhs).getMember(), value));
            }
            assignment.setOutDataPortsValues(value);
        };
    }

    @Override
    public Object visit(DefaultAssignment assignment, Object param) {
        // A default assignment is applied exactly as a plain one.
        return visit((Assignment) assignment, param);
    }

    @Override
    public Object visit(CompositeExpression composite, Object param) {
        // The output is the union of all connected in-ports.
        return (Consumer<TypeAnalysisState>) state -> composite.setOutDataPortsValues(inputs(composite));
    }

    @Override
    public Object visit(UnpackArgument unpack, Object param) {
        return (Consumer<TypeAnalysisState>) state -> unpack.setOutDataPortsValues(inputs(unpack));
    }

    /**
     * The value goes into the function's out variable, which the solver gives to its callers.
     */
    @Override
    public Object visit(Return ret, Object param) {
        return (Consumer<TypeAnalysisState>) state -> {
            ARType function = ret.getParent();
            // A function without an out variable drops the value; only the first out variable is
            // written.
            if (function.getOutData() != null && !function.getOutData().isEmpty()) {
                state.addMapping(function, function.getOutData().get(0).getName(), inputs(ret));
            }
        };
    }

    @Override
    public Object visit(ReturnFile returnFile, Object param) {
        return (Consumer<TypeAnalysisState>) state -> {
            ARType file = returnFile.getParent();
            // Requires the file to have at least one out variable; get(0) throws otherwise.
            state.addMapping(file, file.getOutData().get(0).getName(), Collections.singleton(file));
        };
    }

    /**
     * The names of each file imported whole become names of the importing scope.
     */
    @Override
    public Object visit(ImportAllReceiver receiver, Object param) {
        return (Consumer<TypeAnalysisState>) state -> input(receiver, 0).stream().map(TypeResolver::loaded)
                .filter(file -> file instanceof ARFile).forEach(file -> {
                    // The file's names are those declared in it plus those the state already maps
                    // in it.
                    Set<String> names = file.getDirectSubtypes().stream().map(ARType::getName).collect(Collectors.toSet());
                    state.getMappings(file).forEach(mapping -> names.add(mapping.getName()));
                    names.forEach(name -> state.addMapping(receiver.getParent(), name, resolveAccessible(state, file, name)));
                });
    }

    /**
     * A class met in its scope's graph takes the classes its superclass expressions name.
     */
    @Override
    public Object visit(ARClass clazz, Object param) {
        return (Consumer<TypeAnalysisState>) state -> {
            List<AbstractRepresentationNode> superclasses = clazz.getSuperClassExpressions();
            if (superclasses != null) {
                // Only identifiers and member chains are evaluated; the class itself is dropped so
                // it never becomes its own superclass.
                clazz.expandSuperclasses(superclasses.stream().flatMap(expression -> evaluate(state, expression).stream())
                        .filter(type -> type instanceof ARClass && !type.equals(clazz)).map(type -> (ARClass) type).collect(Collectors.toSet()));
            }
        };
    }

    private Set<ARType> evaluate(TypeAnalysisState state, AbstractRepresentationNode expression) {
        if (expression instanceof Identifier) {
            return resolveIdentifier((Identifier) expression, state);
        }
        // A chain resolves from the left: for a.b.C, first a, then b in each of its types, then C
        // in each of those.
        if (expression instanceof MemberExpression) {
            MemberExpression member = (MemberExpression) expression;
            return members(state, evaluate(state, member.getObject()), member.getMember());
        }
        return Collections.emptySet();
    }

    /**
     * The types of the member of each object: a file's (loaded first if lazy) as the names it
     * holds, a class's also from its superclasses, another type's from its attributes.
     */
    private Set<ARType> members(TypeAnalysisState state, Set<ARType> objects, String name) {
        Set<ARType> result = new HashSet<>();
        for (ARType object : objects) {
            object = loaded(object);
            if (object instanceof ARFile) {
                result.addAll(resolveAccessible(state, object, name));
            } else {
                // Each object starts its own visited set, so one object's walk does not hide a
                // superclass from another's.
                attribute(state, object, name, result, new HashSet<>());
            }
        }
        return result;
    }

    private static void attribute(TypeAnalysisState state, ARType type, String name, Set<ARType> result, Set<ARType> visited) {
        // The visited set ends cycles in superclass links and reads a class reached by two paths
        // only once.
        if (!visited.add(type)) {
            return;
        }
        result.addAll(state.getMapping(type, name));
        if (type instanceof ARClass) {
            result.addAll(type.getDirectSubtypes(name));
            ((ARClass) type).getProcessedSuperclasses().forEach(superclass -> attribute(state, superclass, name, result, visited));
        }
    }

    /**
     * The file of a lazy file, loaded now if it was not (a file that cannot be parsed stays a lazy
     * file, without names); any other type itself.
     */
    private static ARType loaded(ARType type) {
        try {
            return type instanceof LazyARFile ? ((LazyARFile) type).load() : type;
        } catch (InvalidInputException e) {
            return type;
        }
    }

    private Set<ARType> allowed(Set<ARType> types) {
        return types.stream().filter(this::isTypeAllowed).collect(Collectors.toSet());
    }

    /**
     * The types on the node's in-port, or none.
     */
    private static Set<ARType> input(AbstractRepresentationNode node, int port) {
        // A missing port, or one without a connection, gives an empty set, never null.
        if (port >= node.getInDataPorts().size()) {
            return Collections.emptySet();
        }
        DataFlowConnection connection = node.getInDataPorts().get(port).getConnection();
        return connection == null ? Collections.emptySet() : connection.getData();
    }

    private static Set<ARType> inputs(AbstractRepresentationNode node) {
        Set<ARType> result = new HashSet<>();
        for (InDataPort port : node.getInDataPorts()) {
            if (port.getConnection() != null) {
                result.addAll(port.getConnection().getData());
            }
        }
        return result;
    }
}
