package com.inet.processbridge.handler;

import com.inet.annotations.JsonData;

import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

enum ParameterMode {
  /**
   *If the class is JSON serializable the parameter should be transmitted as JSON
   */
  JSON,

  /**
   * If the class is not JSON serializable the parameter is transmitted by reference.
   */
  BYREF;

  private static final ConcurrentHashMap<Type, ParameterMode> MODES = new ConcurrentHashMap<>();

  /**
   * Create the parameter mode for the given type. The value is cached.
   *
   * @param type to detect mode
   * @return json for primitives, strings, Properties, enums, JsonData classes, classes with a static valueOf(String),
   *         arrays of these and known Maps, Lists and Sets of these, otherwise byref
   */
  static @Nonnull ParameterMode forType( @Nonnull Type type) {
    // Plain get and put instead of computeIfAbsent, because the recursive call for type arguments
    // writes to this map while the outer type is still being resolved. Concurrent first lookups
    // may compute the same type twice, but they store the same mode.
    ParameterMode mode = MODES.get(type);
    if (mode == null) {
      if (type instanceof Class && isJsonClass((Class<?>)type)) {
        mode = JSON;
      } else if (type instanceof ParameterizedType && isJsonParameterized((ParameterizedType)type)) {
        mode = JSON;
      } else {
        // Type variables, wildcards, generic arrays and other parameterized types end here.
        mode = BYREF;
      }
      MODES.put(type, mode);
    }
    return mode;
  }

  /**
   * Detect if the class is serializable by JSON.
   *
   * @param c class
   * @return true if json serializable
   */
  private static boolean isJsonClass(Class<?> c) {
    // Arrays recurse on their component type, so int[][] is JSON but Object[] is BYREF. A raw List
    // or Map class is BYREF.
    return c.isPrimitive() || c == String.class || c == Properties.class || Enum.class.isAssignableFrom(c)
        || c.getAnnotation(JsonData.class) != null || hasStaticValueOf(c) || (c.isArray() && isJsonClass(c.getComponentType()));
  }

  private static boolean hasStaticValueOf(Class<?> c) {
    try {
      // getMethod sees public methods only, inherited ones included. A missing method throws and
      // counts as not JSON.
      return Modifier.isStatic(c.getMethod("valueOf", String.class).getModifiers());
    } catch (Exception ex) {
      return false;
    }
  }

  /**
   * Detect it is known Map, Set or List that all parameters are JSON parameters.
   *
   * @param type parameterized type
   * @return true if JSON
   */
  private static boolean isJsonParameterized(ParameterizedType type) {
    if (type.getRawType() instanceof Class<?>) {
      Class<?> c = (Class<?>)type.getRawType();
      if (Map.class.isAssignableFrom(c) || Set.class.isAssignableFrom(c) || List.class.isAssignableFrom(c)) {
        // Every type argument must be JSON. For example, Map<String, List<Integer>> is JSON
        // because Integer has a static valueOf(String), while Map<String, Object> is BYREF.
        for (Type param : type.getActualTypeArguments()) {
          if (ParameterMode.forType(param) != JSON) {
            return false;
          }
        }
        return true;
      }
    }
    return false;
  }
}
