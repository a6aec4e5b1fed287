/*
 * Reports item clicks and heart toggles, both identified by list position.
 */
package com.gallevex.thermomixandroid.interfaces

interface IRVTrendyClicked {
    fun onPositionClicked(position: Int)
    fun heartSelected(position: Int, isNewFavourite: Boolean)

}
