/*
 * Adapts a block solver into the flow function of one edge between a source block and a target
 * block. evaluate solves from the right-hand value over that edge and writes the result into the
 * left-hand value.
 */
package unnamed;

/**
 * A flow function for edge flows.
 */
final class EdgeFlow extends FlowFunction {

  private FlowFunctions owner;
  private final BlockSolver transfer;
  private final BasicBlock source;
  private final BasicBlock target;
 
  EdgeFlow(FlowFunctions owner, BlockSolver transfer, BasicBlock source, BasicBlock target) {
	super();
	this.owner = owner;
	this.transfer = transfer;
    this.source = source;
    this.target = target;
  }

  public final String toString() {
    return "EDGE-FLOW";
  }

  public final int hashCode() {
    // XOR is symmetric, so the edge from A to B and the edge from B to A hash alike; equals is
    // identity, so this hash only affects bucketing.
    return 9973 * (source.hashCode() ^ target.hashCode());
  }

  public final boolean equals(Object other) {
    return this == other;
  }

  @Override
  public final byte evaluate(AbstractVariable lhs, AbstractVariable rhs) {
	FlowValue x_target = (FlowValue) lhs;
	FlowValue x_source = (FlowValue) rhs;
	FlowValue host = x_target;
	FlowValue newVal = transfer.solveFrom(x_source, source, target);
	// Returns 1 only after the host has been overwritten with a different result, so the caller
	// learns whether the left-hand value changed.
	if (newVal.sameAs(host)) {
		return 0;
	} else {
		host.copyFrom(newVal);
		return 1;
	}
  }
}
