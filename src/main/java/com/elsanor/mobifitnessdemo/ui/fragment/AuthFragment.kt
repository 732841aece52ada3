/*
 * Drives a sign-in screen whose form is chosen by the state string in AuthViewModel. onDataLoaded
 * stores each model and dispatches through stateUpdaterMap to a holder that redraws the form,
 * re-checks the action buttons after each edit, and handles confirm clicks. Ingoing methods either
 * log in with email and password or send the formatted phone and method id to the presenter.
 * Outgoing methods open a separate screen with the digits-only phone. Results of launched screens
 * return through onActivityResult, which chains registration, the welcome screen and profile
 * refilling before finishing the host activity with RESULT_OK.
 */
package com.elsanor.mobifitnessdemo.ui.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.core.view.isVisible
import com.elsanor.mobifitnessdemo.R
import com.elsanor.mobifitnessdemo.mvp.presenter.AuthPresenter
import com.elsanor.mobifitnessdemo.mvp.view.AuthView
import com.elsanor.mobifitnessdemo.mvp.viewmodel.AuthViewModel
import com.elsanor.mobifitnessdemo.ui.common.DesignFragment
import com.elsanor.mobifitnessdemo.ui.common.DesignMvpFragment
import com.elsanor.mobifitnessdemo.ui.common.startDesignAuthOutgoing
import com.elsanor.mobifitnessdemo.ui.common.startDesignClubList
import com.elsanor.mobifitnessdemo.ui.common.startDesignNavigation
import com.elsanor.mobifitnessdemo.ui.common.startDesignRefilling
import com.elsanor.mobifitnessdemo.ui.common.startDesignRegistration
import com.elsanor.mobifitnessdemo.ui.common.startDesignRegistrationWelcome
import com.elsanor.mobifitnessdemo.ui.common.startDesignSmsCode
import com.elsanor.mobifitnessdemo.ui.common.startDesignWeb
import com.elsanor.mobifitnessdemo.ui.common.startWebExternal
import com.elsanor.mobifitnessdemo.ui.dialog.CountrySelectionBottomSheetDialogFragment
import com.elsanor.mobifitnessdemo.ui.utils.KeyboardHelper
import com.elsanor.mobifitnessdemo.ui.widgets.AppIconCheckableView
import com.elsanor.mobifitnessdemo.ui.widgets.AppMaterialEditText4
import com.elsanor.mobifitnessdemo.ui.widgets.AppPrefixedEditTextLayout
import com.elsanor.mobifitnessdemo.ui.widgets.AppTextView4
import com.elsanor.mobifitnessdemo.ui.widgets.AppUnderlinedTextView
import com.elsanor.mobifitnessdemo.ui.widgets.phone.PhoneFieldController
import com.elsanor.mobifitnessdemo.utils.ProfileUtils
import com.elsanor.mobifitnessdemo.utils.SimpleTextWatcher

/**
 * Acts as the AuthView for AuthPresenter and receives the country picked in the bottom sheet.
 * Every render and validity check reads the single model field, so the screen always reflects the
 * last AuthViewModel passed to onDataLoaded.
 */
class AuthFragment : DesignMvpFragment<AuthView, AuthPresenter>(), AuthView, CountrySelectionBottomSheetDialogFragment.OnFragmentListener {

    companion object {

        /**
         * Request codes used with the screens launched from here. Codes without their own branch
         * in onActivityResult fall into its else branch: REQUEST_SEND_SMS from goToSmsCode and
         * REQUEST_CHANGE_CLUB from onChooseClubClicked.
         */
        private const val REQUEST_SEND_SMS = 1
        private const val REQUEST_REGISTRATION = 2
        private const val REQUEST_WELCOME_SCREEN = 3
        private const val REQUEST_UPDATE_PROFILE = 5
        private const val REQUEST_OUTGOING_AUTH = 6

        /**
         * Tag handed to the country dialog and matched in onSingleChoiceDialogResult. It is
         * separate from the request codes, so sharing the value 1 with REQUEST_SEND_SMS causes no
         * clash.
         */
        private const val DIALOG_COUNTRY = 1

        private const val REQUEST_CHANGE_CLUB = 4


        fun newInstance(screenName: String) = AuthFragment().apply {
            arguments = DesignFragment.getArgBundle(screenName)
        }

        /**
         * Only "main2" picks the second pair of layouts. "main1" and any unknown variant fall to
         * the else branch and get the first pair.
         */
        private const val VARIANT_MAIN_1 = "main1"
        private const val VARIANT_MAIN_2 = "main2"
    }

