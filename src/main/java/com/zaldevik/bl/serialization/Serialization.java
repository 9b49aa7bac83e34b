package com.zaldevik.bl.serialization;

import com.zaldevik.bl.serialization.json.JsonSerialization;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;

/**
 * Base interface for serialization/deserialization of beans
 */
@JsonTypeInfo(use =  JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes(value = {
		@JsonSubTypes.Type(value = JsonSerialization.class, name = "JSON")
})
public interface Serialization {
	// Kept out of JSON output. The subtype is carried in the "type" property instead, and "JSON"
	// maps to JsonSerialization.
	@JsonIgnore
	public String getMimeType();
	
	/**
	 * Serialize an object to a string
	 * @param obj The object to convert to a string
	 * @return A string of the object
	 * @throws SerializationException If the object cannot be serialized
	 */
	public String serialize(Object obj) throws SerializationException, IOException;
	
	/**
	 * Serialize an object to a stream
	 * @param obj The object to convert to a stream
	 * @param out The output stream to write the object to
	 * @throws SerializationException If the object cannot be serialized
	 * @throws IOException If the stream cannot be written to
	 */
	public void serialize(Object obj, OutputStream out) throws SerializationException, IOException;
	
	/**
	 * Deserialize the beans contained in a string
	 * @param raw The string to parse
	 * @param type The type of the object expected
	 * @return The instantiation of the object
	 * @throws SerializationException If the input cannot be converted to beans
	 */
	public<T> T deserialize(String raw, Type type) throws SerializationException;
	
	/**
	 * Deserialize the beans contained in a stream
	 * @param raw The stream to parse
	 * @param type The type of the object expected
	 * @return The instantiation of the object
	 * @throws SerializationException If the input cannot be converted to beans
	 */
	public<T> T deserialize(InputStream raw, Type type) throws SerializationException;
}
