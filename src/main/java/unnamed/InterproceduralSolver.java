/*
 * Runs a worklist-driven interprocedural fixpoint over abstract-representation nodes, keyed by
 * pairs of node id and calling-context state. InterproceduralSolver.solve pops one pair and
 * applies the node's transformer to the state joined in stateStore for that pair. Plain nodes push
 * their successors, and invocations resolve callee targets. dispatchInvocation either enters a
 * fresh callee root, pushing a frame on invocationStack and marking the stub pending, or reuses a
 * recorded callee result. When a callee's stub node reaches a stable state, propagate strips the
 * callee's locals and returns through the caller frame on top of invocationStack. All states are
 * merged by join, so the run ends once no recorded state changes.
 */
package unnamed;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.lorlerix.analysis.AnalysisNode;
import org.lorlerix.analysis.AnalysisState;
import org.lorlerix.analysis.Transformer;
import org.lorlerix.analysis.ar.nodes.ARClass;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARInvocation;
import org.lorlerix.analysis.ar.nodes.ARMethod;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.ARTypeEntry;
import org.lorlerix.analysis.ar.nodes.ARTypeExit;
import org.lorlerix.analysis.ar.nodes.AbstractRepresentationNode;
import org.lorlerix.analysis.ar.nodes.BoundedMethod;
import org.lorlerix.analysis.ar.nodes.Import;
import org.lorlerix.analysis.ar.nodes.ImportAll;
import org.lorlerix.analysis.ar.nodes.InDataPort;
import org.lorlerix.analysis.ar.nodes.LazyARFile;
import org.lorlerix.analysis.ar.nodes.MemberExpression;
import org.lorlerix.analysis.ar.nodes.MethodInvocation;
import org.lorlerix.analysis.ar.nodes.Position;
import org.lorlerix.analysis.ar.nodes.RefType;
import org.lorlerix.analysis.ar.nodes.StubNode;
import org.lorlerix.analysis.ar.nodes.TypeWithId;
import org.lorlerix.analysis.ar.nodes.VariableName;
import org.lorlerix.analysis.types.analysis.TypeAnalysisState;

/**
 * Holds all solver bookkeeping for one analysis, and the states recorded in stateStore survive
 * across calls to solve on the same instance.
 */
public class InterproceduralSolver {

    /**
     * Written only by the static initializer, and gates every tracer call and logPush, so tracing
     * costs nothing in normal runs.
     */
    private static boolean debugEnabled;

