package com.inet.processbridge.handler;

import com.inet.error.ErrorCode;
import com.inet.processbridge.ProcessBridgeServerPlugin;
import com.inet.processbridge.jsonrpc.JsonRpcRequest;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Handler to create a connection in the other process back to this object.
 */
public class CallbackHandler {

    /**
     * Taken from the thread-local at construction. Every later call uses this connection, whatever
     * thread makes the call.
     */
    private final BridgeConnection connection = BridgeConnection.CURRENT.get();

    private final RefObject ref;

    private final String ownerName;

    /**
     * @param owner the object that is exposed over this callback. Should implement a callback api class with the same name.
     */
    public CallbackHandler(Object owner) {
        // The simple class name becomes the namespace, for example "OutputStreamCallback.Write".
        this(owner, owner.getClass().getSimpleName());
    }

    /**
     * @param owner the object that is exposed over this callback
     * @param ownerName the owner name for the api name
     */
    public CallbackHandler(Object owner, String ownerName) {
        // A temporary reference with id 0. The registry hands out the owner for it only on the
        // first resolve.
        ref = RefObjectRegistry.INSTANCE.temporaryReference(owner);
        this.ownerName = ownerName;
    }

    /**
     * The reference between this callback object and the other process. The reference is only valid once.
     *
     * @return the reference
     */
    @Nonnull
    RefObject getRef() {
        return ref;
    }

    /**
     * Execute the callback with the given arguments
     *
     * @param type the expected return type
     * @param func name of the callback method. The namespace is automatically defined by the {@link ProcessCallback}.
     * @param args arguments to the callback function, if required.
     * @return the result
     */
    public Object call(Type type, String func, Object... args) {
        return call(type, ownerName, func, args);
    }

    /**
     * Execute the callback with the given arguments
     *
     * @param type the expected return type
     * @param namespace namespace for the call
     * @param func name of the callback method
     * @param args arguments to the callback function, if required.
     * @return the result
     */
    @SuppressWarnings("resource")
    public Object call(Type type, String namespace, String func, Object... args) {
        try {
            if (ProcessBridgeServerPlugin.LOGGER.isDebug()) {
                ProcessBridgeServerPlugin.LOGGER.debug("callback method: " + namespace + '.' + func);
            }
            List<Object> params = new ArrayList<>(args.length + 1);
            // The reference always comes first, so the other side knows the target object.
            params.add(ref);
            for (Object a : args) {
                params.add(a);
            }
            return connection.request(new JsonRpcRequest(namespace + '.' + func, params), type);
        } catch (IOException e) {
            ErrorCode.throwAny(e);
            return null;
        }
    }

    /**
     * If the object was GCed, inform the process bridge client that the callback object is no more required and the reference could be deleted
     */
    @Override
    protected void finalize() throws Throwable {
        // Sent as "CallbackObject.FinalizeRefObject" with the reference as the only argument. The
        // owner name is not used here.
        call(Void.class, "CallbackObject", "FinalizeRefObject");
    }
}
