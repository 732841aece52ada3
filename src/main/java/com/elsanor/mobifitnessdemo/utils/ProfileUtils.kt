package com.elsanor.mobifitnessdemo.utils

import org.json.JSONObject

object ProfileUtils {

    /** True when a field that [scheme] marks required is missing or blank in the profile [settings]. */
    fun isCustomerDataUpdateRequired(settings: JSONObject, scheme: JSONObject) =
        scheme.keys().asSequence().any { scheme.optBoolean(it) && settings.optString(it).isBlank() }
}