    private lateinit var authProgressBar: ProgressBar

    private lateinit var authRegistrationContainer: View

    private lateinit var ingoingCall: Button
    private lateinit var ingoingSms: Button
    private lateinit var ingoingEmail: Button
    private lateinit var ingoingWhatsApp: Button
    private lateinit var outgoingCall: Button
    private lateinit var outgoingTelegram: Button
    private lateinit var outgoingWhatsapp: Button
    private lateinit var availableMethods: TextView
    /**
     * Starts as EMPTY, so a text change before the first load resolves the holder from
     * EMPTY.state.
     */
    private var model = AuthViewModel.EMPTY

    private lateinit var phoneFieldController: PhoneFieldController

    /**
     * Maps each state string to its render, send-button and confirm actions. The no-variants and
     * prepare entries keep the holder's default no-op lambdas, so edits and confirm clicks in
     * those states do nothing. Each key is repeated as the holder's state field.
     */
    private val stateUpdaterMap = mapOf(
        "state_no_variants" to StateActionHolder("state_no_variants", ::showNoAuthTypesState),
        "state_prepare" to StateActionHolder("state_prepare", ::showPreparingState),
        "state_form_ingoing" to StateActionHolder(
            "state_form_ingoing",
            ::showIngoingState,
            ::updateSendIngoing,
            ::confirmIngoing
        ),
        "state_form_outgoing" to StateActionHolder("state_form_outgoing", ::showOutgoingState, ::updateSendOutgoing)
    )

    override fun getComponentName() = "authorization"

    override fun getCanvasLayoutId(variant: String): Int {
        return when (variant) {
            VARIANT_MAIN_2 -> R.layout.component_auth_2_canvas
            else -> R.layout.component_auth_1_canvas
        }
    }

