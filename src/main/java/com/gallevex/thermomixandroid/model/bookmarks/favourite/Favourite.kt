/*
 * Maps a JSON favourite record through Gson: its id, the object it points to and that object's
 * type, its category, its user and two dates, all as nullable strings.
 */
package com.gallevex.thermomixandroid.model.bookmarks.favourite

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * modifiedDate binds only to the literal key modyfied_date, the same spelling BookmarkCategory
 * uses.
 */
data class Favourite(
    @SerializedName("id")
    var id: String?,
    @SerializedName("object_id")
    var objectId: String?,
    @SerializedName("object_type")
    var objectType: String?,
    @SerializedName("cat_id")
    var categoryId: String?,
    @SerializedName("user_id")
    var userId: String?,
    @SerializedName("created_date")
    var date: String?,
    @SerializedName("modyfied_date")
    var modifiedDate: String?
) : Serializable
