/*
 * Signs a user in with email and password, then moves to the main screen only once an interstitial
 * ad has been shown or given up on. onCreate starts loading the ad and sets its listener before
 * setUpUI wires the controls, so the ad can load while the user types. A valid click shows the
 * spinner and calls login, whose Retrofit callback stores the token and user name in the private
 * "prefs" preferences. Success then shows the ad at once or polls for it through waitUntilLoad.
 * Closing the ad, the ad failing while polling, or polling giving up all end in navigateToMain.
 */
package com.gallevex.thermomixandroid.activities.login

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.os.CountDownTimer
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.gallevex.thermomixandroid.R
import com.gallevex.thermomixandroid.common.Constants
import com.gallevex.thermomixandroid.common.LayoutUtils
import com.gallevex.thermomixandroid.common.Router
import com.gallevex.thermomixandroid.dialog.CustomDialog
import com.gallevex.thermomixandroid.model.post.PostToken
import com.gallevex.thermomixandroid.model.token.Token
import com.gallevex.thermomixandroid.service.APIService
import com.gallevex.thermomixandroid.service.Endpoints
import com.github.ybq.android.spinkit.sprite.Sprite
import com.github.ybq.android.spinkit.style.ThreeBounce
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd

import kotlinx.android.synthetic.main.activity_login.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginActivity : AppCompatActivity() {

    private lateinit var preferences: SharedPreferences
    private lateinit var inputMethodManager: InputMethodManager
    private lateinit var layoutUtils: LayoutUtils
    private lateinit var apiEndpoints: Endpoints

    private lateinit var progressBar: ProgressBar
    /**
     * Used as the progress bar's indeterminate drawable in setUpUI.
     */
    private val threeBounce: Sprite = ThreeBounce()

    private lateinit var interstitialAd: InterstitialAd
    /**
     * Stays null until the first poll starts, so a non-null value means a signed-in user is
     * waiting for the ad.
     */
    private var countDownTimer: CountDownTimer? = null
    /**
     * Counts failed polls and is never reset, because reaching the limit finishes this activity.
     */
    private var counterAdFail: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        layoutUtils = LayoutUtils()
        apiEndpoints = APIService().getAPIService(this, false)
        preferences = getSharedPreferences("prefs", Context.MODE_PRIVATE)

        interstitialAd = InterstitialAd(this)
        // Any environment other than PRODUCTION gets the debug ad unit.
        val adUnitId: String = if (Constants.environment == Constants.ENVIRONMENT.PRODUCTION)
            getString(R.string.adMob_production_interstitial_loginID)
        else
            getString(R.string.adMob_debug_interstitial_loginID)
        interstitialAd.adUnitId = adUnitId
        // Loading starts before the user can sign in, so the ad may already be ready when the
        // token call returns.
        interstitialAd.loadAd(AdRequest.Builder().build())

        addAdListener()

        setUpUI()
    }

    private fun setUpUI() {

        // Puts the starting focus on login_dummy so neither input field holds it when the screen
        // opens.
        login_dummy.requestFocus()

        progressBar = findViewById(R.id.login_pgBar)
        progressBar.indeterminateDrawable = threeBounce

        inputMethodManager = this@LoginActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        login_tv_register.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                this@LoginActivity.startActivity(Router.getSignUpIntent(this@LoginActivity))
            }
        })

        login_tv_forgot.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                this@LoginActivity.startActivity(Router.getForgotDetailIntent(this@LoginActivity))
            }
        })

        login_btn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val userEmail = login_emailED.text.toString()
                val userPassword = login_passwordED.text.toString()

                // The password is checked only after the email passes, and login runs only when
                // both checks return true.
                if (layoutUtils.checkEmailFilled(this@LoginActivity, login_emailED, userEmail)) {
                    if (layoutUtils.checkPasswordFilled(this@LoginActivity, login_passwordED, userPassword)) {
                        // The spinner goes on first so its disabled controls block a second
                        // request while this one runs.
                        this@LoginActivity.startSpinner(true)
                        this@LoginActivity.login(userEmail, userPassword)
                    }
                }
            }
        })

        login_passwordED.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // The keyboard is hidden only for a DONE action that comes with a key event;
                // returning false lets the default editor handling still run.
                if (event != null) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        layoutUtils.hideKeyboard(inputMethodManager, login_passwordED)
                    }
                }

                return false
            }
        })
    }

    private fun login(username: String, password: String) {
        layoutUtils.hideKeyboard(inputMethodManager, login_passwordED)
        apiEndpoints.getToken(PostToken(
            username,
            password
        )).enqueue(object : Callback<Token> {
            override fun onResponse(call: Call<Token>, response: Response<Token>) {
                when {
                    response.isSuccessful -> {
                        // A null body or missing tokenData leaves any stored token unchanged, but
                        // the user name below is still saved.
                        val currentToken = response.body()?.tokenData?.token
                        if (currentToken != null) {
                            preferences.edit()
                                .putString("userToken", currentToken)
                                .apply()
                        }

                        preferences.edit()
                            .putString("userName", username)
                            .apply()
                        // The password is not kept: the splash checks the saved token instead.
                        preferences.edit()
                            .remove("userPassword")
                            .apply()

                        // On success the spinner stays on, because this screen is left through the
                        // ad path rather than reset.
                        if (interstitialAd.isLoaded) {
                            interstitialAd.show()
                        } else {
                            waitUntilLoad()
                        }
                    }
                    else -> {
                        // Non-2xx responses reuse onFailure with null arguments, which is why its
                        // parameters are nullable.
                        onFailure(null, null)
                    }
                }
            }

            override fun onFailure(
                call: Call<Token>?,
                t: Throwable?
            ) {
                // Hiding the spinner makes the controls clickable again so the user can retry.
                this@LoginActivity.startSpinner(false)
                val dialog = CustomDialog.createDialog(CustomDialog.DialogType.LOGIN_FAILED)
                dialog.setListener(object : CustomDialog.DialogListener {
                    // Accepting the dialog does nothing more, so the user stays on this screen.
                    override fun onAccept() {}
                })
                dialog.show(supportFragmentManager, "")
            }
        })

    }

    private fun navigateToMain() {
        this@LoginActivity.startActivity(Router.getMainIntent(this@LoginActivity))
        // Finishing removes this screen from the back stack, so Back from main does not return
        // here.
        this@LoginActivity.finish()
    }

    // Polls every 300 ms for the interstitial; gives up and goes to main after 20 tries
    private fun waitUntilLoad() {
        if (counterAdFail == 20) {
            navigateToMain()
        } else {
            // With the interval equal to the total, the timer's useful call is its single onFinish
            // after 300 ms, and each retry replaces the stored timer.
            countDownTimer = object : CountDownTimer(300, 300) {
                override fun onTick(millisUntilFinished: Long) {}

                override fun onFinish() {
                    if (interstitialAd.isLoaded) {
                        interstitialAd.show()
                    } else {
                        waitUntilLoad()
                        // The increment runs after the nested call has scheduled its timer, so
                        // that call's limit check sees the count from before this failure.
                        counterAdFail++
                    }
                }
            }.start()
        }
    }

    private fun addAdListener() {
        interstitialAd.adListener = object : AdListener() {
            override fun onAdLoaded() {}

            override fun onAdFailedToLoad(i: Int) {
                // Only a member who has logged in and waits for the ad goes on to main.
                countDownTimer?.let {
                    // Cancelling stops the pending poll before leaving, so its onFinish cannot
                    // also try to show the ad or navigate.
                    it.cancel()
                    navigateToMain()
                }
            }

            override fun onAdOpened() {}

            override fun onAdClicked() {}

            override fun onAdLeftApplication() {}

            override fun onAdClosed() {
                // The ad is only shown after a successful login, so closing it is the normal way
                // on to main.
                navigateToMain()
            }
        }
    }

    override fun onDestroy() {
        // Cancelling stops a pending poll from showing the ad or navigating after the activity is
        // gone.
        countDownTimer?.cancel()
        super.onDestroy()
    }

    private fun startSpinner(show: Boolean) {
        progressBar.visibility = if (show) View.VISIBLE else View.GONE
        // All three controls are disabled together, so the user can neither resubmit nor leave for
        // sign-up or the forgot screen mid-request.
        login_btn.isClickable = !show
        login_tv_forgot.isClickable = !show
        login_tv_register.isClickable = !show
    }
}
