/*
 * Holds one entry of the post's gt_translate_keys list: a key string and its format.
 */
package com.gallevex.thermomixandroid.model.posts

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class TitleKey(

    @SerializedName("key")
    var key: String?,

    @SerializedName("format")
    var format: String?

):Serializable
