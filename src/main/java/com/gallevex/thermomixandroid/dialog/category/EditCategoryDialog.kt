/*
 * Shows a dialog that prefills a category name field and a public/private checkbox pair from an
 * existing category. When the edit button is pressed, it hands the edited name and privacy to a
 * listener. currentPrivacy is the single source of truth for both checkboxes. Every click on a
 * checkbox or its label goes through setPrivacy, which stores the value and has checkPrivacy
 * redraw both boxes, so they behave like radio buttons. checkPrivacy looks up views through
 * requireView, so it can only run from onViewCreated onward.
 */
package com.gallevex.thermomixandroid.dialog.category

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
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.gallevex.thermomixandroid.R
import com.gallevex.thermomixandroid.common.LayoutUtils
import com.gallevex.thermomixandroid.model.bookmarks.category.BookmarkCategory

/**
 * Edits the name and privacy of currentCategory. The result goes to listener and is not saved
 * here. The fragment manager re-creates a shown dialog (after a rotation or a process restore)
 * with no category: its fields keep what they showed, and with the listener gone with the old
 * screen, confirm only closes it.
 */
class EditCategoryDialog(private val currentCategory: BookmarkCategory? = null) : DialogFragment() {

    private lateinit var inputMethodManager: InputMethodManager
    private lateinit var layoutUtils: LayoutUtils

    /**
     * 1 means public and 0 means private; the value stays public when the category carries no
     * privacy value.
     */
    private var currentPrivacy = 1
    private lateinit var preferences: SharedPreferences

    private var listener: DialogListener? = null

    fun setListener(listener: DialogListener) {
        this.listener = listener
    }

    companion object {
        fun createDialog(currentCategory: BookmarkCategory): EditCategoryDialog {
            return EditCategoryDialog(currentCategory)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_add_category, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // init
        requireContext().also { context ->
            preferences = context.getSharedPreferences("prefs", Context.MODE_PRIVATE)
        }
        layoutUtils = LayoutUtils()
        // Kept for LayoutUtils.hideKeyboard, which runs when the name field's Done action fires.
        inputMethodManager =
            requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // setup
        requireView().findViewById<Button>(R.id.btn_confirm).also {
            it.text = getString(R.string.global_edit)
        }
        requireView().findViewById<TextView>(R.id.tvTitle).also {
            it.text = getString(R.string.editCategoryDialogMainTitle)
        }
        requireView().findViewById<EditText>(R.id.etCatName).also {
            // A null category leaves the field empty. The name is passed on exactly as typed,
            // untrimmed and possibly blank.
            it.setText(currentCategory?.catName)
        }
        // The stored privacy is converted with toInt; a value other than 0 or 1 leaves both
        // checkboxes unchecked until the user picks one.
        currentCategory?.privacy?.also {
            currentPrivacy = it.toInt()
        }
        checkPrivacy()
        // close button
        requireView().findViewById<ImageView>(R.id.iv_close)
            .setOnClickListener {
                dismissAllowingStateLoss()
            }
        // ok (edit) button
        requireView().findViewById<Button>(R.id.btn_confirm)
            .setOnClickListener {
                // Reads the text at click time, so the listener gets the latest edit, paired with
                // the privacy from the last checkbox click, e.g. tapping tv_private sends 0.
                listener?.onAccept(requireView().findViewById<EditText>(R.id.etCatName).text.toString(), currentPrivacy)
                dismissAllowingStateLoss()
            }
        // name editText
        requireView().findViewById<EditText>(R.id.etCatName).also {
            // Hides the keyboard only for a Done action that arrives with a key event; returning
            // false leaves the input method's own handling of the action in place.
            it.setOnEditorActionListener { _, code, event ->
                if (event != null) {
                    if (code == EditorInfo.IME_ACTION_DONE) {
                        layoutUtils.hideKeyboard(
                            inputMethodManager,
                            requireView().findViewById(R.id.etCatName)
                        )
                    }
                }
                false
            }
        }
        // checkboxes & text
        requireView().findViewById<CheckBox>(R.id.cb_private)
            .setOnClickListener {
                // Routing through setPrivacy rechecks both boxes, so clicking a box that is
                // already checked keeps it checked instead of toggling it off.
                setPrivacy(0)
            }
        // The labels share the checkbox handlers, so tapping the text selects the same option as
        // tapping the box.
        requireView().findViewById<TextView>(R.id.tv_private)
            .setOnClickListener {
                setPrivacy(0)
            }
        requireView().findViewById<CheckBox>(R.id.cb_public)
            .setOnClickListener {
                setPrivacy(1)
            }
        requireView().findViewById<TextView>(R.id.tv_public)
            .setOnClickListener {
                setPrivacy(1)
            }
    }

    private fun setPrivacy(privacy: Int) {
        currentPrivacy = privacy
        checkPrivacy()
    }

    private fun checkPrivacy() {
        requireView().findViewById<CheckBox>(R.id.cb_public).also {
            // Exactly one box ends up checked when currentPrivacy is 0 or 1.
            it.isChecked = currentPrivacy == 1
        }
        requireView().findViewById<CheckBox>(R.id.cb_private).also {
            it.isChecked = currentPrivacy == 0
        }
    }

    /**
     * Receives the edited name and privacy (0 private, 1 public); saving them is up to the
     * implementer.
     */
    interface DialogListener {
        fun onAccept(name: String, privacy: Int)
    }

}
