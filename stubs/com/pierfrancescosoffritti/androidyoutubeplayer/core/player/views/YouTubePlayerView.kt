// Stand-in for android-youtube-player's YouTubePlayerView (no registry serves that library and no
// video player runs here): the view is its own player, ready at once, and keeps the id of the video
// it was cued with.
package com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.ui.PlayerUiController

class YouTubePlayerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs), YouTubePlayer {

    private val playerUiController = PlayerUiController()

    var videoId: String? = null
        private set

    fun getPlayerUiController(): PlayerUiController = playerUiController

    fun addYouTubePlayerListener(listener: AbstractYouTubePlayerListener): Boolean {
        listener.onReady(this)
        return true
    }

    override fun cueVideo(videoId: String, startSeconds: Float) {
        this.videoId = videoId
    }

    fun release() {}
}
