/*
 * Filters call handling so that only the built-in file-loading callee reaches its own
 * DefaultInvoker, on both the argument-carrying invoke path and the invokeDefault path, which
 * looks the callee up by name.
 */
package unnamed;

/**
 * Handles only loadFile calls. Other callees give null or an empty result.
 */
public final class ManifestWriterCallHandler
implements CallHandlerFactory {
    private final DefaultInvoker delegate = new DefaultInvoker();
    private final NodeCollection lookup;

    public ManifestWriterCallHandler(NodeCollection lookup) {
        this.lookup = lookup;
    }

    @Override
    public final CallResult invoke(CallContext context, CallSite callSite, Callee callee, CallArgument[] arguments) {
        // A null argument array returns null before the callee is looked at, so even a loadFile
        // call is dropped on this path.
        if (arguments == null) {
            return null;
        }
        if (callee.getDescriptor().equals(Builtins.loadFile)) {
            return this.delegate.invoke(context, callSite, callee, arguments);
        }
        return null;
    }

    @Override
    public final ResultType invokeDefault(CallContext context, CallSite callSite) {
        Callee callee;
        // The callee is found by the call site's name in lookup. If the name is unknown, or it
        // names something other than loadFile, the result is the empty result type.
        if ((callee = this.lookup.find(callSite.name)) != null && callee.getDescriptor().equals(Builtins.loadFile)) {
            return this.delegate.invokeDefault(context, callSite);
        }
        return EmptyResultType.INSTANCE;
    }
}
