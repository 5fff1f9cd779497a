/*
 * Stand-in for the replication host's format utilities (see README): only what the handler uses.
 */
package oracle.goldengate.datasource.format;

/**
 * Stand-in format utilities.
 */
public class NgUtil {
    /**
     * @param value A property value, possibly wrapped as CDATA[x] to keep spaces and line breaks.
     * @return x for CDATA[x]; any other value as it is.
     */
    public static String unwrapCData(String value) {
        if (value != null && value.startsWith("CDATA[") && value.endsWith("]")) {
            return value.substring("CDATA[".length(), value.length() - 1);
        }
        return value;
    }
}
