/*
 * Binds one reflected service function to an HTTP client so it can be called remotely. A call
 * sends the input to the function's endpoint and asks the client to decode the reply as the
 * function's return type.
 */
package com.zaldevik.bl.service.http.client.functions;

import com.zaldevik.bl.http.client.HttpClient;
import com.zaldevik.bl.serialization.SerializationException;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.reflection.ServiceFunction;

/**
 * Adapts a ServiceFunction to function like a client side service, making it callable through an HttpClient.
 */
public class ClientFunction {

    private final HttpClient client;
    private final ServiceFunction function;

    public ClientFunction(HttpClient client, ServiceFunction function) {
        this.client = client;
        this.function = function;
    }

    public String getName() {
        return function.getName();
    }

    /**
     * The input is passed to the client as is and may be null for functions without an argument.
     */
    public Object call(Object input) throws ServiceException {
        try {
            return client.request(function.getEndpoint(), input, function.getReturnType());
        } catch (SerializationException e) {
            throw new ServiceException(e);
        }
    }
}
