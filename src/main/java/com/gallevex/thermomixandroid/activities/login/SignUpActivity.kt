/*
 * Runs the sign-up screen: four text fields feed a watcher that enables the submit button only
 * while every field passes the checks in LayoutUtils. Tapping submit copies the fields into the
 * activity's string fields and starts a chain of three asynchronous calls. The chain fetches a
 * token, stores it and rebuilds the endpoints, checks that the user name is free, and then
 * registers the user. Each failure hides the spinner, re-enables the button and shows an error
 * dialog. Success shows a dialog whose accept button closes the activity.
 */
package com.gallevex.thermomixandroid.activities.login

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.gallevex.thermomixandroid.R
import com.gallevex.thermomixandroid.common.LayoutUtils
import com.gallevex.thermomixandroid.common.Router
import com.gallevex.thermomixandroid.dialog.CustomDialog
import com.gallevex.thermomixandroid.model.post.PostToken
import com.gallevex.thermomixandroid.model.token.Token
import com.gallevex.thermomixandroid.model.user.UserData
import com.gallevex.thermomixandroid.model.user.UserSignUp
import com.gallevex.thermomixandroid.service.APIService
import com.gallevex.thermomixandroid.service.Endpoints
import com.github.ybq.android.spinkit.sprite.Sprite
import com.github.ybq.android.spinkit.style.ThreeBounce

