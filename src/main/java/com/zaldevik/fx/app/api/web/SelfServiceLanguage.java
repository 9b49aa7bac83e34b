package com.zaldevik.fx.app.api.web;

/**
 * A language the self-service pages are offered in. Only named by its callers, which read no member of it.
 */
public class SelfServiceLanguage {
}
