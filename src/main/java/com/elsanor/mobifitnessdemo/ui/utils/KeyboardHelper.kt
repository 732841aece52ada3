/*
 * Closes the soft keyboard on pause. setFragment chooses whose view is used and setLifecycleOwner
 * registers the observer; both return the helper so the calls can be chained.
 */
package com.elsanor.mobifitnessdemo.ui.utils

import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Hides the keyboard when the fragment's screen pauses, for the life of the lifecycle owner. */
class KeyboardHelper {

    private var fragment: Fragment? = null

    fun setFragment(fragment: Fragment) = apply { this.fragment = fragment }

    /**
     * Each call adds another observer. The fragment is read at pause time, so the two setters may
     * be called in either order.
     */
    fun setLifecycleOwner(owner: LifecycleOwner) = apply {
        owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) fragment?.view?.let { hideKeyboard(it) }
        })
    }

    companion object {
        fun hideKeyboard(view: View) {
            // The view must be attached to a window for its token to be valid.
            view.context.getSystemService(InputMethodManager::class.java).hideSoftInputFromWindow(view.windowToken, 0)
        }
    }
}
