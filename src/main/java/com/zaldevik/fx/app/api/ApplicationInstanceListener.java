package com.zaldevik.fx.app.api;

/**
 * Callback contract for being told that another instance of the application has been started.
 */
public interface ApplicationInstanceListener {

    /**
     *     this method is a callback that will be called when a new instance
     *     of the application is created.
     */
    public void newInstanceCreated();

}
