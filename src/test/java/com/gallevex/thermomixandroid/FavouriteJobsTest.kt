/*
 * Robolectric UI tests that drive favourites and bookmark categories end to end. Each test signs
 * in, opens the trendy list, a post's detail or the saved screen, taps hearts, filter chips and
 * floating buttons, and fills in the category dialogs. It then checks both the views and the
 * server state, which it fetches afresh through the API service. The private helpers cover the
 * shared steps: waiting for a dialog of a given type, clicking a view and draining the main
 * looper, and reading and accepting the result message. Failure cases stop the backend before an
 * action, then expect a named error dialog and an unchanged screen.
 */
package com.gallevex.thermomixandroid

import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.gallevex.thermomixandroid.activities.detail.PostDetailActivity
import com.gallevex.thermomixandroid.activities.main.MainActivity
import com.gallevex.thermomixandroid.common.LayoutUtils
import com.gallevex.thermomixandroid.dialog.CustomDialog
import com.gallevex.thermomixandroid.dialog.FavouriteDialog
import com.gallevex.thermomixandroid.dialog.category.AddCategoryDialog
import com.gallevex.thermomixandroid.dialog.category.DeleteCategoryDialog
import com.gallevex.thermomixandroid.dialog.category.EditCategoryDialog
import com.gallevex.thermomixandroid.dialog.category.SelectEditCategoryDialog
import com.gallevex.thermomixandroid.fragments.SavedFragment
import com.gallevex.thermomixandroid.model.bookmarks.category.AddNewBookmarkCategory
import com.gallevex.thermomixandroid.service.UserAPIService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Every test calls signIn first. The two-argument sign-in switches to an account the tests treat
 * as empty: no categories, no favourites and a saved screen with zero rows.
 */
class FavouriteJobsTest : AppTest() {

    /**
     * A getter rather than a stored value, so the application is looked up each time a test reads
     * it, not when the test instance is built.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** The favourites on the stand-in, as post id to category id. */
    private fun serverFavourites() =
        UserAPIService().getAPIService(app).getFavourites().execute().body()!!.associate { it.objectId!!.toInt() to it.categoryId }

    /**
     * Maps category name to its privacy value as the server reports it. Because associate keeps
     * the last entry per key, two categories with the same name would show up as one.
     */
    private fun serverCategories() =
        UserAPIService().getAPIService(app).getBookmarkCategories().execute().body()!!.associate { it.catName to it.privacy }

    /**
     * Launches a fresh MainActivity and pairs it with the trendy RecyclerView that the
     * one-argument trendy overload finds in it.
     */
    private fun trendy(): Pair<MainActivity, RecyclerView> {
        val main = launch(MainActivity::class.java)
        return main to trendy(main)
    }

    /**
     * With no activity passed, the default argument launches a new MainActivity on every call.
     * rows is the favourite count to wait for: 4 for the main account's favourites, 0 for the
     * empty account.
     */
    private fun saved(main: MainActivity = trendy().first, rows: Int = 4): SavedFragment {
        main.findViewById<View>(R.id.bt_saved).performClick()
        // The fragment swap after the tap is not immediate, so the test polls until the container
        // holds a SavedFragment before casting.
        idleUntil("the saved screen") { main.supportFragmentManager.findFragmentById(R.id.f_mainFragment) is SavedFragment }
        val fragment = main.supportFragmentManager.findFragmentById(R.id.f_mainFragment) as SavedFragment
        // The elvis operator binds tighter than ==, so a null adapter counts as 0 rows. With rows
        // = 0 the wait ends at once; with rows = 4 it keeps polling until the list has loaded.
        idleUntil("$rows favourites") { fragment.requireView().findViewById<RecyclerView>(R.id.favourite_rv).adapter?.itemCount ?: 0 == rows }
        return fragment
    }

    /**
     * Yields one (post name, category name) pair per row, in adapter order. The assertions show
     * that tvPost holds the recipe and tvTitle holds the category, for example "Roscón de Reyes"
     * to "Para el finde".
     */
    private fun rows(rv: RecyclerView) = (0 until rv.adapter!!.itemCount).map { row(rv, it) }
        .map { it.findViewById<TextView>(R.id.itemFavourite_tvPost).text.toString() to it.findViewById<TextView>(R.id.itemFavourite_tvTitle).text.toString() }

