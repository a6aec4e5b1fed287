/*
 * Shows the user's saved posts, filters them by bookmark category with a row of chips, and adds,
 * edits or deletes categories or removes single bookmarks through the backend. Loading is a chain
 * of callbacks: getFavourites fetches the bookmarks, getCategories then fetches the categories,
 * and getPosts then requests each saved post. A failure at any step records errorType, so the
 * retry area repeats that step. After each change the lists are written to SharedPreferences under
 * "favourites", "favouritePosts" and "bookmarksCategories", and resetFilter later reloads
 * favourites from that stored copy and rebuilds the chips from bookmarkCategories. The flags
 * onlyRefresh and refreshFromEdit decide where a category fetch leads after an add or an edit.
 */
package com.gallevex.thermomixandroid.fragments

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.gallevex.thermomixandroid.R
import com.gallevex.thermomixandroid.common.LayoutUtils
import com.gallevex.thermomixandroid.customview.CustomTextView
import com.gallevex.thermomixandroid.dialog.CustomDialog
import com.gallevex.thermomixandroid.model.ImagePost
import com.gallevex.thermomixandroid.model.bookmarks.category.AddNewBookmarkCategory
import com.gallevex.thermomixandroid.model.bookmarks.category.BookmarkCategory
import com.gallevex.thermomixandroid.model.bookmarks.favourite.Favourite
import com.gallevex.thermomixandroid.model.posts.Posts
import com.gallevex.thermomixandroid.service.Endpoints
import com.gallevex.thermomixandroid.service.UserAPIService
import com.github.ybq.android.spinkit.SpinKitView
import com.github.ybq.android.spinkit.sprite.Sprite
import com.github.ybq.android.spinkit.style.ThreeBounce
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Network callbacks reach views through requireView or the view field, and most steps look each
 * view up again by id on every use instead of keeping references.
 */
class SavedFragment : Fragment() {

    /**
     * Holds the SpinKitView found in setUpUI; it is lateinit, so setUpUI must run before any
     * method that shows or hides it.
     */
    lateinit var progressBar: ProgressBar
    private lateinit var preferences: SharedPreferences
    internal lateinit var thisActivity: FragmentActivity
    private lateinit var apiEndpoints: Endpoints
    internal var postsData = arrayListOf<Posts>()
    /**
     * Set only when getFavourites receives a non-empty list; until then it is uninitialized, which
     * is why several callbacks test isInitialized before touching it and getFavourites clears it
     * inside a try.
     */
    internal lateinit var favourites: MutableList<Favourite>
    /**
     * Post ids parsed from each favourite's objectId; getPosts sends one request per entry.
     */
    internal var favouritePosts = arrayListOf<Int>()

    /**
     * True while the add, edit and delete buttons are shown; checkOptionsVisibility flips it.
     */
    private var isShowing: Boolean = false
    /**
     * 0 while all favourites are listed, 1 while a category chip narrows the list; a tap on "all"
     * does nothing when it is already 0.
     */
    private var filterSelected: Int = 0
    /**
     * Loaded from preferences in setUpUI when a stored copy exists, otherwise first set by a
     * successful category fetch.
     */
    internal lateinit var bookmarkCategories: ArrayList<BookmarkCategory>
    /**
     * Picks both the message updateUIonFailure shows and the request the retry area repeats.
     */
    internal var errorType: ErrorType = ErrorType.DEFAULT
    private val threeBounce: Sprite = ThreeBounce()
    private lateinit var layoutUtils: LayoutUtils
    /**
     * Number of image lookups counted as started; imageLookupFinished compares it with
     * finishedImageCounter.
     */
    private var imageCounter: Int = 0
    private var finishedImageCounter: Int = 0
    /**
     * Set by addCategory so the next getCategories shows a success dialog instead of loading
     * posts.
     */
    private var onlyRefresh: Boolean = false
    /**
     * Set by editCategory so the refresh after an edit ends with the filter rebuilt; cleared by
     * getFavourites on a non-empty answer or by updateCategories.
     */
    private var refreshFromEdit: Boolean = false
    /**
     * One listener shared by every filter chip; setUIConditions attaches it, so it must exist
     * before setUpFilter runs.
     */
    private lateinit var onTouchListener: View.OnTouchListener
    internal var categoryToEdit = ""

    enum class ErrorType {
        FAVOURITE, CATEGORY, POSTS, UPDATE, DEFAULT
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_saved, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // thisActivity and preferences are set only while the fragment is attached, and the lines
        // below depend on both.
        activity?.let {
            thisActivity = it
            preferences = thisActivity.getSharedPreferences("prefs", Context.MODE_PRIVATE)
        }
        apiEndpoints = UserAPIService().getAPIService(thisActivity)
        layoutUtils = LayoutUtils()
        // The UI is set up first so the spinner exists before getFavourites shows it.
        setUpUI()
        getFavourites()
    }

