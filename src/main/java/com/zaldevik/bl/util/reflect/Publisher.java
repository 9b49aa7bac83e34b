package com.zaldevik.bl.util.reflect;

import com.zaldevik.bl.model.ObjectPool;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * One proxy of an interface that forwards each call to every element of a collection or pool, as
 * they are at the time of the call. Calls return the default value of their return type.
 */
public class Publisher {
    private Publisher() {
    }

    public static <T> T create(Class<T> cls, Iterable<? extends T> subscribers) {
        return create(cls, () -> {
            // Copied on each call, so a subscriber that adds or removes subscribers changes only
            // later calls.
            List<T> snapshot = new ArrayList<>();
            for (T subscriber : subscribers) {
                snapshot.add(subscriber);
            }
            return snapshot;
        });
    }

    public static <T> T create(Class<T> cls, ObjectPool<T> pool) {
        return create(cls, () -> {
            List<T> snapshot = new ArrayList<>();
            // Taken from the pool on each call, so changes the subscribers make to the pool apply
            // from the next call.
            pool.dispatch(snapshot::add);
            return snapshot;
        });
    }

    @SuppressWarnings("unchecked")
    private static <T> T create(Class<T> cls, Supplier<List<T>> subscribers) {
        return (T) Proxy.newProxyInstance(cls.getClassLoader(), new Class<?>[]{cls}, (proxy, method, args) -> {
            // equals, hashCode and toString are answered by the proxy itself, never sent to
            // subscribers.
            if (Stub.isObjectMethod(method)) {
                return Stub.objectMethod(proxy, method, args);
            }
            publish(method, args, subscribers.get());
            // Subscriber results are dropped; the caller gets null, zero, false or an empty array.
            return Boxing.defaultValue(method.getReturnType());
        });
    }

    private static <T> void publish(Method method, Object[] args, List<T> subscribers) throws Throwable {
        Throwable failure = null;
        for (T subscriber : subscribers) {
            try {
                method.invoke(subscriber, args);
            } catch (InvocationTargetException e) {
                // every subscriber still gets the call; the first failure is reported afterwards
                if (failure == null) failure = e.getCause();
            }
        }
        // Thrown only after every subscriber had the call; later failures are lost.
        if (failure != null) throw failure;
    }
}
