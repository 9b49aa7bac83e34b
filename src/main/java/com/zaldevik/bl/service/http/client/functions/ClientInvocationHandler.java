/*
 * Dynamic-proxy handler that routes each proxied method call to the client function whose name
 * matches the method name, passing at most one argument as the request input.
 */
package com.zaldevik.bl.service.http.client.functions;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public class ClientInvocationHandler implements InvocationHandler {

    private final ClientFunctionRepository repository;

    public ClientInvocationHandler(ClientFunctionRepository repository) {
        this.repository = repository;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        Object input = null;
        // Java passes null args to no-parameter methods, so input stays null for those calls,
        // while a method with two or more parameters is rejected.
        if (args != null) {
            if (args.length != 1) {
                throw new IllegalStateException("may only call with at most one argument.");
            }
            input = args[0];
        }

        // Matching is by name only, so overloaded methods all reach the same function.
        if (repository.hasFunction(method.getName())) {
            ClientFunction function = repository.getFunction(method.getName());
            return function.call(input);
        } else {
            throw new UnsupportedOperationException(String.format("No implementation for '%s'", method.getName()));
        }
    }
}
