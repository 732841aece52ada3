package com.elsanor.mobifitnessdemo.ui.common

import android.content.Context
import android.os.Bundle
import android.view.View
import com.elsanor.mobifitnessdemo.mvp.presenter.BasePresenter
import java.lang.reflect.ParameterizedType

/** A design screen served by a presenter of its type argument [P], to which it is the view [V]. */
@Suppress("UNCHECKED_CAST")
abstract class DesignMvpFragment<V, P : BasePresenter<V>> : DesignFragment() {

    val presenter: P by lazy {
        ((javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[1] as Class<P>)
            .getConstructor(Context::class.java).newInstance(requireContext().applicationContext)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        presenter.attachView(this as V)
    }

    override fun onDestroyView() {
        presenter.detachView()
        super.onDestroyView()
    }
}
