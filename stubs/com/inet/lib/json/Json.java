/*
 * Stand-in for the server's com.inet.lib.json.Json: binds JSON to Java objects and back. Gson's streaming JsonReader
 * and JsonWriter read and write the text itself.
 */
package com.inet.lib.json;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.google.gson.stream.MalformedJsonException;
import com.inet.annotations.JsonData;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.invoke.MethodType;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Reads and writes JSON values.
 */
public class Json {

    /**
     * Read exactly one JSON value from the reader, and nothing past it: the same reader carries the next value.
     *
     * @param reader the reader
     * @param type the type of the value
     * @param extraData takes the keys that match no field
     * @param resolver resolves the types of the fields and elements
     * @param <T> the type of the value
     * @return the value, or null for JSON null
     * @throws IOException if the reader fails, an EOFException at the end of the input
     * @throws JsonException if the text is no JSON or does not fit the type
     */
    public <T> T fromJson( Reader reader, Class<T> type, Map<String, Object> extraData, JsonTypeResolver resolver ) throws IOException {
        try {
            return type.cast( read( new JsonReader( new OneCharReader( reader ) ), type, extraData, resolver ) );
        } catch( ResolverException e ) {
            // what the resolver throws passes on unchanged
            throw (RuntimeException)e.getCause();
        } catch( MalformedJsonException | IllegalStateException | NumberFormatException | ReflectiveOperationException e ) {
            throw new JsonException( e );
        }
    }

    private Object read( JsonReader in, Type type, Map<String, Object> extraData, JsonTypeResolver resolver ) throws IOException, ReflectiveOperationException {
        if( in.peek() == JsonToken.NULL ) {
            in.nextNull();
            return null;
        }
        Class<?> raw = type instanceof ParameterizedType ? (Class<?>)((ParameterizedType)type).getRawType() : type instanceof Class ? (Class<?>)type : Object.class;
        if( raw == Object.class ) {
            switch( in.peek() ) {
                case BEGIN_OBJECT:
                    raw = LinkedHashMap.class;
                    break;
                case BEGIN_ARRAY:
                    raw = ArrayList.class;
                    break;
                case BOOLEAN:
                    return in.nextBoolean();
                case NUMBER:
                    return number( in.nextString() );
                default:
                    return in.nextString();
            }
        }
        raw = MethodType.methodType( raw ).wrap().returnType();
        if( raw == Void.class ) {
            in.skipValue();
            return null;
        }
        if( raw == String.class ) {
            return in.nextString();
        }
        if( raw == Boolean.class ) {
            return in.nextBoolean();
        }
        if( Map.class.isAssignableFrom( raw ) ) {
            @SuppressWarnings( "unchecked" )
            Map<Object, Object> map = raw.isInterface() ? new LinkedHashMap<>() : (Map<Object, Object>)newInstance( raw );
            Type[] keyAndValue = raw == Properties.class ? new Type[] { String.class, String.class } : typeArguments( type, 2 );
            Method valueOf = keyAndValue[0] instanceof Class ? staticValueOf( (Class<?>)keyAndValue[0] ) : null;
            in.beginObject();
            while( in.hasNext() ) {
                String key = in.nextName();
                map.put( valueOf == null ? key : valueOf.invoke( null, key ), read( in, keyAndValue[1], extraData, resolver ) );
            }
            in.endObject();
            return map;
        }
        if( raw.isArray() ) {
            List<Object> list = readElements( in, new ArrayList<>(), raw.getComponentType(), extraData, resolver );
            Object array = Array.newInstance( raw.getComponentType(), list.size() );
            for( int i = 0; i < list.size(); i++ ) {
                Array.set( array, i, list.get( i ) );
            }
            return array;
        }
        if( Collection.class.isAssignableFrom( raw ) ) {
            @SuppressWarnings( "unchecked" )
            Collection<Object> collection = !raw.isInterface() ? (Collection<Object>)newInstance( raw )
                            : Set.class.isAssignableFrom( raw ) ? new LinkedHashSet<>() : new ArrayList<>();
            return readElements( in, collection, typeArguments( type, 1 )[0], extraData, resolver );
        }
        if( raw.getAnnotation( JsonData.class ) != null ) {
            Object object = newInstance( raw );
            in.beginObject();
            while( in.hasNext() ) {
                String name = in.nextName();
                Field field = field( raw, name );
                if( field == null ) {
                    Object value = read( in, Object.class, extraData, resolver );
                    if( extraData != null ) {
                        extraData.put( name, value );
                    }
                } else {
                    field.set( object, read( in, resolved( () -> resolver.getGenericType( object, field ) ), extraData, resolver ) );
                }
            }
            in.endObject();
            return object;
        }
        Method valueOf = staticValueOf( raw );
        if( valueOf == null ) {
            throw new JsonException( "Can not read JSON as " + type.getTypeName() );
        }
        return valueOf.invoke( null, in.nextString() );
    }

    private <C extends Collection<Object>> C readElements( JsonReader in, C collection, Type elementType, Map<String, Object> extraData, JsonTypeResolver resolver ) throws IOException, ReflectiveOperationException {
        in.beginArray();
        while( in.hasNext() ) {
            collection.add( read( in, resolved( () -> resolver.getCollectionValueType( collection, elementType ) ), extraData, resolver ) );
        }
        in.endArray();
        return collection;
    }

