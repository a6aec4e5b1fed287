/*
 * Builds explicit Intents that target the app's screens, so callers can start activities without
 * naming the activity classes themselves. All builders live in a companion object and are called
 * on the class without an instance. Each one only sets the target component from the given Context
 * and adds no extras or flags, leaving those to the caller.
 */
package com.gallevex.thermomixandroid.common

import android.content.Context
import android.content.Intent

import com.gallevex.thermomixandroid.activities.detail.CategoryDetailActivity
import com.gallevex.thermomixandroid.activities.detail.PostDetailActivity
import com.gallevex.thermomixandroid.activities.forgot.ForgotActivity
import com.gallevex.thermomixandroid.activities.forgot.ForgotDetailActivity
import com.gallevex.thermomixandroid.activities.login.LegalActivity
import com.gallevex.thermomixandroid.activities.login.LoginActivity
import com.gallevex.thermomixandroid.activities.login.SignUpActivity
import com.gallevex.thermomixandroid.activities.main.MainActivity

class Router {
    companion object {
        fun getLoginIntent(context: Context) : Intent {
            return Intent(context, LoginActivity::class.java)
        }
        fun getSignUpIntent(context: Context) : Intent {
            return Intent(context, SignUpActivity::class.java)
        }
        fun getForgotIntent(context: Context) : Intent {
            return Intent(context, ForgotActivity::class.java)
        }
        fun getForgotDetailIntent(context: Context) : Intent {
            return Intent(context, ForgotDetailActivity::class.java)
        }

        fun getLegalIntent(context: Context) : Intent {
            return Intent(context, LegalActivity::class.java)
        }

        fun getMainIntent(context: Context) : Intent {
            return Intent(context, MainActivity::class.java)
        }

        /**
         * Despite its generic name, this builder targets the post detail screen.
         */
        fun getDetailIntent(context: Context) : Intent {
            return Intent(context, PostDetailActivity::class.java)
        }

        fun getCategoryDetailIntent(context: Context) : Intent {
            return Intent(context, CategoryDetailActivity::class.java)
        }
    }
}
