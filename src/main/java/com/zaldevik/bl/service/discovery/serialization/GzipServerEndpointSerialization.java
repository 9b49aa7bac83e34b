/*
 * Encodes endpoints by serializing them to text, encoding that text as UTF-8 and gzip-compressing
 * the bytes; decoding reverses these steps in the opposite order.
 */
package com.zaldevik.bl.service.discovery.serialization;

import com.zaldevik.bl.serialization.Serialization;
import com.zaldevik.bl.serialization.SerializationException;
import com.zaldevik.bl.service.discovery.ServerEndpointSerialization;
import com.zaldevik.bl.service.discovery.beans.ServerEndpoint;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * A gzip-compressed, UTF-8 text encoding of {@link ServerEndpoint} instances
 * delegating actual serialization to {@link Serialization} instances
 *
 */
public class GzipServerEndpointSerialization implements ServerEndpointSerialization {

	private final Serialization serialization;
	
	public GzipServerEndpointSerialization(Serialization serialization) {
		this.serialization = serialization;
	}

	@Override
	public byte[] serialize(ServerEndpoint advertisement) throws IOException, SerializationException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		GZIPOutputStream gout = new GZIPOutputStream(baos);
		gout.write(serialization.serialize(advertisement).getBytes("UTF-8"));
		// Closing writes the gzip trailer and flushes buffered data; calling toByteArray() before
		// this would return a truncated stream that cannot be decoded.
		gout.close();
		return baos.toByteArray();
	}

	@Override
	public ServerEndpoint deserialize(byte[] data) throws IOException, SerializationException {
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		// The constructor reads the gzip header at once, so data that is not gzip fails here with
		// an IOException.
		GZIPInputStream gin = new GZIPInputStream(bais);
		ByteArrayOutputStream decompressed = new ByteArrayOutputStream();
		byte [] buffer = new byte[1024];
		int read;
		// Copies the decompressed bytes in 1024-byte chunks until read() reports end of stream
		// with -1, so a payload of any size is handled.
		while ((read = gin.read(buffer)) != -1) {
			decompressed.write(buffer, 0, read);
		}
		String json = new String(decompressed.toByteArray(), "UTF-8");
		return serialization.deserialize(json, ServerEndpoint.class);
	}

}
