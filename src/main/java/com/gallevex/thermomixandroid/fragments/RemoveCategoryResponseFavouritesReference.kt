/*
 * Gives read and write access to one SavedFragment's "favourites" list through a mutable property
 * reference. get returns the current list. set casts the receiver to SavedFragment and the value
 * to MutableList<Favourite> before assigning, so passing a non-list throws ClassCastException.
 */
package com.gallevex.thermomixandroid.fragments

import com.gallevex.thermomixandroid.model.bookmarks.favourite.Favourite
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class RemoveCategoryResponseFavouritesReference(fragment: SavedFragment) : MutablePropertyReference0(fragment) {
    override fun get(): Any {
        return (this.receiver as SavedFragment).favourites
    }

    override fun set(value: Any?) {
        (this.receiver as SavedFragment).favourites = value as MutableList<Favourite>
    }

    override val name: String
        get() {
            return "favourites"
        }

    /**
     * The owner is the KClass of SavedFragment.
     */
    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(SavedFragment::class.java)
    }

    /**
     * JVM descriptor of the getter: it takes no arguments and returns java.util.List.
     */
    override fun getSignature(): String {
        return "getFavourites()Ljava/util/List;"
    }
}
