/*
 * Handles one JSON-RPC packet read from a Reader and sends the reply over the BridgeConnection.
 * While the JSON is parsed, ResultTypeResolver looks up the target executable from the method name
 * and gives the parser each parameter's type. process then checks for missing methods and extra
 * properties and either answers a callback response or calls invoke, directly or on the thread
 * pool. invoke swaps by-reference parameters and results through RefObjectRegistry and sends a
 * result or an error built by the send helpers.
 */
package com.inet.processbridge.handler;

import com.inet.error.HasErrorCode;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.lib.json.JsonTypeResolver;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.processbridge.ProcessBridgeServerPlugin;
import com.inet.processbridge.api.ExecutableDescription;
import com.inet.processbridge.api.ProcessBridgeApi;
import com.inet.processbridge.jsonrpc.JsonRpcPacket;
import com.inet.processbridge.jsonrpc.JsonRpcRequest;
import com.inet.processbridge.jsonrpc.JsonRpcResultError;
import com.inet.thread.BaseRunnableSession;
import com.inet.thread.ThreadPool;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Handle a processbridge process server request
 */
public class RequestProcessor {

    /**
     * Static, so every processor shares it; it is loaded on the first process call, and its order
     * decides which API wins when several know the same key.
     */
    @SuppressWarnings("rawtypes")
    private static List<ProcessBridgeApi> apis;

    private final BridgeConnection connection;

    private final RefObjectRegistry registry = RefObjectRegistry.INSTANCE;

    /**
     * Runs the descriptions marked asynchronous so the reading side is not blocked by them.
     */
    private final ThreadPool threadPool = new ThreadPool();

    /**
     * @param connection the connection
     */
    RequestProcessor(@Nonnull BridgeConnection connection) {
        this.connection = connection;
    }

    @SuppressWarnings("unchecked")
    private void loadApis() {
        if (apis == null) {
            apis = ServerPluginManager.getInstance().get(ProcessBridgeApi.class);
        }
    }

