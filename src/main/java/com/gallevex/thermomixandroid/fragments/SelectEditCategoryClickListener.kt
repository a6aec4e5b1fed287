/*
 * First step of the edit flow: on click it opens the dialog for choosing a category. It hands
 * SelectEditCategoryDialogListener this object, whose fragment and animations the later edit steps
 * reach through owner chains.
 */
package com.gallevex.thermomixandroid.fragments

import android.view.View
import android.view.animation.Animation
import com.gallevex.thermomixandroid.dialog.category.SelectEditCategoryDialog

internal class SelectEditCategoryClickListener(
    val fragment: SavedFragment,
    val animClose: Animation,
    val animOpen: Animation
) : View.OnClickListener {
    override fun onClick(view: View?) {
        SelectEditCategoryDialog.createDialog().apply {
            setListener(SelectEditCategoryDialogListener(this@SelectEditCategoryClickListener))
            show(fragment.thisActivity.supportFragmentManager, "")
        }
    }
}
