/*
 * The four HTTP verbs used by requests, endpoints and ServiceEndpoint annotations.
 */
package com.zaldevik.bl.http;

public enum HttpMethod {
    POST, GET, PUT, DELETE
}
