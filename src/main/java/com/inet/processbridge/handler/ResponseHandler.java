package com.inet.processbridge.handler;

import com.inet.error.ErrorCode;
import com.inet.error.ErrorCodeHelper;
import com.inet.lib.io.UTF8StreamReader;
import com.inet.lib.io.UTF8StreamWriter;
import com.inet.lib.json.Json;
import com.inet.processbridge.jsonrpc.JsonRpcRequest;
import com.inet.processbridge.jsonrpc.JsonRpcResult;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.util.HashMap;

import javax.annotation.Nonnull;

/**
 * Handle requests and response over stdin/stdout
 *
 */
public class ResponseHandler implements JsonRpcConnection {

    /**
     * pending request in from main call
     */
    private static class PendingRequest {
        /**
         * result type to parse
         */
        private Type resultType;

        /**
         * the result it self
         */
        private Object result;

        /**
         * the error, if the other side answered with an error or the connection was closed
         */
        private String error;

        /**
         * true once the response has arrived
         */
        private boolean done;
    }

    private final Reader reader;
    private final Writer writer;
    private final JsonRpcProcessor dispatcher;
    private final Json                 json            = new Json();
    /**
     * Guarded by the writer lock, so registration, removal and lookup never overlap with a write.
     * Keyed by request id.
     */
    private final HashMap<Object, PendingRequest> pendingRequests = new HashMap<>();

    /**
     * @param input from outside
     * @param output to outside
     */
    public ResponseHandler( InputStream input, OutputStream output ) {
        this.reader = new UTF8StreamReader( input );
        this.writer = new UTF8StreamWriter( output );
        this.dispatcher = new JsonRpcProcessor(this);
    }

    /**
     * Read the input
     * @throws IOException when the std in is not readable
     */
    public void run() throws IOException {
        current.set(this);
        // All reading and dispatching happens inside process; the loop ends when it returns false.
        try {
            while(dispatcher.process(reader)) {
                // do nothing
            }
        } finally {
            // No reply can arrive anymore, so the pending requests end with an error.
            synchronized ( writer ) {
                for( PendingRequest pending : pendingRequests.values() ) {
                    pending.error = "The connection was closed";
                    synchronized ( pending ) {
                        pending.done = true;
                        pending.notifyAll();
                    }
                }
                pendingRequests.clear();
            }
        }
    }

    /**
     * sends an response
     * @param result to send
     * @throws IOException when the std out is not writable
     */
    @Override
    public void send( @Nonnull JsonRpcResult result) throws IOException {
        synchronized (writer) {
            json.toJson( result, writer );
            writer.flush();
        }
    }

    @Override
    public boolean isHideStackTraceToUser( @Nonnull Throwable ex ) {
        return ErrorCodeHelper.isHideStackTraceToUser( ex, null );
    }

    @Override
    public Object callRequest( JsonRpcRequest request, Type resultType ) throws IOException {
        PendingRequest pending = new PendingRequest();
        pending.resultType = resultType;
        // The entry is put under the same lock as the write, so a reply read on another thread
        // always finds the entry it needs.
        synchronized ( writer ) {
            pendingRequests.put( request.getId(), pending );
            json.toJson( request, writer );
            writer.flush();
        }
        synchronized ( pending ) {
            // wait for response
            try {
                // Looping on done covers spurious wakeups and a reply that arrived before the wait
                // began.
                while( !pending.done ) {
                    pending.wait();
                }
            } catch ( InterruptedException e ) {
                // The interruption is rethrown without a checked declaration.
                ErrorCode.throwAny( e );
            }
            if ( pending.error != null ) {
                throw new IOException( pending.error );
            }
            return pending.result;
        }
    }

    @Override
    public boolean dispatch( JsonRpcRequest request) {
        PendingRequest pending;
        synchronized (writer) {
            // A missing id means this packet is not a reply to one of our calls, so false is
            // returned.
            pending = pendingRequests.remove( request.getId() );
        }
        if ( pending != null ) {
            // Written before the locked block; the waiter reads it only after taking the same
            // monitor, so the value is visible to it.
            pending.result = request.getResult();
            if ( request.getError() != null ) {
                pending.error = "Error " + request.getErrorCode() + ": " + request.getError().get( "message" );
            }
            synchronized ( pending ) {
                pending.done = true;
                pending.notifyAll();
            }
            return true;
        }
        return false;
    }

    @Override
    public Type getTypeOf(Object id) {
        synchronized (writer) {
            PendingRequest pending = pendingRequests.get(id);
            // Unknown ids parse as Object.class.
            return pending == null ? Object.class : pending.resultType;
        }
    }
}
