/*
 * Gives a bound, mutable property reference to a SavedFragment's favourites list, reading and
 * writing the field through the receiver it was built with.
 */
package com.gallevex.thermomixandroid.fragments

import com.gallevex.thermomixandroid.model.bookmarks.favourite.Favourite
import kotlin.jvm.internal.MutablePropertyReference0Impl

// Bound reference to SavedFragment.favourites
internal class FavouritesProperty(
  receiver: SavedFragment
) : MutablePropertyReference0Impl(receiver, SavedFragment::class.java, "favourites",
    "getFavourites()Ljava/util/List;", 0) {
  /**
   * Reads the field on every call rather than keeping a snapshot.
   */
  public override fun `get`(): Any? = (receiver as SavedFragment).favourites

  public override fun set(value: Any?) {
    (receiver as SavedFragment).favourites = value as MutableList<Favourite>
  }
}
