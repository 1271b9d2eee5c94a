package com.rd.stubs.natives;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the glue of the engine's native libraries (RdBase, RdVECore, RdVECoreImpl): hands
 * out native handles, writes the handle fields the native side owns, and calls the Java
 * callbacks (postEventFromNative, getExportJson, ...) the way the native side would.
 */
final class Natives {
    private static final AtomicLong handles = new AtomicLong(0x1000);

    private Natives() {
    }

    static long newHandle() {
        return handles.incrementAndGet();
    }

    static void setLong(Object target, String field, long value) {
        try {
            field(target.getClass(), field).setLong(target, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static long getLong(Object target, String field) {
        try {
            return field(target.getClass(), field).getLong(target);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls a static method of the class, private ones included, as JNI does. */
    static Object callStatic(Class<?> cls, String name, Class<?>[] types, Object... args) {
        try {
            Method m = cls.getDeclaredMethod(name, types);
            m.setAccessible(true);
            return m.invoke(null, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The engine's callback: Class.postEventFromNative(weakRef, what, arg1, arg2, obj). */
    static Object postEvent(Class<?> cls, Object weakRef, int what, int arg1, int arg2, Object obj) {
        return callStatic(cls, "postEventFromNative",
                new Class<?>[]{Object.class, int.class, int.class, int.class, Object.class},
                weakRef, what, arg1, arg2, obj);
    }

    private static Field field(Class<?> cls, String name) {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalStateException("No field " + name + " in " + cls);
    }
}
