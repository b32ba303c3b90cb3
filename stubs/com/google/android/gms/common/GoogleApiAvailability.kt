// Stand-in for Google Play services' GoogleApiAvailability (a program on the device, not here).
package com.google.android.gms.common

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface

class GoogleApiAvailability private constructor() {
    // Missing, out of date or disabled: the user can install, update or enable it.
    fun isUserResolvableError(errorCode: Int): Boolean = errorCode in 1..3

    fun showErrorDialogFragment(
        activity: Activity,
        errorCode: Int,
        requestCode: Int,
        cancelListener: DialogInterface.OnCancelListener
    ): Boolean {
        AlertDialog.Builder(activity)
            .setMessage("This app needs Google Play services (error $errorCode).")
            .setOnCancelListener(cancelListener)
            .show()
        return true
    }

    companion object {
        private val instance = GoogleApiAvailability()

        @JvmStatic
        fun getInstance(): GoogleApiAvailability = instance
    }
}
