package com.zaldevik.bl.service.discovery;

import com.zaldevik.bl.serialization.SerializationException;
import com.zaldevik.bl.service.discovery.beans.ServerEndpoint;

import java.io.IOException;
import java.security.cert.Certificate;
import java.util.Set;

/**
 * Advertises the endpoints of a deployed Service
 * 
 * <p>Implementing types should provide any number of
 * {@link ServerEndpoint} instances based on the supplied parameters.</p>
 *
 * @see ServerEndpoint
 */
public interface ServerAdvertiser {

	/**
	 * Broadcasts the endpoints of a service listening on the specified {@code listeningPort},
	 * which embeds the specified {@code myCertificate}
	 * 
	 * @param myCertificate the certificate to embed in the advertised endpoints
	 * @param listeningPort the port on which the advertised endpoint is listening
	 * @return the advertised {@link ServerEndpoint} instances
	 * @throws IOException when an I/O error occurs
	 * @throws SerializationException when the endpoints description message
	 * cannot be serialized
	 */
	Set<ServerEndpoint> advertise(Certificate myCertificate, int listeningPort) throws IOException, SerializationException;
	
}
