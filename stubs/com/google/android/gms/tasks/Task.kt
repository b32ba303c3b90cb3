// Stand-in for Google Play services' Task: a finished task, handed to its listeners on the main thread.
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

class Task<T>(val isSuccessful: Boolean) {
    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> {
        Handler(Looper.getMainLooper()).post { listener.onComplete(this) }
        return this
    }
}
