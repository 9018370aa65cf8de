/*
 * Stand-in for the server's interface com.inet.plugin.ServerPlugin: the entry point of a plugin.
 */
package com.inet.plugin;

/**
 * A plugin that the server loads.
 */
public interface ServerPlugin {

    /**
     * Register the extensions of this plugin.
     *
     * @param spm the plugin manager
     */
    void registerExtension( ServerPluginManager spm );

    /**
     * Called after all plugins have registered their extensions.
     *
     * @param spm the plugin manager
     */
    void init( ServerPluginManager spm );

    /**
     * Reset the plugin.
     */
    void reset();

    /**
     * Restart the plugin.
     */
    void restart();
}
