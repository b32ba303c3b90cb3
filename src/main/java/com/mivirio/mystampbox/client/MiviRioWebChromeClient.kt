/*
 * Maps WebView load progress onto MainActivity.loading and shows page alert() messages in a native
 * dialog. Progress below 10 is raised to 10, so 3 becomes 10 while 45 stays 45. At 100,
 * View.INVISIBLE is passed instead of a percentage.
 */
package com.mivirio.mystampbox.client

import android.app.AlertDialog
import android.view.View
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.mivirio.mystampbox.activity.MainActivity

class MiviRioWebChromeClient(private val activity: MainActivity) : WebChromeClient() {

    override fun onProgressChanged(view: WebView, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        when {
            newProgress == 100 -> {
                activity.loading(View.INVISIBLE)
            }
            newProgress < 10 -> {
                activity.loading(10)
            } else -> {
                activity.loading(newProgress)
            }
        }
    }

    override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {

        if (message == null || message.isEmpty()) {
            return false
        } else {
            AlertDialog.Builder(activity)
                .setTitle("From JavaScript")
                .setMessage(message)
                .show()
            // The JavaScript result is cancelled right after the dialog opens, so the script
            // resumes without waiting for the user. Returning true marks the alert as handled.
            result?.cancel()
        }
        return true
    }
}
