// Stand-in for the Crashlytics crash-reporting service, which no registry serves: log() only hands
// the message to Android's log.
package com.crashlytics.android

import android.util.Log

object Crashlytics {
    fun log(msg: String) {
        Log.d("Crashlytics", msg)
    }
}
