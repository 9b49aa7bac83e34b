package com.zaldevik.bl.util.reflect;

/**
 * Maps primitive types to their wrapper classes.
 */
public class Boxing {
    private Boxing() {
    }

    public static Class<?> box(Class<?> cls) {
        if (!cls.isPrimitive()) return cls;
        if (cls == int.class) return Integer.class;
        if (cls == long.class) return Long.class;
        if (cls == boolean.class) return Boolean.class;
        if (cls == double.class) return Double.class;
        if (cls == float.class) return Float.class;
        if (cls == short.class) return Short.class;
        if (cls == byte.class) return Byte.class;
        if (cls == char.class) return Character.class;
        // void is the only primitive left.
        return Void.class;
    }

    /**
     * @return the value a field of this type has before it is set, or an empty array
     */
    static Object defaultValue(Class<?> cls) {
        // Arrays get a new empty array of the component type instead of null: int[] gives int[0].
        if (cls.isArray()) return java.lang.reflect.Array.newInstance(cls.getComponentType(), 0);
        if (!cls.isPrimitive() || cls == void.class) return null;
        if (cls == boolean.class) return false;
        if (cls == char.class) return '\0';
        // A fresh one-element array holds the zero of every other numeric primitive, boxed by
        // Array.get: long gives 0L.
        return java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(cls, 1), 0);
    }
}
