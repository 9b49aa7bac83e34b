package com.zaldevik.bl.service.discovery.beans;

/**
 * A bean used to request an endpoint broadcast.
 */
public class EndpointBroadcastRequest {
}
