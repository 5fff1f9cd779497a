/*
 * Stand-in for the replication host's utilities (see README): only what the handler uses.
 */
package oracle.goldengate.util;

/**
 * Stand-in: thrown when the configuration is wrong; the host stops.
 */
public class ConfigException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * @param message What is wrong.
     */
    public ConfigException(String message) {
        super(message);
    }
}
