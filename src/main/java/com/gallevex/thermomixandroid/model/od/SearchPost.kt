/*
 * Holds one search result that Gson reads from JSON. Each property maps to the key named in its
 * annotation and stays null when that key is absent.
 */
package com.gallevex.thermomixandroid.model.od

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class SearchPost(
        @SerializedName("id")
        var id: Int?,
        @SerializedName("title")
        var title: String?,
        @SerializedName("url")
        var url: String?,
        @SerializedName("type")
        var type: String?,
        @SerializedName("subtype")
        var subtype: String?,
        @SerializedName("_links")
        var _links: Links?
):Serializable
