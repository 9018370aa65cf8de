/*
 * Stand-in for the server's com.inet.config.ConfigurationManager: loads configurations from properties files.
 */
package com.inet.config;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

/**
 * Manager of the server's configurations.
 */
public class ConfigurationManager {

    private static final ConfigurationManager INSTANCE = new ConfigurationManager();

    private ConfigurationManager() {
        // singleton instance
    }

    /**
     * @return the configuration manager
     */
    public static ConfigurationManager getInstance() {
        return INSTANCE;
    }

    /**
     * Read a temporary configuration from a properties file.
     *
     * @param url the url of the properties file
     * @return the configuration with the entries of the file
     * @throws IOException if the file can not be read
     */
    public Configuration setTemporaryPropertiesFromURL( URL url ) throws IOException {
        Properties entries = new Properties();
        try( InputStream input = url.openStream() ) {
            entries.load( input );
        }
        return new Configuration( entries );
    }
}
