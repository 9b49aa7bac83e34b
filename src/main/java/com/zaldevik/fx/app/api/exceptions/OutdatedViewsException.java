/*
 * Unchecked marker exception with no message or cause, so it needs no throws declaration.
 */
package com.zaldevik.fx.app.api.exceptions;

public class OutdatedViewsException extends RuntimeException {
}
