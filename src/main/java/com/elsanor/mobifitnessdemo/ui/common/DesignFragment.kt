/*
 * Base for screens whose layout comes from the saved franchise design. onCreateView looks up the
 * component's entry and inflates the layout that the subclass maps to that style and variant. The
 * prefs and string helper are created lazily because requireContext only works once the fragment
 * is attached.
 */
package com.elsanor.mobifitnessdemo.ui.common

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.elsanor.mobifitnessdemo.data.prefs.AccountPrefs
import com.elsanor.mobifitnessdemo.data.prefs.FranchisePrefs
import com.elsanor.mobifitnessdemo.utils.SpellingResHelper

/** A screen in the style (canvas or cards) and variant that the franchise's design gives its component. */
abstract class DesignFragment : Fragment() {

    val spellingResHelper by lazy { SpellingResHelper(requireContext()) }
    val franchisePrefs by lazy { FranchisePrefs(requireContext()) }
    val accountPrefs by lazy { AccountPrefs(requireContext()) }

    abstract fun getComponentName(): String

    abstract fun getCanvasLayoutId(variant: String): Int

    abstract fun getCardsLayoutId(variant: String): Int

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val design = franchisePrefs.design.optJSONObject(getComponentName())
        // A missing entry or variant gives a blank variant, and the subclass chooses the layout
        // for it.
        val variant = design?.optString("variant").orEmpty()
        // Only the exact style cards selects cards; any other style, or no entry at all, uses
        // canvas.
        val layoutId = if (design?.optString("style") == "cards") getCardsLayoutId(variant) else getCanvasLayoutId(variant)
        return inflater.inflate(layoutId, container, false)
    }

    override fun onResume() {
        super.onResume()
        // onScreenReady runs on every resume, not only the first one.
        onScreenReady()
    }

    open fun onScreenReady() {}

    /**
     * Shown as a long Toast; subclasses may override it.
     */
    open fun showSnackbar(@StringRes textRes: Int) = Toast.makeText(requireContext(), textRes, Toast.LENGTH_LONG).show()

    companion object {
        // Puts the name under screen_name.
        fun getArgBundle(screenName: String) = bundleOf("screen_name" to screenName)
    }
}
