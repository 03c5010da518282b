/*
 * Turns member references, constants, fields and other sources into Value nodes. Member references
 * go through options.resolver, and a null resolution yields no node. Fields and sources go to a
 * NodeBuilder made from the same options and hierarchy.
 */
package unnamed;

/**
 * The NodeCreator half of CallGraphNodeFactory (the points-to nodes of a call graph), which nothing
 * creates; out of the build.
 */
public final class CallGraphNodeCreator implements NodeCreator {
    private final Options options;

    private final FunctionLookup hierarchy;

    private final NodeBuilder nodeBuilder;

    public CallGraphNodeCreator(Options options, FunctionLookup hierarchy) {
        this.options = options;
        this.hierarchy = hierarchy;
        this.nodeBuilder = new NodeBuilder(options, hierarchy);
    }

    @Override
    public final Value createNode(CallGraphNode context, MemberRef memberRef) {
        ResolveOptions resolveOptions = options.resolver.resolve(context, memberRef);
        if (resolveOptions == null) {
            return null;
        } else {
            CallGraphNode targetContext = context;
            // A lambda or method-handle receiver moves the node to the context LambdaResolver
            // finds for it, and the caller's context stays when it finds none.
            if (context.getReceiver() instanceof LambdaValue || context.getReceiver() instanceof MethodHandleValue) {
                CallGraphNode resolved = LambdaResolver.resolve(context.getContext(), context.getReceiver());
                if (resolved != null) {
                    targetContext = resolved;
                }
            }

            // The node can be lazy only when resolution needs the IR and the member's instruction
            // starts from the constant 0; every other case builds a ResolvedValue at once.
            if (resolveOptions.isIrRequired()) {
                CallGraphIR ir = context.getIr();
                int instr = ir.memberIndex.get(memberRef);
                Instruction instruction = (Instruction) ir.instructions[instr];
                int defId = instruction.getValueNumber(0);
                // the member's first operand is the constant 0
                if (ir.constants.isConstant(defId) && ((Integer) ir.constants.getConstant(defId)).intValue() == 0) {
                    return (Value) (this.options.lazy ? new LazyResolvedValue(targetContext, memberRef, resolveOptions) : new ResolvedValue(targetContext, memberRef, resolveOptions));
                }
            }

            return new ResolvedValue(targetContext, memberRef, resolveOptions);
        }
    }

    @Override
    public final Value createNode(CallGraphNode context, MemberRef memberRef, int defId) {
        // This overload needs the resolver to return IndexedResolveOptions, and the value keeps
        // the caller's context and defId as given.
        IndexedResolveOptions resolveOptions = (IndexedResolveOptions) this.options.resolver.resolve(context, memberRef);
        if (resolveOptions == null) {
            return null;
        } else {

            return new IndexedValue(context, memberRef, resolveOptions, defId);
        }
    }

    @Override
    public final <T> Value createNode(TypeDescriptor descriptor, T constant) {

        // With typedNodes the node carries the constant along with its type's node; otherwise only
        // the type node is kept and the constant is dropped.
        return this.options.typedNodes ? new StringValue<>(constant, this.hierarchy.getNode(descriptor)) : new TypeValue(this.hierarchy.getNode(descriptor));

    }

    @Override
    public final Value createNode(CallGraphNode context, FieldRef field, TypeDescriptor value) {
        return this.nodeBuilder.build(context, field, value);
    }

    @Override
    public final Value createNode(Object source, TypeDescriptor type) {


        return this.nodeBuilder.build(source, type);

    }
}
