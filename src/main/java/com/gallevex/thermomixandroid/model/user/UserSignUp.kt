/*
 * Holds a sign-up record that Gson fills from JSON, mapping snake_case keys such as activation_key
 * onto the properties named beside them.
 */
package com.gallevex.thermomixandroid.model.user

import com.gallevex.thermomixandroid.model.od.Meta
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Dates stay raw strings, and Java serialization also needs Meta to be Serializable.
 */
data class UserSignUp(
        @SerializedName("activation_key") var activationKey: String?,
        @SerializedName("count_sent") var countSent: Int?,
        @SerializedName("date_sent") var dateSent: String?,
        @SerializedName("id") var id: Int?,
        @SerializedName("meta") var meta: Meta?,
        @SerializedName("registered") var registered: String?,
        @SerializedName("user_email") var userEmail: String?,
        @SerializedName("user_login") var userLogin: String?,
        @SerializedName("user_name") var userName: String?
): Serializable
