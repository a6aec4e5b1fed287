// Stand-in for SpinKit's SpinKitView (no registry serves SpinKit here): a plain ProgressBar that
// shows whatever Sprite the app sets as its indeterminate drawable.
package com.github.ybq.android.spinkit

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

class SpinKitView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ProgressBar(context, attrs, defStyleAttr)
