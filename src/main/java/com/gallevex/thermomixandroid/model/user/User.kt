package com.gallevex.thermomixandroid.model.user

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Answer of wp/v2/users/{id}.
 */
data class User(
    @SerializedName("name")
    var name: String?,
    @SerializedName("description")
    var description: String?
) : Serializable
