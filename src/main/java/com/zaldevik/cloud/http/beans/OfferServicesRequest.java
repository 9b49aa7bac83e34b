package com.zaldevik.cloud.http.beans;

/**
 * A request offering the client's services to the cloud
 */
public class OfferServicesRequest {
}
