/*
 * Holds one named, numbered group from the groups array that Profile lists, with its own list of
 * fields.
 */
package com.gallevex.thermomixandroid.model.od.profile

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class ProfileGroup(
    @SerializedName("name") var name: String?,
    @SerializedName("id") var id: Int?,
    @SerializedName("fields") var fields: ArrayList<ProfileGroupFields>?
) : Serializable
