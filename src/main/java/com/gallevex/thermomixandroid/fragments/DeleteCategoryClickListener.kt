/*
 * Opens the delete-category dialog on click and attaches a DeleteCategoryDialogListener. That
 * listener reaches this object's fragment and open/close animations when a category is chosen.
 */
package com.gallevex.thermomixandroid.fragments

import android.view.View
import android.view.animation.Animation
import com.gallevex.thermomixandroid.dialog.category.DeleteCategoryDialog

internal class DeleteCategoryClickListener(
    val fragment: SavedFragment,
    val animClose: Animation,
    val animOpen: Animation
) : View.OnClickListener {
    override fun onClick(view: View?) {
        DeleteCategoryDialog.createDialog().apply {
            setListener(DeleteCategoryDialogListener(this@DeleteCategoryClickListener))
            // The dialog is shown with an empty tag on the activity's support fragment manager.
            show(fragment.thisActivity.supportFragmentManager, "")
        }
    }
}
