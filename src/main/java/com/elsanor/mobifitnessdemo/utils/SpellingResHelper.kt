/*
 * Wraps Context.getString so screens resolve their strings through one helper.
 */
package com.elsanor.mobifitnessdemo.utils

import android.content.Context
import androidx.annotation.StringRes

/** Resolves the app's string resources. */
class SpellingResHelper(private val context: Context) {

    fun getString(@StringRes textRes: Int): String = context.getString(textRes)
}
