package com.inet.processbridge.jsonrpc;

import com.inet.annotations.JsonData;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of all json rpc classes.
 */
@JsonData
public abstract class JsonRpcPacket {
    private String                   jsonrpc;

    private String                   method;

    private List<Object>             params;

    private Object                   result;

    private HashMap<String, Object> error;

    private Object                   id;

    JsonRpcPacket() {
    }

    /**
     * Outgoing request form: the version is fixed at "2.0" and the int id is boxed to Integer.
     */
    JsonRpcPacket( String method, List<Object> params, int id ) {
        this.jsonrpc = "2.0";
        this.method = method;
        this.params = params;
        this.id = id;
    }

    /**
     * Response form: the id is copied from the request, and stays null when the request is null.
     */
    JsonRpcPacket( JsonRpcRequest request, Object result, HashMap<String, Object> error ) {
        this.jsonrpc = "2.0";
        this.result = result;
        this.error = error;
        if ( request != null ) {
            this.id = request.getId();
        }
    }

    /////////////// Start Declared Fields////////////////////
    /**
     * @return list of fields like {@link ObjectTypeStructure#rereferenceClasses} needs
     */
    public static Field[] getDeclaredFields() {
        // The base class lists no fields; each subclass lists the ones it serialises.
        return new Field[] {};
    }
    /////////////// End Declared Fields////////////////////

    /**
     * @return String
     */
    public String getMethod() {
        return this.method;
    }

    /**
     * @return List
     */
    public List<Object> getParams() {
        return this.params;
    }

    /**
     * Shortcut to get param.
     * @param idx of parameter
     * @return parameter value
     */
    public Object getParam( int idx ) {
        // Null params give null, but an index out of range still throws from List.get.
        return this.params != null ? this.params.get( idx ) : null;
    }

    /**
     * @return Object
     */
    public Object getResult() {
        return this.result;
    }

    /**
     * @return Map
     */
    public Map<String, Object> getError() {
        return this.error;
    }

    /**
     * @return int
     */
    public int getErrorCode() {
        if ( this.error != null ) {
            try {
                // A code held as a number is taken as it is, and one held as a String is parsed, so
                // -32601 and "-32601" give -32601; a missing or non-numeric code falls through to 0.
                Object code = this.error.get( "code" );
                return code instanceof Number ? ((Number)code).intValue() : Integer.valueOf((String) code );
            } catch ( Throwable t ) {
                // ignore
            }
        }
        return 0;
    }

    /**
     * @return Object
     */
    public Object getId() {
        return this.id;
    }

}
