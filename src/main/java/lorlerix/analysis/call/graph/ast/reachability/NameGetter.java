package lorlerix.analysis.call.graph.ast.reachability;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.LinkedHashSet;
import java.util.Set;

import org.mozilla.javascript.ast.Assignment;
import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.AstRoot;
import org.mozilla.javascript.ast.FunctionNode;
import org.mozilla.javascript.ast.Name;
import org.mozilla.javascript.ast.ObjectProperty;
import org.mozilla.javascript.ast.PropertyGet;
import org.mozilla.javascript.ast.StringLiteral;
import org.mozilla.javascript.ast.VariableInitializer;

import unnamed.CallGraphNodeFactory;

/**
 * Finds the functions of a JavaScript file: by type METHOD those of the name (declared so, or
 * assigned to a variable or property of that name); by type LINE the innermost one that holds the
 * line, else the file's scope. A relative file is taken from the source root (a folder's URI).
 */
public class NameGetter {

    private final String name;
    private final String file;
    private final String type;
    private final String sourceRoot;

    public NameGetter(String name, String file, String type, String sourceRoot) {
        this.name = name;
        this.file = file;
        this.type = type;
        this.sourceRoot = sourceRoot;
    }

    public Set<Element> find() throws IOException {
        File source = new File(file);
        if (!source.isAbsolute() && sourceRoot != null) {
            source = new File(new File(URI.create(sourceRoot)), file);
        }
        if (!source.isFile()) {
            throw new IOException("no JavaScript file " + source);
        }
        AstRoot root = CallGraphNodeFactory.parseJavaScript(source.getPath());
        Set<Element> found = new LinkedHashSet<>();
        Element[] innermost = {new Element(source.getName(), 0, 0)};
        root.visit(node -> {
            if (node instanceof FunctionNode) {
                FunctionNode function = (FunctionNode) node;
                Element element = new Element(nameOf(function), function.getLineno(), function.getEndLineno());
                if ("LINE".equals(type)) {
                    int line = Integer.parseInt(name);
                    if (element.getStartLine() <= line && line <= element.getEndLine()) {
                        innermost[0] = element;
                    }
                } else if (name.equals(element.name)) {
                    found.add(element);
                }
            }
            return true;
        });
        if ("LINE".equals(type)) {
            found.add(innermost[0]);
        }
        return found;
    }

    /**
     * The function's own name, else the name of the variable or property that it is assigned to.
     */
    private static String nameOf(FunctionNode function) {
        if (function.getFunctionName() != null) {
            return function.getFunctionName().getIdentifier();
        }
        AstNode parent = function.getParent();
        AstNode target = parent instanceof Assignment ? ((Assignment) parent).getLeft()
                : parent instanceof VariableInitializer ? ((VariableInitializer) parent).getTarget()
                : parent instanceof ObjectProperty ? ((ObjectProperty) parent).getLeft() : null;
        if (target instanceof PropertyGet) {
            return ((PropertyGet) target).getProperty().getIdentifier();
        }
        if (target instanceof StringLiteral) {
            return ((StringLiteral) target).getValue();
        }
        return target instanceof Name ? ((Name) target).getIdentifier() : target != null ? target.toSource() : "";
    }
}
