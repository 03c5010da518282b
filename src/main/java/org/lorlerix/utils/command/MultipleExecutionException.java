package org.lorlerix.utils.command;

/**
 * A 'multiple execution of CLI runner' exception.
 */

public class MultipleExecutionException extends Exception {

    /* --- Constructors --- */

    public MultipleExecutionException(String message) {
        // Thrown by execute when the same instance runs again; execute catches it itself.
        super(message);
    }
}
