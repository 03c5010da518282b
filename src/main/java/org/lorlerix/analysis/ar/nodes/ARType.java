package org.lorlerix.analysis.ar.nodes;

import com.google.common.base.Strings;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.lorlerix.analysis.AnalysisNode;

import unnamed.ChainConnector;
import unnamed.AnalysisUtils;

/**
 * This abstraction represents an abstract Type.
 * Everything that is a type should extend this class.
 */
public abstract class ARType extends AbstractRepresentationNode {

    /**
     * A random number generator, used to initialize the first variable in the scope.
     */
    private static final Random rand = new Random();
    /**
     * A list of locations of this type in the code.
     */
    private final List<Location> locations = new LinkedList<>();
    /**
     * Cached result of getAnalysisRoot; once set, the graph is never rebuilt.
     */
    public AbstractRepresentationNode root;
    /**
     * The name of the type. If this type doesnt have a name then this is null.
     */
    protected String name;
    /**
     * A list of types in the scope of this type
     */
    protected List<ARType> declarations;
    /**
     * Control flow graph of this type
     */
    protected List<AbstractRepresentationNode> cfg;
    /**
     * Holds declarations added by initCfg, such as the identifier of a file's function invocation.
     */
    protected List<VariableDeclaration> variableDeclarations = new LinkedList<>();
    /**
     * Names declared in this type. Null and empty names are never stored.
     */
    protected Set<String> scope = new HashSet<>();

    /**
     * Call sites associated with this type.
     */
    protected CallSites callSites;
    /**
     * Created in the constructor for every type except LazyARFile instances. They remain null for
     * those.
     */
    ARTypeExit exit;
    ARTypeEntry entry;

    private boolean initialized = false;

    /**
     * Types whose class name contains "LazyARFile" get no entry, exit, call sites or scope
     * variable. Those fields stay null for them. This constructor calls the overridable
     * createNewVarWithUniqueName before subclass fields are assigned. An override must not rely on
     * its own fields, and may return null to add nothing.
     */
    ARType() {
        if (!getClass().getName().contains("LazyARFile")) {
            this.exit = new ARTypeExit(this);
            this.entry = new ARTypeEntry(this, exit);
            // Entry and exit reference each other. The exit's entry is set only after the entry
            // exists.
            this.exit.setEntry(this.entry);
            this.callSites = new CallSites();
            VariableName newVar = createNewVarWithUniqueName();
            if (newVar != null) this.outData.add(newVar);
        }
    }

    @Override
    public StubNode getStubNode() {
        // initCfg always places the StubNode at index 0, so this fails if initCfg has not run.
        if (cfg != null && !cfg.isEmpty() && cfg.get(0) instanceof StubNode)
            return (StubNode) cfg.get(0);
        throw new IllegalStateException(this + " doesnt hold a StubNode at cfg[0]");
    }

    @Override
    public boolean equals(Object o) {
        // Identity is the numeric id alone. Two distinct objects with the same id are equal and
        // land in the same hash bucket.
        if (!(o instanceof ARType)) return false;
        return ((ARType) o).id == this.id;
    }

    @Override
    public int hashCode() {
        return this.id * 31;
    }

    /**
     * Returns a qualified name by using "Lexical" scoping.
     *
     * @return Lexical qualified name.
     */
    public String getFullyQualifiedName() {
        // Ancestor names are prepended with ':'. For example, method "m" in class "C" in file "f"
        // gives "f:C:m".
        StringBuilder builder = new StringBuilder(getName());
        ARType current = getParent();
        while (current != null) {
            builder.insert(0, current.getName() + ":");
            current = current.getParent();
        }
        return builder.toString();
    }

    /**
     * Returns the Class that encloses this ARType.
     *
     * @return the enclosing Class
     */
    public ARType getARClass() {
        // Returns this type when it is itself an ARClass. Returns null when no ancestor is an
        // ARClass.
        ARType current = this;
        while (current != null && !(current instanceof ARClass)) {
            current = current.getParent();
        }
        return current;
    }

    /**
     * @return The ENTRY node for this type.
     */
    public ARTypeEntry getEntry() {
        return entry;
    }

    /**
     * @return The EXIT node for this type.
     */
    public ARTypeExit getExit() {
        return exit;
    }

    /**
     * Adds a new callsite to the types.
     *
     * @param invocation The invocation that causes a call to the types.
     * @param type       The invoked type.
     */
    public void addCallSite(ARInvocation invocation, ARType type) {
        // A BoundedMethod is recorded as the method it invokes, so call sites are keyed by the
        // real target. LazyARFile targets are never recorded.
        if (type instanceof BoundedMethod) {
            type = ((BoundedMethod) type).getInvoked();
        }
        if (!(type instanceof LazyARFile)) {
            this.callSites.add(invocation, type);
        }
    }

