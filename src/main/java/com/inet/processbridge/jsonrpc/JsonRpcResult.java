package com.inet.processbridge.jsonrpc;

import com.inet.annotations.JsonData;

import java.util.HashMap;

/**
 * Base of all json rpc answers.
 */
@JsonData
public abstract class JsonRpcResult extends JsonRpcPacket {

    /**
     * @param request the answered request, or null if it could not be read
     * @param result the result value
     * @param error the error object
     */
    JsonRpcResult( JsonRpcRequest request, Object result, HashMap<String, Object> error ) {
        super( request, result, error );
    }
}
