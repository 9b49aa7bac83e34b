/*
 * Looks up client functions by name; callers check hasFunction before calling getFunction.
 */
package com.zaldevik.bl.service.http.client.functions;

public interface ClientFunctionRepository {

    boolean hasFunction(String functionName);

    ClientFunction getFunction(String functionName);
}