    override fun getCardsLayoutId(variant: String): Int {
        return when (variant) {
            VARIANT_MAIN_2 -> R.layout.component_auth_2_cards
            else -> R.layout.component_auth_1_cards
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        KeyboardHelper().setFragment(this).setLifecycleOwner(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        authRegistrationContainer = view.findViewById(R.id.authRegistrationContainer)

        // The controller must exist before initListeners and before any render, because the
        // outgoing click handlers and updateForPhoneState call it.
        val phoneFieldLayout = requireView().findViewById<AppPrefixedEditTextLayout>(R.id.authPhoneField)
        phoneFieldController = PhoneFieldController(phoneFieldLayout.prefixView, phoneFieldLayout.fieldView)
        initViews(view)
        initListeners()
    }

    private fun initViews(view: View) {
        authProgressBar = view.findViewById(R.id.authProgressBar)
        ingoingCall = view.findViewById(R.id.ingoing_call)
        ingoingSms = view.findViewById(R.id.ingoing_sms)
        ingoingEmail = view.findViewById(R.id.ingoing_email)
        ingoingWhatsApp = view.findViewById(R.id.ingoing_whatsapp)
        outgoingCall = view.findViewById(R.id.outgoing_call)
        outgoingTelegram = view.findViewById(R.id.outgoing_telegram)
        outgoingWhatsapp = view.findViewById(R.id.outgoing_whatsapp)
        availableMethods = view.findViewById(R.id.available_methods)
    }

    private fun initListeners() {
        // One watcher is shared by the phone, email and password fields. Any edit asks the current
        // state's holder to recompute the button states, which is a no-op outside the two form
        // states.
        val formWatcher = object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                getStateActionHolder(model.state).updateSendButton()
            }
        }
        requireView().findViewById<AppPrefixedEditTextLayout>(R.id.authPhoneField)
            .fieldView.addTextChangedListener(formWatcher)
        requireView().findViewById<AppPrefixedEditTextLayout>(R.id.authPhoneField)
            .setOnPrefixClickListener(::showSelectCountry)
        requireView().findViewById<AppMaterialEditText4>(R.id.authEmailField)
            .addTextChangedListener(formWatcher)
        requireView().findViewById<AppMaterialEditText4>(R.id.authPasswordField)
            .addTextChangedListener(formWatcher)
        requireView().findViewById<AppUnderlinedTextView>(R.id.authClubField).setOnClickListener {
            onChooseClubClicked()
        }
        requireView().findViewById<AppTextView4>(R.id.authRulesLinkView).setOnClickListener {
            onRulesLinkClicked()
        }
        requireView().findViewById<AppTextView4>(R.id.authRegistrationLinkView).setOnClickListener {
            onRegistrationLinkClicked()
        }
        // Validity checks read model.rulesAccepted, not this checkbox. The buttons therefore
        // follow a tick only after a model carrying the new value reaches onDataLoaded.
        requireView().findViewById<AppIconCheckableView>(R.id.authAcceptRulesCheckbox).apply {
            setCheckedChangeListener { checked ->
                view?.let { KeyboardHelper.hideKeyboard(it) }
                presenter.setRulesAccepted(checked)
            }
        }

        // Ingoing clicks go through the current holder. Only the ingoing form state wires confirm
        // to confirmIngoing, so in any other state these clicks are ignored.
        ingoingCall.setOnClickListener {
            getStateActionHolder(model.state).confirm("call")
        }
        ingoingSms.setOnClickListener {
            getStateActionHolder(model.state).confirm("sms")
        }
        ingoingEmail.setOnClickListener {
            getStateActionHolder(model.state).confirm("email")
        }
        ingoingWhatsApp.setOnClickListener {
            getStateActionHolder(model.state).confirm("whats_app")
        }
        // Outgoing clicks skip the holder and the validity check and pass the digits-only phone
        // straight to goToOutgoingAuth. Whether they respond depends on the isClickable flag set
        // by showOutgoingState and updateSendOutgoing.
        outgoingCall.setOnClickListener {
            phoneFieldController.apply {
                goToOutgoingAuth("outgoing_call", phoneOnlyDigits)
            }
        }
        outgoingTelegram.setOnClickListener {
            phoneFieldController.apply {
                goToOutgoingAuth("outgoing_telegram", phoneOnlyDigits)
            }
        }
        outgoingWhatsapp.setOnClickListener {
            phoneFieldController.apply {
                goToOutgoingAuth("outgoing_whatsapp", phoneOnlyDigits)
            }
        }
    }

    /**
     * The sheet is shown on the child fragment manager with no fragment tag. Its choice comes back
     * through onSingleChoiceDialogResult with DIALOG_COUNTRY as the int tag.
     */
    private fun showSelectCountry() {
        CountrySelectionBottomSheetDialogFragment
            .newInstance(DIALOG_COUNTRY)
            .show(childFragmentManager, null)
    }

    /**
     * Tags other than DIALOG_COUNTRY are ignored.
     */
    override fun onSingleChoiceDialogResult(tag: Int, isoCode: String) {
        when (tag) {
            DIALOG_COUNTRY -> presenter.setCountryCode(isoCode)
        }
    }


    override fun onScreenReady() {
        super.onScreenReady()
        presenter.loadData()
    }

    override fun onDataLoaded(data: AuthViewModel) {
        this.model = data

        // The methods hint is hidden only for the two non-form states. For example,
        // "state_form_outgoing" shows it and "state_prepare" hides it.
        val availableMethodVisible = !setOf("state_prepare", "state_no_variants")
            .contains(data.state)
        availableMethods.isVisible = availableMethodVisible

        this.authProgressBar.isVisible = data.isLoading
        // An unknown state string is drawn as the no-variants screen, through the fallback in
        // getStateActionHolder.
        getStateActionHolder(data.state).updateState()
    }

