/*
 * Describes one image size entry parsed by Gson: file name, pixel width and height, MIME type and
 * source URL.
 */
package com.gallevex.thermomixandroid.model.od.media.sizes

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Every field is nullable, so a missing JSON key leaves it null.
 */
data class Thumbnail(
    @SerializedName("file") var file: String?,
    @SerializedName("width") var width: Int?,
    @SerializedName("height") var height: Int?,
    @SerializedName("mime_type") var mime_type: String?,
    @SerializedName("source_url") var source_url: String?

) : Serializable
