/*
 * Immutable value holding what a cloud session needs about an account: password hash, restaurant
 * id, database name, and optionally the client certificate with its persistence id. equals and
 * hashCode compare the hash, restaurant id, database name and certificate but leave certificateId
 * out, so two beans that differ only in id are equal.
 */
package com.zaldevik.cloud.server.beans;

import java.security.cert.Certificate;

/**
 * Internal bean object for storing cloud account credentials
 */
public class AccountCredentials {

    private final String passwordHash;
    private final int restaurantId;

    private final String databaseName;
    private final Certificate certificate;
    /**
     * Is -1 when no id is known; the in-memory persistence uses -1 for username lookups, which
     * carry a null certificate.
     */
    private final int certificateId;

    /**
     * @param passwordHash password hash
     * @param restaurantId restaurant ID
     * @param databaseName database name
     */
    public AccountCredentials(final String passwordHash, final int restaurantId, final String databaseName, final Certificate certificate, final int certificateId) {
        this.passwordHash = passwordHash;
        this.restaurantId = restaurantId;
        this.databaseName = databaseName;
        this.certificate = certificate;
        this.certificateId = certificateId;
    }

    public String getPasswordHash() {
        return passwordHash;
    }

    public int getRestaurantId() {
        return restaurantId;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public Certificate getCertificate() {
        return certificate;
    }

    public int getCertificateId() {
        return certificateId;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AccountCredentials that = (AccountCredentials) o;

        if (getRestaurantId() != that.getRestaurantId()) return false;
        // passwordHash and databaseName must be non-null here and in hashCode, or a
        // NullPointerException follows; only the certificate may be null.
        if (!getPasswordHash().equals(that.getPasswordHash())) return false;
        if (!getDatabaseName().equals(that.getDatabaseName())) return false;
        return getCertificate() != null ? getCertificate().equals(that.getCertificate()) : that.getCertificate() == null;

    }

    @Override
    public int hashCode() {
        // Folds the same fields that equals compares, each step multiplying by 31, so equal beans
        // always hash alike.
        int result = getPasswordHash().hashCode();
        result = 31 * result + getRestaurantId();

        result = 31 * result + getDatabaseName().hashCode();
        result = 31 * result + (getCertificate() != null ? getCertificate().hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Prints the fields that equals compares; certificateId is left out.
        return "AccountCredentials{" +
                "passwordHash='" + passwordHash + '\'' +
                ", restaurantId=" + restaurantId +
                ", databaseName='" + databaseName + '\'' +
                ", certificate=" + certificate +
                '}';
    }
}