    /**
     * Hides the title, every input group and the registration block while auth types are still
     * being prepared.
     */
    private fun showPreparingState() {
        requireView().findViewById<AppTextView4>(R.id.authTitleView).isVisible = false
        requireView().findViewById<Group>(R.id.authClubGroup).isVisible = false
        requireView().findViewById<Group>(R.id.authPhoneGroup).isVisible = false
        requireView().findViewById<Group>(R.id.authEmailGroup).isVisible = false
        requireView().findViewById<Group>(R.id.authAcceptRulesGroup).isVisible = false
        authRegistrationContainer.isVisible = false
    }

    private fun showNoAuthTypesState() {
        requireView().findViewById<AppTextView4>(R.id.authTitleView).apply {
            text = spellingResHelper.getString(R.string.message_no_auth_types)
            isVisible = true
        }
        requireView().findViewById<AppUnderlinedTextView>(R.id.authClubField).text = model.clubTitle
        // The club picker appears only when more than one club is available. The same rule is
        // repeated in showIngoingState and updateForPhoneState.
        requireView().findViewById<Group>(R.id.authClubGroup).isVisible = !model.isSingleClub
        requireView().findViewById<Group>(R.id.authPhoneGroup).isVisible = false
        requireView().findViewById<Group>(R.id.authEmailGroup).isVisible = false
        requireView().findViewById<Group>(R.id.authAcceptRulesGroup).isVisible = false
        authRegistrationContainer.isVisible = false
    }

    /**
     * Renders the ingoing form. An "email" type anywhere in the list takes precedence and switches
     * the whole form to email and password. In that case the phone buttons are neither reordered
     * nor re-evaluated.
     */
    private fun showIngoingState() {
        requireView().findViewById<AppTextView4>(R.id.authTitleView).isVisible = true
        requireView().findViewById<AppTextView4>(R.id.authTitleView).text =
            getString(R.string.screen_auth_title_methods)
        requireView().findViewById<AppUnderlinedTextView>(R.id.authClubField).text = model.clubTitle
        requireView().findViewById<Group>(R.id.authClubGroup).isVisible = !model.isSingleClub
        // The rules-acceptance row appears only when a rules URL is present. The checkbox is then
        // set from the model, so it mirrors the presenter's value rather than the last tap.
        requireView().findViewById<Group>(R.id.authAcceptRulesGroup).isVisible = model.loyaltyRulesUrl.isNotBlank()
        requireView().findViewById<AppIconCheckableView>(R.id.authAcceptRulesCheckbox).isChecked = model.rulesAccepted

        if (model.authTypes.types.any { it.id == "email" }) {
            // Replaces the generic methods title set a few lines above.
            requireView().findViewById<AppTextView4>(R.id.authTitleView).text =
                spellingResHelper.getString(R.string.login_screen_message_email_v3)
            requireView().findViewById<Group>(R.id.authEmailGroup).isVisible = true
            requireView().findViewById<Group>(R.id.authPhoneGroup).isVisible = false
            ingoingEmail.isVisible = true
            authRegistrationContainer.isVisible = model.registrationUrl.isNotBlank()
            val isDataValid = isDataValidForEmail()
            // Invalid input dims the email button to 40% opacity as well as disabling it.
            ingoingEmail.alpha = if (isDataValid) 1.0f else .4f
            ingoingEmail.isEnabled = isDataValid
        } else {
            requireView().findViewById<Group>(R.id.authPhoneGroup).isVisible = true

            val typeViewsMap = mapOf(
                "sms" to ingoingSms,
                "call" to ingoingCall,
                "whats_app" to ingoingWhatsApp
            )
            // removeAllViews detaches the buttons so they can be re-added in the server's order,
            // because ViewGroup.addView throws for a child that still has a parent. Types with no
            // matching button add nothing. For example, sms with order 2 and call with order 1 are
            // added as call, then sms.
            val buttonsContainer = view?.findViewById<LinearLayout>(R.id.authActionButtonContainer)
            buttonsContainer?.run {
                removeAllViews()
            }

            model.authTypes.types
                .sortedBy { it.order }
                .forEach { authType ->
                    when (authType.id) {
                        "call" -> buttonsContainer?.addView(ingoingCall)
                        "sms" -> buttonsContainer?.addView(ingoingSms)
                        "whats_app" -> buttonsContainer?.addView(ingoingWhatsApp)
                    }
                }

            val isDataValid = isDataValidForPhone()
            // A button shows only if its type is offered and no load is in progress. With types
            // [sms] and isLoading false, sms is visible while call and whats_app are hidden. All
            // three share the same enabled state and opacity.
            typeViewsMap.forEach { (typeId, itemView) ->
                itemView.isVisible =
                    model.authTypes.types.any { it.id == typeId } && !model.isLoading
                itemView.alpha = if (isDataValid) 1.0f else .4f
                itemView.isEnabled = isDataValid
            }

            updateForPhoneState()
        }
    }


