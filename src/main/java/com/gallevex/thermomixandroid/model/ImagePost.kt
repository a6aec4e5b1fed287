/*
 * Holds one media record read from JSON by Gson: each constructor property takes the value of the
 * JSON key named in its @SerializedName annotation, and nested objects become string-keyed maps or
 * the MediaDetails and Links types. Every property is nullable and mutable, so a key missing from
 * the JSON leaves null and callers must check before use.
 */
package com.gallevex.thermomixandroid.model

import com.gallevex.thermomixandroid.model.od.Links
import com.gallevex.thermomixandroid.model.od.media.MediaDetails
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Java serialization of an instance succeeds only if its non-null MediaDetails and Links values
 * are serializable too; note that the yoast_head key is stored in head.
 */
data class ImagePost(
    @SerializedName("id")
    var id: Int?,
    @SerializedName("date")
    var date: String?,
    @SerializedName("date_gmt")
    var date_gmt: String?,
    @SerializedName("guid")
    var guid: HashMap<String, String>?,
    @SerializedName("modified")
    var modified: String?,
    @SerializedName("modified_gmt")
    var modified_gmt: String?,
    @SerializedName("slug")
    var slug: String?,
    @SerializedName("status")
    var status: String?,
    @SerializedName("type")
    var type: String?,
    @SerializedName("link")
    var link: String?,
    @SerializedName("title")
    var title: HashMap<String, String>?,
    @SerializedName("author")
    var author: String?,
    @SerializedName("comment_status")
    var comment_status: String?,
    @SerializedName("ping_status")
    var ping_status: String?,
    @SerializedName("template")
    var template: String?,
    @SerializedName("meta")
    var meta: ArrayList<String>?,
    @SerializedName("acf")
    var acf: ArrayList<String>?,
    @SerializedName("yoast_head")
    var head: String?,
    @SerializedName("description")
    var description: HashMap<String, String>?,
    @SerializedName("caption")
    var caption: HashMap<String, String>?,
    @SerializedName("alt_text")
    var alt_text: String?,
    @SerializedName("media_type")
    var media_type: String?,
    @SerializedName("mime_type")
    var mime_type: String?,
    @SerializedName("media_details")
    var media_details: MediaDetails?,
    @SerializedName("post")
    var post: Int?,
    @SerializedName("source_url")
    var source_url: String?,
    @SerializedName("_links")
    var links: Links?
): Serializable
