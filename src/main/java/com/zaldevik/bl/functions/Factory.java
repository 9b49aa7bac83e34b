/*
 * Single-method interface that yields a value of type S and takes no arguments.
 */
package com.zaldevik.bl.functions;

public interface Factory<S> {
    S newInstance();
}
