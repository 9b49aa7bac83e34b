/*
 * Checked exception that carries a set of discovered server endpoints, read through getEndpoints,
 * and no message.
 */
package com.zaldevik.fx.app.initialization.discovery;

import com.zaldevik.bl.service.discovery.beans.ServerEndpoint;

import java.util.Set;

public class PinCodeRequiredException extends Exception {
    private final Set<ServerEndpoint> endpoints;

    public PinCodeRequiredException(Set<ServerEndpoint> endpoints) {
        this.endpoints = endpoints;
    }

    public Set<ServerEndpoint> getEndpoints() {
        return endpoints;
    }
}
