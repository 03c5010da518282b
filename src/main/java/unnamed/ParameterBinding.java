package unnamed;

import java.util.Set;

import org.lorlerix.analysis.ar.nodes.ARType;

/**
 * A binding representing an association between a parameter of a (called) method
 * and an argument of a method invocation to this method.
 */
public final class ParameterBinding
{
	/** 
	 * The method of whose parameter and argument a binding is created. 
	 * This should be a method invocation's calledMethod component.
	 */
	public final ARType type;

	/** The name of the method's parameter. */
	public final String parameterName;

	/** The set of nodes that can be used for resolving the parameter's type. */
	public final Set<ARType> types;

	/**
	 * Creates a parameter binding for the given method and parameter, with the given set of argument nodes.
	 * 
	 * @param type			the method invoked at this binding
	 * @param parameterName	the name of the parameter
	 * @param types			the set of nodes to be used while resolving the parameter's type
	 */
	public ParameterBinding(ARType type, String parameterName, Set<ARType> types)
	{
		// Fields are final, but the set is stored as passed, so later changes by the caller are
		// visible through the binding. The type is normally the called ARMethod.
		this.type = type;
		this.parameterName = parameterName;
		this.types = types;
	}
}
