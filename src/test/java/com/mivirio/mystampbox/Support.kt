package com.mivirio.mystampbox

import android.app.AlertDialog
import android.content.Intent
import android.webkit.WebView
import com.mivirio.mystampbox.activity.MainActivity
import com.mivirio.mystampbox.client.HttpJScript
import com.mivirio.mystampbox.util.Me
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

/** Me is process-wide: each test starts signed out, with no topic joined. */
fun signOut() {
    Me.userId = ""
    Me.tokenId = ""
    Me.groupId = -1
}

/** Starts MainActivity as SplashActivity or the sign-in callback link does. */
fun startMain(intent: Intent = Intent(Intent.ACTION_VIEW)): MainActivity =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

fun MainActivity.webView() = shadowOf(findViewById<WebView>(R.id.web_view))

/** The bridge object that the page's script reaches as window.HttpJScript. */
fun MainActivity.bridge() = webView().getJavascriptInterface("HttpJScript") as HttpJScript

/** Runs the main looper until the condition holds, while other threads do their work. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        ShadowLooper.idleMainLooper()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/** Waits for an alert dialog with this title to show, closes it and gives its message. */
fun alertMessage(title: String): String {
    waitFor { latestAlert()?.let { it.isShowing && shadowOf(it).title == title } == true }
    latestAlert()!!.dismiss()
    return shadowOf(latestAlert()).message.toString()
}

fun latestAlert(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()
