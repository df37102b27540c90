package org.ow2.petals.systemstate;

/**
 * Thrown when the system state can't be changed, read or written.
 */
public class SystemStateException extends Exception {

    /**
     * Serial version of this exception.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception with a message.
     * 
     * @param message what went wrong
     */
    public SystemStateException(final String message) {
        super(message);
    }

    /**
     * Creates the exception with a message and its cause.
     * 
     * @param message what went wrong
     * @param cause the failure behind it
     */
    public SystemStateException(final String message, final Throwable cause) {
        // Keeps the JAXB failure as the cause, so the reason the file couldn't be read or written
        // stays in the stack trace.
        super(message, cause);
    }
}
