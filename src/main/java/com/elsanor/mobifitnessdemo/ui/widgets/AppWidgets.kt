/*
 * Thin app-named subclasses of platform text widgets; only the underlined text and the checkable
 * view add behaviour.
 */
package com.elsanor.mobifitnessdemo.ui.widgets

import android.content.Context
import android.graphics.Paint
import android.util.AttributeSet
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView

class AppTextView4(context: Context, attrs: AttributeSet?) : TextView(context, attrs)

class AppUnderlinedTextView(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {

    init {
        // Keeps the existing paint flags and adds the underline.
        paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
    }
}

/**
 * JvmOverloads adds the context-only constructor used when the widget is created in code.
 */
class AppMaterialEditText4 @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    EditText(context, attrs)

class AppIconCheckableView(context: Context, attrs: AttributeSet?) : CheckBox(context, attrs) {

    fun setCheckedChangeListener(listener: (Boolean) -> Unit) {
        // Drops the button argument and passes on only the new state.
        setOnCheckedChangeListener { _, checked -> listener(checked) }
    }
}
