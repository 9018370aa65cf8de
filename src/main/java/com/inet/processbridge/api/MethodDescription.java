package com.inet.processbridge.api;

import com.inet.annotations.InternalApi;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.List;

/**
 * Method description
 */
@InternalApi
public class MethodDescription extends ExecutableDescription<Method> {

    private final boolean isStatic;

    /**
     * Create a new method description
     *
     * @param method the method
     * @param asynchrony true, if the method should run asynchronously
     */
    public MethodDescription(Method method, boolean asynchrony) {
        super(method, asynchrony);
        // Decides whether the call list starts with the receiver object.
        isStatic = Modifier.isStatic(method.getModifiers());
    }

    @Override
    public Type getParamType(int idx) {
        if (!isStatic) {
            // For an instance method put(String, Object), index 0 is the declaring class, 1 maps
            // to String and 2 to Object.
            if (idx == 0) { // first param of non static method is "this"
                return getExecutable().getDeclaringClass();
            }
            idx--;
        }
        return super.getParamType(idx);
    }

    @Override
    public Object call(List<Object> list) throws ReflectiveOperationException {
        if (isStatic) {
            return getExecutable().invoke(null, list.toArray());
        }
        // The first list entry is the receiver and the rest are arguments. An empty list fails in
        // get(0).
        return getExecutable().invoke(list.get(0), list.subList(1, list.size()).toArray());
    }

    @Override
    public Type getReturnType() {
        return getExecutable().getGenericReturnType();
    }

}
