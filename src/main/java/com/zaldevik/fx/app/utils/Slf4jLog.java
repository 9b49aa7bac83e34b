/*
 * Adapts the LogFacade interface to an SLF4J Logger. Each call is forwarded unchanged to the
 * wrapped delegate, format strings and arguments included. The Throwable overload of warn is kept,
 * so stack traces reach SLF4J.
 */
package com.zaldevik.fx.app.utils;

import com.zaldevik.bl.LogFacade;

import org.slf4j.Logger;

public class Slf4jLog implements LogFacade {

    private final Logger delegate;

    public Slf4jLog(Logger delegate) {
        this.delegate = delegate;
    }

    @Override
    public void error(String format, Object... args) {
        delegate.error(format, args);
    }

    @Override
    public void debug(String s, Object... args) {
        delegate.debug(s, args);
    }

    @Override
    public void warn(String s, Object... args) {
        delegate.warn(s, args);
    }

    @Override
    public void warn(String s, Throwable e) {
        delegate.warn(s, e);
    }

    @Override
    public void info(String s, Object... args) {
        delegate.info(s, args);
    }
}
