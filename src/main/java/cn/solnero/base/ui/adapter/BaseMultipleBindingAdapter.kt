/*
 * Lets one adapter show several row layouts by choosing the layout resource per view type instead
 * of a single layoutId.
 */
package cn.solnero.base.ui.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding

abstract class BaseMultipleBindingAdapter<T>:BaseBindingAdapter<T,ViewDataBinding>() {

    /**
     * Not used here, because getItemViewDataBinding is overridden to call getLayoutId.
     */
    override val layoutId: Int
        get() = 0

    /**
     * viewType comes from getItemViewType, which returns 0 unless a subclass overrides it.
     */
    override fun getItemViewDataBinding(parent: ViewGroup, viewType: Int): ViewDataBinding {
        return DataBindingUtil.inflate(
                LayoutInflater.from(parent.context),
                getLayoutId(viewType),
                parent,
                false
        )
    }

    @LayoutRes
    abstract fun getLayoutId(itemViewType: Int): Int
}
