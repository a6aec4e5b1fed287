/*
 * Pairs an ingredient group name with its list of items. Both are read from JSON and are null when
 * their keys are absent.
 */
package com.gallevex.thermomixandroid.model.od.ingredients

import com.google.gson.annotations.SerializedName

import java.io.Serializable
import java.util.ArrayList

data class IngredientGroupDetail(
        @SerializedName("abn_recipes_ingredients_group")
        var groupName: String?,
        @SerializedName("abn_recipes_ingredients_items")
        var items: ArrayList<IngredientsItem>?
): Serializable
