/*
 * Holds the JSON object under a field's value key in raw, unserialized-list and rendered forms,
 * any of them null.
 */
package com.gallevex.thermomixandroid.model.od.profile

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class ProfileGroupFieldValue(
    @SerializedName("raw") var raw: String?,
    @SerializedName("unserialized") var unserialized: ArrayList<String>?,
    @SerializedName("rendered") var rendered: String?
) : Serializable
