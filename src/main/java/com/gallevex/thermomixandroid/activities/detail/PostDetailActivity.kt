/*
 * Shows one recipe post passed in through the launching Intent and lets the user favourite or
 * unfavourite it, share its link, or swipe right to leave. onCreate reads the post and its
 * favourite flag, then bumps a view counter in the "prefs" SharedPreferences that decides whether
 * to show an interstitial ad. After that, setUpUI fills each section and hides the rows whose data
 * is missing or empty. Favourite and category changes run as chains of Retrofit callbacks. These
 * call the backend first and, only on a "1" reply, update the local JSON caches, the heart icon
 * and isFavourite. The progress spinner goes on at the start of each chain and off in its last
 * callback or in onFailure.
 */
package com.gallevex.thermomixandroid.activities.detail

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.CountDownTimer
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat

import com.gallevex.thermomixandroid.R
import com.gallevex.thermomixandroid.common.Constants
import com.gallevex.thermomixandroid.common.LayoutUtils
import com.gallevex.thermomixandroid.dialog.CustomDialog
import com.gallevex.thermomixandroid.dialog.FavouriteDialog
import com.gallevex.thermomixandroid.model.bookmarks.category.AddNewBookmarkCategory
import com.gallevex.thermomixandroid.model.bookmarks.category.BookmarkCategory
import com.gallevex.thermomixandroid.model.bookmarks.favourite.AddNewFavourite
import com.gallevex.thermomixandroid.model.bookmarks.favourite.Favourite
import com.gallevex.thermomixandroid.model.posts.Posts
import com.gallevex.thermomixandroid.model.user.User
import com.gallevex.thermomixandroid.dialog.category.AddCategoryDialog
import com.gallevex.thermomixandroid.service.APIService
import com.gallevex.thermomixandroid.service.Endpoints
import com.gallevex.thermomixandroid.service.UserAPIService
import com.github.ybq.android.spinkit.sprite.Sprite
import com.github.ybq.android.spinkit.style.ThreeBounce
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.gson.Gson
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView
import com.squareup.picasso.Picasso

import kotlinx.android.synthetic.main.activity_detail_post.*

