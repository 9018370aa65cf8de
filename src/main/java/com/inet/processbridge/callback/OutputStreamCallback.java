/*
 * Provides an OutputStream whose writes and close are forwarded as callbacks to the other process.
 * Each call goes through a CallbackHandler in the namespace "OutputStreamCallback" and uses the
 * method names "WriteByte", "Write" and "Close".
 */
package com.inet.processbridge.callback;

import com.inet.annotations.InternalApi;
import com.inet.processbridge.handler.CallbackHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Callback implementation for {@link OutputStream}.
 */
@InternalApi
public class OutputStreamCallback extends OutputStream implements ProcessCallback {

    /**
     * Created with the object, so it captures BridgeConnection.CURRENT of the constructing thread
     * and a single-use temporary reference to this stream.
     */
    private final CallbackHandler callbackHandler = new CallbackHandler(this);

    @Override
    public CallbackHandler getProxyCallbackHandler() {
        return callbackHandler;
    }

    @Override
    public void write(int b) throws IOException {
        callbackHandler.call(Void.class, "WriteByte", Integer.valueOf(b));
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // The array is copied only when the slice is not the whole array; for example, off=2,
        // len=3 on a 10-byte array sends just bytes 2 to 4.
        if (off != 0 || b.length != len) {
            b = Arrays.copyOfRange(b, off, off + len);
        }
        callbackHandler.call(Void.class, "Write", b);
    }

    @Override
    public void close() throws IOException {
        callbackHandler.call(Void.class, "Close");
    }
}
