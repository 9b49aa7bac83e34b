/*
 * Source of HttpServer objects through one method that takes no arguments.
 */
package com.zaldevik.bl.http;

public interface HttpServerFactory {
    HttpServer newServer();
}
