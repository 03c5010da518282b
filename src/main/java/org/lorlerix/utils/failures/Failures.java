/*
 * Groups failed commands by package manager name in one shared instance.
 */
package org.lorlerix.utils.failures;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The failed commands of the run, by package manager.
 */
public final class Failures {

    private static final Failures INSTANCE = new Failures();

    private final Map<String, List<CommandFail>> commandFailures = new ConcurrentHashMap<>();

    private Failures() {
    }

    public static Failures getInstance() {
        return INSTANCE;
    }

    public void addFailure(String packageManager, CommandFail commandFail) {
        // computeIfAbsent creates each manager's list once, even under concurrent calls; the same
        // failure added twice is kept twice.
        commandFailures.computeIfAbsent(packageManager, key -> new CopyOnWriteArrayList<>()).add(commandFail);
    }
}
