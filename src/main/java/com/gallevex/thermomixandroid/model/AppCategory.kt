/*
 * Serializable value holding a category's id, name, image string and app section.
 */
package com.gallevex.thermomixandroid.model

import com.gallevex.thermomixandroid.common.Constants

import java.io.Serializable

data class AppCategory (
        var id:Int,
        var name:String,
        var image:String,
        var section: Constants.SECTION
) : Serializable
