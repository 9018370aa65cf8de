package com.inet.processbridge.api;

import com.inet.annotations.InternalApi;

import java.lang.reflect.Executable;
import java.lang.reflect.Type;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Description of a runnable method or constructor
 *
 * @param <E> the executable type
 */
@InternalApi
public abstract class ExecutableDescription<E extends Executable> {

    private final E executable;

    /**
     * RequestProcessor reads this to decide whether the call runs on its thread pool.
     */
    private final boolean isAsynchrony;


    /**
     * create new description
     *
     * @param executable the executable
     * @param isAsynchrony true means, that the executable should run asynchronously
     */
    public ExecutableDescription(E executable, boolean isAsynchrony) {
        this.executable = executable;
        this.isAsynchrony = isAsynchrony;
    }

    /**
     * @return true if the method should run asynchronously
     */
    public boolean isRunAsynchrony() {
        return isAsynchrony;
    }

    /**
     * @return the method or constructor that should be called
     */
    public @Nonnull E getExecutable() {
        return executable;
    }


    /**
     * The generic type of the given parameter
     *
     * @param idx the parameter index in the list of parameters
     * @return the type
     */
    public Type getParamType(int idx) {
        // The index counts the executable's own declared parameters. Subclasses shift it when the
        // call list carries a leading receiver.
        Type[] types = executable.getGenericParameterTypes();
        // An index past the last parameter throws, for example index 2 on a two-parameter method.
        if (idx >= types.length) {
            throw new IllegalArgumentException(executable + " does not have parameter: " + idx);
        }
        return types[idx];
    }

    /**
     * Call the method with the given parameter list
     *
     * @param list list of parameter values
     * @return return value
     * @throws ReflectiveOperationException if a problem during invocation occurs
     */
    public abstract Object call(List<Object> list) throws ReflectiveOperationException;

    /**
     * @return the return type
     */
    public abstract Type getReturnType();

}
