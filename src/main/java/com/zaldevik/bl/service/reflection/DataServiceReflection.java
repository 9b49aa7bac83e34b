/*
 * Describes each method declared on DataService as a ServiceFunction record: its name, its boxed
 * single input type, its generic return type, the Method itself, and an HTTP endpoint.
 * listFunctions maps every declared method through toFunction.
 */
package com.zaldevik.bl.service.reflection;

import com.zaldevik.bl.http.ServiceEndpoint;
import com.zaldevik.bl.http.endpoints.HttpEndpoint;
import com.zaldevik.bl.http.endpoints.ImmutableHttpEndpoint;
import com.zaldevik.bl.service.DataService;
import com.zaldevik.bl.util.reflect.Boxing;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class DataServiceReflection {
    public static List<ImmutableServiceFunction> listFunctions() {
        List<ImmutableServiceFunction> functionList = new ArrayList<>();
        // getDeclaredMethods does not guarantee any order, so the order of the list is
        // unspecified.
        for (Method method : DataService.class.getDeclaredMethods()) {
            functionList.add(toFunction(method));
        }
        return functionList;
    }

    public static ImmutableServiceFunction toFunction(Method method) {
        // Rejects methods from any other type, including inherited ones, so that only
        // DataService's own methods become functions.
        if (!DataService.class.equals(method.getDeclaringClass())) {
            throw new IllegalStateException("toFunction only accepts DataService methods");
        }
        Class<?>[] parameterTypes = method.getParameterTypes();
        // Only the first parameter becomes the input type; a method with no parameters gets
        // Void.class.
        Class<?> inputType = parameterTypes.length > 0 ? Boxing.box(parameterTypes[0]) : Void.class;
        Type returnType = method.getGenericReturnType();
        // Every DataService method must carry @ServiceEndpoint. Its value and the path "/" plus
        // the method name make up the endpoint; a method named getItems, for example, maps to
        // "/getItems".
        HttpEndpoint endpoint = new ImmutableHttpEndpoint(
                method.getAnnotation(ServiceEndpoint.class).value(), String.format("/%s", method.getName()));

        return new ImmutableServiceFunction(method.getName(), inputType, returnType, method, endpoint);
    }
}
