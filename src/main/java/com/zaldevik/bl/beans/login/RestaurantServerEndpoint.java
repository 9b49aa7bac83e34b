/*
 * Immutable connection details for a server: gateway and server MAC addresses, the server IP and
 * port, and the server certificate. The constructor parameters and the getters take their JSON
 * names from the same string constants, so reading and writing use one property name for each
 * value. The certificate goes through CertificateJsonSerializer when written and
 * CertificateJsonDeserializer when read, on both the creator parameter and the getter. equals and
 * hashCode cover all five fields and handle null in each reference field.
 */
package com.zaldevik.bl.beans.login;

import com.zaldevik.bl.serialization.json.CertificateJsonDeserializer;
import com.zaldevik.bl.serialization.json.CertificateJsonSerializer;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.security.cert.Certificate;

/**
 * Класс данных для подключения к серверу.
 */
public class RestaurantServerEndpoint {

    /**
     * These names are shared by the creator parameters and the getters, so editing one constant
     * renames that property for both serialization and deserialization at once.
     */
    private static final String GATEWAY_MAC = "gatewayMacAddress";
    private static final String SERVER_MAC = "serverMacAddress";
    private static final String SERVER_IP = "serverIp";
    private static final String SERVER_PORT = "serverPort";
    private static final String CERTIFICATE = "serverCertificate";

    private final String gatewayMacAddress;
    private final String serverMacAddress;
    private final String serverIp;
    private final int serverPort;
    private final Certificate serverCertificate;

    /**
     * The certificate parameter carries the custom deserializer, so Jackson uses it when it builds
     * the object through this constructor rather than falling back to default Certificate
     * handling.
     */
    @JsonCreator
    public RestaurantServerEndpoint(@JsonProperty(GATEWAY_MAC) String gatewayMacAddress,
                                    @JsonProperty(SERVER_MAC) String serverMacAddress,
                                    @JsonProperty(SERVER_IP) String serverIp,
                                    @JsonProperty(SERVER_PORT) int serverPort,
                                    @JsonProperty(CERTIFICATE) @JsonSerialize(using = CertificateJsonSerializer.class) @JsonDeserialize(using = CertificateJsonDeserializer.class) Certificate serverCertificate) {
        this.gatewayMacAddress = gatewayMacAddress;
        this.serverMacAddress = serverMacAddress;
        this.serverIp = serverIp;
        this.serverPort = serverPort;
        this.serverCertificate = serverCertificate;
    }

    @JsonProperty(GATEWAY_MAC)
    public String getGatewayMacAddress() {
        return gatewayMacAddress;
    }

    @JsonProperty(SERVER_MAC)
    public String getServerMacAddress() {
        return serverMacAddress;
    }

    @JsonProperty(SERVER_IP)
    public String getServerIp() {
        return serverIp;
    }

    @JsonProperty(SERVER_PORT)
    public int getServerPort() {
        return serverPort;
    }

    /**
     * These annotations repeat the ones on the constructor parameter, so the certificate is
     * written in the same custom form that the constructor reads back.
     */
    @JsonProperty(CERTIFICATE)
    @JsonSerialize(using = CertificateJsonSerializer.class)
    @JsonDeserialize(using = CertificateJsonDeserializer.class)
    public Certificate getServerCertificate() {
        return serverCertificate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RestaurantServerEndpoint that = (RestaurantServerEndpoint) o;

        // The primitive port is compared first. Each reference field then counts as equal when
        // both sides are null or equals returns true, so two endpoints that both have a null
        // serverIp and match in every other field are equal.
        if (serverPort != that.serverPort) return false;
        if (gatewayMacAddress != null ? !gatewayMacAddress.equals(that.gatewayMacAddress) : that.gatewayMacAddress != null)
            return false;
        if (serverMacAddress != null ? !serverMacAddress.equals(that.serverMacAddress) : that.serverMacAddress != null)
            return false;
        if (serverIp != null ? !serverIp.equals(that.serverIp) : that.serverIp != null) return false;
        // Certificate comparison goes to Certificate.equals, with the same null handling as the
        // string fields.
        return !(serverCertificate != null ? !serverCertificate.equals(that.serverCertificate) : that.serverCertificate != null);

    }

    @Override
    public int hashCode() {
        // Folds the same five fields that equals uses with the multiplier 31, hashing null as 0,
        // so equal endpoints always get equal hashes. The fold depends on order: swapping the two
        // MAC address values generally changes the result.
        int result = gatewayMacAddress != null ? gatewayMacAddress.hashCode() : 0;
        result = 31 * result + (serverMacAddress != null ? serverMacAddress.hashCode() : 0);
        result = 31 * result + (serverIp != null ? serverIp.hashCode() : 0);
        result = 31 * result + serverPort;
        result = 31 * result + (serverCertificate != null ? serverCertificate.hashCode() : 0);
        return result;
    }
}
