/*
 * Logback appender that keeps the formatted text of events at or above a threshold, grouped by
 * level; the threshold is INFO unless setRootLevel changes it.
 */
package org.lorlerix.utils.logger;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

/**
 * Collects the messages logged at or above the root level, by level.
 */
public class LogMapAppender extends AppenderBase<ILoggingEvent> {

    /**
     * Levels keep the order in which each was first logged, and messages keep their arrival order
     * within a level.
     */
    private final Map<Level, List<String>> messages = Collections.synchronizedMap(new LinkedHashMap<>());
    private Level rootLevel = Level.INFO;

    public void setRootLevel(Level rootLevel) {
        this.rootLevel = rootLevel;
    }

    @Override
    protected void append(ILoggingEvent event) {
        // With the default INFO threshold, DEBUG and TRACE events are dropped, while INFO, WARN
        // and ERROR events are kept.
        if (event.getLevel().isGreaterOrEqual(rootLevel)) {
            messages.computeIfAbsent(event.getLevel(), level -> new LinkedList<>()).add(event.getFormattedMessage());
        }
    }
}
