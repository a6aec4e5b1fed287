package com.gallevex.thermomixandroid.model.token

import com.google.gson.annotations.SerializedName

/**
 * Answer of jwt-auth/v1/token; the token itself comes inside "data".
 */
data class Token(
    @SerializedName("data")
    var tokenData: TokenData?
)
