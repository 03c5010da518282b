/*
 * Checked exception that carries only a caller-supplied message and no cause.
 */
package org.lorlerix.agent.utils;

public class DuplicateDependencyException extends Exception {
    public DuplicateDependencyException(String message){
        super(message);
    }
}
