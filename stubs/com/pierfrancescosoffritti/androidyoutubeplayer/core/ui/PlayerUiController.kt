// Stand-in for android-youtube-player's PlayerUiController (no registry serves that library here):
// the stand-in player has no controls to show or hide.
package com.pierfrancescosoffritti.androidyoutubeplayer.core.ui

class PlayerUiController {
    fun showFullscreenButton(show: Boolean): PlayerUiController = this
}
