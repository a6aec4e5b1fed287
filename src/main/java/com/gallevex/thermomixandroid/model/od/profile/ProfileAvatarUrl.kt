/*
 * Holds the two URL strings from the JSON keys full and thumb; either may be null.
 */
package com.gallevex.thermomixandroid.model.od.profile

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class ProfileAvatarUrl(
    @SerializedName("full") var full: String?,
    @SerializedName("thumb") var thumb: String?
) : Serializable
