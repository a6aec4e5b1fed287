/*
 * Describes one post record as Gson reads it from JSON. Each field is bound to its key by
 * @SerializedName, so some Kotlin names differ from the JSON names: dateGMT is date_gmt,
 * featuredMedia is featured_media, head is yoast_head and keys is gt_translate_keys. Nested
 * objects are read into the title, content, excerpt, ACF and Links types, and the translate keys
 * into a list of TitleKey. Every field except acf is declared nullable.
 */
package com.gallevex.thermomixandroid.model.posts

import com.gallevex.thermomixandroid.model.od.ACF
import com.gallevex.thermomixandroid.model.od.Links
import com.gallevex.thermomixandroid.model.posts.od.PostContent
import com.gallevex.thermomixandroid.model.posts.od.PostExcerpt
import com.gallevex.thermomixandroid.model.posts.od.PostTitle
import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Implementing Serializable lets a whole post go through Java serialization, which only succeeds
 * if every nested field type, including ACF, Links, the title, content and excerpt types and
 * TitleKey, is Serializable as well.
 */
data class Posts (

    @SerializedName("id")
    var id: Int?,

    @SerializedName("date")
    var date: String?,

    @SerializedName("date_gmt")
    var dateGMT: String?,

    @SerializedName("guid")
    var guid: HashMap<String,String>?,

    @SerializedName("modified")
    var modified: String?,

    @SerializedName("modified_gmt")
    var modifiedGMT: String?,

    @SerializedName("slug")
    var slug: String?,

    @SerializedName("status")
    var status: String?,

    @SerializedName("type")
    var type: String?,

    @SerializedName("link")
    var link: String?,

    @SerializedName("title")
    var title: PostTitle?,

    @SerializedName("content")
    var content: PostContent?,

    @SerializedName("excerpt")
    var excerpt: PostExcerpt?,

    @SerializedName("author")
    var author: Int?,

    @SerializedName("featured_media")
    var featuredMedia: Int?,

    @SerializedName("comment_status")
    var commentStatus: String?,

    @SerializedName("ping_status")
    var pingStatus: String?,

    @SerializedName("sticky")
    var sticky: Boolean?,

    @SerializedName("template")
    var template: String?,

    @SerializedName("format")
    var format: String?,

    @SerializedName("meta")
    var meta: ArrayList<String>?,

    @SerializedName("category")
    var category: ArrayList<Int>?,

    @SerializedName("tags")
    var tags: ArrayList<String>?,

    @SerializedName("acf")
    var acf: ACF,

    @SerializedName("yoast_head")
    var head: String?,

    @SerializedName("gt_translate_keys")
    var keys: ArrayList<TitleKey>?,

    @SerializedName("_links")
    var links: Links?

):Serializable
