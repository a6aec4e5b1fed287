/*
 * Shows a dialog where the user picks one of their saved bookmark categories to delete, and passes
 * that category's id to a listener; nothing is deleted here. onViewCreated reads the category list
 * from the "prefs" shared preferences through LayoutUtils. It fills a spinner with the category
 * names in list order, so spinner position N maps to userCategories[N]. When the list is null or
 * empty, the spinner is disabled and shows a single "--" entry, and confirm only closes the
 * dialog. If no listener was set through setListener before confirm, the choice is dropped.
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
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.gallevex.thermomixandroid.R
import com.gallevex.thermomixandroid.common.LayoutUtils
import com.gallevex.thermomixandroid.model.bookmarks.category.BookmarkCategory

class DeleteCategoryDialog : DialogFragment() {

    private lateinit var layoutUtils: LayoutUtils
    private lateinit var preferences: SharedPreferences
    /**
     * Assigned only in the non-empty branch of onViewCreated. The confirm handler reads it only
     * when the spinner is enabled, and the spinner stays enabled only in that branch, so this
     * lateinit is never read while unset.
     */
    private lateinit var userCategories: ArrayList<BookmarkCategory>

    private var listener: DialogListener? = null

    fun setListener(listener: DialogListener) {
        this.listener = listener
    }

    companion object {
        fun createDialog(): DeleteCategoryDialog {
            return DeleteCategoryDialog()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Removes the platform title bar because the layout supplies its own tvTitle;
        // requestFeature has to run here, before the dialog's content is set.
        dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onStart() {
        super.onStart()
        // Stretches the window to the full screen width once it is shown, since a default dialog
        // window only wraps its content.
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
        return inflater.inflate(R.layout.dialog_favourite, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // init
        requireContext().also { context ->
            preferences = context.getSharedPreferences("prefs", Context.MODE_PRIVATE)
        }
        layoutUtils = LayoutUtils()
        // hide add category button
        requireView().findViewById<Button>(R.id.btn_addCategory).visibility = View.GONE
        // close button
        requireView().findViewById<ImageView>(R.id.iv_close)
            .setOnClickListener {
                dismissAllowingStateLoss()
            }
        // confirm button
        requireView().findViewById<Button>(R.id.btn_confirm)
            .setOnClickListener {
                // A disabled spinner marks the no-categories state, so there is nothing to report
                // and the button acts as a plain OK.
                requireView().findViewById<Spinner>(R.id.spinner).also { spinner ->
                    if (!spinner.isEnabled) {
                        dismissAllowingStateLoss()
                    } else {
                        // ArrayAdapter item ids equal positions, so selectedItemId is the index
                        // into userCategories: picking the third name gives id 2 and
                        // userCategories[2]. The id is force-unwrapped, so a category without one
                        // throws here.
                        userCategories[(spinner.selectedItemId.toInt())].also { category ->
                            listener?.onAccept(category.id!!)
                        }
                        dismissAllowingStateLoss()
                    }
                }
            }
        // user categories
        layoutUtils.getBookmarkCategories(preferences)?.also { userCategories ->
            if (userCategories.size == 0) {
                requireView().findViewById<TextView>(R.id.tvTitle).also {
                    it.text = getString(R.string.deleteCategoryDialogTitleNoData)
                }
                requireView().findViewById<Button>(R.id.btn_confirm).also {
                    it.text = getString(R.string.global_ok)
                }
                requireView().findViewById<Spinner>(R.id.spinner).also {
                    it.adapter = ArrayAdapter(
                        requireContext(),
                        android.R.layout.simple_spinner_dropdown_item,
                        arrayListOf("--")
                    )
                    it.isEnabled = false
                }
            } else {
                requireView().findViewById<TextView>(R.id.tvTitle).also {
                    it.text = getString(R.string.deleteCategoryDialogTitle)
                }
                requireView().findViewById<Button>(R.id.btn_confirm).also {
                    it.text = getString(R.string.global_delete)
                }
                // Kept so the confirm handler can map the spinner position back to the full
                // category object.
                this.userCategories = userCategories
                requireView().findViewById<Spinner>(R.id.spinner).also {
                    // Names are added in list order, which keeps adapter positions aligned with
                    // userCategories; a null catName throws while the list is built.
                    it.adapter = ArrayAdapter(
                        requireContext(),
                        android.R.layout.simple_spinner_dropdown_item,
                        ArrayList<String>().also { categoryNames ->
                            userCategories.forEach { userCategory ->
                                categoryNames.add(userCategory.catName!!)
                            }
                        }
                    )
                }
            }
        } ?: {
            // Reached only when getBookmarkCategories returns null: the lambda after ?: is built
            // and invoked at once, repeating the empty-list setup.
            requireView().findViewById<TextView>(R.id.tvTitle).also {
                it.text = getString(R.string.deleteCategoryDialogTitleNoData)
            }
            requireView().findViewById<Button>(R.id.btn_confirm).also {
                it.text = getString(R.string.global_ok)
            }
            requireView().findViewById<Spinner>(R.id.spinner).also {
                it.adapter = ArrayAdapter(
                    requireContext(),
                    android.R.layout.simple_spinner_dropdown_item,
                    arrayListOf("--")
                )
                it.isEnabled = false
            }
        }.invoke()
    }

    /**
     * Implemented by the host, which performs the deletion using the category id it receives.
     */
    interface DialogListener {
        fun onAccept(id: String)
    }

}
