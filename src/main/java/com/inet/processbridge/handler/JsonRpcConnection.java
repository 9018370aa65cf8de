package com.inet.processbridge.handler;

import com.inet.processbridge.jsonrpc.JsonRpcRequest;
import com.inet.processbridge.jsonrpc.JsonRpcResult;

import java.io.IOException;
import java.lang.reflect.Type;

import javax.annotation.Nonnull;

/**
 * A connection via JSON-RPC
 *
 */
public interface JsonRpcConnection {

    ThreadLocal<JsonRpcConnection> current = new ThreadLocal<>();

    void send(@Nonnull JsonRpcResult res) throws IOException;

    boolean isHideStackTraceToUser(@Nonnull Throwable error);

    Object callRequest(JsonRpcRequest request, Type expectedType) throws IOException;

    /**
     * Return the expected result type for an jsonrpc answer
     * @param id of the jsonrpc
     * @return type of the result value
     */
    Type getTypeOf(Object id);

    /**
     * Dispatch a request that is not a method call but a notification or some other interaction.
     * @param request that should be disptached
     * @return true if this request was successfully comsumed. If false "No method was set" is returned to the client
     */
    boolean dispatch(JsonRpcRequest request);

}
