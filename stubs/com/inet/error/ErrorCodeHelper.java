/*
 * Stand-in for the server's com.inet.error.ErrorCodeHelper: a plain policy that shows every stack trace to the user.
 */
package com.inet.error;

/**
 * Helpers for the error handling.
 */
public class ErrorCodeHelper {

    /**
     * @param th a Throwable
     * @param user the user, or null for the current one
     * @return true, if the stack trace of the Throwable must not be shown to the user
     */
    public static boolean isHideStackTraceToUser( Throwable th, Object user ) {
        return false;
    }
}
