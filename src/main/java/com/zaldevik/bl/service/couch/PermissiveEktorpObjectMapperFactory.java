/*
 * Ektorp object mapper factory whose mappers skip JSON properties that have no matching Java field
 * instead of failing deserialization.
 */
package com.zaldevik.bl.service.couch;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.ektorp.CouchDbConnector;
import org.ektorp.impl.StdObjectMapperFactory;

/**
 * Ektorp StdObjectMapperFactory that is permissive about incoming json and silently
 * doesn't map unknown property
 */
public class PermissiveEktorpObjectMapperFactory extends StdObjectMapperFactory {
	
	/**
	 * Holds only the mapper from the latest call; each call builds a new one and overwrites this
	 * field.
	 */
	private ObjectMapper inst = null;
	
	@Override
	public synchronized ObjectMapper createObjectMapper() {
		inst = super.createObjectMapper();
		applyConfiguration(inst);
		return inst;
	}
	
	@Override
	public ObjectMapper createObjectMapper(CouchDbConnector connector) {
		inst = super.createObjectMapper(connector);
		applyConfiguration(inst);
		return inst;
	}
	
	public void applyConfiguration(ObjectMapper objectMapper) {
		// With this set, documents carrying extra fields still load into beans that lack those
		// fields.
		objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);		
	}
}
