package com.elsanor.mobifitnessdemo.data.prefs

import android.content.Context
import org.json.JSONObject

/** The signed-in account: its token and the profile that login returned. */
class AccountPrefs(context: Context) {

    private val prefs = context.getSharedPreferences("account", Context.MODE_PRIVATE)

    val isLoggedIn get() = !prefs.getString("token", null).isNullOrBlank()

    fun getSettings() = JSONObject(prefs.getString("profile", null) ?: "{}")

    fun save(token: String, profile: JSONObject) = prefs.edit().putString("token", token).putString("profile", "$profile").apply()
}

/** The franchise's settings as the server last gave them, and the club the user selected. */
class FranchisePrefs(context: Context) {

    private val prefs = context.getSharedPreferences("franchise", Context.MODE_PRIVATE)
    private val settings get() = JSONObject(prefs.getString("settings", null) ?: "{}")

    var selectedClubId: String?
        get() = prefs.getString("selected_club", null)
        set(value) = prefs.edit().putString("selected_club", value).apply()

    val customerScheme: JSONObject get() = settings.optJSONObject("customerScheme") ?: JSONObject()

    /** Component name to its "style" (canvas or cards) and "variant". */
    val design: JSONObject get() = settings.optJSONObject("design") ?: JSONObject()

    val welcomeScreenInfo get() = settings.optJSONObject("welcomeScreen")?.let { WelcomeScreenInfo(it.optString("buttonAction").ifEmpty { null }) }

    fun saveSettings(settings: JSONObject) = prefs.edit().putString("settings", "$settings").apply()

    data class WelcomeScreenInfo(val buttonAction: String?)
}