    /**
     * @param input data to process
     * @return false, if the input could not be parsed as a request
     * @throws IOException IOException, if an IO problem occur, e.g. the connection is broken
     */
    @SuppressWarnings({ "resource", "rawtypes", "unchecked" })
    public boolean process(@Nonnull Reader input) throws IOException {
        JsonRpcRequest request;
        ResultTypeResolver typeResolver;
        HashMap unresolvedProperties;
        try {
            loadApis();
            // A new resolver is made for each request because it keeps the description found while
            // parsing this packet.
            typeResolver = new ResultTypeResolver();
            // Collects JSON properties that have no matching field in the target model; a
            // non-empty map rejects the call below.
            unresolvedProperties = new HashMap<>();
            request = new Json().fromJson(input, JsonRpcRequest.class, unresolvedProperties, typeResolver);
        } catch (JsonException ex) {
            // invalid json -> return with error without method name
            sendFailure(-32600, ex);
            // A parse failure has no request to answer, so sendFailure sends an error with a null
            // id, and false tells the caller the input was not a request.
            return false;
        } catch (IOException ex) {
            // IOExceptions are rethrown so a broken connection reaches the caller instead of being
            // answered with an error.
            throw ex;
        } catch (Throwable ex) {
            // -32603 is the JSON-RPC internal error code for any other failure during parsing.
            sendFailure(-32603, ex);
            return false;
        }

        // Set as a side effect of parsing; it stays null when no API knew the method name.
        ExecutableDescription<?> description = typeResolver.description;
        if (description == null) {
            // A packet without a method is offered to the connection as the reply to an outgoing
            // callback, and it is rejected with -32600 only if no pending request claims it.
            if (request.getMethod() == null) {
                if (!connection.handleResponse(request)) {
                    sendError(-32600, "No method was set", null, request);
                }
            } else {
                // -32601 is the JSON-RPC code for an unknown method.
                sendError(-32601, "Unknown method " + request.getMethod(), null, request);
            }
            return true;
        }

        // -32602 is returned for extra properties because they mean the parameters did not fit the
        // executable's types.
        if (!unresolvedProperties.isEmpty()) {
            sendError(-32602, "Invalid Params in call of " + request.getMethod()
                    + ", there are extra data in json data that not match the target model: " + unresolvedProperties, null, request);
            return true;
        }

        // An asynchronous call has no caller to report to, so an IOException while sending its
        // reply is only logged; a synchronous call blocks process until its reply is sent.
        if (description.isRunAsynchrony()) {
            threadPool.startSubThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        invoke(request, description);
                    } catch (IOException e) {
                        ProcessBridgeServerPlugin.LOGGER.debug(e);
                    }
                }
            }, new BaseRunnableSession());
        } else {
            invoke(request, description);
        }
        return true;
    }

    private void invoke(JsonRpcRequest request, ExecutableDescription<?> description) throws IOException {
        Object result;
        try {
            List<Object> list = request.getParams();
            if (list == null) { // if no param, no array was defined
                list = Collections.emptyList();
            }

            // The index is passed to getParamType, so for an instance method index 0 is the
            // receiver; entries whose type TransferMode marks BYREF were parsed as RefObject and
            // are replaced here by the registered objects, and a temporary reference is removed
            // from the registry when it is resolved.
            for (int i = 0; i < list.size(); i++) {
                Type type = description.getParamType(i);
                TransferMode mode = TransferMode.of(type);
                switch (mode) {
                case BYREF:
                    list.set(i, registry.resolve((RefObject)list.get(i)));
                    break;
                default:
                    break;
                }
            }
            result = description.call(list);
            // A null result is always sent as plain JSON, while a non-null BYREF result is
            // registered and replaced by a new RefObject with a fresh id.
            TransferMode mode = result == null ? TransferMode.JSON : TransferMode.of(description.getReturnType());
            switch (mode) {
            case BYREF:
                result = registry.reference(result);
                break;
            default:
                break;
            }
        } catch (InvocationTargetException ex) {
            // The wrapper is unwrapped so the client sees the exception the called method threw.
            sendException(ex.getTargetException(), request);
            return;
        } catch (Exception ex) {
            sendException(ex, request);
            return;
        }
        connection.send(request.result(result));
    }

    @SuppressWarnings("null")
    private void sendException(@Nonnull Throwable ex, @Nonnull JsonRpcRequest request) throws IOException {
        ProcessBridgeServerPlugin.LOGGER.debug(ex);
        // Stays 0 unless the exception carries its own error code.
        int errorCode = 0;
        if (ex instanceof HasErrorCode) {
            errorCode = ((HasErrorCode)ex).getErrorCode();
        }
        String message = StringFunctions.getUserFriendlyErrorMessage(ex);
        sendError(errorCode, message, stackTraceOf(ex), request);
    }

    @SuppressWarnings("null")
    private void sendError(int code, @Nonnull String message, String data, @Nonnull JsonRpcRequest request) throws IOException {
        connection.send(request.error(code, message, data));
    }

    private void sendFailure(int code, @Nonnull Throwable ex) throws IOException {
        ProcessBridgeServerPlugin.LOGGER.debug(ex);
        sendErrorResult(code, StringFunctions.getUserFriendlyErrorMessage(ex), stackTraceOf(ex));
    }

    private void sendErrorResult(int code, @Nonnull String message, String data) throws IOException {
        connection.send(new JsonRpcResultError(null, code, message, data));
    }

    private @Nullable String stackTraceOf(@Nonnull Throwable ex) {
        // When the connection hides the trace, the error data field is null.
        if (connection.hideStackTrace(ex)) {
            return null;
        }
        StringWriter writer = new StringWriter();
        ex.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * Resolve the method description
     */
    private class ResultTypeResolver extends JsonTypeResolver {

        /**
         * Written by getGenericType while the params field is resolved, and later read by
         * getCollectionValueType and process.
         */
        private ExecutableDescription<?> description;

        @Override
        protected Type getGenericType(Object packet, Field field) {
            // Only the packet's own fields are handled here; model classes use the default
            // resolution.
            if (field.getDeclaringClass() == JsonRpcPacket.class) {
                switch (field.getName()) {
                case "params":
                    String methodName = ((JsonRpcRequest)packet).getMethod();
                    if (ProcessBridgeServerPlugin.LOGGER.isDebug()) {
                        ProcessBridgeServerPlugin.LOGGER.debug("method: " + methodName);
                    }
                    // APIs are tried in list order, and the first non-null description is kept.
                    for (@SuppressWarnings("rawtypes")
                    ProcessBridgeApi api : apis) {
                        description = api.get(methodName);
                        if (description != null) {
                            // Making the params field a ParamList lets getCollectionValueType tell
                            // call arguments apart from other collections.
                            return ParamList.class; // marker Type for finding the right parameter types
                        }
                    }
                    break;
                case "result":
                    Object packetId = ((JsonRpcRequest)packet).getId();
                    // The result of a reply to a callback gets the type the connection stored for
                    // that packet id.
                    return connection.getResultType(packetId);
                default:
                }
            }
            return super.getGenericType(packet, field);
        }

        /**
         * Resolve the types of the parameters of a call
         */
        @Override
        protected Type getCollectionValueType(Collection<Object> list, Type collectionType) {
            if (list.getClass() == ParamList.class) {
                // list.size() is the number of elements already parsed, so it is the index of the
                // next one; for example, with two elements read from an instance method's params,
                // index 2 is the method's second declared parameter.
                Type type = description.getParamType(list.size());
                TransferMode mode = TransferMode.of(type);
                switch (mode) {
                case BYREF:
                    // By-reference arguments arrive as RefObject, and invoke resolves them to the
                    // objects.
                    return RefObject.class;
                default:
                    return type;
                }
            }
            return collectionType;
        }
    }

    /**
     * Marker list type for the parameters of a call
     */
    @SuppressWarnings("serial")
    private static class ParamList extends ArrayList<Object> {
        // marker class
    }

}
