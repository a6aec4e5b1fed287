/*
 * Shows a two-column staggered grid of recent posts, cached in shared preferences for up to a day,
 * and lets the user add or remove posts as favourites. A full load is a chain of callbacks:
 * bookmark categories, then the user's favourite post ids, then a page of posts, then image
 * lookups for posts whose image is missing or is the text "false". Each successful step saves its
 * result to preferences before starting the next. startSpinner marks loading by making trendy_rv
 * unclickable, and the scroll listener reads that flag to block scrolling and to decide when to
 * offer more posts. The same bottom panel, trendy_rl, is also the retry button: errorType records
 * which step failed and a tap restarts there, while isGettingNew decides whether a fetched page
 * replaces the list or is appended to it.
 */
package com.gallevex.thermomixandroid.fragments

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import com.gallevex.thermomixandroid.R
import com.gallevex.thermomixandroid.adapter.TrendyAdapter
import com.gallevex.thermomixandroid.common.LayoutUtils
import com.gallevex.thermomixandroid.common.Router
import com.gallevex.thermomixandroid.dialog.CustomDialog
import com.gallevex.thermomixandroid.dialog.FavouriteDialog
import com.gallevex.thermomixandroid.dialog.category.AddCategoryDialog
import com.gallevex.thermomixandroid.interfaces.IRVTrendyClicked
import com.gallevex.thermomixandroid.model.ImagePost
import com.gallevex.thermomixandroid.model.bookmarks.category.AddNewBookmarkCategory
import com.gallevex.thermomixandroid.model.bookmarks.category.BookmarkCategory
import com.gallevex.thermomixandroid.model.bookmarks.favourite.AddNewFavourite
import com.gallevex.thermomixandroid.model.bookmarks.favourite.Favourite
import com.gallevex.thermomixandroid.model.posts.Posts
import com.gallevex.thermomixandroid.service.APIService
import com.gallevex.thermomixandroid.service.Endpoints
import com.gallevex.thermomixandroid.service.UserAPIService
import com.github.ybq.android.spinkit.sprite.Sprite
import com.github.ybq.android.spinkit.style.ThreeBounce
import com.google.gson.Gson

import kotlinx.android.synthetic.main.fragment_trendy.*

