/*
 * Keeps a row's binding on its holder, whose item view is the binding root.
 */
package cn.solnero.base.ui.adapter

import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView

class BaseBindingViewHolder<out T : ViewDataBinding>(
        val viewDataBinding: T
    ) : RecyclerView.ViewHolder(viewDataBinding.root)
