/*
 * Lets the user pick one stored bookmark category and reports its id to a listener. When the view
 * is created, categories are read from the "prefs" SharedPreferences through LayoutUtils, and
 * their names fill a spinner in the same order as userCategories. Confirm turns the spinner
 * position back into a category and calls DialogListener.onAccept. When nothing is stored, the
 * dialog shows a no-data title, fills the spinner with a disabled placeholder, and confirm only
 * dismisses. Call setListener before the user confirms, or the choice is dropped.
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

class SelectEditCategoryDialog() : DialogFragment() {
    private lateinit var preferences: SharedPreferences
    private lateinit var layoutUtils: LayoutUtils
    /**
     * Assigned only when categories exist, and read only when the spinner is enabled, which
     * happens only in that same case.
     */
    private lateinit var userCategories: ArrayList<BookmarkCategory>

    /**
     * Stays null until setListener runs; while it is null, confirm dismisses without a callback.
     */
    private var listener: DialogListener? = null

    fun setListener(listener: DialogListener) {
        this.listener = listener
    }

    interface DialogListener {
        fun onAccept(id: String)
    }
    companion object {
        fun createDialog(): SelectEditCategoryDialog { return SelectEditCategoryDialog() }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Runs in onCreateDialog, before onCreateView's content is attached, which requestFeature
        // requires.
        dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onStart() {
        super.onStart()
        // Applied in onStart, once the dialog has a window, so it spans the full width and wraps
        // its height.
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.dialog_favourite, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        preferences = requireContext().getSharedPreferences("prefs", Context.MODE_PRIVATE)
        layoutUtils = LayoutUtils()
        requireView().findViewById<Button>(R.id.btn_addCategory).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.iv_close).setOnClickListener { dismissAllowingStateLoss() }
        requireView().findViewById<Button>(R.id.btn_confirm).setOnClickListener {
            // A disabled spinner means there are no categories to pick from
            if (!requireView().findViewById<Spinner>(R.id.spinner).isEnabled) { dismissAllowingStateLoss() }
            else {
                // ArrayAdapter uses the position as the item id, so selecting the third name gives
                // 2, which indexes the matching entry of userCategories.
                val selectedCategory = userCategories[requireView().findViewById<Spinner>(R.id.spinner).selectedItemId.toInt()]
                listener?.onAccept(selectedCategory.id!!)
                dismissAllowingStateLoss()
            }
        }

        val categoryNames = ArrayList<String>()
        val storedCategories = layoutUtils.getBookmarkCategories(preferences)
        // A null result and an empty list are handled the same way.
        if (storedCategories == null || storedCategories.size == 0) {
            requireView().findViewById<TextView>(R.id.tvTitle).text = getString(R.string.deleteCategoryDialogTitleNoData)
            requireView().findViewById<Button>(R.id.btn_confirm).text = getString(R.string.global_ok)
            requireView().findViewById<Spinner>(R.id.spinner).adapter = ArrayAdapter<String>(requireContext(),
                android.R.layout.simple_spinner_dropdown_item,
                arrayListOf("--")
            )
            // Disabling the spinner is also the flag that the confirm handler checks.
            requireView().findViewById<Spinner>(R.id.spinner).isEnabled = false
        }
        else {
            requireView().findViewById<TextView>(R.id.tvTitle).text = getString(R.string.editCategoryDialogTitle)
            requireView().findViewById<Button>(R.id.btn_confirm).text = getString(R.string.global_edit)
            userCategories = storedCategories
            // Names are added in list order, which keeps spinner positions aligned with
            // userCategories indices.
            userCategories.forEach { categoryNames.add(it.catName!!) }
            requireView().findViewById<Spinner>(R.id.spinner).adapter = ArrayAdapter<String>(requireContext(),
                android.R.layout.simple_spinner_dropdown_item,
                categoryNames
            )
        }
    }
}
