package com.zaldevik.bl.util.reflect;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Null objects: a proxy of an interface whose methods do nothing and return the default value of
 * their return type (null, 0 or false).
 */
public class Stub {
    private Stub() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T of(Class<T> cls) {
        return (T) Proxy.newProxyInstance(cls.getClassLoader(), new Class<?>[]{cls}, (proxy, method, args) -> {
            if (isObjectMethod(method)) {
                return objectMethod(proxy, method, args);
            }
            // Arrays come back empty, not null.
            return Boxing.defaultValue(method.getReturnType());
        });
    }

    /**
     * @return the object itself, or a stub of the type if it is null
     */
    public static <T> T ifNull(T object, Class<T> cls) {
        // A new proxy each time, so two stubs made for null are never equal.
        return object != null ? object : of(cls);
    }

    static boolean isObjectMethod(Method method) {
        return method.getDeclaringClass() == Object.class;
    }

    static Object objectMethod(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "equals":
                return proxy == args[0];
            case "hashCode":
                return System.identityHashCode(proxy);
            default:
                // Only equals, hashCode and toString of Object reach a proxy handler, so this is
                // toString.
                return proxy.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(proxy));
        }
    }
}
