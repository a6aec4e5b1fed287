/*
 * Shows the saved favourites as rows, pairing each favourite with a bookmark category and a post
 * looked up from the lists passed in. Binding matches the category by the favourite's categoryId
 * and the post by its objectId parsed as an Int, then fills in the image, category name and post
 * name. Taps go back to the listener as ids rather than row positions.
 */
package com.gallevex.thermomixandroid.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.gallevex.thermomixandroid.R
import com.gallevex.thermomixandroid.interfaces.IRVSavedClicked
import com.gallevex.thermomixandroid.model.bookmarks.category.BookmarkCategory
import com.gallevex.thermomixandroid.model.bookmarks.favourite.Favourite
import com.gallevex.thermomixandroid.model.posts.Posts
import com.squareup.picasso.Picasso

class FavouriteAdapter (
    private val favourites: List<Favourite>,
    private val categories: ArrayList<BookmarkCategory>,
    private val posts: ArrayList<Posts>,
    private val context: Context,
    private val listener: IRVSavedClicked
) : RecyclerView.Adapter<FavouriteAdapter.FavouriteViewHolder>()  {
    inner class FavouriteViewHolder(view: View) : RecyclerView.ViewHolder(view)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) : FavouriteViewHolder {
        return FavouriteViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_favourite, parent, false)
        )
    }

    override fun onBindViewHolder(holder: FavouriteViewHolder, position: Int) {
        // This scans every category on each bind and shows only the first match, so duplicate
        // category ids resolve to whichever comes first in the list.
        val matchingCategories = categories.filter {
            it.id == favourites.get(position).categoryId
        }

        val postSelected = posts.filter {
            // objectId is held as a string, so it is parsed before comparing with the post's
            // numeric id; for example, objectId "42" selects the post with id 42.
            it.id == favourites.get(position).objectId!!.toInt()
        }

        Picasso.with(context).load(postSelected[0].acf.image)
            .into(holder.itemView.findViewById<ImageView>(R.id.itemFavourite_iv))

        holder.itemView.findViewById<TextView>(R.id.itemFavourite_tvTitle).text = matchingCategories[0].catName
        holder.itemView.findViewById<TextView>(R.id.itemFavourite_tvPost).text = postSelected[0].acf.name

        holder.itemView.findViewById<RelativeLayout>(R.id.itemFavourite_main).setOnClickListener {
            // Reports the post id, not the row position, so the listener can open the post without
            // knowing this adapter's order.
            listener.onPositionClicked(postSelected[0].id!!)
        }

        holder.itemView.findViewById<ImageView>(R.id.itemFavourite_ivDelete).setOnClickListener {
            // Reports the favourite's own id, which names the bookmark entry rather than the post
            // it points to.
            listener.onFavouriteDeleteClicked(favourites.get(position).id!!)
        }
    }

    override fun getItemCount(): Int {
        return favourites.size
    }

}
