/*
 * Click handler for the favourites list. A post click opens the detail screen for the matching
 * loaded post, flagged as favourite. A delete click asks the fragment to remove that favourite
 * from the backend by its id.
 */
package com.gallevex.thermomixandroid.fragments

import com.gallevex.thermomixandroid.common.Router
import com.gallevex.thermomixandroid.interfaces.IRVSavedClicked

internal class PostsFavouriteClickListener(
    private val callback: PostsCallback
) : IRVSavedClicked {

    /**
     * The post id is matched against the loaded posts, not used as a list index.
     */
    override fun onPositionClicked(postId: Int) {
        with(callback.fragment) {
            val intent = Router.getDetailIntent(thisActivity).apply {
                val selectedPost = postsData.filter {
                    it.id == postId
                }

                // Throws IndexOutOfBoundsException when no loaded post has this id; with
                // duplicates, the first match is sent.
                putExtra("currentPost", selectedPost[0])
                putExtra("isFavourite", true)
            }

            startActivity(intent)
        }
    }

    override fun onFavouriteDeleteClicked(favouriteId: String) {
        callback.fragment.removeFromBackend(favouriteId)
    }
}
