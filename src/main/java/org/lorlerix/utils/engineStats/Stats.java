/*
 * Keeps the run's engine failures in one shared instance. The copy-on-write list lets threads
 * append and read it without outside locking.
 */
package org.lorlerix.utils.engineStats;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The failures of the engine during the run.
 */
public final class Stats {

    private static final Stats INSTANCE = new Stats();

    private final List<Failure> failures = new CopyOnWriteArrayList<>();

    private Stats() {
    }

    public static Stats getInstance() {
        return INSTANCE;
    }

    public void addFailure(Failure failure) {
        failures.add(failure);
    }
}
