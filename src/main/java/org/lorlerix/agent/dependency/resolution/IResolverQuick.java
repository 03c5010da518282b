package org.lorlerix.agent.dependency.resolution;

import java.util.Set;

import org.lorlerix.modules.ResolutionResult;

/**
 * A resolver that can also resolve in quick mode.
 */
public interface IResolverQuick {

    /**
     * Takes the same arguments as the resolver's regular resolution.
     */
    ResolutionResult resolveInQuickMode(String projectFolder, String topLevelFolder, Set<String> bomFiles);

    boolean packageManagerExists();
}
