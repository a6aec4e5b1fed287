/*
 * Lets a list report a clicked item's position to its implementer.
 */
package com.gallevex.thermomixandroid.interfaces

interface IRVClick {
    fun onPositionClicked(position: Int)
}
