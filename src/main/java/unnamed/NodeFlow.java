/*
 * Adapts a block solver into the flow function of a single basic block. evaluate solves the block
 * from the right-hand value and copies the result into the left-hand value only when it differs,
 * returning 1 for a change and 0 otherwise.
 */
package unnamed;

/**
 * A flow function for node flows.
 */
final class NodeFlow extends FlowFunction {

  private FlowFunctions owner;
  private final BlockSolver transfer;
  private final BasicBlock node;
 
  NodeFlow(FlowFunctions owner, BlockSolver transfer, BasicBlock node) {
	super();
	this.owner = owner;
	this.transfer = transfer;
    this.node = node;
  }

  public final String toString() {
    return "NODE-FLOW";
  }

  public final int hashCode() {
    // equals is identity, so this hash only spreads instances by their block.
    return 9973 * node.hashCode();
  }

  public final boolean equals(Object other) {
    return  this == other;
  }

  @Override
  public final byte evaluate(AbstractVariable lhs, AbstractVariable rhs) {
	FlowValue x_target = (FlowValue) lhs;
	FlowValue x_source = (FlowValue) rhs;
	FlowValue host = x_target;
	FlowValue newVal = transfer.solveFrom(x_source, node);
	if (newVal.sameAs(host)) {
		return 0;
	} else {
		host.copyFrom(newVal);
		return 1;
	}
  }
}
