package com.zaldevik.bl.util;

import com.zaldevik.bl.util.reflect.Stub;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A proxy of an interface that forwards each call to the object a reference holds at the time of
 * the call, so the object can be replaced while callers keep the proxy.
 */
public class Delegate {
    private Delegate() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T fromReference(Class<T> cls, AtomicReference<? extends T> reference) {
        return (T) Proxy.newProxyInstance(cls.getClassLoader(), new Class<?>[]{cls}, (proxy, method, args) -> {
            // equals and hashCode go by proxy identity, so the proxy stays a stable map key while
            // its target changes.
            if (method.getDeclaringClass() == Object.class && !method.getName().equals("toString")) {
                return method.getName().equals("equals") ? proxy == args[0] : System.identityHashCode(proxy);
            }
            try {
                // With an empty reference the call goes to a stub and returns the default value.
                return method.invoke(Stub.ifNull(reference.get(), cls), args);
            } catch (InvocationTargetException e) {
                // Rethrows what the target threw, not the reflection wrapper.
                throw e.getCause();
            }
        });
    }
}
