/*
 * Gson target for two size entries; the hyphenated JSON key touch-thumbnail is read into
 * touchThumbnail, and either stays null when absent.
 */
package com.gallevex.thermomixandroid.model.od.media

import com.gallevex.thermomixandroid.model.od.media.sizes.Thumbnail
import com.gallevex.thermomixandroid.model.od.media.sizes.TouchThumbnail
import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class MediaSizes(
	@SerializedName("thumbnail")
	var thumbnail: Thumbnail?,
	@SerializedName("touch-thumbnail")
	var touchThumbnail: TouchThumbnail?
):Serializable
