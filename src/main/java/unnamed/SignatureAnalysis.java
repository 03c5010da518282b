package unnamed;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.lorlerix.agent.via.api.InvocationType;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARInvocation;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.AbstractRepresentationNode;

import lorlerix.analysis.utils.LoggerQueueSingleton;
import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerableElement;
import lorlerix.via.api.vulnerability.mapping.VulnerableElement;
import lorlerix.via.api.vulnerability.update.AnalysisCodeInvocation;
import lorlerix.via.api.vulnerability.update.AnalysisVulnerabilityTrace;
import lorlerix.via.api.vulnerability.update.AnalysisVulnerableElement;
import lorlerix.via.api.vulnerability.update.GlobalVulnerabilityAnalysisResult;

/**
 * The analysis of a library's vulnerable elements by the types that declare them (their
 * signatures) in a language's representation: it finds each element's types, keeps the rough
 * analysis to the files through which the entry file imports them, solves the types from the
 * entry and gives, for each type that the entry reaches, the shortest trace of calls from the
 * entry to it. The languages say how an element names its types and where they are.
 */
public abstract class SignatureAnalysis {

    /**
     * The application's folder (of .NET, its assembly): the types declared under it are the
     * application's.
     */
    protected String baseDir;
    protected Function<ARType, String> pathMapper = AbstractRepresentationNode::getFilepath;
    /**
     * The file of each type (or module) by its name, as the imports file gives them.
     */
    protected Map<String, String> typeNames = new HashMap<>();
    protected final LoggerQueueSingleton logger = LoggerQueueSingleton.getInstance();
    /**
     * The entry file of the element being analysed.
     */
    protected String filePath;
    /**
     * The parser's folder and the file of the modules it resolves imports through, where the
     * language's parser needs them.
     */
    File parserDir;
    String importsFile;

    protected abstract RoughAnalysis createRoughAnalysis(Set<String> classSet, Consumer<String> errorHandler);

    /**
     * The file in which the rough analysis loads the type of the signature (the entry's).
     */
    protected abstract String lookupTypeName(String signature, File baseDir);

    /**
     * The types of the parsed file that the element's type name stands for.
     */
    protected abstract Set<ARType> collectTypeMembers(ARFile parsedFile, String typeName);

    protected abstract ElementReference toElementReference(VulnerableElement element);

    /**
     * Whether the type is declared in the file, or under the folder.
     */
    protected abstract boolean isInFile(ARType dec, File path);

    /**
     * The library's elements as the entry's file reaches them (with their traces) or not; true
     * when one is reached. An element is the type in its file, or those of its members that it
     * names; elements whose type cannot be found are left out.
     */
    public Pair<GlobalVulnerabilityAnalysisResult, Boolean> analyzeElement(AnalysisLibVulnerableElement library, int size, float current,
                                                                          String entry) {
        // The count is zero-based, so current 0 of size 5 logs "1 of 5".
        logger.log(String.format("analysing %s (%d of %d) from %s", library.getVulnerability(), (int) current + 1, size, entry));
        // The same set is given to the rough analysis and is filled only after findImporters, so
        // whatever holds it sees the importers by the time solve runs.
        Set<String> classSet = new HashSet<>();
        RoughAnalysis rough = createRoughAnalysis(classSet, message -> logger.log(library.getVulnerability() + ": " + message));
        filePath = lookupTypeName(entry, new File(baseDir));
        // Loaded before the elements, so the entry is the first file findType searches. A parse
        // failure here ends the element's analysis with InvalidInputException.
        ARFile entryFile = rough.loadFile(filePath);
        Map<VulnerableElement, Set<ARType>> elementTypes = new LinkedHashMap<>();
        for (VulnerableElement element : library.getElements()) {
            ElementReference reference = toElementReference(element);
            // Elements without a path get no entry at all, so they are missing from the result.
            if (reference.path != null) {
                // A null or empty element name keeps every type of the file's type name. Otherwise
                // only types with that exact name are kept.
                elementTypes.put(element, collectTypeMembers(rough.loadFile(reference.path), reference.innerPath).stream()
                        .filter(type -> reference.elementName == null || reference.elementName.isEmpty() || type.getName().equals(reference.elementName))
                        .collect(Collectors.toSet()));
            }
        }
        classSet.addAll(rough.findImporters(entryFile, elementTypes.values().stream().flatMap(Set::stream).map(pathMapper).collect(Collectors.toSet())));
        // If the entry imports none of the elements' files, nothing is solved.
        if (!classSet.isEmpty()) {
            rough.solve(entryFile);
        }
        GlobalVulnerabilityAnalysisResult result = new GlobalVulnerabilityAnalysisResult();
        boolean found = false;
        for (Map.Entry<VulnerableElement, Set<ARType>> element : elementTypes.entrySet()) {
            AnalysisVulnerableElement analysed = new AnalysisVulnerableElement(element.getKey().getElement());
            for (ARType type : element.getValue()) {
                List<ARInvocation> calls = findCalls(entryFile, type);
                if (calls != null) {
                    analysed.getVulnerableTraces().add(trace(library.getVulnerability(), calls, type));
                }
            }
            // found is true as soon as any element has at least one trace.
            found |= !analysed.getVulnerableTraces().isEmpty();
            // Every element with a path is reported, even when it has no trace.
            result.add(library.getSha1(), analysed);
        }
        return new Pair<>(result, found);
    }

