/*
 * Holds the view between attach and detach, so callers must null-check it.
 */
package com.elsanor.mobifitnessdemo.mvp.presenter

abstract class BasePresenter<V> {

    protected var view: V? = null
        private set

    fun attachView(view: V) {
        this.view = view
    }

    fun detachView() {
        view = null
    }
}
