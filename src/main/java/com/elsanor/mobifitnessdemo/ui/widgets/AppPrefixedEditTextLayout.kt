/*
 * Builds a horizontal row in code: the prefix text, then a phone-type field that takes the
 * remaining width.
 */
package com.elsanor.mobifitnessdemo.ui.widgets

import android.content.Context
import android.text.InputType
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import com.elsanor.mobifitnessdemo.R

/** The country's phone prefix, which can be tapped, before the number's field. */
class AppPrefixedEditTextLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    val prefixView = TextView(context)
    val fieldView = AppMaterialEditText4(context)

    init {
        fieldView.inputType = InputType.TYPE_CLASS_PHONE
        fieldView.setHint(R.string.hint_phone)
        addView(prefixView)
        // A width of 0 with weight 1 makes the field fill whatever the prefix leaves.
        addView(fieldView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
    }

    /**
     * Wraps the lambda so callers need no View parameter.
     */
    fun setOnPrefixClickListener(listener: () -> Unit) = prefixView.setOnClickListener { listener() }
}
