package com.inet.processbridge.jsonrpc;

import com.inet.annotations.JsonData;

import java.lang.reflect.Field;
import java.util.HashMap;

/**
 * json rpc answer with an error object
 */
@JsonData
public class JsonRpcResultError extends JsonRpcResult {

    /**
     * @param request the answered request, or null if it could not be read
     * @param code in json rpc error object
     * @param message in json rpc error object
     * @param data in json rpc error object
     */
    public JsonRpcResultError( JsonRpcRequest request, int code, String message, String data ) {
        super( request, null, errorObject( code, message, data ) );
    }

    private static HashMap<String, Object> errorObject( int code, String message, String data ) {
        HashMap<String, Object> error = new HashMap<>();
        error.put( "code", code );
        error.put( "message", message );
        error.put( "data", data );
        return error;
    }

    /////////////// Start Declared Fields////////////////////
    /**
     * @return the fields that are written to json, in this order
     */
    public static Field[] getDeclaredFields() {
        try {
            return new Field[]{
                    JsonRpcPacket.class.getDeclaredField( "jsonrpc" ),
                    JsonRpcPacket.class.getDeclaredField( "error" ),
                    JsonRpcPacket.class.getDeclaredField( "id" )
            };
        } catch( NoSuchFieldException e ) {
            throw new IllegalStateException( e );
        }
    }
    /////////////// End Declared Fields////////////////////
}
