/*
 * Collects an email address on a screen whose submit button stays unclickable, with the unselected
 * background, until the typed text passes layoutUtils.checkEmailWithoutFeedback. Each edit runs
 * the watcher, which re-checks the field and calls updateUI. A tap on the enabled button opens the
 * screen from Router.getForgotDetailIntent and closes this one.
 */
package com.gallevex.thermomixandroid.activities.forgot

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.gallevex.thermomixandroid.R
import com.gallevex.thermomixandroid.common.LayoutUtils
import com.gallevex.thermomixandroid.common.Router
import com.google.android.material.textfield.TextInputEditText

class ForgotActivity : AppCompatActivity() {
    // Variables
    private lateinit var textWatcher: TextWatcher
    private lateinit var layoutUtils: LayoutUtils

    // AppCompatActivity
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot)
        layoutUtils = LayoutUtils()
        // Must run before setUpUI, which registers textWatcher; reading that lateinit property
        // earlier would throw.
        setUpTextWatcher()
        setUpUI()
    }

    // Private
    private fun setUpUI() {
        // Gives the forgot_dummy layout the initial focus, so the email field does not start
        // focused.
        findViewById<LinearLayout>(R.id.forgot_dummy).requestFocus()

        findViewById<ImageView>(R.id.forgot_ivBack).setOnClickListener {
            finish()
        }

        findViewById<Button>(R.id.forgot_btn).setOnClickListener {
            restoreEmail()
        }

        findViewById<TextInputEditText>(R.id.forgot_emailED).addTextChangedListener(textWatcher)
        // setOnClickListener made the button clickable; it takes taps only for a valid email.
        updateUI(false)
    }

    private fun restoreEmail() {
        startActivity(Router.getForgotDetailIntent(this))
        // Because this activity finishes here, Back on the next screen does not return to this
        // form.
        finish()
    }

    private fun setUpTextWatcher() {
        textWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // email
                if ((layoutUtils.checkEmailWithoutFeedback(findViewById<TextInputEditText>(R.id.forgot_emailED).text.toString()))) {
                    updateUI(true)
                } else {
                    updateUI(false)
                }
            }
        }
    }

    private fun updateUI(value: Boolean) {
        // Button
        findViewById<Button>(R.id.forgot_btn).isClickable = value
        findViewById<Button>(R.id.forgot_btn).setBackgroundResource(if (value) R.drawable.btn_custom_background else R.drawable.btn_custom_background_unselected)
    }
}
