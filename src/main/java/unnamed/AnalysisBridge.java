/*
 * Declares the hooks a language front end supplies to the analysis: loading files into AR nodes,
 * finding types, analyzing methods, resolving invocations into parameter bindings, checking
 * applicability, filtering imports, joining states and resetting. Subclasses must implement each
 * of them except getDefaultTypes.
 */
package unnamed;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.lorlerix.analysis.AnalysisNode;
import org.lorlerix.analysis.AnalysisState;
import org.lorlerix.analysis.Transformer;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARInvocation;
import org.lorlerix.analysis.ar.nodes.ARMethod;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.MethodInvocation;
import org.lorlerix.analysis.types.analysis.TypeAnalysisState;

public abstract class AnalysisBridge {
	
	public abstract AnalysisState getAnalysisState();
	
	public abstract Transformer getTransformer(AnalysisNode root);
	
	public abstract void analyzeMethod(AnalysisState state, ARMethod method);
	
	public abstract ARFile loadFile(String filePath);
	
	public abstract ARType findType(String packageName, String typeName);
	
	public abstract List<ParameterBinding> resolveInvocation(ARMethod caller, MethodInvocation invocation, List<Set<ARType>> paramTypes);
	
	/**
	 * Returns an immutable empty set for any type, null included, so callers must copy it before
	 * adding; subclasses override it to supply types.
	 */
	public Set<ARType> getDefaultTypes(ARType type) {
		return Collections.emptySet();
	}
	
	public abstract void reset();
	
	public abstract boolean isApplicable(TypeAnalysisState typeState, ARInvocation invocation, ARType type);
	
	public abstract ImportFilter getImportFilter();
	
	public abstract AnalysisState joinState(ARType type, AnalysisState other);
}
