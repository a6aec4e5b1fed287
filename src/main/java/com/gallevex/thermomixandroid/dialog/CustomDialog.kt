package com.gallevex.thermomixandroid.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.gallevex.thermomixandroid.R

/**
 * The dialogType chosen at construction decides the image, title, subtitle and confirm label set
 * in onViewCreated. The fragment manager re-creates a shown dialog (after a rotation or a process
 * restore) with no arguments; it then takes its type back from the saved state, while the
 * listener, which belongs to the screen that was destroyed, is gone.
 */
class CustomDialog(
    private var dialogType: DialogType? = null
) : DialogFragment() {

    /**
     * The confirm button calls this before the dialog dismisses itself.
     */
    interface DialogListener {
        /** This funct will be called by the confirm button */
        fun onAccept()
    }

    /**
     * Set through setListener after createDialog and before show. If it stays null, confirm only
     * closes the dialog.
     */
    private var listener: DialogListener? = null

    fun setListener(listener: DialogListener) {
        this.listener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        savedInstanceState?.getSerializable("dialogType")?.let { dialogType = it as DialogType }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable("dialogType", dialogType)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The title feature has to be requested here, before the fragment's view becomes the
        // dialog content. Otherwise requestFeature throws.
        val dialog = super.onCreateDialog(savedInstanceState)

        // Remove default title bar
        dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)

        return dialog
    }

    override fun onStart() {
        // super.onStart() shows the dialog, so the window exists before it is resized. The safe
        // calls skip resizing when there is no dialog or window.
        super.onStart()

        // Full width, height wrapping the content
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because DialogFragment places the returned view into the dialog
        // itself.
        return inflater.inflate(R.layout.dialog_custom, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Both buttons close with dismissAllowingStateLoss, so a tap after the host has saved its
        // state does not throw.
        super.onViewCreated(view, savedInstanceState)

        // Setup close button
        requireView().findViewById<ImageView>(R.id.iv_close).setOnClickListener {
            dismissAllowingStateLoss()
        }

        // Setup confirm button
        requireView().findViewById<Button>(R.id.btn_confirm).setOnClickListener {
            // The listener runs first, while the dialog is still attached. Moving dismiss ahead of
            // it would run onAccept after removal.
            listener?.onAccept()
            dismissAllowingStateLoss()
        }

        // Setup dialog by type
        when (dialogType) {
            // Each DialogType has its own branch. A type that reaches the else arm keeps the
            // layout's default image and texts.
            DialogType.COMMON_ERROR ->
                setUpForCommonError()
            DialogType.LOGIN_FAILED ->
                setUpForLoginFailed()
            DialogType.PROFILE_DATA_ERROR ->
                setUpForProfileDataError()
            DialogType.SIGN_SUCCESS ->
                setUpForSignSuccess()
            DialogType.SIGN_ERROR ->
                setUpForSignError()
            DialogType.SIGNUP_USERNAME_ERROR ->
                setUpForSignUpUsernameError()
            DialogType.ADD_FAVOURITE_ERROR ->
                setUpForAddFavouriteError()
            DialogType.DELETE_FAVOURITE_ERROR ->
                setUpForDeleteFavouriteError()
            DialogType.ADD_CATEGORY_ERROR ->
                setUpForAddCategoryError()
            DialogType.DELETE_CATEGORY_ERROR ->
                setUpForDeleteCategoryError()
            DialogType.ADD_CATEGORY_SUCCESS ->
                setUpForAddCategorySuccess()
            DialogType.EDIT_CATEGORY_ERROR ->
                setUpForEditCategoryError()
            DialogType.SEARCH_POST_ERROR ->
                setUpForSearchPostError()
            DialogType.EXIT_APP ->
                setUpForExitApp()
            else -> {}
        }

    }

    /**
     * If COMMON_ERROR dialogType, then will setUp the design accordingly.
     */
    private fun setUpForCommonError() {
        // Unlike every other type, COMMON_ERROR leaves the image untouched, so the layout's
        // default image stays visible.
        requireView().findViewById<TextView>(R.id.tvTitle).apply {
            text = getString(R.string.dialogCommonErrorTv)
        }

        requireView().findViewById<TextView>(R.id.tvSubtitle).apply {
            text = getString(R.string.dialogCommonErrorSubTv)
        }

        requireView().findViewById<Button>(R.id.btn_confirm).apply {
            text = getString(R.string.global_ok)
        }
    }

    /**
     * If LOGIN_FAILED dialogType, then will setUp the design accordingly.
     */
    private fun setUpForLoginFailed() {
        // Set up image
        requireView().findViewById<ImageView>(R.id.iv).apply {
            // GONE also removes the image's space, so the title moves up. The other error types do
            // the same.
            visibility = View.GONE
        }

        // Set up title and subtitle
        requireView().findViewById<TextView>(R.id.tvTitle).apply {
            text = getString(R.string.dialogLoginErrorTv)
        }
        requireView().findViewById<TextView>(R.id.tvSubtitle).apply {
            text = getString(R.string.dialogLoginErrorSubTv)
        }

        // Set up button
        requireView().findViewById<Button>(R.id.btn_confirm).apply {
            text = getString(R.string.global_ok)
        }
    }

    /**
     * If PROFILE_DATA_ERROR dialogType, then will setUp the design accordingly.
     */
    private fun setUpForProfileDataError() {
        // Set up image
        requireView().findViewById<ImageView>(R.id.iv).apply {
            visibility = View.GONE
        }

        // Set up title and subtitle
        requireView().findViewById<TextView>(R.id.tvTitle).apply {
            // This reuses the login error title. Only the subtitle tells it apart from
            // LOGIN_FAILED.
            text = getString(R.string.dialogLoginErrorTv)
        }
        requireView().findViewById<TextView>(R.id.tvSubtitle).apply {
            text = getString(R.string.dialogProfileDataError)
        }

        // Set up button
        requireView().findViewById<Button>(R.id.btn_confirm).apply {
            text = getString(R.string.global_ok)
        }
    }

    /**
     * If SIGN_SUCCESS dialogType, then will setUp the design accordingly.
     */
    private fun setUpForSignSuccess() {
        // Set up image
        requireView().findViewById<ImageView>(R.id.iv).apply {
            // context!! holds here because this runs from onViewCreated while the fragment is
            // attached. The check drawable is tinted green through the color filter.
            setImageDrawable(ContextCompat.getDrawable(this@CustomDialog.context!!, R.drawable.ic_check))
            setColorFilter(ContextCompat.getColor(this@CustomDialog.context!!, R.color.c_green))
        }

        // Set up title and subtitle
        requireView().findViewById<TextView>(R.id.tvTitle).apply {
            text = getString(R.string.global_great)
        }
        requireView().findViewById<TextView>(R.id.tvSubtitle).apply {
            text = getString(R.string.signUp_success)
        }

        // Set up button
        requireView().findViewById<Button>(R.id.btn_confirm).apply {
            text = getString(R.string.global_ok)
        }
    }

    /**
     * If SIGN_ERROR dialogType, then will setUp the design accordingly.
     */
    private fun setUpForSignError() {
        // Set up image
        requireView().findViewById<ImageView>(R.id.iv).apply {
            visibility = View.GONE
        }

        // Set up title and subtitle
        requireView().findViewById<TextView>(R.id.tvTitle).apply {
            text = getString(R.string.dialogCommonErrorTv)
        }
        requireView().findViewById<TextView>(R.id.tvSubtitle).apply {
            text = getString(R.string.signUp_error)
        }

        // Set up button
        requireView().findViewById<Button>(R.id.btn_confirm).apply {
            text = getString(R.string.global_ok)
        }
    }

    /**
     * If SIGNUP_USERNAME_ERROR dialogType, then will setUp the design accordingly.
     */
    private fun setUpForSignUpUsernameError() {
        // Set up image
        requireView().findViewById<ImageView>(R.id.iv).apply {
            visibility = View.GONE
        }

        // Set up title and subtitle
        requireView().findViewById<TextView>(R.id.tvTitle).apply {
            text = getString(R.string.dialogCommonErrorTv)
        }
        requireView().findViewById<TextView>(R.id.tvSubtitle).apply {
            text = getString(R.string.signUp_userNameError)
        }

        // Set up button
        requireView().findViewById<Button>(R.id.btn_confirm).apply {
            text = getString(R.string.global_ok)
        }
    }

    /**
     * If ADD_FAVOURITE_ERROR dialogType, then will setUp the design accordingly.
     */
    private fun setUpForAddFavouriteError() {
        // Set up image
        requireView().findViewById<ImageView>(R.id.iv).apply {
            visibility = View.GONE
        }

        // Set up title and subtitle
        requireView().findViewById<TextView>(R.id.tvTitle).apply {
            text = getString(R.string.dialogCommonErrorTv)
        }
        requireView().findViewById<TextView>(R.id.tvSubtitle).apply {
            text = getString(R.string.dialogFavouriteError)
        }

        // Set up button
        requireView().findViewById<Button>(R.id.btn_confirm).apply {
            text = getString(R.string.global_ok)
        }
    }

    /**
     * If DELETE_FAVOURITE_ERROR dialogType, then will setUp the design accordingly.
     */
    private fun setUpForDeleteFavouriteError() {
        // Set up image
        requireView().findViewById<ImageView>(R.id.iv).apply {
            visibility = View.GONE
        }

        // Set up title and subtitle
        requireView().findViewById<TextView>(R.id.tvTitle).apply {
            text = getString(R.string.dialogCommonErrorTv)
        }
        requireView().findViewById<TextView>(R.id.tvSubtitle).apply {
            text = getString(R.string.dialogDeleteFavouriteError)
        }

        // Set up button
        requireView().findViewById<Button>(R.id.btn_confirm).apply {
            text = getString(R.string.global_ok)
        }
    }

    /**
     * If ADD_CATEGORY_ERROR dialogType, then will setUp the design accordingly.
     */
    private fun setUpForAddCategoryError() {
        // Set up image
        requireView().findViewById<ImageView>(R.id.iv).apply {
            visibility = View.GONE
        }

        // Set up title and subtitle
        requireView().findViewById<TextView>(R.id.tvTitle).apply {
            text = getString(R.string.dialogCommonErrorTv)
        }
        requireView().findViewById<TextView>(R.id.tvSubtitle).apply {
            text = getString(R.string.dialogAddCategoryError)
        }

        // Set up button
        requireView().findViewById<Button>(R.id.btn_confirm).apply {
            text = getString(R.string.global_ok)
        }
    }

    /**
     * If DELETE_CATEGORY_ERROR dialogType, then will setUp the design accordingly.
     */
    private fun setUpForDeleteCategoryError() {
        // Set up image
        requireView().findViewById<ImageView>(R.id.iv).apply {
            visibility = View.GONE
        }

        // Set up title and subtitle
        requireView().findViewById<TextView>(R.id.tvTitle).apply {
            text = getString(R.string.dialogCommonErrorTv)
        }
        requireView().findViewById<TextView>(R.id.tvSubtitle).apply {
            text = getString(R.string.dialogDeleteCategoryError)
        }

        // Set up button
        requireView().findViewById<Button>(R.id.btn_confirm).apply {
            text = getString(R.string.global_ok)
        }
    }

    /**
     * If EDIT_CATEGORY_ERROR dialogType, then will setUp the design accordingly.
     */
    private fun setUpForEditCategoryError() {
        // Set up image
        requireView().findViewById<ImageView>(R.id.iv).apply {
            visibility = View.GONE
        }

        // Set up title and subtitle
        requireView().findViewById<TextView>(R.id.tvTitle).apply {
            text = getString(R.string.dialogCommonErrorTv)
        }
        requireView().findViewById<TextView>(R.id.tvSubtitle).apply {
            text = getString(R.string.dialogEditCategoryFail)
        }

        // Set up button
        requireView().findViewById<Button>(R.id.btn_confirm).apply {
            text = getString(R.string.global_ok)
        }
    }

    /**
     * If ADD_CATEGORY_SUCCESS dialogType, then will setUp the design accordingly.
     */
    private fun setUpForAddCategorySuccess() {
        // Set up image
        requireView().findViewById<ImageView>(R.id.iv).apply {
            // Same image and title as SIGN_SUCCESS. Only the subtitle differs.
            setImageDrawable(ContextCompat.getDrawable(this@CustomDialog.context!!, R.drawable.ic_check))
            setColorFilter(ContextCompat.getColor(this@CustomDialog.context!!, R.color.c_green))
        }

        // Set up title and subtitle
        requireView().findViewById<TextView>(R.id.tvTitle).apply {
            text = getString(R.string.global_great)
        }
        requireView().findViewById<TextView>(R.id.tvSubtitle).apply {
            text = getString(R.string.dialogCategorySuccess)
        }

        // Set up button
        requireView().findViewById<Button>(R.id.btn_confirm).apply {
            text = getString(R.string.global_ok)
        }
    }

    /**
     * If SEARCH_POST_ERROR dialogType, then will setUp the design accordingly.
     */
    private fun setUpForSearchPostError() {
        // Set up image
        requireView().findViewById<ImageView>(R.id.iv).apply {
            visibility = View.GONE
        }

        // Set up title and subtitle
        requireView().findViewById<TextView>(R.id.tvTitle).apply {
            text = getString(R.string.dialogCommonErrorTv)
        }
        requireView().findViewById<TextView>(R.id.tvSubtitle).apply {
            text = getString(R.string.dialogSearchPostError)
        }

        // Set up button
        requireView().findViewById<Button>(R.id.btn_confirm).apply {
            text = getString(R.string.global_ok)
        }
    }

    /**
     * If EXIT_APP dialogType, then will setUp the design accordingly.
     */
    private fun setUpForExitApp() {
        // Set up image
        requireView().findViewById<ImageView>(R.id.iv).apply {
            visibility = View.GONE
        }

        // Set up title and subtitle
        requireView().findViewById<TextView>(R.id.tvTitle).apply {
            text = getString(R.string.global_danger)
        }
        requireView().findViewById<TextView>(R.id.tvSubtitle).apply {
            text = getString(R.string.dialogExitApp)
        }

        // Set up button
        requireView().findViewById<Button>(R.id.btn_confirm).apply {
            // The button only relabels. Leaving the app happens only if the caller's onAccept does
            // it, since the dialog itself just dismisses.
            text = getString(R.string.global_exit)
        }
    }

    /**
     * Adding a value needs a matching branch in onViewCreated. Without one, the dialog shows the
     * layout's defaults.
     */
    enum class DialogType {
        COMMON_ERROR,

        LOGIN_FAILED,

        PROFILE_DATA_ERROR,

        SIGN_SUCCESS,

        SIGN_ERROR,

        SIGNUP_USERNAME_ERROR,

        ADD_FAVOURITE_ERROR,

        DELETE_FAVOURITE_ERROR,

        ADD_CATEGORY_ERROR,

        DELETE_CATEGORY_ERROR,

        ADD_CATEGORY_SUCCESS,

        EDIT_CATEGORY_ERROR,

        SEARCH_POST_ERROR,

        EXIT_APP,
    }

    companion object {
        /**
         * TO USE DIALOG:
         * CustomDialog.createDialog(dialogType).apply {
         *      setListener(object : CustomDialog.DialogListener {
         *          override fun onAccept() {
         *              // Handle acceptance here
         *          }
         *      })
         * }.show(parentFragmentManager, tag)
         */

        fun createDialog(
            dialogType: DialogType
        ): CustomDialog {
            // This returns a new instance with no listener, so the caller sets listener on the
            // result before showing it.
            return CustomDialog(dialogType)
        }
    }

}
