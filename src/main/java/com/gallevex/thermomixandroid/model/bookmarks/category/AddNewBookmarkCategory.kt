/*
 * Pairs a category name with an integer privacy value, which Gson maps to the JSON keys cat_name
 * and privacy.
 */
package com.gallevex.thermomixandroid.model.bookmarks.category

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class AddNewBookmarkCategory(
    @SerializedName("cat_name")
    var name: String?,
    @SerializedName("privacy")
    var privacy: Int?
) : Serializable
