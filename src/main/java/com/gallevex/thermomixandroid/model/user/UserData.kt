/*
 * Holds one user record that Gson fills from JSON, binding each property to the key in its
 * SerializedName, so only those key strings must match the payload.
 */
package com.gallevex.thermomixandroid.model.user

import com.gallevex.thermomixandroid.model.od.Links
import com.gallevex.thermomixandroid.model.od.profile.Profile
import com.gallevex.thermomixandroid.model.od.profile.ProfileAvatarUrl
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Every field is nullable, so missing keys stay null; type is declared Any, so Gson keeps whatever
 * structure arrives there, such as a map or a list.
 */
data class UserData(
        @SerializedName("id") var id: Int?,
        @SerializedName("name")
        var name: String?,
        @SerializedName("user_login") var userLogin: String?,
        @SerializedName("link") var link: String?,
        @SerializedName("member_types") var type: Any?,
        @SerializedName("xprofile")
        var profile: Profile?,
        @SerializedName("friendship_status") var friendShipStatus: Boolean?,
        @SerializedName("friendship_status_slug") var friendShipStatusSlug: String?,
        @SerializedName("mention_name") var mentionName: String?,
        @SerializedName("avatar_urls")
        var avatarUrls: ProfileAvatarUrl?,
        @SerializedName("_links")
        var links: Links?
):Serializable