    /**
     * Renders the outgoing form. Unlike the ingoing form, visibility here ignores isLoading, and
     * the buttons are blocked through isClickable rather than isEnabled.
     */
    private fun showOutgoingState() {
        requireView().findViewById<Group>(R.id.authPhoneGroup).isVisible = true
        requireView().findViewById<AppTextView4>(R.id.authTitleView).isVisible = true
        requireView().findViewById<AppTextView4>(R.id.authTitleView).text =
            spellingResHelper.getString(R.string.screen_auth_title_methods)

        val typeViewsMap = mapOf(
            "outgoing_call" to outgoingCall,
            "outgoing_telegram" to outgoingTelegram,
            "outgoing_whatsapp" to outgoingWhatsapp,
        )

        val isDataValid = isDataValidForPhone()
        typeViewsMap.forEach { (typeId, itemView) ->
            val isTypeAvailable = model.authTypes.types.any { it.id == typeId }
            itemView.isVisible = isTypeAvailable
            itemView.alpha = if (isDataValid) 1.0f else .4f
            itemView.isClickable = isDataValid
        }

        // Rebuilds the outgoing row in ascending order. removeAllViews also drops buttons for
        // types no longer offered.
        val buttonsLayout = view?.findViewById<LinearLayout>(R.id.outgoing_buttons_layout)

        buttonsLayout?.run {
            removeAllViews()
            model.authTypes.types
                .sortedBy { it.order }
                .forEach { authType ->
                    when (authType.id) {
                        "outgoing_telegram" -> addView(outgoingTelegram)
                        "outgoing_call" -> addView(outgoingCall)
                        "outgoing_whatsapp" -> addView(outgoingWhatsapp)
                    }
                }
        }

        updateForPhoneState()
    }

    /**
     * Shared tail of both phone forms. It refreshes the club and rules rows, always hides the
     * registration block, applies the model's phone mask, then focuses the phone field so the
     * keyboard can target it.
     */
    private fun updateForPhoneState() {
        requireView().findViewById<AppUnderlinedTextView>(R.id.authClubField).text = model.clubTitle
        requireView().findViewById<Group>(R.id.authClubGroup).isVisible = !model.isSingleClub
        requireView().findViewById<Group>(R.id.authAcceptRulesGroup).isVisible = model.loyaltyRulesUrl.isNotBlank()
        requireView().findViewById<AppIconCheckableView>(R.id.authAcceptRulesCheckbox).isChecked = model.rulesAccepted
        authRegistrationContainer.isVisible = false
        phoneFieldController.update(model.phoneMask)
        requireView().findViewById<AppPrefixedEditTextLayout>(R.id.authPhoneField).requestFocus()
    }

    /**
     * Runs after each edit in the outgoing state. It toggles all three outgoing buttons, whether
     * shown or hidden, and leaves visibility to showOutgoingState.
     */
    private fun updateSendOutgoing() {
        val isDataValid = isDataValidForPhone()
        val alpha = if (isDataValid) 1.0f else .4f
        applyToOutgoingViews {
            isClickable = isDataValid
            this.alpha = alpha
        }
    }

    private fun applyToOutgoingViews(action: View.() -> Unit) {
        listOf(
            outgoingCall,
            outgoingTelegram,
            outgoingWhatsapp
        ).forEach { button ->
            button.action()
        }
    }

