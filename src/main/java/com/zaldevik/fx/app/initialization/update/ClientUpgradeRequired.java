/*
 * Initialization failure raised when the server reports a newer version than the client; it
 * carries that server version for whoever handles the failure.
 */
package com.zaldevik.fx.app.initialization.update;

import com.zaldevik.fx.app.initialization.exception.InitializationException;
import com.zaldevik.versioning.ApplicationVersion;

public class ClientUpgradeRequired extends InitializationException {

    private final ApplicationVersion serverVersion;

    public ClientUpgradeRequired(ApplicationVersion serverVersion) {
        this.serverVersion = serverVersion;
    }

    public ApplicationVersion getServerVersion() {
        return serverVersion;
    }
}
