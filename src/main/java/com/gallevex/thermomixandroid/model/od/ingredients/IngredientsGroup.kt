/*
 * Wraps a list of group details. Its JSON key is the same one that IngredientGroupDetail reads as
 * a plain name string.
 */
package com.gallevex.thermomixandroid.model.od.ingredients

import com.google.gson.annotations.SerializedName

import java.io.Serializable
import java.util.ArrayList

data class IngredientsGroup(
        @SerializedName("abn_recipes_ingredients_group")
        var group: ArrayList<IngredientGroupDetail>
): Serializable
