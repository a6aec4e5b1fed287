package com.gallevex.thermomixandroid

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.Parcel
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.gallevex.thermomixandroid.activities.main.MainActivity
import com.gallevex.thermomixandroid.model.post.PostToken
import com.gallevex.thermomixandroid.service.APIService
import com.squareup.picasso.Downloader
import com.squareup.picasso.Picasso
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import java.io.IOException

/**
 * Runs each test against a fresh backend stand-in on a free loopback port, with the app pointed at
 * it, and plays the host's part: the looper, the starting of the activities that the app asks for,
 * and the parcelling of their extras.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    lateinit var backend: BackendServer
    private val controllers = mutableListOf<ActivityController<*>>()

    val preferences
        get() = RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE)

    @Before
    fun startBackend() {
        hostAsAndroid()
        keepImagesOffTheNetwork()
        backend = BackendServer()
        System.setProperty("api.url", backend.baseUrl)
    }

    /** Logs [login] in as LoginActivity leaves a member: token and user name stored. */
    fun signIn(login: String = "lucia.martin", password: String = "Cocina2024") {
        val answer = APIService().getAPIService(RuntimeEnvironment.getApplication(), false).getToken(PostToken(login, password)).execute()
        preferences.edit().putString("userToken", answer.body()!!.tokenData!!.token).putString("userName", login).commit()
    }

    /** Brings a fresh stand-in back on the same port; it knows no earlier token, so the member signs in again. */
    fun serverBack(login: String = "lucia.martin", password: String = "Cocina2024") {
        requestsEnded()
        backend = BackendServer(backend.port)
        signIn(login, password)
    }

    /** OkHttp names its thread after the call's address while a request of the app runs. */
    fun requestsRunning() = Thread.getAllStackTraces().keys.any { it.name.startsWith("OkHttp http") }

    /** Waits until no request of the app runs and hands the app their answers, so that none arrives after the next step. */
    fun requestsEnded() {
        idleUntil("the running requests to end") { !requestsRunning() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The trendy list of [main] once it shows [count] cards and the images of the posts that came
     * without one are fetched, as a member sees it; the trendy screen cannot take those answers once
     * another screen is shown.
     */
    fun trendy(main: MainActivity, count: Int = 25): RecyclerView {
        val screen = { main.supportFragmentManager.findFragmentById(R.id.f_mainFragment)!! }
        val list = screen().requireView().findViewById<RecyclerView>(R.id.trendy_rv)
        idleUntil("$count trendy cards") { list.adapter?.itemCount == count }
        idleUntil("the featured images") { imagesDone(screen()) }
        return list
    }

    /** The screens count their running image lookups in "imageCounter" (0 when none runs). */
    fun imagesDone(screen: Any) = runCatching {
        screen.javaClass.getDeclaredField("imageCounter").apply { isAccessible = true }.getInt(screen) == 0
    }.getOrDefault(true)

    /** Binds row [position] of [list] as the RecyclerView would and returns its view. */
    @Suppress("UNCHECKED_CAST")
    fun row(list: RecyclerView, position: Int): View {
        val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        return adapter.createViewHolder(list, adapter.getItemViewType(position)).also { adapter.bindViewHolder(it, position) }.itemView
    }

    /** Scrolls to the end of the list, where the app offers its "more" bar. */
    fun scrollToEnd(rv: RecyclerView) {
        fun lay() {
            rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            rv.layout(0, 0, 1080, 1920)
        }
        lay()
        rv.scrollToPosition(rv.adapter!!.itemCount - 1)
        lay()
        rv.smoothScrollBy(0, 1)
        rv.stopScroll()
    }

    /**
     * Taps the menu entry [button] of [main] and shows its screen at once, before any answer that
     * has come meanwhile is handed to the app: the user leaves a screen while its requests run.
     */
    fun leaveFor(main: MainActivity, button: Int) {
        main.supportFragmentManager.findFragmentById(R.id.f_footerMenu)!!.requireView().findViewById<View>(button).performClick()
        main.supportFragmentManager.executePendingTransactions()
    }

    /**
     * Does [action] and stops the stand-in once its answer to the request has arrived (the app's HTTP log
     * ends its headers) and been read, before the app, which runs on the paused main looper, can take it
     * and ask for the next step.
     */
    fun stopAfterTheAnswerTo(action: () -> Unit) {
        val answers = { ShadowLog.getLogsForTag("okhttp.OkHttpClient").count { it.msg.startsWith("<-- END HTTP") } }
        val before = answers()
        action()
        val end = System.currentTimeMillis() + 10_000
        while (answers() == before || requestsRunning()) {
            check(System.currentTimeMillis() < end) { "no answer came" }
            Thread.sleep(5)
        }
        backend.stop()
    }

    /** The controller that drives [activity] through its life (a rotation is its recreate()). */
    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> controllerOf(activity: T) = controllers.first { it.get() === activity } as ActivityController<T>

    @After
    fun stopBackend() {
        backend.stop()
        controllers.reversed().forEach { runCatching { it.pause().stop().destroy() } }
    }

    fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): T {
        val controller = Robolectric.buildActivity(type, intent?.let { parcelled(it) })
        controllers.add(controller)
        return controller.setup().get()
    }

    /** Starts the activity that [from] asked for last, as Android would, and checks its type. */
    fun <T : Activity> next(from: Activity, type: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity ?: error("${from.javaClass.simpleName} started nothing")
        check(intent.component?.className == type.name) { "started ${intent.component?.className}" }
        return launch(type, intent)
    }

    /** Idles the main looper until [condition] holds, for at most [seconds]. */
    fun idleUntil(what: String, seconds: Int = 10, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(10)
        }
    }

    /** The texts of the visible TextViews (buttons included) under [view], in layout order. */
    fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    companion object {
        /**
         * Android's VM answers "Dalvik" here; Retrofit then hands its answers to the main looper,
         * as on a device.
         */
        fun hostAsAndroid() {
            System.setProperty("java.vm.name", "Dalvik")
        }

        /** Images point at the real site: here they fail at once instead of going out to the network. */
        fun keepImagesOffTheNetwork() {
            runCatching {
                Picasso.setSingletonInstance(Picasso.Builder(RuntimeEnvironment.getApplication()).downloader(object : Downloader {
                    override fun load(uri: Uri, networkPolicy: Int): Downloader.Response = throw IOException("no network: $uri")
                    override fun shutdown() {}
                }).build())
            }
        }

        /** Extras cross a parcel between activities on Android, Serializable ones included. */
        fun parcelled(intent: Intent): Intent {
            val parcel = Parcel.obtain()
            try {
                intent.writeToParcel(parcel, 0)
                parcel.setDataPosition(0)
                return Intent.CREATOR.createFromParcel(parcel).apply { setExtrasClassLoader(AppTest::class.java.classLoader) }
            } finally {
                parcel.recycle()
            }
        }
    }
}
