package lorlerix.analysis.server;

import org.lorlerix.agent.client.LorlerixService;

/**
 * Supplies a fresh LorlerixService for each concurrent batch call.
 */
public interface LorlerixServiceFactory {

    LorlerixService create();
}
