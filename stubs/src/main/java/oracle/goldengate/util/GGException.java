/*
 * Stand-in for the replication host's utilities (see README): only what the handler uses.
 */
package oracle.goldengate.util;

/**
 * Stand-in: thrown when the handler cannot go on; the host stops.
 */
public class GGException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * @param message What went wrong.
     */
    public GGException(String message) {
        super(message);
    }

    /**
     * @param message What went wrong.
     * @param cause The cause.
     */
    public GGException(String message, Throwable cause) {
        super(message, cause);
    }
}
