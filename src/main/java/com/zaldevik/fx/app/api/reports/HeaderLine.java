/*
 * Keys for the header map that report builders receive.
 */
package com.zaldevik.fx.app.api.reports;

public enum HeaderLine {
    NAME,
    PRINTED,
    REPORT_TYPE,
    CURRENCY,
    RANGE,
    FIRST,
    LAST,
    COUNT
}
