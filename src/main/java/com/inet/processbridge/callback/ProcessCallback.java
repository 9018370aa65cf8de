package com.inet.processbridge.callback;

import com.inet.annotations.InternalApi;
import com.inet.processbridge.handler.CallbackHandler;

import javax.annotation.Nonnull;

/**
 * Interface to mark a class that implements a callback to the other process
 */
@InternalApi
public interface ProcessCallback {

    /**
     * Return the CallbackHandler that can be used to access this object from other process
     *
     * @return a callback handler
     */
    @Nonnull
    CallbackHandler getProxyCallbackHandler();
}
