/*
 * Supplies an ArgumentBinder whose two extension points bind nothing, so bindArguments returns
 * only the bindings its base class builds itself.
 */
package unnamed;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.lorlerix.analysis.ar.nodes.ARMethod;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.MethodInvocation;

/**
 * A null argument binder that does not bind anything.
 */
public final class EmptyArgumentBinder extends ArgumentBinder {
	@Override
	protected List<ParameterBinding> bindPositional(List<Set<ARType>> argumentTargets, ARMethod calledMethod,
			MethodInvocation invocation) {
		// The immutable empty list is only handed to addAll by the base class, so it is never
		// modified.
		return Collections.emptyList();
	}

	@Override
	protected List<ParameterBinding> bindRemaining(List<Set<ARType>> argumentTargets, ARMethod calledMethod,
												   MethodInvocation invocation) {
		return Collections.emptyList();
	}
}
