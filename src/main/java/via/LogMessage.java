/*
 * Holds a log entry's text with an optional code and trace; equals and hashCode compare all three
 * fields, and any of them may be null.
 */
package via;

import java.util.Objects;

import lorlerix.analysis.utils.MessageCode;

/**
 * One message of the reachability analysis log; equal messages are logged once.
 */
public class LogMessage {

    private final String message;
    private final MessageCode code;
    private final String trace;

    public LogMessage(String message) {
        this(message, null, null);
    }

    public LogMessage(String message, MessageCode code, String trace) {
        this.message = message;
        this.code = code;
        this.trace = trace;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LogMessage)) {
            return false;
        }
        LogMessage other = (LogMessage) o;
        return Objects.equals(message, other.message) && code == other.code && Objects.equals(trace, other.trace);
    }

    @Override
    public int hashCode() {
        return Objects.hash(message, code, trace);
    }

    @Override
    public String toString() {
        // Without a code only the text prints; code C, trace T and text M give "C T M", and with
        // no trace "C M".
        return code == null ? message : code + " " + (trace == null ? "" : trace + " ") + message;
    }
}
