/*
 * Shows the signed-in user's profile: on first display it fetches the current user's data, then
 * uses that user's id to fetch a description from a second endpoint set, filling avatar, name,
 * four profile fields and the description. The fetched `userData` and `user` stay in fields, and
 * `dataLoaded` lets a recreated view redraw from them instead of refetching. `setUpUI` must run
 * before any request starts, because the callbacks use `progressBar`. A failed user fetch hides
 * the info block and shows an error dialog; the close area clears stored credentials and returns
 * to login.
 */
package com.gallevex.thermomixandroid.fragments

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import com.gallevex.thermomixandroid.R
import com.gallevex.thermomixandroid.common.Router
import com.gallevex.thermomixandroid.dialog.CustomDialog
import com.gallevex.thermomixandroid.model.user.User
import com.gallevex.thermomixandroid.model.user.UserData
import com.gallevex.thermomixandroid.service.APIService
import com.gallevex.thermomixandroid.service.Endpoints
import com.gallevex.thermomixandroid.service.UserAPIService
import com.github.ybq.android.spinkit.SpinKitView
import com.github.ybq.android.spinkit.sprite.Sprite
import com.github.ybq.android.spinkit.style.ThreeBounce
import com.squareup.picasso.Picasso

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ProfileFragment: Fragment() {

    private lateinit var thisActivity: FragmentActivity
    private lateinit var globalApiEndpoints: Endpoints
    private lateinit var userApiEndpoints: Endpoints
    private lateinit var preferences: SharedPreferences
    private lateinit var progressBar: ProgressBar
    private lateinit var userData: UserData

    /**
     * Set only at the end of a complete `updateUI`, and kept while this fragment instance lives,
     * so a later view skips the network.
     */
    private var dataLoaded = false
    private var user: User? = null
    /**
     * Stays "0" until a successful current-user response replaces it, and `getUserDescription` is
     * only called after that.
     */
    private var userId = "0"

    private val threeBounce: Sprite = ThreeBounce()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_profile, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        activity?.let {
            thisActivity = it
            preferences = it.getSharedPreferences("prefs", Context.MODE_PRIVATE)
        }

        globalApiEndpoints = APIService().getAPIService(thisActivity, false)
        userApiEndpoints = UserAPIService().getAPIService(thisActivity)

        setUpUI()

        // On the first view this fetches; otherwise it redraws from the cached objects, and a null
        // `user` leaves the description as laid out.
        if(!dataLoaded) {
            getCurrentUserData()
        } else {
            updateUI()
            updateDescription()
        }
    }


    private fun setUpUI() {
        progressBar = requireView().findViewById<SpinKitView>(R.id.profile_pgBar)
        progressBar.indeterminateDrawable = threeBounce

        val rlClose = requireView().findViewById<RelativeLayout>(R.id.profile_rlClose)
        rlClose.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                // Credentials are overwritten with empty strings rather than removed, each in its
                // own `apply`.
                preferences.edit().putString("userName", "").apply()
                preferences.edit().putString("userPassword", "").apply()
                preferences.edit().putString("userToken", "").apply()
                startActivity(Router.getLoginIntent(thisActivity))
                // Finishing the host activity keeps Back on the login screen from returning to
                // this profile.
                thisActivity.finish()
            }
        })
    }


    private fun updateUI() {
        var avatarUrlEdit: String = "https://"
        avatarUrlEdit += userData.avatarUrls?.full!!.removeRange(0,2).split("?")[0]

        Picasso.with(thisActivity)
            .setLoggingEnabled(true)

        Picasso.with(thisActivity).load(avatarUrlEdit).into(requireView().findViewById<ImageView>(R.id.profile_ivAvatar))
        requireView().findViewById<TextView>(R.id.profile_tvName).text = userData.name

        // A `get` with an index beyond a list's size throws and is handled by the caller; a null
        // or empty value shows "-".
        var fieldValue = userData.profile?.profileGroup?.get(0)?.fields?.get(2)?.value?.raw
        if (fieldValue != null && fieldValue.isNotEmpty() ) {
            requireView().findViewById<TextView>(R.id.profile_tvCountry).text = fieldValue
        } else {
            requireView().findViewById<TextView>(R.id.profile_tvCountry).text = "-"
        }

        fieldValue = userData.profile?.profileGroup?.get(0)?.fields?.get(3)?.value?.raw
        if (fieldValue != null && fieldValue.isNotEmpty() ) {
            requireView().findViewById<TextView>(R.id.profile_tvState).text = fieldValue
        } else {
            requireView().findViewById<TextView>(R.id.profile_tvState).text = "-"
        }


        fieldValue = userData.profile?.profileGroup?.get(0)?.fields?.get(4)?.value?.raw
        if (fieldValue != null && fieldValue.isNotEmpty() ) {
            // Only this field is inserted into a formatted string resource; the others are shown
            // as they are.
            requireView().findViewById<TextView>(R.id.profile_tvType).text = String.format(getString(R.string.profile_title_type), fieldValue)
        } else {
            requireView().findViewById<TextView>(R.id.profile_tvType).text = "-"
        }

        fieldValue = userData.profile?.profileGroup?.get(0)?.fields?.get(5)?.value?.raw
        if (fieldValue != null && fieldValue.isNotEmpty() ) {
            requireView().findViewById<TextView>(R.id.profile_tvLevel).text = fieldValue
        } else {
            requireView().findViewById<TextView>(R.id.profile_tvLevel).text = "-"
        }

        progressBar.visibility = View.GONE
        requireView().findViewById<TextView>(R.id.profile_tvDescription).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.profile_ll_info).visibility = View.VISIBLE

        // Any throw earlier in this method leaves this false, so the next view creation fetches
        // again.
        dataLoaded = true
    }


    private fun updateDescription() {
        // `let` runs even when `user` is null, so the inner null check is what leaves the text
        // unchanged for a missing user or description.
        user?.description.let { description ->
            if (description != null) {
                requireView().findViewById<TextView>(R.id.profile_tvDescription).text = description
            }
        }
    }


    private fun updateViewOnFailure() {
        requireView().findViewById<LinearLayout>(R.id.profile_ll_info).visibility = View.GONE
        progressBar.visibility = View.GONE

        val dialog = CustomDialog.createDialog(CustomDialog.DialogType.PROFILE_DATA_ERROR)
        // `onAccept` is empty, so accepting the dialog runs no extra action here.
        dialog.setListener(object: CustomDialog.DialogListener {
            override fun onAccept() {

            }
        })
        dialog.show(thisActivity.supportFragmentManager, "")
    }


    private fun getCurrentUserData() {
        progressBar.visibility = View.VISIBLE
        userApiEndpoints.getCurrentUserData().enqueue(object: Callback<UserData> {
            override fun onFailure(call: Call<UserData>?, t: Throwable?) {
                // The response can arrive after the view is gone, where `requireView` throws; the
                // empty catch drops that.
                try {
                    updateViewOnFailure()
                } catch (e: Exception) {}
            }

            override fun onResponse(call: Call<UserData>, response: Response<UserData>) {
                if(response.isSuccessful) {
                    response.body()?.let { loadedUserData ->
                        userData = loadedUserData
                        userId = userData.id.toString()
                        // The description request needs the id of the loaded user
                        getUserDescription()
                        // The description request has already been sent, so it still runs even if
                        // filling the views throws here; the failure is then shown.
                        try {
                            updateUI()
                        } catch (e: Exception) {
                            e.printStackTrace()
                            // The call and throwable arguments are unused by `onFailure`, so
                            // passing nulls just reuses its hide-and-dialog path.
                            onFailure(null, null)
                        }
                    } ?: onFailure(null, null)
                } else {
                    onFailure(null, null)
                }
            }

        })
    }


    private fun getUserDescription() {
        globalApiEndpoints.getUserById(userId).enqueue(object: Callback<User> {
            // Description failures, including the null body and error status passed in below, show
            // no dialog and leave the user data on screen.
            override fun onFailure(call: Call<User>?, t: Throwable?) {
            }

            override fun onResponse(call: Call<User>, response: Response<User>) {
                if(response.isSuccessful) {
                    response.body()?.let { loadedUser ->
                        user = loadedUser
                        try {
                            // The empty catch drops a throw from `requireView` when the view was
                            // destroyed before this response arrived.
                            updateDescription()
                        } catch (e: Exception) {}
                    } ?: onFailure(null, null)
                } else {
                    onFailure(null, null)
                }
            }

        })
    }
}
