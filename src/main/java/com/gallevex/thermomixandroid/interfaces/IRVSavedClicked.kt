package com.gallevex.thermomixandroid.interfaces

interface IRVSavedClicked {
    fun onPositionClicked(postId: Int)
    /**
     * Unlike onPositionClicked, this receives the favourite's own id, a String.
     */
    fun onFavouriteDeleteClicked(favouriteId: String)

}
