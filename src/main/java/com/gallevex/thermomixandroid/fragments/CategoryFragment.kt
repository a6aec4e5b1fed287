/*
 * Shows recipe categories in a two-column grid, using the list saved in shared preferences when
 * there is one and otherwise fetching it through the Retrofit endpoints. Either path runs the list
 * through getSections, which orders it into five ID-based sections and records how many items each
 * section holds. The adapter gets the ordered list together with those counts, after categories in
 * Constants.categoriesHidden are dropped. Tapping an item opens the category detail screen with
 * that item's id and name. A failed fetch shows a no-data text and a layout that repeats the
 * request when tapped.
 */
package com.gallevex.thermomixandroid.fragments

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.gallevex.thermomixandroid.R
import com.gallevex.thermomixandroid.adapter.CategoryAdapter
import com.gallevex.thermomixandroid.common.Constants
import com.gallevex.thermomixandroid.common.LayoutUtils
import com.gallevex.thermomixandroid.common.Router
import com.gallevex.thermomixandroid.interfaces.IRVClick
import com.gallevex.thermomixandroid.model.Category
import com.gallevex.thermomixandroid.service.APIService
import com.gallevex.thermomixandroid.service.Endpoints
import com.github.ybq.android.spinkit.sprite.Sprite
import com.github.ybq.android.spinkit.style.ThreeBounce
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import com.google.gson.Gson

class CategoryFragment : Fragment() {

    private val threeBounce: Sprite = ThreeBounce()
    private lateinit var apiEndpoints: Endpoints
    private lateinit var thisActivity: FragmentActivity
    private lateinit var progressBar: ProgressBar
    private lateinit var layoutUtils: LayoutUtils
    /**
     * Five counts in the order general, time, special, kids, default. getSections replaces the
     * whole list on each call, and the adapter reads it to split the grid into sections.
     */
    var itemsPerSection: ArrayList<Int> = ArrayList()
    /**
     * The five sections joined end to end. getSections clears and refills it, so it only holds the
     * result of the latest call.
     */
    var finalData: ArrayList<Category> = ArrayList()
    private lateinit var preferences: SharedPreferences
    /**
     * Null when no usable list is saved, which sends onViewCreated down the network path.
     */
    private var categoryData : ArrayList<Category>? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_category, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The lines below expect an attached activity, because these two lateinit fields are set
        // only here.
        activity?.let {
            thisActivity = it
            preferences = it.getSharedPreferences("prefs", Context.MODE_PRIVATE)
        }
        layoutUtils = LayoutUtils()
        apiEndpoints = APIService().getAPIService(thisActivity, false)
        progressBar = requireView().findViewById(R.id.category_pgBar)
        // Replaces the bar's default indeterminate drawable with the three-bounce sprite.
        progressBar.indeterminateDrawable = threeBounce
        requireView().findViewById<RecyclerView>(R.id.category_rv).apply {
            layoutManager = GridLayoutManager(thisActivity, 2)
        }

        // When a saved list exists, no request is made here; the list is only fetched again if the
        // retry layout is tapped.
        categoryData = layoutUtils.getCategories(preferences)
        if (categoryData != null) {
            getSections(categoryData!!)
            setAdapter(finalData, itemsPerSection)
        }else {
            getCategories()
        }