    /**
     * The email button is left out on purpose and is handled separately in updateSendIngoing.
     */
    private fun applyToIngoingViews(action: View.() -> Unit) {
        listOf(
            ingoingCall,
            ingoingSms,
            ingoingWhatsApp
        ).forEach { button ->
            button.action()
        }
    }

    /**
     * Updates both the email button and the phone buttons on every edit, whichever branch
     * showIngoingState chose. The hidden set is changed too, but stays hidden.
     */
    private fun updateSendIngoing() {
        val isDataValidForEmail = isDataValidForEmail()
        with(ingoingEmail) {
            isEnabled = isDataValidForEmail
            alpha = if (isDataValidForEmail) 1.0f else .4f
        }

        val isDataValidForPhone = isDataValidForPhone()
        applyToIngoingViews {
            isEnabled = isDataValidForPhone
            alpha = if (isDataValidForPhone) 1.0f else .4f
        }
    }

    /**
     * For "email", it sends the raw email and password text to presenter.login. For any other id,
     * such as "sms", it hides the keyboard and passes the formatted phone and that id to
     * presenter.recoverAccount. Invalid input returns silently, without a message.
     */
    private fun confirmIngoing(authTypeId: String) {
        if (authTypeId == "email") {
            if (!isDataValidForEmail()) {
                return
            }
            presenter.login(
                requireView().findViewById<AppMaterialEditText4>(R.id.authEmailField).text.toString(),
                requireView().findViewById<AppMaterialEditText4>(R.id.authPasswordField).text.toString(),
            )
        } else {
            if (!isDataValidForPhone()) {
                return
            }
            view?.let { KeyboardHelper.hideKeyboard(it) }
            presenter.recoverAccount(phoneFieldController.phoneFormatted, authTypeId)
        }
    }


    /**
     * Needs accepted rules and two non-blank fields. A null text also fails, because the safe call
     * yields null, which is not equal to true. A password of three spaces makes the form invalid.
     */
    private fun isDataValidForEmail(): Boolean {
        return model.rulesAccepted &&
                requireView().findViewById<AppMaterialEditText4>(R.id.authEmailField).text?.isNotBlank() == true &&
                requireView().findViewById<AppMaterialEditText4>(R.id.authPasswordField).text?.isNotBlank() == true
    }

    private fun isDataValidForPhone(): Boolean {
        // Phone validity is delegated to the controller, which applies the mask set in
        // updateForPhoneState.
        return model.rulesAccepted && phoneFieldController.isValid
    }

    private fun onRulesLinkClicked() {
        activity?.run {
            startDesignWeb(
                this,
                model.loyaltyRulesUrl,
            )
        }
    }

    /**
     * A blank registration URL shows a snackbar instead of launching a browser with an empty
     * address.
     */
    private fun onRegistrationLinkClicked() {
        if (model.registrationUrl.isBlank()) {
            showSnackbar(R.string.no_registration_link)
        } else {
            activity?.run {
                startWebExternal(
                    this,
                    model.registrationUrl,
                )
            }
        }
    }

    /**
     * Opens the club list in selection mode. Its result is handled by the else branch of
     * onActivityResult, not by a dedicated branch.
     */
    private fun onChooseClubClicked() {
        startDesignClubList(
            this,
            isSelectionMode = true,
            requestCode = REQUEST_CHANGE_CLUB
        )
    }

