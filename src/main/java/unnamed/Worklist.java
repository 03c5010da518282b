package unnamed;

import java.util.LinkedList;
import java.util.Queue;

import org.lorlerix.analysis.AnalysisState;

/**
 * The entries (a node's id with the state its type was entered with) that the solver has still to
 * process, in the order they came, each once while it waits.
 */
public final class Worklist {

    public final Queue<Pair<Integer, AnalysisState>> queue = new LinkedList<>();

    public Worklist(StateStore stateStore) {
    }

    public void add(Pair<Integer, AnalysisState> entry) {
        // The check scans the whole queue, so an entry that is still waiting is not added twice.
        // Once it has been taken off, the same entry can be queued again.
        if (!queue.contains(entry)) {
            queue.add(entry);
        }
    }
}
