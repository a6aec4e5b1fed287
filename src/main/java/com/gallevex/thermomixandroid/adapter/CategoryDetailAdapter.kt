/*
 * Fills item_trendy rows from a list of Posts. Each bind hides the share and heart icons and shows
 * a "new" badge for posts dated within the last seven days. It adds preparation and cooking time
 * into one hours-and-minutes label and loads the image with Picasso. A tap reports the row
 * position to the IRVClick listener.
 */
package com.gallevex.thermomixandroid.adapter

import android.content.Context
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.gallevex.thermomixandroid.R
import com.gallevex.thermomixandroid.interfaces.IRVClick
import com.gallevex.thermomixandroid.model.posts.Posts
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.item_trendy.view.*
import java.text.SimpleDateFormat
import java.util.Calendar

class CategoryDetailAdapter(private val postsItems: ArrayList<Posts>, private val context: Context, private val listener: IRVClick): RecyclerView.Adapter<CategoryDetailAdapter.CategoryDetailViewHolder>() {

    inner class CategoryDetailViewHolder(view: View): RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryDetailViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_trendy, parent, false)
        return CategoryDetailViewHolder(view)
    }

    override fun onBindViewHolder(holder: CategoryDetailViewHolder, position: Int) {
        holder.itemView.itemTrendy_main.setOnClickListener {
            listener.onPositionClicked(position)
        }

        // SHARE ADD TO FAVS
        holder.itemView.itemTrendy_ivShare.visibility = View.GONE

        val date = postsItems[position].date
        // A recycled row may still show the badge of the post it showed before.
        holder.itemView.itemTrendy_newLay.visibility = View.GONE
        // isDateValid
        if (date != null && date != "") {
            // Only the text before the first "T" is parsed, in the default time zone, so the age
            // counts from local midnight of that day.
            val splittedDate = date.split("T")
            val currDate = Calendar.getInstance().time
            val prevDate = SimpleDateFormat("yyyy-MM-dd").parse(splittedDate[0])
            val difference: Long = currDate.time - prevDate!!.time
            // Integer division drops part days; 7 days 23 hours gives 7 and still shows the badge.
            val days: Long = difference/DateUtils.DAY_IN_MILLIS

            // A date in the future gives a negative count and also shows the badge.
            if(days <= 7) {
                holder.itemView.itemTrendy_newLay.visibility = View.VISIBLE
            }else {
                holder.itemView.itemTrendy_newLay.visibility = View.GONE
            }
        }

        holder.itemView.itemTrendy_ivHeart.visibility = View.GONE

        // RECIPE NAME
        holder.itemView.itemTrendy_tv.text = postsItems[position].acf.name

        // SET COOK TIME
        val prepTime = postsItems[position].acf.prepTime
        var prepTimeH = 0
        var prepTimeMin = 0
        if (prepTime != null) {
            // A missing or empty value counts as 0; text that is not a whole number makes toInt
            // throw.
            val hours = prepTime["abn_recipes_preptime_hours"]
            prepTimeH = if(hours != null && hours.isNotEmpty()) hours.toInt() else 0
            val minutes = prepTime["abn_recipes_preptime_minutes"]
            prepTimeMin = if(minutes != null && minutes.isNotEmpty()) minutes.toInt() else 0
        }

        val cookTime = postsItems[position].acf.cookTime
        var cookTimeH = 0
        var cookTimeMin = 0
        if (cookTime != null) {
            val hours = cookTime["abn_recipes_cooktime_hours"]
            cookTimeH = if(hours != null && hours.isNotEmpty()) hours.toInt() else 0
            val minutes = cookTime["abn_recipes_cooktime_minutes"]
            cookTimeMin = if(minutes != null && minutes.isNotEmpty()) minutes.toInt() else 0
        }

        // Minutes are carried into hours. For example, 1 h 40 min plus 30 min shows "2h 10 min",
        // and 45 min plus 30 min shows "1h 15 min".
        val totalH = prepTimeH + cookTimeH + (prepTimeMin + cookTimeMin) / 60
        val totalMin = (prepTimeMin + cookTimeMin) % 60

        // With no usable times on either map both totals are 0, so the label shows "-".
        if(totalH <= 0 && totalMin <= 0) {
            holder.itemView.itemTrendy_tvTime.text = "-"
        }else if(totalH > 0 && totalMin > 0) {
            holder.itemView.itemTrendy_tvTime.text = "${totalH}h ${totalMin} min"
        }else if(totalMin > 0 && totalH == 0) {
            // For example, 20 min of preparation plus 25 min of cooking shows "45 min".
            holder.itemView.itemTrendy_tvTime.text = "$totalMin min"
        }else if(totalMin == 0 && totalH > 0) {
            // For example, 30 min plus 30 min carries to 1 hour and 0 minutes and shows "1 h",
            // with a space, unlike the "1h 10 min" form above.
            holder.itemView.itemTrendy_tvTime.text = "$totalH h"
        }

        // SET IMAGE
        Picasso.with(context).load(postsItems[position].acf.image).into(holder.itemView.itemTrendy_iv)
    }

    override fun getItemCount(): Int {
        return postsItems.size
    }
}
