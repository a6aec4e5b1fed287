/*
 * Groups stateless helpers used by screens: readers that turn JSON strings stored in
 * SharedPreferences back into typed lists, plain token and name lookups, form checks that set or
 * clear an EditText error, a heart pop-in animation and today's date as text. The class holds no
 * fields, so every method depends only on its arguments and can be called in any order. Each list
 * reader reads a string under a fixed key, defaulting to an empty string when the key is absent,
 * and parses it with Gson, which returns null for empty input.
 */
package com.gallevex.thermomixandroid.common

import android.content.Context
import android.content.SharedPreferences
import android.util.Patterns
import android.view.animation.AlphaAnimation
import android.view.animation.AnimationSet
import android.view.animation.ScaleAnimation
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView

import androidx.core.content.ContextCompat

import com.gallevex.thermomixandroid.R
import com.gallevex.thermomixandroid.model.Category
import com.gallevex.thermomixandroid.model.bookmarks.category.BookmarkCategory
import com.gallevex.thermomixandroid.model.bookmarks.favourite.Favourite
import com.gallevex.thermomixandroid.model.posts.Posts
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar

class LayoutUtils {


    /**
     * The anonymous TypeToken subclass keeps the generic element type at runtime, so Gson builds
     * Category objects rather than untyped maps.
     */
    fun getCategories(preferences: SharedPreferences): ArrayList<Category>? {
        val typeToken = object : TypeToken<ArrayList<Category>>() {}
        return  Gson().fromJson(
            preferences.getString("categories",""),
            typeToken.type
        )
    }
    fun getTrendyPosts(preferences: SharedPreferences): ArrayList<Posts>? {
        val typeToken = object : TypeToken<ArrayList<Posts>>() {}
        return  Gson().fromJson(
            preferences.getString("trendyPosts",""),
            typeToken.type
        )
    }
    /**
     * Entries are parsed as Int values, so this list holds numbers only, not post objects.
     */
    fun getFavouritePosts(preferences: SharedPreferences): ArrayList<Int>? {
        val typeToken = object : TypeToken<ArrayList<Int>>() {}
        return  Gson().fromJson(
            preferences.getString("favouritePosts",""),
            typeToken.type
        )
    }

    fun getFavourites(preferences: SharedPreferences): ArrayList<Favourite>? {
        val typeToken = object : TypeToken<ArrayList<Favourite>>() {}
        return  Gson().fromJson(
            preferences.getString("favourites",""),
            typeToken.type
        )
    }

    fun getBookmarkCategories(preferences: SharedPreferences): ArrayList<BookmarkCategory>? {
        val typeToken = object : TypeToken<ArrayList<BookmarkCategory>>() {}
        return  Gson().fromJson(
            preferences.getString("bookmarksCategories",""),
            typeToken.type
        )
    }

    /**
     * Unlike the list readers, these lookups default to null, so an absent key comes back as null
     * directly.
     */
    fun getAuthToken(preferences: SharedPreferences): String? {
        return preferences.getString("token", null)
    }
    fun getUserToken(preferences: SharedPreferences): String?{
        return preferences.getString("userToken", null)
    }
    fun getUserName(preferences: SharedPreferences): String? {
        return preferences.getString("userName", null)
    }

    // Hides the soft keyboard attached to the given EditText
    fun hideKeyboard(inputMethod: InputMethodManager, editText: EditText) {
        inputMethod.hideSoftInputFromWindow(editText.windowToken, 0)
    }

    /**
     * Matches against the platform email pattern; on failure it shows errorEmail on the field, and
     * on success it clears any earlier error so a stale message disappears.
     */
    fun checkEmail(context: Context, emailEditText: EditText, email: String) : Boolean {
        return if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailEditText.error = context.resources.getString(R.string.errorEmail)
            false
        }
        else {
            emailEditText.error = null
            true
        }
    }

    fun checkEmailFilled(context: Context, emailEditText: EditText, email: String) : Boolean {
        return if (email.isEmpty()) {
            emailEditText.error = context.resources.getString(R.string.errorEmailNotFilled)
            false
        }
        else {
            emailEditText.error = null
            true
        }
    }

    /**
     * Checks run in order, so an empty password reports the not-filled message rather than the
     * length one; for example "abcd" (4 characters) gets errorPasswordLength, while "abcde" passes
     * and clears the error.
     */
    fun checkPasswordFilled(context: Context, passwordEditText: EditText, password: String) : Boolean {
        return if (password.isEmpty()) {
            passwordEditText.error = context.resources.getString(R.string.errorPasswordNotFilled)
            false;
        } else if (password.length < 5) {
            passwordEditText.error = context.resources.getString(R.string.errorPasswordLength)
            false
        }
        else {
            passwordEditText.error = null
            true
        }
    }

    /**
     * Gives the same verdict as checkEmail but never touches a view.
     */
    fun checkEmailWithoutFeedback(email: String) : Boolean {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    fun checkPasswordWithoutFeedback(password: String) : Boolean {
        return if (password.isEmpty()) {
            false
        } else
            password.length >= 5
    }

    /**
     * Names need at least three characters: "Al" fails, "Ana" passes, and an empty name also
     * fails.
     */
    fun checkNameWithoutFeedback(name: String) : Boolean {
        return if (name.isEmpty()) {
            false
        } else
            name.length >= 3
    }

    fun checkPostFilled(context: Context, postEditText: EditText, postName: String) : Boolean {
        return if (postName.isEmpty()) {
            postEditText.error = context.resources.getString(R.string.errorPostNotFilled)
            false
        }
        else {
            postEditText.error = null
            true
        }
    }



    /**
     * Tints the image red, then grows it from zero to full size around its centre while fading it
     * in.
     */
    fun animateHeart(image: ImageView, context: Context) {
        image.setColorFilter(ContextCompat.getColor(context, R.color.c_redLight))

        val scaleAnimation = ScaleAnimation(
            0.0f,
            1.0f,
            0.0f,
            1.0f,
            ScaleAnimation.RELATIVE_TO_SELF,
            0.5f,
            ScaleAnimation.RELATIVE_TO_SELF,
            0.5f
        )

        val alphaAnimation = AlphaAnimation(0.0f, 1.0f)

        // Passing true makes both child animations share one interpolator, and the 350 ms duration
        // set on the set applies to both.
        val animationSet = AnimationSet(true)
        animationSet.addAnimation(alphaAnimation)
        animationSet.addAnimation(scaleAnimation)


        animationSet.duration = 350

        image.startAnimation(animationSet)
    }

    /**
     * Returns day, month and four-digit year separated by slashes, using the device's default time
     * zone and locale.
     */
    fun getCurrentDate() : String {
        val cal = Calendar.getInstance()
        val date = cal.time
        return SimpleDateFormat("dd/MM/yyyy").format(date)
    }


}
