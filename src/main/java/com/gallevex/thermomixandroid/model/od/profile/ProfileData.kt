/*
 * Keeps one value in three forms from JSON: raw text, an unserialized list of strings and rendered
 * text.
 */
package com.gallevex.thermomixandroid.model.od.profile

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * It has the same shape as ProfileGroupFieldValue but is a separate type.
 */
data class ProfileData(
    @SerializedName("raw") var raw: String?,
    @SerializedName("unserialized") var unserialized: ArrayList<String>?,
    @SerializedName("rendered") var rendered: String?
) : Serializable
