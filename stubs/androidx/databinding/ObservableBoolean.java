/*
 * Stand-in for androidx.databinding.ObservableBoolean (data-binding runtime, which no registry
 * serves): BaseViewModel only creates one; nothing reads or sets it.
 */
package androidx.databinding;

public class ObservableBoolean {
}
