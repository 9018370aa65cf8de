/*
 * Stand-in for the server's com.inet.lib.util.StringFunctions: here only the error message for a user.
 */
package com.inet.lib.util;

/**
 * String helpers.
 */
public class StringFunctions {

    /**
     * @param th a Throwable
     * @return the message of the Throwable, or its class name if it has none
     */
    public static String getUserFriendlyErrorMessage( Throwable th ) {
        String message = th.getMessage();
        return message != null ? message : th.getClass().getName();
    }
}
