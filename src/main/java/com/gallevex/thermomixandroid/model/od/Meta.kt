/*
 * Gson-mapped pair: field_1 as text, profile_field_ids as a nullable integer.
 */
package com.gallevex.thermomixandroid.model.od

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Meta(
    @SerializedName("field_1")
    var field: String?,

    @SerializedName("profile_field_ids")
    var profileField: Int?

) : Serializable
