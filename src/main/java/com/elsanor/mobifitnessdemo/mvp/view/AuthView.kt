/*
 * Callbacks a presenter makes to redraw the sign-in screen, report success or errors, and open the
 * next screens.
 */
package com.elsanor.mobifitnessdemo.mvp.view

import androidx.annotation.StringRes
import com.elsanor.mobifitnessdemo.mvp.viewmodel.AuthViewModel

interface AuthView {

    fun onDataLoaded(data: AuthViewModel)

    fun onAuthSuccess(isRestoreFail: Boolean)

    fun goToOutgoingAuth(method: String, phone: String)

    fun goToSmsCode()

    fun showSnackbar(@StringRes textRes: Int)
}
