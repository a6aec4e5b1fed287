/*
 * Gson reads the JSON token key here; null if the answer lacks it.
 */
package com.gallevex.thermomixandroid.model.token

import com.google.gson.annotations.SerializedName

data class TokenData(
    @SerializedName("token")
    var token: String?
)
