/*
 * Drives a RecyclerView from a mutable list, inflating each row through data binding and passing
 * the binding, item and position to the subclass's bind. Click listeners are wired on each bind
 * and look up the item by the holder's current position. Each mutation helper changes data and
 * then sends a notify call so the view stays in step.
 */
package cn.solnero.base.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView

abstract class BaseBindingAdapter<T, DB : ViewDataBinding> : RecyclerView.Adapter<BaseBindingViewHolder<DB>>() {

    abstract val layoutId:Int
    /**
     * Assigning a new list directly sends no change notification; call notifyDataSetChanged
     * afterwards.
     */
    var data = mutableListOf<T>()
    private var onItemClickListener: OnItemClickListener<T>? = null
    private var onItemLongClickListener: OnItemLongClickListener<T>? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseBindingViewHolder<DB> {
        return BaseBindingViewHolder(getItemViewDataBinding(parent,viewType))
    }

    open fun getItemViewDataBinding(parent: ViewGroup, viewType: Int): DB {
        return DataBindingUtil.inflate(
                LayoutInflater.from(parent.context),
                layoutId,
                parent,
                false
        )
    }

    abstract fun bind(viewDataBinding: DB, t: T,position: Int)

    /**
     * Listeners are attached only if they were set before this bind. Holders bound earlier keep
     * their old state until they are rebound. The clicked position is read from the holder when
     * the click happens.
     */
    override fun onBindViewHolder(holder: BaseBindingViewHolder<DB>, position: Int) {
        if (onItemClickListener != null) {
            holder.viewDataBinding.root.setOnClickListener { v ->
                val pos = holder.adapterPosition
                // NO_POSITION appears while the holder is being removed or before a pending
                // layout, so the click is dropped instead of indexing data with -1.
                if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
                onItemClickListener!!.onItemClick(pos, data[pos], v)
            }
        }
        if (onItemLongClickListener != null) {
            holder.viewDataBinding.root.setOnLongClickListener { v ->
                val pos = holder.adapterPosition
                if (pos == RecyclerView.NO_POSITION) return@setOnLongClickListener false
                onItemLongClickListener!!.onItemLongClick(pos, data[pos], v)
                // Returning true consumes the long press so no normal click follows it.
                true
            }
        }
        bind(holder.viewDataBinding, getItem(position),position)
    }

    override fun getItemCount(): Int = data.size

    fun addAll(list:List<T>){
        data.addAll(list)
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener<T>) {
        this.onItemClickListener = onItemClickListener
    }

    fun setOnItemLongClickListener(onItemLongClickListener: OnItemLongClickListener<T>) {
        this.onItemLongClickListener = onItemLongClickListener
    }

    fun getItem(position: Int):T{
        return data[position]
    }

    fun add(t: T) {
        data.add(t)
        // The new item is last: with three items present, size becomes 4 and index 3 is notified.
        notifyItemInserted(data.size - 1)
    }

    /**
     * index may range from 0 to data.size; anything else throws before any notification is sent.
     */
    fun add(index: Int, t: T) {
        data.add(index, t)
        notifyItemInserted(index)
    }

    /**
     * A null collection is ignored and nothing is notified.
     */
    fun addAll(collection: Collection<T>?) {
        collection?.apply {
            data.addAll(collection)
            notifyDataSetChanged()
        }
    }

    fun addAll(vararg items: T) {
        addAll(items.toList())
    }

    fun clear() {
        data.clear()
        notifyDataSetChanged()
    }

    /**
     * Removes only the first equal element and refreshes every row even when nothing was removed.
     */
    fun remove(t: T) {
        data.remove(t)
        notifyDataSetChanged()
    }

    /**
     * Used only when stable ids are enabled; equal items share an id, and a null item maps to 0.
     */
    override fun getItemId(position: Int): Long {
        return getItem(position)?.hashCode()?.toLong() ?: 0
    }

    interface OnItemClickListener<T> {
        fun onItemClick(position: Int,t: T, view: View)
    }

    interface OnItemLongClickListener<T> {
        fun onItemLongClick(position: Int,t: T, view: View)
    }
}
