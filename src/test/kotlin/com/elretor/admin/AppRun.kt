package com.elretor.admin

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** Runs the main looper until [done] holds (the app's coroutines and DataStore run on other threads). */
fun idleUntil(seconds: Int = 20, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (done()) return true
        if (System.currentTimeMillis() > end) return false
        Thread.sleep(20)
    }
}

/**
 * Starts the activity that [intent] names, as Android would, and lets it come to the front. Android
 * starts the app's content providers (Firebase's initializer) with the app; Robolectric only on use.
 */
fun launch(intent: Intent): Activity {
    if (FirebaseApp.getApps(RuntimeEnvironment.getApplication()).isEmpty()) {
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java)
    }
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(intent.component!!.className) as Class<Activity>
    return Robolectric.buildActivity(type, intent).setup().get()
}

/** The next activity of the app's that [activity] started, once it has started one. */
fun nextStarted(activity: Activity, seconds: Int = 20): Intent? {
    var next: Intent? = null
    idleUntil(seconds) {
        next = generateSequence { shadowOf(activity).nextStartedActivity }.firstOrNull { it.component != null }
        next != null
    }
    return next
}

/** What MainActivity starts when its page calls startOMRScan([json]). */
fun startOMRScan(json: String): Intent {
    val main = launch(Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("college", "bhashyamadmin")) as MainActivity
    main.webInterface.startOMRScan(json)
    return nextStarted(main)!!
}

/** The web views under [view]: the screens' pages. */
fun webViews(view: View): List<WebView> = when (view) {
    is WebView -> listOf(view)
    is ViewGroup -> (0 until view.childCount).flatMap { webViews(view.getChildAt(it)) }
    else -> emptyList()
}

/** The script that the page of [activity] got last. */
fun lastScript(activity: Activity): String? = shadowOf(webViews(activity.window.decorView).first()).lastEvaluatedJavascript

/** Waits for the page to get a script other than [before]; null when none comes. */
fun nextScript(activity: Activity, before: String?, seconds: Int = 60): String? {
    var s: String? = null
    idleUntil(seconds) { s = lastScript(activity); s != null && s != before }
    return s?.takeIf { it != before }
}

/**
 * Points the camera stand-in at [image]; the frames of the scene before, already on their way to
 * the analyzer, pass meanwhile (as a person would hold the next sheet up before the page asks).
 */
fun showCamera(image: File) {
    System.setProperty("elretor.camera.image", image.path)
    Thread.sleep(300)
}
