/*
 * Carries photo metadata read from JSON. Aperture and shutter_speed accept decimals as Float,
 * while focal_length, iso and created_timestamp must be whole numbers that fit an Int. A missing
 * key leaves the property null.
 */
package com.gallevex.thermomixandroid.model.od.media

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class MediaMeta(
	@SerializedName("aperture")
	var aperture: Float?,
	@SerializedName("credit")
	var credit: String?,
	@SerializedName("camera")
	var camera: String?,
	@SerializedName("caption")
	var caption: String?,
	@SerializedName("created_timestamp")
	var created_timestamp: Int?,
	@SerializedName("copyright")
	var copyright: String?,
	@SerializedName("focal_length")
	var focal_length: Int?,
	@SerializedName("iso")
	var iso: Int?,
	@SerializedName("shutter_speed")
	var shutter_speed: Float?,
	@SerializedName("title")
	var title: String?
):Serializable
