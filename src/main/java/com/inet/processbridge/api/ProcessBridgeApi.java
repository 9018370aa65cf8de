package com.inet.processbridge.api;

import com.inet.annotations.InternalApi;

import javax.annotation.Nullable;

/**
 * Interface for a class to provide the bridge implementation
 */
@InternalApi
public interface ProcessBridgeApi {

    /**
     * Get method for key
     *
     * @param key key to the api method
     * @return the method or null if not found
     */
    @Nullable
    ExecutableDescription get(String key);
}
