/*
 * Applies a per-instruction transfer to the instructions of one basic block. Each solveFrom copies
 * the initial value into the shared field value and builds the instruction flows. It then visits
 * each index from the block's first to its last instruction in order, and returns the mutated
 * value. The visitors work through value, currentNode and startNode during the loop, so two
 * overlapping solves on one instance would overwrite each other's state.
 */
package unnamed;

public abstract class FlowAnalysis implements BlockSolver, AnalysisPass {

    protected FlowVisitor transfer;
    protected StartFlowVisitor initialFlow;
    public final ControlFlowGraph graph;
    public FlowValue value;
    public int currentNode = 0;
    private BasicBlock domain;
    protected BasicBlock startNode;

    protected FlowAnalysis(ControlFlowGraph graph) {
        this.graph = graph;
    }

    public abstract InstructionFlow[] createNodeFlows();

    @Override
    public boolean hasEdgeFlows() {
        return false;
    }
    
    @Override
    public final FlowValue solveFrom(FlowValue initialvalue, BasicBlock currentdomain) {
        // Copying leaves the caller's initial value untouched; the copy is what the visitors
        // change and what is returned.
        this.value = initialvalue.copy();
        this.domain = currentdomain;
        this.startNode = null;
        // The array is indexed by absolute instruction index, so it must reach at least the
        // block's last instruction index.
        InstructionFlow flow[] = createNodeFlows();
        for (int i = this.domain.getFirstInstructionIndex(); i <= this.domain.getLastInstructionIndex(); ++i) {
            currentNode = i;
            InstructionFlow currentf = flow[i];
            currentf.visit(this.transfer);
        }
        return this.value;
    }

    @Override
    public final FlowValue solveFrom(FlowValue initialvalue, BasicBlock currentdomain, BasicBlock startNode) {
        this.value = initialvalue.copy();
        this.domain = currentdomain;
        // Unlike the two-argument form, this records the start block and visits each instruction
        // with initialFlow instead of transfer.
        this.startNode = startNode;
        InstructionFlow flow[] = createNodeFlows();
        for (int i = this.domain.getFirstInstructionIndex(); i <= this.domain.getLastInstructionIndex(); ++i) {
            currentNode = i;
            InstructionFlow currentf = flow[i];
            currentf.visitFromStart(this.initialFlow);
        }
        return this.value;
    }
}
