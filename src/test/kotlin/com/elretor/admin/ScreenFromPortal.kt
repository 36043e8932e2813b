package com.elretor.admin

import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.platform.ComposeView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starting a camera screen as the portal does, and what its page gets. */
object ScreenFromPortal {
    /** The portal (MainActivity with a college) calls startOMRScan(json); the screen it opens is started. */
    fun start(json: String): Activity = launch(startOMRScan(json))

    fun webView(activity: Activity): WebView = webViews(activity.window.decorView).first()


    /** A screen's private field (e.g. the timing marks it found), to aim a tap. */
    @Suppress("UNCHECKED_CAST")
    fun <T> field(activity: Activity, name: String): T =
        activity.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(activity) as T

    fun composeWidth(activity: Activity) = activity.findViewById<ComposeView>(R.id.compose_view).width

    /** A finger tap at ([x], [y]) px of the activity's ComposeView. */
    fun tap(activity: Activity, x: Float, y: Float) {
        val view = activity.findViewById<ComposeView>(R.id.compose_view)
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        idleUntil(1) { false }
    }
}