    private fun setUpUI() {
        // SpinKitView is itself a ProgressBar, so it fits the field, and the three-dot sprite
        // replaces its indeterminate drawable.
        progressBar = requireView().findViewById<SpinKitView>(R.id.favourite_pgBar)
        progressBar.indeterminateDrawable = threeBounce
        // Must come before any chip is created, because setUIConditions reads the lateinit
        // onTouchListener.
        setUpTouchListener()
        // A null result leaves bookmarkCategories uninitialized until getCategories succeeds.
        layoutUtils.getBookmarkCategories(preferences)?.let { bookmarkCategories = it }
        requireView().findViewById<RecyclerView>(R.id.favourite_rv).layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        // The retry area repeats only the step that failed: for example, when errorType is POSTS,
        // a tap shows the spinner and requests the posts again without refetching favourites or
        // categories. FAVOURITE needs no spinner call here because getFavourites starts it itself.
        requireView().findViewById<RelativeLayout>(R.id.favourite_rl).setOnClickListener {
            when (errorType) {
                ErrorType.FAVOURITE -> getFavourites()
                ErrorType.CATEGORY -> { startSpinner(true); getCategories() }
                ErrorType.POSTS -> { startSpinner(true); getPosts() }
                ErrorType.UPDATE -> updateCategories()
                else -> {}
            }
        }

        // Both animations are loaded once here and shared by the main button and the three option
        // listeners.
        val fab_open = AnimationUtils.loadAnimation(thisActivity, R.anim.fab_open)
        val fab_close = AnimationUtils.loadAnimation(thisActivity, R.anim.fab_close)

        requireView().findViewById<FloatingActionButton>(R.id.fab_main).setOnClickListener {
            checkOptionsVisibility(fab_close, fab_open)
        }
        requireView().findViewById<Button>(R.id.fab_add).setOnClickListener(AddCategoryClickListener(this, fab_close, fab_open))
        requireView().findViewById<Button>(R.id.fab_edit).setOnClickListener(SelectEditCategoryClickListener(this, fab_close, fab_open))
        requireView().findViewById<Button>(R.id.fab_delete).setOnClickListener(DeleteCategoryClickListener(this, fab_close, fab_open))
    }

    /**
     * Opening animates delete at once and edit and add after 100 and 200 ms, giving a staggered
     * fan; closing animates all three together and makes them unclickable. isShowing flips only at
     * the end, so startTimerForAnimation still sees the old value and picks the open animation.
     */
    internal fun checkOptionsVisibility(fab_close: Animation, fab_open: Animation) {
        val animation = if (!isShowing) fab_open else fab_close
        // Delete is made clickable on both paths here, and the closing branch turns it off again
        // below.
        requireView().findViewById<Button>(R.id.fab_delete).isClickable = true
        requireView().findViewById<Button>(R.id.fab_delete).startAnimation(animation)
        if (!isShowing) {
            requireView().findViewById<Button>(R.id.fab_edit).isClickable = true
            requireView().findViewById<Button>(R.id.fab_add).isClickable = true
            startTimerForAnimation(100, requireView().findViewById(R.id.fab_edit))
            startTimerForAnimation(200, requireView().findViewById(R.id.fab_add))
        } else {
            requireView().findViewById<Button>(R.id.fab_edit).startAnimation(animation)
            requireView().findViewById<Button>(R.id.fab_add).startAnimation(animation)
            requireView().findViewById<Button>(R.id.fab_edit).isClickable = false
            requireView().findViewById<Button>(R.id.fab_delete).isClickable = false
            requireView().findViewById<Button>(R.id.fab_add).isClickable = false
        }
        isShowing = !isShowing
    }

    /**
     * Loads new animation instances on each call and chooses between them from isShowing as it
     * stands before checkOptionsVisibility flips it.
     */
    private fun startTimerForAnimation(time: Long, view: Button) {
        val fab_open = AnimationUtils.loadAnimation(thisActivity, R.anim.fab_open)
        val fab_close = AnimationUtils.loadAnimation(thisActivity, R.anim.fab_close)
        val animation = if (isShowing) fab_close else fab_open
        AnimationCountDownTimer(view, animation, time, time, time).start()
    }

    /**
     * display true means loading: the spinner shows, the retry area and no-data text are hidden
     * and the list is made unclickable; false reverses each of these.
     */
    private fun startSpinner(display: Boolean) {
        requireView().findViewById<RelativeLayout>(R.id.favourite_rl).visibility =
            if (display) View.GONE else View.VISIBLE
        requireView().findViewById<TextView>(R.id.favourite_tv_noData).visibility =
            if (display) View.GONE else View.VISIBLE
        requireView().findViewById<RecyclerView>(R.id.favourite_rv).isClickable = !display
        progressBar.visibility = if (display) View.VISIBLE else View.GONE
    }

