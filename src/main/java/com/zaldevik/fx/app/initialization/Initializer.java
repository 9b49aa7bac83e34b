/*
 * One startup step that builds a value and may throw.
 */
package com.zaldevik.fx.app.initialization;

public interface Initializer<T> {

    T initialize() throws Exception;
}
