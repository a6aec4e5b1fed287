/*
 * Describes one recipe as Gson reads it from JSON, with each property bound by @SerializedName to
 * a prefixed key, so renaming a Kotlin property leaves the JSON format unchanged; the class is
 * Serializable for Java serialization.
 */
package com.gallevex.thermomixandroid.model.od

import com.gallevex.thermomixandroid.model.od.ingredients.Ingredients
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Every property is mutable and nullable, so a key missing from the JSON leaves null; times and
 * extra data come in as string-to-string maps, and instructions as a list of such maps.
 */
data class ACF(
    @SerializedName("abn_recipes_image")
    var image: String?,

    @SerializedName("abn_recipes_nombre")
    var name: String?,

    @SerializedName("abn_recipes_sumario")
    var description: String?,

    @SerializedName("abn_recipes_preptime")
    var prepTime: HashMap<String, String>?,

    @SerializedName("abn_recipes_cooktime")
    var cookTime: HashMap<String, String>?,

    @SerializedName("abn_recipes_cuisine")
    var cuisine: String?,

    @SerializedName("abn_recipes_category")
    var category: String?,

    @SerializedName("abn_recipes_others")
    var extraData: HashMap<String, String>?,

    @SerializedName("abn_recipes_ingredients")
    var ingredients: Ingredients?,

    @SerializedName("abn_recipes_instructions")
    var instructions: ArrayList<HashMap<String, String>>?,

    @SerializedName("abn_recipes_video")
    var video: String?,

    @SerializedName("abn_recipes_notes")
    var notes: String?,

    @SerializedName("abn_post_content_old")
    var oldContent : String?
) : Serializable
