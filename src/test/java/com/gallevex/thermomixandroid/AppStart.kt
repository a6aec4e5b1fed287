package com.gallevex.thermomixandroid

import android.app.Activity
import android.os.Looper
import com.gallevex.thermomixandroid.activities.splash.SplashActivity
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Starts the app as its launcher does, against the backend stand-in, and prints the screen it
 * reaches and the texts shown there. Run it with the README's start command.
 */
class AppStart : AppTest() {

    @Test
    fun start() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        var screen: Activity = splash
        idleUntil("the next screen", 15) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            shadowOf(splash).peekNextStartedActivity() != null
        }
        val intent = shadowOf(splash).nextStartedActivity
        screen = launch(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent)
        println("Screen: ${screen.javaClass.simpleName}")
        texts(screen.window.decorView).filter { it.isNotBlank() }.forEach { println("  $it") }
    }
}
