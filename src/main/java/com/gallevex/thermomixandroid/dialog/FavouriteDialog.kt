/*
 * Lets the user pick one of their saved bookmark categories and reports its id, or asks the host
 * to start adding a new category. onViewCreated reads the category list from the "prefs"
 * SharedPreferences through LayoutUtils and fills a spinner with the names in list order, keeping
 * the list in userCategories so a spinner position maps back to a category. When the list is null
 * or empty, the spinner is disabled and shows a single "--" entry, and confirm only dismisses.
 * Callbacks go through the listener set with setListener, and each button dismisses the dialog
 * after its callback.
 */
package com.gallevex.thermomixandroid.dialog

import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import androidx.fragment.app.DialogFragment
import com.gallevex.thermomixandroid.R
import com.gallevex.thermomixandroid.common.LayoutUtils
import com.gallevex.thermomixandroid.model.bookmarks.category.BookmarkCategory
import kotlinx.android.synthetic.main.dialog_favourite.*

class FavouriteDialog : DialogFragment() {

    private lateinit var preferences: SharedPreferences
    private lateinit var layoutUtils: LayoutUtils
    // Assigned only when at least one category exists; the confirm handler reads it only while the
    // spinner is enabled, so the empty and null cases never touch it uninitialized.
    private lateinit var userCategories: ArrayList<BookmarkCategory>

    // Optional: with no listener set, the buttons still dismiss but nothing is reported.
    private var listener: DialogListener? = null

    fun setListener(listener: DialogListener) {
        this.listener = listener
    }

    interface DialogListener {
        fun onAccept(id: String)
        fun addCategory()
    }

    companion object {
        fun createDialog() =
            FavouriteDialog()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Called here because a window feature has to be requested before the dialog's content is
        // set.
        dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onStart() {
        super.onStart()
        // Sized in onStart, once the dialog window exists, to span the full width with height
        // fitting the content.
        dialog?.window?.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.dialog_favourite, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Requires the fragment to be attached; the non-null assertion throws otherwise.
        preferences = context!!.getSharedPreferences("prefs", Context.MODE_PRIVATE)
        layoutUtils = LayoutUtils()

        iv_close.setOnClickListener {
            dismissAllowingStateLoss()
        }

        btn_confirm.setOnClickListener {
            if (spinner.isEnabled) {
                // ArrayAdapter uses the position as the item id, so picking the third name gives
                // id 2 and selects userCategories[2], which lines up because the names were added
                // in list order.
                val category = userCategories[spinner.selectedItemId.toInt()]
                listener?.onAccept(category.id!!)
                dismissAllowingStateLoss()
            } else {
                dismissAllowingStateLoss()
            }
        }

        btn_addCategory.setOnClickListener {
            listener?.addCategory()
            dismissAllowingStateLoss()
        }

        val bookmarkCategories = layoutUtils.getBookmarkCategories(preferences)

        if (bookmarkCategories != null) {

            // An empty list gets the same disabled, placeholder state as a null one below.
            if (bookmarkCategories.size == 0) {

                tvTitle.text = getString(R.string.favouriteDialog_error_noCategory)
                btn_confirm.text = getString(R.string.global_ok)

                spinner.adapter =
                    ArrayAdapter(context!!, android.R.layout.simple_spinner_dropdown_item, arrayListOf("--"))
                spinner.isEnabled = false

            } else {

                tvTitle.text = getString(R.string.favouriteDialog_title)
                btn_confirm.text = getString(R.string.global_add)

                userCategories = bookmarkCategories

                val categoryNames = ArrayList<String>()
                for (category in bookmarkCategories) {
                    // Asserts every stored category has a name; a null name throws here while the
                    // view is built.
                    categoryNames.add(category.catName!!)
                }

                spinner.adapter =
                    ArrayAdapter(context!!, android.R.layout.simple_spinner_dropdown_item, categoryNames)
            }

        } else {

            tvTitle.text = getString(R.string.favouriteDialog_error_noCategory)
            btn_confirm.text = getString(R.string.global_ok)

            spinner.adapter =
                ArrayAdapter(context!!, android.R.layout.simple_spinner_dropdown_item, arrayListOf("--"))
            spinner.isEnabled = false
        }
    }
}
