/*
 * Gathers debug data while a solver runs and writes it as files in a folder of its own under the
 * system temp directory. Per step the solver calls logStateTransition, which counts the iteration,
 * records stub visits and parent type ids and, when logTransitions is set, buffers a formatted
 * line; logCallStack sets the indentation depth and may append the stack. dumpAll at the end
 * writes the buffered transitions, the statistics and, if dumpStateMap is set, the state map.
 * States get names S-0, S-1 and so on in the order first seen, shared by every output.
 */
package unnamed;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.SetMultimap;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.UUID;
import java.util.stream.Collectors;

import org.lorlerix.analysis.AnalysisNode;
import org.lorlerix.analysis.AnalysisState;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.AbstractRepresentationNode;
import org.lorlerix.analysis.ar.nodes.StubNode;
import org.lorlerix.analysis.types.analysis.TypeAnalysisState;

public final class SolverDebugLogger {
    /**
     * No method here adds to it; HashMultimap stores each state at most once per key.
     */
    public final SetMultimap<InvocationTypeKey, AnalysisState> transitionsByKey = HashMultimap.create();
    /**
     * Incremented once per logStateTransition and printed in transition lines, call-stack lines
     * and the statistics.
     */
    public int iterationCounter;
    public AnalysisNode rootNode;
    private String debugDirectory;
    private String transitionsFile;
    public String transitionsMethodsFile;
    public String cfgFile;
    private String stateMapFile;
    private String statisticsFile;
    public String codeFile;
    private String callStackFile;
    public boolean logTransitions;
    public boolean dumpStateMap;
    private boolean finished;
    public boolean dumpCode;
    public boolean debugEnabled;
    public boolean dumpCallStack;

    public String transitionLog = "";
    public boolean dumpTransitions;
    /**
     * A name is taken from the map's size when a state is first seen, so states equal by equals
     * and hashCode share one name and numbering has no gaps.
     */
    private Map<AnalysisState, String> stateNames = new HashMap<>();
    public Set<Integer> encounteredTypeIds = new HashSet<>();
    /**
     * Maps a stub node id to how many steps visited it; writeStatistics turns each id back into
     * its node.
     */
    private Map<Integer, Integer> stubHeat = new HashMap<>();
    /**
     * visitedTypes keeps first-visit order for the statistics while visitedTypeSet gives the fast
     * membership test; recordStubVisit updates both together.
     */
    private List<ARType> visitedTypes = new LinkedList<>();
    private Set<ARType> visitedTypeSet = new HashSet<>();

    /**
     * Last call-stack size from logCallStack, used as the count of leading dashes in
     * formatTransition.
     */
    private int stackDepth = 0;

    public SolverDebugLogger() {
        iterationCounter = 0;
        rootNode = null;
        logTransitions = false;
        dumpTransitions = false;
        finished = false;
        dumpStateMap = false;
        dumpCode = false;
        dumpCallStack = false;
        debugEnabled = false;

        String tag = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd--HH-mm"));
        // The minute-level timestamp alone could repeat, so a random UUID is appended; the folder
        // itself is only created when appendToFile first writes.
        debugDirectory = System.getProperty("java.io.tmpdir") + File.separator + "SolverDebug_" + tag + UUID.randomUUID().toString();
        transitionsFile = debugDirectory + File.separator + "transitions.txt";
        cfgFile = debugDirectory + File.separator + "cfg.txt";
        stateMapFile = debugDirectory + File.separator + "stateMap.json";
        statisticsFile = debugDirectory + File.separator + "statistics.txt";
        codeFile = debugDirectory + File.separator + "code.txt";
        transitionsMethodsFile = debugDirectory + File.separator + "transitionsMethods.txt";
        callStackFile = debugDirectory + File.separator + "callStack.txt";
    }

    /**
     * Adds a Class.method header when the parent's class has a non-empty name different from the
     * parent's, then follows the first successor of each node until it reaches the stub again, so
     * that chain must lead back to the stub.
     */
    public static String describeStubNode(final StubNode stub) {
        StringBuilder result = new StringBuilder();

        if (stub.getParent().getARClass() != null) {
            if (!stub.getParent().getARClass().getName().isEmpty()) {
                if (!stub.getParent().getARClass().getName().equals(stub.getParent().getName())) {
                    result.append("\t").append(stub.getParent().getARClass().getName()).append(".")
                            .append(stub.getParent().getName()).append(System.lineSeparator());
                }
            }
        }

        AnalysisNode current = stub;
        do {
            result.append("ID:").append(current.getId()).append("\t").append(current).append(System.lineSeparator());
            current = current.getSuccessors().iterator().next();
        } while (current != stub);
        result.append("\n--------------------------------------------------------------------");
        return result.toString();
    }

