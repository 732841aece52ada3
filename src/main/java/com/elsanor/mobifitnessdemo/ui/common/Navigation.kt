/*
 * Opens the app's screens. Every design screen is a MainActivity carrying its name in the screen
 * extra plus named arguments, and six of them are started for a result under the caller's request
 * code. Web links open either in the app's web screen or, through ACTION_VIEW, in an outside app.
 */
package com.elsanor.mobifitnessdemo.ui.common

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.elsanor.mobifitnessdemo.ui.activity.MainActivity

/**
 * The screen name goes in first, so an argument pair that is also called screen would replace it.
 */
private fun screenIntent(context: Context, screen: String, vararg args: Pair<String, Any?>): Intent =
    Intent(context, MainActivity::class.java).putExtras(bundleOf(MainActivity.EXTRA_SCREEN to screen, *args))

/**
 * The result returns to this fragment's onActivityResult with requestCode.
 */
private fun Fragment.startScreen(screen: String, requestCode: Int, vararg args: Pair<String, Any?>) =
    startActivityForResult(screenIntent(requireContext(), screen, *args), requestCode)

fun startDesignSmsCode(fragment: Fragment, phone: String, requestCode: Int) =
    fragment.startScreen("sms_code", requestCode, "phone" to phone)

fun startDesignAuthOutgoing(fragment: Fragment, method: String, phone: String, requestCode: Int) =
    fragment.startScreen("auth_outgoing", requestCode, "method" to method, "phone" to phone)

fun startDesignClubList(fragment: Fragment, isSelectionMode: Boolean, requestCode: Int) =
    fragment.startScreen("club_list", requestCode, "selection_mode" to isSelectionMode)

/**
 * A null extraData is put as a null string extra.
 */
fun startDesignRegistration(fragment: Fragment, extraData: String?, requestCode: Int) =
    fragment.startScreen("registration", requestCode, "extra_data" to extraData)

fun startDesignRegistrationWelcome(fragment: Fragment, requestCode: Int) =
    fragment.startScreen("registration_welcome", requestCode)

fun startDesignRefilling(fragment: Fragment, requestCode: Int) = fragment.startScreen("profile_refilling", requestCode)

/**
 * Started without a result, unlike the screens opened from a fragment.
 */
fun startDesignWeb(activity: Activity, url: String) = activity.startActivity(screenIntent(activity, "web", "url" to url))

/** Opens the screen that a button action names. */
fun startDesignNavigation(activity: Activity, action: String) = activity.startActivity(screenIntent(activity, action))

/**
 * Throws ActivityNotFoundException when no installed app handles the URL.
 */
fun startWebExternal(activity: Activity, url: String) = activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
