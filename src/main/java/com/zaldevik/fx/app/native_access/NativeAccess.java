package com.zaldevik.fx.app.native_access;

/**
 * Platform hooks for the local CouchDB service and the current user's privileges; implementations
 * swallow their own failures rather than throw.
 */
public interface NativeAccess {
    boolean isAdministrator();

    void stopCouch();

    void startCouch();

    void ensureCouchAdminParty();
}
