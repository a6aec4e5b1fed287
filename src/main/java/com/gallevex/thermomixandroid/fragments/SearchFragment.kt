/*
 * Runs a post search by name and shows the hits in a two-column staggered grid. The typed text
 * goes to getPostByName, and only results whose type and subtype are both "post" are kept. Each
 * kept hit's full post is then fetched through a SinglePostCallback, which adds it to postData and
 * builds the adapter once postData matches postsSearched in size. After that, checkFalseUrlImages
 * fetches a featured image for each post whose image is missing or "false", and
 * imageLookupFinished refreshes the grid when every counted lookup has answered. postsSearched,
 * postData and the two image counters are shared between this fragment and those Retrofit
 * callbacks.
 */
package com.gallevex.thermomixandroid.fragments

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.gallevex.thermomixandroid.R
import com.gallevex.thermomixandroid.adapter.SearchAdapter
import com.gallevex.thermomixandroid.common.LayoutUtils
import com.gallevex.thermomixandroid.common.Router
import com.gallevex.thermomixandroid.interfaces.IRVClick
import com.gallevex.thermomixandroid.model.ImagePost
import com.gallevex.thermomixandroid.model.od.SearchPost
import com.gallevex.thermomixandroid.model.posts.Posts
import com.gallevex.thermomixandroid.service.APIService
import com.gallevex.thermomixandroid.service.Endpoints
import com.github.ybq.android.spinkit.sprite.Sprite
import com.github.ybq.android.spinkit.style.ThreeBounce
import com.google.android.material.textfield.TextInputEditText
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SearchFragment : Fragment() {

    /**
     * Filtered hits from the name search. SinglePostCallback removes a hit whose post fetch fails,
     * so the size is the number of posts still expected.
     */
    internal var postsSearched = arrayListOf<SearchPost>()
    /**
     * Full posts in arrival order, and the list the adapter shows. Its size is compared with
     * postsSearched to tell when every post has arrived.
     */
    internal var postData = arrayListOf<Posts>()
    /**
     * Posts needing an image lookup; finishedImageCounter counts lookups answered, and the grid is
     * refreshed once both match.
     */
    private var imageCounter = 0
    private var finishedImageCounter = 0
    /**
     * Holds the text read from the search field on Done, so searchPost sends the same value that
     * checkPostFilled was given.
     */
    private var postNameToSearch = ""

    /**
     * Used as the progress bar's indeterminate drawable.
     */
    private val threeBounce: Sprite = ThreeBounce()
    private lateinit var progressBar: ProgressBar

    private lateinit var inputMethodManager: InputMethodManager
    private lateinit var apiEndpoints: Endpoints
    internal lateinit var preferences: SharedPreferences
    internal lateinit var layoutUtils: LayoutUtils
    internal lateinit var thisActivity: FragmentActivity

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_search, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        if (activity != null) {
            thisActivity = requireActivity()
            preferences = thisActivity.getSharedPreferences("prefs", Context.MODE_PRIVATE)
        }
        layoutUtils = LayoutUtils()
        apiEndpoints = APIService().getAPIService(thisActivity, false)
        progressBar = requireView().findViewById(R.id.search_pgBar)
        progressBar.indeterminateDrawable = threeBounce
        setUpUI()
        // When the view is recreated, these fields can still hold earlier results, so the grid is
        // rebuilt from them without a new request.
        checkAdapter()
    }

    private fun setUpUI() {
        inputMethodManager = thisActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        requireView().findViewById<RecyclerView>(R.id.search_rv).layoutManager =
                StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        with(requireView().findViewById<TextInputEditText>(R.id.search_postED)) {
            imeOptions = EditorInfo.IME_ACTION_DONE
            // Returning false reports the action as not consumed, so the editor's default handling
            // runs as well.
            setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    postNameToSearch = requireView().findViewById<TextInputEditText>(R.id.search_postED).text.toString()
                    layoutUtils.hideKeyboard(inputMethodManager, requireView().findViewById(R.id.search_postED))
                    // A request is made only when checkPostFilled returns true for the text.
                    if (layoutUtils.checkPostFilled(thisActivity, requireView().findViewById(R.id.search_postED), postNameToSearch)) {
                        searchPost()
                    }
                }
                false
            }
        }
    }

    private fun checkAdapter() {
        // Both lists must hold data. On a first creation they are empty, and the grid gets no
        // adapter until SinglePostCallback sets one.
        if (postsSearched.isNotEmpty() && postData.isNotEmpty()) {
            requireView().findViewById<TextView>(R.id.search_tv_noData).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.search_rv).adapter =
                    SearchAdapter(postData, thisActivity, object : IRVClick {
                        override fun onPositionClicked(position: Int) {
                            var isFavourite = false
                            // Favourites are read at click time, so changes stored after the grid
                            // was built are taken into account.
                            val storedFavouritePosts = layoutUtils.getFavouritePosts(preferences)
                            if (storedFavouritePosts != null) {
                                if (storedFavouritePosts.contains(postData[position].id)) isFavourite = true
                            }
                            // position indexes postData, the same list the adapter was given.
                            startActivity(Router.getDetailIntent(thisActivity).apply {
                                putExtra("currentPost", postData[position])
                                putExtra("isFavourite", isFavourite)
                            })
                        }
                    })
        }
    }

    /**
     * Hides the no-data text in both cases and turns grid clicks off while the spinner runs. The
     * try catches the exception requireView throws once the view is gone.
     */
    internal fun startSpinner(start: Boolean) {
        try {
            requireView().findViewById<TextView>(R.id.search_tv_noData).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.search_rv).isClickable = !start
            progressBar.visibility = if (start) View.VISIBLE else View.GONE
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    internal fun updateUIonFailure() {
        // With hits already present, a failed request leaves the current grid and hides no text.
        // A screen already left shows nothing.
        if (postsSearched.isEmpty() && view != null) {
            requireView().findViewById<TextView>(R.id.search_tv_noData).text = getString(R.string.search_noData_text)
            requireView().findViewById<TextView>(R.id.search_tv_noData).visibility = View.VISIBLE
        }
    }

    private fun searchPost() {
        startSpinner(true)
        // Both lists are cleared before the request, so the postData.size == postsSearched.size
        // check counts only this search's posts.
        postsSearched.clear()
        postData.clear()
        apiEndpoints.getPostByName(postNameToSearch, "100").enqueue(object : Callback<ArrayList<SearchPost>> {
            override fun onResponse(call: Call<ArrayList<SearchPost>>, response: Response<ArrayList<SearchPost>>) {
                // A non-2xx answer, an empty body and a filter that leaves nothing all end in
                // onFailure, which stops the spinner and shows the no-data text.
                if (response.isSuccessful) {
                    response.body()?.let {
                        postsSearched = it
                        // For example, 5 results with 2 of another type leave 3 posts to fetch.
                        postsSearched = postsSearched.filter { sp -> sp.subtype == "post" && sp.type == "post" }.toArrayList()
                        if (postsSearched.isEmpty()) onFailure(null, null)
                        else getPosts()
                    } ?: onFailure(null, null)
                } else onFailure(null, null)
            }

            override fun onFailure(call: Call<ArrayList<SearchPost>>?, t: Throwable?) {
                startSpinner(false)
                updateUIonFailure()
            }
        })
    }

    private fun getPosts() {
        // Sends one request per hit, all in flight at once. Each callback keeps its own hit, so a
        // failed fetch can remove exactly that hit from postsSearched.
        postsSearched.forEach {
            apiEndpoints.getSinglePost("${it.id}").enqueue(SinglePostCallback(this@SearchFragment, it))
        }
    }

    /**
     * Called by SinglePostCallback after the adapter is set. Each post whose image is null or the
     * literal "false" is counted before its lookup starts. For example, 4 posts with 2 such images
     * give imageCounter 2, and the second answered lookup refreshes the grid.
     */
    internal fun checkFalseUrlImages() {
        postData.forEach {
            it.acf.image?.let { imgRef ->
                if (imgRef == "false") {
                    imageCounter++
                    getImageFromPost(it)
                }
            } ?: run {
                imageCounter++
                getImageFromPost(it)
            }
        }
    }

    private fun getImageFromPost(post: Posts) {
        // The media id is the last path segment of the first featured-media href, so a href ending
        // in /media/42 gives "42".
        post.links?.featureMedia?.get(0)?.get("href")?.split("/")?.run {
            apiEndpoints.getImageFromPost(this[this.size - 1]).enqueue(object : Callback<ImagePost> {
                override fun onResponse(call: Call<ImagePost>, response: Response<ImagePost>) {
                    if (response.isSuccessful) {
                        response.body()?.let {
                            it.guid?.get("rendered")?.split(":", limit = 2)?.run {
                                // Rebuild the image URL with the https scheme
                                post.acf.image = "https:${this[1]}"
                                imageLookupFinished()
                            } ?: onFailure(null, null)
                        } ?: onFailure(null, null)
                    } else onFailure(null, null)
                }

                // Failed lookups still count as answered, and the last answer refreshes the grid.
                override fun onFailure(call: Call<ImagePost>?, t: Throwable?) {
                    imageLookupFinished()
                }
            })
        } ?: imageCounter-- // A post with no featured media is not looked up, so it is not counted.
    }

    /**
     * Counts one answered lookup. When the count reaches imageCounter, the adapter is told its
     * data changed and both counters reset for the next search. The refresh is skipped when the
     * view is gone.
     */
    private fun imageLookupFinished() {
        finishedImageCounter++
        if (imageCounter == finishedImageCounter) {
            view?.findViewById<RecyclerView>(R.id.search_rv)?.adapter?.notifyDataSetChanged()
            finishedImageCounter = 0
            imageCounter = 0
        }
    }

    /**
     * Copies a filtered List back into an ArrayList so it fits the type of postsSearched.
     */
    fun <T> List<T>.toArrayList(): ArrayList<T> = ArrayList(this)
}
