/*
 * Stand-in for the server's com.inet.lib.json.JsonTypeResolver: lets the caller choose the types while JSON is read.
 */
package com.inet.lib.json;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.Collection;

/**
 * Resolves the types of the values while {@link Json} reads them.
 */
public class JsonTypeResolver {

    /**
     * @param object the object whose field is read next
     * @param field the field
     * @return the type of the value of the field
     */
    protected Type getGenericType( Object object, Field field ) {
        return field.getGenericType();
    }

    /**
     * @param collection the collection with the elements read so far
     * @param elementType the element type of the collection
     * @return the type of the next element
     */
    protected Type getCollectionValueType( Collection<Object> collection, Type elementType ) {
        return elementType;
    }
}
