// Stand-in for Google Play services' ProviderInstaller (a program on the device, not here):
// the JVM's own security provider is used, so it reports installed.
package com.google.android.gms.security

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper

object ProviderInstaller {
    interface ProviderInstallListener {
        fun onProviderInstalled()
        fun onProviderInstallFailed(errorCode: Int, intent: Intent?)
    }

    @JvmStatic
    fun installIfNeededAsync(context: Context, listener: ProviderInstallListener) {
        Handler(Looper.getMainLooper()).post { listener.onProviderInstalled() }
    }
}
