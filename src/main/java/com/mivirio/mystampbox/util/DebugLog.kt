/*
 * Logs only in debug builds; in release builds both calls do nothing.
 */
package com.mivirio.mystampbox.util

import android.util.Log
import com.mivirio.mystampbox.BuildConfig

object DebugLog {
    fun d(tag: String, msg: String) {
        if (BuildConfig.DEBUG) Log.d(tag, msg)
    }

    fun e(tag: String, msg: String) {
        if (BuildConfig.DEBUG) Log.e(tag, msg)
    }
}
