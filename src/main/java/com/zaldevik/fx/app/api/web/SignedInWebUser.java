package com.zaldevik.fx.app.api.web;

/**
 * The user signed in to the web service. Only named by its callers, which read no member of it.
 */
public class SignedInWebUser {
}