    /**
     * reified lets the is-check and filterIsInstance test the real dialog class at run time. When
     * several of that type are attached, the last one in the fragment manager's list is returned.
     */
    private inline fun <reified T : DialogFragment> dialog(activity: FragmentActivity): T {
        idleUntil("a ${T::class.java.simpleName}") { activity.supportFragmentManager.fragments.any { it is T } }
        return activity.supportFragmentManager.fragments.filterIsInstance<T>().last()
    }

    /**
     * Draining the main looper after the click runs whatever the click posted, such as a dismissal
     * or a network callback, before the next assertion reads the screen.
     */
    private fun DialogFragment.click(id: Int) {
        requireView().findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The subtitle of the CustomDialog on show, once there is one; then accepts it. */
    private fun customDialog(activity: FragmentActivity) = dialog<CustomDialog>(activity).let {
        // The subtitle is captured first, while the dialog's view is still in hand, and only then
        // is the confirm button pressed.
        it.requireView().findViewById<TextView>(R.id.tvSubtitle).text.toString().also { _ -> it.click(R.id.btn_confirm) }
    }

    /**
     * Robolectric's drawable shadow records which resource a drawable was built from. The tests
     * compare that id with ic_heart (favourited) and ic_heart_outline (not favourited).
     */
    private fun heart(view: ImageView) = shadowOf(view.drawable).createdFromResId

    @Test
    fun favouriteFromTheTrendyCardAndTheDetail() {
        signIn()
        val (main, rv) = trendy()
        // A lambda, so each check looks the row up again and sees it as it stands after the latest
        // rebind.
        val heart = { heart(row(rv, 1).findViewById(R.id.itemTrendy_ivHeart)) }
        assertEquals(R.drawable.ic_heart_outline, heart())
        row(rv, 1).findViewById<View>(R.id.itemTrendy_ivHeart).performClick()
        dialog<FavouriteDialog>(main).apply {
            val spinner = requireView().findViewById<Spinner>(R.id.spinner)
            // The spinner lists the user's categories in server order. Picking position 1 chooses
            // "Favoritos de casa", which the server then stores as category "2" for post 133.
            assertEquals(listOf("Para el finde", "Favoritos de casa"), items(spinner))
            spinner.setSelection(1)
            click(R.id.btn_confirm)
        }
        idleUntil("the filled heart") { heart() == R.drawable.ic_heart }
        assertEquals("2", serverFavourites()[133])
        // Tapping a filled heart removes the favourite straight away with no dialog. The test goes
        // directly to waiting for the outline.
        row(rv, 1).findViewById<View>(R.id.itemTrendy_ivHeart).performClick()
        idleUntil("the empty heart") { heart() == R.drawable.ic_heart_outline }
        assertEquals(null, serverFavourites()[133])

        row(rv, 2).performClick()
        val detail = next(main, PostDetailActivity::class.java)
        val detailHeart = detail.findViewById<ImageView>(R.id.postDetail_ivHeart)
        detailHeart.performClick()
        // Confirming without touching the spinner keeps its first entry, so post 132 ends up in
        // category "1".
        dialog<FavouriteDialog>(detail).click(R.id.btn_confirm)
        idleUntil("the detail's filled heart") { heart(detailHeart) == R.drawable.ic_heart }
        assertEquals("1", serverFavourites()[132])
        detailHeart.performClick()
        idleUntil("the detail's empty heart") { heart(detailHeart) == R.drawable.ic_heart_outline }
        assertEquals(null, serverFavourites()[132])
    }

    @Test
    fun savedListsFiltersOpensAndDeletes() {
        signIn()
        val saved = saved()
        val view = saved.requireView()
        val rv = view.findViewById<RecyclerView>(R.id.favourite_rv)
        // The seeded favourites, grouped by category in list order.
        assertEquals(listOf("Tarta de queso al horno" to "Para el finde", "Roscón de Reyes" to "Para el finde",
            "Tarta de Santiago" to "Favoritos de casa", "Mousse de limón" to "Favoritos de casa"), rows(rv))
        val chips = view.findViewById<LinearLayout>(R.id.favourite_tag_ll)
        // The first child is a plain label and the second is the "Todas" chip. Chips carry tags:
        // "all", and each category's id as a string.
        assertEquals(listOf("Filtrar:", "Todas", "Para el finde", "Favoritos de casa"), texts(chips))
        touch(chips.findViewWithTag("2"))
        // Tag "2" leaves only the "Favoritos de casa" rows.
        assertEquals(listOf("Tarta de Santiago", "Mousse de limón"), rows(rv).map { it.first })
        touch(chips.findViewWithTag("all"))
        assertEquals(4, rows(rv).size)

        row(rv, 1).performClick()
        val detail = next(saved.requireActivity(), PostDetailActivity::class.java)
        assertEquals("Roscón de Reyes", detail.findViewById<TextView>(R.id.postDetail_tv_name).text.toString())
        // A post opened from the saved list shows a filled heart in the detail view.
        assertEquals(R.drawable.ic_heart, heart(detail.findViewById(R.id.postDetail_ivHeart)))

        // Deleting row 1 removes Roscón de Reyes. The server keeps 134, 120 and 110, so the
        // deleted post was 129.
        row(rv, 1).findViewById<View>(R.id.itemFavourite_ivDelete).performClick()
        idleUntil("the removal") { rv.adapter!!.itemCount == 3 }
        assertEquals(listOf("Tarta de queso al horno", "Tarta de Santiago", "Mousse de limón"), rows(rv).map { it.first })
        assertEquals(setOf(134, 120, 110), serverFavourites().keys)
    }

    @Test
    fun bookmarkCategoriesAreAddedEditedAndDeletedFromTheSavedScreen() {
        signIn()
        val saved = saved()
        val main = saved.requireActivity()
        val chips = saved.requireView().findViewById<LinearLayout>(R.id.favourite_tag_ll)
        // fab_main is tapped before fab_add in each flow that adds a category.
        saved.requireView().findViewById<View>(R.id.fab_main).performClick()
        saved.requireView().findViewById<View>(R.id.fab_add).performClick()
        dialog<AddCategoryDialog>(main).apply {
            requireView().findViewById<EditText>(R.id.etCatName).setText("Cenas")
            // With cb_private ticked, the server reports privacy "0" for this category. "Postres",
            // added later without the box, reports "1".
            click(R.id.cb_private)
            click(R.id.btn_confirm)
        }
        assertEquals(app.getString(R.string.dialogCategorySuccess), customDialog(main))
        // The new chip is appended after the existing ones.
        assertEquals(listOf("Filtrar:", "Todas", "Para el finde", "Favoritos de casa", "Cenas"), texts(chips))
        assertEquals("0", serverCategories()["Cenas"])

        // The select dialog's default choice is "Para el finde", as the edit dialog's prefilled
        // name confirms.
        pickCategoryToEdit(saved)
        dialog<EditCategoryDialog>(main).apply {
            val name = requireView().findViewById<EditText>(R.id.etCatName)
            assertEquals("Para el finde", name.text.toString())
            name.setText("Finde largo")
            click(R.id.tv_private)
            click(R.id.btn_confirm)
        }
        idleUntil("the renamed chip") { texts(chips).contains("Finde largo") }
        // After the rename, all three categories report "0".
        assertEquals(mapOf("Finde largo" to "0", "Favoritos de casa" to "0", "Cenas" to "0"), serverCategories())

        saved.requireView().findViewById<View>(R.id.fab_delete).performClick()
        dialog<DeleteCategoryDialog>(main).apply {
            // After the rename, position 1 is "Favoritos de casa". Deleting it also drops its two
            // favourites, 120 and 110, leaving 134 and 129.
            requireView().findViewById<Spinner>(R.id.spinner).setSelection(1)
            click(R.id.btn_confirm)
        }
        val rv = saved.requireView().findViewById<RecyclerView>(R.id.favourite_rv)
        idleUntil("the category's favourites to go") { rv.adapter!!.itemCount == 2 }
        assertEquals(listOf("Filtrar:", "Todas", "Finde largo", "Cenas"), texts(chips))
        assertEquals(listOf("Tarta de queso al horno", "Roscón de Reyes"), rows(rv).map { it.first })
        assertEquals(setOf(134, 129), serverFavourites().keys)
        assertEquals(setOf("Finde largo", "Cenas"), serverCategories().keys)
    }

    @Test
    fun favouriteDialogWithoutCategoriesOnlyClosesAndItsAddCategoryCreatesOne() {
        signIn("pablo.ruiz", "Recetas123")
        val (main, rv) = trendy()
        val heart = { row(rv, 0).findViewById<ImageView>(R.id.itemTrendy_ivHeart) }
        heart().performClick()
        dialog<FavouriteDialog>(main).apply {
            // texts lists the dialog's visible strings in order. With no category, the dialog
            // shows the no-category message, an empty "--" choice, the confirm button and the
            // add-category button.
            assertEquals(listOf(app.getString(R.string.favouriteDialog_error_noCategory), "--", "Aceptar", "Nueva categoría"), texts(requireView()))
            click(R.id.btn_confirm)
        }
        // Confirming only closes the dialog: no dialog fragment stays attached and the server has
        // no favourite.
        assertEquals(emptyList<Any>(), main.supportFragmentManager.fragments.filterIsInstance<DialogFragment>())
        assertEquals(emptyMap<Int, String>(), serverFavourites())

        heart().performClick()
        // The add-category button inside the favourite dialog opens AddCategoryDialog.
        dialog<FavouriteDialog>(main).click(R.id.btn_addCategory)
        dialog<AddCategoryDialog>(main).apply {
            requireView().findViewById<EditText>(R.id.etCatName).setText("Postres")
            click(R.id.btn_confirm)
        }
        assertEquals(app.getString(R.string.dialogCategorySuccess), customDialog(main))
        assertEquals(mapOf("Postres" to "1"), serverCategories())
        heart().performClick()
        dialog<FavouriteDialog>(main).apply {
            // Once a category exists, the dialog's first text is its normal title instead of the
            // error.
            assertEquals(app.getString(R.string.favouriteDialog_title), texts(requireView())[0])
            click(R.id.btn_confirm)
        }
        // Row 0 of the trendy list is post 134.
        idleUntil("the favourite") { serverFavourites().keys == setOf(134) }

        row(rv, 1).performClick()
        val detail = next(main, PostDetailActivity::class.java)
        detail.findViewById<View>(R.id.postDetail_ivHeart).performClick()
        dialog<FavouriteDialog>(detail).click(R.id.btn_addCategory)
        dialog<AddCategoryDialog>(detail).apply {
            requireView().findViewById<EditText>(R.id.etCatName).setText("Cenas")
            click(R.id.btn_confirm)
        }
        assertEquals(app.getString(R.string.dialogCategorySuccess), customDialog(detail))
        detail.findViewById<View>(R.id.postDetail_ivHeart).performClick()
        // The category created from the detail screen joins the spinner after "Postres", so both
        // entry points feed the same category list.
        assertEquals(listOf("Postres", "Cenas"), items(dialog<FavouriteDialog>(detail).requireView().findViewById(R.id.spinner)))
    }

    @Test
    fun aCategoryAddedFromTheTrendyHeartWhoseListThenFailsKeepsTheCards() {
        signIn()
        val (main, rv) = trendy()
        row(rv, 1).findViewById<View>(R.id.itemTrendy_ivHeart).performClick()
        dialog<FavouriteDialog>(main).click(R.id.btn_addCategory)
        dialog<AddCategoryDialog>(main).apply {
            requireView().findViewById<EditText>(R.id.etCatName).setText("Cenas")
            // The add request is allowed to complete. The test then expects the list reload that
            // follows to fail, so the progress bar hides while the 25 cards stay usable.
            stopAfterTheAnswerTo { requireView().findViewById<View>(R.id.btn_confirm).performClick() }
        }
        idleUntil("the failed list") { !main.findViewById<View>(R.id.trendy_pgBar).isShown }
        assertEquals(25, rv.adapter!!.itemCount)
        row(rv, 2).findViewById<View>(R.id.itemTrendy_main).performClick()
        assertEquals("Tarta de chocolate sin horno", next(main, PostDetailActivity::class.java).post.acf.name)
        // "more" loads the list again, and then the next page
        serverBack()
        // The retry view is tapped only after the list is scrolled to its end.
        scrollToEnd(rv)
        main.findViewById<View>(R.id.trendy_rl).performClick()
        // A successful retry grows the list from 25 to 34 cards.
        idleUntil("page 2") { rv.adapter!!.itemCount == 34 }
        // The stored categories still hold only the two original names, and no result dialog is
        // left attached.
        assertEquals(listOf("Para el finde", "Favoritos de casa"), LayoutUtils().getBookmarkCategories(preferences)!!.map { it.catName })
        assertEquals(emptyList<Any>(), main.supportFragmentManager.fragments.filterIsInstance<CustomDialog>())
    }

    @Test
    fun favouriteFailuresShowTheirDialogsAndKeepTheHeart() {
        signIn()
        val (main, rv) = trendy()
        // Stopping the backend before any heart tap makes every request in this test fail.
        backend.stop()
        row(rv, 1).findViewById<View>(R.id.itemTrendy_ivHeart).performClick()
        dialog<FavouriteDialog>(main).click(R.id.btn_confirm)
        assertEquals(app.getString(R.string.dialogFavouriteError), customDialog(main))
        // Row 0 is already a favourite, so its heart attempts a removal at once and fails with the
        // delete error.
        row(rv, 0).findViewById<View>(R.id.itemTrendy_ivHeart).performClick()
        assertEquals(app.getString(R.string.dialogDeleteFavouriteError), customDialog(main))
        // Both hearts keep their state after the failures: row 0 stays filled and row 1 stays
        // outlined.
        assertEquals(listOf(R.drawable.ic_heart, R.drawable.ic_heart_outline), (0..1).map { heart(row(rv, it).findViewById(R.id.itemTrendy_ivHeart)) })

        // Each position is paired with the error it should raise. Position 0 removes straight from
        // the heart, while position 1 first goes through the favourite dialog.
        for ((position, error) in listOf(0 to R.string.dialogDeleteFavouriteError, 1 to R.string.dialogFavouriteError)) {
            row(rv, position).performClick()
            val detail = next(main, PostDetailActivity::class.java)
            val detailHeart = detail.findViewById<ImageView>(R.id.postDetail_ivHeart)
            val before = heart(detailHeart)
            detailHeart.performClick()
            if (position == 1) dialog<FavouriteDialog>(detail).click(R.id.btn_confirm)
            assertEquals(app.getString(error), customDialog(detail))
            assertEquals(before, heart(detailHeart))
        }
    }

    @Test
    fun savedLoadChainRetriesTheStepThatFailed() {
        signIn()
        backend.stop()
        val main = launch(MainActivity::class.java)
        main.findViewById<View>(R.id.bt_saved).performClick()
        val view = { main.supportFragmentManager.findFragmentById(R.id.f_mainFragment)!!.requireView() }
        val error = { view().findViewById<TextView>(R.id.favourite_tv_noData).text.toString() }
        idleUntil("the favourites error") { error() == app.getString(R.string.favouriteErrorGeneral) }
        // Each pass lets one more step answer before the next one fails. The expected message
        // therefore moves from the general error to the category error and then to the posts
        // error.
        for (next in listOf(R.string.favouriteErrorCategory, R.string.favouriteErrorPosts)) {
            serverBack()
            stopAfterTheAnswerTo { view().findViewById<View>(R.id.favourite_rl).performClick() }
            idleUntil("the next step's error") { error() == app.getString(next) && view().findViewById<View>(R.id.favourite_rl).isShown }
        }
        serverBack()
        view().findViewById<View>(R.id.favourite_rl).performClick()
        idleUntil("the favourites") { view().findViewById<RecyclerView>(R.id.favourite_rv).adapter?.itemCount == 4 }
        // Once all steps succeed, the retry view is hidden and the four favourites show.
        assertEquals(false, view().findViewById<View>(R.id.favourite_rl).isShown)
    }

    @Test
    fun filterChipsFilterEveryFavouriteByOneCategory() {
        signIn()
        // Adds "Vacía" through the API before the saved screen opens. Its chip gets tag "3" and no
        // favourite belongs to it.
        UserAPIService().getAPIService(app).addNewBookmarkCategory(AddNewBookmarkCategory("Vacía", 1)).execute()
        val view = saved().requireView()
        val rv = view.findViewById<RecyclerView>(R.id.favourite_rv)
        val chips = view.findViewById<LinearLayout>(R.id.favourite_tag_ll)
        val empty = view.findViewById<View>(R.id.favourite_tv_noDataFiltered)
        // touch returns whether the chip consumed the press. The label ("none") and "Todas" while
        // it is already selected both return false.
        assertEquals(false, touch(chips.findViewWithTag("none")))
        assertEquals(false, touch(chips.findViewWithTag("all")))
        touch(chips.findViewWithTag("1"))
        assertEquals(listOf("Tarta de queso al horno", "Roscón de Reyes"), rows(rv).map { it.first })
        touch(chips.findViewWithTag("2"))
        assertEquals(listOf("Tarta de Santiago", "Mousse de limón"), rows(rv).map { it.first })
        // Children 1 to 4 are "Todas", "1", "2" and "3". Only the selected chip, at index 3, has
        // white text.
        assertEquals(listOf(false, false, true, false), (1..4).map { chips.getChildAt(it).let { c -> (c as TextView).currentTextColor == app.getColor(R.color.c_white) } })
        touch(chips.findViewWithTag("3"))
        // The empty category shows zero rows and the filtered no-data text.
        assertEquals(0 to true, rv.adapter!!.itemCount to empty.isShown)
        // Tapping "Todas" now returns true, since another chip was selected.
        assertEquals(true, touch(chips.findViewWithTag("all")))
        assertEquals(4 to false, rv.adapter!!.itemCount to empty.isShown)
    }

    @Test
    fun removingAFavouriteRebuildsTheStoredFavourites() {
        signIn()
        val saved = saved()
        val main = saved.requireActivity()
        val rv = saved.requireView().findViewById<RecyclerView>(R.id.favourite_rv)
        // The list is filtered to category "2", so row 0 is Tarta de Santiago, post 120.
        touch(saved.requireView().findViewById<LinearLayout>(R.id.favourite_tag_ll).findViewWithTag("2"))
        row(rv, 0).findViewById<View>(R.id.itemFavourite_ivDelete).performClick()
        idleUntil("the removal") { rv.adapter!!.itemCount == 3 }
        // After the removal, all three remaining favourites show again, not only the filtered
        // category.
        assertEquals(listOf("Tarta de queso al horno", "Roscón de Reyes", "Mousse de limón"), rows(rv).map { it.first })
        // The stored favourites are rewritten as a JSON array of the remaining post ids, in list
        // order.
        assertEquals("[134,129,110]", preferences.getString("favouritePosts", null))
        assertEquals(listOf("134", "129", "110"), LayoutUtils().getFavourites(preferences)!!.map { it.objectId })

        backend.stop()
        row(rv, 0).findViewById<View>(R.id.itemFavourite_ivDelete).performClick()
        // With the backend down, the delete fails with its dialog and the list keeps three rows.
        assertEquals(app.getString(R.string.dialogDeleteFavouriteError), customDialog(main))
        assertEquals(3, rv.adapter!!.itemCount)

        main.findViewById<View>(R.id.bt_trendy).performClick()
        val trendyRv = { main.findViewById<RecyclerView>(R.id.trendy_rv) }
        idleUntil("the trendy screen") { trendyRv()?.adapter != null }
        // The trendy hearts follow the rebuilt stored favourites: row 0 is filled and row 14 is
        // outlined.
        assertEquals(listOf(R.drawable.ic_heart, R.drawable.ic_heart_outline), listOf(0, 14).map { heart(row(trendyRv(), it).findViewById(R.id.itemTrendy_ivHeart)) })
    }

    @Test
    fun categoryFailuresShowTheirDialogsAndKeepTheChips() {
        signIn()
        val saved = saved()
        val main = saved.requireActivity()
        val chips = saved.requireView().findViewById<LinearLayout>(R.id.favourite_tag_ll)
        // With the backend stopped, each of the add, edit and delete category dialogs should fail
        // with its own message.
        backend.stop()
        saved.requireView().findViewById<View>(R.id.fab_main).performClick()
        saved.requireView().findViewById<View>(R.id.fab_add).performClick()
        dialog<AddCategoryDialog>(main).apply {
            requireView().findViewById<EditText>(R.id.etCatName).setText("Cenas")
            click(R.id.btn_confirm)
        }
        assertEquals(app.getString(R.string.dialogAddCategoryError), customDialog(main))
        pickCategoryToEdit(saved)
        dialog<EditCategoryDialog>(main).click(R.id.btn_confirm)
        assertEquals(app.getString(R.string.dialogEditCategoryFail), customDialog(main))
        saved.requireView().findViewById<View>(R.id.fab_delete).performClick()
        dialog<DeleteCategoryDialog>(main).click(R.id.btn_confirm)
        assertEquals(app.getString(R.string.dialogDeleteCategoryError), customDialog(main))
        // After all three failures, the chips and the four rows are unchanged.
        assertEquals(listOf("Filtrar:", "Todas", "Para el finde", "Favoritos de casa"), texts(chips))
        assertEquals(4, saved.requireView().findViewById<RecyclerView>(R.id.favourite_rv).adapter!!.itemCount)
    }

    @Test
    fun aCategoryEditedWhenNoFavouriteIsLeftShowsItsNewNameAndItsDialogOutlivesARotation() {
        signIn()
        val saved = saved()
        val main = saved.requireActivity() as MainActivity
        val api = UserAPIService().getAPIService(app)
        // Clearing every favourite on the server leaves the open screen with categories but no
        // favourite rows.
        api.getFavourites().execute().body()!!.forEach { api.deleteBookmark(it.id!!).execute() } // from another device
        val chips = saved.requireView().findViewById<LinearLayout>(R.id.favourite_tag_ll)
        saved.requireView().findViewById<View>(R.id.fab_main).performClick()
        pickCategoryToEdit(saved)
        dialog<EditCategoryDialog>(main).apply {
            requireView().findViewById<EditText>(R.id.etCatName).setText("Finde largo")
            click(R.id.btn_confirm)
        }
        // The rename still reaches the chips even though no favourite is left.
        idleUntil("the renamed chip") { texts(chips).contains("Finde largo") }

        pickCategoryToEdit(saved)
        // recreate rebuilds the activity as a rotation does. The edit dialog opened just before
        // must come back with the new name prefilled.
        val turned = controllerOf(main).recreate().get()
        assertEquals("Finde largo", dialog<EditCategoryDialog>(turned).requireView().findViewById<EditText>(R.id.etCatName).text.toString())
    }

    @Test
    fun savedWithNoFavouriteSaysSoAndStillManagesCategories() {
        signIn("pablo.ruiz", "Recetas123")
        // rows = 0 passes as soon as the fragment shows, since a missing adapter counts as zero.
        val saved = saved(rows = 0)
        val main = saved.requireActivity()
        val view = saved.requireView()
        idleUntil("the no-data text") { view.findViewById<View>(R.id.favourite_tv_noDataFiltered).isShown }
        // With no favourites, the filtered no-data text shows the no-data message.
        assertEquals(app.getString(R.string.favouriteError_noData), view.findViewById<TextView>(R.id.favourite_tv_noDataFiltered).text.toString())
        view.findViewById<View>(R.id.fab_main).performClick()
        view.findViewById<View>(R.id.fab_add).performClick()
        dialog<AddCategoryDialog>(main).apply {
            requireView().findViewById<EditText>(R.id.etCatName).setText("Postres")
            click(R.id.btn_confirm)
        }
        assertEquals(app.getString(R.string.dialogCategorySuccess), customDialog(main))
        pickCategoryToEdit(saved)
        dialog<EditCategoryDialog>(main).apply {
            requireView().findViewById<EditText>(R.id.etCatName).setText("Dulces")
            click(R.id.btn_confirm)
        }
        // The stored category list is polled until it holds only the new name.
        idleUntil("the stored new name") { LayoutUtils().getBookmarkCategories(preferences)!!.map { it.catName } == listOf("Dulces") }
        assertEquals(mapOf("Dulces" to "1"), serverCategories())
        view.findViewById<View>(R.id.fab_delete).performClick()
        // Confirming without a choice deletes the account's only category, which empties both the
        // stored list and the server's list.
        dialog<DeleteCategoryDialog>(main).click(R.id.btn_confirm)
        idleUntil("the stored categories to empty") { LayoutUtils().getBookmarkCategories(preferences)!!.isEmpty() }
        assertEquals(emptyMap<String, String>(), serverCategories())
    }

    /** Taps "edit", accepts the category that the select dialog offers and waits for the edit dialog to open. */
    private fun pickCategoryToEdit(saved: SavedFragment) {
        saved.requireView().findViewById<View>(R.id.fab_edit).performClick()
        dialog<SelectEditCategoryDialog>(saved.requireActivity()).click(R.id.btn_confirm)
        // idleFor advances the paused looper's clock by 300 ms and runs work posted with a delay
        // up to then, which a plain idle() would leave waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
    }

    /**
     * Reads each spinner entry through its adapter item's toString, in position order.
     */
    private fun items(spinner: Spinner) = (0 until spinner.count).map { spinner.getItemAtPosition(it).toString() }

    /**
     * Sends a single ACTION_DOWN at (0, 0) with zero times and no ACTION_UP, so the chips are
     * expected to act on the press itself. The result is dispatchTouchEvent's consumed flag.
     */
    private fun touch(view: View) = view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
}
