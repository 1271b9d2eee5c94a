/*
 * Gives activities a shared shell: onCreate sets the base layout, optionally fills its title
 * container with a toolbar, then inflates the subclass layout into the content container through
 * data binding. The ViewModel class is read by reflection from the subclass's third type argument
 * and fetched from ViewModelProviders, scoped to this activity. The binding and ViewModel are then
 * linked under bindingVariable. Subclasses supply layoutId and may override toolbarConfig and
 * bindingVariable; mDB and mVM stay null until onCreate has run.
 */
package cn.solnero.base.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.lifecycle.ViewModelProviders
import com.solnero.base.R
import java.lang.reflect.ParameterizedType

/**
 * activity基类
 */
abstract class BaseActivity<DB : ViewDataBinding, N, VM : BaseViewModel<N>> : AppCompatActivity() {

    protected var mVM: VM? = null
        private set
    protected var mDB: DB? = null
        private set
    /**
     * Id of the binding variable that receives the ViewModel; it must match a variable declared in
     * the layout, or setVariable applies nothing.
     */
    protected open var bindingVariable: Int = 0
    protected var mTitle: TextView? = null
        private set
    protected var mToolbar: Toolbar? = null
        private set

    private fun initViewModel(): VM? {
        // The third type argument of the concrete subclass is the ViewModel class
        val viewModelClass = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[2] as Class<*>
        // The lookup works only when the concrete class extends BaseActivity directly with a real
        // class as third argument; naming plain BaseViewModel there means no ViewModel is created
        // and mVM stays null.
        return if (viewModelClass != BaseViewModel::class.java) {
            @Suppress("UNCHECKED_CAST")
            ViewModelProviders.of(this)[viewModelClass as Class<VM>]
        } else null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //初始化root view
        setContentView(R.layout.activity_base)
        // Runs before performDataBinding, so mToolbar and mTitle are ready by the time the content
        // is bound.
        initToolbar()

        //DataBinding初始化
        performDataBinding()
    }

    private fun initToolbar() {
        if (toolbarConfig != null) {
            LayoutInflater.from(this).inflate(R.layout.toolbar_layout, findViewById<FrameLayout>(R.id.titleContainer), true)
            mTitle = findViewById(R.id.tv_base_title)
            mToolbar = findViewById(R.id.toolbar)
            mToolbar?.apply {
                setSupportActionBar(this)
                supportActionBar?.setDisplayShowTitleEnabled(false)
                mTitle!!.text = toolbarConfig!!.title
                // A navButton of 0 means no navigation icon and no click handling; otherwise a
                // click finishes the activity through onNavClick.
                if (toolbarConfig!!.navButton != 0) {
                    setNavigationIcon(toolbarConfig!!.navButton)
                    setNavigationOnClickListener { onNavClick() }
                }

            }
        }
    }

    private fun performDataBinding() {
        if(findViewById<FrameLayout>(R.id.contentContainer)!=null) {
            if (layoutId != 0) {
                // The inflated view is attached straight to contentContainer; a layoutId of 0
                // skips this, leaving both mDB and mVM null.
                mDB = DataBindingUtil.inflate<DB>(LayoutInflater.from(this), layoutId, findViewById<FrameLayout>(R.id.contentContainer), true)
                mVM = initViewModel()
                mDB?.let { mVM?.apply {
                    it.setVariable(bindingVariable, this)
                    it.executePendingBindings()
                } }
            }
        }
    }

    @get:LayoutRes
    protected abstract val layoutId: Int

    open val toolbarConfig: ToolbarConfig?
        get() = null

    protected fun onNavClick() {
        finish()
    }

    protected fun hideKeyboard() {
        // Does nothing when no view holds focus, since the window token is taken from the focused
        // view.
        currentFocus?.apply {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(windowToken, 0)
        }
    }
}
