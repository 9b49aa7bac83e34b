/*
 * Compares the client's built-in version with the version reported by the server's data service,
 * and stops initialization with an exception when they differ.
 */
package com.zaldevik.fx.app.initialization.update;

import com.zaldevik.bl.service.ServiceBundle;
import com.zaldevik.fx.app.initialization.InitializationConsumer;
import com.zaldevik.versioning.ApplicationVersion;

public class CheckVersion implements InitializationConsumer<ServiceBundle> {

    @Override
    public void accept(final ServiceBundle input) throws Exception {
        ApplicationVersion serverVersion = input.getDataService().getVersion();
        // Only exact results are matched: -1 throws ClientUpgradeRequired with the server version,
        // 1 throws ServerUpgradeRequired, and 0 or any other value lets startup continue.
        switch (ApplicationVersion.VERSION.compareTo(serverVersion)) {
            case -1: //new version of client found
                throw new ClientUpgradeRequired(serverVersion);
            case 1: //new version of server found
                throw new ServerUpgradeRequired();
            case 0: //versions are equal
            default:
                return;
        }
    }

}
