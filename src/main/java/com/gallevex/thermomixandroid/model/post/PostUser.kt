/*
 * Holds a username, email and password, which Gson writes under the same lowercase JSON keys.
 */
package com.gallevex.thermomixandroid.model.post

import com.google.gson.annotations.SerializedName

data class PostUser(

    @SerializedName("username")
    var username:String,

    @SerializedName("email")
    var email:String,

    @SerializedName("password")
    var password:String

)