    /**
     * Creates missing parent folders and the file, appends content plus a line separator in the
     * platform charset, and only prints IOExceptions, so a failed write does not stop the caller.
     */
    public static void appendToFile(final String content, final String debugFilePath) {
        try {
            File debugFile = new File(debugFilePath);
            if (!debugFile.exists()) {
                if (debugFile.getParentFile() != null && !debugFile.getParentFile().exists()) {
                    debugFile.getParentFile().mkdirs();
                }
                debugFile.createNewFile();
            }

            try (
                    FileOutputStream outputStream = new FileOutputStream(debugFile, true);
                    OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream);
                    BufferedWriter bufferedWriter = new BufferedWriter(outputStreamWriter)) {
                bufferedWriter.write(content);
                bufferedWriter.newLine();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final void recordStubVisit(final AnalysisNode n) {
        // Only stub nodes are counted; the type list keeps each parent type once, at its first
        // visit.
        if (n instanceof StubNode) {
            stubHeat.merge(n.getId(), 1, Integer::sum);
            ARType t = ((StubNode) n).getParent();
            if (!visitedTypeSet.contains(t)) {
                visitedTypeSet.add(t);
                visitedTypes.add(t);
            }
        }
    }

    /**
     * Every call appends to the files again, so calling it twice writes the statistics twice.
     */
    public final void dumpAll() {
        writeTransitions();
        writeStatistics();
        this.sortTransitionsByCount();
        dumpIfRequested();
    }

    private void sortTransitionsByCount() {
        List<Map.Entry<InvocationTypeKey, Collection<AnalysisState>>> invocationsByCallCountDescending = transitionsByKey.asMap().entrySet().stream()
                .sorted(Comparator.comparingInt(kvp -> kvp.getValue().size()))
                .collect(Collectors.toList());
        Lists.reverse(invocationsByCallCountDescending);
    }

    private void writeStatistics() {

        StringBuilder stats = new StringBuilder();
        stats.append("Iteration counter: ").append(iterationCounter)
                .append("\nNumber of types encountered during analysis: ").append(encounteredTypeIds.size());

        stats.append("\n--------------------------------------------------------------------");
        stats.append("\nStub nodes heat map:");

        // Ascending order puts the most visited stubs last; each id came from recordStubVisit, so
        // the lookup and cast give back a stub.
        List<Map.Entry<Integer, Integer>> sortedStubHeatList = stubHeat.entrySet()
                .stream()
                .sorted(Comparator.comparingInt(Map.Entry::getValue))
                .collect(Collectors.toList());

        for (Map.Entry<Integer, Integer> integerEntry : sortedStubHeatList) {
            ARType type = ((StubNode) AnalysisNode.get(integerEntry.getKey())).getParent();
            stats.append("\n")
                    .append(integerEntry.getValue()).append("\t\t\t")
                    .append(type.getName()).append("\t\t\t")
                    .append(type.getFullyQualifiedName()).append("\t\t\t")
                    .append(type.getFilepath());
        }

        stats.append("\n--------------------------------------------------------------------");
        stats.append("\nVisited types (ordered by first appearance)\n");

        for (final ARType type : visitedTypes) {
            stats.append(type.getFullyQualifiedName()).append("\t\t\t").append(type.getFilepath()).append("\n");
        }

        stats.append("\n--------------------------------------------------------------------");
        stats.append("\nInvolved files (ordered by first appearance):\n");

        // distinct keeps the first occurrence, so files follow the order their first type was
        // visited.
        final List<String> involvedFiles = visitedTypes.stream().map(AbstractRepresentationNode::getFilepath).distinct().collect(Collectors.toList());
        for (final String filepath : involvedFiles) {
            stats.append(filepath).append("\n");
        }

        stats.append("\n--------------------------------------------------------------------");
        appendToFile(stats.toString(), statisticsFile);
    }

    public final String stateName(final AnalysisState state) {
        registerState(state);
        return stateNames.get(state);
    }

    private void dumpIfRequested() {
        if (dumpStateMap) {
            writeStateMap();
        }
    }

    public final void logCallStack(final Stack<Pair<Integer, AnalysisState>> callStack) {
        // Depth is recorded even when nothing is written, so transition lines stay indented to the
        // stack size.
        this.stackDepth = callStack.size();
        if (debugEnabled && callStack.size() > 0) {
            StringBuilder sb = new StringBuilder();
            sb.append(String.format("[%d]", iterationCounter));

            for (Pair<Integer, AnalysisState> entry : callStack) {
                sb.append(String.format("[N-%d, %s] -> ", entry.first, stateName(entry.second)));
            }

            // For iteration 7 and a stack holding (3, S-0) at the bottom and (5, S-1) on top, the
            // loop builds [7][N-3, S-0] -> [N-5, S-1] -> and this delete removes the last arrow's
            // space, dash and greater-than, leaving one trailing space.
            sb.delete(sb.length() - 4, sb.length() - 1);
            SolverDebugLogger.appendToFile(sb.toString(), callStackFile);
        }
    }

    /**
     * transitionLog is not cleared after writing, so a second call writes the same text again.
     */
    public final void writeTransitions() {
        if (transitionLog == null || transitionLog.isEmpty()) {
            return;
        }
        appendToFile(transitionLog, transitionsFile);
    }

    public final void logTransition(final String transition) {
        // Setting transitionLog to null turns buffering off; each entry is prefixed with a tab.
        if (transitionLog != null) {
            transitionLog += "\t" + transition;
        }
    }

    /**
     * Records one step of the solver: the node's transformer took the state in to the state out.
     */
    public final void logStateTransition(final int workListSize, final AnalysisState in, final AnalysisState out, final AbstractRepresentationNode node) {
        // These counters run on every step, whether or not logTransitions is set.
        iterationCounter++;
        recordStubVisit(node);
        if (node.getParent() != null) {
            encounteredTypeIds.add(node.getParent().getId());
        }
        if (logTransitions) {
            logTransition(formatTransition(node.getId(), node.toCode(), in, out, workListSize) + System.lineSeparator());
        }
    }

    /**
     * Example: with stack depth 2, iteration 12 and node 345 the line begins --[12] then Node[
     * 345]; state names are right-aligned to six characters, so S-0 becomes three spaces then S-0,
     * and a work list of 4 prints as WL-Size[ 4].
     */
    public final String formatTransition(final int nodeId, final String nodeText, final AnalysisState initialState, final AnalysisState resultState, final int workListSize) {
        registerState(initialState);
        registerState(resultState);
        String prefix = String.join("", Collections.nCopies(stackDepth, "-"));
        return String.format("%s[%d]\tNode[%6d]\t%6s --> %6s\tWL-Size[%2d]\t%s", prefix, iterationCounter, nodeId, stateNames.get(initialState), stateNames.get(resultState), workListSize, nodeText);
    }

    private void registerState(final AnalysisState state) {
        if (!stateNames.containsKey(state)) {
            stateNames.put(state, "S-" + stateNames.size());
        }
    }

    private void writeStateMap() {
        final String content = buildStateMapJson();
        appendToFile(content, stateMapFile);
    }

    /**
     * Builds one JSON object keyed by state name, such as {"S-0":...,"S-1":null}; entries follow
     * HashMap order rather than numbering, the last comma is dropped, and no states gives {}.
     */
    private String buildStateMapJson() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        for (Map.Entry<AnalysisState, String> kvp : stateNames.entrySet()) {
            sb.append("\"");
            sb.append(kvp.getValue());
            sb.append("\":");
            sb.append(stateToJson(kvp.getKey()));
            sb.append(",");
        }
        if (!stateNames.isEmpty()) {
            sb.deleteCharAt(sb.length() - 1);
        }
        sb.append("}");
        return sb.toString();
    }

    @SuppressWarnings("all")
    private static String stateToJson(final AnalysisState state) {

        if (state instanceof TypeAnalysisState) {
            return ((TypeAnalysisState) state).toJsonString();
        }

        // Non-type states have no JSON of their own and are written as null.
        return "null";
    }
}