    /**
     * Initializes the control flow graph.
     */
    public void initCfg() {
        // Runs at most once. A second call would insert another StubNode and another tail.
        if (this.initialized) return;
        if (cfg == null) {
            cfg = new LinkedList<>();
        }
        StubNode stub = new StubNode(this);
        // The stub goes in front of whatever nodes were already collected. getStubNode and
        // setStubNodeConnection depend on it sitting at index 0.
        cfg.add(0, stub);
        addImportAllReceivers();
        addClassDeclarations();
        // A file ends with an invocation of its functions followed by a ReturnFile. Every other
        // type ends with a TailNode. Either way the tail is appended after the nested class
        // declarations.
        if (this instanceof ARFile) {
            FileFunctionsInvocation invoke = FileFunctionsInvocation.createFileFunctionsInvocationWithIdentifier((ARFile) this);
            variableDeclarations.add(new VariableDeclaration(invoke.getIdentifier()));
            cfg.add(invoke);
            cfg.add(new ReturnFile((ARFile) this));
        } else {
            cfg.add(new TailNode(this));
        }
        initialized = true;
    }

    private void addClassDeclarations() {
        this.getDeclarations().stream().filter(t -> t instanceof ARClass)
                .map(t -> (ARClass) t)
                .forEach(arc -> cfg.add(arc));
    }

    /**
     * Inserts an ImportAllReceiver immediately after each ImportAll.
     */
    private void addImportAllReceivers() {
        List<Integer> inds = new ArrayList<>();
        for (int i = 0; i < cfg.size(); i++) {
            if (cfg.get(i) instanceof ImportAll)
                inds.add(i);
        }
        // Insertion runs from the last index backwards so that earlier indices stay valid. For
        // example, ImportAll nodes at 2 and 5 get receivers at 6 and then 3. Going forwards, the
        // second insert would land one place early.
        for (int j = inds.size() - 1; j >= 0; j--) {
            int i = inds.get(j);
            cfg.add(i + 1, new ImportAllReceiver(this));
        }
    }

    /**
     * @return A list of location that are related (correspond) to this type.
     */
    public List<Location> getLocations() {
        return this.locations;
    }

    /**
     * @return A list of types that are declared in the scope of this type.
     */
    public List<ARType> getDeclarations() {
        if (declarations == null) {
            declarations = new LinkedList<>();
        }
        return declarations;
    }

    public List<VariableDeclaration> getVariableDeclarations() {
        if (variableDeclarations == null) variableDeclarations = new LinkedList<>();
        return this.variableDeclarations;
    }

    public Set<String> getNamesUsedInType() {
        // Nested types are skipped, so only identifiers in this type's own non-type nodes are
        // collected. Fails if cfg is null.
        return this.cfg.stream().filter((entity) -> {
            if (entity instanceof ARType) return false;
            return true;
        }).flatMap((entity) -> entity.getDescendants().stream()).
                filter((entity) -> entity instanceof Identifier).map((entity) -> ((Identifier) entity).getName()).
                collect(Collectors.toSet());
    }

    /**
     * @return The control flow graph of this type, or an empty list if it has none.
     */
    public List<AbstractRepresentationNode> getCfg() {
        return this.cfg != null ? this.cfg : Collections.emptyList();
    }

