/*
 * Drives the sign-in screen. It loads the franchise settings, picks a club and pushes each new
 * AuthViewModel to the attached AuthView. Every change goes through show, which stores the model
 * before the view gets it, so later copies build on the latest state. loadData has to run first,
 * because it fills in the club, the auth types and the rules URL that the other actions read.
 * ApiClient delivers replies on the main thread; login and recover set isLoading and clear it on
 * either outcome.
 */
package com.elsanor.mobifitnessdemo.mvp.presenter

import android.content.Context
import androidx.annotation.StringRes
import com.elsanor.mobifitnessdemo.R
import com.elsanor.mobifitnessdemo.data.api.ApiClient
import com.elsanor.mobifitnessdemo.data.prefs.AccountPrefs
import com.elsanor.mobifitnessdemo.data.prefs.FranchisePrefs
import com.elsanor.mobifitnessdemo.mvp.view.AuthView
import com.elsanor.mobifitnessdemo.mvp.viewmodel.AuthViewModel
import com.elsanor.mobifitnessdemo.mvp.viewmodel.AuthViewModel.AuthType
import com.elsanor.mobifitnessdemo.ui.widgets.phone.Country
import org.json.JSONArray
import org.json.JSONObject

class AuthPresenter(context: Context) : BasePresenter<AuthView>() {

    private val api = ApiClient(context)
    private val franchisePrefs = FranchisePrefs(context)
    private val accountPrefs = AccountPrefs(context)
    /**
     * Replaced only through show, so it always matches what the view last received.
     */
    private var model = AuthViewModel.EMPTY

    /** The user's choice; a club without rules counts as accepted, as it hides the checkbox. */
    private var rulesChoice = false

    fun loadData() {
        show(model.copy(state = "state_prepare", isLoading = true))
        // A failed settings call shows the connection error whatever its status was.
        api.call("settings", null, ::onSettingsLoaded) { fail(R.string.error_connection) }
    }

    private fun onSettingsLoaded(settings: JSONObject) {
        // The whole reply is stored so FranchisePrefs can serve design, customerScheme and
        // welcomeScreen from it.
        franchisePrefs.saveSettings(settings)
        val clubs = objects(settings.getJSONArray("clubs"))
        // If no id matches, including before anything was selected, the first club is used, so the
        // array must hold at least one club.
        val club = clubs.firstOrNull { it.getString("id") == franchisePrefs.selectedClubId } ?: clubs[0]
        // Written back so that a fallback to the first club becomes the stored selection.
        franchisePrefs.selectedClubId = club.getString("id")
        val types = objects(club.getJSONArray("authTypes")).map { AuthType(it.getString("id"), it.getInt("order")) }
        val rulesUrl = club.optString("rulesUrl")
        show(
            model.copy(
                state = stateOf(types),
                isLoading = false,
                clubTitle = club.getString("title"),
                isSingleClub = clubs.size == 1,
                authTypes = AuthViewModel.AuthTypes(types),
                loyaltyRulesUrl = rulesUrl,
                registrationUrl = club.optString("registrationUrl"),
                rulesAccepted = rulesChoice || rulesUrl.isBlank(),
            )
        )
    }

    fun setRulesAccepted(accepted: Boolean) {
        rulesChoice = accepted
        // Recomputed from the model's rules URL, so unticking never blocks a club that has no
        // rules.
        show(model.copy(rulesAccepted = accepted || model.loyaltyRulesUrl.isBlank()))
    }

    /**
     * An unknown ISO code falls back to the first country's mask.
     */
    fun setCountryCode(isoCode: String) = show(model.copy(phoneMask = Country.byIsoCode(isoCode).phoneMask))

    fun login(email: String, password: String) {
        show(model.copy(isLoading = true))
        // The token and profile are saved before the view hears of success, so isLoggedIn is
        // already true then. A 401 means wrong credentials; any other status, including -1 for no
        // answer, counts as a connection error.
        api.call("login", mapOf("email" to email, "password" to password), { account ->
            accountPrefs.save(account.getString("token"), account.getJSONObject("profile"))
            show(model.copy(isLoading = false))
            view?.onAuthSuccess(false)
        }) { status -> fail(if (status == 401) R.string.error_login else R.string.error_connection) }
    }

    fun recoverAccount(phone: String, type: String) {
        show(model.copy(isLoading = true))
        // The reply body is ignored: a 200 opens the SMS-code screen, and a 404 means the phone is
        // unknown.
        api.call("recover", mapOf("phone" to phone, "type" to type), {
            show(model.copy(isLoading = false))
            view?.goToSmsCode()
        }) { status -> fail(if (status == 404) R.string.error_unknown_phone else R.string.error_connection) }
    }

    private fun fail(@StringRes message: Int) {
        show(model.copy(isLoading = false))
        view?.showSnackbar(message)
    }

    /**
     * getJSONObject throws if an element is not an object.
     */
    private fun objects(array: JSONArray) = (0 until array.length()).map(array::getJSONObject)

    private fun show(model: AuthViewModel) {
        this.model = model
        view?.onDataLoaded(model)
    }

    companion object {
        /**
         * For example, the ids [sms, outgoing_call] give state_form_outgoing, because one outgoing
         * id outweighs any ingoing ones.
         */
        fun stateOf(types: List<AuthType>) = when {
            types.isEmpty() -> "state_no_variants"
            types.any { it.id.startsWith("outgoing_") } -> "state_form_outgoing"
            else -> "state_form_ingoing"
        }
    }
}
