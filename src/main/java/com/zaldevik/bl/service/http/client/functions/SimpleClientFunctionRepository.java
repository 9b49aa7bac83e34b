package com.zaldevik.bl.service.http.client.functions;

import java.util.HashMap;
import java.util.Map;

/**
 * Client functions by name.
 */
public class SimpleClientFunctionRepository implements ClientFunctionRepository {

    private final Map<String, ClientFunction> functions = new HashMap<>();

    public void putFunction(ClientFunction function) {
        // A later function with the same name replaces the earlier one.
        functions.put(function.getName(), function);
    }

    @Override
    public boolean hasFunction(String functionName) {
        return functions.containsKey(functionName);
    }

    @Override
    public ClientFunction getFunction(String functionName) {
        // Null for an unknown name; hasFunction tells the cases apart.
        return functions.get(functionName);
    }
}
