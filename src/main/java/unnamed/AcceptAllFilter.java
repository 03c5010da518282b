/*
 * Implements ImportFilter so that every check passes: each of the four methods returns true
 * without reading its arguments, so no invocation, import, file or import path is ever filtered
 * out.
 */
package unnamed;

import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARInvocation;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.Import;
import org.lorlerix.analysis.types.analysis.TypeAnalysisState;

/**
 * A filter that accepts all method invocations, imports and files.
 */
public final class AcceptAllFilter implements ImportFilter
{

	@Override
	public final boolean allowsInvocation(TypeAnalysisState context, ARType type, ARInvocation methodInvocation)
	{
		// The analysis state, type and invocation are never read, so null arguments are accepted
		// as well.
		return true;
	}

	@Override
	public final boolean allowsImport(TypeAnalysisState context, Import imp)
	{
		return true;
	}
	
	@Override
	public final boolean allowsFile(ARFile file)
	{
		return true;
	}
	
	@Override
	public final boolean allowsImportPath(Import imp)
	{
		return true;
	}
}
