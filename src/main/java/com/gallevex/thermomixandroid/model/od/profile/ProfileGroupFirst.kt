/*
 * Like ProfileGroup, but without an id, and fields holds one ProfileGroupFields, so Gson expects a
 * JSON object there, not an array.
 */
package com.gallevex.thermomixandroid.model.od.profile

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class ProfileGroupFirst(
    @SerializedName("name") var name: String?,
    @SerializedName("fields") var fields: ProfileGroupFields?
) : Serializable
