/*
 * Stand-in for the server's com.inet.logging.LogManager: hands out the loggers.
 */
package com.inet.logging;

/**
 * Factory of loggers.
 */
public class LogManager {

    /**
     * @param name the name of the logger
     * @return the logger
     */
    public static Logger getLogger( String name ) {
        return new Logger( name );
    }
}
