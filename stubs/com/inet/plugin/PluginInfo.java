/*
 * Stand-in for the server's annotation com.inet.plugin.PluginInfo: describes a plugin that the server loads.
 */
package com.inet.plugin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Description of a server plugin.
 */
@Retention( RetentionPolicy.RUNTIME )
@Target( ElementType.TYPE )
public @interface PluginInfo {

    /**
     * @return the plugin id
     */
    String id();

    /**
     * @return the groups of the plugin, separated by ';'
     */
    String group();

    /**
     * @return the version of the plugin
     */
    String version();

    /**
     * @return the flags of the plugin
     */
    String flags() default "";

    /**
     * @return the packages that the plugin exports to other plugins
     */
    String[] packages() default {};
}
