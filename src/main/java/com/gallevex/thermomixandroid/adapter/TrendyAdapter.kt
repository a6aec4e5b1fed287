/*
 * Binds a list of recipe posts to RecyclerView cards, each showing the recipe's name, image, a
 * "new" badge, a favourite heart and a total time made from preparation plus cooking. On each bind
 * the adapter reloads the favourite post ids from the "prefs" shared preferences through
 * LayoutUtils, so the heart follows what is stored at that moment. Taps on the heart and on the
 * card go to the IRVTrendyClicked listener along with the bound position. The share icon opens a
 * chooser that sends the post link as plain text. The adapter never writes favourites itself.
 */
package com.gallevex.thermomixandroid.adapter

import android.content.Context
import android.content.Intent
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.gallevex.thermomixandroid.R
import com.gallevex.thermomixandroid.common.LayoutUtils
import com.gallevex.thermomixandroid.interfaces.IRVTrendyClicked
import com.gallevex.thermomixandroid.model.posts.Posts
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.item_trendy.view.*
import java.text.SimpleDateFormat
import java.util.Calendar

class TrendyAdapter(
    private val trendyItems: ArrayList<Posts>,
    private val context: Context,
    private val listener: IRVTrendyClicked,
) : RecyclerView.Adapter<TrendyAdapter.TrendyViewHolder>() {

    private val layoutUtils = LayoutUtils()
    /**
     * Starts empty and is replaced only when getFavouritePosts returns non-null, so a null result
     * keeps the ids from the previous bind.
     */
    private var favouritePosts = ArrayList<Int>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TrendyViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_trendy, parent, false)
        return TrendyViewHolder(view)
    }

    override fun onBindViewHolder(holder: TrendyViewHolder, position: Int) =
        with(holder.itemView) {
            layoutUtils.getFavouritePosts(
                this@TrendyAdapter.context.getSharedPreferences("prefs", Context.MODE_PRIVATE)
            )?.let { favouritePosts = it }
            // A recycled card may still show the badge of the post it showed before.
            itemTrendy_newLay.visibility = View.GONE
            trendyItems[position].date?.let { date ->
                if (date != "") {
                    // Show the "new" badge for posts published up to 7 days ago
                    val current = Calendar.getInstance().time
                    // Counts whole days from midnight of the date part, in local time, up to now,
                    // using integer division: a post from 7.9 days ago gives 7 and shows the
                    // badge. A future date gives a negative count, which also shows the badge.
                    val days =
                        (current.time - SimpleDateFormat("yyyy-MM-dd").parse(date.split("T")[0])!!.time) /
                            DateUtils.DAY_IN_MILLIS
                    if (days <= 7)
                        itemTrendy_newLay.visibility = View.VISIBLE
                    else
                        itemTrendy_newLay.visibility = View.GONE
                }
            }
            itemTrendy_ivShare.setOnClickListener {
                // A null link becomes an empty string, so the chooser still opens.
                val url = trendyItems[position].link ?: ""
                val sendIntent: Intent = Intent().apply {
                    action = Intent.ACTION_SEND
                    putExtra(Intent.EXTRA_TEXT, url)
                    type = "text/plain"
                }
                val shareIntent = Intent.createChooser(sendIntent, null)
                this@TrendyAdapter.context.startActivity(shareIntent)
            }
            itemTrendy_ivHeart.setOnClickListener {
                // The check uses the ids loaded at the last bind. true asks for the post to be
                // added to favourites and false asks for it to be removed; the adapter only
                // reports the request.
                if (!favouritePosts.contains(trendyItems[position].id)) {
                    listener.heartSelected(position, true)
                } else {
                    listener.heartSelected(position, false)
                }
            }
            if (favouritePosts.contains(trendyItems[position].id)) {
                itemTrendy_ivHeart.setImageDrawable(
                    ContextCompat.getDrawable(
                        this@TrendyAdapter.context,
                        R.drawable.ic_heart
                    )
                )
                layoutUtils.animateHeart(
                    itemTrendy_ivHeart,
                    this@TrendyAdapter.context
                )
            } else {
                // Clears any colour filter left on a recycled view before the outline heart is
                // drawn.
                itemTrendy_ivHeart.colorFilter = null
                itemTrendy_ivHeart.setImageDrawable(
                    ContextCompat.getDrawable(
                        this@TrendyAdapter.context,
                        R.drawable.ic_heart_outline
                    )
                )
            }


            // A missing map, a missing key or an empty string each count as 0; non-numeric text
            // makes toInt throw NumberFormatException.
            val prepHour = trendyItems[position].acf.prepTime?.get(
                "abn_recipes_preptime_hours"
            )?.takeIf { it.isNotEmpty() }?.toInt() ?: 0
            val prepMin = trendyItems[position].acf.prepTime?.get(
                "abn_recipes_preptime_minutes"
            )?.takeIf { it.isNotEmpty() }?.toInt() ?: 0
            val cookHour = trendyItems[position].acf.cookTime?.get(
                "abn_recipes_cooktime_hours"
            )?.takeIf { it.isNotEmpty() }?.toInt() ?: 0
            val cookMin = trendyItems[position].acf.cookTime?.get(
                "abn_recipes_cooktime_minutes"
            )?.takeIf { it.isNotEmpty() }?.toInt() ?: 0
            // Minutes are carried into hours: 1h 40 plus 0h 30 shows "2h 10 min".
            val totalHour = prepHour + cookHour + (prepMin + cookMin) / 60
            val totalMin = (prepMin + cookMin) % 60
            // For example, 0h 45 min shows "45 min", 2h 0 min shows "2 h", and both zero shows
            // "-".
            when {
                totalHour <= 0 && totalMin <= 0 -> itemTrendy_tvTime.text = "-"
                totalHour > 0 && totalMin > 0 -> itemTrendy_tvTime.text =
                    "${totalHour}h ${totalMin} min"
                totalMin > 0 && totalHour == 0 -> itemTrendy_tvTime.text = "$totalMin min"
                totalMin == 0 && totalHour > 0 -> itemTrendy_tvTime.text = "$totalHour h"
            }
            itemTrendy_tv.text = trendyItems[position].acf.name
            // Picasso loads the image asynchronously into the ImageView, so the old picture can
            // stay visible on a recycled card until the new one arrives.
            Picasso.with(this@TrendyAdapter.context).load(trendyItems[position].acf.image).into(itemTrendy_iv)
            // The index is the position captured when the card was bound.
            itemTrendy_main.setOnClickListener { listener.onPositionClicked(position) }
        }

    override fun getItemCount(): Int = trendyItems.size

    inner class TrendyViewHolder(v: View) : RecyclerView.ViewHolder(v)

}
