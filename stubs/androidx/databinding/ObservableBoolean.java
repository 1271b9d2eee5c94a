/*
 * Stand-in for androidx.databinding.ObservableBoolean (data-binding runtime, which no registry
 * serves): a boolean value that bound views read.
 */
package androidx.databinding;

public class ObservableBoolean {
    private boolean mValue;

    public boolean get() {
        return mValue;
    }

    public void set(boolean value) {
        mValue = value;
    }
}
