/*
 * Final step of the edit flow. It reaches the original click listener through the timer and
 * select-dialog listener (owner.owner.owner), updates options visibility, then applies the new
 * name and privacy.
 */
package com.gallevex.thermomixandroid.fragments

import com.gallevex.thermomixandroid.dialog.category.EditCategoryDialog

internal class EditCategoryDialogListener(private val owner: EditCategoryTimer) :
    EditCategoryDialog.DialogListener {
    override fun onAccept(name: String, privacy: Int) {
        owner.owner.owner.fragment.checkOptionsVisibility(
            owner.owner.owner.animClose,
            owner.owner.owner.animOpen
        )
        // categoryToEdit was stored by SelectEditCategoryDialogListener before the timer opened
        // this dialog.
        owner.owner.owner.fragment.editCategory(
            owner.owner.owner.fragment.categoryToEdit,
            name,
            privacy
        )
    }
}
