package com.zaldevik.fx.app.api.web;

/**
 * The name of a restaurant's database as the web service gives it. Only named by its callers, which read no member of it.
 */
public class RestaurantDatabaseName {
}
