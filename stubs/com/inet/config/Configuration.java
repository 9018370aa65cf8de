/*
 * Stand-in for the server's com.inet.config.Configuration: the entries of one configuration.
 */
package com.inet.config;

import java.util.Properties;

/**
 * A configuration.
 */
public class Configuration {

    private final Properties entries;

    /**
     * @param entries the entries of the configuration
     */
    Configuration( Properties entries ) {
        this.entries = entries;
    }

    /**
     * @param key the key
     * @return the value of the key, or null if it is not set
     */
    public String get( String key ) {
        return entries.getProperty( key );
    }

    /**
     * @param key the key
     * @param value the new value
     */
    public void put( String key, String value ) {
        entries.setProperty( key, value );
    }
}
