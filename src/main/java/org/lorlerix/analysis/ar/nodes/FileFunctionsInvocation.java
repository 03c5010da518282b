package org.lorlerix.analysis.ar.nodes;

import java.util.ArrayList;

/**
 * The invocation that ends a file's graph: it calls the file's functions through an identifier
 * that the file declares.
 */
public class FileFunctionsInvocation extends MethodInvocation {

    static final String FUNCTIONS = "__file_functions__";

    private FileFunctionsInvocation(Identifier identifier) {
        // Takes no arguments; the file's functions are reached through the identifier alone.
        super(identifier, new ArrayList<>());
    }

    public static FileFunctionsInvocation createFileFunctionsInvocationWithIdentifier(ARFile file) {
        Identifier identifier = new Identifier(FUNCTIONS);
        // Both the identifier and the invocation get the file as parent, so getARFile works from
        // either.
        identifier.setParent(file);
        FileFunctionsInvocation invocation = new FileFunctionsInvocation(identifier);
        invocation.setParent(file);
        return invocation;
    }

    public Identifier getIdentifier() {
        // The target is the identifier passed in at construction.
        return (Identifier) getTarget();
    }
}
