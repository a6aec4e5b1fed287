/*
 * Decides where the app goes after launch and, alongside that, fetches an app token and the
 * category list into the "prefs" store. onCreate sets up the helpers and then starts two
 * independent chains. In the first, a stored user name leads to validateUserToken, which opens the
 * main screen or the login screen; with no user name, splashTime opens login after 1.3 seconds. In
 * the second, getSecureToken saves the token and then calls getCategories. Navigation never waits
 * for the second chain, so the splash may finish before either value is saved.
 */
package com.gallevex.thermomixandroid.activities.splash

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.os.CountDownTimer
import androidx.appcompat.app.AppCompatActivity
import com.gallevex.thermomixandroid.R
import com.gallevex.thermomixandroid.common.LayoutUtils
import com.gallevex.thermomixandroid.common.Router
import com.gallevex.thermomixandroid.model.Category
import com.gallevex.thermomixandroid.model.post.PostToken
import com.gallevex.thermomixandroid.model.token.Token
import com.gallevex.thermomixandroid.service.APIService
import com.gallevex.thermomixandroid.service.Endpoints
import com.gallevex.thermomixandroid.service.UserAPIService
import com.google.gson.Gson
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SplashActivity : AppCompatActivity() {

    /**
     * Shared by every callback, which write the keys "token", "categories" and "userToken".
     */
    private lateinit var preferences: SharedPreferences
    private lateinit var apiEndpoints: Endpoints
    private lateinit var layoutUtils: LayoutUtils

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        layoutUtils = LayoutUtils()
        // These lateinit fields must be assigned before the two calls below, because the chains
        // read them and an unassigned one throws.
        apiEndpoints = APIService().getAPIService(this, false)
        preferences = getSharedPreferences("prefs", Context.MODE_PRIVATE)

        // Both requests start here: getSecureToken runs whether or not a user name is stored. It
        // keeps the app's token under "token", so the member's "userToken" is not overwritten.
        checkIfUserIsLogged()
        getSecureToken()
    }

    private fun checkIfUserIsLogged() {
        // A non-null user name from layoutUtils takes the path that checks the member's saved
        // token again. Otherwise the login screen opens after the delay.
        if(layoutUtils.getUserName(preferences) != null) {
            validateUserToken()
        }else {
            splashTime()
        }
    }

    private fun splashTime() {
        // The tick interval equals the total, so onTick matters nothing here and only onFinish,
        // after 1300 ms, does work.
        object: CountDownTimer(1300,1300){
            override fun onTick(millisUntilFinished: Long) {

            }
            override fun onFinish() {
                val intent = Router.getLoginIntent(this@SplashActivity)
                startActivity(intent)
                // Removes the splash from the back stack, so Back from login does not return here.
                finish()
            }
        }.start()
    }

    private fun getCategories() {
        // Runs only after the token request succeeded. The Gson JSON of the body replaces
        // "categories", so a failed call leaves any earlier stored list in place.
        apiEndpoints.getCategories().enqueue(object: Callback<ArrayList<Category>> {
            override fun onResponse(call: Call<ArrayList<Category>>, response: Response<ArrayList<Category>>) {
                if(response.isSuccessful) {
                    preferences.edit().putString("categories", Gson().toJson(response.body())).apply()
                }else {
                    // A non-2xx status goes to the empty onFailure, so the failure is dropped
                    // without notice.
                    onFailure(null, null)
                }
            }

            override fun onFailure(call: Call<ArrayList<Category>>?, t: Throwable?) {
            }
        })
    }

    private fun getSecureToken() {
        apiEndpoints.getToken(PostToken("YOUR_API_CLIENT", "YOUR_API_SECRET")).enqueue(object : Callback<Token> {
            override fun onResponse(call: Call<Token>, response: Response<Token>) {
                if(response.isSuccessful) {
                    // Any missing level gives null, and nothing is saved, but categories are still
                    // requested below.
                    val token = response.body()?.tokenData?.token
                    if (token != null) {
                        preferences.edit().putString("token", token).apply()
                    }
                    getCategories()
                }else{
                    onFailure(null, null)
                }
            }
            override fun onFailure(call: Call<Token>?, t: Throwable?) {
            }
        })
    }

    private fun validateUserToken() {
        // No password is stored: UserAPIService sends the member's saved token to be checked.
        UserAPIService().getAPIService(this).validateToken().enqueue(object: Callback<Unit> {
            override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
                if(response.isSuccessful) {
                    // The main screen opens while the server still takes the saved token.
                    val intent = Router.getMainIntent(this@SplashActivity)
                    startActivity(intent)
                    finish()
                }else{
                    // A rejected token takes the same path as a network error.
                    onFailure(null, null)
                }
            }

            override fun onFailure(call: Call<Unit>?, t: Throwable?) {
                // Either kind of failure blanks the member token before the login screen replaces
                // the splash.
                preferences.edit().putString("userToken", "").apply()
                val intent = Router.getLoginIntent(this@SplashActivity)
                startActivity(intent)
                finish()
            }
        })
    }
}
