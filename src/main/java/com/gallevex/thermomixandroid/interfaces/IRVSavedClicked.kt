package com.gallevex.thermomixandroid.interfaces

interface IRVSavedClicked {
    fun onPositionClicked(position: Int)
    /**
     * Unlike onPositionClicked, this receives a String, not an Int index.
     */
    fun onFavouriteDeleteClicked(position: String)

}
