/*
 * Routes DataService calls through a reflective proxy so they can be cancelled from another
 * thread. invoke records each calling thread for the length of its delegate call, and cancel
 * interrupts every thread recorded at that moment. Whether a call actually stops depends on the
 * delegate reacting to interruption.
 */
package com.zaldevik.fx.app.utils;

import com.zaldevik.bl.service.DataService;
import com.zaldevik.bl.util.Cancellable;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CancellableDataService implements InvocationHandler, Cancellable {

    private final DataService delegate;
    private Set<Thread> waitingThreads;

    public CancellableDataService(DataService delegate) {
        this.delegate = delegate;
        // A concurrent set lets cancel iterate while other threads add and remove themselves.
        waitingThreads = Collections.newSetFromMap(new ConcurrentHashMap<Thread, Boolean>());
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        Thread thread = Thread.currentThread();
        waitingThreads.add(thread);
        try {
            return method.invoke(delegate, args);
        } catch (InvocationTargetException e){
            // Unwraps the reflection wrapper so callers see the delegate's own exception.
            throw e.getCause();
        } finally {
            waitingThreads.remove(thread);
        }
    }

    /**
     * Each call builds a new proxy, but all proxies share this handler and its thread set.
     */
    public DataService getDataService(){
        return (DataService) Proxy.newProxyInstance(DataService.class.getClassLoader(), new Class<?>[]{DataService.class},this);
    }

    @Override
    public void cancel() {
        for (Thread thread : waitingThreads) {
            thread.interrupt();
        }
    }
}
