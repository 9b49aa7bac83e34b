/*
 * Marker annotation with no members and no declared retention, so the default CLASS retention
 * applies.
 */
package com.zaldevik.bl.http;

public @interface Restricted { }
