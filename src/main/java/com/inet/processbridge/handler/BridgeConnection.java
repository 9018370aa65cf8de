package com.inet.processbridge.handler;

import com.inet.processbridge.jsonrpc.JsonRpcRequest;
import com.inet.processbridge.jsonrpc.JsonRpcResult;

import java.io.IOException;
import java.lang.reflect.Type;

import javax.annotation.Nonnull;

/**
 * Interface of the process bridge connection.
 */
public interface BridgeConnection {

    /**
     * allows to access to the current connection. The connection is often required to executed call backs
     */
    public static final ThreadLocal<BridgeConnection> CURRENT = new ThreadLocal<>();

    /**
     * @param result the result to send to the client
     * @throws IOException if an IOException occurs during writing
     */
    void send(@Nonnull JsonRpcResult result) throws IOException;

    /**
     * @param th a Throwable
     * @return true, if no more connection is available or the stacktrace should not be send over this connection to the client
     */
    boolean hideStackTrace(@Nonnull Throwable th);

    /**
     * Send a callback request to the client
     *
     * @param callbackPacket the request
     * @param expectedType for the client
     * @return result
     * @throws IOException if an IOException occurs during writing or reading the result
     */
    Object request(JsonRpcRequest callbackPacket, Type expectedType) throws IOException;

    /**
     * @param packetId id to get the actual TypeToken that should be used for the response
     * @return the type
     */
    Type getResultType(Object packetId);

    /**
     * @param request the request
     * @return true, if this connection is handling this request id
     */
    boolean handleResponse(JsonRpcRequest request);
}
