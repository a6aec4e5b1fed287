/*
 * Exercises the browsing screens with a member signed in before each test: the footer menu, the
 * trendy list and its day cache, recipe cards and detail, categories, search, sharing, and screens
 * left while their requests run. Failures come from stopping the BackendServer; serverBack
 * restarts it on the same port and signs in again. A screen counts as loaded once settle sees it
 * in the main slot with no ProgressBar shown and no image lookup running. Rows are bound straight
 * from the adapter with row(), so positions follow the adapter's data, not a laid-out list.
 */
package com.gallevex.thermomixandroid

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.gallevex.thermomixandroid.activities.detail.CategoryDetailActivity
import com.gallevex.thermomixandroid.activities.detail.PostDetailActivity
import com.gallevex.thermomixandroid.activities.main.MainActivity
import com.gallevex.thermomixandroid.adapter.CategoryDetailAdapter
import com.gallevex.thermomixandroid.adapter.SearchAdapter
import com.gallevex.thermomixandroid.adapter.TrendyAdapter
import com.gallevex.thermomixandroid.common.LayoutUtils
import com.gallevex.thermomixandroid.common.Router
import com.gallevex.thermomixandroid.dialog.CustomDialog
import com.gallevex.thermomixandroid.fragments.CategoryFragment
import com.gallevex.thermomixandroid.fragments.ProfileFragment
import com.gallevex.thermomixandroid.fragments.SavedFragment
import com.gallevex.thermomixandroid.fragments.SearchFragment
import com.gallevex.thermomixandroid.fragments.TrendyFragment
import com.gallevex.thermomixandroid.interfaces.IRVClick
import com.gallevex.thermomixandroid.interfaces.IRVTrendyClicked
import com.gallevex.thermomixandroid.model.posts.Posts
import com.gallevex.thermomixandroid.service.APIService
import com.google.gson.Gson
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class BrowsingJobsTest : AppTest() {

    private val app get() = RuntimeEnvironment.getApplication()
    private val api get() = APIService().getAPIService(app, false)
    /**
     * Today's date as LayoutUtils formats it, the form in which the trendy cache stamps its day.
     */
    private val today get() = LayoutUtils().getCurrentDate()

    /** Lucía is logged in, as LoginActivity leaves her. */
    @Before
    fun logIn() {
        signIn()
    }

    private fun MainActivity.shown(): Fragment? = supportFragmentManager.findFragmentById(R.id.f_mainFragment)

    /**
     * isShown also needs every ancestor visible, so a spinner inside a hidden container does not
     * count.
     */
    private fun loading(view: View): Boolean = view is ProgressBar && view.isShown ||
        view is ViewGroup && (0 until view.childCount).any { loading(view.getChildAt(it)) }

    /**
     * Waits for the exact count, so a list that grows past it also times out.
     */
    private fun list(root: View, id: Int, count: Int): RecyclerView {
        val rv = root.findViewById<RecyclerView>(id)
        idleUntil("$count rows") { rv.adapter?.itemCount == count }
        return rv
    }

    /** Taps a menu entry and waits, as a user would, until its screen has loaded. */
    private fun show(main: MainActivity, button: Int, screen: Class<out Fragment>): View {
        // Settles the current screen first, so no answer meant for it lands during the switch.
        settle(main, null)
        main.supportFragmentManager.findFragmentById(R.id.f_footerMenu)!!.requireView().findViewById<View>(button).performClick()
        return settle(main, screen)
    }

    private fun settle(main: MainActivity, screen: Class<out Fragment>?): View {
        idleUntil("${screen?.simpleName} loaded") {
            // Loaded means the main slot holds the wanted class (any class when screen is null),
            // no spinner shows and imagesDone reports no running lookups.
            main.shown().let { (screen == null || screen.isInstance(it)) && !loading(it!!.requireView()) && imagesDone(it) }
        }
        return main.shown()!!.requireView()
    }

    private fun rows(rv: RecyclerView, id: Int) =
        (0 until rv.adapter!!.itemCount).map { row(rv, it).findViewById<TextView>(id).text.toString() }

    private fun text(root: View, id: Int) = root.findViewById<TextView>(id).text.toString()

    /**
     * Null when the view is hidden, so assertions can tell a hidden label from an empty one.
     */
    private fun shownText(root: View, id: Int) = root.findViewById<View>(id).takeIf { it.isShown }?.let { text(root, id) }

    private fun openCard(main: MainActivity, rv: RecyclerView, name: String): PostDetailActivity {
        // Positions come from the card titles; a missing name gives -1, which row() cannot bind.
        val position = rows(rv, R.id.itemTrendy_tv).indexOf(name)
        row(rv, position).findViewById<View>(R.id.itemTrendy_main).performClick()
        return next(main, PostDetailActivity::class.java)
    }

    /** Taps the card once its post has its image, and reads the image the detail gets. */
    private fun imageOfCard(from: android.app.Activity, rv: RecyclerView, name: String): String? {
        row(rv, rows(rv, R.id.itemTrendy_tv).indexOf(name)).findViewById<View>(R.id.itemTrendy_main).performClick()
        // Until next() parcels it, this extra is the very Posts object the app holds, so the wait
        // below sees the featured-media lookup replace its "false" image.
        val tapped = shadowOf(from).peekNextStartedActivity().getSerializableExtra("currentPost") as Posts
        idleUntil("featured media") { tapped.acf.image != "false" }
        return next(from, PostDetailActivity::class.java).post.acf.image
    }

    /**
     * Fetches one post synchronously through the same API client the app uses.
     */
    private fun post(id: Int): Posts = api.getSinglePost("$id").execute().body()!!

    /** Opens the detail of [post] through the intent the app builds for a tap. */
    private fun detail(post: Posts) = launch(PostDetailActivity::class.java,
        Router.getDetailIntent(app).putExtra("currentPost", post).putExtra("isFavourite", false))

    private fun sharedLink(from: android.app.Activity): String? {
        val chooser = shadowOf(from).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The link travels in an ACTION_SEND wrapped inside the chooser's EXTRA_INTENT.
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        return send.getStringExtra(Intent.EXTRA_TEXT)
    }

    private fun search(main: MainActivity, name: String): View {
        val view = main.shown()!!.requireView()
        // Setting the text and sending the keyboard's done action is what starts a search.
        view.findViewById<TextView>(R.id.search_postED).apply { text = name; onEditorAction(EditorInfo.IME_ACTION_DONE) }
        return view
    }

    // ---- main screen ----

    @Test
    fun mainScreenMenuShowsEachScreenAndBackAsksToExit() {
        val main = launch(MainActivity::class.java)
        trendy(main)
        // Each footer button paired with the screen it must show, ending back on trendy.
        val entries = listOf(R.id.bt_category to CategoryFragment::class.java, R.id.bt_saved to SavedFragment::class.java,
            R.id.bt_profile to ProfileFragment::class.java, R.id.bt_search to SearchFragment::class.java,
            R.id.bt_trendy to TrendyFragment::class.java)
        val labels = listOf(R.id.tv_category, R.id.tv_saved, R.id.tv_profile, R.id.tv_search, R.id.tv_trendy)
        val footer = main.supportFragmentManager.findFragmentById(R.id.f_footerMenu)!!.requireView()
        entries.forEachIndexed { i, (button, screen) ->
            show(main, button, screen)
            // Only the entry just chosen has its label in the main colour; every other label must
            // not.
            labels.forEachIndexed { j, label ->
                assertEquals(i == j, footer.findViewById<TextView>(label).currentTextColor == main.getColor(R.color.c_mainColour))
            }
        }
        // Back does not finish the activity; it shows the exit dialog.
        main.onBackPressed()
        // turned while it asks, the screen asks the same again
        val turned = controllerOf(main).recreate().get()
        idleUntil("exit dialog") { turned.supportFragmentManager.fragments.any { it is CustomDialog && it.view != null } }
        assertEquals(app.getString(R.string.dialogExitApp), text(turned.supportFragmentManager.fragments
            .filterIsInstance<CustomDialog>().single().requireView(), R.id.tvSubtitle))
        turned.onBackPressed()
        // After the rotation, back adds a second dialog beside the restored one, so two are
        // counted and the newest is confirmed.
        idleUntil("a new exit dialog") { turned.supportFragmentManager.fragments.count { it is CustomDialog && it.view != null } == 2 }
        turned.supportFragmentManager.fragments.filterIsInstance<CustomDialog>().last()
            .requireView().findViewById<View>(R.id.btn_confirm).performClick()
        assertTrue(turned.isFinishing)
    }

    // ---- trendy ----

    @Test
    fun trendyShowsTheRecipesAndMoreLoadsTheNextPage() {
        val main = launch(MainActivity::class.java)
        val rv = trendy(main)
        val first = row(rv, 0)
        assertEquals("Tarta de queso al horno", text(first, R.id.itemTrendy_tv))
        // Total of prep and cook time for this post, written as hours then minutes.
        assertEquals("1h 5 min", text(first, R.id.itemTrendy_tvTime))
        val view = main.shown()!!.requireView()
        // the next page fails: the cards shown stay and still open, and "more" asks again
        backend.stop()
        // More is tapped while the server is down, so the page-2 request fails.
        scrollToEnd(rv)
        view.findViewById<View>(R.id.trendy_rl).performClick()
        idleUntil("the failed page") { !loading(view) }
        // The first page is 25 cards, and the failed page adds none.
        assertEquals(25, rv.adapter!!.itemCount)
        openCard(main, rv, "Tarta de queso al horno")
        serverBack()
        scrollToEnd(rv)
        // After a failure this bar offers more again, not retry as the category detail bar does.
        assertEquals("Ver más", shownText(view, R.id.trendy_tv))
        view.findViewById<View>(R.id.trendy_rl).performClick()
        // Page 2 brings 9 more cards: 25 + 9 = 34, the last at index 33.
        idleUntil("page 2") { rv.adapter!!.itemCount == 34 }
        assertEquals("Flan de huevo", text(row(rv, 33), R.id.itemTrendy_tv))
    }

    @Test
    fun trendyCacheLastsTheDayAndKeepsItsPageCounter() {
        trendy(launch(MainActivity::class.java))
        // After page 1 the stored counter already names the next page to ask for.
        assertEquals("2", preferences.getString("currentTrendyPost", null))
        assertEquals(today, preferences.getString("trendyPostsDate", null))

        // reopened the same day: from the cache, no server needed, and "more" asks for page 2
        backend.stop()
        // With the server stopped, this relaunch can only show the cached cards.
        val again = launch(MainActivity::class.java)
        val rv = trendy(again)
        serverBack()
        scrollToEnd(rv)
        again.shown()!!.requireView().findViewById<View>(R.id.trendy_rl).performClick()
        idleUntil("page 2") { rv.adapter!!.itemCount == 34 }
        // The counter read back from the cache moves on from 2 to 3.
        assertEquals("3", preferences.getString("currentTrendyPost", null))

        // a cache from an earlier day is loaded again, its favourites too
        preferences.edit().putString("trendyPostsDate", "01/01/2024").commit()
        trendy(launch(MainActivity::class.java))
        assertEquals(today, preferences.getString("trendyPostsDate", null))
        // The reload also rewrites the stored favourite ids as a JSON array.
        assertEquals("[134,129,120,110]", preferences.getString("favouritePosts", null))
    }

    @Test
    fun trendyShowsTheRetryBarWhileTheServerIsDownAndRetryLoads() {
        backend.stop()
        val main = launch(MainActivity::class.java)
        val view = main.shown()!!.requireView()
        // With no server the trendy screen shows its bar, labelled for retry, together with the
        // no-data text.
        idleUntil("retry bar") { view.findViewById<View>(R.id.trendy_rl).isShown }
        assertEquals("Reintentar", text(view, R.id.trendy_tv))
        assertTrue(view.findViewById<View>(R.id.trendy_tv_noData).isShown)
        serverBack()
        view.findViewById<View>(R.id.trendy_rl).performClick()
        trendy(main)
        // A successful retry hides the bar.
        assertFalse(view.findViewById<View>(R.id.trendy_rl).isShown)
    }

    @Test
    fun postsWithoutImageGetTheirFeaturedMedia() {
        val main = launch(MainActivity::class.java)
        // This card's post arrives without an image, so its URL comes from a separate
        // featured-media lookup, on the trendy list and in category detail alike.
        assertEquals("https://www.cooking-api.example/wp-content/uploads/2024/07/roscon-de-reyes.jpg",
            imageOfCard(main, trendy(main), "Roscón de Reyes"))
        val category = launch(CategoryDetailActivity::class.java, Router.getCategoryDetailIntent(app)
            .putExtra("currentCategory", 5).putExtra("currentCategoryTitle", "Postres"))
        assertEquals("https://www.cooking-api.example/wp-content/uploads/2024/03/tarta-de-santiago.jpg",
            imageOfCard(category, list(category.window.decorView, R.id.categoryDetail_rv, 25), "Tarta de Santiago"))
        idleUntil("the lookups of Postres, whose Tarta de manzana has no image at all") { imagesDone(category) }
    }

    @Test
    fun cardsShowTheTotalTimeAndTheNewBadge() {
        val host = launch(CategoryDetailActivity::class.java) // a themed screen that loads nothing without extras
        val seed = post(134)
        // Copies of post 134 with the given hour and minute strings for prep and cook, published
        // daysAgo days back.
        fun card(prep: List<String>, cook: List<String>, daysAgo: Long) = seed.copy(
            date = java.time.LocalDateTime.now().minusDays(daysAgo).withNano(0).toString(),
            acf = seed.acf.copy(prepTime = hashMapOf("abn_recipes_preptime_hours" to prep[0], "abn_recipes_preptime_minutes" to prep[1]),
                cookTime = hashMapOf("abn_recipes_cooktime_hours" to cook[0], "abn_recipes_cooktime_minutes" to cook[1])))
        // Worked cases: zero prep with blank cook shows a dash; 2 hours with blank minutes shows 2
        // h; 1h40 + 0h30 gives 2h 10 min; 0h15 + 0h50 gives 65 min, shown as 1h 5 min. Ages of 6
        // and 0 days keep the new badge and 8 and 30 drop it, so its limit lies between 6 and 8
        // days.
        val cards = arrayListOf(card(listOf("0", "0"), listOf("", ""), 6), card(listOf("2", ""), listOf("0", "0"), 8),
            card(listOf("1", "40"), listOf("0", "30"), 0), card(listOf("0", "15"), listOf("0", "50"), 30))
        val click = object : IRVClick, IRVTrendyClicked {
            override fun onPositionClicked(position: Int) {}
            override fun heartSelected(position: Int, isFavourite: Boolean) {}
        }
        val rv = host.findViewById<RecyclerView>(R.id.categoryDetail_rv)
        // All three adapters must format time and badge the same way.
        for (adapter in listOf(TrendyAdapter(cards, host, click), CategoryDetailAdapter(cards, host, click), SearchAdapter(cards, host, click))) {
            rv.adapter = adapter
            val shown = cards.indices.map { row(rv, it) }
            assertEquals(listOf("-", "2 h", "2h 10 min", "1h 5 min"), shown.map { text(it, R.id.itemTrendy_tvTime) })
            assertEquals(listOf(View.VISIBLE, View.GONE, View.VISIBLE, View.GONE),
                shown.map { it.findViewById<View>(R.id.itemTrendy_newLay).visibility })
        }
    }

    // ---- recipe detail ----

    @Test
    fun recipeDetailShowsTheTappedRecipe() {
        val main = launch(MainActivity::class.java)
        val detail = openCard(main, trendy(main), "Tarta de queso al horno")
        val view = detail.window.decorView
        // The author name arrives after the screen opens, so the test waits on it before reading
        // the rest.
        idleUntil("author") { text(view, R.id.postDetail_tvAuthor) == "Pablo Ruiz" }
        assertEquals("Tarta de queso al horno", text(view, R.id.postDetail_tv_name))
        assertEquals("Cremosa por dentro y tostada por fuera.", text(view, R.id.postDetail_tv_description).trim())
        // Rows in layout order: cuisine, type, calories, yield and total time; shownText gives
        // null for a hidden row.
        assertEquals(listOf("Vasca", "Postre", "430 kcal", "8 raciones", "1h 5 min"),
            listOf(R.id.postDetail_tvCountry, R.id.postDetail_tvCategory, R.id.postDetail_tvCalories,
                R.id.postDetail_tvRations, R.id.postDetail_tvCookTime).map { shownText(view, it) })
        // Each step is a bullet followed by a blank line, while ingredients below take one line
        // each.
        assertEquals("· Mezcla el queso con el azúcar, los huevos y la nata.\n\n· Hornea a 200 ºC hasta que se tueste por fuera.\n\n",
            text(view, R.id.postDetail_tv_steps))
        assertEquals("· 600 g de queso crema\n· 200 g de azúcar\n· 4 huevos\n· 300 ml de nata\n· 1 cucharada de harina\n",
            text(view, R.id.postDetail_tv_ingredients))
        assertEquals("Qu3s0T4rtaV", view.findViewById<YouTubePlayerView>(R.id.postDetail_video).videoId)
        // A colour filter on the heart marks the post as a favourite.
        assertNotNull(view.findViewById<android.widget.ImageView>(R.id.postDetail_ivHeart).colorFilter) // a favourite
        view.findViewById<View>(R.id.postDetail_ivBack).performClick()
        assertTrue(detail.isFinishing)
    }

    @Test
    fun detailRendersGroupedIngredientsAndHidesRowsWithoutData() {
        // Post 129's ingredients come in named groups: each heading is followed by a blank line,
        // then its bullets.
        val grouped = detail(post(129)).window.decorView
        assertEquals("Para la masa\n\n· 500 g de harina de fuerza\n· 100 g de azúcar\n· 2 huevos\n" +
            "· 25 g de levadura fresca\n· Agua de azahar\nPara decorar\n\n· Fruta escarchada\n· Azúcar humedecido\n" +
            "· Almendra laminada\n", text(grouped, R.id.postDetail_tv_ingredients))
        assertEquals("3h 25 min", text(grouped, R.id.postDetail_tvCookTime))

        // post 133 has no cuisine, type, calories, yield or video; its author is unknown here
        val bare = detail(post(133).apply { author = 99 }).window.decorView
        idleUntil("author row hidden") { !bare.findViewById<View>(R.id.postDetail_rlAuthor).isShown }
        listOf(R.id.postDetail_rlCountry, R.id.postDetail_rlCategory, R.id.postDetail_rlCalories,
            R.id.postDetail_rlRations, R.id.postDetail_video).forEach { assertFalse(bare.findViewById<View>(it).isShown) }
        assertEquals("2h 35 min", text(bare, R.id.postDetail_tvCookTime))

        // Empty cook times and a prep of hours only: the total drops its minutes part.
        val hoursOnly = post(133).apply { acf.cookTime = hashMapOf(); acf.prepTime!!["abn_recipes_preptime_minutes"] = "" }
        assertEquals("2 h", text(detail(hoursOnly).window.decorView, R.id.postDetail_tvCookTime))
        val noTime = post(133).apply { acf.cookTime = null; acf.prepTime = null }
        // With no times at all the detail hides the row, where a card would show a dash.
        assertFalse(detail(noTime).window.decorView.findViewById<View>(R.id.postDetail_rlCookTime).isShown)
    }

    @Test
    fun detailClosesOnARightSwipeOnly() {
        val detail = detail(post(134))
        val scroll = detail.findViewById<View>(R.id.postDetail_scrollView)
        // Down at x 300 and up 100 ms later at toX, with almost no vertical travel.
        fun swipe(toX: Float) {
            val t = SystemClock.uptimeMillis()
            scroll.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300f, 600f, 0))
            scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 610f, 0))
        }
        swipe(301f) // a tap that drifts
        // A leftward swipe of 200 px leaves the detail open.
        swipe(100f)
        assertFalse(detail.isFinishing)
        // Only a rightward swipe, here 400 px, closes it.
        swipe(700f)
        assertTrue(detail.isFinishing)
    }

    @Test
    fun everyThirdDetailOpeningAsksForAnInterstitial() {
        val field = PostDetailActivity::class.java.getDeclaredField("interstitialAd").apply { isAccessible = true }
        // Four openings of the same post, each a fresh activity.
        val details = (1..4).map { detail(post(134)) }
        // Only the third opening creates an interstitial.
        assertEquals(listOf(false, false, true, false), details.map { field.get(it) != null })
        assertEquals(5, preferences.getInt("postsViewed", 0))
        // the third one waits for its ad while it is open, and no longer once it is closed
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // A task still scheduled a second later shows that the third detail keeps waiting for its
        // ad.
        assertNotEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).nextScheduledTaskTime)
        controllerOf(details[2]).pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Once that detail is destroyed, nothing remains scheduled on the looper.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).nextScheduledTaskTime)
    }

    // ---- categories ----

    @Test
    fun categoriesOpenTheirRecipesWithMore() {
        val main = launch(MainActivity::class.java)
        trendy(main)
        // Ten rows, one per category in Constants.
        val rv = list(show(main, R.id.bt_category, CategoryFragment::class.java), R.id.category_rv, 10)
        // Index 3 is the last of the four GENERAL categories in Constants.
        val postres = row(rv, 3)
        assertEquals("Postres", text(postres, R.id.itemCategory_tv))
        // The count label comes from the category's recipe count on the backend.
        assertEquals("28 recetas", text(postres, R.id.itemCount_tv))
        postres.findViewById<View>(R.id.itemCategory_main).performClick()
        val category = next(main, CategoryDetailActivity::class.java)
        val view = category.window.decorView
        assertEquals("Postres", text(view, R.id.categoryDetail_tv_title))
        // The first page of the category holds 25 recipes.
        val list = list(view, R.id.categoryDetail_rv, 25)
        // the next page fails: the recipes shown stay and still open, and the bar retries
        backend.stop()
        scrollToEnd(list)
        assertEquals("Ver más", shownText(view, R.id.categoryDetail_tv))
        view.findViewById<View>(R.id.categoryDetail_rl).performClick()
        // After the failure this bar switches to retry, unlike the trendy bar.
        idleUntil("retry") { shownText(view, R.id.categoryDetail_tv) == "Reintentar" }
        row(list, 0).findViewById<View>(R.id.itemTrendy_main).performClick()
        assertEquals("Tarta de queso al horno", next(category, PostDetailActivity::class.java).post.acf.name)
        serverBack()
        view.findViewById<View>(R.id.categoryDetail_rl).performClick()
        // The second page brings the last 3 recipes: 25 + 3 = 28, matching the count on the
        // category card.
        idleUntil("page 2") { list.adapter!!.itemCount == 28 }
        idleUntil("the lookups, the last of which fails (Brownie's image is gone)") { imagesDone(category) }
        // The final row opens like the first.
        row(list, 27).findViewById<View>(R.id.itemTrendy_main).performClick()
        assertEquals("Flan de huevo", next(category, PostDetailActivity::class.java).post.acf.name)
    }

    @Test
    fun categoriesComeInSectionOrderFromTheCacheWithoutHiddenIds() {
        // Caches the server's categories in reverse order, then stops the server, so the screen
        // can build only from this cache.
        preferences.edit().putString("categories", Gson().toJson(api.getCategories().execute().body()!!.reversed())).commit()
        backend.stop()
        val main = launch(MainActivity::class.java)
        // sections in Constants' order, each in the order of the list
        val expected = listOf("Postres", "Pescados", "Carnes", "Entrantes", "Cocina lenta", "Rápidas", "Vegetarianas",
            "Sin gluten", "Para niños", "Otras")
        repeat(2) { // the menu keeps one categories screen; a second visit shows the same list
            val view = show(main, R.id.bt_category, CategoryFragment::class.java)
            // Ten rows: the hidden id is dropped and sections follow Constants, while within a
            // section the reversed cache order is kept.
            assertEquals(expected, rows(list(view, R.id.category_rv, 10), R.id.itemCategory_tv))
            show(main, R.id.bt_trendy, TrendyFragment::class.java)
        }
    }

    @Test
    fun categoriesAndCategoryDetailShowTheirFailuresAndEmptiness() {
        backend.stop()
        val main = launch(MainActivity::class.java)
        val view = show(main, R.id.bt_category, CategoryFragment::class.java)
        // The failed request shows the retry bar and the no-data text together.
        assertTrue(view.findViewById<View>(R.id.category_rl).isShown)
        assertTrue(view.findViewById<View>(R.id.category_tv_noData).isShown)
        serverBack()
        view.findViewById<View>(R.id.category_rl).performClick()
        val rv = list(view, R.id.category_rv, 10)
        // Row 9 is the last category, which holds no recipes on the backend.
        row(rv, 9).findViewById<View>(R.id.itemCategory_main).performClick()
        val otras = next(main, CategoryDetailActivity::class.java).window.decorView
        idleUntil("no data") { otras.findViewById<View>(R.id.categoryDetail_tv_noData).isShown }
        assertEquals("Esta categoría todavía no tiene recetas.", text(otras, R.id.categoryDetail_tv_noData))

        backend.stop()
        // Launched straight from Router's intent with the category id and title extras, as a card
        // tap would.
        val failed = launch(CategoryDetailActivity::class.java, Router.getCategoryDetailIntent(app)
            .putExtra("currentCategory", 5).putExtra("currentCategoryTitle", "Postres")).window.decorView
        idleUntil("retry") { failed.findViewById<View>(R.id.categoryDetail_rl).isShown }
        // A failed first page shows retry right away.
        assertEquals("Reintentar", text(failed, R.id.categoryDetail_tv))
        serverBack()
        failed.findViewById<View>(R.id.categoryDetail_rl).performClick()
        list(failed, R.id.categoryDetail_rv, 25)
    }

    // ---- search ----

    @Test
    fun searchShowsTheMatchingRecipesAndOpensOne() {
        val main = launch(MainActivity::class.java)
        trendy(main)
        show(main, R.id.bt_search, SearchFragment::class.java)
        val view = search(main, "tarta")
        // Four hits; the order of the rows is not checked, only the set of names.
        val rv = list(view, R.id.search_rv, 4)
        idleUntil("the lookups, with none for Tarta de manzana, which has no image") { imagesDone(main.shown()!!) }
        val names = rows(rv, R.id.itemTrendy_tv)
        assertEquals(setOf("Tarta de queso al horno", "Tarta de chocolate sin horno", "Tarta de Santiago", "Tarta de manzana"),
            names.toSet())
        row(rv, names.indexOf("Tarta de queso al horno")).findViewById<View>(R.id.itemTrendy_main).performClick()
        val intent = shadowOf(main).peekNextStartedActivity()
        // The hit's intent says whether the post is among the member's favourites.
        assertTrue(intent.getBooleanExtra("isFavourite", false))
        assertEquals("Tarta de queso al horno", next(main, PostDetailActivity::class.java).post.acf.name)
    }

    @Test
    fun searchChecksTheFieldAndSaysWhenNothingMatches() {
        val main = launch(MainActivity::class.java)
        trendy(main)
        show(main, R.id.bt_search, SearchFragment::class.java)
        backend.stop() // a request now would show the no-data text
        var view = search(main, "")
        // An always-true condition just idles the looper once.
        idleUntil("idle") { true }
        // An empty query only sets the field error: no request goes out, so no no-data text
        // appears.
        assertEquals("Escribe el nombre de una receta", view.findViewById<TextView>(R.id.search_postED).error?.toString())
        assertFalse(view.findViewById<View>(R.id.search_tv_noData).isShown)
        serverBack()
        view = search(main, "paella")
        idleUntil("no data") { view.findViewById<View>(R.id.search_tv_noData).isShown }
        assertEquals("No se han encontrado recetas con ese nombre.", text(view, R.id.search_tv_noData))
        // A real query clears the earlier field error.
        assertNull(view.findViewById<TextView>(R.id.search_postED).error)

        // the only image lookup fails: the lookups still end
        list(search(main, "brownie"), R.id.search_rv, 1)
        idleUntil("the failed lookup") { imagesDone(main.shown()!!) }
        // the hits come, but not their recipes: the search ends and says so
        stopAfterTheAnswerTo { search(main, "tarta") }
        idleUntil("no data") { view.findViewById<View>(R.id.search_tv_noData).isShown && !loading(view) }
    }

    // ---- leaving a screen while it loads ----

    @Test
    fun screensLeftWhileTheirRequestsRunTakeTheirAnswersQuietly() {
        val main = launch(MainActivity::class.java)
        trendy(main)
        // categories answer after the screen is left
        leaveFor(main, R.id.bt_category)
        leaveFor(main, R.id.bt_trendy)
        // The categories' answer lands after that screen is gone, and the cache is written all the
        // same.
        idleUntil("the categories' answer") { preferences.contains("categories") }
        // the trendy list fails after the screen is left
        preferences.edit().remove("trendyPosts").commit()
        backend.stop()
        leaveFor(main, R.id.bt_search)
        leaveFor(main, R.id.bt_trendy)
        // Kept before it is left, so its state can still be read once its request fails.
        val trendy = main.shown() as TrendyFragment
        leaveFor(main, R.id.bt_search)
        // errorType is set even though the screen is no longer shown.
        idleUntil("the failed list") { trendy.errorType == 1 }
        serverBack()
        // search images answer after the screen is left
        val search = main.shown()!!
        // The search shows its four hits, then is left while their image lookups run.
        list(search(main, "tarta"), R.id.search_rv, 4)
        leaveFor(main, R.id.bt_profile)
        idleUntil("the lookups") { imagesDone(search) }
        // and so do a search, and the saved list, that fail
        leaveFor(main, R.id.bt_search)
        backend.stop()
        search(main, "tarta")
        leaveFor(main, R.id.bt_saved)
        val saved = main.shown() as SavedFragment
        leaveFor(main, R.id.bt_profile)
        // The saved screen, left at once, still records its favourites error.
        idleUntil("the failed saved list") { saved.errorType == SavedFragment.ErrorType.FAVOURITE }
    }

    // ---- share ----

    @Test
    fun shareSendsTheRecipeLinkFromTheCardAndTheDetail() {
        val main = launch(MainActivity::class.java)
        val rv = trendy(main)
        row(rv, 0).findViewById<View>(R.id.itemTrendy_ivShare).performClick()
        // Card and detail each share the link to their own recipe's page.
        assertEquals("https://www.cooking-api.example/tarta-de-queso-al-horno/", sharedLink(main))
        val detail = openCard(main, rv, "Pan de molde casero")
        detail.findViewById<View>(R.id.postDetail_ivShare).performClick()
        assertEquals("https://www.cooking-api.example/pan-de-molde-casero/", sharedLink(detail))
    }
}
