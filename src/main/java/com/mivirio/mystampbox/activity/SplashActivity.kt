/*
 * Shows the splash layout and initializes Me with the application context. After one second on the
 * main looper, it starts MainActivity with ACTION_VIEW and finishes itself, so Back does not
 * return to the splash. attachBaseContext passes the base context through MyContextWrapper.wrap
 * before the activity uses it. Other classes call the companion's errorAlert to show a dialog that
 * cannot be cancelled and whose OK button finishes the given activity.
 */
package com.mivirio.mystampbox.activity

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Window
import com.mivirio.mystampbox.MyContextWrapper
import com.mivirio.mystampbox.R
import com.mivirio.mystampbox.util.DebugLog
import com.mivirio.mystampbox.util.Me

class SplashActivity : Activity() {
    lateinit var context: Context

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DebugLog.d(TAG, "onCreate")
        // This must run before setContentView, because Android throws if a window feature is
        // requested after the content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_splash)
        context = this
        Me.init(applicationContext)
        val intent = Intent(context, MainActivity::class.java)
        intent.action = Intent.ACTION_VIEW
        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed({
            startActivity(intent)
            finish()
        }, 1000)
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(MyContextWrapper.wrap(newBase))
    }

    companion object {
        private val TAG = SplashActivity::class.java.simpleName

        fun errorAlert(context: Activity, title: String, message: String){
            val builder = AlertDialog.Builder(context)
            builder.setTitle(title)
            builder.setMessage(message)
            builder.setCancelable(false)
            builder.setPositiveButton(R.string.button_ok){ _, _ ->
                context.finish()
            }
            builder.create().show()
        }
    }
}
