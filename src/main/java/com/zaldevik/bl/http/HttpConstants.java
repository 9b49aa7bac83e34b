/*
 * Header names shared with the classes that implement this interface, such as HttpClient.
 */
package com.zaldevik.bl.http;

public interface HttpConstants {
    String VERSION_HEADER = "boxy-version";
    String CLIENT_IDENTIFICATION_HEADER = "boxy-client-identification";
}
