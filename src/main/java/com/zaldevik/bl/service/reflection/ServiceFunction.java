package com.zaldevik.bl.service.reflection;

import com.zaldevik.bl.http.endpoints.HttpEndpoint;

import java.lang.reflect.Method;
import java.lang.reflect.Type;

/**
 * Describes one callable service method together with the HTTP endpoint it is exposed on.
 */
public interface ServiceFunction {
    String getName();
    Class getInputType();
    Type getReturnType();
    Method getMethod();
    HttpEndpoint getEndpoint();
}
