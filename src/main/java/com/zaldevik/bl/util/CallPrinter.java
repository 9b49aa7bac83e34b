/*
 * Wraps an object behind a dynamic proxy of one interface and traces each call to a PrintStream
 * before forwarding it. create builds the proxy with this handler. For each call, invoke writes
 * the interface name, method name and parameter type names, followed by a few caller stack frames.
 * It then invokes the same method on the delegate and returns that result.
 */
package com.zaldevik.bl.util;

import com.google.common.base.Joiner;

import java.io.PrintStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.LinkedList;
import java.util.List;

public class CallPrinter implements InvocationHandler {
    private final Class interfaceClass;
    private final PrintStream printStream;
    private final Object delegate;

    /**
     * The cast is unchecked, but it holds because the proxy implements exactly cls; the proxy uses
     * cls's class loader.
     */
    public static <T> T create(Class<T> cls, T delegate, PrintStream printStream) {
        return (T) Proxy.newProxyInstance(cls.getClassLoader(), new Class[]{cls},
                new CallPrinter(cls, printStream, delegate));
    }

    private CallPrinter(Class interfaceClass, PrintStream printStream, Object delegate) {
        this.interfaceClass = interfaceClass;
        this.printStream = printStream;
        this.delegate = delegate;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        StringBuilder stackBuilder = new StringBuilder();
        // Skips the first three frames, which sit inside the tracing machinery itself, and prints
        // at most the next three, at indices 3 to 5.
        for(int i = 3; i < Math.min(stackTrace.length, 6); i++) {
            stackBuilder.append(String.format("\t.. at %s\n", stackTrace[i].toString()));
        }

        List<String> parameterNames = new LinkedList<>();
        // Only parameter types are printed, never argument values; for example, "Repo#find(String,
        // int)".
        for (Class parameterType : method.getParameterTypes()) {
            parameterNames.add(parameterType.getSimpleName());
        }

        printStream.printf("%s#%s(%s)\n%s\n",
                interfaceClass.getSimpleName(),
                method.getName(),
                Joiner.on(", ").join(parameterNames),
                stackBuilder.toString());

        try {
            // equals, hashCode and toString on the proxy also pass through here, so they are
            // traced and forwarded as well.
            return method.invoke(delegate, args);
        } catch (InvocationTargetException e) {
            // Rethrows the delegate's own exception instead of the reflective wrapper, so callers
            // see the same exceptions they would see without the proxy.
            throw e.getCause();
        }
    }
}
