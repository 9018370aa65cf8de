package com.inet.processbridge.jsonrpc;

import com.inet.annotations.JsonData;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;

/**
 * json rpc request
 */
@JsonData
public class JsonRpcRequest extends JsonRpcPacket {

    /**
     * Shared by every request in the JVM. Ids start at 0 and wrap to negative after
     * Integer.MAX_VALUE.
     */
    private static final AtomicInteger COUNTER = new AtomicInteger();

    /**
     * For use by direct serialisation only.
     */
    JsonRpcRequest() {
        super();
    }

    /**
     * @param method name
     * @param params of function
     */
    public JsonRpcRequest( String method, List<Object> params ) {
        // The first request gets id 0, the next 1, and so on.
        super( method, params, COUNTER.getAndIncrement() );
    }

    /////////////// Start Declared Fields////////////////////
    /**
     * @return list of fields like {@link ObjectTypeStructure#rereferenceClasses} needs
     */
    public static Field[] getDeclaredFields() {
        try {
            // Only the request-side fields are listed; result and error are left out. The names
            // are literals, so renaming a field in JsonRpcPacket makes this throw.
            return new Field[]{
                    JsonRpcPacket.class.getDeclaredField( "jsonrpc" ),
                    JsonRpcPacket.class.getDeclaredField( "method" ),
                    JsonRpcPacket.class.getDeclaredField( "params" ),
                    JsonRpcPacket.class.getDeclaredField( "id" )
            };
        } catch( NoSuchFieldException e ) {
            throw new IllegalStateException( e );
        }
    }
    /////////////// End Declared Fields////////////////////


    /**
     * Method is called by dispatcher to wrap result.
     * @param result of request
     * @return json rpc result object
     */
    @Nonnull
    public JsonRpcResult result( Object result ) {
        // The response takes its id from this request.
        return new JsonRpcResultValue( this, result );
    }

    /**
     * Method that can be called to create an error response for this request.
     * @param errorCode in json rpc error object
     * @param errorMsg in json rpc error object
     * @param errorData in json rpc error object
     * @return json rpc result object
     */
    @Nonnull
    public JsonRpcResult error( int errorCode, String errorMsg, String errorData ) {
        return new JsonRpcResultError( this, errorCode, errorMsg, errorData );
    }
}
