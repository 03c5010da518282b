package unnamed;

/**
 * Builds the flow functions for a forward analysis; edge and node flows share the same transfer
 * solver.
 */
public final class FlowFunctions implements FlowFunctionProvider {
  
  private FlowSolver solver;
  private final BlockSolver transfer;
  private final FlowLattice lattice;
  
  /**
   * @param solver
   *          the solver of the control flow.
   */ 
  public FlowFunctions(FlowSolver solver, BlockSolver transfer, FlowLattice lattice) {
	  this.solver = solver;
	  this.transfer = transfer;
	  this.lattice = lattice;
  }
  
  @Override
  public final boolean isForward() {
	  	return true;
  }

    @Override
    public final boolean isEmpty() {
        // Returns whether the transfer solver uses edge flows, not whether anything is empty.
        return transfer.hasEdgeFlows();
    }

    @Override
  public final Lattice<FlowValue> getLattice() {
	return lattice;  
  }

  /**
   * @throws ClassCastException
   *           if from or to is not a basic block.
   * @return an edge flow function from the source block to the target block.
   */
  @Override
  public final FlowFunction newEdgeFlow(Object from, Object to) {
    BasicBlock source = (BasicBlock) from;
    BasicBlock target = (BasicBlock) to;
    // A fresh function for every call; equality is by identity.
    return new EdgeFlow(this, transfer, source, target);
  }

  
  /**
   * @param node
   *          the source basic block.
   * @throws ClassCastException
   *           if from node is not a basic block.
   * @return a node flow function for the node.
   */
  @Override
  public final FlowFunction newNodeFlow(Object node) {
	  BasicBlock n = (BasicBlock) node;
	  return new NodeFlow(this, transfer, n);
  }
}
