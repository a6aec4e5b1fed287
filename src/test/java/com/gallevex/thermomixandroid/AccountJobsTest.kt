/*
 * Drives the account screens under Robolectric against the BackendServer that AppTest starts:
 * splash routing, login, sign-up, password recovery, the two web pages and the profile screen.
 * Tests type into fields, tap only clickable views, then follow the Intent an activity started
 * through next(), which fails if it targets another class. The prefs file carries state between
 * screens: userName, userToken and the service token kept under token. Answers reach the app on
 * the main looper, so every wait runs through idleUntil, and timed delays such as the splash pause
 * or the ad wait are advanced with clock.
 */
package com.gallevex.thermomixandroid

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.gallevex.thermomixandroid.activities.forgot.ForgotActivity
import com.gallevex.thermomixandroid.activities.forgot.ForgotDetailActivity
import com.gallevex.thermomixandroid.activities.login.LegalActivity
import com.gallevex.thermomixandroid.activities.login.LoginActivity
import com.gallevex.thermomixandroid.activities.login.SignUpActivity
import com.gallevex.thermomixandroid.activities.main.MainActivity
import com.gallevex.thermomixandroid.activities.splash.SplashActivity
import com.gallevex.thermomixandroid.common.Constants
import com.gallevex.thermomixandroid.common.LayoutUtils
import com.gallevex.thermomixandroid.common.Router
import com.gallevex.thermomixandroid.dialog.CustomDialog
import com.gallevex.thermomixandroid.fragments.ProfileFragment
import com.google.android.gms.ads.InterstitialAd
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

class AccountJobsTest : AppTest() {

    @Test
    fun startWithNoSavedUserOpensLoginAfterTheSplashDelay() {
        val splash = launch(SplashActivity::class.java)
        // Looper time, not wall time, drives the splash: nothing is started after 1200 ms, yet
        // LoginActivity is started once 200 ms more have run, so the delay lies in (1200, 1400]
        // ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200))
        assertNull(shadowOf(splash).peekNextStartedActivity())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        next(splash, LoginActivity::class.java)
        assertEquals(true, splash.isFinishing)
    }

    @Test
    fun startWithASavedMemberOpensMainOrLoginWhenTheTokenIsRefused() {
        // A stored member token and user name send the splash down the member route instead of
        // straight to login.
        signIn()
        val splash = launch(SplashActivity::class.java)
        // The condition is checked before MainActivity is launched below, so the splash run itself
        // must have written the categories cache.
        idleUntil("main and the category cache") {
            shadowOf(splash).peekNextStartedActivity() != null && preferences.contains("categories")
        }
        trendy(next(splash, MainActivity::class.java))
        val serviceToken = preferences.getString("token", null)
        val memberToken = preferences.getString("userToken", null)
        // Two tokens coexist: a service token under token and the member's under userToken, and
        // they must differ.
        assertTrue(serviceToken != null && memberToken != null && memberToken != serviceToken)
        // The cache, read back through LayoutUtils, must hold category 5 under the name Constants
        // gives it.
        assertTrue(LayoutUtils().getCategories(preferences)!!.any { it.id == 5 && it.name == "Postres" })

        // A token the backend rejects: the second start must route to login and blank userToken to
        // an empty string rather than remove the key.
        preferences.edit().putString("userToken", "caducado").apply()
        val again = launch(SplashActivity::class.java)
        idleUntil("the next screen") { shadowOf(again).peekNextStartedActivity() != null }
        next(again, LoginActivity::class.java)
        assertEquals("", preferences.getString("userToken", null))
    }

    @Test
    fun logInStoresTheCredentialsAndOpensMainOnceTheAdGivesUp() {
        val login = launch(LoginActivity::class.java)
        submit(login, "lucia@example.com", "Cocina2024")
        // The token is stored before the main screen opens, so this wait ends while the ad is
        // still pending.
        idleUntil("the member's token") { preferences.contains("userToken") }
        assertEquals("lucia@example.com", preferences.getString("userName", null))
        // the password is kept nowhere, the device log included, and neither is the token
        assertFalse(preferences.contains("userPassword"))
        val token = preferences.getString("userToken", null)!!
        // Checks every message Robolectric captured from android.util.Log, the HTTP log included,
        // for the password or the token.
        assertEquals(emptyList<String>(), ShadowLog.getLogs().map { it.msg }.filter { "Cocina2024" in it || token in it })
        // Five seconds of looper time start nothing: login waits for its interstitial rather than
        // opening main right away.
        clock(5000)
        assertNull(shadowOf(login).peekNextStartedActivity())
        // Advances 300 ms per round until the ad gives up and MainActivity is started; the exact
        // timeout is left open.
        idleUntil("the main screen") { clock(300); shadowOf(login).peekNextStartedActivity() != null }
        trendy(next(login, MainActivity::class.java))
        assertTrue(login.isFinishing)
    }

