package com.inet.processbridge.handler;

import com.inet.annotations.InternalApi;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;

import java.io.IOException;
import java.net.URL;
import java.util.Properties;

import javax.annotation.Nonnull;

/**
 * Core Api of the process bridge
 */
@InternalApi
public class BridgeCoreApi {

    /**
     * @return basic server information
     */
    public static @Nonnull Properties getStatus() {
        // Holds "Version", "ApplicationName" and "PluginVersions", the last in the form
        // "id:version,id:version".
        Properties status = new Properties();
        ServerPluginManager spm = ServerPluginManager.getInstance();
        ApplicationDescription appDes = spm.getSingleInstance(ApplicationDescription.class);
        status.setProperty("Version", appDes.getVersion().toString());
        status.setProperty("ApplicationName", appDes.getApplicationName());
        String[] pluginIds = spm.getAvailablePlugins();
        StringBuilder pluginVersions = new StringBuilder();
        for (String pluginId : pluginIds) {
            if (pluginVersions.length() > 0) {
                pluginVersions.append(',');
            }
            // Plugins appear in the order returned by getAvailablePlugins.
            pluginVersions.append(pluginId).append(':').append(spm.getPluginDescription(pluginId).getVersionString());
        }
        status.setProperty("PluginVersions", pluginVersions.toString());
        return status;
    }

    /**
     * Call to finalize a reference object
     *
     * @param refID the object id
     */
    public static void finalize(RefObject refID) {
        // A static method with a parameter, not an override of Object.finalize. It drops the
        // registry's hold on the referenced object.
        RefObjectRegistry.INSTANCE.release(refID);
    }

    /**
     * @see ConfigurationManager#setTemporaryPropertiesFromURL(java.net.URL)
     * @param manager the configuration manager
     * @param propsURL the url to the property file resource
     * @return not null, if file was loaded
     * @throws IOException IOException
     */
    public static Configuration setTemporaryPropertiesFromURL(ConfigurationManager manager, String propsURL) throws IOException {
        // The client passes the URL as text. A malformed URL throws MalformedURLException, an
        // IOException, which is reported as a call error.
        return manager.setTemporaryPropertiesFromURL(new URL(propsURL));
    }
}
