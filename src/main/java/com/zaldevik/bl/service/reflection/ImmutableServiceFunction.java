package com.zaldevik.bl.service.reflection;

import com.zaldevik.bl.http.endpoints.HttpEndpoint;

import java.lang.reflect.Method;
import java.lang.reflect.Type;

/**
 * Holds the five values of a ServiceFunction, set once in the constructor and returned as they are
 * by the getters.
 */
public class ImmutableServiceFunction implements ServiceFunction {
    private final String name;
    /**
     * The boxed first parameter type, or Void.class for a method with no parameters, as
     * DataServiceReflection supplies it.
     */
    private final Class inputType;
    /**
     * Kept as a generic Type so that type arguments such as List<String> are not lost.
     */
    private final Type returnType;
    private final Method method;
    private final HttpEndpoint endpoint;

    public ImmutableServiceFunction(String name, Class inputType, Type returnType, Method method, HttpEndpoint endpoint) {
        this.name = name;
        this.inputType = inputType;
        this.returnType = returnType;
        this.method = method;
        this.endpoint = endpoint;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Class getInputType() {
        return inputType;
    }

    @Override
    public Type getReturnType() {
        return returnType;
    }

    @Override
    public Method getMethod() {
        return method;
    }

    @Override
    public HttpEndpoint getEndpoint() {
        return endpoint;
    }
}
