package com.zaldevik.cloud.http;

import com.zaldevik.bl.service.cloud.CloudService;

import java.security.cert.Certificate;

/**
 * Client information for talking with a server
 */
public class CloudSession {

    /** The local certificate */
    private Certificate certificate;

    /** The endpoint for talking with the restaurant */
    private CloudService restaurantCloudService;

    /**
     * Plain holder with no checks; both fields stay null until their setters are called.
     */
    public Certificate getCertificate() {
        return certificate;
    }

    public void setCertificate(Certificate certificate) {
        this.certificate = certificate;
    }

    /**
     * Returns whatever service was last set, or null if none was ever set.
     */
    public CloudService getRestaurantCloudService() {
        return restaurantCloudService;
    }

    public void setRestaurantCloudService(CloudService restaurantCloudService) {
        this.restaurantCloudService = restaurantCloudService;
    }
}
