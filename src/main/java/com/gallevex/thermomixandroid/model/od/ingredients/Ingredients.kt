/*
 * Top-level ingredient block. Because groups and items are typed Any?, Gson fills them with
 * generic lists, maps or primitives, which callers must cast.
 */
package com.gallevex.thermomixandroid.model.od.ingredients

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class Ingredients(
        @SerializedName("abn_recipes_ingredients_group_selector")
        var selector: Boolean?,
        @SerializedName("abn_recipes_ingredients_groups")
        var groups: Any?,
        @SerializedName("abn_recipes_ingredients_items")
        var items: Any?
): Serializable
