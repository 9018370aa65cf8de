package com.inet.processbridge.api;

import java.lang.reflect.Executable;
import java.lang.reflect.Type;
import java.util.List;

/**
 * This class represents a ProcessBridge interface that could not be called due to the fact that the interface is defined more than once. An exception is
 * thrown if it is attempted to access such an api.
 */
class OverloadedDescription extends ExecutableDescription<Executable> {

    /**
     * Create new description
     *
     * @param executable the executable
     */
    OverloadedDescription(Executable executable) {
        // Never asynchronous, since it can never be invoked.
        super(executable, false);
    }

    @Override
    public Object call(List<Object> list) throws ReflectiveOperationException {
        // Every access fails, so a caller never silently gets one of several overloads.
        throw overloadedError();
    }

    @Override
    public Type getReturnType() {
        throw overloadedError();
    }

    @Override
    public Type getParamType(int idx) {
        // Overridden as well, so parameter typing during JSON parsing already fails for an
        // overloaded key.
        throw overloadedError();
    }

    private IllegalStateException overloadedError() {
        return new IllegalStateException("Overloaded API can not be used: " + getExecutable().getDeclaringClass() + "." + getExecutable().getName());
    }
}
