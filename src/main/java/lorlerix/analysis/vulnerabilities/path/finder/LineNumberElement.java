package lorlerix.analysis.vulnerabilities.path.finder;

import java.io.File;
import java.util.Set;

/**
 * The functions of a JavaScript file that a path starts or ends in: those of the given elements
 * ("dir/file.js:function") and those that start within the lines (none when both are 0).
 */
public class LineNumberElement {

    private final String rootDir;
    private final String fileName;
    private final Set<String> elements;
    private final int startLine;
    private final int endLine;

    public LineNumberElement(File rootDir, File file, Set<String> elements, int startLine, int endLine) {
        this.rootDir = rootDir.getPath();
        this.fileName = file.getPath();
        this.elements = elements;
        this.startLine = startLine;
        this.endLine = endLine;
    }

    public File getRootDir() {
        return new File(rootDir);
    }

    public String getFileName() {
        return fileName;
    }

    public Set<String> getElements() {
        return elements;
    }

    public int getStartLine() {
        return startLine;
    }

    public int getEndLine() {
        return endLine;
    }
}
