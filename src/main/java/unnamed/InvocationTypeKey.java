/*
 * Pair of an invocation and a type, fixed at construction, whose equals and hashCode both use the
 * two fields with nulls allowed through Objects, so equal pairs collapse to one key in hash maps
 * such as the multimap in SolverDebugLogger.
 */
package unnamed;

import java.util.Objects;

import org.lorlerix.analysis.ar.nodes.ARInvocation;
import org.lorlerix.analysis.ar.nodes.ARType;

public final class InvocationTypeKey {
    private final ARInvocation invocation;
    private final ARType type;

    public InvocationTypeKey(final ARInvocation invocation, final ARType type) {
        this.invocation = invocation;
        this.type = type;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        InvocationTypeKey that = (InvocationTypeKey) o;
        return Objects.equals(invocation, that.invocation)
                && Objects.equals(type, that.type);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(invocation, type);
    }
}
