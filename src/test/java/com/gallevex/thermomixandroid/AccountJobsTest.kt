package com.gallevex.thermomixandroid

import android.os.Looper
import com.gallevex.thermomixandroid.activities.login.LoginActivity
import com.gallevex.thermomixandroid.activities.splash.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class AccountJobsTest : AppTest() {

    @Test
    fun startWithNoSavedUserOpensLoginAfterTheSplashDelay() {
        val splash = launch(SplashActivity::class.java)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200))
        assertNull(shadowOf(splash).peekNextStartedActivity())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        next(splash, LoginActivity::class.java)
        assertEquals(true, splash.isFinishing)
    }
}