        // This layout is visible only after onFailure, so it serves as the retry button.
        requireView().findViewById<RelativeLayout>(R.id.category_rl).setOnClickListener {
            getCategories()
        }
    }

    /**
     * Hidden categories are removed before the adapter is built. The click handler looks up the
     * same filtered list the grid shows: for data [A, B hidden, C], position 1 is C.
     */
    private fun setAdapter(data: List<Category>, itemsPerSection: ArrayList<Int>) {
        val dataWithoutCategory = ArrayList<Category>()

        for (category in data) {
            if (category.id !in Constants.categoriesHidden)
                dataWithoutCategory.add(category)
        }

        requireView().findViewById<RecyclerView>(R.id.category_rv).apply {
            adapter = CategoryAdapter(dataWithoutCategory, itemsPerSection, thisActivity, object : IRVClick{
                override fun onPositionClicked(position: Int) {
                    startActivity(Router.getCategoryDetailIntent(thisActivity).apply {
                        putExtra("currentCategory", dataWithoutCategory[position].id)
                        putExtra("currentCategoryTitle", dataWithoutCategory[position].name)
                    })
                }
            })
        }
    }

    private fun getCategories() {
        // Clears the error views so that a retry starts from the loading state.
        progressBar.visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.category_tv_noData).visibility = View.GONE
        requireView().findViewById<RelativeLayout>(R.id.category_rl).visibility = View.GONE

        apiEndpoints.getCategories().enqueue(object : Callback<ArrayList<Category>> {
            override fun onResponse(call: Call<ArrayList<Category>>, response: Response<ArrayList<Category>>) {
                // A successful status with a null body is treated like a network error.
                if (response.isSuccessful && response.body() != null) {
                    progressBar.visibility = View.GONE

                    // Save categories
                    preferences.edit()
                        .putString("categories", Gson().toJson(response.body()))
                        .apply()

                    // Must run before the loop below, because it fills finalData and
                    // itemsPerSection from the new response.
                    getSections(response.body()!!)
                    // Applies the same hidden-category filter as setAdapter, so positions in the
                    // click handler match the displayed list.
                    var listToDisplay = ArrayList<Category>()
                    for (category in finalData) {
                        if (category.id !in Constants.categoriesHidden)
                            listToDisplay.add(category)
                    }

                    // The answer can come after the screen was left, when there is no view to fill.
                    view?.findViewById<RecyclerView>(R.id.category_rv)?.apply {
                        adapter = CategoryAdapter(listToDisplay, itemsPerSection, thisActivity, object : IRVClick{
                            override fun onPositionClicked(position: Int) {
                                startActivity(Router.getCategoryDetailIntent(thisActivity).apply {
                                    putExtra("currentCategory", listToDisplay[position].id)
                                    putExtra("currentCategoryTitle", listToDisplay[position].name)
                                })
                            }
                        })
                    }
                } else {
                    // Calls onFailure directly with nulls, which is why its parameters are
                    // nullable.
                    onFailure(null, null)
                }
            }

            override fun onFailure(call: Call<ArrayList<Category>>?, t: Throwable?) {
                // Ends the loading state and shows the no-data text together with the retry
                // layout.
                progressBar.visibility = View.GONE
                view?.findViewById<TextView>(R.id.category_tv_noData)?.visibility = View.VISIBLE
                view?.findViewById<RelativeLayout>(R.id.category_rl)?.visibility = View.VISIBLE
            }
        })
    }

    /**
     * Splits the categories into five sections by ID list and puts them in finalData, keeping
     * input order inside each section. A category in none of the lists is left out; one in two
     * lists appears in both.
     */
    fun getSections(data: ArrayList<Category>) {
        val generalCategories = ArrayList<Category>()
        data.forEach { category ->
            if (category.id in Constants.IDS_General) {
                generalCategories.add(category)
            }
        }

        val timeCategories = ArrayList<Category>()
        data.forEach { category ->
            if (category.id in Constants.IDS_Time) {
                timeCategories.add(category)
            }
        }

        val specialCategories = ArrayList<Category>()
        data.forEach { category ->
            if (category.id in Constants.IDS_Special) {
                specialCategories.add(category)
            }
        }

        val kidsCategories = ArrayList<Category>()
        data.forEach { category ->
            if (category.id in Constants.IDS_Kids) {
                kidsCategories.add(category)
            }
        }

        val defaultCategories = ArrayList<Category>()
        data.forEach { category ->
            if (category.id in Constants.IDS_Default) {
                defaultCategories.add(category)
            }
        }

        // For example, three general IDs, one time ID and no others give [3, 1, 0, 0, 0], and the
        // fourth item of finalData is the time one.
        itemsPerSection = arrayListOf(generalCategories.size, timeCategories.size, specialCategories.size, kidsCategories.size, defaultCategories.size)

        // Join data
        finalData.clear()
        // The join order must match the order of the counts in itemsPerSection, or the adapter
        // will split the sections in the wrong places.
        finalData.addAll(generalCategories)
        finalData.addAll(timeCategories)
        finalData.addAll(specialCategories)
        finalData.addAll(kidsCategories)
        finalData.addAll(defaultCategories)
    }
}
