/*
 * Starts a stored animation on a button when the countdown finishes. onTick is empty, so only
 * millisInFuture decides how long the animation waits.
 */
package com.gallevex.thermomixandroid.fragments

import android.os.CountDownTimer
import android.view.animation.Animation
import android.widget.Button

internal class AnimationCountDownTimer(
    private val view: Button,
    private val currentAnimation: Animation,
    private val time: Long,
    millisInFuture: Long,
    interval: Long
) : CountDownTimer(millisInFuture, interval) {
    override fun onTick(millisUntilFinished: Long) {}

    override fun onFinish() { view.startAnimation(currentAnimation) }
}
