/*
 * Adapts a reflected data service method into a server function. The endpoint and request type
 * come from the ServiceFunction, and call invokes the method on the bound service with the decoded
 * request as its only argument, or with no arguments when the request is null.
 */
package com.zaldevik.bl.service.http.server.functions.reflection;

import com.zaldevik.bl.http.endpoints.HttpEndpoint;
import com.zaldevik.bl.http.server.ServerFunction;
import com.zaldevik.bl.service.DataService;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.reflection.ServiceFunction;

import java.lang.reflect.InvocationTargetException;

public class ReflectingServerFunction implements ServerFunction {

	private final DataService dataService;
	private final ServiceFunction function;

	public static ServerFunction newInstance(DataService dataService, ServiceFunction function) {
		return new ReflectingServerFunction(dataService, function);
	}

	private ReflectingServerFunction(DataService dataService, ServiceFunction function) {
		this.dataService = dataService;
		this.function = function;
	}

	@Override
	public HttpEndpoint getEndpoint() {
		return function.getEndpoint();
	}

	@Override
	public Class<?> getRequestType() {
		return function.getInputType();
	}

	@Override
	public Object call(Object input, Object session) throws ServiceException {
		try {
			Object[] args;
			// A null argument array is treated by Method.invoke as zero arguments, so a null input
			// suits methods without parameters.
			if (input == null) {
				args = null;
			} else {
				args = new Object[] { input };
			}
			return function.getMethod().invoke(dataService, args);
		} catch (InvocationTargetException e) {
			// the data service's own failure travels to the client as it is
			if (e.getCause() instanceof ServiceException) throw (ServiceException) e.getCause();
			// Any other cause is wrapped with the function name, and the invocation exception is
			// kept as the cause.
			throw new ServiceException("unable to reflectively invoke method " + function.getName(), e);
		} catch (IllegalAccessException e) {
			throw new ServiceException("unable to reflectively invoke method " + function.getName(), e);
		}
	}

}
