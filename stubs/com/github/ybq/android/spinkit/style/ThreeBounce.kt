// Stand-in for SpinKit's ThreeBounce (no registry serves SpinKit here): three dots in a row, drawn
// still.
package com.github.ybq.android.spinkit.style

import android.graphics.Canvas
import com.github.ybq.android.spinkit.sprite.Sprite

class ThreeBounce : Sprite() {

    override fun draw(canvas: Canvas) {
        val radius = minOf(bounds.width() / 6f, bounds.height() / 2f)
        for (i in 0..2) {
            canvas.drawCircle(bounds.left + radius * (2 * i + 1), bounds.exactCenterY(), radius, paint)
        }
    }
}
