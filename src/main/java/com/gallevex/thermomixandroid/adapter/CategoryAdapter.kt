/*
 * Fills item_category rows from the given Category list. The image comes from the
 * Constants.appCategory entry with the same id, while the name and recipe count come from the list
 * item itself. A tap reports the row position to the IRVClick listener.
 */
package com.gallevex.thermomixandroid.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.gallevex.thermomixandroid.R
import com.gallevex.thermomixandroid.common.Constants
import com.gallevex.thermomixandroid.interfaces.IRVClick
import com.gallevex.thermomixandroid.model.Category
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.item_category.view.*

class CategoryAdapter(private val categoryItems: List<Category>, private val itemsOnSection: ArrayList<Int>, private val context: Context, private val listener: IRVClick): RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder>() {

    inner class CategoryViewHolder(view: View): RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_category, parent, false)
        return CategoryViewHolder(view)
    }

    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
        holder.itemView.itemCategory_main.setOnClickListener {
            // The position is captured at bind time, so it stays correct only while rows are
            // rebound after list changes.
            listener.onPositionClicked(position)
        }

        // SET IMAGE
        val category = Constants.appCategory.filter { it.id == categoryItems[position].id }.toMutableList()
        Picasso.with(context).load(category[0].image).into(holder.itemView.itemCategory_iv)

        // SET TEXT
        holder.itemView.itemCategory_tv.text = categoryItems[position].name

        //COUNT
        holder.itemView.itemCount_tv.text = "${categoryItems[position].count} recetas"




    }

    override fun getItemCount(): Int {
        return categoryItems.size
    }
}
