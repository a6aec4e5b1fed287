/*
 * When a category is accepted for deletion, it updates the fragment's options visibility with the
 * owner's animations, then removes the category with that id.
 */
package com.gallevex.thermomixandroid.fragments

import com.gallevex.thermomixandroid.dialog.category.DeleteCategoryDialog

internal class DeleteCategoryDialogListener(private val owner: DeleteCategoryClickListener) : DeleteCategoryDialog.DialogListener {
    override fun onAccept(id: String) {
        owner.fragment.checkOptionsVisibility(owner.animClose, owner.animOpen)
        owner.fragment.removeCategory(id)
    }
}