    //region Navigation
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Dispatches on the request code first. Unmatched codes, such as REQUEST_SEND_SMS, then
        // branch on the result: RESULT_OK runs the post-login profile check, and RESULT_FIRST_USER
        // starts registration with the extra data taken from the returned intent. Other result
        // codes leave the screen as it is.
        when (requestCode) {
            REQUEST_REGISTRATION -> {
                onResultFromRegistration(resultCode)
            }
            REQUEST_WELCOME_SCREEN -> {
                onResultFromWelcome(resultCode)
            }
            REQUEST_UPDATE_PROFILE -> {
                onResultFromUpdateProfile()
            }
            REQUEST_OUTGOING_AUTH -> {
                onResultFromOutgoingAuth(resultCode, data)
            }
            else -> when (resultCode) {
                Activity.RESULT_OK -> onAuthSuccess(false)
                Activity.RESULT_FIRST_USER -> startRegistration(ConfirmSmsFragment.getExtraData(data))
            }
        }
    }

    private fun startRegistration(extraData: String?) {
        startDesignRegistration(this, extraData, REQUEST_REGISTRATION)
    }

    /**
     * RESULT_OK finishes sign-in, RESULT_FIRST_USER continues to the welcome screen, and any other
     * result keeps the user here.
     */
    private fun onResultFromRegistration(resultCode: Int) {
        when (resultCode) {
            Activity.RESULT_OK -> onAuthFinished()
            Activity.RESULT_FIRST_USER -> startDesignRegistrationWelcome(this, REQUEST_WELCOME_SCREEN)
        }
    }

    /**
     * On RESULT_OK with a configured welcome button action, it navigates there without finishing
     * the activity. Without an action, or on any other result including cancel, it finishes
     * sign-in.
     */
    private fun onResultFromWelcome(resultCode: Int) {
        when (resultCode) {
            Activity.RESULT_OK -> {
                val hasWelcomeAction = franchisePrefs.welcomeScreenInfo?.buttonAction != null
                if (hasWelcomeAction) {
                    activity?.run {
                        startDesignNavigation(this, franchisePrefs.welcomeScreenInfo!!.buttonAction!!)
                    }
                } else {
                    onAuthFinished()
                }

            }
            else -> onAuthFinished()
        }
    }

    /**
     * Any result from profile refilling, including cancel, ends sign-in.
     */
    private fun onResultFromUpdateProfile() {
        onAuthFinished()
    }

    /**
     * Mirrors the else branch of onActivityResult, except that RESULT_OK finishes directly and
     * skips the profile check in onAuthSuccess.
     */
    private fun onResultFromOutgoingAuth(resultCode: Int, data: Intent?) {
        when (resultCode) {
            Activity.RESULT_OK -> onAuthFinished()
            Activity.RESULT_FIRST_USER -> startRegistration(ConfirmSmsFragment.getExtraData(data))
        }
    }

    /**
     * Reports RESULT_OK to the host activity's caller and closes it. It does nothing if the
     * fragment is no longer attached.
     */
    private fun onAuthFinished() {
        activity?.run {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    /**
     * Sends a logged-in user whose stored settings fail ProfileUtils' check against the franchise
     * customer scheme to profile refilling. Its result returns as REQUEST_UPDATE_PROFILE and then
     * finishes. Otherwise sign-in finishes at once.
     */
    override fun onAuthSuccess(isRestoreFail: Boolean) {
        val currentCustomerData = accountPrefs.getSettings()
        val dataUpdateRequired = ProfileUtils.isCustomerDataUpdateRequired(currentCustomerData, franchisePrefs.customerScheme)
        if (accountPrefs.isLoggedIn && dataUpdateRequired) {
            startDesignRefilling(this, REQUEST_UPDATE_PROFILE)
        } else {
            onAuthFinished()
        }
    }

    override fun goToOutgoingAuth(method: String, phone: String) {
        startDesignAuthOutgoing(this, method, phone, REQUEST_OUTGOING_AUTH)
    }

    /**
     * Passes the formatted phone, while the outgoing flow passes digits only.
     */
    override fun goToSmsCode() {
        startDesignSmsCode(this, phoneFieldController.phoneFormatted, requestCode = REQUEST_SEND_SMS)
    }

    //endregion

    data class StateActionHolder(
        val state: String,
        val updateState: () -> Unit,
        val updateSendButton: () -> Unit = {},
        val confirm: (String) -> Unit = {},
    )

    /**
     * Resolves the holder for a state string and falls back to the no-variants entry. For example,
     * "state_unknown" renders the no-auth-types message with no-op button and confirm actions. The
     * !! holds because that key is always present in the map literal.
     */
    private fun getStateActionHolder(state: String) = stateUpdaterMap[state] ?: stateUpdaterMap["state_no_variants"]!!

}
