/*
 * Drives a bottom menu of five entries (trendy, category, saved, profile and search) that switches
 * the fragment shown in the activity's f_mainFragment container. Every click, whether on a button
 * or on its surrounding RelativeLayout, ends in replaceFragment. That method first recolours the
 * menu through updateUi, then runs a fragment transaction: inline for trendy, or through
 * updateFragment for the other four. The five child fragments are built once with this fragment
 * and reused on every switch. lastUsedFragment decides whether a trendy click runs any
 * transaction, and firstTime picks the flag passed to updateFragment.
 */
package com.gallevex.thermomixandroid.activities.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.gallevex.thermomixandroid.R
import com.gallevex.thermomixandroid.fragments.CategoryFragment
import com.gallevex.thermomixandroid.fragments.ProfileFragment
import com.gallevex.thermomixandroid.fragments.SavedFragment
import com.gallevex.thermomixandroid.fragments.SearchFragment
import com.gallevex.thermomixandroid.fragments.TrendyFragment
import kotlinx.android.synthetic.main.footer_menu.*

class WorkFlow : Fragment() {

    // Creating instances of each fragment: one time only
    private val trendyFragment = TrendyFragment()
    // Because these are fields, each switch passes the same instance to the transaction again
    // rather than a new one.
    private val categoryFragment = CategoryFragment()
    private val savedFragment = SavedFragment()
    private val profileFragment = ProfileFragment()
    private val searchFragment = SearchFragment()

    // variables -------------------------------------------------------------------------------------------------------------

    // true until the first non-trendy fragment has been shown
    private var firstTime = true

    // stores the last user fragment used (used tag-like)
    private var lastUsedFragment = ""

    // tags identifying each menu entry
    private val sUserTrendy = "classTrendy"
    // Each tag is compared with == in replaceFragment and updateUi; a string equal to none of the
    // five matches no branch in either, so nothing is recoloured or replaced.
    private val sUserCategory = "classCategory"
    private val sUserSaved = "classSaved"
    private val sUserProfile = "classProfile"
    private val sUserSearch = "classSearch"

    // -----------------------------------------------------------------------------------------------------------------------

