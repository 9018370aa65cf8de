package com.inet.processbridge.handler;

import com.inet.error.ErrorCode;
import com.inet.processbridge.ProcessBridgeServerPlugin;
import com.inet.processbridge.jsonrpc.JsonRpcRequest;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;

import javax.annotation.Nonnull;

/**
 * This proxy will call methods of the caller
 *
 */
public class CallbackProxy {

	private final JsonRpcConnection connection;

	/**
	 * {@link RefObject} is a unique and serializable reference to identify the
	 * calling object within the calling system.
	 */
	private final RefObject ref;

	private final String objectName;

	/**
	 * Create a proxy that uses the simple class name of the object as object name.
	 *
	 * @param obj the object to reference
	 */
	public CallbackProxy(Object obj) {
		this(obj, obj.getClass().getSimpleName());
	}

	/**
	 * Create a proxy for the given object.
	 *
	 * @param obj the object to reference
	 * @param objectName name of the calling object within the calling system
	 */

	public CallbackProxy(Object obj, String objectName) {
		this.connection = JsonRpcConnection.current.get();
		this.ref = RefObjectRegistry.INSTANCE.temporaryReference(obj);
		this.objectName = objectName;
	}

	@Nonnull
	RefObject getRef() {
		return ref;
	}

	/**
	 * call the calling system to execute a method on some external object. It MUST be watch out, that the given object on the calling system
	 * supports the asked method.
	 *
	 * @param returnType the type of the return value
	 * @param methodName method name for the calling system
	 * @param params     parameter values for the call of the calling system
	 * @return callback method return type
	 * @see #CallbackProxy(Object, String)
	 */
	public Object call(Type returnType, String methodName, Object... params) {
		return callMethod(returnType, objectName, methodName, params);
	}

	public Object callMethod(Type returnType, String objectName, String methodName, Object... params) {
		try {
			if (ProcessBridgeServerPlugin.LOGGER.isDebug()) {
				ProcessBridgeServerPlugin.LOGGER.debug("callback method: " + objectName + '.' + methodName);
			}
			ArrayList<Object> paramsWithRef = new ArrayList<>(params.length + 1);
			paramsWithRef.add(ref);
			for (Object p : params) {
				paramsWithRef.add(p);
			}
			return connection.callRequest(new JsonRpcRequest(objectName + '.' + methodName, paramsWithRef), returnType);
		} catch (IOException e) {
			ErrorCode.throwAny(e);
			return null;
		}
	}

    @Override
    protected void finalize() throws Throwable {
        callMethod(Void.class, "CallbackObject", "FinalizeRefObject");
    }
}
