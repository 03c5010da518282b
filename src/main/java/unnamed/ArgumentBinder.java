package unnamed;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.lorlerix.analysis.ar.nodes.ARMethod;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.MethodInvocation;
import org.lorlerix.analysis.ar.nodes.UnpackArgument;

/**
 * ArgumentBinder binds the arguments passed to a method invocation to the parameters
 * of the method definition.
 */
public abstract class ArgumentBinder
{
	/**
	 * Starting point for argument binding between an invocation's method and invocation arguments.
	 * 
	 * @param calledMethod				the invoked method definition
	 * @param invocation				the invocation being resolved
	 * @param argumentData				the list of resolved data registered to each of the invocation's arguments
	 * @return a list of parameter bindings for the invocation and the given method definition
	 */
	public final List<ParameterBinding> bindArguments(ARMethod calledMethod, MethodInvocation invocation,
													  List<Set<ARType>> argumentData)
	{
		// With an unpack argument, positions cannot be matched. Every parameter then receives the
		// union of all argument targets.
		if (hasUnpackArgument(invocation))
		{
			// consolidate all possible (e.g. reachable, resolvable) node targets for any of the arguments
			Set<ARType> allTargets = argumentData.stream().reduce(Sets.newHashSet(), Sets::union);

			// bind all arguments' mappings to all parameters
			List<ParameterBinding> result = calledMethod.getParameters()
											.stream()
											.map(parameter -> new ParameterBinding(calledMethod, parameter, allTargets))
											.collect(Collectors.toList());
			// The explicit type argument makes this a one-element list holding the whole union,
			// not a list of its elements.
			result.addAll(bindPositional(Lists.<Set<ARType>>newArrayList(allTargets), calledMethod, invocation));
			// one entry per named parameter, each holding all targets
			List<Set<ARType>> remainingTargets = new LinkedList<>();
			remainingTargets.add(allTargets);
			// Builds max(1, named count) copies of the union. For example, 3 named parameters give
			// 3 entries, and 0 give 1.
			for (int pos = 1; pos < invocation.getNamedParameters().size(); pos++)
			{
				remainingTargets.add(allTargets);
			}
			result.addAll(bindRemaining(remainingTargets, calledMethod, invocation));
			return result;
		}
		
		// Named arguments are assumed to sit last in argumentData. For example, 5 arguments, 2
		// named and a method with 2 parameters give namedParamsIndex 3 and paramsEndIndex 2.
		int namedParamsIndex = argumentData.size() - invocation.getNamedParameters().size();
		int paramsEndIndex = Math.min(namedParamsIndex, calledMethod.getParameters().size());

		List<Set<ARType>> positionalTypes = argumentData.subList(0, paramsEndIndex); // indices before parameters are positional parameters
		// Positional arguments beyond the declared parameter count, which is index 2 in the
		// example. The range is empty when the method has enough parameters.
		List<Set<ARType>> namedTypes = argumentData.subList(paramsEndIndex, namedParamsIndex);
		// The trailing named arguments, indices 3 and 4 in the example. A named count larger than
		// argumentData makes namedParamsIndex negative, and subList then throws.
		List<Set<ARType>> remainingTypes = argumentData.subList(namedParamsIndex, argumentData.size());
		
		// first bind positional arguments to the declared parameters by position
		List<ParameterBinding> result = bindPositionalParameters(calledMethod, positionalTypes);

		result.addAll(bindPositional(namedTypes, calledMethod, invocation));
		result.addAll(bindRemaining(remainingTypes, calledMethod, invocation));
		return result;
	}

	/**
	 * Returns whether or not an invocation contains an unpacking argument.
	 * 
	 * @param invocation		the invocation to be checked
	 * @return <code>true</code> if an unpacking argument is present among invocation's arguments, <code>false</code> otherwise
	 */
	static boolean hasUnpackArgument(MethodInvocation invocation)
	{
		return invocation.getArguments().stream().anyMatch(n -> n instanceof UnpackArgument);
	}

	/**
	 * Concrete binder implementations must provide their implementation of binding the positional
	 * arguments that are not bound to the method's declared parameters.
	 *
	 * @param parameterTypes  a list of argument type sets to be consumed
	 * @param calledMethod    the invoked method
	 * @param invocation      source invocation for resolving argument to parameter bindings
	 * @return a list of parameter bindings
	 */
	protected abstract List<ParameterBinding> bindPositional(List<Set<ARType>> parameterTypes,
															 ARMethod calledMethod,
															 MethodInvocation invocation);

	/**
	 * Concrete binders must provide an implementation for binding the arguments passed for the
	 * invocation's named parameters.
	 *
	 * @param parameterTypes  a list of type sets representing a set of argument nodes
	 * @param calledMethod    the invoked method
	 * @param invocation      source invocation for resolving named parameters
	 * @return a list of parameter bindings
	 */
	protected abstract List<ParameterBinding> bindRemaining(List<Set<ARType>> parameterTypes,
															ARMethod calledMethod,
															MethodInvocation invocation);


	/**
	 * Binds each argument to the method parameter at the same position.
	 *
	 * @param calledMethod		the invoked method
	 * @param parameterTypes	a list of type sets representing the set of nodes for each argument
	 * @return a list of parameter bindings
	 */
	private static List<ParameterBinding> bindPositionalParameters(ARMethod calledMethod, List<Set<ARType>> parameterTypes)
	{
		List<ParameterBinding> result = new ArrayList<>();

		for (int index = 0; index < parameterTypes.size(); index++)
		{
			Set<ARType> paramTypes = parameterTypes.get(index);
			// Index is below paramsEndIndex, which never exceeds the parameter count, so this
			// lookup stays in range.
			String parameterName = calledMethod.getParameters().get(index);
			
			result.add(new ParameterBinding(calledMethod, parameterName, paramTypes));
		}

		return result;
	}
}
