/*
 * Stand-in for the server's interface com.inet.error.HasErrorCode: an exception that carries an error code.
 */
package com.inet.error;

/**
 * An exception with an error code.
 */
public interface HasErrorCode {

    /**
     * @return the error code
     */
    int getErrorCode();
}