    /**
     * An integral number is an Integer where it fits, else a Long; any other number is a Double.
     */
    private static Object number( String text ) {
        try {
            long value = Long.parseLong( text );
            if( value == (int)value ) {
                return Integer.valueOf( (int)value );
            }
            return Long.valueOf( value );
        } catch( NumberFormatException e ) {
            return Double.valueOf( text );
        }
    }

    private static Type[] typeArguments( Type type, int count ) {
        if( type instanceof ParameterizedType ) {
            return ((ParameterizedType)type).getActualTypeArguments();
        }
        Type[] types = new Type[count];
        Arrays.fill( types, Object.class );
        return types;
    }

    private static Object newInstance( Class<?> type ) throws ReflectiveOperationException {
        Constructor<?> constructor = type.getDeclaredConstructor();
        constructor.setAccessible( true );
        return constructor.newInstance();
    }

    private static Field field( Class<?> type, String name ) {
        for( Class<?> c = type; c != null; c = c.getSuperclass() ) {
            for( Field field : c.getDeclaredFields() ) {
                if( field.getName().equals( name ) && !Modifier.isStatic( field.getModifiers() ) ) {
                    field.setAccessible( true );
                    return field;
                }
            }
        }
        return null;
    }

    private static Method staticValueOf( Class<?> type ) {
        try {
            Method valueOf = type.getMethod( "valueOf", String.class );
            return Modifier.isStatic( valueOf.getModifiers() ) ? valueOf : null;
        } catch( NoSuchMethodException e ) {
            return null;
        }
    }

    private static Type resolved( Supplier<Type> resolverCall ) {
        try {
            return resolverCall.get();
        } catch( RuntimeException e ) {
            throw new ResolverException( e );
        }
    }

    /**
     * Write one JSON value.
     *
     * @param value the value
     * @param writer the writer
     * @throws IOException if the writer fails
     */
    public void toJson( Object value, Writer writer ) throws IOException {
        JsonWriter out = new JsonWriter( writer );
        try {
            write( out, value );
        } catch( ReflectiveOperationException e ) {
            throw new JsonException( e );
        }
        out.flush();
    }

    private void write( JsonWriter out, Object value ) throws IOException, ReflectiveOperationException {
        if( value == null ) {
            out.nullValue();
        } else if( value instanceof Boolean ) {
            out.value( (Boolean)value );
        } else if( value instanceof Number ) {
            out.value( (Number)value );
        } else if( value instanceof Enum ) {
            out.value( ((Enum<?>)value).name() );
        } else if( value instanceof Map ) {
            out.beginObject();
            for( Map.Entry<?, ?> entry : ((Map<?, ?>)value).entrySet() ) {
                out.name( String.valueOf( entry.getKey() ) );
                write( out, entry.getValue() );
            }
            out.endObject();
        } else if( value instanceof Collection ) {
            out.beginArray();
            for( Object element : (Collection<?>)value ) {
                write( out, element );
            }
            out.endArray();
        } else if( value.getClass().isArray() ) {
            out.beginArray();
            for( int i = 0; i < Array.getLength( value ); i++ ) {
                write( out, Array.get( value, i ) );
            }
            out.endArray();
        } else if( value instanceof CharSequence || value instanceof Character || staticValueOf( value.getClass() ) != null ) {
            out.value( value.toString() );
        } else {
            out.beginObject();
            for( Field field : fieldsToWrite( value.getClass() ) ) {
                field.setAccessible( true );
                out.name( field.getName() );
                write( out, field.get( value ) );
            }
            out.endObject();
        }
    }

    /**
     * The fields that a class lists in its own static getDeclaredFields(), else all its non-static fields.
     */
    private static List<Field> fieldsToWrite( Class<?> type ) throws ReflectiveOperationException {
        for( Method method : type.getDeclaredMethods() ) {
            if( method.getName().equals( "getDeclaredFields" ) && method.getParameterCount() == 0 && Modifier.isStatic( method.getModifiers() ) ) {
                method.setAccessible( true );
                return List.of( (Field[])method.invoke( null ) );
            }
        }
        List<Field> fields = new ArrayList<>();
        for( Class<?> c = type; c != null; c = c.getSuperclass() ) {
            for( Field field : c.getDeclaredFields() ) {
                if( !Modifier.isStatic( field.getModifiers() ) ) {
                    fields.add( field );
                }
            }
        }
        return fields;
    }

    /**
     * Carries what the resolver throws past the translation of the parser's errors.
     */
    private static class ResolverException extends RuntimeException {

        ResolverException( RuntimeException cause ) {
            super( cause );
        }
    }

    /**
     * Hands the parser one character at a time, so that it reads nothing past the value.
     */
    private static class OneCharReader extends FilterReader {

        OneCharReader( Reader reader ) {
            super( reader );
        }

        @Override
        public int read( char[] buffer, int offset, int length ) throws IOException {
            return super.read( buffer, offset, Math.min( length, 1 ) );
        }
    }
}
