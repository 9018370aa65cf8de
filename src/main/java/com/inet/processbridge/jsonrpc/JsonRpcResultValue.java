package com.inet.processbridge.jsonrpc;

import com.inet.annotations.JsonData;

import java.lang.reflect.Field;

/**
 * json rpc answer with a result value
 */
@JsonData
public class JsonRpcResultValue extends JsonRpcResult {

    /**
     * @param request the answered request
     * @param result the result value
     */
    public JsonRpcResultValue( JsonRpcRequest request, Object result ) {
        super( request, result, null );
    }

    /////////////// Start Declared Fields////////////////////
    /**
     * @return the fields that are written to json, in this order
     */
    public static Field[] getDeclaredFields() {
        try {
            // The result is written even when it is null.
            return new Field[]{
                    JsonRpcPacket.class.getDeclaredField( "jsonrpc" ),
                    JsonRpcPacket.class.getDeclaredField( "result" ),
                    JsonRpcPacket.class.getDeclaredField( "id" )
            };
        } catch( NoSuchFieldException e ) {
            throw new IllegalStateException( e );
        }
    }
    /////////////// End Declared Fields////////////////////
}