    @Test
    fun anAdThatFailsToLoadOpensMainOnlyForAMemberWhoLoggedIn() {
        val login = launch(LoginActivity::class.java)
        // Reads the private interstitialAd by reflection so the test can fire its listener
        // directly.
        val ad = LoginActivity::class.java.getDeclaredField("interstitialAd").apply { isAccessible = true }.get(login) as InterstitialAd
        ad.adListener!!.onAdFailedToLoad(2) // no network before anyone logs in
        clock(7000)
        // A failure before any login must start nothing, even seven seconds later.
        assertNull(shadowOf(login).peekNextStartedActivity())
        submit(login, "lucia@example.com", "Cocina2024")
        idleUntil("the member's token") { preferences.contains("userToken") }
        ad.adListener!!.onAdFailedToLoad(2) // while the member waits for it
        // After a login the same failure starts MainActivity at once, with no clock advance;
        // nextStartedActivity also takes it off the queue.
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component?.className)
        clock(7000)
        // It is started only once: no later timer opens main a second time.
        assertNull(shadowOf(login).peekNextStartedActivity())
    }

    @Test
    fun logInShowsFieldErrorsAndSendsNothing() {
        val login = launch(LoginActivity::class.java)
        val email = login.findViewById<EditText>(R.id.login_emailED)
        val password = login.findViewById<EditText>(R.id.login_passwordED)
        // Empty email: the email field gets its error, compared against the app's own string
        // resource.
        submit(login, "", "Cocina2024")
        assertEquals(text(R.string.errorEmailNotFilled), email.error?.toString())
        submit(login, "lucia@example.com", "")
        // Each submit checks afresh, so the email error clears once the email is filled.
        assertNull(email.error)
        assertEquals(text(R.string.errorPasswordNotFilled), password.error?.toString())
        // Four characters fail the length check even with both fields filled.
        submit(login, "lucia@example.com", "Coci")
        assertEquals(text(R.string.errorPasswordLength), password.error?.toString())
        // startSpinner(true) goes with every request, so a hidden spinner means nothing was sent.
        assertEquals(View.GONE, login.findViewById<View>(R.id.login_pgBar).visibility)
        assertTrue(login.findViewById<View>(R.id.login_btn).isClickable)
        assertFalse(preferences.contains("userToken"))
    }

    @Test
    fun wrongPasswordShowsLoginFailedAndTheFormStaysUsable() {
        val login = launch(LoginActivity::class.java)
        // A password one digit off: the backend refuses it, and the app shows its login-failed
        // dialog instead of a field error.
        submit(login, "lucia@example.com", "Cocina2023")
        val dialog = dialogShown(login)
        assertEquals(text(R.string.dialogLoginErrorSubTv), message(dialog))
        assertEquals(View.GONE, login.findViewById<View>(R.id.login_pgBar).visibility)
        assertFalse(preferences.contains("userToken"))
        // After the dialog is accepted, the register and forgot links must still react.
        accept(dialog)
        tap(login.findViewById(R.id.login_tv_register))
        next(login, SignUpActivity::class.java)
        // The forgot link here opens ForgotDetailActivity directly, skipping the email form of
        // ForgotActivity.
        tap(login.findViewById(R.id.login_tv_forgot))
        next(login, ForgotDetailActivity::class.java)
        assertTrue(login.findViewById<View>(R.id.login_btn).isClickable)
    }

    @Test
    fun signUpRegistersANewMemberWhoCanThenLogIn() {
        val signUp = launch(SignUpActivity::class.java)
        fill(signUp, "Ana Gómez", "ana.gomez", "ana@example.com", "Secreta1")
        tap(signUp.findViewById(R.id.signUp_btn))
        val dialog = dialogShown(signUp)
        assertEquals(text(R.string.signUp_success), message(dialog))
        accept(dialog)
        assertTrue(signUp.isFinishing)

        // Logging in with the new user name, not its email, shows the backend stored the account.
        submit(launch(LoginActivity::class.java), "ana.gomez", "Secreta1")
        idleUntil("the new member's token") { !preferences.getString("userToken", null).isNullOrEmpty() }
    }

    @Test
    fun signUpButtonTakesTapsOnlyWhileEveryFieldPassesItsCheck() {
        val signUp = launch(SignUpActivity::class.java)
        val button = signUp.findViewById<View>(R.id.signUp_btn)
        assertFalse(button.isClickable)
        // Each valid value and its failing twin differ by one step: three versus two letters for
        // both names, an email domain with and without a dot, five versus four password
        // characters.
        val valid = listOf("Ana", "ana", "a@b.es", "12345")
        val failing = listOf("An", "an", "a@b", "1234")
        for (field in valid.indices) {
            fill(signUp, *valid.toTypedArray())
            assertTrue(button.isClickable)
            // Each pass breaks exactly one field, so every check gates the button on its own; the
            // fill above restores all valid values first.
            fill(signUp, *valid.toMutableList().also { it[field] = failing[field] }.toTypedArray())
            assertFalse("field $field", button.isClickable)
        }
    }

    @Test
    fun takenUserNameShowsItsErrorAndKeepsTheForm() {
        val signUp = launch(SignUpActivity::class.java)
        // The user name already exists on the backend while the email is new, so the refusal must
        // be the user-name error.
        fill(signUp, "Lucía", "lucia.martin", "otra@example.com", "Secreta1")
        tap(signUp.findViewById(R.id.signUp_btn))
        val dialog = dialogShown(signUp)
        assertEquals(text(R.string.signUp_userNameError), message(dialog))
        accept(dialog)
        // Unlike success, accepting this error keeps the screen open, with its spinner hidden and
        // its button tappable.
        assertFalse(signUp.isFinishing)
        assertEquals(View.GONE, signUp.findViewById<View>(R.id.signUp_pgBar).visibility)
        assertTrue(signUp.findViewById<View>(R.id.signUp_btn).isClickable)
    }

    @Test
    fun termsTextOpensTheLegalPage() {
        val signUp = launch(SignUpActivity::class.java)
        signUp.findViewById<View>(R.id.signUp_tv_terms).performClick()
        val legal = next(signUp, LegalActivity::class.java)
        assertEquals(Constants.URL.LEGAL.web, shadowOf(legal.findViewById<WebView>(R.id.legal_webView)).lastLoadedUrl)
    }

    @Test
    fun forgotPasswordTakesAValidEmailAndOpensTheForgotPage() {
        val forgot = launch(ForgotActivity::class.java, Router.getForgotIntent(RuntimeEnvironment.getApplication()))
        val email = forgot.findViewById<EditText>(R.id.forgot_emailED)
        val button = forgot.findViewById<View>(R.id.forgot_btn)
        assertFalse(button.isClickable)
        // An address whose domain has no dot keeps the button off.
        email.setText("lucia@example")
        assertFalse(button.isClickable)
        email.setText("lucia@example.com")
        tap(button)
        val detail = next(forgot, ForgotDetailActivity::class.java)
        assertTrue(forgot.isFinishing)
        assertEquals(Constants.URL.FORGOT.web, shadowOf(detail.findViewById<WebView>(R.id.forgotDetail_webView)).lastLoadedUrl)
    }

    @Test
    @Suppress("DEPRECATION")
    fun webPagesHandPhoneAndWhatsAppLinksToOtherAppsAndTheArrowCloses() {
        // Both web screens follow the same link rules, so one loop checks each with its WebView
        // and back arrow ids.
        val pages = listOf(
            Triple(LegalActivity::class.java, R.id.legal_webView, R.id.legal_ivBack),
            Triple(ForgotDetailActivity::class.java, R.id.forgotDetail_webView, R.id.forgotDetail_ivBack))
        for ((type, webId, backId) in pages) {
            val page = launch(type)
            val web = page.findViewById<WebView>(webId)
            val client = shadowOf(web).webViewClient
            val loaded = shadowOf(web).lastLoadedUrl
            for (link in listOf("tel:+34910000000", "whatsapp://send?phone=34600000000")) {
                // true means the WebView does not load the link; instead the screen starts an
                // ACTION_VIEW intent carrying the exact Uri.
                assertTrue(link, client.shouldOverrideUrlLoading(web, link))
                val intent = shadowOf(page).nextStartedActivity
                assertEquals(Intent.ACTION_VIEW, intent.action)
                assertEquals(Uri.parse(link), intent.data)
            }
            // A site link stays in the WebView: false, no intent, and the client made no load of
            // its own, so lastLoadedUrl is unchanged.
            assertFalse(client.shouldOverrideUrlLoading(web, "https://www.cooking-api.example/contacto/"))
            assertNull(shadowOf(page).nextStartedActivity)
            assertEquals(loaded, shadowOf(web).lastLoadedUrl)
            page.findViewById<View>(backId).performClick()
            assertTrue(type.simpleName, page.isFinishing)
        }
    }

    @Test
    fun profileShowsTheMemberAndCloseLogsOut() {
        val main = logIn("lucia@example.com", "Cocina2024")
        val profile = openProfile(main).requireView()
        val description = "Me encanta la repostería casera y cocinar los fines de semana."
        // Waits on the description, then reads the five fields in profileFields' order.
        idleUntil("the description") { profile.findViewById<TextView>(R.id.profile_tvDescription).text.toString() == description }
        assertEquals(listOf("Lucía Martín", "España", "Madrid", "Tipo: Aficionada", "Avanzado"), profileFields(profile))
        assertEquals(View.VISIBLE, profile.findViewById<View>(R.id.profile_ll_info).visibility)

        // Closing logs out: all three account keys are blanked to empty strings, then
        // LoginActivity starts and main finishes.
        profile.findViewById<View>(R.id.profile_rlClose).performClick()
        assertEquals("", preferences.getString("userName", null))
        assertEquals("", preferences.getString("userPassword", null))
        assertEquals("", preferences.getString("userToken", null))
        next(main, LoginActivity::class.java)
        assertTrue(main.isFinishing)
    }

    @Test
    fun profileShowsADashForAnEmptyField() {
        val profile = openProfile(logIn("pablo.ruiz", "Recetas123")).requireView()
        idleUntil("the profile") { profile.findViewById<View>(R.id.profile_ll_info).visibility == View.VISIBLE }
        // Empty state and type each show a single dash; the type row then drops the Tipo prefix it
        // shows for a filled value.
        assertEquals(listOf("Pablo Ruiz", "México", "-", "-", "Principiante"), profileFields(profile))
    }

    @Test
    fun profileShowsItsErrorWhenTheMemberCallFails() {
        val main = logIn("lucia@example.com", "Cocina2024")
        // A token the backend refuses makes the profile's member call fail.
        preferences.edit().putString("userToken", "caducado").apply()
        val profile = openProfile(main).requireView()
        // The error dialog belongs to the activity, and the info block and the spinner both end
        // hidden.
        assertEquals(text(R.string.dialogProfileDataError), message(dialogShown(main)))
        assertEquals(View.GONE, profile.findViewById<View>(R.id.profile_ll_info).visibility)
        assertEquals(View.GONE, profile.findViewById<View>(R.id.profile_pgBar).visibility)
    }

    private fun text(id: Int) = RuntimeEnvironment.getApplication().getString(id)

    private fun clock(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** A tap reaches the listener only on a clickable view, as on a device. */
    private fun tap(view: View) {
        assertTrue("${view.javaClass.simpleName} takes no taps", view.isClickable)
        view.performClick()
    }

    /**
     * Validation runs inside the tap, so field errors can be read right after this returns.
     */
    private fun submit(login: LoginActivity, email: String, password: String) {
        login.findViewById<EditText>(R.id.login_emailED).setText(email)
        login.findViewById<EditText>(R.id.login_passwordED).setText(password)
        tap(login.findViewById(R.id.login_btn))
    }

    /**
     * values follow the order of the ids below; fewer than four throws, extra ones are ignored.
     */
    private fun fill(signUp: SignUpActivity, vararg values: String) {
        listOf(R.id.signUp_nameED, R.id.signUp_userNameED, R.id.signUp_emailED, R.id.signUp_passwordED)
            .forEachIndexed { i, id -> signUp.findViewById<EditText>(id).setText(values[i]) }
    }

    /**
     * A dialog counts as shown once its view exists; single() fails when more than one
     * CustomDialog is attached.
     */
    private fun dialogShown(activity: AppCompatActivity): CustomDialog {
        idleUntil("a dialog") { activity.supportFragmentManager.fragments.any { it is CustomDialog && it.view != null } }
        return activity.supportFragmentManager.fragments.filterIsInstance<CustomDialog>().single()
    }

    private fun message(dialog: CustomDialog) = dialog.requireView().findViewById<TextView>(R.id.tvSubtitle).text.toString()

    private fun accept(dialog: CustomDialog) {
        dialog.requireView().findViewById<View>(R.id.btn_confirm).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Logs in through the login screen, as a member would, and opens the main screen. */
    private fun logIn(email: String, password: String): MainActivity {
        val login = launch(LoginActivity::class.java)
        submit(login, email, password)
        idleUntil("the main screen") { clock(300); shadowOf(login).peekNextStartedActivity() != null }
        return next(login, MainActivity::class.java).also { trendy(it) }
    }

    private fun openProfile(main: MainActivity): ProfileFragment {
        val menu = main.supportFragmentManager.findFragmentById(R.id.f_footerMenu)!!
        tap(menu.requireView().findViewById(R.id.bt_profile))
        idleUntil("the profile screen") { main.supportFragmentManager.findFragmentById(R.id.f_mainFragment) is ProfileFragment }
        return main.supportFragmentManager.findFragmentById(R.id.f_mainFragment) as ProfileFragment
    }

    private fun profileFields(profile: View) =
        listOf(R.id.profile_tvName, R.id.profile_tvCountry, R.id.profile_tvState, R.id.profile_tvType, R.id.profile_tvLevel)
            .map { profile.findViewById<TextView>(it).text.toString() }
}
