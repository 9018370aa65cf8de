/*
 * Stand-in for the server's com.inet.lib.json.JsonException: text that is no JSON, or that does not fit the type.
 */
package com.inet.lib.json;

/**
 * Thrown if JSON can not be read or written.
 */
public class JsonException extends RuntimeException {

    /**
     * @param message the message
     */
    public JsonException( String message ) {
        super( message );
    }

    /**
     * @param cause the cause
     */
    public JsonException( Throwable cause ) {
        super( cause.getMessage(), cause );
    }
}
