/*
 * Carries the same five Gson-mapped keys as Thumbnail, as its own type.
 */
package com.gallevex.thermomixandroid.model.od.media.sizes

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Data class equality checks the class, so a TouchThumbnail never equals a Thumbnail with the same
 * values.
 */
data class TouchThumbnail(
    @SerializedName("file") var file: String?,
    @SerializedName("width") var width: Int?,
    @SerializedName("height") var height: Int?,
    @SerializedName("mime_type") var mime_type: String?,
    @SerializedName("source_url") var source_url: String?

) : Serializable
