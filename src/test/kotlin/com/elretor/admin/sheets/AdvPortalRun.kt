package com.elretor.admin.sheets

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.platform.ComposeView
import com.elretor.admin.MainActivity
import com.elretor.admin.R
import com.elretor.admin.idleUntil
import com.elretor.admin.launch
import com.elretor.admin.startOMRScan
import com.elretor.admin.webViews
import org.opencv.core.Point
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import kotlin.math.roundToInt

/** JEE Advanced screens started as the portal starts them, and what their page gets. */
object AdvPortalRun {
    fun details(paper: String) =
        """{"testName":"Mock","branch":"MPC","level":"1","course_type":"JEE ADVANCED","paper":"$paper","hostName":""}"""

    fun pageUrl(paper: String) =
        "https://omr-portal.example/OMRScannerApp?testName=Mock&branch=MPC&course_type=JEE ADVANCED&paper=$paper"

    /** The portal's page calls startOMRScan(json); the camera screen MainActivity opens is started. */
    fun start(json: String): Activity = launch(startOMRScan(json))

    fun webView(activity: Activity): WebView = webViews(activity.window.decorView).first()

    /** The screen's bridge, as its page sees it ("Android"). */
    fun bridge(activity: Activity): Any = shadowOf(webView(activity)).getJavascriptInterface("Android")


    /** The script updateFromNative gets for [answers] (List.toString form). */
    fun payload(answers: List<List<String>>) = "javascript: updateFromNative(\" $answers \")"

    /** Whether the shown frame [shown] has a green mark within 3 px of frame point [p]. */
    fun markedNear(shown: Bitmap, p: Point) = (-3..3).any { dx -> (-3..3).any { dy ->
        shown.getPixel(p.x.roundToInt() + dx, p.y.roundToInt() + dy) == Color.GREEN } }

    /** A finger tap on the shown frame (of side [frameSide] px) at frame point [p]. */
    fun tap(activity: Activity, p: Point, frameSide: Int) {
        val view = activity.findViewById<ComposeView>(R.id.compose_view)
        val k = view.width.toFloat() / frameSide
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, (p.x * k).toFloat(), (p.y * k).toFloat(), 0))
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, (p.x * k).toFloat(), (p.y * k).toFloat(), 0))
        idleUntil(1) { false }
    }
}
