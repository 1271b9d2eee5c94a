/*
 * A static map links each handle to its Store, and native_finalize removes it, so byHandle then
 * gives null. of() gives a fresh empty Store for a media object whose handle is not live, so
 * native_setup from such a source starts empty. Unset scalar slots and out-of-range array entries
 * read as 0. native_getInteger truncates the stored long to int. Byte slots are cloned both when
 * stored and when read, so callers never share an array with the store.
 */
package com.rd.stubs.natives;

import com.rd.xpk.editor.modal.MediaObject2;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the native part of MediaObject2 (libRdVECore): the property store behind every
 * media object. It keeps what is stored and hands it back: scalar slots (long), byte slots and
 * growable long arrays; native_setup(source) copies the source's store. The handle written to
 * m_lNativeHandle is unique, and the engine finds a store by handle (group children, array 7).
 */
@Implements(MediaObject2.class)
public class ShadowMediaObject2 {
    private static final Map<Long, Store> live = new ConcurrentHashMap<>();

    @RealObject
    private MediaObject2 realObject;
    private Store store = new Store();

    /** The store of a live handle, or null. */
    static Store byHandle(long handle) {
        return live.get(handle);
    }

    /** The store of a media object, or null when it is no media object. */
    static Store of(Object media) {
        if (!(media instanceof MediaObject2))
            return null;
        long handle = Natives.getLong(media, "m_lNativeHandle");
        Store s = live.get(handle);
        return s != null ? s : new Store();
    }

    @Implementation
    protected static void native_init() {
    }

    @Implementation
    protected void native_setup(MediaObject2 source) {
        Store src = source == null ? null : of(source);
        store = src == null ? new Store() : src.copy();
        long handle = Natives.newHandle();
        live.put(handle, store);
        Natives.setLong(realObject, "m_lNativeHandle", handle);
    }

    @Implementation
    protected void native_finalize() {
        live.remove(Natives.getLong(realObject, "m_lNativeHandle"));
        Natives.setLong(realObject, "m_lNativeHandle", 0);
    }

    @Implementation
    protected long native_getArrayData(int arrayIndex, int index) {
        return store.arrayData(arrayIndex, index);
    }

    @Implementation
    protected int native_getArrayDataSize(int arrayIndex) {
        return store.arraySize(arrayIndex);
    }

    @Implementation
    protected byte[] native_getByteArray(int index) {
        return store.bytes(index);
    }

    @Implementation
    protected int native_getInteger(int index) {
        return (int) store.get(index);
    }

    @Implementation
    protected long native_getLong(int index) {
        return store.get(index);
    }

    @Implementation
    protected int native_removeArrayData(int arrayIndex) {
        store.removeArray(arrayIndex);
        return 0;
    }

    @Implementation
    protected void native_setArrayData(int arrayIndex, int index, long value) {
        store.setArrayData(arrayIndex, index, value);
    }

    @Implementation
    protected int native_setData(int index, byte[] data) {
        store.setBytes(index, data);
        return 0;
    }

    @Implementation
    protected void native_setData(int index, int value) {
        store.set(index, value);
    }

    @Implementation
    protected void native_setData(int index, long value) {
        store.set(index, value);
    }

    /** One media object's native state. */
    static final class Store {
        private final Map<Integer, Long> slots = new HashMap<>();
        private final Map<Integer, byte[]> byteSlots = new HashMap<>();
        private final Map<Integer, List<Long>> arrays = new HashMap<>();

        synchronized long get(int index) {
            Long v = slots.get(index);
            return v == null ? 0 : v;
        }

        synchronized void set(int index, long value) {
            slots.put(index, value);
        }

        synchronized byte[] bytes(int index) {
            byte[] b = byteSlots.get(index);
            return b == null ? null : b.clone();
        }

        synchronized void setBytes(int index, byte[] data) {
            if (data == null)
                byteSlots.remove(index);
            else
                byteSlots.put(index, data.clone());
        }

        synchronized long arrayData(int array, int index) {
            List<Long> list = arrays.get(array);
            return list == null || index < 0 || index >= list.size() ? 0 : list.get(index);
        }

        synchronized int arraySize(int array) {
            List<Long> list = arrays.get(array);
            return list == null ? 0 : list.size();
        }

        synchronized void removeArray(int array) {
            arrays.remove(array);
        }

        /** A negative index appends; an index past the end grows the array up to it. */
        synchronized void setArrayData(int array, int index, long value) {
            List<Long> list = arrays.computeIfAbsent(array, k -> new ArrayList<>());
            if (index < 0) {
                list.add(value);
                return;
            }
            while (list.size() <= index)
                list.add(0L);
            list.set(index, value);
        }

        synchronized Store copy() {
            Store c = new Store();
            c.slots.putAll(slots);
            for (Map.Entry<Integer, byte[]> e : byteSlots.entrySet())
                c.byteSlots.put(e.getKey(), e.getValue().clone());
            for (Map.Entry<Integer, List<Long>> e : arrays.entrySet())
                c.arrays.put(e.getKey(), new ArrayList<>(e.getValue()));
            return c;
        }
    }
}
