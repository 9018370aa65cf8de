/*
 * Decides, for each parameter or return type, whether a value crosses the bridge as JSON data or
 * as a reference that leaves the object on this side. of() checks plain classes with isJsonType
 * and parameterized types with isJsonParameterized, falls back to BYREF, and stores each answer in
 * a shared concurrent cache. The parameterized check calls of() on every type argument, so nested
 * generics are resolved and cached as well.
 */
package com.inet.processbridge.handler;

import com.inet.annotations.JsonData;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

/**
 * describes the transfer mode for an object
 *
 */
enum TransferMode {

    /**
     * default, transfer the data as JSON
     */
    JSON,
    /**
     * Transfer only a reference to the object, the object itself stays on this side
     */
    BYREF;

    private static final ConcurrentHashMap<Type, TransferMode> cache = new ConcurrentHashMap<>();

    /**
     * Return the {@link TransferMode} for the given type.
     * @param type the type of a parameter or result value
     * @return the found value
     */
    @Nonnull
    static TransferMode of(@Nonnull Type type) {
        TransferMode mode = cache.get(type);
        if (mode == null) {
            if (type instanceof Class<?> && isJsonType((Class<?>)type)) {
                mode = JSON;
            } else if (type instanceof ParameterizedType && isJsonParameterized((ParameterizedType)type)) {
                mode = JSON;
            } else {
                // Everything else stays here as a reference, e.g. List<Object>, because Object is
                // not a JSON type, or a bare type variable.
                mode = BYREF;
            }
            cache.put(type, mode);
        }
        return mode;
    }

    private static boolean isJsonType(Class<?> type) {
        // Integer counts as JSON through its static valueOf(String).
        if (type.isPrimitive() || type == String.class || type == Properties.class ||
                Enum.class.isAssignableFrom(type) ||
                type.getAnnotation(JsonData.class) != null ||
                hasStaticValueOf(type)) {
            return true;
        }
        // Arrays follow their component type, so int[][] unwraps to int and is JSON.
        if (type.isArray()) {
            return isJsonType(type.getComponentType());
        }
        return false;
    }

    private static boolean hasStaticValueOf(Class<?> type) {
        try {
            // getMethod sees only public methods, inherited ones included; a missing method throws
            // and counts as not JSON.
            Method valueOf = type.getMethod("valueOf", String.class);
            return Modifier.isStatic(valueOf.getModifiers());
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean isJsonParameterized(ParameterizedType type) {
        Type innerType = type.getRawType();
        if (innerType instanceof Class<?>) {
            Class<?> rawType = (Class<?>)innerType;
            // Only Map, Set and List qualify, and only when every argument is JSON: Map<String,
            // List<Integer>> is JSON, while Collection<String> is BYREF.
            if (Map.class.isAssignableFrom(rawType) || Set.class.isAssignableFrom(rawType) || List.class.isAssignableFrom(rawType)) {
                for (Type argType : type.getActualTypeArguments()) {
                    if (of(argType) != JSON) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }
}
