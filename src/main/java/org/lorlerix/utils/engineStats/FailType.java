/*
 * Kinds of engine failure; the only kind here is a failed command.
 */
package org.lorlerix.utils.engineStats;

public enum FailType {
    CommandFail
}
