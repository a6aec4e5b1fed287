/*
 * Opens the add-category dialog on click and wires it to an AddCategoryDialogListener. That
 * listener keeps this object's fragment and animations, so accepting the dialog can update that
 * fragment.
 */
package com.gallevex.thermomixandroid.fragments

import android.view.View
import android.view.animation.Animation
import com.gallevex.thermomixandroid.dialog.category.AddCategoryDialog

internal class AddCategoryClickListener(
    val fragment: SavedFragment,
    val animClose: Animation,
    val animOpen: Animation
) : View.OnClickListener {

    override fun onClick(view: View?) {
        AddCategoryDialog.createDialog().apply {
            setListener(AddCategoryDialogListener(this@AddCategoryClickListener))
            // The dialog is shown with an empty tag on the activity's support fragment manager.
            show(fragment.thisActivity.supportFragmentManager, "")
        }
    }

}
