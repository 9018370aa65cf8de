/*
 * Stand-in for the server's com.inet.logging.Logger: writes to standard error only, since standard output carries the
 * bridge.
 */
package com.inet.logging;

/**
 * A logger that writes to standard error.
 */
public class Logger {

    private final String name;

    /**
     * @param name the name of the logger
     */
    Logger( String name ) {
        this.name = name;
    }

    /**
     * @return true, if debug output is written
     */
    public boolean isDebug() {
        return true;
    }

    /**
     * @param message a message or a Throwable
     */
    public void debug( Object message ) {
        System.err.println( "[" + name + "] DEBUG " + message );
    }

    /**
     * @param message a message or a Throwable
     */
    public void error( Object message ) {
        System.err.println( "[" + name + "] ERROR " + message );
    }
}
