package unnamed;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

import org.lorlerix.agent.api.model.AgentProjectInfo;

/**
 * Leaves a project's dependencies out of its JSON copy; the copy gets a deep copy of them instead.
 */
public class JsonCloneExclusionStrategy implements ExclusionStrategy {

    @Override
    public boolean shouldSkipField(FieldAttributes field) {
        // Matches only the field declared by AgentProjectInfo itself; a field of the same name on
        // any other class is still serialized.
        return field.getDeclaringClass() == AgentProjectInfo.class && "dependencies".equals(field.getName());
    }

    @Override
    public boolean shouldSkipClass(Class<?> type) {
        return false;
    }
}