import java.text.SimpleDateFormat
import java.util.Calendar

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TrendyFragment : Fragment() {

    private lateinit var progressBar: ProgressBar
    /**
     * A single ThreeBounce animation kept for the fragment's life; onViewCreated installs it as
     * the progress bar's indeterminate drawable.
     */
    private val threeBounce: Sprite = ThreeBounce()

    private lateinit var thisActivity: FragmentActivity
    private lateinit var apiEndpoints: Endpoints
    private lateinit var userApiEndpoints: Endpoints
    private lateinit var layoutUtils: LayoutUtils
    /**
     * The posts the adapter shows. It is set from the cache, from a fetched first page, or to an
     * empty list by a failure handler during a fresh load, which is what lets updateUIonFailure
     * read it without touching an uninitialised lateinit.
     */
    private lateinit var postsData: ArrayList<Posts>
    private lateinit var bookmarkCategories: ArrayList<BookmarkCategory>
    private lateinit var preferences: SharedPreferences
    /**
     * Ids of posts the user has favourited. A click checks this list for the isFavourite extra
     * sent to the detail screen, and each change is written back to preferences as JSON.
     */
    private var favouritePosts = arrayListOf<Int>()
    /**
     * finishedImageCounter counts image lookups that have finished, whether they succeeded or
     * failed. imageCounter counts the lookups that were started.
     */
    private var finishedImageCounter = 0
    private var imageCounter = 0

    /**
     * Next page to request. It starts at 1, can be restored from the cache, and goes up by one
     * after each page that loads, so the more panel always asks for the following page.
     */
    var currentPage = 1
    /**
     * True while a fresh load runs: the next page then replaces postsData and gets a new adapter,
     * and failures empty the list so the retry panel appears. False means a fetched page is
     * appended.
     */
    var isGettingNew = false
    /**
     * Chooses the step a tap on trendy_rl restarts: 0 posts, 1 bookmark categories, 2 favourites.
     * getPosts resets it to 0 when it starts, so after a good page the panel acts as the more
     * button.
     */
    var errorType = 0
    /**
     * Set only by addCategory, so the next getBookmarkCategories stops after saving categories and
     * shows a success dialog instead of going on to favourites and posts.
     */
    private var onlyRefresh = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_trendy, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Both lateinit fields are assigned here and every later step uses them, so this must run
        // before any load starts.
        activity?.let {
            thisActivity = it
            preferences = it.getSharedPreferences("prefs", Context.MODE_PRIVATE)
        }

        layoutUtils = LayoutUtils()
        val service = APIService()
        // Posts and image lookups are requested through apiEndpoints; bookmark and favourite calls
        // use a separate UserAPIService endpoint created per call.
        apiEndpoints = service.getAPIService(thisActivity, false)

        progressBar = trendy_pgBar
        progressBar.indeterminateDrawable = threeBounce

        // The cache is used only when posts, favourites, bookmark categories and a saved date are
        // all present; any missing piece falls through to getNewData, which fetches everything
        // again.
        val localTrendyPosts = layoutUtils.getTrendyPosts(preferences)
        if (localTrendyPosts != null) {
            val localFavPosts = layoutUtils.getFavouritePosts(preferences)
            if (localFavPosts != null) {
                val localBookmarkCategories = layoutUtils.getBookmarkCategories(preferences)
                if (localBookmarkCategories != null) {
                    bookmarkCategories = localBookmarkCategories
                    favouritePosts = localFavPosts
                    val date = preferences.getString("trendyPostsDate", "")
                    if (date != null) {
                        // Cached posts are reloaded once they are at least a day old
                        val currentDate = Calendar.getInstance().time
                        val simpleDateFormat = SimpleDateFormat("dd/MM/yyyy")
                        val confirmationDate = simpleDateFormat.parse(date)!!
                        val diffInMs = currentDate.time - confirmationDate.time
                        // The saved date parses to midnight of the day it was saved. Example:
                        // saved on one day, at 23:00 that day the gap is 23 hours, 23 / 24 = 0, so
                        // the cache stays; at noon the next day it is 36 hours, 36 / 24 = 1, so
                        // data is fetched again.
                        val diffInDays = diffInMs / DateUtils.DAY_IN_MILLIS
                        if (diffInDays >= 1) getNewData()
                        else {
                            // No spinner runs on the cached path, so the list is made clickable
                            // here as startSpinner(false) would; the scroll listener needs that to
                            // allow scrolling and show the more panel.
                            trendy_rv.isClickable = true
                            postsData = localTrendyPosts
                            val lastId = preferences.getString("currentTrendyPost", "")
                            // currentTrendyPost holds the next page to fetch, saved by getPosts
                            // after it advanced currentPage.
                            currentPage = lastId!!.toInt()
                            // postsData and the list passed here are the same object; click
                            // handlers look posts up through postsData by adapter position.
                            trendy_rv.adapter =
                                TrendyAdapter(localTrendyPosts, thisActivity, object :
                                    IRVTrendyClicked {
                                    override fun onPositionClicked(position: Int) {
                                        // Favourite state is looked up at click time, so changes
                                        // made since the adapter was built are reflected in the
                                        // extra sent to the detail screen.
                                        val isFavourite =
                                            favouritePosts.contains(postsData[position].id)
                                        startActivity(
                                            Router.getDetailIntent(thisActivity).apply {
                                                putExtra("currentPost", postsData[position])
                                                putExtra("isFavourite", isFavourite)
                                            }
                                        )
                                    }

                                    // The flag from the adapter picks the action: true opens the
                                    // category picker in setFavourite, false deletes the favourite
                                    // on the server through removeFavourite.
                                    override fun heartSelected(position: Int, isFavourite: Boolean) {
                                        if (isFavourite) setFavourite(position)
                                        else removeFavourite(position)
                                    }
                                })
                        }
                    } else getNewData()
                } else getNewData()
            } else getNewData()
        } else getNewData()
        // Runs on both paths; the listeners it installs read trendy_rv.isClickable and errorType
        // when events happen, so a fetch still in flight does not matter.
        setUpUI()
    }

    override fun onResume() {
        super.onResume()
        // Before the first adapter exists there is nothing to redraw; afterwards favourites and
        // categories are reread from preferences and the whole list is redrawn so it matches what
        // is stored.
        if (trendy_rv.adapter != null) {
            val storedFavouritePosts = layoutUtils.getFavouritePosts(preferences)
            if (storedFavouritePosts != null) {
                favouritePosts.clear()
                favouritePosts = storedFavouritePosts
            }
            val storedCategories = layoutUtils.getBookmarkCategories(preferences)
            if (storedCategories != null) {
                bookmarkCategories.clear()
                bookmarkCategories = storedCategories
            }
            trendy_rv.adapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Starts the full chain: getBookmarkCategories leads to getFavouritePosts and then to
     * getPosts(currentPage).
     */
    private fun getNewData() {
        isGettingNew = true
        getBookmarkCategories()
    }

    /**
     * currentPost is an adapter position into postsData, not a post id. Nothing reaches the server
     * until the dialog's onAccept supplies a category id.
     */
    fun setFavourite(currentPost: Int) {
        val dialog = FavouriteDialog.createDialog()
        dialog.setListener(object : FavouriteDialog.DialogListener {
            override fun onAccept(id: String) {
                startSpinner(true)
                userApiEndpoints = UserAPIService().getAPIService(thisActivity)
                // The category id from the dialog goes with the post id, as text, into
                // AddNewFavourite.
                userApiEndpoints.addNewFavourite(
                    AddNewFavourite(
                        postsData[currentPost].id.toString(),
                        id
                    )
                ).enqueue(object : Callback<String> {
                    override fun onResponse(call: Call<String>, response: Response<String>) {
                        if (response.isSuccessful) {
                            response.body()?.let {
                                // The server reports success with the body "1"; any other body, a
                                // missing body or an error status ends in onFailure with null
                                // arguments, which its nullable parameters allow.
                                if (it == "1") {
                                    startSpinner(false)
                                    // The id is added locally only after the server accepts it,
                                    // and then the whole list is saved as JSON under
                                    // favouritePosts.
                                    favouritePosts.add(postsData[currentPost].id!!)
                                    preferences.edit().putString("favouritePosts", Gson().toJson(favouritePosts))
                                        .apply()
                                    // The ?. calls let this run when the response arrives after
                                    // the view is gone.
                                    trendy_rv?.adapter?.notifyDataSetChanged()
                                } else onFailure(null, null)
                            } ?: onFailure(null, null)
                        } else onFailure(null, null)
                    }

                    override fun onFailure(call: Call<String>?, t: Throwable?) {
                        startSpinner(false)
                        CustomDialog.createDialog(CustomDialog.DialogType.ADD_FAVOURITE_ERROR)
                            .apply {
                                setListener(object : CustomDialog.DialogListener {
                                    override fun onAccept() {}
                                })
                            }
                            .show(thisActivity.supportFragmentManager, "")
                    }
                })
            }

            // Creating a category from inside the favourite dialog opens a second dialog; its
            // entered name and privacy are passed on to addCategory.
            override fun addCategory() {
                AddCategoryDialog.createDialog().apply {
                    setListener(object : AddCategoryDialog.DialogListener {
                        override fun onAccept(name: String, privacy: Int) {
                            addCategory(name, privacy)
                        }
                    })
                }.show(thisActivity.supportFragmentManager, "")
            }
        })
        dialog.show(thisActivity.supportFragmentManager, "")
    }

    /**
     * The server deletes a favourite by its own id, not by the post id, so the user's full
     * favourite list is fetched first to find the entry for this post.
     */
    fun removeFavourite(currentPost: Int) {
        startSpinner(true)
        userApiEndpoints = UserAPIService().getAPIService(thisActivity)
        userApiEndpoints.getFavourites().enqueue(object : Callback<ArrayList<Favourite>> {
            override fun onResponse(
                call: Call<ArrayList<Favourite>>,
                response: Response<ArrayList<Favourite>>
            ) {
                if (response.isSuccessful) {
                    response.body()?.let {
                        val list = arrayListOf<Favourite>()
                        for (i in it) {
                            // objectId must be numeric text, since it is compared with the post id
                            // as an Int; a favourite without one is skipped.
                            if (i.objectId?.toInt() == postsData[currentPost].id) {
                                list.add(i)
                            }
                        }
                        // Only the first match is deleted; no match, or a match without an id,
                        // shows the delete error dialog and stops the spinner.
                        if (list.size > 0) {
                            val id = list[0].id
                            id?.let {
                                val postId = postsData[currentPost].id!!
                                removeFromBackend(it, postId)
                            } ?: onFailure(null, null)
                        } else onFailure(null, null)
                    } ?: onFailure(null, null)
                } else onFailure(null, null)
            }

            override fun onFailure(call: Call<ArrayList<Favourite>>?, t: Throwable?) {
                startSpinner(false)
                CustomDialog.createDialog(CustomDialog.DialogType.DELETE_FAVOURITE_ERROR)
                    .apply {
                        setListener(object : CustomDialog.DialogListener {
                            override fun onAccept() {}
                        })
                    }
                    .show(thisActivity.supportFragmentManager, "")
            }
        })
    }

    /**
     * Second half of removeFavourite: the spinner it started is stopped here on both success and
     * failure.
     */
    private fun removeFromBackend(favouriteId: String, postId: Int) {
        userApiEndpoints = UserAPIService().getAPIService(thisActivity)
        userApiEndpoints.deleteBookmark(favouriteId).enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                if (response.isSuccessful) {
                    response.body()?.let {
                        if (it == "1") {
                            startSpinner(false)
                            // On a Kotlin list of Int, remove takes the element, so this drops the
                            // post id itself and not the entry at that index.
                            favouritePosts.remove(postId)
                            preferences.edit().putString("favouritePosts", Gson().toJson(favouritePosts)).apply()
                            trendy_rv?.adapter?.notifyDataSetChanged()
                        } else onFailure(null, null)
                    } ?: onFailure(null, null)
                } else onFailure(null, null)
            }

            override fun onFailure(call: Call<String>?, t: Throwable?) {
                startSpinner(false)
                CustomDialog.createDialog(CustomDialog.DialogType.DELETE_FAVOURITE_ERROR)
                    .apply {
                        setListener(object : CustomDialog.DialogListener {
                            override fun onAccept() {}
                        })
                    }
                    .show(thisActivity.supportFragmentManager, "")
            }
        })
    }

    /**
     * Shared by a full load and by the refresh after addCategory; onlyRefresh picks the branch.
     * The category list is saved to preferences as JSON before either branch runs.
     */
    private fun getBookmarkCategories() {
        startSpinner(true)
        userApiEndpoints = UserAPIService().getAPIService(thisActivity)
        userApiEndpoints.getBookmarkCategories()
            .enqueue(object : Callback<ArrayList<BookmarkCategory>> {
                override fun onResponse(
                    call: Call<ArrayList<BookmarkCategory>>,
                    response: Response<ArrayList<BookmarkCategory>>
                ) {
                    if (response.isSuccessful) {
                        response.body()?.let {
                            bookmarkCategories = it
                            preferences.edit().putString("bookmarksCategories", Gson().toJson(bookmarkCategories))
                                .apply()
                            if (onlyRefresh) {
                                startSpinner(false)
                                // Cleared here so the next call is a full load again.
                                onlyRefresh = false
                                CustomDialog.createDialog(CustomDialog.DialogType.ADD_CATEGORY_SUCCESS)
                                    .apply {
                                        setListener(object : CustomDialog.DialogListener {
                                            override fun onAccept() {}
                                        })
                                    }
                                    .show(thisActivity.supportFragmentManager, "")
                            } else getFavouritePosts()
                        } ?: onFailure(null, null)
                    } else onFailure(null, null)
                }

                // Emptying postsData makes updateUIonFailure show the retry panel, when no posts
                // are shown yet. A failed reload after a new category keeps the posts, and the
                // next tap on trendy_rl loads the chain again.
                override fun onFailure(call: Call<ArrayList<BookmarkCategory>>?, t: Throwable?) {
                    errorType = 1
                    startSpinner(false)
                    onlyRefresh = false
                    if (isGettingNew) postsData = arrayListOf()
                    updateUIonFailure()
                }
            })
    }

    /**
     * Second step of the chain. Favourites with a null objectId are skipped; the rest must parse
     * as Int.
     */
    private fun getFavouritePosts() {
        userApiEndpoints = UserAPIService().getAPIService(thisActivity)
        userApiEndpoints.getFavourites().enqueue(object : Callback<ArrayList<Favourite>> {
            override fun onResponse(
                call: Call<ArrayList<Favourite>>,
                response: Response<ArrayList<Favourite>>
            ) {
                if (response.isSuccessful) {
                    response.body()?.let {
                        // The server's list replaces any cached one.
                        favouritePosts.clear()
                        for (i in it) {
                            i.objectId?.let { id -> favouritePosts.add(id.toInt()) }
                        }
                        preferences.edit().putString("favouritePosts", Gson().toJson(favouritePosts)).apply()
                        // Continues the chain with the stored next page.
                        getPosts(currentPage)
                    } ?: onFailure(null, null)
                } else onFailure(null, null)
            }

            override fun onFailure(call: Call<ArrayList<Favourite>>?, t: Throwable?) {
                errorType = 2
                startSpinner(false)
                if (isGettingNew) postsData = arrayListOf()
                updateUIonFailure()
            }
        })
    }

    /**
     * Final step of the chain, also called directly by the more and retry panel; it asks for 25
     * posts of the given page.
     */
    private fun getPosts(page: Int) {
        startSpinner(true)
        errorType = 0
        apiEndpoints.getRecentPosts("25", page.toString())
            .enqueue(object : Callback<ArrayList<Posts>> {
                override fun onResponse(
                    call: Call<ArrayList<Posts>>,
                    response: Response<ArrayList<Posts>>
                ) {
                    if (response.isSuccessful) {
                        // The spinner stops on any successful status, before the body is checked.
                        startSpinner(false)
                        response.body()?.let {
                            // A fresh load gets a new adapter over the new list; an append adds to
                            // the existing list and only notifies the current adapter.
                            if (isGettingNew) {
                                postsData = it
                                trendy_rv?.adapter =
                                    TrendyAdapter(postsData, thisActivity, object :
                                        IRVTrendyClicked {
                                        override fun onPositionClicked(position: Int) {
                                            val isFavourite =
                                                favouritePosts.contains(postsData[position].id)
                                            startActivity(
                                                Router.getDetailIntent(thisActivity).apply {
                                                    putExtra("currentPost", postsData[position])
                                                    putExtra("isFavourite", isFavourite)
                                                }
                                            )
                                        }

                                        override fun heartSelected(
                                            position: Int,
                                            isFavourite: Boolean
                                        ) {
                                            if (isFavourite) setFavourite(position)
                                            else removeFavourite(position)
                                        }
                                    })
                            } else postsData.addAll(it)
                            if (!isGettingNew) trendy_rv?.adapter?.notifyDataSetChanged()
                            // currentPage is advanced and isGettingNew cleared before saving, so
                            // the stored page number is the next one to request and a later failed
                            // page no longer empties the list.
                            currentPage += 1
                            isGettingNew = false
                            // The whole list, every page loaded so far, is written each time
                            // together with the date from layoutUtils, so the cache restores
                            // everything already scrolled through.
                            preferences.edit().putString("trendyPosts", Gson().toJson(postsData)).apply()
                            preferences.edit()
                                .putString("currentTrendyPost", currentPage.toString())
                                .apply()
                            preferences.edit()
                                .putString(
                                    "trendyPostsDate",
                                    layoutUtils.getCurrentDate()
                                ).apply()
                            // Image lookups start after the list is shown and redraw it once they
                            // have all finished.
                            checkFalseUrlImages()
                        } ?: onFailure(null, null)
                    } else onFailure(null, null)
                }

                // A failed later page keeps the posts that the adapter shows.
                override fun onFailure(call: Call<ArrayList<Posts>>?, t: Throwable?) {
                    errorType = 0
                    startSpinner(false)
                    if (isGettingNew) postsData = arrayListOf()
                    updateUIonFailure()
                }
            })
    }

    /**
     * Scans every loaded post, not only the new page; a post whose image is null or the text
     * "false" gets a lookup, while posts already fixed hold a url and are skipped. Retrofit
     * delivers callbacks on the Android main thread, so none can finish before this loop returns
     * and every lookup has been counted.
     */
    fun checkFalseUrlImages() {
        for (post in postsData) {
            post.acf.image?.let {
                if (it == "false") {
                    imageCounter += 1
                    getImageFromPost(post)
                }
            } ?: run {
                imageCounter += 1
                getImageFromPost(post)
            }
        }
    }

    private fun getImageFromPost(post: Posts) {
        post.links?.let {
            it.featureMedia?.let {
                it[0]?.let {
                    it["href"]?.let {
                        // The media id is the last path segment of the href: ".../media/42" gives
                        // "42".
                        val imageId = it.split("/")[it.split("/").size - 1]
                        apiEndpoints.getImageFromPost(imageId)
                            .enqueue(object : Callback<ImagePost> {
                                override fun onResponse(
                                    call: Call<ImagePost>,
                                    response: Response<ImagePost>
                                ) {
                                    if (response.isSuccessful) {
                                        response.body()?.let { responseBody ->
                                            responseBody.guid?.let {
                                                it["rendered"]?.let {
                                                    // Rebuild the image url with the https scheme
                                                    val secureUrl = it.split(":", limit = 2)
                                                    post.acf.image = "https:${secureUrl[1]}"
                                                    imageLookupFinished()
                                                } ?: onFailure(null, null)
                                            } ?: onFailure(null, null)
                                        } ?: onFailure(null, null)
                                    } else onFailure(null, null)
                                }

                                // A failed lookup still counts as finished, so the post keeps its
                                // old image value; the last lookup to finish redraws either way.
                                override fun onFailure(call: Call<ImagePost>?, t: Throwable?) {
                                    imageLookupFinished()
                                }
                            })
                    }
                }
            }
        } ?: imageCounter-- // A post with no featured media starts no lookup, so it is not counted.
    }

    /**
     * Redraws once when finished lookups equal started ones, then zeroes both so the next scan
     * counts from scratch. Example: three lookups started; the third to finish makes 3 == 3 and
     * triggers a single redraw.
     */
    private fun imageLookupFinished() {
        finishedImageCounter += 1
        if (imageCounter == finishedImageCounter) {
            trendy_rv?.adapter?.notifyDataSetChanged()
            finishedImageCounter = 0
            imageCounter = 0
        }
    }

    /**
     * Creates a category on the server. On "1" it sets onlyRefresh and reloads categories, so
     * posts and favourites are not fetched again; the spinner keeps running until that reload
     * ends.
     */
    fun addCategory(name: String, privacy: Int) {
        startSpinner(true)
        apiEndpoints = UserAPIService().getAPIService(thisActivity)
        apiEndpoints.addNewBookmarkCategory(
            AddNewBookmarkCategory(name, privacy)
        ).enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                if (response.isSuccessful) {
                    response.body()?.let {
                        if (it == "1") {
                            onlyRefresh = true
                            getBookmarkCategories()
                        } else onFailure(null, null)
                    } ?: onFailure(null, null)
                } else onFailure(null, null)
            }

            override fun onFailure(call: Call<String>?, t: Throwable?) {
                startSpinner(false)
                CustomDialog.createDialog(CustomDialog.DialogType.ADD_CATEGORY_ERROR).apply {
                    setListener(object : CustomDialog.DialogListener {
                        override fun onAccept() {}
                    })
                }
                    .show(thisActivity.supportFragmentManager, "")
            }
        })
    }

    private fun setUpUI() {
        // The panel serves as both retry and more button, and errorType chooses the step. After a
        // successful page errorType is 0, so a tap loads currentPage and appends it.
        trendy_rl.setOnClickListener {
            when (errorType) {
                0 -> getPosts(currentPage)
                1 -> getBookmarkCategories()
                2 -> getFavouritePosts()
            }
        }

        trendy_rv.layoutManager =
            StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        trendy_rv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // While a load runs trendy_rv is unclickable, so any scroll is halted.
                if (!trendy_rv.isClickable) {
                    trendy_rv.stopScroll()
                    trendy_rv.stopNestedScroll()
                }
                // canScrollVertically(1) is false at the bottom, where the more panel appears
                // unless a load is running; scrolling anywhere else hides the panel.
                if (!recyclerView.canScrollVertically(1)) {
                    if (trendy_rv.isClickable) showMoreButton()
                } else trendy_rl.visibility = View.GONE
            }
        })
    }

    /**
     * Every load start and end passes through here. It hides both panels and sets
     * trendy_rv.isClickable to the opposite of show, which the scroll listener reads as loading.
     * Exceptions from touching views are caught and printed, so a callback that arrives after the
     * view is gone does not crash here.
     */
    fun startSpinner(show: Boolean) {
        try {
            trendy_rl.visibility = View.GONE
            trendy_tv_noData.visibility = View.GONE
            trendy_rv.isClickable = !show
            progressBar.visibility = if (show) View.VISIBLE else View.GONE
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The retry panel is shown only when no posts are loaded, and only while the screen is shown.
     */
    fun updateUIonFailure() {
        if (postsData.isEmpty() && view != null) {
            trendy_rl.visibility = View.VISIBLE
            trendy_tv_noData.visibility = View.VISIBLE
            trendy_tv.text = getString(R.string.global_refresh)
            trendy_iv.setImageDrawable(
                ContextCompat.getDrawable(
                    thisActivity,
                    R.drawable.ic_refresh
                )
            )
        }
    }

    /**
     * Unlike updateUIonFailure it leaves trendy_tv_noData hidden, so only the panel with the more
     * label and arrow icon appears.
     */
    private fun showMoreButton() {
        trendy_rl.visibility = View.VISIBLE
        trendy_tv.text = getString(R.string.global_more)
        trendy_iv.setImageDrawable(
            ContextCompat.getDrawable(
                thisActivity,
                R.drawable.ic_arrow_left
            )
        )
    }
}
