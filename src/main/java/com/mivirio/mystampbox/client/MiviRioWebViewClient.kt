/*
 * Routes navigation for MainActivity's web view: links under the in-app content prefix open
 * through startContent with a loading indicator and an analytics event, and other http or https
 * links open in an external viewer. The loading indicator is hidden when any page finishes.
 * Connection and host-lookup errors, and untrusted-certificate SSL errors, show an alert through
 * SplashActivity.errorAlert, while other SSL errors cancel the load.
 */
package com.mivirio.mystampbox.client

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.annotation.RequiresApi
import com.mivirio.mystampbox.activity.MainActivity
import com.mivirio.mystampbox.activity.SplashActivity
import com.mivirio.mystampbox.R
import com.mivirio.mystampbox.util.DebugLog
import com.google.firebase.analytics.FirebaseAnalytics

class MiviRioWebViewClient(private val activity: MainActivity) : WebViewClient() {
    companion object {
        private val TAG = MiviRioWebViewClient::class.simpleName.toString()
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        DebugLog.d(TAG, "onPageStarted: ")
    }

    override fun onPageFinished(view: WebView?, url: String) {
        activity.visibleLoading(View.INVISIBLE)
    }

    /**
     * ERROR_CONNECT and ERROR_HOST_LOOKUP are WebViewClient constants; other error codes are only
     * logged.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            DebugLog.d(TAG, error?.errorCode.toString())
            if (error != null) {
                if (error.errorCode == ERROR_CONNECT || error.errorCode == ERROR_HOST_LOOKUP) {
                    val title = activity.resources.getString(R.string.network_alert_title)
                    val message = activity.resources.getString(R.string.network_alert_message)
                    SplashActivity.errorAlert(activity, title, message)
                }
            }
        }
    }

    /**
     * Both overloads return true, so the WebView never loads the link itself and changeUrl
     * decides; a URL matching neither branch, such as a mailto link, is dropped.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        changeUrl(request.url.toString())
        return true
    }

    /**
     * Platforms that call only the string-based overload get the same routing.
     */
    @Suppress("DEPRECATION")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        changeUrl(url)
        return true
    }

    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        DebugLog.e(TAG, error.toString())
        // For an untrusted certificate, the handler is neither proceeded nor cancelled here; the
        // alert is shown instead. Other errors, and a null error, cancel the load.
        if (error?.primaryError == SslError.SSL_UNTRUSTED) {
            SplashActivity.errorAlert(activity,"SSL通信エラー！","アクセスを続けますか？")
        } else {
            handler?.cancel()
        }
    }

    // In-app pages open in the content view, other web links in the browser
    private fun changeUrl(url: String){
        DebugLog.e(TAG, url)
        when {
            url.startsWith("https://content.example/app/") -> {
                activity.visibleLoading(View.VISIBLE)
                activity.startContent(url)
                sendLog(activity, url)
            }
            url.startsWith("http://") || url.startsWith("https://") -> {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                activity.startActivity(intent)
            }
        }
    }

    /**
     * Logs a "mystamp_renewal" analytics event with the visited page under "access_page".
     */
    private fun sendLog(context: Context, url: String){
        val bundle = Bundle()
        bundle.putString("access_page", url)
        FirebaseAnalytics.getInstance(context).logEvent("mystamp_renewal", bundle)
    }
}
