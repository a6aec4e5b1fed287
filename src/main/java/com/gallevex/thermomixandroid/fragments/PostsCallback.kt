/*
 * Retrofit callback that collects favourite posts into SavedFragment, one response per post. Each
 * successful body is appended to postsData. When the count reaches favouritePosts.size, the list
 * screen is built. A network failure, an unsuccessful status or a null body all set errorType to
 * POSTS and call updateUIonFailure.
 */
package com.gallevex.thermomixandroid.fragments

import androidx.recyclerview.widget.RecyclerView
import com.gallevex.thermomixandroid.R
import com.gallevex.thermomixandroid.adapter.FavouriteAdapter
import com.gallevex.thermomixandroid.model.posts.Posts
import com.google.android.material.floatingactionbutton.FloatingActionButton
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import android.view.View

internal class PostsCallback(val fragment: SavedFragment) : Callback<Posts> {
    override fun onFailure(call: Call<Posts>?, t: Throwable?) {
        fragment.errorType = SavedFragment.ErrorType.POSTS
        fragment.updateUIonFailure()
    }

    override fun onResponse(call: Call<Posts>, response: Response<Posts>) {
        if (response.isSuccessful) {
            val responseBody = response.body()

            if (responseBody != null) {
                // Posts are appended in the order responses arrive, which need not match
                // favouritePosts.
                fragment.postsData.add(responseBody)

                // The list is shown once every favourite post has been loaded
                if (fragment.postsData.size == fragment.favouritePosts.size) {
                    // Example: with 3 favourite posts, the first two responses only append, and
                    // the third makes 3 == 3 and builds the list.
                    fragment.apply {
                        progressBar.visibility = View.GONE

                        resetFilter()

                        // requireView throws IllegalStateException if the fragment has no view.
                        // The catch prints the trace and skips showing the button, binding the
                        // adapter and checking images.
                        try {
                            requireView().findViewById<FloatingActionButton>(R.id.fab_main).apply {
                                visibility = View.VISIBLE
                            }

                            requireView().findViewById<RecyclerView>(R.id.favourite_rv).apply {
                                adapter = FavouriteAdapter(favourites, bookmarkCategories, postsData, thisActivity, PostsFavouriteClickListener(this@PostsCallback))
                            }

                            checkFalseUrlImages()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            } else {
                // A null body takes the same failure path, passing null call and throwable.
                onFailure(null, null)
            }
        } else {
            onFailure(null, null)
        }
    }
}
