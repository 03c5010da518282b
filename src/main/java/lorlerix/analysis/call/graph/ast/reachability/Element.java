package lorlerix.analysis.call.graph.ast.reachability;

/**
 * A function of a JavaScript file, by its name and its lines; the file's own scope has the lines 0.
 */
public class Element {

    public final String name;
    private final Integer startLine;
    private final Integer endLine;

    public Element(String name, Integer startLine, Integer endLine) {
        this.name = name;
        this.startLine = startLine;
        this.endLine = endLine;
    }

    public Integer getStartLine() {
        return startLine;
    }

    public Integer getEndLine() {
        return endLine;
    }
}
