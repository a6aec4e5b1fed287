/*
 * A text view that keeps the base click behaviour and can only be created from code.
 */
package com.gallevex.thermomixandroid.customview

import android.content.Context
import androidx.appcompat.widget.AppCompatTextView

/** Custom TextView */
class CustomTextView : AppCompatTextView {

    /**
     * With only a Context constructor, layout XML inflation, which needs the attribute-set
     * constructor, cannot build this view.
     */
    constructor(context: Context) : super(context)

    override fun performClick(): Boolean {
        return super.performClick()
    }

}
