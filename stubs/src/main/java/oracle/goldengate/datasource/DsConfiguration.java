/*
 * Stand-in for the replication host's data source API (see README): only what the handler uses.
 */
package oracle.goldengate.datasource;

import java.util.Properties;

/**
 * Stand-in: the host's properties, handed to the handler at init.
 */
public class DsConfiguration {
    private final Properties properties;

    /**
     * @param properties All properties of the properties file.
     */
    public DsConfiguration(Properties properties) {
        this.properties = properties;
    }

    /**
     * @param key The property name.
     * @return The value, or null when the property is not set.
     */
    public String getProperty(String key) {
        return properties.getProperty(key);
    }
}
