/*
 * Holds one field of a ProfileGroup: its name and numeric id, plus a nested value object.
 */
package com.gallevex.thermomixandroid.model.od.profile

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class ProfileGroupFields(
    @SerializedName("name") var name: String?,
    @SerializedName("id") var id: Int?,
    @SerializedName("value") var value: ProfileGroupFieldValue?
) : Serializable
