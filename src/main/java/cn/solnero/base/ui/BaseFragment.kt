/*
 * Does for fragments what BaseActivity does for activities: onCreateView inflates layoutId through
 * data binding, and onViewCreated fetches the ViewModel named by the third type argument and binds
 * it under bindingVariable. The ViewModel is scoped to this fragment, not shared with its
 * activity.
 */
package cn.solnero.base.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import java.lang.reflect.ParameterizedType

/**
 * Fragment基类
 */
abstract class BaseFragment<DB : ViewDataBinding, N, VM : BaseViewModel<N>> : Fragment() {

    @get:LayoutRes
    protected abstract val layoutId: Int
    protected var mVM: VM? = null
        private set
    protected var mDB: DB? = null
        private set
    protected open var bindingVariable: Int = 0

    private fun providerViewModel(): VM? {
        // The third type argument of the concrete subclass is the ViewModel class
        val viewModelClass = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[2] as Class<*>
        return if (viewModelClass != BaseViewModel::class.java) {
            @Suppress("UNCHECKED_CAST")
            ViewModelProviders.of(this).get(viewModelClass as Class<VM>)
        } else null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        mDB = DataBindingUtil.inflate<DB>(inflater, layoutId, container, false)
        return mDB!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mVM = providerViewModel()
        mVM?.apply {
            // Relies on onCreateView having set mDB; a subclass override of onCreateView that
            // skips super leaves it null and this throws.
            mDB!!.setVariable(bindingVariable, this)
            mDB!!.executePendingBindings()
        }
    }
}
