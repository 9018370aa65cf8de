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
 * This is the JSON-RPC receiver and processor.
 *
 */
public class JsonRpcProcessor {

	private final JsonRpcConnection connection;
    private final RefObjectRegistry refs = RefObjectRegistry.INSTANCE;
	
    private static List<ProcessBridgeApi> apis;

    private final ThreadPool threadPool = new ThreadPool();

	JsonRpcProcessor(@Nonnull JsonRpcConnection connection) {
		this.connection = connection;
	}

	private void init() {
		if (apis == null) {
			apis = ServerPluginManager.getInstance().get(ProcessBridgeApi.class);
		}
	}

	/**
	 * read one jsonrpc and write all answer directly to out.
	 * Error codes are the JSON-RPC ones: -32600 invalid request, -32601 method not found,
	 * -32602 invalid params, -32603 internal error.
	 * @param in the stream to read the request from
	 * @return true if another round should be processed, if false the connection must be
	 *         closed.
	 * @throws IOException if reading the request or writing the answer fails
	 */
    public boolean process(final Reader in) throws IOException {
        JsonRpcRequest request;
        JsonTypeContext context;
        HashMap<String,Object> extraData;
        try {
            init();
            context = new JsonTypeContext();
            extraData = new HashMap<>();
            Json json = new Json();
            request = json.fromJson(in, JsonRpcRequest.class, extraData, context);
            if (request == null) {
                sendErrorResult(-32600, "Invalid Request", null);
                return false;
            }
        } catch (JsonException e) {
            sendErrorFor(-32600, e);
            return false;
        } catch (IOException e) {
            throw e; // connection errors are passed to the caller
        } catch (Throwable t) {
            sendErrorFor(-32603, t);
            return false;
        }
        final ExecutableDescription<?> target = context.description;
        if (target == null) {
            if (request.getMethod() == null) {
                if (!connection.dispatch(request)) {
                    sendError(-32600, "No method was set", null, request);
                }
            } else {
                sendError(-32601, "Unknown method " + request.getMethod(), null, request);
            }
            return true;
        }
        if (!extraData.isEmpty()) {
            sendError(-32602,
                    "Invalid Params in call of " + request.getMethod()
                    + ", there are extra data in json data that not match the target model: "
                    + extraData,
                    null, request);
            return true;
        }
        
		if (target.isRunAsynchrony()) {
			threadPool.startMainThread(new Runnable() {

			    @Override
			    public void run() {
			        try {
			            invoke(request, target);
			        } catch (IOException e) {
			            ProcessBridgeServerPlugin.LOGGER.debug(e);
			        }
			    }
			}, new BaseRunnableSession());
		} else {
		    invoke(request, target);
	    }
		return true;
	}

    private void invoke(JsonRpcRequest request, final ExecutableDescription<?> target) throws IOException {
        Object result;
        try {
            List<Object> params = request.getParams();
            if (params == null) {
                params = Collections.emptyList();
            }
            for (int i = 0; i < params.size(); i++) {
                TransferMode mode = TransferMode.of(target.getParamType(i));
                switch (mode) {
                    case BYREF: {
                        RefObject ref = (RefObject)params.get(i);
                        params.set(i, refs.resolve(ref));
                        break;
                    }
                    case JSON:
                    default:
                }
            }
            result = target.call(params);
            TransferMode mode = result == null ? TransferMode.JSON : TransferMode.of(target.getReturnType());
            switch (mode) {
                case BYREF:
                    result = refs.reference(result);
                    break;
                case JSON:
                default:
            }
        } catch (InvocationTargetException e) {
            sendException(e.getTargetException(), request);
            return;
        } catch (Exception e) {
            sendException(e, request);
            return;
        }
        connection.send(request.result(result));
    }

	/**
	 * Write an exception to the response stream.
	 * @param error the exception
	 * @param request to send answer to
	 * @throws IOException if the response stream can not be written.
	 */
    private void sendException(@Nonnull Throwable error, @Nonnull JsonRpcRequest request) throws IOException {
        ProcessBridgeServerPlugin.LOGGER.debug(error);
        sendError(error instanceof HasErrorCode ? ((HasErrorCode)error).getErrorCode() : 0,
                StringFunctions.getUserFriendlyErrorMessage(error),
                stackTraceOf(error),
                request);
    }

    /**
     * Write an error answer for the request to the response stream.
     * @param code the error code
     * @param message the message to the error code
     * @param data optional extra data
     * @param request to send answer to
     * @throws IOException if the response stream can not be written.
     */
    private void sendError(int code, @Nonnull String message, String data, @Nonnull JsonRpcRequest request) throws IOException {
        connection.send(request.error(code, message, data));
    }

    /**
     * Write an exception to the response stream.
     * @param code the error code
     * @param error the exception
     * @throws IOException if the response stream can not be written.
     */
    private void sendErrorFor(int code, @Nonnull Throwable error) throws IOException {
        ProcessBridgeServerPlugin.LOGGER.debug(error);
        sendErrorResult(code, StringFunctions.getUserFriendlyErrorMessage(error), stackTraceOf(error));
    }

    /**
     * Write an error without request id to the response stream.
     * @param code the error code
     * @param message the message to the error code
     * @param data optional extra data
     * @throws IOException if the response stream can not be written.
     */
    private void sendErrorResult(int code, @Nonnull String message, String data) throws IOException {
        connection.send(new JsonRpcResultError(null, code, message, data));
    }

	@Nullable
	private String stackTraceOf(@Nonnull Throwable error) {
		if (connection.isHideStackTraceToUser(error)) {
			return null;
		}
		StringWriter w = new StringWriter();
		error.printStackTrace(new PrintWriter(w));
		return w.toString();
	}

	/**
	 * type resolver that support for the ParamList
	 *
	 */
	private class JsonTypeContext extends JsonTypeResolver {

		private ExecutableDescription<?> description;

		@Override
		protected Type getGenericType(Object json, Field f) {
			if (f.getDeclaringClass() == JsonRpcPacket.class) {
				switch (f.getName()) {
					case "params":
						String method = ((JsonRpcRequest)json).getMethod();
						if (ProcessBridgeServerPlugin.LOGGER.isDebug()) {
							ProcessBridgeServerPlugin.LOGGER.debug("method: " + method);
						}
						for (ProcessBridgeApi api : apis) {
							description = api.get(method);
							if (description != null) {
								return ParamList.class;
							}
						}
					break;
					case "result":
						Object id = ((JsonRpcRequest)json).getId();
						return connection.getTypeOf(id);
				}
			}
			return super.getGenericType(json, f);
		}

		protected Type getCollectionValueType(Collection<Object> collection, Type type) {
		    // the next element read into the list is the parameter with the index of the current size
		    if (collection.getClass() == ParamList.class) {
		        Type paramType = description.getParamType(collection.size());
		        TransferMode mode = TransferMode.of(paramType);
		        switch (mode) {
		            case BYREF:
		                return RefObject.class;
		            case JSON:
		            default:
		                return paramType;
		        }
		    }
		    return type;
		}
	}

	private static class ParamList extends ArrayList {
	    // marker class for the param list
	}
}
