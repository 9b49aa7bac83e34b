/*
 * Notified when a startup step or consumer begins (push) and ends (pop).
 */
package com.zaldevik.fx.app.initialization;

public interface InitializationStack {

    public void push(Object initializationItem);

    public void pop(Object initializationItem);
}
