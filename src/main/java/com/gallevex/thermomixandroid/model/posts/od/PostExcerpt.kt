/*
 * Same shape as PostContent: one nullable rendered string, read by Gson.
 */
package com.gallevex.thermomixandroid.model.posts.od

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class PostExcerpt(
    @SerializedName("rendered")
    var rendered: String?
) : Serializable
