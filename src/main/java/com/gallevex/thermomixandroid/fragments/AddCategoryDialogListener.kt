/*
 * When the add-category dialog is accepted, it first updates the fragment's options visibility
 * with the owner's animations, then adds a category with the given name and privacy.
 */
package com.gallevex.thermomixandroid.fragments

import com.gallevex.thermomixandroid.dialog.category.AddCategoryDialog

internal class AddCategoryDialogListener(private val owner: AddCategoryClickListener) :
    AddCategoryDialog.DialogListener {
    override fun onAccept(name: String, privacy: Int) {
        owner.fragment.checkOptionsVisibility(owner.animClose, owner.animOpen)
        owner.fragment.addCategory(name, privacy)
    }
}
