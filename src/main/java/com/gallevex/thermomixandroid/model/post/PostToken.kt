/*
 * Gson maps this username and password pair to JSON keys of the same names.
 */
package com.gallevex.thermomixandroid.model.post

import com.google.gson.annotations.SerializedName

data class PostToken(
    @SerializedName("username")
    var username:String,

    @SerializedName("password")
    var password:String

)
