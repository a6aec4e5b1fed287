/*
 * Collects a new category name and a private-or-public choice, then hands both to the listener
 * when the user confirms. Two check boxes and their labels act like a radio pair: each click
 * stores the choice in currentPrivacy and checkPrivacy re-derives both boxes from that one value,
 * so exactly one is checked. Public is the starting choice, applied once when the view is created.
 * The keyboard is hidden on the Done action, and every button dismisses the dialog.
 */
package com.gallevex.thermomixandroid.dialog.category

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import androidx.fragment.app.DialogFragment
import com.gallevex.thermomixandroid.R
import com.gallevex.thermomixandroid.common.LayoutUtils
import kotlinx.android.synthetic.main.dialog_add_category.*

class AddCategoryDialog : DialogFragment() {

    private lateinit var layoutUtils: LayoutUtils
    private lateinit var preferences: SharedPreferences
    private lateinit var inputMethodManager: InputMethodManager

    private var currentPrivacy = 1 // 0 Private; 1 Public

    private var listener: DialogListener? = null

    fun setListener(listener: DialogListener) {
        this.listener = listener
    }

    interface DialogListener {
        fun onAccept(name: String, privacy: Int)
    }

    companion object {
        fun createDialog() =
            AddCategoryDialog()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)

        return dialog
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.dialog_add_category, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        preferences = context!!.getSharedPreferences("prefs", Context.MODE_PRIVATE)
        layoutUtils = LayoutUtils()
        inputMethodManager = context!!.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager

        // Syncs the boxes with the default before any click, so the public box starts checked
        // regardless of the layout's initial state.
        checkPrivacy()

        iv_close.setOnClickListener {
            dismissAllowingStateLoss()
        }

        btn_confirm.setOnClickListener {
            // The text goes out as typed, so an empty field sends an empty name.
            listener?.onAccept(etCatName.text.toString(), currentPrivacy)
            dismissAllowingStateLoss()
        }

        etCatName.setOnEditorActionListener { _, i, keyEvent ->
            if (keyEvent != null) {
                if (i == EditorInfo.IME_ACTION_DONE) {
                    layoutUtils.hideKeyboard(inputMethodManager, etCatName)
                }
            }
            false
        }

        cb_private.setOnClickListener {
            setPrivacy(0)
        }

        tv_private.setOnClickListener {
            setPrivacy(0)
        }

        cb_public.setOnClickListener {
            setPrivacy(1)
        }

        tv_public.setOnClickListener {
            setPrivacy(1)
        }
    }

    private fun setPrivacy(privacy: Int) {
        currentPrivacy = privacy
        checkPrivacy()
    }

    // Because a check box toggles itself before its click listener runs, clicking an already
    // checked public box first unchecks it, then setPrivacy(1) re-checks it here, so the choice
    // can't be cleared.
    private fun checkPrivacy() {
        cb_public.isChecked = currentPrivacy == 1
        cb_private.isChecked = currentPrivacy == 0
    }
}