    /**
     * The error text and retry icon are set only for FAVOURITE, CATEGORY and POSTS. UPDATE and
     * DEFAULT just stop the spinner. A screen already left shows nothing.
     */
    internal fun updateUIonFailure() {
        if (view == null) return
        startSpinner(false)
        when (errorType) {
            ErrorType.FAVOURITE -> {
                requireView().findViewById<TextView>(R.id.favourite_tv_noData).text = getString(R.string.favouriteErrorGeneral)
                requireView().findViewById<TextView>(R.id.favourite_tv).text = getString(R.string.global_refresh)
                requireView().findViewById<ImageView>(R.id.favourite_iv).setImageDrawable(ContextCompat.getDrawable(thisActivity, R.drawable.ic_refresh))
            }
            ErrorType.CATEGORY -> {
                requireView().findViewById<TextView>(R.id.favourite_tv_noData).text = getString(R.string.favouriteErrorCategory)
                requireView().findViewById<TextView>(R.id.favourite_tv).text = getString(R.string.global_refresh)
                requireView().findViewById<ImageView>(R.id.favourite_iv).setImageDrawable(ContextCompat.getDrawable(thisActivity, R.drawable.ic_refresh))
            }
            ErrorType.POSTS -> {
                // The posts field is replaced with a new empty list, dropping any posts that had
                // arrived before the failure.
                postsData = arrayListOf()
                requireView().findViewById<TextView>(R.id.favourite_tv_noData).text = getString(R.string.favouriteErrorPosts)
                requireView().findViewById<TextView>(R.id.favourite_tv).text = getString(R.string.global_refresh)
                requireView().findViewById<ImageView>(R.id.favourite_iv).setImageDrawable(ContextCompat.getDrawable(thisActivity, R.drawable.ic_refresh))
            }
            else -> {
            }
        }
    }

    /**
     * Builds the chip row in a fixed order: index 0 is the "none" title label, index 1 is "all",
     * then one chip per category tagged with its id. The touch listener relies on this order when
     * it restyles children from index 1. If bookmarkCategories was never set, reading it throws,
     * and resetFilter, which calls this, catches that.
     */
    private fun setUpFilter() {
        val categoryNone = CustomTextView(thisActivity)
        val categoryAll = CustomTextView(thisActivity)

        categoryNone.tag = "none"
        categoryNone.setUIConditions()
        categoryNone.text = getString(R.string.favouriteFilterTitle)

        categoryAll.tag = "all"
        categoryAll.setUIConditions()
        categoryAll.text = getString(R.string.favouriteFilterAll)

        requireView().findViewById<LinearLayout>(R.id.favourite_tag_ll).addView(categoryNone)
        requireView().findViewById<LinearLayout>(R.id.favourite_tag_ll).addView(categoryAll)

        for (i in 0 until bookmarkCategories.size) {
            val category = CustomTextView(thisActivity)
            category.tag = bookmarkCategories[i].id
            category.setUIConditions()
            category.text = bookmarkCategories[i].catName
            requireView().findViewById<LinearLayout>(R.id.favourite_tag_ll).addView(category)
        }
    }

    /**
     * Styles a chip from its tag, so the tag must be set first: "none" keeps accent text with no
     * background, "all" starts selected with white text on the dark background, and a category
     * chip starts grey. The margins are raw pixels, not dp.
     */
    private fun CustomTextView.setUIConditions(): CustomTextView {
        val params = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        params.gravity = Gravity.CENTER
        params.setMargins(50, 10, 20, 10)
        layoutParams = params
        textSize = 15f
        setTextColor(ContextCompat.getColor(thisActivity, R.color.c_mainColourAccent))
        if (tag != "none") {
            if (tag == "all") {
                setTextColor(ContextCompat.getColor(thisActivity, R.color.c_white))
                background = ContextCompat.getDrawable(thisActivity, R.drawable.bg_btn_custom_grey_dark)
            } else {
                background = ContextCompat.getDrawable(thisActivity, R.drawable.bg_btn_custom_grey)
            }
        }
        setOnTouchListener(onTouchListener)
        return this
    }

