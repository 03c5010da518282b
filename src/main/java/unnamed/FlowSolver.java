package unnamed;

public abstract class FlowSolver {

  /**
   * the wrapped control flow graph.
   */
  protected final ControlFlowGraph graph;

  /**
   * Create the fixed point solver
   * 
   * @param graph the control flow graph
   */
  protected FlowSolver(ControlFlowGraph graph) {
    if (graph == null) {
      throw new IllegalArgumentException("G is null");
    }
    this.graph = graph;
  }
  

  /**
   * The main solver: propagate the flow until no more change.
   * after call to solver, the resulting values can be accessed using field "nodeValues"
   * 
   * @return the result of solving the node values
   */
  public final boolean solve() {
    try {
      // A SolverException is wrapped in an unchecked exception, so callers don't have to declare
      // it.
      return nodeValues.runSolver((ProgressMonitor)null);
    } catch (SolverException e) {
      throw new SolverRuntimeException(e);
    }
  }
  
  /**
   * store here the solving values/result
   */
  public DataflowSystem<BasicBlock, FlowValue> nodeValues;

  /**
   * hook for sub-classes; does nothing by default
   */
  protected void onSolved() {
    
  }
  
  /**
   * General process to compute the new down value(s) at the given node (aka source) using the incoming nodes (aka targets). 
   * For each slot, the up values of the targets are collected in a vector V:
   * <pre>
   * 
   * V[IN0] = up value of first target
   * V[IN1] = up value of second target
   * ...
   * V[IN(m-1)] = up value of last target
   * </pre>
   * <ul>
   * <b>The algorithm is:</b><br>
   * <li> apply M to V: newvalue := M(V).<br>
   * <li> compare newvalue to the old down value of @p source.
   * <li> if different then update the down value of @p source with newvalue.
   * </ul>
   * 
   * this is a default implementation usable only when M (aka mstar) is the same function over all nodes.
   * 
   * @param source the current node for which values is to be updated.
   * @param targets the values comming from the targets nodes.
   * @param side tag for M: backward or forward.
   * @param M the user defined function.
   * @return true if the down value of @p source changed, false otherwise.
   */
  static boolean updateFlags(AbstractVariable source, AbstractVariable[] targets, BasicBlock side, MeetFunction M) {
	  boolean changed = false;
	  FlowValue dhost = (FlowValue) source;
	  AbstractVariable[] theTargets = targets;
	  // The size is taken from the first target that has down values; it stays -1 when none do,
	  // and then no slot is updated.
	  int size = -1;
	  if (((FlowValue)theTargets[0]).down == null) {
		  for (int i = 1; i < theTargets.length; ++i) {
			  FlowValue t = (FlowValue) theTargets[i];
			  if (t.down != null) {
				  size = t.down.length;
				  break;
			  }
		  }
	  } else {
		  size = ((FlowValue)theTargets[0]).down.length;		  
	  }
	  if (size >= 0) {
		  // The down array only grows, so slots beyond size keep their old values.
		  if ((dhost.down == null) || (dhost.down.length < size)) {
			  dhost.allocateDown(size);
		  }
	  }
	  for (int slot = 0; slot < size; ++slot) {
		int[] values = new int[targets.length];
		for (int i = 0; i < targets.length; ++i) {
			values[i] = ((FlowValue)targets[i]).getUp(slot);
		}
		int newval = M.meetDown(slot, values, side);
		// -1 means unset. An unset slot only counts as changed when M gives a real value.
		if (dhost.down[slot] == -1) {			  
			if (newval != -1) {
				changed = true;
				dhost.down[slot] = newval;
			}
		} else if (newval != dhost.down[slot]) {
			changed = true;
			dhost.down[slot] = newval;
		}
	  }
	  return changed;
  }

  /**
   * Updates the up values of @p source from the up values of the targets, then its down values.
   * A missing or zero up value of a target counts as -1.
   * 
   * @return true if any up or down value of @p source changed.
   */
  static boolean updateUpAndDownFlags(AbstractVariable source, AbstractVariable[] targets, BasicBlock side, MeetFunction M) {
	  boolean changed = false;
	  FlowValue dhost = (FlowValue) source;
	  FlowValue first = (FlowValue) targets[0];
	  int size = -1;
	  if (first.up == null) {
		  for (int i = 1; i < targets.length; ++i) {
			  FlowValue t = (FlowValue) targets[i];
			  if (t.up != null) {
				  size = t.upSize;
				  break;
			  }
		  }
	  } else {
		  size = first.upSize;
	  }
	  // Allocating or growing the up array always counts as a change.
	  if (size >= 0 && ((dhost.up == null) || (dhost.up.length < size))) {
		  dhost.allocateUp(size);
		  dhost.upSize = size;
		  changed = true;
	  }
	  for (int slot = 0; slot < size; ++slot) {
		int[] values = new int[targets.length];
		for (int i = 0; i < values.length; ++i) {
			FlowValue t = (FlowValue) targets[i];
			if (t.up != null && t.up.length >= slot + 1) {
				values[i] = t.up[slot];
				// Zero is treated the same as unset (-1) before the meet.
				if (values[i] == 0) {
					values[i] = -1;
				}
			} else {
				values[i] = -1;
			}
		}
		int newval = M.meetUp(slot, values, side);
		if (dhost.up[slot] == -1) {
			if (newval != -1) {
				changed = true;
				dhost.up[slot] = newval;
			}
		} else if (newval != dhost.up[slot]) {
			changed = true;
			dhost.up[slot] = newval;
		}
	  }
	  // A non-short-circuit |, so the down update always runs.
	  return changed | updateFlags(source, targets, side, M);
  }

  /**
   * Sets the first up value of @p source from M, then updates its down values.
   * 
   * @return true if the up or a down value of @p source changed.
   */
  static boolean updateEntryAndDownFlags(AbstractVariable source, AbstractVariable[] targets, BasicBlock side, MeetFunction M) {
	  boolean changed = false;
	  FlowValue dhost = (FlowValue) source;
	  // The entry block holds one up slot, filled from M's initial value.
	  if (dhost.up == null) {
		  dhost.allocateUp(1);
		  dhost.upSize = 1;
	  }
	  int newval = M.initialUp(side);
	  if (dhost.up[0] == -1) {
		  if (newval != -1) {
			  changed = true;
			  dhost.up[0] = newval;
		  }
	  } else if (newval != dhost.up[0]) {
		  changed = true;
		  dhost.up[0] = newval;
	  }
	  return changed | updateFlags(source, targets, side, M);
  }
  
}
