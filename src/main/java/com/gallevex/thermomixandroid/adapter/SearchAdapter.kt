/*
 * Shows search results as recipe cards in the trendy-item layout, with the heart and share icons
 * hidden. For each row it decides from the post's date whether to show a "new" badge, sums
 * preparation and cooking time from the post's time maps into one label, and loads the name and
 * image. A tap reports the row position to the listener, which maps it back into its own copy of
 * the results list.
 */
package com.gallevex.thermomixandroid.adapter

import android.content.Context
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.gallevex.thermomixandroid.R
import com.gallevex.thermomixandroid.interfaces.IRVClick
import com.gallevex.thermomixandroid.model.posts.Posts
import com.squareup.picasso.Picasso
import java.text.SimpleDateFormat
import java.util.Calendar

class SearchAdapter (
    private val searchPosts: ArrayList<Posts>,
    private val context: Context,
    private val listener: IRVClick
) : RecyclerView.Adapter<SearchAdapter.SearchViewHolder>() {
    inner class SearchViewHolder(view: View) : RecyclerView.ViewHolder(view)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) : SearchViewHolder {
        return SearchViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_trendy, parent, false)
        )
    }

    override fun onBindViewHolder(holder: SearchViewHolder, position: Int) {
        // The shared layout carries favourite and share controls that search results do not offer,
        // so they are hidden on every bind.
        holder.itemView.findViewById<ImageView>(R.id.itemTrendy_ivHeart).visibility = View.GONE
        holder.itemView.findViewById<ImageView>(R.id.itemTrendy_ivShare).visibility = View.GONE

        // A recycled row may still show the badge of the post it showed before.
        holder.itemView.findViewById<RelativeLayout>(R.id.itemTrendy_newLay).visibility = View.GONE
        // A null or empty date leaves the badge hidden, because of the reset above.
        searchPosts.get(position).date?.let {
            if (!it.equals("")) {
                // Only the part before "T" is parsed, so a timestamp with a time part is read as
                // midnight of that day in the device's time zone.
                val longDate = it.split("T")
                val convertDate = SimpleDateFormat("yyyy-MM-dd").parse(longDate[0])
                val current = Calendar.getInstance().time
                val difference: Long = current.time - convertDate!!.time
                // Integer division truncates, so a post from 7 days and 20 hours ago counts as 7
                // days and still shows the badge. A post dated in the future gives a negative
                // count and also shows it.
                val daysBetween = difference/DateUtils.DAY_IN_MILLIS
                if (daysBetween <= 7) {
                    holder.itemView.findViewById<RelativeLayout>(R.id.itemTrendy_newLay).visibility = View.VISIBLE
                } else {
                    holder.itemView.findViewById<RelativeLayout>(R.id.itemTrendy_newLay).visibility = View.GONE
                }
            }
        }

        // time
        var timeFields = searchPosts.get(position).acf.prepTime

        // The string forms come from the post's maps. The Int forms default to 0, so a missing
        // map, a missing key or an empty value adds nothing to the total.
        var prepTimeHours: String? = null
        var prepTimeMin: String? = null
        var cookTimeHours: String? = null
        var cookTimeMin: String? = null

        var prepHours = 0
        var prepMin = 0
        var cookHours = 0
        var cookMin = 0

        if (timeFields != null) {
            prepTimeHours = timeFields.get("abn_recipes_preptime_hours")

            if (prepTimeHours == null || prepTimeHours.equals("")) {
                prepHours = 0
            } else {
                prepHours = prepTimeHours.toInt()
            }

            prepTimeMin = timeFields.get("abn_recipes_preptime_minutes")

            if (prepTimeMin == null || prepTimeMin.equals("")) {
                prepMin = 0
            } else {
                prepMin = prepTimeMin.toInt()
            }
        }

        // The same variable is reused for the cook-time map, whose keys differ from the prep-time
        // ones.
        timeFields = searchPosts.get(position).acf.cookTime

        if (timeFields != null) {
            cookTimeHours = timeFields.get("abn_recipes_cooktime_hours")

            if (cookTimeHours == null || cookTimeHours.equals("")) {
                cookHours = 0
            } else {
                cookHours = cookTimeHours.toInt()
            }

            cookTimeMin = timeFields.get("abn_recipes_cooktime_minutes")

            if (cookTimeMin == null || cookTimeMin.equals("")) {
                cookMin = 0
            } else {
                cookMin = cookTimeMin.toInt()
            }
        }

        // Minutes are carried into hours. For example, 1 h 40 prep plus 0 h 30 cook displays
        // "2h 10 min".
        var totalHours = prepHours+cookHours+(prepMin+cookMin)/60
        var totalMinutes = (prepMin+cookMin)%60

        // The label depends on which parts are non-zero: 45 minutes alone gives "45 min", exactly
        // 2 hours gives "2 h", and a zero total shows "-".
        if (totalHours > 0 || totalMinutes > 0) {
            if (totalHours > 0 && totalMinutes > 0) {
                holder.itemView.findViewById<TextView>(R.id.itemTrendy_tvTime).text = totalHours.toString()+"h "+totalMinutes.toString()+" min"
            } else if (totalMinutes > 0 && totalHours==0) {
                holder.itemView.findViewById<TextView>(R.id.itemTrendy_tvTime).text = totalMinutes.toString()+" min"
            } else if (totalMinutes==0 && totalHours > 0) {
                holder.itemView.findViewById<TextView>(R.id.itemTrendy_tvTime).text = totalHours.toString()+" h"
            }
        } else {
            holder.itemView.findViewById<TextView>(R.id.itemTrendy_tvTime).text = "-"
        }

        holder.itemView.findViewById<TextView>(R.id.itemTrendy_tv).text = searchPosts.get(position).acf.name

        Picasso.with(context).load(searchPosts.get(position).acf.image)
            .into(holder.itemView.findViewById<ImageView>(R.id.itemTrendy_iv))

        holder.itemView.findViewById<RelativeLayout>(R.id.itemTrendy_main).setOnClickListener {
            // The position is captured when the row is bound, and the listener receives it as an
            // index into the list this adapter was given.
            listener.onPositionClicked(position)
        }
    }

    override fun getItemCount(): Int {
        return searchPosts.size
    }

}
