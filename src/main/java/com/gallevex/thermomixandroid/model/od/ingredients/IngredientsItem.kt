/*
 * Keeps one ingredient line as a string-to-string map, so each field of the JSON item is looked up
 * by key.
 */
package com.gallevex.thermomixandroid.model.od.ingredients

import com.google.gson.annotations.SerializedName

import java.io.Serializable
import java.util.HashMap

data class IngredientsItem(
        @SerializedName("abn_recipes_ingredients_item")
        var item: HashMap<String, String>
): Serializable