    // Fragment's initial state -------------------------------------------------------------------------------------------------

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself; this footer_menu view is what requireView() and the synthetic tv_ and rl_
        // properties search later.
        return inflater.inflate(R.layout.footer_menu, container, false)
    }

    // Runs after onCreateView, so requireView() already returns the footer_menu view here; called
    // before that, it would throw IllegalStateException.
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Button clicks go through the xSelected helpers, which mark the matching RelativeLayout
        // as pressed before switching.
        requireView().findViewById<Button>(R.id.bt_trendy).setOnClickListener {
            trendySelected()
        }

        requireView().findViewById<Button>(R.id.bt_category).setOnClickListener {
            categorySelected()
        }

        requireView().findViewById<Button>(R.id.bt_saved).setOnClickListener {
            savedSelected()
        }

        requireView().findViewById<Button>(R.id.bt_profile).setOnClickListener {
            profileSelected()
        }

        requireView().findViewById<Button>(R.id.bt_search).setOnClickListener {
            searchSelected()
        }

        // Clicks on the surrounding RelativeLayout skip the pressed flag and call replaceFragment
        // directly, with the same fragment and tag as the matching button.
        requireView().findViewById<RelativeLayout>(R.id.rl_trendy).setOnClickListener {
            replaceFragment(trendyFragment, sUserTrendy)
        }

        requireView().findViewById<RelativeLayout>(R.id.rl_category).setOnClickListener {
            replaceFragment(categoryFragment, sUserCategory)
        }

        requireView().findViewById<RelativeLayout>(R.id.rl_saved).setOnClickListener {
            replaceFragment(savedFragment, sUserSaved)
        }

        requireView().findViewById<RelativeLayout>(R.id.rl_profile).setOnClickListener {
            replaceFragment(profileFragment, sUserProfile)
        }

        requireView().findViewById<RelativeLayout>(R.id.rl_search).setOnClickListener {
            replaceFragment(searchFragment, sUserSearch)
        }

    }

    // -----------------------------------------------------------------------------------------------------------------------

    // Main functions --------------------------------------------------------------------------------------------------------

    // User's Fragment-selection function ----------------------------------
    private fun trendySelected() {
        // create a RelativeLayout with the trendy button to enhance UI with a Transition-like effect
        val rlTrendy = requireView().findViewById<RelativeLayout>(R.id.rl_trendy)
        // The flag holds only until updateUi, reached synchronously through replaceFragment below,
        // sets rl_trendy.isPressed back to false.
        rlTrendy.isPressed = true

        // Replace fragment
        replaceFragment(trendyFragment, sUserTrendy)
    }

    private fun categorySelected() {
        // create a RelativeLayout with the category button to enhance UI with a Transition-like effect
        val rlCategory = requireView().findViewById<RelativeLayout>(R.id.rl_category)
        // Cleared again by the category branch of updateUi within this same click.
        rlCategory.isPressed = true

        // Replace fragment
        replaceFragment(categoryFragment, sUserCategory)
    }

    private fun savedSelected() {
        // RelativeLayout with the saved button, to enhance the UI with a Transition-like effect
        val rlSaved = requireView().findViewById<RelativeLayout>(R.id.rl_saved)
        // Cleared again by the saved branch of updateUi within this same click.
        rlSaved.isPressed = true

        // replace fragment
        replaceFragment(savedFragment, sUserSaved)
    }

    private fun profileSelected() {
        // RelativeLayout with the profile button, to enhance the UI with a Transition-like effect
        val rlProfile = requireView().findViewById<RelativeLayout>(R.id.rl_profile)
        // Cleared again by the profile branch of updateUi within this same click.
        rlProfile.isPressed = true

        // replace fragment
        replaceFragment(profileFragment, sUserProfile)
    }

    private fun searchSelected() {
        // RelativeLayout with the search button, to enhance the UI with a Transition-like effect
        val rlSearch = requireView().findViewById<RelativeLayout>(R.id.rl_search)
        // Cleared again by the search branch of updateUi within this same click.
        rlSearch.isPressed = true

        // replace fragment
        replaceFragment(searchFragment, sUserSearch)
    }
    // ------------------------------------------------------------------------------

    // Function to replace fragments and detach the trendy fragment; both branches do the same transaction
    private fun updateFragment(newFragment: Fragment, usedFragment: String, detach: Boolean) {
        if (detach) {
            // replace removes the fragments currently in f_mainFragment and adds newFragment, and
            // the same transaction detaches trendyFragment; commit() schedules it rather than
            // running it at once, and activity!! throws NullPointerException if this fragment is
            // not attached.
            activity!!.supportFragmentManager.beginTransaction()
                .replace(R.id.f_mainFragment, newFragment)
                .detach(trendyFragment)
                .commit()
        } else if (!detach) {
            activity!!.supportFragmentManager.beginTransaction()
                .replace(R.id.f_mainFragment, newFragment)
                .detach(trendyFragment)
                .commit()
        }

        // Update current fragment name
        lastUsedFragment = usedFragment
    }

    // Transition-like effect function
    private fun updateUi(currentFragment: String) {
        // Specify location where to find buttons and text view to change UI. The resources are individual for changing
        // background tinting and text
        val btTrendy = requireView().findViewById<Button>(R.id.bt_trendy)
        val btCategory = requireView().findViewById<Button>(R.id.bt_category)
        val btSaved = requireView().findViewById<Button>(R.id.bt_saved)
        val btProfile = requireView().findViewById<Button>(R.id.bt_profile)
        val btSearch = requireView().findViewById<Button>(R.id.bt_search)

        // setup context
        val context = activity!!.applicationContext

        // get colours needed
        val mainColour = ContextCompat.getColor(activity!!, R.color.c_mainColour)
        // Text colours are resolved as plain colour ints, while the button tints need
        // ColorStateList values.
        val colourAccent = ContextCompat.getColor(activity!!, R.color.c_mainColourAccent)
        // One grey ColorStateList is shared by the four unselected buttons in whichever branch
        // runs.
        val buttonColour = context.let { ContextCompat.getColorStateList(it, R.color.c_grey600) }

        // Each branch paints one button and its text with the main colour and resets the other
        // four to grey and accent, so a recognised tag leaves a single highlighted entry; for
        // example, sUserSaved tints bt_saved and tv_saved and greys bt_trendy, bt_category,
        // bt_profile and bt_search.
        if (currentFragment == sUserTrendy) {
            // individually modify buttons and text view colour according to what button was pressed
            btTrendy.backgroundTintList = context.let { ContextCompat.getColorStateList(it, R.color.c_mainColour) }
            // tv_ and rl_ names are synthetic view properties from the footer_menu import, looked
            // up in this fragment's view.
            tv_trendy.setTextColor(mainColour)
            btProfile.backgroundTintList = buttonColour
            btCategory.backgroundTintList = buttonColour
            btSaved.backgroundTintList = buttonColour
            btSearch.backgroundTintList = buttonColour
            tv_search.setTextColor(colourAccent)
            tv_profile.setTextColor(colourAccent)
            tv_category.setTextColor(colourAccent)
            tv_saved.setTextColor(colourAccent)

            // set the representative button to lose clicked effect (trendy)
            rl_trendy.isPressed = false
        } else if (currentFragment == sUserCategory) {
            // Category selected: only bt_category and tv_category get the main colour.
            btCategory.backgroundTintList = context.let { ContextCompat.getColorStateList(it, R.color.c_mainColour) }
            tv_category.setTextColor(mainColour)
            btProfile.backgroundTintList = buttonColour
            btTrendy.backgroundTintList = buttonColour
            btSaved.backgroundTintList = buttonColour
            btSearch.backgroundTintList = buttonColour
            tv_search.setTextColor(colourAccent)
            tv_profile.setTextColor(colourAccent)
            tv_trendy.setTextColor(colourAccent)
            tv_saved.setTextColor(colourAccent)

            // set the representative button to lose clicked effect (category)
            rl_category.isPressed = false
        } else if (currentFragment == sUserSaved) {
            // Saved selected: only bt_saved and tv_saved get the main colour.
            btSaved.backgroundTintList = context.let { ContextCompat.getColorStateList(it, R.color.c_mainColour) }
            tv_saved.setTextColor(mainColour)
            btProfile.backgroundTintList = buttonColour
            btTrendy.backgroundTintList = buttonColour
            btCategory.backgroundTintList = buttonColour
            btSearch.backgroundTintList = buttonColour
            tv_search.setTextColor(colourAccent)
            tv_profile.setTextColor(colourAccent)
            tv_trendy.setTextColor(colourAccent)
            tv_category.setTextColor(colourAccent)

            // set the representative button to lose clicked effect (saved)
            rl_saved.isPressed = false
        } else if (currentFragment == sUserProfile) {
            // Profile selected: only bt_profile and tv_profile get the main colour.
            btProfile.backgroundTintList = context.let { ContextCompat.getColorStateList(it, R.color.c_mainColour) }
            tv_profile.setTextColor(mainColour)
            btSaved.backgroundTintList = buttonColour
            btCategory.backgroundTintList = buttonColour
            btTrendy.backgroundTintList = buttonColour
            btSearch.backgroundTintList = buttonColour
            tv_search.setTextColor(colourAccent)
            tv_saved.setTextColor(colourAccent)
            tv_trendy.setTextColor(colourAccent)
            tv_category.setTextColor(colourAccent)

            // set the representative button to lose clicked effect (profile)
            rl_profile.isPressed = false
        } else if (currentFragment == sUserSearch) {
            // Search selected: only bt_search and tv_search get the main colour.
            btSearch.backgroundTintList = context.let { ContextCompat.getColorStateList(it, R.color.c_mainColour) }
            tv_search.setTextColor(mainColour)
            btSaved.backgroundTintList = buttonColour
            btCategory.backgroundTintList = buttonColour
            btTrendy.backgroundTintList = buttonColour
            btProfile.backgroundTintList = buttonColour
            tv_saved.setTextColor(colourAccent)
            tv_trendy.setTextColor(colourAccent)
            tv_category.setTextColor(colourAccent)
            tv_profile.setTextColor(colourAccent)

            // set the representative button to lose clicked effect (search)
            rl_search.isPressed = false
        }
    }
    // ------------------------------------------------------------------------------------------------------------------

    // Called on every menu click: updates the menu colours and shows the chosen fragment ---------------------------------
    private fun replaceFragment(
        newFragment: Fragment,
        fragmentClicked: String
    ) {
        // A trendy click writes lastUsedFragment itself instead of going through updateFragment.
        // It runs a transaction only when the last entry was one of the other four; when
        // lastUsedFragment is still empty or already trendy, only the colours change.
        if (fragmentClicked == sUserTrendy) {
            updateUi(sUserTrendy)

            // replace the shown fragment and re-attach the trendy fragment
            if (lastUsedFragment == sUserCategory) {
                // Example: after category was shown, lastUsedFragment is classCategory, so this
                // replaces the category fragment in f_mainFragment with trendyFragment and
                // attaches trendyFragment again after the detach done by updateFragment.
                this.activity!!.supportFragmentManager.beginTransaction().replace(R.id.f_mainFragment, newFragment)
                    .attach(trendyFragment)
                    .commit()
            } else if (lastUsedFragment == sUserProfile) {
                this.activity!!.supportFragmentManager.beginTransaction().replace(R.id.f_mainFragment, newFragment)
                    .attach(trendyFragment)
                    .commit()
            } else if (lastUsedFragment == sUserSaved) {
                this.activity!!.supportFragmentManager.beginTransaction().replace(R.id.f_mainFragment, newFragment)
                    .attach(trendyFragment)
                    .commit()
            } else if (lastUsedFragment == sUserSearch) {
                this.activity!!.supportFragmentManager.beginTransaction().replace(R.id.f_mainFragment, newFragment)
                    .attach(trendyFragment)
                    .commit()
            }

            // store the current-used fragment
            lastUsedFragment = sUserTrendy
        } else if (fragmentClicked == sUserCategory) {

            // firstTime only chooses the detach argument for updateFragment and is cleared on the
            // first category, profile, saved or search click; trendy clicks never read or change
            // it. Trace from the initial state: clicking category calls updateUi(classCategory)
            // and updateFragment(categoryFragment, classCategory, true), leaving lastUsedFragment
            // = classCategory and firstTime = false.
            if (firstTime) {
                updateUi(sUserCategory)
                updateFragment(newFragment, sUserCategory, true)
                firstTime = false
            } else {
                updateUi(sUserCategory)
                updateFragment(newFragment, sUserCategory, false)
            }
        } else if (fragmentClicked == sUserProfile) {

            // Same sequence as category with the profile tag; updateFragment records classProfile
            // as lastUsedFragment, so a later trendy click will run its transaction.
            if (firstTime) {
                updateUi(sUserProfile)
                updateFragment(newFragment, sUserProfile, true)
                firstTime = false
            } else {
                updateUi(sUserProfile)
                updateFragment(newFragment, sUserProfile, false)
            }
        } else if (fragmentClicked == sUserSaved) {

            // Same sequence with the saved tag; lastUsedFragment becomes classSaved.
            if (firstTime) {
                updateUi(sUserSaved)
                updateFragment(newFragment, sUserSaved, true)
                firstTime = false
            } else {
                updateUi(sUserSaved)
                updateFragment(newFragment, sUserSaved, false)
            }
        } else if (fragmentClicked == sUserSearch) {

            // Same sequence with the search tag; lastUsedFragment becomes classSearch.
            if (firstTime) {
                updateUi(sUserSearch)
                updateFragment(newFragment, sUserSearch, true)
                firstTime = false
            } else {
                updateUi(sUserSearch)
                updateFragment(newFragment, sUserSearch, false)
            }
        }
    }
    // --------------------------------------------------------------------------------------------------------------
}
