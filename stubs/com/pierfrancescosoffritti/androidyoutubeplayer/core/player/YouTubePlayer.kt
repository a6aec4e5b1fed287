// Stand-in for android-youtube-player's YouTubePlayer (no registry serves that library here).
package com.pierfrancescosoffritti.androidyoutubeplayer.core.player

interface YouTubePlayer {
    fun cueVideo(videoId: String, startSeconds: Float)
}
