/*
 * Maps a JSON category record through Gson, holding every field as a nullable string.
 */
package com.gallevex.thermomixandroid.model.bookmarks.category

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Gson matches keys literally, so modifiedDate binds only to the key modyfied_date; privacy is a
 * String here but an Int in AddNewBookmarkCategory.
 */
data class BookmarkCategory(
    @SerializedName("id")
    var id: String?,
    @SerializedName("cat_name")
    var catName: String?,
    @SerializedName("user_id")
    var userId: String?,
    @SerializedName("privacy")
    var privacy: String?,
    @SerializedName("created_date")
    var date: String?,
    @SerializedName("modyfied_date")
    var modifiedDate: String?
) : Serializable
