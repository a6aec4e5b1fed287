/*
 * Accept handler for an edit-category failure dialog; accepting does nothing.
 */
package com.gallevex.thermomixandroid.fragments

import com.gallevex.thermomixandroid.dialog.CustomDialog

internal class EditCategoryFailureDialogListener : CustomDialog.DialogListener {
    override fun onAccept() {}
}