    /**
     * The invocations by which the entry file reaches the type, the fewest (of as many, those of
     * the first calls): null if it does not.
     */
    private static List<ARInvocation> findCalls(ARFile entry, ARType type) {
        // Maps each caller found to the invocation and the callee it leads to, one step closer to
        // the type.
        Map<ARType, Pair<ARInvocation, ARType>> callOf = new HashMap<>();
        // A breadth-first walk backwards along callers, starting at the type, so the first time
        // the entry is met the path has the fewest calls.
        Deque<ARType> pending = new ArrayDeque<>(Collections.singleton(type));
        Set<ARType> seen = new HashSet<>(pending);
        while (!pending.isEmpty()) {
            ARType callee = pending.poll();
            // If the type is the entry itself, the loop below runs zero times and the list is
            // empty.
            if (callee.equals(entry)) {
                List<ARInvocation> calls = new LinkedList<>();
                // Follows callOf from the entry forward, one invocation per step, until the type
                // is reached.
                for (ARType caller = entry; !caller.equals(type); caller = callOf.get(caller).second) {
                    calls.add(callOf.get(caller).first);
                }
                return calls;
            }
            // Callers are visited by ascending invocation id, so among equally short paths the
            // lowest ids win.
            for (ARInvocation invocation : callee.getEntry().getCallers().stream().sorted(Comparator.comparingInt(ARInvocation::getId))
                    .collect(Collectors.toList())) {
                ARType caller = invocation.getParent();
                // Invocations without a parent, and callers already seen, are skipped, which ends
                // cycles.
                if (caller != null && seen.add(caller)) {
                    callOf.put(caller, new Pair<>(invocation, callee));
                    pending.add(caller);
                }
            }
        }
        return null;
    }

    private AnalysisVulnerabilityTrace trace(String vulnerability, List<ARInvocation> calls, ARType type) {
        AnalysisVulnerabilityTrace trace = new AnalysisVulnerabilityTrace(vulnerability);
        for (ARInvocation call : calls) {
            trace.add(step(call.getParent(), call));
        }
        // The last step is the type itself, with its own line.
        trace.add(step(type, type));
        return trace;
    }

    /**
     * The type with the line of the node.
     */
    private AnalysisCodeInvocation step(ARType type, AbstractRepresentationNode node) {
        // A type under the base folder is the application's; any other is an extension.
        InvocationType context = isInFile(type, new File(baseDir)) ? InvocationType.APPLICATION : InvocationType.EXTENSION;
        // ':' in the qualified name becomes '.', and a node without a position gets line -1.
        return new AnalysisCodeInvocation(context.toString(), type.getFullyQualifiedName().replace(':', '.'), type.getFilepath(),
                node.getPosition() == null ? -1 : node.getPosition().getLine());
    }
}
