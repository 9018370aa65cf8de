package com.inet.processbridge.api;

import com.inet.annotations.InternalApi;
import com.inet.processbridge.ProcessBridgeServerPlugin;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Default Implementation for {@link ProcessBridgeApi}, that use class and method names
 */
@InternalApi
public class DefaultProcessBridgeApi implements ProcessBridgeApi {

    /**
     * Applied to every member added through add(Class), add(Method) or add(Constructor).
     */
    private final boolean asynchronous;

    /**
     * Keys are "declaringClassName.methodName", and constructors use "<init>".
     */
    private Map<String, ExecutableDescription> descriptions;

    /**
     * Classes wait here until the first get, then are expanded and cleared.
     */
    private Set<Class<?>> pendingClasses;

    /**
     * Create Api without asynchrony methods
     */
    public DefaultProcessBridgeApi() {
        this(false);
    }

    /**
     * @param asynchronous true, means all methods runs asynchronously
     */
    public DefaultProcessBridgeApi(boolean asynchronous) {
        this.asynchronous = asynchronous;
    }

    @Override
    public @Nullable ExecutableDescription get(String key) {
        // Expands queued classes first so members added by add(Class) can be found.
        loadPendingClasses();
        return descriptions.get(key);
    }

    /**
     * Add a class. All public methods and constructors are stored.
     *
     * @param clazz the class
     */
    public void add(@Nonnull Class<?> clazz) {
        if (pendingClasses == null) {
            pendingClasses = new HashSet<>();
        }
        pendingClasses.add(clazz);
    }

    /**
     * Add a single method
     *
     * @param f the method
     */
    public void add(@Nonnull Method f) {
        try {
            // A failure here is only logged, and the member is still registered.
            f.setAccessible(true);
        } catch (SecurityException e) {
            ProcessBridgeServerPlugin.LOGGER.error(e);
        }
        add(f.getDeclaringClass().getName(), f.getName(), f, asynchronous);
    }

    /**
     * Add a constructor
     *
     * @param constructor the constructor
     */
    public void add(@Nonnull Constructor<?> constructor) {
        try {
            constructor.setAccessible(true);
        } catch (SecurityException e) {
            ProcessBridgeServerPlugin.LOGGER.error(e);
        }
        add(constructor.getDeclaringClass().getName(), "<init>", constructor, asynchronous);
    }

    /**
     * Add constructor
     *
     * @param className name of the class
     * @param methodName "&lt;init&gt;"
     * @param constructor the constructor
     * @param asynchrony true, if the constructor could be invoke in parallel
     */
    public void add(@Nonnull String className, @Nonnull String methodName, @Nonnull Constructor<?> constructor, boolean asynchrony) {
        if (descriptions == null) {
            descriptions = new HashMap<>();
        }
        String key = className + '.' + methodName;
        // A second constructor of the same class maps to the same key. The key then holds an
        // OverloadedDescription that refuses every call.
        if (descriptions.put(key, new ConstructorDescription(constructor, asynchrony)) != null) {
            descriptions.put(key, new OverloadedDescription(constructor));
        }
    }

    /**
     * register a method
     *
     * @param className name of the class
     * @param methodName name of the method
     * @param method the method
     * @param asynchrony true, if the method could be invoke in parallel
     */
    public void add(@Nonnull String className, @Nonnull String methodName, @Nonnull Method method, boolean asynchrony) {
        if (descriptions == null) {
            descriptions = new HashMap<>();
        }
        String key = className + '.' + methodName;
        ExecutableDescription previous = descriptions.put(key, new MethodDescription(method, asynchrony));
        if (previous != null) {
            // Re-adding the same Method keeps the key callable. Only a different method under the
            // same name marks it overloaded.
            if (!Objects.equals(method, previous.getExecutable())) {
                descriptions.put(key, new OverloadedDescription(method)); // this is an overloaded api
            }
        }
    }

    private void loadPendingClasses() {
        if (pendingClasses != null) {
            for (Class cl : pendingClasses) {
                // Only public constructors and public methods, inherited ones included, are
                // registered. Keys use the declaring class, so an inherited equals lands under
                // "java.lang.Object.equals".
                Constructor<?>[] constructors = cl.getConstructors();
                for (Constructor<?> c : constructors) {
                    add(c);
                }
                Method[] methods = cl.getMethods();
                for (Method m : methods) {
                    add(m);
                }
            }
            // Cleared so the expansion runs only once.
            pendingClasses = null;
        }
    }
}
