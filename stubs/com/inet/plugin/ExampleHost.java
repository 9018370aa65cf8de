/*
 * Example host: stands in for the server that loads the plugin, and does that part alone. It joins the plugin to the
 * calling process through standard input and output, loads ProcessBridgeServerPlugin, and calls registerExtension,
 * then init. The plugin ends the program with 0 when standard input ends.
 */
package com.inet.plugin;

import com.inet.processbridge.ProcessBridgeServerPlugin;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Starts the process bridge on standard input and output.
 */
public class ExampleHost {

    /**
     * @param args not used
     */
    public static void main( String[] args ) {
        ServerPluginManager spm = ServerPluginManager.getInstance();
        spm.register( ApplicationDescription.class, new ApplicationDescription( "ExampleHost", "1.0" ) );
        spm.register( InputStream.class, System.in );
        spm.register( OutputStream.class, System.out );
        ServerPlugin plugin = new ProcessBridgeServerPlugin();
        spm.load( plugin );
        plugin.registerExtension( spm );
        plugin.init( spm );
    }
}
