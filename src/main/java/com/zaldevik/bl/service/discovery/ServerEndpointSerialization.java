package com.zaldevik.bl.service.discovery;

import com.zaldevik.bl.serialization.SerializationException;
import com.zaldevik.bl.service.discovery.beans.ServerEndpoint;

import java.io.IOException;

/**
 * Defines services to handle technology-specific encodings of {@link ServerEndpoint}
 * instances
 */
public interface ServerEndpointSerialization {

	
	/**
	 * Serializes the given {@link ServerEndpoint} into an opaque binary representation.
	 * 
	 * @param advertisement the {@link ServerEndpoint} to serialize
	 * @return a binary representation of the given advertisement
	 * @throws IOException when an I/O error occurs
	 * @throws SerializationException when the endpoint cannot be serialized
	 */
	byte [] serialize(ServerEndpoint advertisement) throws IOException, SerializationException;
	
	/**
	 * Deserializes the given binary representation of an endpoint advertisement;
	 * 
	 * @param data binary data created by calling {@link #serialize(ServerEndpoint)}
	 * @return the deserialized endpoint advertisement
	 * @throws IOException when an I/O error occurs
	 * @throws SerializationException when the data cannot be deserialized
	 */
	ServerEndpoint deserialize(byte [] data) throws IOException, SerializationException;
}
