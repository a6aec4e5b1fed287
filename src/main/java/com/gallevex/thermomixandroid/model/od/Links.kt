/*
 * Models a set of named link relations that Gson reads from JSON, mapping each relation key to a
 * Kotlin property through @SerializedName; instances are Serializable like the rest of the model.
 */
package com.gallevex.thermomixandroid.model.od

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Keys such as version-history or wp:term are not legal Kotlin identifiers, so the explicit
 * mapping is needed; each relation is a nullable list of string-to-string maps, left null when its
 * key is absent.
 */
data class Links(
    @SerializedName("self")
    var self: ArrayList<HashMap<String, String>>?,

    @SerializedName("collection")
    var collection: ArrayList<HashMap<String, String>>?,

    @SerializedName("about")
    var about: ArrayList<HashMap<String, String>>?,

    @SerializedName("author")
    var author: ArrayList<HashMap<String, String>>?,

    @SerializedName("replies")
    var replies: ArrayList<HashMap<String, String>>?,

    @SerializedName("version-history")
    var vHistory: ArrayList<HashMap<String, String>>?,

    @SerializedName("wp:featuredmedia")
    var featureMedia: ArrayList<HashMap<String, String>>?,

    @SerializedName("wp:attachment")
    var attachment: ArrayList<HashMap<String, String>>?,

    @SerializedName("wp:term")
    var term: ArrayList<HashMap<String, String>>?,

    @SerializedName("up")
    var up: ArrayList<HashMap<String, String>>?,

    @SerializedName("wp:post_type")
    var postType: ArrayList<HashMap<String, String>>?,

    @SerializedName("curies")
    var curies: ArrayList<HashMap<String, String>>?
) : Serializable
