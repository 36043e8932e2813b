package com.elretor.admin

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.platform.ComposeView
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import org.opencv.core.Point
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

/** The portal (MainActivity with a college) calls startOMRScan([json]); the screen it opens is started. */
fun startFromPortal(json: String): Activity = launch(startOMRScan(json))

/** The web views under [view]: the screens' pages. */
fun webViews(view: View): List<WebView> = when (view) {
    is WebView -> listOf(view)
    is ViewGroup -> (0 until view.childCount).flatMap { webViews(view.getChildAt(it)) }
    else -> emptyList()
}

/** The page of [activity]: its one web view. */
fun webView(activity: Activity): WebView = webViews(activity.window.decorView).single()

/** The screen's bridge, as its page sees it ("Android"). */
fun bridge(activity: Activity): Any = shadowOf(webView(activity)).getJavascriptInterface("Android")

/** The script that the page of [activity] got last. */
fun lastScript(activity: Activity): String? = shadowOf(webView(activity)).lastEvaluatedJavascript

/** Waits for the page to get a script other than [before]; null when none comes. */
fun nextScript(activity: Activity, before: String?, seconds: Int = 60): String? {
    var s: String? = null
    idleUntil(seconds) { s = lastScript(activity); s != null && s != before }
    return s?.takeIf { it != before }
}

/** The script updateFromNative gets for [answers] (List.toString form), quoted in a JavaScript string. */
fun payload(answers: Any) = "javascript: updateFromNative(\" ${answers.toString().replace("\\", "\\\\").replace("\"", "\\\"")} \")"

/** A screen's private field (e.g. the timing marks it found), to aim a tap. */
@Suppress("UNCHECKED_CAST")
fun <T> field(activity: Activity, name: String): T =
    activity.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(activity) as T

/** A finger tap on the screen's ComposeView at [at], a point of the shown frame, [frameWidth] px across the view. */
fun tap(activity: Activity, at: Point, frameWidth: Number) {
    val view = activity.findViewById<ComposeView>(R.id.compose_view)!!
    val scale = view.width / frameWidth.toDouble()
    val x = (at.x * scale).toFloat(); val y = (at.y * scale).toFloat()
    val t = SystemClock.uptimeMillis()
    view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
    idleUntil(1) { false }
}

/**
 * Points the camera stand-in at [image]; the frames of the scene before, already on their way to
 * the analyzer, pass meanwhile (as a person would hold the next sheet up before the page asks).
 */
fun showCamera(image: File) {
    System.setProperty("elretor.camera.image", image.path)
    Thread.sleep(300)
}

/**
 * The page asks for the next sheet ([startOMRScan]) while the camera shows [blank]; the frames shown
 * after it (read by [frame]) are counted, up to 3.
 */
fun framesShownAfterRescan(blank: File, frame: () -> Any, startOMRScan: () -> Unit): Int {
    showCamera(blank)
    Thread.sleep(500) // frames of the first sheet already on their way pass while frozen
    startOMRScan()
    var shown = 0; var last = frame()
    idleUntil(30) { if (frame() !== last) { shown++; last = frame() }; shown >= 3 }
    return shown
}
