/*
 * Stand-in for the server's description of a loaded plugin, as ServerPluginManager.getPluginDescription returns it.
 */
package com.inet.plugin;

/**
 * Description of a loaded plugin.
 */
public class PluginDescription {

    private final String version;

    /**
     * @param version the version in the plugin's {@link PluginInfo}
     */
    PluginDescription( String version ) {
        this.version = version;
    }

    /**
     * @return the version of the plugin
     */
    public String getVersionString() {
        return version;
    }
}
