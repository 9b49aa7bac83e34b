/*
 * Thrown when no server endpoint is found and no local server is chosen.
 */
package com.zaldevik.fx.app.initialization.exception;

public class ServerEndpointNotFoundException extends InitializationException {
}