    /**
     * Adds a new locations to this types.
     *
     * @param location The locations that is to be added.
     */
    public void addLocation(Location location) {
        if (!locations.contains(location)) {
            this.locations.add(location);
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Gets a types that is accessible in this types by name. return the first occurrence.
     *
     * @param name The name of the types we wish to obtain.
     * @return A types with that name (if exists) that is accessible in this types scope.
     */
    public ARType getAccessibleType(String name) {
        // Returns the first match in lexical order, which means the nearest scope wins.
        List<ARType> candidates = getAccessibleTypesByLexicalOrder();
        for (ARType candidate : candidates) {
            if (candidate.name != null && candidate.name.equals(name)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Get all the subtypes (children) that are accessible from this types.
     *
     * @param name The name of the types we wish to obtain.
     * @return A set of subtypes with that name that are accessible from this types.
     */
    public Set<ARType> getAccessibleTypes(String name) {
        // Looks only at direct subtypes, then retries in the parent. The first level with any
        // match wins, and an empty set means no ancestor matched.
        Set<ARType> types = getDirectSubtypes().stream().filter(new Predicate<ARType>() {
            @Override
            public boolean test(ARType t) {
                return t.getName() != null && t.getName().equals(name);
            }
        }).collect(Collectors.toSet());
        if (types.isEmpty()) {
            if (getParent() == null) return Collections.emptySet();

            return getParent().getAccessibleTypes(name);
        }
        return types;
    }

    public AnalysisNode getAnalysisRoot() {
        if (this.root != null) return this.root;
        // chainConnect links the last node back to the first, forming a ring.
        // setStubNodeConnection relies on this ring to stop when it returns to the stub.
        if (this.cfg.size() > 0) {
            this.chainConnect(new ArrayList<>(this.cfg));
            setStubNodeConnection();
            // Must run before connectDataEdges. That method clears inData and outData, so it can
            // only run once, and the cached root guarantees that.
            this.cfg.forEach((e) -> e.setEnclosingFunctionEntry(this.entry));
            this.root = this.cfg.stream().findFirst().orElse(null);
        }
        if (this.root != null) connectDataEdges(root);
        return this.root;
    }

    private void setStubNodeConnection() {
        // Follows only the first successor of each node around the ring until it reaches the stub
        // again.
        StubNode stub = getStubNode();
        AnalysisNode current = stub;
        while (true) {
            current.setStubNode(stub);
            current = current.getSuccessors().iterator().next();
            if (current == stub) break;
        }
    }

    protected void connectDataEdges(AbstractRepresentationNode root) {
        // Works backwards from the root's predecessors. updateWorkList never re-enqueues the root,
        // so the walk around the ring ends there.
        LinkedList<AnalysisNode> workList = new LinkedList<>();
        workList.addAll(root.getPredecessors());
        while (!workList.isEmpty()) {
            AbstractRepresentationNode current = pollNode(workList);
            List<VariableName> inData = current.getInData();
            if (inData.size() > 0) {
                for (VariableName inDatum : inData) {
                    InDataPort inDataPort = new InDataPort(current);
                    AbstractRepresentationNode source = null;
                    Collection<AnalysisNode> preds = current.getPredecessors();
                    // walk back through predecessors until one produces the variable
                    while (source == null) {
                        assert (preds.size() == 1);
                        AbstractRepresentationNode candidate = (AbstractRepresentationNode) preds.iterator().next();
                        for (VariableName variableName : candidate.getOutData()) {
                            if (variableName.equals(inDatum)) {
                                source = candidate;
                                break;
                            }
                        }
                        preds = candidate.getPredecessors();
                    }
                    OutDataPort outDataPort = new OutDataPort(source);
                    new DataFlowConnection(outDataPort, inDataPort);
                }
            }
            // The variable lists are dropped once their ports are wired. Node data is consumed by
            // this pass.
            current.inData = null;
            current.outData = null;
            updateWorkList(root, workList, current);
        }
    }

    private AbstractRepresentationNode pollNode(LinkedList<AnalysisNode> workList) {
        return (AbstractRepresentationNode) workList.poll();
    }

    private void updateWorkList(AbstractRepresentationNode root, LinkedList<AnalysisNode> workList, AbstractRepresentationNode current) {
        if (current.getPredecessors() != null && current.getPredecessors().size() > 0) {
            current.getPredecessors().forEach((new Consumer<AnalysisNode>() {
                @Override
                public void accept(AnalysisNode analysisNode) {
                    if (!root.equals(analysisNode)) {
                        workList.add(analysisNode);
                    }
                }
            }));
        }
    }

    public Set<String> getScope() {
        return scope;
    }

    public void addNameToScope(String name) {
        if (!Strings.isNullOrEmpty(name)) {
            this.scope.add(name);
        }
    }

    @Override
    public String toString() {
        return "" + this.getClass().getSimpleName() + "{" +
                "name='" + name + '\'' +
                ", parent=" + getParentName() +
                '}';
    }

    public String toJsonString() {
        return "{" +
                "\"Type\":\"" + this.getClass().getSimpleName() + "\"" +
                ",\"Name\":\"" + name + "\"" +
                ",\"Parent\":\"" + getParentName() + "\"" +
                '}';
    }

    @Override
    public Collection<AbstractRepresentationNode> getChildren() {
        return AnalysisUtils.concatLists(getCfg(), getDeclarations());
    }

    /**
     * Order is direct subtypes, then this type unless its parent is a class, then each ancestor. A
     * file ancestor also contributes all of its direct subtypes. getAccessibleType relies on this
     * order.
     */
    private List<ARType> getAccessibleTypesByLexicalOrder() {
        List<ARType> types = new ArrayList<>(getDirectSubtypes());
        //include itself
        if (!(this.parent instanceof ARClass)) {
            types.add(this);
        }
        ARType current = this.parent;
        while (current != null) {
            types.add(current);
            if (current instanceof ARFile) {
                types.addAll(current.getDirectSubtypes());
            }
            current = current.parent;
        }
        return types;
    }

    /**
     * Creates a random VariableName and inits it in the current scope.
     *
     * @return A new VariableName with a random name.
     */
    protected VariableName createNewVarWithUniqueName() {
        // The name is a decimal number in the range 0 to Integer.MAX_VALUE minus 1.
        String varName = String.valueOf(rand.nextInt(Integer.MAX_VALUE));
        this.addNameToScope(varName);
        return new VariableName(varName);
    }

    public Set<ARInvocation> getCallsites(ARType type) {
        return this.callSites.getCallsites(type);
    }

    public CallSites getCallSites() {
        return callSites;
    }

    private String getParentName() {
        if (this.parent == null) {
            return "None";
        } else {
            return this.parent.getName();
        }
    }

    public Set<ARType> getTargets() {
        return this.callSites.getTargets();
    }

    public void clearData() {
        // Clears connections on this type's own ports, every cfg node's ports, and recursively on
        // nested declared types.
        clearAllPorts(this);
        for (AbstractRepresentationNode node : this.getCfg()) {
            clearAllPorts(node);
        }
        for (ARType subType : this.getDeclarations()) {
            subType.clearData();
        }
    }

    private void clearAllPorts(AbstractRepresentationNode node) {
        for (OutDataPort outDataPort : node.getOutDataPorts()) {
            for (DataFlowConnection dataFlowConnection : outDataPort.getConnections()) {
                dataFlowConnection.clearData();
            }
        }
        for (InDataPort inDataPort : node.getInDataPorts()) {
            if (inDataPort.getConnection() != null)
                inDataPort.getConnection().clearData();
        }
    }

    private void chainConnect(List<AnalysisNode> nodes) {
        ChainConnector chainConnector = new ChainConnector(this);
        for (int i = 0; i < nodes.size(); i++) {
            AnalysisNode first = nodes.get(i);
            // The modulo links the last node to the first. For 3 nodes the pairs are 0 to 1, 1 to
            // 2 and 2 to 0.
            AnalysisNode second = nodes.get((i + 1) % nodes.size());
            ((AbstractRepresentationNode) first).accept(chainConnector, (AbstractRepresentationNode) second);
        }
    }

    public ARClass searchDeclaredClass(String className) {
        // Depth first search. A direct match at one declaration is checked before searching inside
        // that declaration.
        for (ARType t : this.getDeclarations()) {
            if (t instanceof ARClass && t.getName() != null && t.getName().equals(className)) {
                return (ARClass) t;
            }
            ARClass checkDeep = t.searchDeclaredClass(className);
            if (checkDeep != null) {
                return checkDeep;
            }
        }
        return null;
    }

    public boolean containsVariableDeclaration(String identifier) {
        return this.getVariableDeclarations().
                stream().
                map((e) -> e.getVariableId().toString()).
                collect(Collectors.toSet()).
                contains(identifier);
    }

    public static class CallSites {

        private Map<ARInvocation, Set<ARType>> callsites = new HashMap<>();

        public CallSites() {
        }

        /**
         * Adds a new invocation and its target type.
         *
         * @param node  The invocation.
         * @param added The invoked type.
         */
        public void add(ARInvocation node, ARType added) {
            // Holds one target set per invocation. Duplicate targets collapse into that set.
            this.callsites.putIfAbsent(node, new HashSet<>());
            this.callsites.get(node).add(added);
        }

        /**
         * Returns the target types.
         *
         * @return The union of all invoked types.
         */
        public Set<ARType> getTargets() {
            // Each step returns a Guava union view rather than a copy. An empty map yields the
            // empty seed set.
            return this.callsites.values().stream().reduce(new HashSet<>(), Sets::union);
        }

        /**
         * Gets the call sites for a specific type.
         *
         * @param type The invoked type.
         * @return The invocations that target the type.
         */
        public Set<ARInvocation> getCallsites(ARType type) {
            HashSet<ARInvocation> result = new HashSet<>();
            this.callsites.forEach(new BiConsumer<ARInvocation, Set<ARType>>() {
                @Override
                public void accept(ARInvocation invocation, Set<ARType> types) {
                    if (types.contains(type)) result.add(invocation);
                }
            });
            return result;
        }

        public Map<ARInvocation, Set<ARType>> getCallsites() {
            return callsites;
        }

        @Override
        public String toString() {
            return "CallSites{" +
                    "callsites=" + callsites +
                    '}';
        }
    }
}
