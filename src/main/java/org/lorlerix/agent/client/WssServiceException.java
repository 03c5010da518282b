package org.lorlerix.agent.client;

/**
 * A request to the service failed, or the service answered with an error.
 */
public class WssServiceException extends Exception {

    /**
     * Serializable through Exception; the fixed version keeps serialized forms of this class
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    public WssServiceException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause, so its stack trace is not lost.
     */
    public WssServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