    // tracing is switched on when the JVM runs under a debugger
    static {
        // Reads the JVM's own startup options rather than program arguments, and stops at the
        // first debug option it finds.
        for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            if ("-Xdebug".equals(arg)) {
                debugEnabled = true;
                break;
            } else if (arg.startsWith("-agentlib:jdwp")) {
                debugEnabled = true;
                break;
            }
        }
    }

    /**
     * Frames of (invocation node id, caller context) pushed when a call is entered, and popped in
     * propagate when the callee returns to the matching caller state.
     */
    private final Stack<Pair<Integer, AnalysisState>> invocationStack = new Stack<>();

    private final SolverDebugLogger tracer = new SolverDebugLogger();
    /**
     * Stub/context pairs whose invocation has just dispatched into a callee; a listed pair blocks
     * completion for one visit of that stub and is then removed.
     */
    private final Set<Pair<StubNode, AnalysisState>> pendingStubs = new HashSet<>();
    /**
     * Stub/context pairs that have been seen at a fixed point at least once; solve dispatches an
     * invocation only when its stub is listed here.
     */
    private final Set<Pair<StubNode, AnalysisState>> completedStubs = new HashSet<>();
    /**
     * Accumulated states keyed by worklist pair or by type entry, shared with the Worklist built
     * in solve.
     */
    private final StateStore stateStore;
    private final AnalysisBridge analysisContext;
    /**
     * Rebuilt at the start of each solve, always over the same stateStore.
     */
    private Worklist worklist;
    /**
     * Receives messages about unresolved targets and unparsable imports so that those cases
     * degrade to "no target" instead of aborting the solve.
     */
    private final Consumer<String> errorSink;

    public InterproceduralSolver(Consumer<String> errorSink, AnalysisBridge context) {
        this.errorSink = errorSink;
        this.analysisContext = context;
        this.stateStore = new StateStore(this.analysisContext);
        // Calls the static reset methods of LazyARFile and RefType, so whatever those classes hold
        // statically starts over whenever a solver is built.
        LazyARFile.cleanLazyARFileMapping();
        RefType.clearRefTypes();
        // Under a debugger every tracer switch is turned on at once; there is no finer per-switch
        // control here.
        if (debugEnabled) {
            tracer.dumpCode = true;
            tracer.logTransitions = true;
            tracer.dumpStateMap = true;
            tracer.dumpTransitions = true;
            tracer.dumpCallStack = true;
            tracer.debugEnabled = true;
        }
    }

    /**
     * Moves the exit type's output mapping onto the node's out data ports,
     * tagging a WSCollection type with the node position.
     */
    private static void tagExitTypes(ARTypeExit exit, AbstractRepresentationNode node, TypeAnalysisState state) {
        // The exit type must declare exactly one out-data variable, whose name keys the returned
        // types read below.
        assert exit.getType().getOutData().size() == 1;
        VariableName name;
        // Copied into a mutable set because the set is edited below and finally handed to the
        // node.
        Set<ARType> types = Sets.newHashSet(state.resolveMapping(exit.getType(),
                (name = exit.getType().getOutData().get(0)).getName()));
        // Unless the callee is the type that encloses the invocation, its return-variable mapping
        // is dropped so it does not leak into the caller state.
        if (!exit.getType().equals(node.getParent()))
            state.removeMappings(exit.getType(), name.getName(), types);

        Position posObj = node.getPosition();

        // Keeps a type only if it is not an unready lazy file, has a non-null name equal to
        // "WSCollection" and is not already a TypeWithId.
        Optional<ARType> type = types.stream().filter(x ->
                !(x instanceof LazyARFile && !((LazyARFile) x).ready() ||
                        x.getName() == null || !x.getName().equals("WSCollection") || x instanceof TypeWithId))
                .findFirst();

        // The first match is wrapped with the position's hash code, so the same collection
        // returned at different call sites gets different ids. Because the source is a HashSet,
        // the match chosen among several is unspecified.
        if (type.isPresent()) {
            types.remove(type.get());
            types.add(new TypeWithId(type.get(), posObj.hashCode()));
        }


        node.setOutDataPortsValues(types);
    }

    /**
     * Links invocation to the target (it can't be {@link BoundedMethod})
     * when the target isn't lazy or ready lazy it links to target of boundedMethod.
     */
    public static void linkInvocation(ARInvocation invocation, ARType target) {
        // The loop stops without linking when it reaches an unready LazyARFile;
        // resolveImportTargets passes this method as the onLoad callback so linking happens later.
        // Example: BoundedMethod(BoundedMethod(m)) unwraps twice, then m's entry records the
        // caller and the invocation's parent records the call site.
        while (!(target instanceof LazyARFile) || ((LazyARFile) target).ready()) {
            if (!(target instanceof BoundedMethod)) {
                target.getEntry().addCaller(invocation);
                invocation.getParent().addCallSite(invocation, target);
                break;
            }
            target = ((BoundedMethod) target).getInvoked();
        }
    }

    /**
     * Arguments occupy the last in-data ports, so leading ports such as the receiver at index 0
     * are skipped. Example: 3 ports and 2 arguments give subList(1, 3), which holds each port's
     * connected data set.
     */
    private static List<Set<ARType>> argumentTypes(ARInvocation invocation) {
        List<InDataPort> inDataPorts = new ArrayList<>(invocation.getInDataPorts());
        if (invocation instanceof MethodInvocation) {
            int argumentCount = ((MethodInvocation) invocation).getArguments().size();
            int argumentsStart = inDataPorts.size();

            return inDataPorts.subList(argumentsStart - argumentCount, argumentsStart).stream()
                    .map(x -> x.getConnection().getData())
                    .collect(Collectors.toList());
        } else {
            // Only MethodInvocation has argument ports; addArgumentMappings calls this only for
            // method invocations, so this immutable empty list is never edited.
            return Collections.emptyList();
        }
    }

    /**
     * Seeds one worklist pair per entry type, its analysis root with its initial state, then
     * processes pairs until the queue is empty.
     */
    public final void solve(Set<ARTypeEntry> entryNodes, Map<ARType, AnalysisState> initialStates) {

        // A fresh Worklist per call shares stateStore, so states from an earlier solve still count
        // as recorded and reached.
        worklist = new Worklist(stateStore);

        entryNodes.forEach(entryNode -> {
            final Pair<Integer, AnalysisState> startState = new Pair<>(entryNode.getType().getAnalysisRoot().getId(),
                    initialStates.get(entryNode.getType()));
            if (debugEnabled) logPush(startState);
            worklist.add(startState);
            recordState(initialStates.get(entryNode.getType()), startState);
        });

        // Types whose node chain has received transformers during this solve.
        Set<ARType> targetTypes = new HashSet<>();

        analysisContext.reset();

        while (!worklist.queue.isEmpty()) {

            // With assertions enabled, the loop requires exactly one pending pair at the top of
            // each step.
            assert worklist.queue.size() == 1;

            // Interruption is checked once per step, so a caller can cancel a long solve by
            // interrupting this thread and catching the RuntimeException.
            if (Thread.currentThread().isInterrupted()) {
                if (debugEnabled) {
                    tracer.dumpAll();
                }
                throw new RuntimeException("Interprocedural solver was interrupted");
            }

            // The first element of the pair is the node id, resolved through AnalysisNode.get, and
            // the second is the calling context, which stays the context for successors.
            Pair<Integer, AnalysisState> worklistEntry = worklist.queue.poll();
            AbstractRepresentationNode node = (AbstractRepresentationNode) AnalysisNode.get(worklistEntry.first);
            AnalysisState inputState = worklistEntry.second;

            ARType sourceType = node.getParent();

            // Transformers are installed lazily, once per type, the first time any node of that
            // type is processed; class types are skipped.
            if (!targetTypes.contains(sourceType)) {
                if (!(sourceType instanceof ARClass)) {
                    installTransformers(sourceType.getEntry());
                }
                targetTypes.add(sourceType);
            }

            // The transformer runs on the joined state stored for the pair, not on the context
            // state carried in the pair.
            AnalysisState state = stateStore.getState(worklistEntry);

            assert state != null;

            Transformer transformer = node.getTransformer();

            assert transformer != null;

            AnalysisState targetState = transformer.transform(state);


            if (debugEnabled)
                tracer.logStateTransition(
                        worklist.queue.size(),
                        inputState,
                        targetState,
                        node);

            // A cloned state is used for target resolution and dispatch so that targetState itself
            // is left unchanged.
            if (node instanceof ARInvocation) {
                ARInvocation invocation = (ARInvocation) node;

                TypeAnalysisState cloned = (TypeAnalysisState) targetState.clone();

                List<ARType> targets = resolvePossibleTargets(invocation, cloned, worklistEntry);

                // With no callee, lazy files arriving on the first in-data port become the
                // invocation's outputs, so an unresolved call still yields the pending file.
                if (targets.isEmpty()) {
                    Optional<InDataPort> data = invocation.getInDataPorts().stream().findFirst();
                    if (data.isPresent()) {
                        Set<ARType> dataType = data.get().getConnection().getData().stream()
                                .filter(x -> x instanceof LazyARFile).collect(Collectors.toSet());
                        if (!dataType.isEmpty()) {
                            invocation.setOutDataPortsValues(dataType);
                        }
                    }
                }

                // targets are dispatched only once the invocation's stub node has completed
                if (!targets.isEmpty() && isCompleted(invocation.getStubNode(), worklistEntry.second)) {
                    dispatchInvocation(cloned, invocation, worklistEntry, targets);

                } else {
                    // Reached both when there are no targets and when the stub has not yet
                    // completed; the state is forwarded under the same context.
                    propagateToSuccessors(cloned, invocation, worklistEntry.second);
                }
            } else {
                // Non-invocation nodes propagate the transformed state under the unchanged context
                // (inputState).
                propagate(inputState, node, targetState, node.getSuccessors());
            }
        }

        if (debugEnabled) {
            tracer.dumpAll();
        }
    }

    /**
     * Port 0 holds the possible callee values; each one is expanded by collectTargets and the
     * results are merged into one set.
     */
    private Set<ARType> resolveReceiverTargets(MethodInvocation invocation) {
        return invocation.getInDataPorts().get(0).getConnection().getData().stream()
                .map(this::collectTargets).flatMap(Collection::stream).collect(Collectors.toSet());
    }

    /**
     * Stores a joined clone, never the caller's object, so recorded states only grow. The same
     * value is stored as the visited state, which dispatch later checks with isReached.
     */
    private void recordState(AnalysisState state, Pair<Integer, AnalysisState> input) {
        final AnalysisState clone = state.clone();
        if (stateStore.containsState(input))
            clone.join(stateStore.getState(input));
        stateStore.record(input, clone);
        stateStore.recordVisited(input, clone);
    }

    /**
     * Starts at the type's analysis root and follows only the first successor of each node until
     * it comes back to the root. Nodes reachable only through other successors do not get a
     * transformer here.
     */
    private void installTransformers(ARTypeEntry entry) {
        AnalysisNode node = entry.getType().getAnalysisRoot();

        node.setTransformer(analysisContext.getTransformer(node));

        for (AnalysisNode successor = node.getSuccessors().iterator().next();
             successor != node;
             successor = successor.getSuccessors().iterator().next()) {
            successor.setTransformer(analysisContext.getTransformer(successor));
        }
    }


    /* ********************************* private worker methods ********************************* */

    private Set<ARType> collectTargets(ARType type) {
        // ARMethods are kept as they are, and a class becomes one BoundedMethod per constructor:
        // for example, a class with 2 constructors yields 2 bound constructors plus the default
        // types for that class.
        final Set<ARType> result = new HashSet<>();

        if (type instanceof ARMethod)
            result.add(type);

        if (type instanceof ARClass) {
            for (final ARMethod method : ((ARClass) type).getConstructors())
                result.add(new BoundedMethod(method, type));
        }

        result.addAll(analysisContext.getDefaultTypes(type));


        return result;
    }

    /**
     * For each successor, joins the transformed state with what is already stored under
     * (successor, input context) and then either enqueues the successor or, for a completed stub,
     * returns to the caller.
     */
    private void propagate(AnalysisState input, AbstractRepresentationNode node,
                           AnalysisState targetState, Collection<AnalysisNode> successors) {
        for (AnalysisNode successor : successors) {

            AnalysisState outState = targetState.clone();
            final Pair<Integer, AnalysisState> successorState = new Pair<>(successor.getId(), input);
            // stateStore.get receives the base analysis state as its second argument, for use when
            // the key has not been stored yet.
            outState.join(stateStore.get(successorState, analysisContext.getAnalysisState()));

            boolean complete = false;
            if (node instanceof StubNode) {
                // finalState means the stored state for this successor already equals the new
                // joined state, so the stub has stopped changing.
                boolean finalState = stateStore.containsState(successorState) && stateStore.getState(successorState).equals(outState);
                boolean completed = finalState && !pendingStubs.contains(new Pair<>((StubNode) node, successorState.second)) && isCompleted((StubNode) node, successorState.second);
                if (finalState) completedStubs.add(new Pair<>((StubNode) node, successorState.second));
                complete = completed;
                // Pending is cleared on every visit, so a dispatch suppresses completion for
                // exactly one stub visit.
                pendingStubs.remove(new Pair<>((StubNode) node, successorState.second));
            }


            if (complete) {
                ARType source = node.getParent();

                ARTypeEntry entry = source.getEntry();
                // Constructor bodies are analysed with the full outState, before parameters and
                // locals are stripped.
                if (entry.getType() instanceof ARMethod && ((ARMethod) entry.getType()).isConstructor())
                    analysisContext.analyzeMethod(outState, (ARMethod) entry.getType());

                // remove parameter names
                TypeAnalysisState localState = (TypeAnalysisState) outState.clone();

                // A parameter is dropped only if no nested type resolves that name to this method;
                // captured parameters keep their mappings.
                if (source instanceof ARMethod) {
                    for (final String parameterName : ((ARMethod) source).getParameters())
                        if (isUnshadowed((ARMethod) source, parameterName))
                            localState.removeMappings((ARMethod) source, parameterName, localState.resolveMapping((ARMethod) source, parameterName));
                }

                // remove locally definied variables
                if (source != null && !(source instanceof ARFile))
                    source.getScope().stream()
                            .filter(name -> !source.getOutData().contains(new VariableName(name)))
                            .filter(name -> isUnshadowed(source, name))
                            .forEach(name -> localState.removeMappings(source, name, localState.resolveMapping(source, name)));

                // Only the caller whose recorded state matches the top frame of invocationStack
                // (same id and context) gets the result; that frame is popped and the loop stops
                // at the first match.
                for (ARInvocation caller : source.getEntry().getCallers()) {

                    Set<Pair<Integer, AnalysisState>> callerStates = stateStore.getCallerState(caller.getId());

                    if (callerStates == null)
                        continue;

                    Pair<Integer, AnalysisState> callerState = callerStates.stream().
                            filter(
                                    x -> x.first.equals(invocationStack.peek().first)
                                            && x.second.equals(invocationStack.peek().second)).findFirst().orElse(null);

                    if (callerState == null)
                        continue;
                    invocationStack.pop();

                    if (debugEnabled) {
                        tracer.logCallStack(invocationStack);
                    }

                    for (AnalysisNode exitSuccessor : caller.getSuccessors())
                        propagateAcrossExit(localState, source.getExit(), caller, callerState, (AbstractRepresentationNode) exitSuccessor);
                    break;
                }

                // Stores the cleaned callee state under the callee entry and the context it ran
                // in, whether or not a matching caller frame was found.
                stateStore.recordEntry(entry, input, localState);
            } else {
                // An incomplete or non-stub step records the joined state and requeues the
                // successor under the same context.
                recordState(outState, successorState);
                if (debugEnabled) logPush(successorState);
                worklist.add(successorState);
            }
        }
    }

    /**
     * The caller's own stored state is joined back in, so caller locals survive the call. node is
     * the calling invocation whose outputs tagExitTypes sets, and the successor is queued under
     * the caller's context.
     */
    private void propagateAcrossExit(AnalysisState state, ARTypeExit exit, AbstractRepresentationNode node,
                                     Pair<Integer, AnalysisState> worklistEntry, AbstractRepresentationNode successor) {
        // Cloned because callers pass the same returned state for each successor in a loop.
        state = state.clone();

        final Pair<Integer, AnalysisState> successorState = new Pair<>(successor.getId(), worklistEntry.second);

        state.join(stateStore.get(worklistEntry, analysisContext.getAnalysisState()));

        tagExitTypes(exit, node, (TypeAnalysisState) state);

        recordState(state, successorState);
        if (debugEnabled) logPush(successorState);

        worklist.add(successorState);
    }

    /**
     * Returns false when any descendant type uses the name and AnalysisUtils.findScopeOwner
     * resolves that use to invoked. Example: method f with a parameter x and a nested function
     * reading x gives false, so x stays mapped.
     */
    private static boolean isUnshadowed(ARType invoked, String name) {
        final List<ARType> typesUsed = invoked.getDescendants().stream()
                .filter(x -> x instanceof ARType)
                .map(x -> (ARType) x)
                .collect(Collectors.toList());
        for (ARType typeUsed : typesUsed) {
            for (String usedName : typeUsed.getNamesUsedInType()) {
                if (name.equals(usedName) &&
                        invoked.equals(AnalysisUtils.findScopeOwner(typeUsed, usedName)))
                    return false;
            }
        }
        return true;
    }

    /**
     * The match depends on both the stub and its context; the same stub under another context
     * counts separately.
     */
    private boolean isCompleted(StubNode stub, AnalysisState state) {
        return completedStubs.contains(new Pair<>(stub, state));
    }

    /**
     * First looks for a fresh callee to enter; if there is none, it reuses results already
     * recorded for reachable targets, and otherwise forwards the state unchanged.
     */
    private void dispatchInvocation(TypeAnalysisState reducedState, ARInvocation invocation,
                                    Pair<Integer, AnalysisState> worklistEntry, List<ARType> targets) {

        AnalysisState finalState = worklistEntry.second;

        // Targets are checked in node-id order; the first one that is applicable, not yet reached
        // with its argument-mapped state and whose root pair is not yet stored becomes the target
        // to enter.
        Optional<ARType> any = targets.stream().filter(candidate -> {
            TypeAnalysisState in = addArgumentMappings(reducedState, invocation, candidate);

            if (!analysisContext.isApplicable(in, invocation, candidate)) {
                return false;
            }

            boolean reachable = isReachable(in, invocation, candidate);

            // Imports always use the shared base analysis state as context, so a file is entered
            // once regardless of the importing caller's state.
            Pair<Integer, AnalysisState> newTarget = invocation instanceof Import ?
                    new Pair<>(candidate.getAnalysisRoot().getId(), analysisContext.getAnalysisState()) :
                    new Pair<>(candidate.getAnalysisRoot().getId(), in);

            return !reachable && !stateStore.containsState(newTarget);
        }).findFirst();

        if (any.isPresent()) {
            ARType type = any.get();
            linkInvocation(invocation, type);
            TypeAnalysisState in = reducedState.clone();

            // Arguments and the callee root are taken from the unwrapped method, not from the
            // BoundedMethod wrapper that passed the filter.
            while (type instanceof BoundedMethod) {
                type = ((BoundedMethod) type).getInvoked();
            }
            in = addArgumentMappings(in, invocation, type);
            Pair<Integer, AnalysisState> target = new Pair<>(type.getAnalysisRoot().getId(), in);


            if (invocation instanceof Import)
                target = new Pair<>(type.getAnalysisRoot().getId(), analysisContext.getAnalysisState());

            recordState(in, target);

            if (debugEnabled) logPush(target);
            worklist.add(target);
            // Pending makes the next stable visit of this stub not count as completion, and the
            // pushed frame is what propagate later matches to route the return.
            pendingStubs.add(new Pair<>(invocation.getStubNode(), finalState));
            invocationStack.push(new Pair<>(invocation.getId(), finalState));
            if (debugEnabled) {
                tracer.logCallStack(invocationStack);
            }
        } else {
            boolean callAvailable = false;

            // Inapplicable or unreached targets become the invocation's output value directly;
            // reachable ones reuse the callee state stored under their entry.
            for (ARType target : targets) {
                if (!analysisContext.isApplicable(reducedState, invocation, target) || !isReachable(reducedState, invocation, target))
                    invocation.setOutDataPortsValues(Collections.singleton(target));
                else {
                    callAvailable = true;
                    linkInvocation(invocation, target);
                    Pair<ARTypeEntry, AnalysisState> innerTarget = new Pair<>(target.getEntry(), addArgumentMappings(reducedState, invocation, target));
                    TypeAnalysisState returnedState;
                    // An import reads the result stored under the shared base state and then joins
                    // the argument-mapped state into it.
                    if (invocation instanceof Import) {
                        Pair<ARTypeEntry, AnalysisState> importTarget = new Pair<>(target.getEntry(), analysisContext.getAnalysisState());
                        returnedState = (TypeAnalysisState) stateStore.get(importTarget);
                        returnedState.join(innerTarget.second);
                    } else {
                        returnedState = (TypeAnalysisState) stateStore.get(innerTarget);
                    }
                    returnedState = returnedState.clone();
                    for (AnalysisNode node : invocation.getSuccessors()) {
                        // Returns use the invocation's own id with the original context, so
                        // propagateAcrossExit joins the state stored for this call step.
                        Pair<Integer, AnalysisState> pair = new Pair<>(invocation.getId(), finalState);
                        propagateAcrossExit(returnedState, target.getExit(), invocation, pair, (AbstractRepresentationNode) node);

                    }
                }
            }
            // Forwarding unchanged keeps the analysis moving when no target could be entered or
            // reused.
            if (!callAvailable) {
                propagateToSuccessors(reducedState, invocation, finalState);
            }
        }
    }

    /**
     * Asks whether the target entry was already reached under the state it would receive: the base
     * state for imports, and the argument-mapped clone otherwise.
     */
    private boolean isReachable(TypeAnalysisState in, ARInvocation invocation, ARType target) {
        if (invocation instanceof Import) {
            Pair<ARTypeEntry, AnalysisState> targetState = new Pair<>(target.getEntry(), analysisContext.getAnalysisState());
            return stateStore.isReached(targetState);
        } else {
            in = addArgumentMappings(in.clone(), invocation, target);
            Pair<ARTypeEntry, AnalysisState> targetState = new Pair<>(target.getEntry(), in);
            return stateStore.isReached(targetState);
        }

    }

    /**
     * Each successor is recorded and queued under the given context.
     */
    private void propagateToSuccessors(TypeAnalysisState reducedState, AbstractRepresentationNode node,
                                       AnalysisState targetState) {

        node.getSuccessors().forEach(successor -> {
            Pair<Integer, AnalysisState> successorState = new Pair<>(successor.getId(), targetState);

            recordState(reducedState, successorState);

            if (debugEnabled) logPush(successorState);

            worklist.add(successorState);
        });
    }

    /**
     * Sorting by node id makes the "first target" choice in dispatchInvocation independent of
     * HashSet iteration order.
     */
    private List<ARType> resolvePossibleTargets(ARInvocation invocation, AnalysisState targetState,
                                                Pair<Integer, AnalysisState> worklistEntry) {
        List<ARType> sortedTargets;
        try {
            Set<ARType> targetSet;

            if (invocation instanceof MethodInvocation) {
                targetSet = resolveReceiverTargets((MethodInvocation) invocation);
            } else if (invocation instanceof Import) {
                targetSet = resolveImportTargets(invocation, (TypeAnalysisState) targetState, worklistEntry);
            } else {
                // Only method calls and imports resolve targets; any other invocation kind, like
                // any exception during resolution, is reported to errorSink and yields an empty
                // list.
                throw new UnsupportedOperationException();
            }
            sortedTargets = new LinkedList<>(targetSet);
            sortedTargets.sort(Comparator.comparingInt(AnalysisNode::getId));
        } catch (Exception e) {
            errorSink.accept("missing target in invokePossibleTargets " + e.getMessage() + "  ,Invocation:" + invocation.toCode());
            sortedTargets = new LinkedList<>();
        }
        return sortedTargets;
    }

    private Set<ARType> resolveImportTargets(ARInvocation invocation, TypeAnalysisState targetState, Pair<Integer, AnalysisState> worklistEntry) {

        try {
            Import anImport = (Import) invocation;
            String file = anImport.getImportedFilepath();
            // A null, empty or nonexistent path yields no targets; a relative path is resolved
            // against the process working directory.
            if (Strings.isNullOrEmpty(file) || !Files.exists(Paths.get(file))) {
                return Collections.emptySet();
            }
            if (anImport instanceof ImportAll) {
                ImportAll importAll = (ImportAll) anImport;
                // Import-all always loads the file immediately, whatever the import filter says.
                return Collections.singleton(analysisContext.loadFile(importAll.getImportedFilepath()));
            } else {
                // Imports whose path the import filter takes load eagerly. Others become lazy
                // files that link on load and dispatch with the shared state once ready.
                if (analysisContext.getImportFilter().allowsImportPath(anImport)) {
                    return Collections.singleton(analysisContext.loadFile(file));
                }
                // onLoad links the import once the lazy file loads; onReady dispatches with the
                // base analysis state and the worklist pair captured here, and only if the filter
                // allows it for the state seen now.
                Consumer<ARType> onLoad = (type) -> linkInvocation(anImport, type);
                Consumer<ARType> onReady = (type) -> {
                    if (analysisContext.getImportFilter().allowsImport(targetState, anImport))
                        dispatchInvocation((TypeAnalysisState) analysisContext.getAnalysisState(),
                                anImport, worklistEntry, Lists.newArrayList(type));
                };
                return Collections.singleton(new LazyARFile(Paths.get(file), analysisContext, onReady, onLoad, (Import) invocation));
            }
        } catch (InvalidInputException e) {
            // A parse failure becomes "no targets" after reporting, so the solve goes on.
            errorSink.accept("Can't parse import node " + invocation.toCode());
            return Collections.emptySet();
        }

    }

    private void logPush(Pair<Integer, AnalysisState> newState) {
        // For example, node 12 produces "Push[N-12, " followed by the state's name and "]".
        tracer.logTransition(String.format("Push[N-%d, %s]", newState.first, tracer.stateName(newState.second)));
    }

    /**
     * Adds argument mappings onto a cloned input state.
     */
    private TypeAnalysisState addArgumentMappings(TypeAnalysisState in, ARInvocation call, ARType target) {
        // File targets get no argument mappings, and the input object itself is returned, not a
        // clone.
        if (target instanceof ARFile) return in;
        in = in.clone();
        List<Set<ARType>> arguments;
        if (call instanceof MethodInvocation) {
            // Receiver or bound types found by resolveCallTargets come first, ahead of the
            // explicit arguments, when non-null and non-empty; analysisContext.resolveInvocation
            // turns this list into mappings on the clone.
            arguments = argumentTypes(call);
            Set<ARType> types;
            if ((types = resolveCallTargets((MethodInvocation) call, target)) != null && !types.isEmpty()) {
                arguments.add(0, types);
            }
            final TypeAnalysisState local = in;

            analysisContext.resolveInvocation((ARMethod) target, (MethodInvocation) call, arguments)
                    .forEach(x -> local.addMapping(x.type, x.parameterName, x.types));
        }
        return in;
    }

    /**
     * Constructors bind their enclosing class, instance member calls bind the data on in-data port
     * 1, and other cases fall back to boundTargets, which may return null.
     */
    private Set<ARType> resolveCallTargets(MethodInvocation call, ARType target) {
        Set<ARType> types;
        if (target instanceof ARMethod && ((ARMethod) target).isConstructor()) {
            types = constructorClassTargets(target);
        } else if (isInstanceMemberCall(call, target)) {
            types = call.getInDataPorts().get(1).getConnection().getData();
        } else
            types = boundTargets(call, target);
        return types;
    }

    /**
     * A constructor without an enclosing class reports an error and returns an empty set, which
     * addArgumentMappings does not prepend.
     */
    private Set<ARType> constructorClassTargets(ARType target) {
        ARType parent = target.getParent();
        Set<ARType> classes;
        if (parent instanceof ARClass)
            classes = Collections.singleton(parent);
        else {
            errorSink.accept("Error can not fine Class of constructor: ARMethod" + target.toCode());
            classes = Sets.newHashSet();
        }
        return classes;
    }

    /**
     * All four conditions must hold: a non-static class method that is not already bound, called
     * through a member expression.
     */
    private static boolean isInstanceMemberCall(MethodInvocation call, ARType target) {
        if (target instanceof ARMethod && ((ARMethod) target).isClassMethod() &&
                call.getTarget() instanceof MemberExpression &&
                !(target instanceof BoundedMethod) && !((ARMethod) target).isStatic())
            return true;
        return false;
    }

    /**
     * Returns the binding objects of every receiver BoundedMethod wrapping this method, and for
     * instance methods also the declaring parent. Example: receivers BoundedMethod(m, a) and
     * BoundedMethod(m, b), with m an instance method of C, give {a, b, C}. It returns null when
     * there is no match and the method is not an instance method.
     */
    private Set<ARType> boundTargets(MethodInvocation call, ARType target) {
        Set<ARType> types = null;
        if (target instanceof ARMethod) {
            ARMethod unbound = unbind((ARMethod) target);
            Set<BoundedMethod> boundedMethods;
            if (!(boundedMethods = boundedMethodsFor(call, unbound)).isEmpty() || (unbound != null && unbound.isInstanceMethod())) {
                types = boundedMethods.stream().map(BoundedMethod::getBounding).collect(Collectors.toSet());
                if (unbound != null && unbound.isInstanceMethod()) {
                    types.add(unbound.getParent());
                }
            }
        }
        return types;
    }

    /**
     * Reuses resolveReceiverTargets, so bound constructors produced by collectTargets also match
     * when the target is a constructor.
     */
    private Set<BoundedMethod> boundedMethodsFor(MethodInvocation call, ARMethod target) {
        return resolveReceiverTargets(call).stream()
                .filter(type -> type instanceof BoundedMethod)
                .map(type -> (BoundedMethod) type)
                .filter(boundedMethod -> boundedMethod.getInvoked().equals(target))
                .collect(Collectors.toSet());
    }

    /**
     * Unwraps only one level, unlike the loop in linkInvocation.
     */
    private static ARMethod unbind(ARMethod method) {
        if (method instanceof BoundedMethod) {
            return ((BoundedMethod) method).getInvoked();
        }
        return method;
    }
}
