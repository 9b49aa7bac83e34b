package com.zaldevik.bl.service.http.server;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

/**
 * Constructs a {@link ServiceHttpServer} http server.
 * <p>
 * The server should become capable of accepting requests
 * when calling {@link ServiceHttpServer#start()}.
 * The server should also be trusting certificates from
 * clients that have completed the pairing process.
 */
public interface ServiceHttpServerFactory {

	/**
	 * Each call builds a new, unstarted server with its own trust manager and connection list, so
	 * nothing is shared between servers made by one factory.
	 */
	ServiceHttpServer newServer() throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, KeyManagementException;

}
