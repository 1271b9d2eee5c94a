/*
 * Holds a weak reference to the Context given to init and shows short toasts with it; show does
 * nothing if init never ran or the context has been collected.
 */
package cn.solnero.base.utils

import android.content.Context
import android.widget.Toast
import java.lang.ref.WeakReference

object ToastUtil {
    private var weakReference: WeakReference<Context>? = null


    fun init(context: Context) {
        weakReference = WeakReference(context)
    }


    fun show(msg: String){
        weakReference?.let {
            if (it.get() != null) {
                Toast.makeText(it.get(), msg, Toast.LENGTH_SHORT).show()
            }
        }

    }

}
