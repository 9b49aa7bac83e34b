package com.zaldevik.bl.service.discovery.beans;

import com.zaldevik.bl.serialization.json.CertificateJsonDeserializer;
import com.zaldevik.bl.serialization.json.CertificateJsonSerializer;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.security.cert.Certificate;
import java.util.Objects;

/**
 * Where a server listens and the certificate it answers with, as discovery advertises it.
 */
public class ServerEndpoint {
    private static final String HOST = "host";
    private static final String PORT = "port";
    private static final String CERTIFICATE = "certificate";

    private final String host;
    private final int port;
    private final Certificate certificate;

    @JsonCreator
    public ServerEndpoint(@JsonProperty(HOST) String host,
                          @JsonProperty(PORT) int port,
                          @JsonProperty(CERTIFICATE) @JsonDeserialize(using = CertificateJsonDeserializer.class) Certificate certificate) {
        this.host = host;
        this.port = port;
        this.certificate = certificate;
    }

    @JsonProperty(HOST)
    public String getHost() {
        return host;
    }

    @JsonProperty(PORT)
    public int getPort() {
        return port;
    }

    @JsonProperty(CERTIFICATE)
    @JsonSerialize(using = CertificateJsonSerializer.class)
    public Certificate getCertificate() {
        return certificate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ServerEndpoint that = (ServerEndpoint) o;
        // The certificate counts too: the same host and port with a new certificate is a different
        // endpoint. Certificate.equals compares the encoded form.
        return port == that.port && Objects.equals(host, that.host) && Objects.equals(certificate, that.certificate);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares.
        return Objects.hash(host, port, certificate);
    }

    @Override
    public String toString() {
        // The certificate is left out, so unequal endpoints can print alike.
        return host + ":" + port;
    }
}
