/*
 * Exposes methods that page JavaScript in a WebView can call, forwarding each call to
 * MainActivity: image downloads, opening links in an external viewer, policy consent, notification
 * and location settings. Downloads go through the companion downloadStack, which each new instance
 * replaces with an empty URLStack.
 */
package com.mivirio.mystampbox.client

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.JavascriptInterface
import com.mivirio.mystampbox.activity.MainActivity
import com.mivirio.mystampbox.util.DebugLog
import com.mivirio.mystampbox.util.URLStack
import java.lang.ref.WeakReference

class HttpJScript(activity: Activity) {
    /**
     * The constructor takes any Activity, but this cast fails unless it is a MainActivity.
     */
    private val mainActivity: MainActivity = activity as MainActivity

    companion object {
        private const val TAG = "HttpJScript"
        lateinit var downloadStack: URLStack
    }

    init {
        downloadStack = URLStack()
    }

    @JavascriptInterface
    fun startDownload(downloadUrl: String) {
        DebugLog.d(TAG, "Start download image : $downloadUrl")
        mainActivity.checkPermission()
        // Each call pushes exactly one URL and starts exactly one task, which pops one URL.
        downloadStack.push(downloadUrl)
        DownloadImageAsync(WeakReference(mainActivity)).execute()
    }

    @JavascriptInterface
    fun callBrowser(url: String) {
        DebugLog.d(TAG, "Start open url : $url")
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(url)
        mainActivity.startActivity(intent)
    }

    @JavascriptInterface
    fun startLoading() {
        DebugLog.d(TAG, "Start loading ")
        // The thread's only work is posting a log line to the UI thread.
        val loadingThread: Thread = object : Thread() {
            override fun run() {
                try {
                    synchronized(this) {
                        mainActivity.runOnUiThread { DebugLog.d(TAG, "runOnUiThread loading") }
                    }
                } catch (e: InterruptedException) {
                    DebugLog.e(TAG, e.toString())
                }
            }
        }

        loadingThread.start()
    }

    @JavascriptInterface
    fun agree() {
        DebugLog.d(TAG, "Agree policy")
        val prefs = mainActivity.getSharedPreferences(mainActivity.packageName, Context.MODE_PRIVATE)
        // Stores 0 under SHOW_POLICY in preferences named after the package, then continues to
        // checkAuth.
        prefs.edit().putInt(MainActivity.SHOW_POLICY, 0).apply()
        mainActivity.checkAuth()
    }

    @JavascriptInterface
    fun disagree() {
        DebugLog.d(TAG, "Disagree policy")
        // Declining the policy closes the activity.
        mainActivity.finish()
    }

    @JavascriptInterface
    fun setNotif() {
        DebugLog.d(TAG, "set Notification")
        mainActivity.showNotifPopup()
    }

    @JavascriptInterface
    fun setLocation(locationId: String) {
        DebugLog.d(TAG, "setLocation $locationId")
        mainActivity.setLocation(locationId)
        // After storing the location, the weather page is reloaded.
        mainActivity.webViewLoadUrl("https://content.example/app/weather.php")
    }
}
