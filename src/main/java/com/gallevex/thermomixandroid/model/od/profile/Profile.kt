/*
 * Maps the JSON groups array to a nullable list of ProfileGroup entries.
 */
package com.gallevex.thermomixandroid.model.od.profile

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Profile(
    @SerializedName("groups") var profileGroup: ArrayList<ProfileGroup>?
) : Serializable
