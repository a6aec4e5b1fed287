/*
 * Second step of the edit flow, started by SelectEditCategoryDialogListener. When the countdown
 * ends, it looks up the category whose id equals the fragment's categoryToEdit and opens the edit
 * dialog for it.
 */
package com.gallevex.thermomixandroid.fragments

import android.os.CountDownTimer
import com.gallevex.thermomixandroid.dialog.category.EditCategoryDialog

// Opens the edit dialog for the selected category once the timer finishes
internal class EditCategoryTimer(val owner: SelectEditCategoryDialogListener, millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {
    override fun onTick(millisUntilFinished: Long) {}

    override fun onFinish() {
        with (owner.owner.fragment) {
            // If no category matches, cat is empty and cat[0] throws IndexOutOfBoundsException. If
            // several match, the first one is edited.
            val cat = bookmarkCategories.filter {
                it.id == categoryToEdit
            }

            EditCategoryDialog.createDialog(cat[0]).apply {
                setListener(EditCategoryDialogListener(this@EditCategoryTimer))
                show(thisActivity.supportFragmentManager, "")
            }
        }
    }
}
