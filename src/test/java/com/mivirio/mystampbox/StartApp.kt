package com.mivirio.mystampbox

import android.app.Activity
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import signin.SignInServer
import java.util.concurrent.TimeUnit

/**
 * Not a test: the README's start command. Starts the app in Robolectric as Android would, the
 * manifest's launcher activity and then the screen that it opens, with the sign-in stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val server = SignInServer().start()
        try {
            val app = RuntimeEnvironment.getApplication()
            val splash = launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
            println("Started ${splash.localClassName}")
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            val main = launch(shadowOf(splash).nextStartedActivity)
            println("Started ${main.localClassName}, loaded ${shadowOf(main.findViewById<WebView>(R.id.web_view)).lastLoadedUrl}")
        } finally {
            server.stop()
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun launch(intent: android.content.Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
}
