/*
 * Builds a server function repository that exposes every function listed by DataServiceReflection,
 * each bound to the given data service through reflection.
 */
package com.zaldevik.bl.service.http.server.functions;

import com.zaldevik.bl.http.server.ServerFunctionRepository;
import com.zaldevik.bl.http.server.SimpleServerFunctionRepository;
import com.zaldevik.bl.service.DataService;
import com.zaldevik.bl.service.http.server.functions.reflection.ReflectingServerFunction;
import com.zaldevik.bl.service.reflection.DataServiceReflection;
import com.zaldevik.bl.service.reflection.ServiceFunction;

/**
 * Utility class containing helpful static methods.
 */
public class ServerFunctionRepositoryFactory {

	public static ServerFunctionRepository newReflectingRepository(DataService service) {
		SimpleServerFunctionRepository repository = new SimpleServerFunctionRepository();
		// Every listed function wraps the same service instance, and what putFunction does with
		// duplicate endpoints rests with SimpleServerFunctionRepository.
		for (ServiceFunction function: DataServiceReflection.listFunctions()) {
			repository.putFunction(ReflectingServerFunction.newInstance(service, function));
		}
		return repository;
	}

}