import kotlin.math.abs

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PostDetailActivity: AppCompatActivity() {

    /**
     * Set only when the Intent carries "currentPost". setUpUI and every favourite call read it, so
     * launching without that extra makes the first read throw an uninitialized-property exception.
     */
    lateinit var post: Posts
    lateinit var preferences: SharedPreferences
    lateinit var layoutUtils: LayoutUtils

    /**
     * Value read back from "postsViewed" in onCreate. It is compared modulo 3 to decide whether
     * this opening shows an interstitial.
     */
    private var numberOfViews = 1
    /**
     * Created only inside the every-third-opening branch of onCreate. waitUntilLoad is reached
     * only from that branch, so it never reads this field before it is set.
     */
    private lateinit var interstitialAd: InterstitialAd

    /**
     * Holds the newest polling timer. Each retry in waitUntilLoad replaces it, so onDestroy
     * cancels whichever timer is currently pending.
     */
    private var countDownTimer: CountDownTimer? = null

    /**
     * Coordinates of the current gesture, recorded on ACTION_DOWN and ACTION_UP by the scroll
     * view's touch listener and compared to detect a horizontal swipe.
     */
    private var upX: Float = 0.toFloat()
    private var upY: Float = 0.toFloat()

    private var downX: Float = 0.toFloat()
    private var downY: Float = 0.toFloat()

    /**
     * Whether this post counts as favourited. It picks add or remove when the heart is tapped, and
     * it changes only after the backend confirms and the local list is rewritten.
     */
    private var isFavourite = false

    private lateinit var progressBar: ProgressBar
    /**
     * Spin-kit animation drawn as the progress bar's indeterminate drawable.
     */
    private val threeBounce: Sprite = ThreeBounce()

    /**
     * Starts as the APIService endpoints used for the author lookup. addCategory replaces it with
     * the UserAPIService endpoints.
     */
    private lateinit var apiEndpoints: Endpoints

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail_post)

        layoutUtils = LayoutUtils()
        apiEndpoints = APIService().getAPIService(this, false)

        // One private file, "prefs", holds the view counter, the favourite post list and the
        // cached bookmark categories used below.
        preferences = getSharedPreferences("prefs", Context.MODE_PRIVATE)

        progressBar = detail_pgBar
        progressBar.indeterminateDrawable = threeBounce

        if(intent.hasExtra("currentPost")) {
            post = intent.getSerializableExtra("currentPost") as Posts
            // The favourite flag is read only together with currentPost, and the cast to Boolean
            // expects the caller to have put that extra as well.
            isFavourite = intent.getSerializableExtra("isFavourite") as Boolean
        }

        // Each opening stores the value it read plus one, starting from a default of 1. Successive
        // openings therefore read 1, 2, 3, 4, …, and the check below passes on the third, sixth,
        // ninth and later openings.
        numberOfViews = preferences.getInt("postsViewed", 1)
        preferences.edit().putInt("postsViewed", numberOfViews + 1).apply()

        if(numberOfViews % 3 == 0) {
            interstitialAd = InterstitialAd(this)
            val idAdMob = if(Constants.environment == Constants.ENVIRONMENT.PRODUCTION)
                getString(R.string.adMob_production_interstitial_loginID)
            else
                getString(R.string.adMob_debug_interstitial_loginID)

            interstitialAd.adUnitId = idAdMob
            // loadAd returns before the ad arrives. When isLoaded is still false right after it,
            // the ad is polled for instead of being dropped.
            interstitialAd.loadAd(AdRequest.Builder().build())

            if(interstitialAd.isLoaded)
                interstitialAd.show()
            else
                waitUntilLoad()
        }

        // Runs after the ad logic, so the content is filled in even while the interstitial is
        // still loading.
        setUpUI()
    }

    override fun onDestroy() {
        super.onDestroy()
        // A closed screen stops waiting for its ad.
        countDownTimer?.cancel()
        // The player view is released on every destroy, even when setUpUI hid it because the post
        // had no video.
        val youTubePlayerView: YouTubePlayerView = findViewById(R.id.postDetail_video)
        youTubePlayerView.release()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Adds the slide-out animation. The back icon and a rightward swipe on the scroll view
        // both leave through here.
        overridePendingTransition(R.anim.view_to_right, R.anim.view_to_left)
    }

    private fun setUpUI() {
        //*** Background image ***//
        Picasso.with(this).load(post.acf.image).into(postDetail_ivMain)

        // Only the favourited look needs setting here. Otherwise the heart keeps whatever the
        // layout defines.
        if(isFavourite) {
            postDetail_ivHeart.setColorFilter(ContextCompat.getColor(this, R.color.c_redLight))
            postDetail_ivHeart.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_heart))
        }

        postDetail_ivHeart.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                if(isFavourite)
                    removeFavourite()
                else
                    setFavourite()
            }
        })

        postDetail_ivBack.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                onBackPressed()
            }
        })

        //*** Title ***//
        findViewById<TextView>(R.id.postDetail_tv_name).text = post.acf.name

        //*** Description ***//
        if(post.acf.description != null) {
            // The HTML is reduced to plain text, so any markup formatting in the description is
            // not shown.
            findViewById<TextView>(R.id.postDetail_tv_description).text = HtmlCompat.fromHtml(post.acf.description!!, HtmlCompat.FROM_HTML_MODE_LEGACY).toString()
        }

        //*** Author ***//
        if(post.author != null) {
            // The author row stays visible while the name loads, and getUserName hides it if the
            // lookup fails.
            getUserName(post.author.toString())
        } else {
            postDetail_rlAuthor.visibility = View.GONE
        }

        //*** Country ***//
        if(post.acf.cuisine != null && post.acf.cuisine!!.isNotEmpty()) {
            // capitalize upper-cases only the first character, so "italian" shows as "Italian" and
            // the rest is left as stored.
            postDetail_tvCountry.text = post.acf.cuisine!!.capitalize()
        } else {
            postDetail_rlCountry.visibility = View.GONE
        }

        //*** Category ***//
        if(post.acf.category != null && post.acf.category!!.isNotEmpty()) {
            postDetail_tvCategory.text = post.acf.category!!.capitalize()
        } else {
            postDetail_rlCategory.visibility = View.GONE
        }

        //*** Calories ***//
        if(post.acf.extraData != null && post.acf.extraData!!["abn_recipes_calories"] != null) {
            // The row is shown only when the key exists and its value is non-empty. For example,
            // "350" shows as "350 " followed by the localized calories suffix.
            val calories = post.acf.extraData!!["abn_recipes_calories"]
            if(calories!!.isNotEmpty())
                postDetail_tvCalories.text = calories + " " + getString(R.string.postDetail_title_calories)
            else
                postDetail_rlCalories.visibility = View.GONE
        } else {
            postDetail_rlCalories.visibility = View.GONE
        }

        //*** Rations ***//
        if(post.acf.extraData != null && post.acf.extraData!!["abn_recipes_yield"] != null) {
            val rations = post.acf.extraData!!["abn_recipes_yield"]
            if(rations!!.isNotEmpty())
                postDetail_tvRations.text = rations + " " + getString(R.string.postDetail_title_rations)
            else
                postDetail_rlRations.visibility = View.GONE
        } else {
            postDetail_rlRations.visibility = View.GONE
        }

        //*** Time ***//
        var prepHours = 0
        var prepMinutes = 0
        // Prep and cook times arrive as strings in separate maps keyed by hours and minutes, and
        // each part is parsed on its own.
        if(post.acf.prepTime != null) {
            if(post.acf.prepTime!!["abn_recipes_preptime_hours"] != null) {
                val hours = post.acf.prepTime!!["abn_recipes_preptime_hours"]
                if(hours!!.isNotEmpty()) {
                    prepHours = hours.toInt()
                }
            }
            if(post.acf.prepTime!!["abn_recipes_preptime_minutes"] != null) {
                val minutes = post.acf.prepTime!!["abn_recipes_preptime_minutes"]
                if(minutes!!.isNotEmpty()) {
                    prepMinutes = minutes.toInt()
                }
            }
        }

        var cookHours = 0
        var cookMinutes = 0
        if(post.acf.cookTime != null) {
            if(post.acf.cookTime!!["abn_recipes_cooktime_hours"] != null) {
                val hours = post.acf.cookTime!!["abn_recipes_cooktime_hours"]
                if(hours!!.isNotEmpty()) {
                    cookHours = hours.toInt()
                }
            }
            if(post.acf.cookTime!!["abn_recipes_cooktime_minutes"] != null) {
                val minutes = post.acf.cookTime!!["abn_recipes_cooktime_minutes"]
                if(minutes!!.isNotEmpty()) {
                    cookMinutes = minutes.toInt()
                }
            }
        }

        // Minutes are summed and carried into hours. 1 h 20 min of prep plus 30 min of cook shows
        // "1h 50 min", and 45 min plus 30 min shows "1h 15 min". A missing or empty field counts
        // as 0.
        val totalHours = prepHours + cookHours + (prepMinutes + cookMinutes) / 60
        val totalMinutes = (prepMinutes + cookMinutes) % 60

        // The branches cover every sign combination of the totals: 0 h 0 min hides the row, 2 h 0
        // min shows "2 h", and 0 h 40 min shows "40 min".
        if(totalHours <= 0 && totalMinutes <= 0) {
            postDetail_rlCookTime.visibility = View.GONE
        } else if(totalHours > 0 && totalMinutes > 0) {
            postDetail_tvCookTime.text = "$totalHours" + "h " + "$totalMinutes" + " min"
        } else if(totalMinutes > 0 && totalHours == 0) {
            postDetail_tvCookTime.text = "$totalMinutes" + " min"
        } else if(totalMinutes == 0 && totalHours > 0 ) {
            postDetail_tvCookTime.text = "$totalHours" + " h"
        }

        //*** Steps ***//
        val steps: ArrayList<String> = ArrayList()
        // Each instruction entry is a map, and every value in it becomes one step, in the map's
        // iteration order, with its HTML stripped.
        if(post.acf.instructions != null) {
            for(i in post.acf.instructions!!) {
                for((_, value) in i!!) {
                    steps.add(HtmlCompat.fromHtml(value, HtmlCompat.FROM_HTML_MODE_LEGACY).toString())
                }
            }
            var stringSteps = ""
            // Steps are joined with only the "· " marker between them and no line break, unlike
            // the ingredient lists below, which end each item with a newline.
            for(i in steps) stringSteps += "· $i"
            postDetail_tv_steps.text = stringSteps
        } else {
            postDetail_tv_steps.visibility = View.GONE
        }

        //*** Video ***//
        if(post.acf.video != null && post.acf.video!!.isNotEmpty()) {
            val data = post.acf.video!!.split("/").toMutableList()
            data[3] = data[3].replace("watch?v=", "")

            postDetail_video.getPlayerUiController().showFullscreenButton(false)
            postDetail_video.addYouTubePlayerListener(object : AbstractYouTubePlayerListener() {
                // cueVideo prepares the video at 0 seconds without starting playback, and it waits
                // for onReady because the player cannot take a video before then.
                override fun onReady(youTubePlayer: YouTubePlayer) {
                    youTubePlayer.cueVideo(data[3], 0f)
                }
            })
        } else {
            postDetail_video.visibility = View.GONE
        }

        //*** Ingredients ***//
        if(post.acf.ingredients != null) {
            //*** Grouped ingredients ***//
            if(post.acf.ingredients!!.selector as Boolean) {
                // Reached when selector is true, meaning grouped ingredients. A true selector with
                // no groups hides the ingredients view.
                if(post.acf.ingredients!!.groups != null) {

                    // Each group is a map holding one "abn_recipes_ingredients_group" map. That
                    // inner map holds the group title under the same key and its item maps under
                    // "abn_recipes_ingredients_items".
                    val groups = post.acf.ingredients!!.groups as ArrayList<LinkedHashMap<String, Any>>
                    val groupNames = ArrayList<String>()
                    // groupNames and items are filled in the same group order. The shared index i
                    // later pairs each group title with its own item list.
                    for(g in groups) {
                        val groupData = g["abn_recipes_ingredients_group"] as LinkedHashMap<String, Any>
                        groupNames.add(groupData["abn_recipes_ingredients_group"] as String)
                    }

                    val items = HashMap<Int, String>()
                    var i = 0
                    for(g in groups) {
                        var singleGroup = ""
                        val tempData = g["abn_recipes_ingredients_group"] as LinkedHashMap<String, Any>
                        val tempItems = tempData["abn_recipes_ingredients_items"] as ArrayList<HashMap<String, String>>
                        for(t in tempItems) {
                            val fin = t["abn_recipes_ingredients_item"] as String
                            singleGroup += "· $fin" + "\n"
                        }
                        // Keys run 0, 1, 2, … in group order, matching the positions in
                        // groupNames.
                        items[i++] = singleGroup
                    }

                    val final = ArrayList<String>()
                    i = 0
                    // Each block is the title, a blank line, then the bulleted items. For example,
                    // "Dough" with flour and water followed by "Filling" with cheese gives
                    // "Dough\n\n· flour\n· water\nFilling\n\n· cheese\n". Blocks touch, separated
                    // only by the last item's newline.
                    for(t in groupNames) final.add("$t" + "\n\n" + "${items[i++]}")

                    var stringIngredients = ""
                    for(i in final) stringIngredients += i
                    postDetail_tv_ingredients.text = stringIngredients
                } else {
                    postDetail_tv_ingredients.visibility = View.GONE
                }
            //*** Plain ingredients list ***//
            } else {
                val ingredients = ArrayList<String>()
                if(post.acf.ingredients!!.items != null) {
                    // Every value of every item map becomes one bulleted line, and the cast to
                    // String expects no null values.
                    for(i in post.acf.ingredients!!.items as ArrayList<HashMap<String, Any?>>) {
                        for((_, value) in i) {
                            ingredients.add(value as String)
                        }
                    }
                    var stringIngredients = ""
                    for(i in ingredients) stringIngredients += "· $i" + "\n"
                    postDetail_tv_ingredients.text = stringIngredients
                } else {
                    postDetail_tv_ingredients.visibility = View.GONE
                }
            }
        }

        postDetail_scrollView.setOnTouchListener(object: View.OnTouchListener {
            override fun onTouch(view: View?, event: MotionEvent): Boolean {
                when(event.action) {
                    // Returning false lets the scroll view receive the rest of the gesture, so
                    // vertical scrolling keeps working.
                    MotionEvent.ACTION_DOWN -> {
                        downX = event.x
                        upX = event.x
                        downY = event.y
                        upY = event.y
                        return false
                    }
                    MotionEvent.ACTION_UP -> {

                        upX = event.x
                        upY = event.y
                        val deltaX = downX - upX
                        val deltaY = downY - upY

                        // deltaX is down minus up, so a negative value means the finger moved
                        // right, and only that opens onBackPressed. A lift with less than 30 px of
                        // vertical drift and a horizontal movement past the touch slop is
                        // consumed, even when it moves left. Taps and vertical scrolls fall
                        // through to the scroll view.
                        if(deltaY < 30 && deltaY > -30 && abs(deltaX) > ViewConfiguration.get(this@PostDetailActivity).scaledTouchSlop) {
                            if(deltaX < 0) onBackPressed()
                            return true
                        }
                    }
                }
                // Moves, other actions and any lift that fails the swipe test are passed on
                // unconsumed.
                return false
            }
        })

        postDetail_ivShare.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                // A post without a link shares empty text. The chooser is created without a title.
                val link = post.link ?: ""
                val sharingIntent = Intent()
                sharingIntent.action = Intent.ACTION_SEND
                sharingIntent.putExtra(Intent.EXTRA_TEXT, link)
                sharingIntent.type = "text/plain"
                val share = Intent.createChooser(sharingIntent, null)
                startActivity(share)
            }
        })
    }

    /**
     * Shared by every network chain. Callers turn it on before the first request, and the final
     * success callback or onFailure turns it off.
     */
    internal fun startSpinner(visible: Boolean) {
        progressBar.visibility = if(visible) View.VISIBLE else View.GONE
    }

    private fun waitUntilLoad() {
        // A single 300 ms interval with no work per tick. onFinish either shows the loaded ad or
        // schedules a fresh timer, so the check repeats every 300 ms until the ad shows or
        // onDestroy cancels the newest timer.
        countDownTimer = object : CountDownTimer(300, 300) {
            override fun onTick(millisUntilFinished: Long) { }

            override fun onFinish() {
                if(interstitialAd.isLoaded)
                    interstitialAd.show()
                else
                    waitUntilLoad()
            }
        }.start()
    }

    private fun setFavourite() {
        // The dialog either returns an id to file the favourite under or asks to create a
        // category. Creating a category does not itself add the favourite.
        val dialog = FavouriteDialog.createDialog()
        dialog.setListener(object: FavouriteDialog.DialogListener {
            override fun onAccept(id: String) {
                startSpinner(true)
                // Sends the post id as a string together with the id chosen in the dialog. Only a
                // response body of exactly "1" counts as success.
                UserAPIService().getAPIService(this@PostDetailActivity).addNewFavourite(AddNewFavourite(post.id.toString(), id)).enqueue(object: Callback<String> {
                    override fun onResponse(call: Call<String>?, response: Response<String>?) {
                        if(response!!.isSuccessful && response.body() != null && response.body()!! == "1") {
                            startSpinner(false)
                            // After the server accepts, the locally stored favourite list is
                            // updated too. If that list comes back null, the request goes to
                            // onFailure and the heart and isFavourite stay unchanged.
                            val data = layoutUtils.getFavouritePosts(preferences)
                            if(data != null) {
                                data.add(post.id!!)
                                // The whole list is rewritten as JSON under "favouritePosts", the
                                // same key that removeFromBackend rewrites.
                                preferences.edit().putString("favouritePosts", Gson().toJson(data)).apply()
                                postDetail_ivHeart.setColorFilter(ContextCompat.getColor(this@PostDetailActivity, R.color.c_redLight))
                                postDetail_ivHeart.setImageDrawable(ContextCompat.getDrawable(this@PostDetailActivity, R.drawable.ic_heart))
                                isFavourite = true
                            } else {
                                // onFailure is called directly with nulls to reuse its spinner-off
                                // step and error dialog, and it reads neither argument. The other
                                // chains below reuse their onFailure the same way.
                                onFailure(null, null)
                            }
                        } else {
                            onFailure(null, null)
                        }
                    }

                    override fun onFailure(call: Call<String>?, t: Throwable?) {
                        startSpinner(false)
                        val errorDialog = CustomDialog.createDialog(CustomDialog.DialogType.ADD_FAVOURITE_ERROR)
                        errorDialog.setListener(object: CustomDialog.DialogListener {
                            override fun onAccept() { }
                        })
                        errorDialog.show(supportFragmentManager, "")
                    }
                })
            }

            // Opens a second dialog whose result goes to the activity's addCategory, not back into
            // this favourite dialog.
            override fun addCategory() {
                val addCategoryDialog = AddCategoryDialog.createDialog()
                addCategoryDialog.setListener(object: AddCategoryDialog.DialogListener {
                    override fun onAccept(name: String, privacy: Int) {
                        this@PostDetailActivity.addCategory(name, privacy)
                    }
                })
                addCategoryDialog.show(supportFragmentManager, "")
            }

        })
        dialog.show(supportFragmentManager, "")
    }

    /**
     * Creates a bookmark category. On a "1" reply it calls getCategories, which keeps the spinner
     * running and shows the success dialog once the refreshed list is stored.
     */
    internal fun addCategory(name: String, privacy: Int) {
        startSpinner(true)
        // Replaces the field for any later use, so it no longer holds the APIService endpoints
        // from onCreate.
        apiEndpoints = UserAPIService().getAPIService(this)
        apiEndpoints.addNewBookmarkCategory(AddNewBookmarkCategory(name, privacy)).enqueue(object: Callback<String> {
            override fun onResponse(call: Call<String>?, response: Response<String>?) {
                if(response!!.isSuccessful && response.body() != null && response.body()!! == "1") {
                    getCategories()
                } else {
                    onFailure(null, null)
                }
            }

            override fun onFailure(call: Call<String>?, t: Throwable?) {
                startSpinner(false)
                val errorDialog = CustomDialog.createDialog(CustomDialog.DialogType.ADD_CATEGORY_ERROR)
                errorDialog.setListener(object: CustomDialog.DialogListener {
                    override fun onAccept() { }
                })
                errorDialog.show(supportFragmentManager, "")
            }
        })
    }

    private fun getCategories() {
        startSpinner(true)
        UserAPIService().getAPIService(this).getBookmarkCategories().enqueue(object: Callback<ArrayList<BookmarkCategory>> {
            override fun onResponse(call: Call<ArrayList<BookmarkCategory>>?, response: Response<ArrayList<BookmarkCategory>>?) {
                if(response!!.isSuccessful && response.body() != null) {
                    val data = response.body()
                    // The full category list from the server replaces the cached JSON under
                    // "bookmarksCategories" instead of appending the one new category locally.
                    preferences.edit().putString("bookmarksCategories", Gson().toJson(data)).apply()
                    startSpinner(false)

                    val successDialog = CustomDialog.createDialog(CustomDialog.DialogType.ADD_CATEGORY_SUCCESS)
                    successDialog.setListener(object: CustomDialog.DialogListener {
                        override fun onAccept() { }
                    })
                    successDialog.show(supportFragmentManager, "")

                } else {
                    onFailure(null, null)
                }
            }

            // Uses the add-category error type, since this fetch runs only after a category was
            // created.
            override fun onFailure(call: Call<ArrayList<BookmarkCategory>>?, t: Throwable?) {
                startSpinner(false)
                val errorDialog = CustomDialog.createDialog(CustomDialog.DialogType.ADD_CATEGORY_ERROR)
                errorDialog.setListener(object: CustomDialog.DialogListener {
                    override fun onAccept() { }
                })
                errorDialog.show(supportFragmentManager, "")
            }
        })
    }

    private fun removeFavourite() {
        startSpinner(true)
        // The backend id of a favourite is not kept locally, so all favourites are fetched and
        // matched against this post. The spinner stays on into removeFromBackend.
        UserAPIService().getAPIService(this).getFavourites().enqueue(object: Callback<ArrayList<Favourite>> {
            override fun onResponse(call: Call<ArrayList<Favourite>>?, response: Response<ArrayList<Favourite>>?) {
                if (response!!.isSuccessful && response.body() != null) {
                    val data = response.body()!!
                    // objectId is held as a string and parsed to an Int before being compared with
                    // post.id. Only the first match is deleted.
                    val specificPost = data.filter { it.objectId?.toInt() == post.id }
                    if (specificPost.isNotEmpty()) {
                        if (specificPost[0].id != null) {
                            removeFromBackend(specificPost[0].id!!, post.id!!)
                        } else {
                            onFailure(null, null)
                        }
                    } else {
                        // When no favourite on the server matches this post, the user sees the
                        // delete error.
                        onFailure(null, null)
                    }
                } else {
                    onFailure(null, null)
                }
            }

            override fun onFailure(call: Call<ArrayList<Favourite>>?, t: Throwable?) {
                startSpinner(false)
                val errorDialog = CustomDialog.createDialog(CustomDialog.DialogType.DELETE_FAVOURITE_ERROR)
                errorDialog.setListener(object: CustomDialog.DialogListener {
                    override fun onAccept() { }
                })
                errorDialog.show(supportFragmentManager, "")
            }
        })
    }

    /**
     * favouriteId addresses the backend bookmark record, while postId is the value removed from
     * the local favourite list.
     */
    private fun removeFromBackend(favouriteId: String, postId: Int) {
        UserAPIService().getAPIService(this).deleteBookmark(favouriteId).enqueue(object: Callback<String> {
            override fun onResponse(call: Call<String>?, response: Response<String>?) {
                if(response!!.isSuccessful && response.body() != null && response.body()!! == "1") {
                    startSpinner(false)
                    val data = layoutUtils.getFavouritePosts(preferences)
                    if(data != null) {
                        data.remove(postId)
                        preferences.edit().putString("favouritePosts", Gson().toJson(data)).apply()
                        // Clearing the colour filter and switching to the outline icon undoes the
                        // red filled heart set by setUpUI or setFavourite.
                        postDetail_ivHeart.colorFilter = null
                        postDetail_ivHeart.setImageDrawable(ContextCompat.getDrawable(this@PostDetailActivity, R.drawable.ic_heart_outline))
                        isFavourite = false
                    } else {
                        onFailure(null, null)
                    }
                } else {
                    onFailure(null, null)
                }
            }

            override fun onFailure(call: Call<String>?, t: Throwable?) {
                startSpinner(false)
                val errorDialog = CustomDialog.createDialog(CustomDialog.DialogType.DELETE_FAVOURITE_ERROR)
                errorDialog.setListener(object: CustomDialog.DialogListener {
                    override fun onAccept() { }
                })
                errorDialog.show(supportFragmentManager, "")
            }
        })
    }

    private fun getUserName(id: String) {
        // Uses apiEndpoints as built in onCreate, since setUpUI calls this before any category is
        // added. Failure or an empty body only hides the author row and shows no error dialog.
        apiEndpoints.getUserById(id).enqueue(object: Callback<User> {
            override fun onResponse(call: Call<User>?, response: Response<User>?) {
                if (response!!.isSuccessful && response.body() != null) {
                    val postAuthor = response.body()!!
                    postDetail_tvAuthor.text = postAuthor.name
                } else {
                    onFailure(null, null)
                }
            }

            override fun onFailure(call: Call<User>?, t: Throwable?) {
                    postDetail_rlAuthor.visibility = View.GONE
            }
        })
    }
}
