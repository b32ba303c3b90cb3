/*
 * Starts the splash screen under Robolectric, lets its main looper run for a second, and checks
 * that it launches the main screen with a view intent and finishes itself. The captured intent
 * then starts the main screen, and the test checks the WebView's last loaded URL, its query
 * parameters and its registered JavaScript bridge.
 */
package com.mivirio.mystampbox

import android.content.Intent
import android.net.Uri
import com.mivirio.mystampbox.activity.MainActivity
import com.mivirio.mystampbox.activity.SplashActivity
import com.mivirio.mystampbox.client.HttpJScript
import com.mivirio.mystampbox.util.Me
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun splashOpensTheMainScreenWithTheWebApp() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Advances the paused main looper by one second, so that work the splash posts with a
        // delay of up to a second runs before the started intent is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        val intent = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertTrue(splash.isFinishing)

        val webView = startMain(intent).webView()
        val url = Uri.parse(webView.lastLoadedUrl)
        // Clearing the query compares only scheme, host and path, so the order of parameters in
        // the loaded URL does not matter; each parameter is then checked by name.
        assertEquals("https://app.example/app/", url.buildUpon().clearQuery().build().toString())
        assertEquals("0", url.getQueryParameter("privacy"))
        assertEquals(Me.userId, url.getQueryParameter("userId"))
        assertEquals("0", url.getQueryParameter("location"))
        assertEquals("1.0", url.getQueryParameter("version"))
        assertTrue(webView.getJavascriptInterface("HttpJScript") is HttpJScript)
    }
}
