/*
 * Runs the sign-in screen through MainActivity under Robolectric, against a local HTTP server on
 * port 8080 that the class starts as a separate java process. Each test selects a club id in
 * FranchisePrefs before opening, so the screen loads that club's settings. waitUntil then drives
 * the main looper, where ApiClient posts its replies, until a condition holds. Started screens are
 * read from the shadow activity's started intents, and messages from the latest toast. StartScreen
 * reuses waitUntil and saves a rendered screenshot.
 */
package com.elsanor.mobifitnessdemo

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.children
import androidx.core.view.isVisible
import com.elsanor.mobifitnessdemo.data.prefs.AccountPrefs
import com.elsanor.mobifitnessdemo.data.prefs.FranchisePrefs
import com.elsanor.mobifitnessdemo.ui.activity.MainActivity
import com.elsanor.mobifitnessdemo.ui.fragment.AuthFragment
import com.elsanor.mobifitnessdemo.ui.widgets.AppPrefixedEditTextLayout
import java.io.File
import java.io.IOException
import java.net.Socket
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.*
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** The sign-in screen's jobs, from the launcher against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class AuthFragmentTest {

    private lateinit var activity: MainActivity
    private lateinit var fragment: AuthFragment
    /**
     * The phone row; tests type into its fieldView and tap its prefixView directly.
     */
    private val phoneField get() = view<AppPrefixedEditTextLayout>(R.id.authPhoneField)

    /**
     * Searches only inside the fragment's view, and the cast to T is unchecked.
     */
    private fun <T : View> view(id: Int): T = fragment.requireView().findViewById(id)

    /**
     * The club id is written before the activity exists, so the settings reply selects it. With
     * loaded set to false, the method returns while the progress bar may still be showing.
     */
    private fun open(clubId: String, loaded: Boolean = true) {
        FranchisePrefs(RuntimeEnvironment.getApplication()).selectedClubId = clubId
        activity = Robolectric.buildActivity(MainActivity::class.java).create().start().postCreate(null).resume().get()
        // With no screen extra, MainActivity adds the sign-in fragment, so it is the only
        // fragment.
        fragment = activity.supportFragmentManager.fragments[0] as AuthFragment
        if (loaded) waitUntil { !view<View>(R.id.authProgressBar).isVisible }
    }

    /**
     * Waits because screens start only after a server reply. nextStartedActivity removes the
     * intent, so the next call sees the one after it.
     */
    private fun startedScreen(): Intent {
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity
    }

    /**
     * Null until some toast has been shown.
     */
    private fun toast(): String {
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    /**
     * Child ids in layout order, used to check the order of the buttons.
     */
    private fun order(id: Int) = view<ViewGroup>(id).children.map { it.id }.toList()

    @Test
    fun opensPreparingThenDrawsTheSelectedClub() {
        // Not waiting for the load lets the test see the preparing state before the reply arrives.
        open("2", loaded = false)
        assertTrue(view<View>(R.id.authProgressBar).isVisible)
        assertFalse(view<View>(R.id.authTitleView).isVisible || view<View>(R.id.authEmailField).isVisible)
        waitUntil { !view<View>(R.id.authProgressBar).isVisible }
        assertEquals("Riverside Club", view<TextView>(R.id.authClubField).text.toString())
        assertTrue(view<View>(R.id.authEmailField).isVisible)
    }

    @Test
    fun ingoingPhoneButtonsKeepOrderAndWaitForRulesAndPhone() {
        open("1")
        assertEquals(listOf(R.id.ingoing_call, R.id.ingoing_sms, R.id.ingoing_whatsapp), order(R.id.authActionButtonContainer))
        val sms = view<View>(R.id.ingoing_sms)
        phoneField.fieldView.setText("9001234567")
        assertFalse(sms.isEnabled)
        view<View>(R.id.authAcceptRulesCheckbox).performClick()
        phoneField.fieldView.setText("900123456")
        // Nine digits do not fill the RU mask, so the button is disabled and dimmed.
        assertFalse(sms.isEnabled || sms.alpha == 1f)
        phoneField.fieldView.setText("9001234567")
        assertTrue(sms.isVisible && sms.isEnabled)
        sms.performClick()
        val smsCode = startedScreen()
        assertEquals("sms_code", smsCode.getStringExtra("screen"))
        // The value matches phoneFormatted for the RU mask.
        assertEquals("+7 (900) 123-45-67", smsCode.getStringExtra("phone"))
    }

    @Test
    fun unknownPhoneGivesAMessageAndNoScreen() {
        open("1")
        view<View>(R.id.authAcceptRulesCheckbox).performClick()
        phoneField.fieldView.setText("9000000000")
        view<View>(R.id.ingoing_call).performClick()
        assertEquals(activity.getString(R.string.error_unknown_phone), toast())
        assertNull(shadowOf(activity).peekNextStartedActivity())
        assertTrue(view<View>(R.id.ingoing_call).isVisible)
    }

    @Test
    fun emailLogsInOrSaysThePasswordIsWrong() {
        open("2")
        val button = view<View>(R.id.ingoing_email)
        // Visible but disabled while the email and password fields are empty.
        assertTrue(button.isVisible && !button.isEnabled)
        view<TextView>(R.id.authEmailField).setText("anna@example.com")
        view<TextView>(R.id.authPasswordField).setText("wrong")
        button.performClick()
        assertEquals(activity.getString(R.string.error_login), toast())
        assertTrue(!activity.isFinishing && button.isEnabled)
        view<TextView>(R.id.authPasswordField).setText("secret")
        button.performClick()
        waitUntil { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(AccountPrefs(activity).isLoggedIn)
    }

    @Test
    fun outgoingButtonsKeepOrderAndOpenTheOutgoingScreen() {
        // Club 3 has outgoing types, so ingoing buttons are hidden. The outgoing screen gets the
        // type id and the digits-only phone.
        open("3")
        assertEquals(listOf(R.id.outgoing_telegram, R.id.outgoing_call, R.id.outgoing_whatsapp), order(R.id.outgoing_buttons_layout))
        assertFalse(view<View>(R.id.ingoing_sms).isVisible || view<View>(R.id.outgoing_call).alpha == 1f)
        phoneField.fieldView.setText("9001234567")
        view<View>(R.id.outgoing_telegram).performClick()
        val outgoing = startedScreen()
        assertEquals("auth_outgoing", outgoing.getStringExtra("screen"))
        assertEquals("outgoing_telegram", outgoing.getStringExtra("method"))
        // The prefix digit 7 followed by the ten typed digits.
        assertEquals("79001234567", outgoing.getStringExtra("phone"))
    }

    @Test
    fun clubWithoutMethodsSaysSoAndOffersTheClubs() {
        // With no auth types the state is state_no_variants: a message and the club field, but no
        // phone field or methods.
        open("4")
        assertEquals(activity.getString(R.string.message_no_auth_types), view<TextView>(R.id.authTitleView).text.toString())
        assertTrue(view<View>(R.id.authClubField).isVisible)
        assertFalse(phoneField.isVisible || view<View>(R.id.available_methods).isVisible)
    }

    @Test
    fun pickedCountrySetsThePhoneMask() {
        open("1")
        phoneField.prefixView.performClick()
        // The first idle lets the dialog show; the second delivers the pick to the fragment.
        shadowOf(Looper.getMainLooper()).idle()
        // Item 1 of Country.ALL is the +375 entry.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("+375", phoneField.prefixView.text.toString())
        phoneField.fieldView.setText("2912345678")
        // The field is reformatted to the new mask when the text is set.
        assertEquals("(29) 123-45-67", phoneField.fieldView.text.toString())
    }

    @Test
    fun clubFieldOpensTheClubListToSelect() {
        // The club list opens in selection mode so the user can switch clubs.
        open("1")
        assertEquals("Central Club", view<TextView>(R.id.authClubField).text.toString())
        view<View>(R.id.authClubField).performClick()
        val clubs = startedScreen()
        assertEquals("club_list", clubs.getStringExtra("screen"))
        assertTrue(clubs.getBooleanExtra("selection_mode", false))
    }

    @Test
    fun rulesLinkOpensTheRulesInTheApp() {
        // Club 1 has a rules URL, so the checkbox shows and the link opens the in-app web screen.
        open("1")
        assertTrue(view<View>(R.id.authAcceptRulesCheckbox).isVisible)
        view<View>(R.id.authRulesLinkView).performClick()
        val web = startedScreen()
        assertEquals("web", web.getStringExtra("screen"))
        assertEquals("http://localhost:8080/rules", web.getStringExtra("url"))
    }

    @Test
    fun registrationLinkOpensTheBrowserOrSaysThereIsNone() {
        // Club 2 has a registration URL, which opens outside the app; club 1 has none and shows a
        // message instead.
        open("2")
        assertTrue(view<View>(R.id.authRegistrationContainer).isVisible)
        view<View>(R.id.authRegistrationLinkView).performClick()
        val browser = startedScreen()
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("http://localhost:8080/registration", browser.dataString)
        // Opens a new activity; the first one is left as it was.
        open("1")
        view<View>(R.id.authRegistrationLinkView).performClick()
        assertEquals(activity.getString(R.string.no_registration_link), toast())
    }

    @Test
    fun resultsOfTheOpenedScreensLeadOn() {
        // Calls onActivityResult directly with request codes 2, 3, 6, 1 and 5 and checks which
        // screen or finish each one leads to.
        open("1")
        fragment.onActivityResult(2, 1, null)
        assertEquals("registration_welcome", startedScreen().getStringExtra("screen"))
        fragment.onActivityResult(3, Activity.RESULT_OK, null)
        assertEquals("profile", startedScreen().getStringExtra("screen"))
        fragment.onActivityResult(6, 1, Intent().putExtra("extra_data", "from outgoing"))
        assertEquals("from outgoing", startedScreen().getStringExtra("extra_data"))
        // A profile holding only a first name makes code 1 lead to profile_refilling instead of
        // finishing.
        AccountPrefs(activity).save("token", JSONObject().put("firstName", "Boris"))
        fragment.onActivityResult(1, Activity.RESULT_OK, null)
        assertEquals("profile_refilling", startedScreen().getStringExtra("screen"))
        assertFalse(activity.isFinishing)
        // Code 5, even when cancelled, finishes the activity with RESULT_OK.
        fragment.onActivityResult(5, Activity.RESULT_CANCELED, null)
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    @Test
    fun designPicksTheLayoutOfItsStyleAndVariant() {
        val auth = AuthFragment()
        assertEquals(R.layout.component_auth_2_cards, auth.getCardsLayoutId("main2"))
        assertEquals(R.layout.component_auth_2_canvas, auth.getCanvasLayoutId("main2"))
        assertEquals(R.layout.component_auth_1_canvas, auth.getCanvasLayoutId("unknown"))
    }

    @Test
    fun serverThatDoesNotAnswerGivesAMessage() {
        stopServer()
        try {
            open("1")
            assertEquals(activity.getString(R.string.error_connection), toast())
            assertFalse(phoneField.isVisible)
        } finally {
            startServer()
        }
    }

    companion object {
        /**
         * One server process shared by the whole class.
         */
        private var server: Process? = null

        @BeforeClass @JvmStatic
        fun startServer() {
            // Runs the Java source file with the current JDK's java launcher, relative to the
            // working directory, with the server's output passed through.
            server = ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ClubServer.java").inheritIO().start()
            // Polls the port up to 300 times, 100 ms apart (about 30 s). It returns on the first
            // successful connect and otherwise carries on without failing.
            repeat(300) {
                try {
                    return Socket("localhost", 8080).close()
                } catch (e: IOException) {
                    Thread.sleep(100)
                }
            }
        }

        @AfterClass @JvmStatic
        fun stopServer() {
            server?.destroy()
            // Blocks until the process has exited, before a restart tries the same port.
            server?.waitFor()
        }

        fun waitUntil(condition: () -> Boolean) {
            // Up to 500 rounds of 20 ms, about 10 s plus idle time. Each idle runs pending
            // main-thread work, such as ApiClient replies, before the check.
            repeat(500) {
                shadowOf(Looper.getMainLooper()).idle()
                if (condition()) return
                Thread.sleep(20)
            }
            fail("timed out")
        }
    }
}

/** The README's start: the launcher against the running stand-in, until it draws the club; then a screenshot. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartScreen {

    @Test
    fun start() {
        // setup drives the activity through create to visible. No club is preselected, so the
        // first club is shown.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        AuthFragmentTest.waitUntil { !activity.findViewById<View>(R.id.authProgressBar).isVisible }
        val screen = activity.window.decorView
        // A bitmap the size of the decor view; the native graphics mode makes the drawing produce
        // real pixels.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        val file = File("target/screenshot.png").absoluteFile
        // PNG is lossless, so the quality argument of 100 has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("The sign-in screen: $file")
    }
}
