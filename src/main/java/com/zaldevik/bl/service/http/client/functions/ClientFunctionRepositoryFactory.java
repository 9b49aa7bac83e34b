/*
 * Builds a name-keyed repository holding one ClientFunction for each function that
 * DataServiceReflection lists, and all of them share the given HTTP client.
 */
package com.zaldevik.bl.service.http.client.functions;

import com.zaldevik.bl.http.client.HttpClient;
import com.zaldevik.bl.service.reflection.DataServiceReflection;
import com.zaldevik.bl.service.reflection.ServiceFunction;

public class ClientFunctionRepositoryFactory {

    public static ClientFunctionRepository newReflectingRepository(HttpClient client) {
        SimpleClientFunctionRepository repository = new SimpleClientFunctionRepository();
        for (ServiceFunction function : DataServiceReflection.listFunctions()) {
            repository.putFunction(new ClientFunction(client, function));
        }
        // Returned as the interface type, so callers get lookup access only.
        return repository;
    }

}
