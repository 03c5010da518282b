package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARInvocation;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.Import;
import org.lorlerix.analysis.ar.nodes.LazyARFile;
import org.lorlerix.analysis.types.analysis.TypeAnalysisState;

/** 
 * A filter that accepts only those imports matching the given predicate.
 */
public final class PredicateImportFilter implements ImportFilter
{
	private final Predicate<String> filter; // the predicate
	
	/**
	 * Not final, unlike the predicate, although it is only assigned in the constructor.
	 */
	private Function<ARType, String> filepathMapper; // function mapping a type to the filepath tested by the predicate
	
	/**
	 * Creates an import filter for the given predicate.
	 */
	public PredicateImportFilter(Predicate<String> filter, Function<ARType, String> filepathMapper)
	{
		this.filter = filter;
		this.filepathMapper = filepathMapper;
	}
	
	/**
	 * Returns whether or not the given artifact or any type reachable through its mappings matches the
	 * given predicate.
	 * 
	 * @param context			the analysis context
	 * @param type				the type artifact to be evaluated
	 * @param traversedTypes	the set of types visited in order to avoid cycles
	 * @param predicate			the predicate to be matched against
	 * @return if the object is matched by the predicate
	 */
	private boolean matchesPredicate(TypeAnalysisState context, ARType type, HashSet<ARType> traversedTypes, Predicate<String> predicate)
	{
		// An ARFile is tested by its own path. Every other type is tested by the path that
		// filepathMapper gives it.
		String filepathToCheck;
		if (type instanceof ARFile)
		{
			filepathToCheck = type.getFilepath();
		}
		else
		{
			filepathToCheck = filepathMapper.apply(type);
		}
		
		// A direct match short-circuits, so mappings are only gathered when the type's own path
		// fails.
		if (predicate.test(filepathToCheck))
		{
			return true;
		}
		
		// collect the mappings of the type and of its enclosing parents
		Set<TypeMapping> mappings = new HashSet<>();
		// Mappings of enclosing parents count as well, so a match through an outer scope also
		// accepts this type.
		while (type != null)
		{
			mappings.addAll(context.getMappings(type));
			
			// stop climbing at the file level
			if (type instanceof LazyARFile)
			{
				break;
			}
			
			type = type.getParent();
		}
		
		for (TypeMapping mapping : mappings)
		{
			for (ARType targetNode : mapping.getTargets())
			{
				// The visited set is shared by the whole recursion, so each target is explored at
				// most once and mapping cycles terminate. The starting type itself is never added,
				// so it can be reached once more as a target.
				if (!traversedTypes.contains(targetNode))
				{
					traversedTypes.add(targetNode);
					if (matchesPredicate(context, targetNode, traversedTypes, predicate))
					{
						return true;
					}
				}
			}
		}
		
		// no condition matched, therefore the current method invocation/import chain does not match the predicate
		return false;
	}
	
	@Override
	public final boolean allowsInvocation(TypeAnalysisState context, ARType type, ARInvocation methodInvocation)
	{
		// Accepted if the type's mapped path passes, or if any data flowing into the invocation
		// reaches a passing path.
		return filter.test(filepathMapper.apply(type)) || anyInDataPortMatches(context, methodInvocation, filter);
	}

	@Override
	public final boolean allowsImport(TypeAnalysisState context, Import imp)	
	{
		// Checks the imported path first and falls back to the import's in-data, which implies
		// Import is an ARInvocation.
		return filter.test(imp.getImportedFilepath()) || anyInDataPortMatches(context, imp, filter);
	}

	@Override
	public final boolean allowsFile(ARFile file)
	{
		// Files are judged only by their mapped path, with no traversal of mappings.
		return filter.test(filepathMapper.apply(file));
	}

	@Override
	public final boolean allowsImportPath(Import imp)
	{
		return filter.test(imp.getImportedFilepath());
	}
	
	/**
	 * Verifies whether or not any of the nodes in the input data of the invocation matches the
	 * predicate.
	 * 
	 * @param context			the analysis context
	 * @param invocation		the method invocation to be checked
	 * @param predicate			the predicate that must hold true for at least one element in the
	 * 							the invocation's input data
	 * @return <code>true</code> if an element passes the predicate, <code>false</code> otherwise
	 */
	private boolean anyInDataPortMatches(TypeAnalysisState context, ARInvocation invocation, Predicate<String> predicate)
	{
		// Works on a copy of the in-data ports list. Each data node starts with a fresh visited
		// set, so nodes already explored for one input are explored again for the next.
		return new ArrayList<>(invocation.getInDataPorts())
				.stream()
				.map(inDataPort -> inDataPort.getConnection().getData())
				.collect(Collectors.toList())
				.stream()
				.flatMap(Collection::stream)
				.anyMatch(node ->
						matchesPredicate(context, node, new HashSet<>(), predicate));
	}
}
