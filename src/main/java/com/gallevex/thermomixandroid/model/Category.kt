/*
 * Category record filled by Gson from JSON keys named in @SerializedName. Every field is nullable,
 * so a key missing from the response leaves its field null.
 */
package com.gallevex.thermomixandroid.model

import com.gallevex.thermomixandroid.model.od.Links
import com.google.gson.annotations.SerializedName

import java.io.Serializable
import java.util.ArrayList

/**
 * Property names match their JSON keys except head, read from yoast_head, and links, read from
 * _links.
 */
data class Category (
    @SerializedName("id")
    var id:Int?,
    @SerializedName("count")
    var count: Int?,
    @SerializedName("description")
    var description: String?,
    @SerializedName("link")
    var link:String?,
    @SerializedName("name")
    var name:String?,
    @SerializedName("slug")
    var slug:String?,
    @SerializedName("taxonomy")
    var taxonomy:String?,
    @SerializedName("parent")
    var parent:Int?,
    @SerializedName("meta")
    var meta: ArrayList<String>?,
    @SerializedName("acf")
    var acf: ArrayList<String>?,
    @SerializedName("yoast_head")
    var head:String?,
    @SerializedName("_links")
    var links: Links?
) : Serializable
