/*
 * Holds state shared by screen ViewModels: a weakly held navigator, a loading flag for bindings,
 * and Rx subscriptions that are disposed together when the ViewModel is cleared.
 */
package cn.solnero.base.ui

import androidx.databinding.ObservableBoolean
import androidx.lifecycle.ViewModel
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import java.lang.ref.WeakReference

/**
 * ViewModel基类
 */
abstract class BaseViewModel<N> : ViewModel() {

    private var mNavigator: WeakReference<N>? = null

    /**
     * Reading before any non-null assignment throws; assigning null is ignored and keeps the
     * previous navigator.
     */
    var navigator: N?
        get() = mNavigator!!.get()
        set(navigator) {
            navigator?.apply { mNavigator = WeakReference(navigator) }
        }

    var isLoading = ObservableBoolean()

    val compositeDisposable = CompositeDisposable()

    fun addToCompositeDisposable(disposable: Disposable) {
        compositeDisposable.add(disposable)
    }

    override fun onCleared() {
        compositeDisposable.clear()
        super.onCleared()
    }
}
