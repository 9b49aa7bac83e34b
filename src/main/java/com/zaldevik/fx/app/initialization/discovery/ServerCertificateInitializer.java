/*
 * Fetches the server certificate from the cloud service, taking the service from the supplier on
 * each call to initialize() rather than at construction.
 */
package com.zaldevik.fx.app.initialization.discovery;

import com.zaldevik.bl.service.cloud.CloudService;
import com.zaldevik.fx.app.initialization.Initializer;
import com.google.common.base.Supplier;

import java.security.cert.Certificate;

public class ServerCertificateInitializer implements Initializer<Certificate> {
    private final Supplier<CloudService> restaurantCloudServiceSupplier;

    public ServerCertificateInitializer(Supplier<CloudService> restaurantCloudServiceSupplier) {
        this.restaurantCloudServiceSupplier = restaurantCloudServiceSupplier;
    }

    @Override
    public Certificate initialize() throws Exception {
        CloudService rcs = restaurantCloudServiceSupplier.get();
        return rcs.getServerCertificate();
    }
}