    /**
     * Returns the list to the unfiltered state: clears the chips, reloads favourites from the
     * stored copy, rebuilds the chips and selects "all". favourites must already be initialized;
     * callers that may run earlier check isInitialized first. The try blocks swallow failures of
     * single view steps so the rest still runs.
     */
    internal fun resetFilter() {
        try {
            requireView().findViewById<LinearLayout>(R.id.favourite_tag_ll).removeAllViews()
            requireView().findViewById<TextView>(R.id.favourite_tv_noDataFiltered).visibility = View.GONE
        } catch (e: Exception) {}
        // Empties the list in place and refills it from preferences, so the list object stays the
        // same and only its contents change.
        favourites.removeAll(favourites)
        layoutUtils.getFavourites(preferences)?.let { list ->
            list.forEach { favourites.add(it) }
        }
        try {
            setUpFilter()
        } catch (e: Exception) {}
        filterSelected = 0

        // An empty stored list shows the filtered no-data text and the main button.
        if (favourites.size == 0) {
            progressBar.visibility = View.GONE
            requireView().findViewById<TextView>(R.id.favourite_tv_noDataFiltered).visibility = View.VISIBLE
            requireView().findViewById<FloatingActionButton>(R.id.fab_main).visibility = View.VISIBLE
        }
        try {
            requireView().findViewById<RecyclerView>(R.id.favourite_rv).adapter?.notifyDataSetChanged()
        } catch (e: Exception) {}
    }

    private fun setUpTouchListener() {
        // Filter chips: "all" restores every favourite, a category tag keeps only that category's favourites
        onTouchListener = View.OnTouchListener { view: View, event: MotionEvent ->
            when (event.actionMasked) {
                // Only ACTION_DOWN is handled; returning false for the "none" label, or for "all"
                // when already unfiltered, leaves the event unconsumed, and every other action
                // also returns false.
                MotionEvent.ACTION_DOWN -> {
                    when {
                        view.tag == "none" -> false
                        view.tag == "all" -> {
                            if (filterSelected == 0) false
                            else {
                                // Refills from the stored copy because the current list may have
                                // been narrowed by an earlier category tap.
                                favourites.removeAll(favourites)
                                layoutUtils.getFavourites(preferences)?.let { list ->
                                    list.forEach { favourites.add(it) }
                                }
                                if (favourites.size == 0) {
                                    requireView().findViewById<TextView>(R.id.favourite_tv_noDataFiltered).visibility = View.VISIBLE
                                } else {
                                    requireView().findViewById<TextView>(R.id.favourite_tv_noDataFiltered).visibility = View.GONE
                                }
                                requireView().findViewById<RecyclerView>(R.id.favourite_rv).adapter?.notifyDataSetChanged()
                                filterSelected = 0
                                // Starting at 1 skips the "none" label at index 0, which never
                                // gets a background.
                                for (i in 1 until requireView().findViewById<LinearLayout>(R.id.favourite_tag_ll).childCount) {
                                    (requireView().findViewById<LinearLayout>(R.id.favourite_tag_ll).getChildAt(i) as CustomTextView).apply {
                                        background = ContextCompat.getDrawable(thisActivity, R.drawable.bg_btn_custom_grey)
                                        setTextColor(ContextCompat.getColor(thisActivity, R.color.c_mainColourAccent))
                                    }
                                }
                                (requireView().findViewById<LinearLayout>(R.id.favourite_tag_ll).findViewWithTag<View>("all") as CustomTextView).background =
                                    ContextCompat.getDrawable(thisActivity, R.drawable.bg_btn_custom_grey_dark)
                                requireView().findViewById<LinearLayout>(R.id.favourite_tag_ll).findViewWithTag<CustomTextView>("all").setTextColor(
                                    ContextCompat.getColor(thisActivity, R.color.c_white))
                                true
                            }
                        }
                        else -> {
                            // Each category tap starts from the full stored list, so switching
                            // from one category to another never filters an already-narrowed list.
                            favourites.removeAll(favourites)
                            layoutUtils.getFavourites(preferences)?.let { list ->
                                list.forEach { favourites.add(it) }
                            }
                            for (i in 1 until requireView().findViewById<LinearLayout>(R.id.favourite_tag_ll).childCount) {
                                (requireView().findViewById<LinearLayout>(R.id.favourite_tag_ll).getChildAt(i) as CustomTextView).apply {
                                    background =
                                        ContextCompat.getDrawable(thisActivity, R.drawable.bg_btn_custom_grey)
                                    setTextColor(ContextCompat.getColor(
                                        thisActivity, R.color.c_mainColourAccent
                                    ))
                                }
                            }
                            (requireView().findViewById<LinearLayout>(R.id.favourite_tag_ll).findViewWithTag<View>(view.tag) as CustomTextView).background =
                                ContextCompat.getDrawable(
                                    thisActivity, R.drawable.bg_btn_custom_grey_dark
                                )
                            requireView().findViewById<LinearLayout>(R.id.favourite_tag_ll).findViewWithTag<CustomTextView>(view.tag).setTextColor(ContextCompat.getColor(
                                thisActivity, R.color.c_white
                            ))
                            // Items to drop are gathered first and removed afterwards, since
                            // removing from favourites inside its own forEach would throw
                            // ConcurrentModificationException. For example, with stored
                            // categoryIds 3, 3 and 5 and a tap on the chip tagged 3, one item is
                            // removed and two remain. The test uses equals between categoryId and
                            // the tag set from the category id in setUpFilter.
                            val toRemove = arrayListOf<Favourite>()
                            favourites.forEach { favourite ->
                                if (favourite.categoryId != view.tag) {
                                    toRemove.add(favourite)
                                }
                            }
                            toRemove.forEach { favourite ->
                                favourites.remove(favourite)
                            }
                            // The filtered empty text reflects only the narrowed list; the stored
                            // copy is unchanged.
                            if (favourites.size == 0) {
                                requireView().findViewById<TextView>(R.id.favourite_tv_noDataFiltered).visibility = View.VISIBLE
                            } else {
                                requireView().findViewById<TextView>(R.id.favourite_tv_noDataFiltered).visibility = View.GONE
                            }
                            requireView().findViewById<RecyclerView>(R.id.favourite_rv).adapter?.notifyDataSetChanged()
                            filterSelected = 1
                            true
                        }
                    }
                }
                else -> false
            }
        }
    }

