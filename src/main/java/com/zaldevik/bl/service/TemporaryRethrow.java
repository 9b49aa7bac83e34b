/*
 * Unchecked wrapper that carries any Throwable as its cause past signatures that cannot declare
 * it.
 */
package com.zaldevik.bl.service;

public class TemporaryRethrow extends RuntimeException {
    public TemporaryRethrow(Throwable cause) {
        super(cause);
    }
}
