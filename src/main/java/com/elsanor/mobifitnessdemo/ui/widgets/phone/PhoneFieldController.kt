/*
 * Keeps a phone field in step with a PhoneMask. update sets the mask and prefix, and a text
 * watcher rewrites the field after every edit.
 */
package com.elsanor.mobifitnessdemo.ui.widgets.phone

import android.text.Editable
import android.widget.EditText
import android.widget.TextView
import com.elsanor.mobifitnessdemo.utils.SimpleTextWatcher

/** Shows the phone mask's prefix and formats the number to the mask as it is typed. */
class PhoneFieldController(private val prefixView: TextView, private val fieldView: EditText) {

    private var phoneMask = PhoneMask("", "")
    /**
     * Blocks re-entry, because replacing the text fires the watcher again.
     */
    private var formatting = false

    init {
        fieldView.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) = format(s)
        })
    }

    val phoneFormatted get() = "${phoneMask.prefix} ${fieldView.text}"

    /**
     * For example, prefix +7 with (900) 123-45-67 gives 79001234567.
     */
    val phoneOnlyDigits get() = (phoneMask.prefix + fieldView.text).filter(Char::isDigit)

    /**
     * A mask with no # is never valid; otherwise the digit count must equal the number of #.
     */
    val isValid get() = '#' in phoneMask.format && fieldView.text.count(Char::isDigit) == phoneMask.format.count { it == '#' }

    fun update(phoneMask: PhoneMask) {
        this.phoneMask = phoneMask
        prefixView.text = phoneMask.prefix
        format(fieldView.text)
    }

    private fun format(text: Editable) {
        if (formatting) return
        val digits = text.filter(Char::isDigit)
        val formatted = StringBuilder()
        var next = 0
        // For example, 2912345678 with (##) ###-##-## gives (29) 123-45-67 and the tenth digit is
        // dropped. The digits 29 alone give (29, because literals after the last digit are not
        // written. Until update runs, the format is empty and the field is cleared.
        for (place in phoneMask.format) {
            if (next == digits.length) break
            formatted.append(if (place == '#') digits[next++] else place)
        }
        formatting = true
        text.replace(0, text.length, formatted)
        formatting = false
    }
}
