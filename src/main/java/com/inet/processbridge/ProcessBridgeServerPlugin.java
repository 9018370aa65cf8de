/*
 * Exposes selected server classes to another process over a JSON-RPC bridge and runs that bridge
 * over streams supplied by the plugin manager. registerExtension registers two ProcessBridgeApi
 * instances: an asynchronous one built from Configuration, with its get and put methods filtered,
 * and a synchronous one built from ConfigurationManager, BridgeCoreApi and OutputStreamCallback.
 * init starts a thread that serves a StreamConnection only when both an InputStream and an
 * OutputStream are available, and it ends the JVM once that connection stops.
 */
package com.inet.processbridge;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.processbridge.api.DefaultProcessBridgeApi;
import com.inet.processbridge.api.ProcessBridgeApi;
import com.inet.processbridge.callback.OutputStreamCallback;
import com.inet.processbridge.handler.BridgeCoreApi;
import com.inet.processbridge.handler.StreamConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;

import javax.annotation.Nonnull;

/**
 * The process bridge plugin
 */
@PluginInfo(id = ProcessBridgeServerPlugin.ID, group = "interfaces;integration", version = "26.10.216", flags = "optional", packages = {
        "com.inet.processbridge.api" })
public class ProcessBridgeServerPlugin implements ServerPlugin {

    /**
     * The plugin id
     */
    public static final String ID = "processbridge";

    public static final Logger LOGGER = LogManager.getLogger(ID);

    @SuppressWarnings("rawtypes")
    @Override
    public void registerExtension(ServerPluginManager spm) {
        // Passing true makes every method added here run on a pool thread, because
        // RequestProcessor checks isRunAsynchrony on each description.
        DefaultProcessBridgeApi configurationApi = new DefaultProcessBridgeApi(true) {
            @Override
            public void add(@Nonnull String className, @Nonnull String methodName, @Nonnull Method method, boolean asynchrony) {
                // A get must take exactly one String key and a put exactly two parameters starting
                // with a String key; any other get or put is skipped before it reaches super.add,
                // where a second method under the same key would replace the entry with an
                // unusable OverloadedDescription.
                switch (methodName) {
                case "get":
                    Class[] params = method.getParameterTypes();
                    if (params.length != 1 || params[0] != String.class) {
                        return; // only key param is supported
                    }
                    break;
                case "put":
                    params = method.getParameterTypes();
                    if (params.length != 2 || params[0] != String.class) {
                        return; // only key param is supported
                    }
                    break;
                default:
                    break;
                }
                super.add(className, methodName, method, asynchrony);
            }
        };
        // Only queues the class; its public constructors and methods are read by reflection on the
        // first get call.
        configurationApi.add(Configuration.class);
        // Both APIs are registered under the same interface, and RequestProcessor asks them in
        // turn and takes the first that knows a key.
        spm.register(ProcessBridgeApi.class, configurationApi);

        DefaultProcessBridgeApi coreApi = new DefaultProcessBridgeApi();
        coreApi.add(ConfigurationManager.class);
        coreApi.add(BridgeCoreApi.class);
        coreApi.add(OutputStreamCallback.class);
        spm.register(ProcessBridgeApi.class, coreApi);
    }

    @Override
    public void init(ServerPluginManager spm) {
        // Either instance may be null, and then no bridge thread starts.
        InputStream in = spm.getOptionalInstance(InputStream.class);
        OutputStream out = spm.getOptionalInstance(OutputStream.class);
        if (in != null && out != null) {
            new Thread(ID) {
                @Override
                public void run() {
                    // The try-with-resources closes both streams when StreamConnection.run returns
                    // or throws.
                    try (InputStream input = in; OutputStream outputStream = out) {
                        new StreamConnection(input, outputStream).run();
                    } catch (IOException e) {
                        // An IOException is logged at debug level only, and the exit below still
                        // runs.
                        LOGGER.debug(e);
                    }
                    System.exit(0); // stop the server if the bridge connection ends
                }
            }.start();
        }
    }

    @Override
    public void reset() {
        // no action required
    }

    @Override
    public void restart() {
        // no action required
    }

}
