package unnamed;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

import org.lorlerix.agent.api.model.DependencyInfo;

/**
 * Leaves the children of the dependencies out of their logged JSON, so that each logged chain
 * shows its own dependencies only.
 */
public class ChildrenExclusionStrategy implements ExclusionStrategy {

    @Override
    public boolean shouldSkipField(FieldAttributes field) {
        // Only the field declared on DependencyInfo itself; a "children" field on any other class
        // is still written.
        return field.getDeclaringClass() == DependencyInfo.class && "children".equals(field.getName());
    }

    @Override
    public boolean shouldSkipClass(Class<?> type) {
        return false;
    }
}