    /**
     * First step of the load chain. An empty answer stops the chain and shows the no-data text,
     * while a non-empty one replaces favourites, derives favouritePosts, stores both and goes on
     * to getCategories. A failed request or a null body sets errorType FAVOURITE.
     */
    private fun getFavourites() {
        startSpinner(true)
        // On the first call favourites is still uninitialized and clear throws; the catch lets the
        // load continue.
        try {
            favourites.clear()
            favouritePosts.clear()
        } catch (e: Exception) {}
        apiEndpoints = UserAPIService().getAPIService(thisActivity)
        apiEndpoints.getFavourites().enqueue(object : Callback<ArrayList<Favourite>> {
            override fun onResponse(
                call: Call<ArrayList<Favourite>>,
                response: Response<ArrayList<Favourite>>
            ) {
                if (response.isSuccessful) {
                    response.body()?.let {
                        if (it.size == 0) {
                            try {
                                progressBar.visibility = View.GONE
                                requireView().findViewById<TextView>(R.id.favourite_tv_noDataFiltered).visibility = View.VISIBLE
                                requireView().findViewById<TextView>(R.id.favourite_tv_noDataFiltered).text = getString(R.string.favouriteError_noData)
                                requireView().findViewById<FloatingActionButton>(R.id.fab_main).visibility = View.VISIBLE
                                // After an edit that leaves no favourites, the categories are
                                // still refetched, and updateCategories then rebuilds the filter
                                // and clears the flag.
                                if (refreshFromEdit) updateCategories()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        } else {
                            // A non-empty answer clears the edit flag here because the full chain
                            // through getCategories and getPosts follows.
                            refreshFromEdit = false
                            // The field takes the response list itself, replacing any earlier list
                            // object.
                            favourites = it
                            favourites.forEach { favourite ->
                                favourite.objectId?.let { objectId ->
                                    favouritePosts.add(objectId.toInt())
                                }
                            }
                            // Both stored copies are written before the chain goes on, since
                            // resetFilter and the chip listener reload favourites from this stored
                            // copy.
                            preferences.edit().putString("favouritePosts", Gson().toJson(favouritePosts)).apply()
                            preferences.edit().putString("favourites", Gson().toJson(favourites)).apply()
                            getCategories()
                        }
                    } ?: onFailure(null, null)
                } else {
                    onFailure(null, null)
                }
            }
            override fun onFailure(call: Call<ArrayList<Favourite>>?, t: Throwable?) {
                errorType = ErrorType.FAVOURITE
                updateUIonFailure()
            }
        })
    }

    /**
     * Second step of the load chain. With onlyRefresh false it goes on to getPosts; with
     * onlyRefresh true, set by addCategory, it rebuilds the filter, clears the flag and shows the
     * add-category success dialog instead.
     */
    private fun getCategories() {
        apiEndpoints = UserAPIService().getAPIService(thisActivity)
        apiEndpoints.getBookmarkCategories().enqueue(object : Callback<ArrayList<BookmarkCategory>> {
            override fun onResponse(
                call: Call<ArrayList<BookmarkCategory>>,
                response: Response<ArrayList<BookmarkCategory>>
            ) {
                if (response.isSuccessful) {
                    response.body()?.let {
                        bookmarkCategories = it
                        preferences.edit().putString("bookmarksCategories", Gson().toJson(bookmarkCategories)).apply()
                        if (!onlyRefresh) getPosts()
                        else {
                            // Skipped while no non-empty favourites list has arrived, since
                            // resetFilter needs favourites.
                            if (this@SavedFragment::favourites.isInitialized) resetFilter()
                            onlyRefresh = false
                            val dialog = CustomDialog.createDialog(CustomDialog.DialogType.ADD_CATEGORY_SUCCESS)
                            dialog.setListener(GetCategoriesResponseDialogListener())
                            dialog.show(thisActivity.supportFragmentManager, "")
                        }
                    } ?: onFailure(null, null)
                } else {
                    onFailure(null, null)
                }
            }
            override fun onFailure(call: Call<ArrayList<BookmarkCategory>>?, t: Throwable?) {
                errorType = ErrorType.CATEGORY
                updateUIonFailure()
            }
        })
    }

    /**
     * Fetches the categories without going on to posts. It rebuilds the filter only when
     * refreshFromEdit is set, clearing the flag first; otherwise it only updates the field and the
     * stored copy. A failure sets errorType UPDATE, which only stops the spinner, and a tap on the
     * retry area repeats this fetch.
     */
    private fun updateCategories() {
        apiEndpoints = UserAPIService().getAPIService(thisActivity)
        apiEndpoints.getBookmarkCategories().enqueue(object : Callback<ArrayList<BookmarkCategory>> {
            override fun onResponse(
                call: Call<ArrayList<BookmarkCategory>>,
                response: Response<ArrayList<BookmarkCategory>>
            ) {
                if (response.isSuccessful) {
                    response.body()?.let {
                        // The field and its stored copy both take the new list, so the chips
                        // that resetFilter rebuilds show it.
                        bookmarkCategories = it
                        preferences.edit().putString("bookmarksCategories", Gson().toJson(it)).apply()
                        if (refreshFromEdit) {
                            refreshFromEdit = false
                            if (this@SavedFragment::favourites.isInitialized) resetFilter()
                        }
                    } ?: onFailure(null, null)
                } else {
                    onFailure(null, null)
                }
            }
            override fun onFailure(call: Call<ArrayList<BookmarkCategory>>?, t: Throwable?) {
                errorType = ErrorType.UPDATE
                updateUIonFailure()
            }
        })
    }

    /**
     * One getSinglePost request is sent per saved post id, each queued without waiting for the
     * others, and each answer goes to its own PostsCallback. With no ids, nothing is sent.
     */
    private fun getPosts() {
        try {
            postsData.clear()
        } catch (e: Exception) {}
        favouritePosts.forEach { favourite ->
            apiEndpoints = UserAPIService().getAPIService(thisActivity)
            apiEndpoints.getSinglePost(favourite.toString()).enqueue(PostsCallback(this@SavedFragment))
        }
    }

    /**
     * Starts an image lookup for every post whose image is null or the text "false", counting each
     * in imageCounter before the request goes out. For example, with four posts of which one has a
     * null image and one has "false", imageCounter rises by 2.
     */
    internal fun checkFalseUrlImages() {
        postsData.forEach { post ->
            if (post.acf.image == null) {
                imageCounter += 1
                getImageFromPost(post)
            } else if (post.acf.image!! == "false") {
                imageCounter += 1
                getImageFromPost(post)
            }
        }
    }

    /**
     * The lookup id is the last path segment of the first featured-media href: "a/b/57" gives
     * "57".
     */
    private fun getImageFromPost(post: Posts) {
        // The chain of safe calls yields null when links, featureMedia, the first entry or its
        // href is missing, so the decrement at the end runs in each of those cases and no request
        // is sent.
        post.links?.featureMedia?.let { v ->
            v[0]?.let { hrefMap ->
                hrefMap["href"]?.split("/")?.let { hrefList ->
                    apiEndpoints.getImageFromPost(hrefList[hrefList.size - 1]).enqueue(object :
                        Callback<ImagePost> {
                        override fun onResponse(
                            call: Call<ImagePost>,
                            response: Response<ImagePost>
                        ) {
                            if (response.isSuccessful) {
                                response.body()?.let {
                                    it.guid?.let { v -> v["rendered"] }?.split(":", limit = 2)?.let { l ->
                                        // Switch the rendered image URL's scheme to https
                                        post.acf.image = "https:" + l[1]
                                        imageLookupFinished()
                                    } ?: onFailure(null, null)
                                } ?: onFailure(null, null)
                            } else {
                                onFailure(null, null)
                            }
                        }
                        override fun onFailure(call: Call<ImagePost>?, t: Throwable?) {
                            // A failed lookup still counts as returned, so it does not hold back
                            // the count for the others. When it is the last one, it redraws.
                            imageLookupFinished()
                        }
                    })
                }
            }

        } ?: imageCounter-- // A post with no featured media is not looked up, so it is not counted.
    }

    /**
     * imageCounter is the number of posts sent for an image lookup, and finishedImageCounter is
     * the number of lookups that have come back. The list is redrawn once, when the two are equal.
     * For example, with 3 posts lacking images the redraw happens on the third answer, and then
     * both counters go back to 0 for the next pass.
     */
    private fun imageLookupFinished() {
        finishedImageCounter += 1
        if (imageCounter == finishedImageCounter) {
            // The safe calls skip the redraw when the view is gone, but the counters are still
            // reset.
            view?.findViewById<RecyclerView>(R.id.favourite_rv)?.adapter?.notifyDataSetChanged()
            finishedImageCounter = 0
            imageCounter = 0
        }
    }

    /**
     * Deletes one bookmark. The server answers the text "1" on success; any other body, a null
     * body or an HTTP error shows the delete-error dialog. On success the favourite with that id
     * is dropped from the stored list, favouritePosts is rebuilt, both are stored, and resetFilter
     * redraws.
     */
    internal fun removeFromBackend(favouriteId: String) {
        startSpinner(true)
        apiEndpoints = UserAPIService().getAPIService(thisActivity)
        apiEndpoints.deleteBookmark(favouriteId).enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                if (response.isSuccessful) {
                    response.body()?.let {
                        if (it == "1") {
                            progressBar.visibility = View.GONE
                            favourites.removeAll(favourites)
                            // Starts from the stored copy rather than the current list, which a
                            // category filter may have narrowed.
                            layoutUtils.getFavourites(preferences)?.let { list ->
                                list.forEach { favourite ->
                                    favourites.add(favourite)
                                }
                            }
                            val newFavourites = arrayListOf<Favourite>()
                            favourites.forEach { favourite ->
                                if (favourite.id != favouriteId) {
                                    newFavourites.add(favourite)
                                }
                            }
                            favourites.removeAll(favourites)
                            newFavourites.forEach { favourite ->
                                favourites.add(favourite)
                            }
                            favouritePosts.clear()
                            favourites.forEach { favourite ->
                                favourite.objectId?.let { objectId ->
                                    favouritePosts.add(objectId.toInt())
                                }
                            }
                            // These writes must come before resetFilter, which reloads favourites
                            // from preferences; in the other order the deleted bookmark would come
                            // back.
                            preferences.edit().putString("favouritePosts", Gson().toJson(favouritePosts)).apply()
                            preferences.edit().putString("favourites", Gson().toJson(favourites)).apply()
                            resetFilter()
                        } else {
                            onFailure(null, null)
                        }
                    } ?: onFailure(null, null)
                } else {
                    onFailure(null, null)
                }
            }
            override fun onFailure(call: Call<String>?, t: Throwable?) {
                // Only the spinner is hidden; the retry area and no-data text that startSpinner
                // hid stay hidden.
                progressBar.visibility = View.GONE
                val dialog = CustomDialog.createDialog(CustomDialog.DialogType.DELETE_FAVOURITE_ERROR)
                dialog.setListener(RemoveFromBackendFailureDialogListener())
                dialog.show(thisActivity.supportFragmentManager, "")
            }
        })
    }

    /**
     * Deletes a category, with "1" in the body meaning success. When favourites exists, the
     * category and its favourites are removed locally, favouritePosts is rebuilt, all three stored
     * copies are rewritten and resetFilter rebuilds the chips from the trimmed bookmarkCategories.
     * When no favourites list has arrived yet, it refetches the categories through
     * updateCategories instead.
     */
    internal fun removeCategory(id: String) {
        startSpinner(true)
        apiEndpoints = UserAPIService().getAPIService(thisActivity)
        apiEndpoints.deleteBookmarkCategory(id).enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                if (response.isSuccessful) {
                    response.body()?.let {
                        progressBar.visibility = View.GONE
                        if (it == "1") {
                            if (this@SavedFragment::favourites.isInitialized) {
                                // categoriesToKeep holds all categories whose id differs from the
                                // deleted one.
                                val categoriesToKeep = arrayListOf<BookmarkCategory>()
                                        bookmarkCategories.forEach { category ->
                                    if (category.id != id) {
                                        categoriesToKeep.add(category)
                                    }
                                }
                                // Emptied and refilled in place, so the field keeps the same list
                                // object.
                                bookmarkCategories.removeAll(bookmarkCategories)
                                categoriesToKeep.forEach { category ->
                                    bookmarkCategories.add(category)
                                }
                                favourites.removeAll(favourites)
                                layoutUtils.getFavourites(preferences)?.let { list ->
                                    list.forEach { favourite ->
                                        favourites.add(favourite)
                                    }
                                }
                                // favouritesToKeep holds the favourites outside the deleted category,
                                // and these become the new list. The deleted category's favourites
                                // are dropped locally along with it.
                                val favouritesToKeep = arrayListOf<Favourite>()
                                favourites.forEach { favourite ->
                                    if (favourite.categoryId != id) {
                                        favouritesToKeep.add(favourite)
                                    }
                                }
                                favourites.removeAll(favourites)
                                favouritesToKeep.forEach { favourite ->
                                    favourites.add(favourite)
                                }
                                favouritePosts.clear()
                                favourites.forEach { favourite ->
                                    favourite.objectId?.let { objectId ->
                                        favouritePosts.add(objectId.toInt())
                                    }
                                }
                                // All three writes come before resetFilter, which reads favourites
                                // back from preferences.
                                preferences.edit().putString("favouritePosts", Gson().toJson(favouritePosts)).apply()
                                preferences.edit().putString("bookmarksCategories", Gson().toJson(bookmarkCategories)).apply()
                                preferences.edit().putString("favourites", Gson().toJson(favourites)).apply()
                                resetFilter()
                            } else {
                                updateCategories()
                            }
                        } else {
                            onFailure(null, null)
                        }
                    } ?: onFailure(null, null)
                } else {
                    onFailure(null, null)
                }
            }
            override fun onFailure(call: Call<String>?, t: Throwable?) {
                progressBar.visibility = View.GONE
                val dialog = CustomDialog.createDialog(CustomDialog.DialogType.DELETE_CATEGORY_ERROR)
                dialog.setListener(RemoveCategoryFailureDialogListener())
                dialog.show(thisActivity.supportFragmentManager, "")
            }
        })
    }

    /**
     * Adds a category. On a "1" answer onlyRefresh is set before getCategories, so that fetch ends
     * in a filter rebuild and the success dialog rather than a posts load. On failure the filter
     * is rebuilt when favourites exists and the add-error dialog shows.
     */
    internal fun addCategory(name: String, privacy: Int) {
        startSpinner(true)
        apiEndpoints = UserAPIService().getAPIService(thisActivity)
        apiEndpoints.addNewBookmarkCategory(AddNewBookmarkCategory(name, privacy)).enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                if (response.isSuccessful) {
                    response.body()?.let {
                        progressBar.visibility = View.GONE
                        if (it == "1") {
                            onlyRefresh = true
                            getCategories()
                        } else {
                            onFailure(null, null)
                        }
                    } ?: onFailure(null, null)
                } else {
                    onFailure(null, null)
                }
            }
            override fun onFailure(call: Call<String>?, t: Throwable?) {
                progressBar.visibility = View.GONE
                if (this@SavedFragment::favourites.isInitialized) resetFilter()
                val dialog = CustomDialog.createDialog(CustomDialog.DialogType.ADD_CATEGORY_ERROR)
                dialog.setListener(AddCategoryFailureDialogListener())
                dialog.show(thisActivity.supportFragmentManager, "")
            }
        })
    }

    /**
     * Edits a category, sending the privacy int as its decimal string. On success with favourites
     * present, refreshFromEdit is set and the whole chain reloads from getFavourites: a non-empty
     * answer clears the flag and continues through getCategories and getPosts, while an empty one
     * calls updateCategories, which rebuilds the filter. Without favourites it only refetches the
     * categories.
     */
    internal fun editCategory(categoryId: String, categoryName: String, categoryPrivacy: Int) {
        startSpinner(true)
        apiEndpoints = UserAPIService().getAPIService(thisActivity)
        apiEndpoints.editBookmarkCategory(categoryId, categoryName, categoryPrivacy.toString()).enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                if (response.isSuccessful) {
                    response.body()?.let {
                        progressBar.visibility = View.GONE
                        if (it == "1") {
                            if (this@SavedFragment::favourites.isInitialized) {
                                refreshFromEdit = true
                                getFavourites()
                            } else {
                                updateCategories()
                            }
                        } else {
                            onFailure(null, null)
                        }
                    } ?: onFailure(null, null)
                } else {
                    onFailure(null, null)
                }
            }
            // Before the edit-error dialog shows, the filter is rebuilt from the stored data, or,
            // when no favourites list has arrived yet, the categories are refetched.
            override fun onFailure(call: Call<String>?, t: Throwable?) {
                progressBar.visibility = View.GONE
                if (this@SavedFragment::favourites.isInitialized) {
                    resetFilter()
                } else updateCategories()
                val dialog = CustomDialog.createDialog(CustomDialog.DialogType.EDIT_CATEGORY_ERROR)
                dialog.setListener(EditCategoryFailureDialogListener())
                dialog.show(thisActivity.supportFragmentManager, "")
            }
        })
    }
}
