/*
 * Wraps an android Parcel taken from the pool in the constructor and appends values to it, mostly
 * through chainable writers. writeValue writes an int type tag and then the payload, and it
 * recurses through maps, lists, sparse arrays and Object arrays, so nested values are tagged at
 * each level. marshall returns the bytes written so far. recycle hands the Parcel back to the
 * pool, so the writer must not be used after that. Null containers are written as the single int
 * -1.
 */
package com.rd.xpk.editor.utils;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.util.SparseArray;

import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ParcelWriter
{
    private Parcel parcel;

    /**
     * Private, so instances come only from obtain(), and each one owns its own pooled Parcel.
     */
    private ParcelWriter()
    {
        parcel = Parcel.obtain();
    }


    public static ParcelWriter obtain()
    {
        return new ParcelWriter();
    }

    public byte[] marshall()
    {
        return parcel.marshall();
    }

    public void recycle()
    {
        parcel.recycle();
    }

    /**
     * Replaces the Parcel's contents with length bytes of data starting at offest.
     */
    public void unmarshall(byte[] data, int offest, int length)
    {
        parcel.unmarshall(data, offest, length);
    }

    /**
     * A null array writes -1. Otherwise each element is written in turn with its type tag from
     * writeValue.
     */
    public final void writeArray(Object[] array)
    {
        if (array == null)
        {
            this.writeInt(-1);
        }
        else
        {
            for (Object element : array)
            {
                this.writeValue(element);
            }

        }
    }

    /**
     * Stored as a full int, 1 or 0, not as a single byte.
     */
    public ParcelWriter writeBoolean(boolean value)
    {
        parcel.writeInt(value ? 1 : 0);
        return this;
    }

    public ParcelWriter writeByte(byte value)
    {
        parcel.writeByte(value);
        return this;
    }

    /**
     * Always writes the int 1 before the string, and a null source becomes a null string. Readers
     * must therefore expect two items.
     */
    public final void writeCharSequence(CharSequence source)
    {
        parcel.writeInt(1);
        if (source != null)
        {
            parcel.writeString(source.toString());
        }
        else
        {
            parcel.writeString(null);
        }
    }

    public ParcelWriter writeDouble(double value)
    {
        parcel.writeDouble(value);
        return this;
    }

    public ParcelWriter writeDoubleArray(double[] array)
    {
        parcel.writeDoubleArray(array);
        return this;
    }

    public ParcelWriter writeFloat(float value)
    {
        parcel.writeFloat(value);
        return this;
    }

    public ParcelWriter writeFloatArray(float[] array)
    {
        parcel.writeFloatArray(array);
        return this;
    }

    public ParcelWriter writeInt(int value)
    {
        parcel.writeInt(value);
        return this;
    }

    /**
     * Writes the element count and then each element with its tag. A null list writes -1, while an
     * empty list writes 0 and nothing more.
     */
    public final ParcelWriter writeList(List list)
    {
        if (list == null)
        {
            this.writeInt(-1);
        }
        else
        {
            int N = list.size();
            this.writeInt(N);
            for (int i = 0; i < N; ++i)
            {
                this.writeValue(list.get(i));
            }
        }
        return this;
    }

    public ParcelWriter writeLong(long value)
    {
        parcel.writeLong(value);
        return this;
    }

    /**
     * Writes the entry count and then key, value pairs, each tagged through writeValue. For
     * example, {"a" -> 1} writes 1, then 0 and "a", then 1 and 1.
     */
    public ParcelWriter writeMap(Map value)
    {
        if (value == null)
        {
            this.writeInt(-1);
        }
        else
        {
            Set<Map.Entry> entries = value.entrySet();
            this.writeInt(entries.size());
            for (Map.Entry entry : entries)
            {
                this.writeValue(entry.getKey());
                this.writeValue(entry.getValue());
            }

        }
        return this;
    }

    /**
     * Writes the count, then for each slot the raw int key (with no tag) and the tagged value, in
     * the array's index order.
     */
    public final ParcelWriter writeSparseArray(SparseArray<?> value)
    {
        if (value == null)
        {
            this.writeInt(-1);
        }
        else
        {
            int N = value.size();
            this.writeInt(N);
            for (int i = 0; i < N; ++i)
            {
                this.writeInt(value.keyAt(i));
                this.writeValue(value.valueAt(i));
            }
        }
        return this;
    }

    public ParcelWriter writeString(String value)
    {
        parcel.writeString(value);
        return this;
    }

    // Writes a type tag followed by the value, or -1 for null.
    public ParcelWriter writeValue(Object object)
    {
        // Null is written as -1 with no payload, the same marker the container writers use for a
        // null container.
        if (object == null)
        {
            this.writeInt(-1);
        }
        else if (object instanceof String)
        {
            this.writeInt(0);
            this.writeString((String) object);
        }
        else if (object instanceof Integer)
        {
            this.writeInt(1);
            this.writeInt((Integer) object);
        }
        else if (object instanceof Map)
        {
            this.writeInt(2);
            this.writeMap((Map) object);
        }
        else if (object instanceof Short)
        {
            this.writeInt(4);
            this.writeInt(((Short) object));
        }
        else if (object instanceof java.lang.Long)
        {
            this.writeInt(5);
            this.writeLong((Long) object);
        }
        else if (object instanceof java.lang.Float)
        {
            this.writeInt(6);
            this.writeFloat((Float) object);
        }
        else if (object instanceof java.lang.Double)
        {
            this.writeInt(7);
            this.writeDouble((Double) object);
        }
        else if (object instanceof Boolean)
        {
            this.writeInt(8);
            this.writeInt(((Boolean) object) ? 1 : 0);
        }
        else if (object instanceof Byte)
        {
            this.writeInt(3);
            this.writeInt(((Byte) object));
        }
        else if (object instanceof CharSequence)
        {
            this.writeInt(9);
            this.writeCharSequence((CharSequence) object);
        }
        else if (object instanceof List)
        {
            this.writeInt(20);
            this.writeList((List) object);
        }
        else if (object instanceof SparseArray)
        {
            this.writeInt(21);
            this.writeSparseArray((SparseArray<?>) object);
        }
        else if (object instanceof boolean[])
        {
            this.writeInt(28);
            parcel.writeBooleanArray((boolean[]) object);
        }
        else if (object instanceof byte[])
        {
            this.writeInt(22);
            parcel.writeByteArray((byte[]) object);
        }
        else if (object instanceof String[])
        {
            this.writeInt(23);
            parcel.writeStringArray((String[]) object);
        }
        else if (object instanceof CharSequence[])
        {
            this.writeInt(29);
            this.writeCharSequenceArray((CharSequence[]) object);
        }
        else if (object instanceof int[] || object instanceof Integer[])
        {
            this.writeInt(24);
            // Boxed arrays are first copied into primitive arrays, so Integer[] and int[] produce
            // the same bytes under tag 24. The Long, Double and Float branches below work the same
            // way.
            if (object instanceof Integer[])
            {
                Integer[] array1 = (Integer[]) object;
                int[] array2 = new int[array1.length];
                for (int i = 0; i < array2.length; i++)
                {
                    array2[i] = array1[i];
                }
                parcel.writeIntArray(array2);
            }
            else
            {
                parcel.writeIntArray((int[]) object);
            }
        }
        else if (object instanceof long[] || object instanceof Long[])
        {
            this.writeInt(25);
            if (object instanceof Long[])
            {
                Long[] array1 = (Long[]) object;
                long[] array2 = new long[array1.length];
                for (int i = 0; i < array2.length; i++)
                {
                    array2[i] = array1[i];
                }
                parcel.writeLongArray(array2);
            }
            else
            {
                parcel.writeLongArray((long[]) object);
            }
        }
        else if (object instanceof double[] || object instanceof Double[])
        {
            this.writeInt(27);
            if (object instanceof Double[])
            {
                Double[] array1 = (Double[]) object;
                double[] array2 = new double[array1.length];
                for (int i = 0; i < array2.length; i++)
                {
                    array2[i] = array1[i];
                }
                writeDoubleArray(array2);
            }
            else
            {
                writeDoubleArray((double[]) object);
            }
        }
        else if (object instanceof float[] || object instanceof Float[])
        {
            this.writeInt(26);
            if (object instanceof Float[])
            {
                Float[] array1 = (Float[]) object;
                float[] array2 = new float[array1.length];
                for (int i = 0; i < array2.length; i++)
                {
                    array2[i] = array1[i];
                }
                writeFloatArray(array2);
            }
            else
            {
                writeFloatArray((float[]) object);
            }
        }
        else if (object instanceof Point)
        {
            this.writeInt(40);
            ((Point) object).writeToParcel(parcel, 0 /* no flags */);
        }
        else if (object instanceof PointF)
        {
            this.writeInt(41);
            ((PointF) object).writeToParcel(parcel, 0 /* no flags */);
        }
        else if (object instanceof Rect)
        {
            this.writeInt(42);
            ((Rect) object).writeToParcel(parcel, 0 /* no flags */);
        }
        else if (object instanceof RectF)
        {
            this.writeInt(43);
            ((RectF) object).writeToParcel(parcel, 0 /* no flags */);
        }
        else
        {
            Class<?> clazz = object.getClass();
            // Only arrays whose component type is exactly Object reach tag 30. Other reference
            // arrays, such as Point[], fall through to the RuntimeException.
            if (clazz.isArray() && clazz.getComponentType() == Object.class)
            {
                // Only plain Object[] arrays are supported
                this.writeInt(30);
                this.writeArray((Object[]) object);
            }
            else
            {
                throw new RuntimeException("Parcel: unable to marshal value " + object);
            }
        }
        return this;
    }

    /**
     * Writes each element through writeCharSequence, so each element carries its own leading 1. A
     * null array writes -1, and no element count is written.
     */
    private void writeCharSequenceArray(CharSequence[] array)
    {
        if (array != null)
        {
            for (CharSequence charSequence : array)
            {
                this.writeCharSequence(charSequence);
            }
        }
        else
        {
            this.writeInt(-1);
        }
    }
}
