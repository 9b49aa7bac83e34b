package com.zaldevik.cloud.http.beans;

/**
 * Response from offering services to the cloud
 */
public class OfferServicesResponse {


}