import kotlinx.android.synthetic.main.activity_signup.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SignUpActivity : AppCompatActivity() {

    /**
     * Three-dot animation that setUpUI installs as the progress bar's indeterminate drawable.
     */
    private val threeBounce: Sprite = ThreeBounce()
    private lateinit var preferences: SharedPreferences
    private lateinit var inputMethodManager: InputMethodManager
    private lateinit var apiEndpoints: Endpoints
    private lateinit var layoutUtils: LayoutUtils
    private lateinit var progressBar: ProgressBar
    private lateinit var textWatcher: TextWatcher
    /**
     * These four values are copied from the inputs when the button is tapped, so later edits to
     * the fields do not change what the requests send.
     */
    private var name = ""
    private var userName = ""
    private var email = ""
    private var password = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signup)
        layoutUtils = LayoutUtils()

        preferences = getSharedPreferences("prefs", MODE_PRIVATE)
        // Built with false here; getAuthorizedToken replaces this instance once a token has been
        // stored.
        apiEndpoints = APIService().getAPIService(this, false)

        setUpTextWatcher()
        setUpUI()
    }

    private fun setUpUI() {
        // Focus goes to a dummy view first, so no input field takes focus when the screen opens.
        signUp_dummy.requestFocus()

        signUp_ivBack.setOnClickListener { finish() }

        signUp_tv_terms.setOnClickListener { startActivity(Router.getLegalIntent(this)) }

        signUp_btn.setOnClickListener {
            name = signUp_nameED.text.toString()
            userName = signUp_userNameED.text.toString()
            email = signUp_emailED.text.toString()
            password = signUp_passwordED.text.toString()
            getAuthorizedToken()
        }

        inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        progressBar = signUp_pgBar
        progressBar.indeterminateDrawable = threeBounce

        // Builds the terms text as therms0, space, therms1, space, therms2, space, therms3, with
        // parts 1 and 3 bold; the separating spaces are what the +1 offsets below count.
        val spanClickableAndBoldString: SpannableStringBuilder = SpannableStringBuilder()
        spanClickableAndBoldString.append(getString(R.string.signUp_hint_therms0), StyleSpan(android.graphics.Typeface.NORMAL), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        spanClickableAndBoldString.append(" ", StyleSpan(android.graphics.Typeface.NORMAL), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        spanClickableAndBoldString.append(getString(R.string.signUp_hint_therms1), StyleSpan(android.graphics.Typeface.BOLD), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        spanClickableAndBoldString.append(" ", StyleSpan(android.graphics.Typeface.NORMAL), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        spanClickableAndBoldString.append(getString(R.string.signUp_hint_therms2), StyleSpan(android.graphics.Typeface.NORMAL), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        spanClickableAndBoldString.append(" ", StyleSpan(android.graphics.Typeface.NORMAL), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        spanClickableAndBoldString.append(getString(R.string.signUp_hint_therms3), StyleSpan(android.graphics.Typeface.BOLD), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        // Colour the two bold parts (therms1 and therms3) with the main colour
        spanClickableAndBoldString.setSpan(ForegroundColorSpan(ContextCompat.getColor(this, R.color.c_mainColour)), getString(R.string.signUp_hint_therms0).length + 1, getString(R.string.signUp_hint_therms0).length + 1 + getString(R.string.signUp_hint_therms1).length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        // Second colour span: if the parts are 10, 5, 8 and 6 characters long, the first span
        // covers 11 to 16 and this one starts at 10+1+5+1+8+1 = 26 and ends at 32, the end of the
        // text.
        spanClickableAndBoldString.setSpan(ForegroundColorSpan(ContextCompat.getColor(this, R.color.c_mainColour)), getString(R.string.signUp_hint_therms0).length + 1 + getString(R.string.signUp_hint_therms1).length + 1 + getString(R.string.signUp_hint_therms2).length + 1, getString(R.string.signUp_hint_therms0).length + 1 + getString(R.string.signUp_hint_therms1).length + 1 + getString(R.string.signUp_hint_therms2).length + 1 + getString(R.string.signUp_hint_therms3).length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)

        signUp_tv_terms.setText(spanClickableAndBoldString, TextView.BufferType.SPANNABLE)

        // All four fields share one watcher, so editing any field re-checks the whole form.
        signUp_nameED.addTextChangedListener(textWatcher)
        signUp_userNameED.addTextChangedListener(textWatcher)
        signUp_emailED.addTextChangedListener(textWatcher)
        signUp_passwordED.addTextChangedListener(textWatcher)

        // Hides the keyboard only for a Done action that comes with a key event; returning false
        // lets the default editor action still run.
        signUp_passwordED.setOnEditorActionListener { _, actionId, event -> if (event != null && actionId == EditorInfo.IME_ACTION_DONE) layoutUtils.hideKeyboard(inputMethodManager, signUp_passwordED); false }

        // setOnClickListener made the button clickable; it takes taps only once the form is valid.
        updateUI(false)
    }

    private fun setUpTextWatcher() {
        textWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            // All four checks must pass; the user name is checked with the same rule as the name.
            override fun afterTextChanged(s: Editable?) {
                if (layoutUtils.checkEmailWithoutFeedback(signUp_emailED.text.toString())
                    && layoutUtils.checkPasswordWithoutFeedback(signUp_passwordED.text.toString())
                    && layoutUtils.checkNameWithoutFeedback(signUp_nameED.text.toString())
                    && layoutUtils.checkNameWithoutFeedback(signUp_userNameED.text.toString()))
                    updateUI(true)
                else
                    updateUI(false)
            }
        }
    }

    /**
     * Both the click state and the background change together, so the button's look always matches
     * whether it takes taps.
     */
    private fun updateUI(formValid: Boolean) {
        signUp_btn.isClickable = formValid

        if (formValid) signUp_btn.setBackgroundResource(R.drawable.btn_custom_background)
        else signUp_btn.setBackgroundResource(R.drawable.btn_custom_background_unselected)
    }


    /**
     * Third step of the chain, run only after a token is stored. It hides the keyboard, shows the
     * spinner and disables the button until a result arrives.
     */
    private fun checkUser() {
        layoutUtils.hideKeyboard(inputMethodManager, signUp_passwordED)
        progressBar.visibility = View.VISIBLE
        updateUI(false)

        apiEndpoints.checkUserName(userName).enqueue(object : Callback<ArrayList<UserData>> {


            override fun onResponse(call: Call<ArrayList<UserData>>, response: Response<ArrayList<UserData>>) {

                if (response.isSuccessful) {

                    val users = response.body()
                    if (users != null) {

                        // A non-empty list means the user name is already taken. An empty list
                        // moves on to registration.
                        if (users.size > 0) {

                            // Calls this callback's own onFailure with nulls, which is why its
                            // parameters are nullable. A taken name and an unsuccessful HTTP
                            // response both end in the user-name error dialog.
                            onFailure(null, null)

                        } else {

                            signUpUser()
                        }
                    }

                } else onFailure(null, null)

            }

            // Restores the button and hides the spinner before the dialog, so the user can edit
            // and retry.
            override fun onFailure(call: Call<ArrayList<UserData>>?, t: Throwable?) {
                progressBar.visibility = View.GONE
                updateUI(true)


                val dialog = CustomDialog.createDialog(CustomDialog.DialogType.SIGNUP_USERNAME_ERROR)
                dialog.setListener(object : CustomDialog.DialogListener {
                    override fun onAccept() {}
                })
                // The dialog's accept handler does nothing, so the screen stays open for another
                // attempt.
                dialog.show(supportFragmentManager, "")
            }
        })
    }

    /**
     * First step after the button tap. The spinner is not shown here; checkUser shows it once the
     * token request succeeds.
     */
    private fun getAuthorizedToken() {
        apiEndpoints.getToken(PostToken("YOUR_TOKEN_USER", "YOUR_TOKEN_PASSWORD")).enqueue(object : Callback<Token> {
            override fun onResponse(call: Call<Token>, response: Response<Token>) {

                if (response.isSuccessful) {
                    // Stores the token under "token" in the "prefs" file. If the body or its token
                    // is null, a null is written, which SharedPreferences treats as removing the
                    // key.
                    preferences.edit().putString("token", response.body()?.tokenData?.token).apply()
                    // Rebuilds the endpoints with true instead of false. The later checkUser and
                    // signUpUser calls go through this new instance.
                    apiEndpoints = APIService().getAPIService(this@SignUpActivity, true)
                    checkUser()
                } else onFailure(null, null)
            }

            // Used both for network errors and for unsuccessful responses passed on from
            // onResponse, so both show the same sign error dialog.
            override fun onFailure(call: Call<Token>?, t: Throwable?) {
                progressBar.visibility = View.GONE
                updateUI(true)

                val dialog = CustomDialog.createDialog(CustomDialog.DialogType.SIGN_ERROR)
                dialog.setListener(object : CustomDialog.DialogListener {
                    override fun onAccept() {
                    }
                })
                dialog.show(supportFragmentManager, "")
            }
        })
    }

    /**
     * Last step, reached only when checkUser finds no user with the chosen name. It sends the four
     * values captured at tap time.
     */
    private fun signUpUser() {

        apiEndpoints.signUpUser(userName, email, name, password).enqueue(object : Callback<ArrayList<UserSignUp>> {

            override fun onResponse(call: Call<ArrayList<UserSignUp>>, response: Response<ArrayList<UserSignUp>>) {

                // Only the HTTP status is checked here; the returned list is not read.
                if (response.isSuccessful) {

                    progressBar.visibility = View.GONE
                    // The button is re-enabled and the spinner hidden before the success dialog
                    // opens.
                    updateUI(true)

                    val dialog = CustomDialog.createDialog(CustomDialog.DialogType.SIGN_SUCCESS)
                    dialog.setListener(object : CustomDialog.DialogListener {
                        // Accepting the success dialog closes this screen and returns to the
                        // previous activity.
                        override fun onAccept() {finish() }
                    })
                    dialog.show(supportFragmentManager, "")

                } else onFailure(null, null)
            }

            // Handles both transport errors and unsuccessful responses. It shows the general sign
            // error, not the user-name error.
            override fun onFailure(call: Call<ArrayList<UserSignUp>>?, t: Throwable?) {
                progressBar.visibility = View.GONE
                updateUI(true)

                val dialog = CustomDialog.createDialog(CustomDialog.DialogType.SIGN_ERROR)
                dialog.setListener(object : CustomDialog.DialogListener {
                    override fun onAccept() {}
                })
                dialog.show(supportFragmentManager, "")
            }
        })

    }
}
