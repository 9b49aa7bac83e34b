/*
 * Stateless initialization failure raised when the client is newer than the server.
 */
package com.zaldevik.fx.app.initialization.update;

import com.zaldevik.fx.app.initialization.exception.InitializationException;

public class ServerUpgradeRequired extends InitializationException {
}
