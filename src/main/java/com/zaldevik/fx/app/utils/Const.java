/*
 * Holds shared constants; PASSWORD_LINE is a fixed run of five asterisks.
 */
package com.zaldevik.fx.app.utils;

public class Const {
    public static final String PASSWORD_LINE = "*****";


}
