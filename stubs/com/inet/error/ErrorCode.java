/*
 * Stand-in for the server's com.inet.error.ErrorCode: here only its rethrowing of any Throwable.
 */
package com.inet.error;

/**
 * Error code helpers.
 */
public class ErrorCode {

    /**
     * Throw the given Throwable itself, without declaring it.
     *
     * @param th the Throwable
     */
    public static void throwAny( Throwable th ) {
        ErrorCode.<RuntimeException> throwUnchecked( th );
    }

    @SuppressWarnings( "unchecked" )
    private static <T extends Throwable> void throwUnchecked( Throwable th ) throws T {
        throw (T)th;
    }
}
