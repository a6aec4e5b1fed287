package com.gallevex.thermomixandroid.fragments

import androidx.recyclerview.widget.RecyclerView
import com.gallevex.thermomixandroid.R
import com.gallevex.thermomixandroid.adapter.SearchAdapter
import com.gallevex.thermomixandroid.common.Router
import com.gallevex.thermomixandroid.interfaces.IRVClick
import com.gallevex.thermomixandroid.model.od.SearchPost
import com.gallevex.thermomixandroid.model.posts.Posts
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * One instance per single-post request, for the search hit [hit]; every response appends to the
 * fragment's postData, so order follows arrival, not search order.
 */
class SinglePostCallback(private val fragment: SearchFragment, private val hit: SearchPost) : Callback<Posts> {

    override fun onResponse(call: Call<Posts>, response: Response<Posts>) {
        if (response.isSuccessful) {
            response.body()?.let {
                fragment.postData.add(it)
                showPostsWhenAllArrived()
            } ?: onFailure(null, null)
        } else onFailure(null, null)
    }

    /**
     * The grid is built only when the fetched count reaches the hit count; with 3 hits, the third
     * answer builds it.
     */
    private fun showPostsWhenAllArrived() {
        if (fragment.postData.size == fragment.postsSearched.size) {
            fragment.startSpinner(false)
            try {
                fragment.requireView().findViewById<RecyclerView>(R.id.search_rv).adapter =
                        SearchAdapter(fragment.postData, fragment.thisActivity, object : IRVClick {
                            override fun onPositionClicked(position: Int) {
                                var isFavourite = false
                                val storedFavouritePosts = fragment.layoutUtils.getFavouritePosts(fragment.preferences)
                                if (storedFavouritePosts != null && storedFavouritePosts.contains(fragment.postData[position].id)) isFavourite = true
                                fragment.startActivity(Router.getDetailIntent(fragment.thisActivity).apply {
                                    putExtra("currentPost", fragment.postData[position])
                                    putExtra("isFavourite", isFavourite)
                                })
                            }
                        })
                // Image lookups start only after the adapter exists, so their refresh has
                // an adapter to notify.
                fragment.checkFalseUrlImages()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * A hit whose post can't be fetched is dropped, so the others still make the grid. The
     * no-data text shows only if no hit is left.
     */
    override fun onFailure(call: Call<Posts>?, t: Throwable?) {
        fragment.postsSearched.remove(hit)
        showPostsWhenAllArrived()
        fragment.updateUIonFailure()
    }
}
