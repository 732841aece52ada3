/*
 * An immutable snapshot of the sign-in screen, which the presenter replaces through copy one field
 * at a time.
 */
package com.elsanor.mobifitnessdemo.mvp.viewmodel

import com.elsanor.mobifitnessdemo.ui.widgets.phone.Country
import com.elsanor.mobifitnessdemo.ui.widgets.phone.PhoneMask

data class AuthViewModel(
    val state: String,
    val isLoading: Boolean,
    val clubTitle: String,
    val isSingleClub: Boolean,
    val authTypes: AuthTypes,
    val loyaltyRulesUrl: String,
    val registrationUrl: String,
    val rulesAccepted: Boolean,
    val phoneMask: PhoneMask,
) {

    data class AuthTypes(val types: List<AuthType>)

    data class AuthType(val id: String, val order: Int)

    companion object {
        /**
         * The preparing state with no auth types, rules not accepted and the first country's phone
         * mask.
         */
        val EMPTY = AuthViewModel("state_prepare", false, "", true, AuthTypes(emptyList()), "", "", false, Country.ALL[0].phoneMask)
    }
}
