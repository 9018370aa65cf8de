package com.inet.processbridge.api;

import com.inet.annotations.InternalApi;

import java.lang.reflect.Constructor;
import java.lang.reflect.Type;
import java.util.List;

/**
 * Constructor description
 */
@InternalApi
public class ConstructorDescription extends ExecutableDescription<Constructor<?>> {

    /**
     * Create new constructor description
     *
     * @param constructor the constructor
     * @param asynchrony true, if this constructor should run asynchronously
     */
    public ConstructorDescription(Constructor<?> constructor, boolean asynchrony) {
        super(constructor, asynchrony);
    }

    @Override
    public Object call(List<Object> list) throws ReflectiveOperationException {
        // The list holds only the constructor arguments. Unlike MethodDescription, it has no
        // leading receiver.
        return getExecutable().newInstance(list.toArray());
    }

    @Override
    public Type getReturnType() {
        // The result of a constructor is an instance of its declaring class.
        return getExecutable().getDeclaringClass();
    }

}
