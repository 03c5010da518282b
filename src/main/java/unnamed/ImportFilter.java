package unnamed;

import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARInvocation;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.Import;
import org.lorlerix.analysis.types.analysis.TypeAnalysisState;

/**
 * The filter of a type analysis: which invocations it follows into their target, which imports
 * it follows (or loads at once), and which files it takes.
 */
public interface ImportFilter {

    /**
     * False keeps the analysis from following the invocation into its target.
     */
    boolean allowsInvocation(TypeAnalysisState context, ARType type, ARInvocation methodInvocation);

    /**
     * False keeps the analysis from following the import.
     */
    boolean allowsImport(TypeAnalysisState context, Import imp);

    /**
     * False leaves the file out of the analysis.
     */
    boolean allowsFile(ARFile file);

    /**
     * Whether the imported file is loaded when the import is met, rather than when it is used.
     */
    boolean allowsImportPath(Import imp);
}
