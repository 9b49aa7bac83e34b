/*
 * Creates a DataService as a JDK dynamic proxy. Every interface method call goes to a
 * ClientInvocationHandler built on the given function repository.
 */
package com.zaldevik.bl.service.http.client;

import com.zaldevik.bl.service.DataService;
import com.zaldevik.bl.service.http.client.functions.ClientFunctionRepository;
import com.zaldevik.bl.service.http.client.functions.ClientInvocationHandler;

import java.lang.reflect.Proxy;

public class ClientServiceFactory
{
    public static DataService newClient(final ClientFunctionRepository repository)
    {
        return (DataService) Proxy.newProxyInstance(
                DataService.class.getClassLoader(),
                new Class<?>[] {DataService.class},
                new ClientInvocationHandler(repository)
        );
    }
}
