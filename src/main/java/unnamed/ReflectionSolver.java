/*
 * Builds a dataflow system over a FlowSolver's graph, creating one FlowValue per node or edge
 * value. The up value created for node 0 is kept as the entry value. initialize seeds the worklist
 * with only the statements using it, so it relies on newValueAt having run for the entry block.
 * reset also triggers the solver's onSolved hook.
 */
package unnamed;

public final class ReflectionSolver extends DataflowSystem {

    private FlowValue entryValue;
    private FlowSolver solver;


    public ReflectionSolver(FlowSolver solver, SolverConfig config) {
        super(config);
        this.solver = solver;
    }

    @Override
    public final void initialize() {
        super.setup(false);

        // queue every statement that uses the entry value
        for(Object entry :
                IterableUtils.toIterable(getEquations().getStatementsUsing(entryValue))) {
            addToWorklist((FlowEquation) entry);
        }
    }

    @Override
    public final void reset() {
      super.reset();
      solver.onSolved();
    }

    @Override
    public final AbstractVariable newNodeValue(Object from, Object to) {
      BasicBlock source = (BasicBlock) from;
      BasicBlock target = (BasicBlock) to;
      assert source != null;
      assert target != null;
      // Edge values are attached to the source block; the target is only checked by assertion.
      return new FlowValue(solver, source);
    }

    @Override
    public final AbstractVariable[] newValueArray(int size) {
        return new FlowValue[size];
    }

    @Override
    public final AbstractVariable newValueAt(Object from, boolean up) {
      BasicBlock source = (BasicBlock) from;
      assert source != null;

      FlowValue x = new FlowValue(solver, source);

      // Only the up value of node 0 becomes the entry value; a later call for that block replaces
      // it.
      if ((up) && (source.equals(solver.graph.getNode(0)))) {
        entryValue = x;
      }
      return x;
    }
}
