package org.lorlerix.analysis.ar.nodes;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A source file (or, for .NET, an assembly): the root of an AR tree. JSON label FILE.
 */
public class ARFile extends ARType {

    protected String filepath;
    /**
     * For C: the symbols that the file's object uses but does not define, and those it defines.
     */
    private transient Set<String> externalMethodsUsedByFile = new HashSet<>();
    private transient Set<String> methodsDeclaredByFile = new HashSet<>();

    /**
     * Leaves filepath and declarations unset.
     */
    public ARFile() {
    }

    public ARFile(String filepath, List<ARType> declarations) {
        this.filepath = filepath;
        // The list is kept as given.
        this.declarations = declarations;
    }

    @Override
    public <T, R> T accept(ARVisitor<T, R> visitor, R param) {
        return visitor.visit(this, param);
    }

    @Override
    public String getFilepath() {
        return filepath;
    }

    /**
     * Live sets, starting empty and filled by callers. They are transient, so not written with the
     * file.
     */
    public Set<String> getExternalMethodsUsedByFile() {
        return externalMethodsUsedByFile;
    }

    public Set<String> getMethodsDeclaredByFile() {
        return methodsDeclaredByFile;
    }
}
