/*
 * Stand-in for the server's com.inet.plugin.ServerPluginManager: holds the loaded plugins and the extensions that
 * they register.
 */
package com.inet.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Registry of the loaded plugins and their extensions.
 */
public class ServerPluginManager {

    private static final ServerPluginManager INSTANCE = new ServerPluginManager();

    /**
     * The registered instances of each type, in registration order.
     */
    private final HashMap<Class<?>, List<Object>> extensions = new HashMap<>();

    /**
     * The loaded plugins by id, in load order.
     */
    private final LinkedHashMap<String, PluginDescription> plugins = new LinkedHashMap<>();

    /**
     * @return the plugin manager of the server
     */
    public static ServerPluginManager getInstance() {
        return INSTANCE;
    }

    /**
     * Load a plugin: its id and version are taken from its {@link PluginInfo}.
     *
     * @param plugin the plugin
     */
    public synchronized void load( ServerPlugin plugin ) {
        PluginInfo info = plugin.getClass().getAnnotation( PluginInfo.class );
        plugins.put( info.id(), new PluginDescription( info.version() ) );
    }

    /**
     * Register an extension.
     *
     * @param type the extension type
     * @param instance the extension
     * @param <T> the extension type
     */
    public synchronized <T> void register( Class<T> type, T instance ) {
        extensions.computeIfAbsent( type, key -> new ArrayList<>() ).add( instance );
    }

    /**
     * @param type the extension type
     * @param <T> the extension type
     * @return all registered extensions of the type, in registration order
     */
    @SuppressWarnings( "unchecked" )
    public synchronized <T> List<T> get( Class<T> type ) {
        return new ArrayList<>( (List<T>)extensions.getOrDefault( type, new ArrayList<>() ) );
    }

    /**
     * @param type the extension type
     * @param <T> the extension type
     * @return the only registered extension of the type
     * @throws IllegalStateException if not exactly one is registered
     */
    public <T> T getSingleInstance( Class<T> type ) {
        List<T> list = get( type );
        if( list.size() != 1 ) {
            throw new IllegalStateException( list.size() + " instances of " + type.getName() + " are registered" );
        }
        return list.get( 0 );
    }

    /**
     * @param type the extension type
     * @param <T> the extension type
     * @return the first registered extension of the type, or null if none is registered
     */
    public <T> T getOptionalInstance( Class<T> type ) {
        List<T> list = get( type );
        return list.isEmpty() ? null : list.get( 0 );
    }

    /**
     * @return the ids of the loaded plugins
     */
    public synchronized String[] getAvailablePlugins() {
        return plugins.keySet().toArray( new String[0] );
    }

    /**
     * @param id the plugin id
     * @return the description of the loaded plugin, or null if it is not loaded
     */
    public synchronized PluginDescription getPluginDescription( String id ) {
        return plugins.get( id );
    }
}
