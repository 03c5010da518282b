package lorlerix.analysis.server;

import java.util.Collection;

import org.lorlerix.agent.api.model.DependencyInfo;

/**
 * Sends dependencies to a server and gives back what it answers for them.
 */
public abstract class ServerSender<T> {

    public abstract T send(Collection<DependencyInfo> dependencies, boolean fullReport);
}
