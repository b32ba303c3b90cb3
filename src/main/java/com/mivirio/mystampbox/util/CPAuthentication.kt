/*
 * Runs sign-in in two steps: first the login page opens in the browser, then the one-time token
 * that comes back is traded for the user's id. requestToken only fires a VIEW intent and returns.
 * The token reaches MainActivity later, through its callback link, and MainActivity then calls
 * requestStatus. requestStatus does the HTTPS read on a new thread and hands the raw answer back
 * to the UI thread. On the UI thread a userId in the answer signs the user in, and an answer
 * without one shows a login error.
 */
package com.mivirio.mystampbox.util

import android.content.Intent
import android.net.Uri
import com.mivirio.mystampbox.R
import com.mivirio.mystampbox.activity.MainActivity
import com.mivirio.mystampbox.activity.SplashActivity.Companion.errorAlert
import com.mivirio.mystampbox.client.MyHostnameVerifier
import org.json.JSONObject
import java.io.IOException
import java.net.URL
import javax.net.ssl.HttpsURLConnection

/**
 * Sign-in through the partner's page. The page sends the user back to MainActivity's callback
 * link, whose one-time token is then exchanged for the user's id.
 */
object CPAuthentication {
    private const val TAG = "CPAuthentication"
    private const val LOGIN_URL = "https://www.partner.example/login"
    private const val STATUS_URL = "https://api.vendor.example/status"

    /**
     * Returns at once; the result arrives only through the callback link, so nothing here waits
     * for it.
     */
    fun requestToken(activity: MainActivity) {
        DebugLog.d(TAG, "requestToken")
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(LOGIN_URL)))
    }

    fun requestStatus(activity: MainActivity, token: String) {
        // The read runs on its own thread because Android refuses network access on the main
        // thread.
        Thread {
            val answer = try {
                // appendQueryParameter percent-encodes the token, so any character in it survives
                // the trip.
                val url = Uri.parse(STATUS_URL).buildUpon().appendQueryParameter("onetimetoken", token).build()
                val conn = URL(url.toString()).openConnection() as HttpsURLConnection
                // The host name is checked by MyHostnameVerifier rather than by the connection's
                // default verifier.
                conn.hostnameVerifier = MyHostnameVerifier()
                conn.inputStream.bufferedReader().use { it.readText() }
            } catch (e: IOException) {
                DebugLog.e(TAG, e.toString())
                null
            }
            // Dialogs, Me and the WebView are touched only after the hop back to the main thread.
            activity.runOnUiThread {
                if (answer == null) {
                    errorAlert(activity,
                        activity.getString(R.string.network_alert_title),
                        activity.getString(R.string.network_alert_message))
                } else {
                    val json = JSONObject(answer)
                    // A parsed answer without userId counts as refused; optString gives an empty
                    // code when DetailCode is absent too.
                    if (json.has("userId")) {
                        Me.userId = json.getString("userId")
                        // The token is kept only once the service has accepted it, together with
                        // the id it returned.
                        Me.tokenId = token
                        Me.commit(activity)
                        activity.webViewLoadUrl("https://app.example/app/")
                        activity.checkFirstLogin()
                    } else {
                        errorAlert(activity,
                            activity.getString(R.string.login_error_title),
                            "エラーコード：${json.optString("DetailCode")}")
                    }
                }
            }
        }.start()
    }
}
