/*
 * Describes an image file: its pixel width and height, its sizes and its metadata. Each value is
 * read from the JSON key in its annotation.
 */
package com.gallevex.thermomixandroid.model.od.media

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class MediaDetails(
	@SerializedName("width")
	var width: Int?,
	@SerializedName("height")
	var height: Int?,
	@SerializedName("file")
	var file: String?,
	@SerializedName("sizes")
	var sizes: MediaSizes?,
	@SerializedName("image_meta")
	var image_meta: MediaMeta?
):Serializable
