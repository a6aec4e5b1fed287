/*
 * Pairs a post id with a bookmark category id, which Gson maps to the JSON keys post_id and
 * bookmark_cat_id.
 */
package com.gallevex.thermomixandroid.model.bookmarks.favourite

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class AddNewFavourite(
    @SerializedName("post_id")
    var id: String?,
    @SerializedName("bookmark_cat_id")
    var catId: String?
) : Serializable
