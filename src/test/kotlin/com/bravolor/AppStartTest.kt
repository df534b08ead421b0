/*
 * Launches the splash screen under Robolectric with native graphics, advances the main looper so
 * its delayed routing runs, then builds whichever activity it started and returns that class for
 * the test to compare. Each test first sets the stored user state through TestSupport and then
 * calls start(), which also draws the opened screen into a 480×800 PNG under target for
 * inspection.
 */
package com.bravolor

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import com.bravolor.ui.activities.HomeActivity
import com.bravolor.ui.activities.SplashActivity
import com.bravolor.ui.activities.auth.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/** The start: the launcher routes to login, or home for a signed-in user; the opened screen is saved as a picture. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    /**
     * Order matters here. The backend is set up before the splash is created, and the looper is
     * advanced before nextStartedActivity is read. If the looper were not advanced, no intent
     * would have been started yet and the !! on component would throw.
     */
    private fun start(): Class<*> {
        TestSupport.useBackend()
        println("Backend stand-in listening at ${TestSupport.server.url()}")
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Moves the paused main looper's clock forward 1.5 s, so tasks the splash screen posted
        // with delays inside that window run now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        val next = shadowOf(splash).nextStartedActivity
        val opened = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<android.app.Activity>, next).setup().get()
        TestSupport.waitFor { true }
        val view = opened.window.decorView
        // Or-ing the size with EXACTLY builds an exact MeasureSpec of 480 px, because the mode
        // lives in the top bits. Measuring and laying out by hand sizes the decor view to the
        // 480×800 bitmap it is drawn into.
        view.measure(480 or View.MeasureSpec.EXACTLY, 800 or View.MeasureSpec.EXACTLY)
        view.layout(0, 0, 480, 800)
        val bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target").mkdirs()
        // The file name carries the opened activity's simple name, so each destination gets its
        // own picture, and a rerun overwrites the previous one.
        File("target/start-${opened.javaClass.simpleName}.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Start: ${splash.javaClass.simpleName} opened ${opened.javaClass.simpleName}; picture in target/start-${opened.javaClass.simpleName}.png")
        return opened.javaClass
    }

    @Test
    fun launcherOpensLoginWithoutStoredUser() {
        assertEquals(LoginActivity::class.java, start())
    }

    @Test
    fun launcherOpensHomeForCompleteAccount() {
        TestSupport.signedInUser()
        assertEquals(HomeActivity::class.java, start())
    }

    @Test
    fun launcherOpensLoginForUnfinishedAccount() {
        // complete = false stores a signed-in user whose account is unfinished, and the launcher
        // must still route that user to login.
        TestSupport.signedInUser(complete = false)
        assertEquals(LoginActivity::class.java, start())
    }
}
