package com.elretor.admin

import android.app.Activity
import android.content.Intent
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [done] holds (the app's coroutines and DataStore run on other threads). */
fun idleUntil(seconds: Int = 20, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return true
        if (System.currentTimeMillis() > end) return false
        Thread.sleep(20)
    }
}

/** Starts the activity that [intent] names, as Android would, and lets it come to the front. */
fun launch(intent: Intent): Activity {
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(intent.component!!.className) as Class<Activity>
    return Robolectric.buildActivity(type, intent).setup().get()
}

/** The next activity that [activity] started, once it has started one. */
fun nextStarted(activity: Activity, seconds: Int = 20): Intent? {
    var next: Intent? = null
    idleUntil(seconds) { next = shadowOf(activity).nextStartedActivity; next != null }
    return next
}
