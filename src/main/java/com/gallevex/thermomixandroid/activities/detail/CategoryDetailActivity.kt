/*
 * Shows the posts of one category in a two-column staggered grid, loading them page by page from
 * the API. onCreate reads the category id and title from the intent and requests the first page.
 * Each successful response either builds the adapter (page 1) or appends to postsData, then
 * advances currentPage. After every page, posts whose image field is null or the string "false"
 * trigger a second request that resolves an image URL from the post's featured-media link, and
 * shared counters redraw the grid once that batch has finished. One bottom bar acts as either a
 * "more" or a "refresh" button, and the list's clickable flag marks whether a page request is
 * running.
 */
package com.gallevex.thermomixandroid.activities.detail

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import com.gallevex.thermomixandroid.R
import com.gallevex.thermomixandroid.adapter.CategoryDetailAdapter
import com.gallevex.thermomixandroid.common.LayoutUtils
import com.gallevex.thermomixandroid.common.Router
import com.gallevex.thermomixandroid.interfaces.IRVClick
import com.gallevex.thermomixandroid.model.ImagePost
import com.gallevex.thermomixandroid.model.posts.Posts
import com.gallevex.thermomixandroid.service.APIService
import com.gallevex.thermomixandroid.service.Endpoints
import com.github.ybq.android.spinkit.SpinKitView
import com.github.ybq.android.spinkit.sprite.Sprite
import com.github.ybq.android.spinkit.style.ThreeBounce

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CategoryDetailActivity : AppCompatActivity() {

    private lateinit var apiEndpoints: Endpoints
    private var categoryId: Int? = null
    private lateinit var layoutUtils: LayoutUtils
    private lateinit var preferences: SharedPreferences
    /**
     * imageCounter counts image requests started and finishedImageCounter counts those that
     * finished. The grid is redrawn once the two are equal.
     */
    private var imageCounter = 0
    private var finishedImageCounter = 0

    /**
     * Next page to request. It starts at 1 and is raised only after a page arrives with a body, so
     * a failed request leaves it unchanged and a retry asks for the same page again.
     */
    var currentPage = 1
    lateinit var progressBar: ProgressBar
    private val threeBounce: Sprite = ThreeBounce()
    /**
     * Set by the first page's response, or to an empty list by a failed first page. The adapter is
     * given this same list, so posts appended later appear after notifyDataSetChanged.
     */
    lateinit var postsData: ArrayList<Posts>
    /**
     * Assigned only when LayoutUtils returns a non-null list. It is read once here and then by the
     * item click handler to build the isFavourite extra.
     */
    lateinit var favouriteIds: ArrayList<Int>
    private var title = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_category_detail)

        layoutUtils = LayoutUtils()
        apiEndpoints = APIService().getAPIService(this, false)
        progressBar = findViewById<SpinKitView>(R.id.categoryDetail_pgBar)
        progressBar.indeterminateDrawable = threeBounce
        preferences = getSharedPreferences("prefs", Context.MODE_PRIVATE)
        // getting favourite ids
        layoutUtils.getFavouritePosts(preferences)?.let {
            favouriteIds = it
        }

        // The first page is requested only when the category extra is present, and the title extra
        // is read under the same check.
        if (intent.hasExtra("currentCategory")) {
            categoryId = intent.getSerializableExtra("currentCategory") as Int
            title = intent.getSerializableExtra("currentCategoryTitle") as String
            getPostsByID()
        }

        // The request is asynchronous, so this runs before any response. The layout manager is
        // therefore in place before the adapter is attached.
        setUpUI()
    }

    private fun setUpUI() {
        findViewById<ImageView>(R.id.categoryDetail_ivBack).setOnClickListener {
            finish()
        }
        // Tapping the bar always requests currentPage, which is the next page after a success or
        // the same page after a failure.
        findViewById<RelativeLayout>(R.id.categoryDetail_rl).setOnClickListener {
            getPostsByID()
        }

        findViewById<TextView>(R.id.categoryDetail_tv_title).text = title
        findViewById<RecyclerView>(R.id.categoryDetail_rv).layoutManager =
            StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        findViewById<RecyclerView>(R.id.categoryDetail_rv).addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // startSpinner clears isClickable while a page loads, so any scroll gesture made
                // during loading is halted.
                if (!findViewById<RecyclerView>(R.id.categoryDetail_rv).isClickable) {
                    findViewById<RecyclerView>(R.id.categoryDetail_rv).stopScroll()
                    findViewById<RecyclerView>(R.id.categoryDetail_rv).stopNestedScroll()
                }

                // canScrollVertically(1) returns false at the bottom of the list. The "more" bar
                // appears there only when no request is running. Scrolling anywhere else hides the
                // bar.
                if (!recyclerView.canScrollVertically(1)) {
                    if (findViewById<RecyclerView>(R.id.categoryDetail_rv).isClickable) {
                        showMoreButton()
                    }
                } else {
                    findViewById<RelativeLayout>(R.id.categoryDetail_rl).visibility = View.GONE
                }
            }
        })
    }

    private fun getPostsByID() {
        // This hides the bar and the empty-list text and marks the list as busy before the request
        // starts.
        startSpinner(true)

        findViewById<RecyclerView>(R.id.categoryDetail_rv).visibility = View.VISIBLE

        // The category id, the fixed string "25" and the page number are all sent as strings.
        apiEndpoints.getPostsById(
            categoryId.toString(),
            "25",
            currentPage.toString()
        ).enqueue(object :
            Callback<ArrayList<Posts>> {
            override fun onResponse(
                call: Call<ArrayList<Posts>>,
                response: Response<ArrayList<Posts>>
            ) {
                startSpinner(false)
                if (response.isSuccessful) {
                    response.body()?.let { posts ->
                        progressBar.visibility = View.GONE
                        // For example, a first page of 0 posts shows the no-data text, and a first
                        // page of 10 posts builds the adapter. A later page of 25 posts is
                        // appended, so postsData then holds 35.
                        if (currentPage == 1) {
                            this@CategoryDetailActivity.postsData = posts
                            if (this@CategoryDetailActivity.postsData.size == 0) {
                                findViewById<TextView>(R.id.categoryDetail_tv_noData).text =
                                        getString(R.string.categoryDetail_noData_text)
                                 findViewById<TextView>(R.id.categoryDetail_tv_noData).visibility = (View.VISIBLE)
                                progressBar.visibility = View.GONE
                            } else {
                                    findViewById<RecyclerView>(R.id.categoryDetail_rv).adapter =
                                        CategoryDetailAdapter(
                                            this@CategoryDetailActivity.postsData,
                                            this@CategoryDetailActivity,
                                            object : IRVClick {
                                                // position indexes postsData, the list the adapter
                                                // shows. Favourite status comes from the ids read
                                                // once in onCreate, so it is not refreshed while
                                                // this screen is open.
                                                override fun onPositionClicked(position: Int) {
                                                    val isFavourite =
                                                        (favouriteIds.contains(postsData[position].id))

                                                    val detailIntent =
                                                        Router.getDetailIntent(this@CategoryDetailActivity)
                                                    detailIntent.putExtra(
                                                        "currentPost",
                                                        postsData[position]
                                                    )
                                                    detailIntent.putExtra("isFavourite", isFavourite)
                                                    startActivity(detailIntent)
                                                }
                                            })
                                // This runs after the adapter is attached, so the redraw triggered
                                // by the image lookups reaches the grid.
                                checkFalseUrlImages()
                            }
                        } else {
                            postsData.addAll(posts)
                            findViewById<RecyclerView>(R.id.categoryDetail_rv).adapter?.notifyDataSetChanged()
                            // The whole list is scanned again, but posts whose image was already
                            // replaced by a URL no longer match and start no new request.
                            checkFalseUrlImages()
                        }
                        // This is reached only with a non-null body. A null body takes the failure
                        // path below, so the page number stays put.
                        currentPage++
                    } ?: kotlin.run { onFailure(null, null) }
                } else {
                    onFailure(null, null)
                }
            }

            override fun onFailure(call: Call<ArrayList<Posts>>?, t: Throwable?) {
                startSpinner(false)
                // Only a failed first page leaves no list; later pages keep the one the adapter
                // holds.
                if (currentPage == 1) this@CategoryDetailActivity.postsData = arrayListOf()
                updateUIonFailure()
            }
        })
    }

    /**
     * Posts are counted before their request starts, one for each null or "false" image. For
     * example, 3 such posts set imageCounter to 3, and the grid redraws when the third lookup
     * finishes.
     */
    fun checkFalseUrlImages() {
        postsData.forEach { post ->
            if (post.acf.image != null) {
                if (post.acf.image == "false") {
                    imageCounter++
                    getImageFromPost(post)
                }
            } else {
                imageCounter++
                getImageFromPost(post)
            }
        }
    }

    private fun getImageFromPost(post: Posts) {
        post.links?.let { it ->
            it.featureMedia?.let {
                // Only the first featured-media entry is used. Its href is split on "/", and the
                // last segment is passed as the media id, so ".../media/123" sends "123".
                it[0]?.get("href")?.let { it ->
                    val splitted = it.split("/")
                    apiEndpoints.getImageFromPost(splitted[splitted.size - 1])
                        .enqueue(object : Callback<ImagePost> {
                            override fun onResponse(
                                call: Call<ImagePost>,
                                response: Response<ImagePost>
                            ) {
                                if (response.isSuccessful) {
                                    response.body()?.let {
                                        it.guid?.get("rendered")?.let {
                                            val separatedString = it.split(":", limit = 2)
                                            // This changes the post object held in postsData, so
                                            // the adapter shows the new URL at the next redraw.
                                            post.acf.image = "https:" + separatedString[1]
                                            imageLookupFinished()
                                        } ?: kotlin.run { onFailure(null, null) }
                                    } ?: kotlin.run { onFailure(null, null) }
                                } else {
                                    onFailure(null, null)
                                }
                            }

                            override fun onFailure(call: Call<ImagePost>?, t: Throwable?) {
                                // A failed image still counts as finished, and the last one to
                                // finish redraws the grid either way.
                                imageLookupFinished()
                            }
                        })
                }
            }
        } ?: imageCounter-- // A post with no featured media starts no request, so it is not counted.
    }

    private fun imageLookupFinished() {
        finishedImageCounter++
        if (imageCounter == finishedImageCounter) {
            findViewById<RecyclerView>(R.id.categoryDetail_rv).adapter?.notifyDataSetChanged()
            finishedImageCounter = 0
            imageCounter = 0
        }
    }

    /**
     * Both states hide the bar and the empty-list text. Only the spinner's visibility and the
     * list's busy flag depend on show.
     */
    fun startSpinner(show: Boolean) {
        findViewById<RelativeLayout>(R.id.categoryDetail_rl).visibility = View.GONE
        findViewById<RecyclerView>(R.id.categoryDetail_rv).isClickable = !show
        findViewById<TextView>(R.id.categoryDetail_tv_noData).visibility = View.GONE
        progressBar.visibility = if (show) View.VISIBLE else View.GONE
    }

    fun updateUIonFailure() {
        // The no-data text appears only when nothing is loaded. A failed later page keeps the
        // existing grid and shows just the refresh bar.
        if (postsData.isEmpty()) {
            findViewById<TextView>(R.id.categoryDetail_tv_noData)
                .visibility = View.VISIBLE
        }
        // The same bar serves as the retry button here and as the "more" button in showMoreButton.
        // Tapping it always calls getPostsByID with currentPage.
        findViewById<RelativeLayout>(R.id.categoryDetail_rl).visibility =
            View.VISIBLE
        findViewById<TextView>(R.id.categoryDetail_tv).text = getString(R.string.global_refresh)
        findViewById<ImageView>(R.id.categoryDetail_iv)
            .setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_refresh))
    }

    /**
     * This sets the bar's label and icon for loading more. Its click listener was set once in
     * setUpUI.
     */
    private fun showMoreButton() {
        findViewById<RelativeLayout>(R.id.categoryDetail_rl).visibility = View.VISIBLE
        findViewById<TextView>(R.id.categoryDetail_tv).text = getString(R.string.global_more)
        findViewById<ImageView>(R.id.categoryDetail_iv)
            .setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_arrow_left))
    }
}
