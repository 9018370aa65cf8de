/*
 * Stand-in for the server's com.inet.plugin.ApplicationDescription: the name and version of the hosting application.
 */
package com.inet.plugin;

/**
 * Description of the hosting application.
 */
public class ApplicationDescription {

    private final String applicationName;

    private final String version;

    /**
     * @param applicationName the name of the application
     * @param version the version of the application
     */
    public ApplicationDescription( String applicationName, String version ) {
        this.applicationName = applicationName;
        this.version = version;
    }

    /**
     * @return the version of the application
     */
    public String getVersion() {
        return version;
    }

    /**
     * @return the name of the application
     */
    public String getApplicationName() {
        return applicationName;
    }
}
