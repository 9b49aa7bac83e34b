package com.zaldevik.fx.app.singleinstance;

/**
 * Thrown by tryStart when another process already holds the lock file.
 */
public class InstanceAlreadyRunningException extends Exception {}
