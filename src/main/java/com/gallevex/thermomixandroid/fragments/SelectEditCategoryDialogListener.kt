/*
 * Stores the chosen category id on the fragment, then starts a 300 ms EditCategoryTimer that opens
 * the edit dialog.
 */
package com.gallevex.thermomixandroid.fragments

import com.gallevex.thermomixandroid.dialog.category.SelectEditCategoryDialog

internal class SelectEditCategoryDialogListener(val owner: SelectEditCategoryClickListener) : SelectEditCategoryDialog.DialogListener {
    override fun onAccept(id: String) {
        // Must be set before the timer starts, because EditCategoryTimer and
        // EditCategoryDialogListener both read categoryToEdit.
        owner.fragment.categoryToEdit = id

        EditCategoryTimer(this, 300, 300).start()
    }
}
