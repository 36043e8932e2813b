package com.elretor.admin.sheets

import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.platform.ComposeView
import com.elretor.admin.MainActivity
import com.elretor.admin.idleUntil
import com.elretor.admin.launch
import com.elretor.admin.startOMRScan
import com.elretor.admin.webViews
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files

/** Starts camera screens as the portal does and reads what they hand the page. */
object SheetScreen {
    fun details(courseType: String) =
        """{"testName":"UnitTest3","branch":"MPC","level":"1","course_type":"$courseType","paper":"paper_1","hostName":""}"""

    /** The result page a screen loads, at its default [host] (the details name none). */
    fun pageUrl(courseType: String, host: String = "scanner-portal.example") =
        "https://$host/OMRScannerApp?testName=UnitTest3&branch=MPC&course_type=$courseType&paper=paper_1"

    fun tempPng(name: String): File = Files.createTempFile(name, ".png").toFile().apply { deleteOnExit() }

    /** A white frame: no sheet in view. */
    fun blank(): File {
        org.opencv.android.OpenCVLoader.initDebug()
        val m = org.opencv.core.Mat(1200, 1200, org.opencv.core.CvType.CV_8UC3, org.opencv.core.Scalar(255.0, 255.0, 255.0))
        return tempPng("blank").also { org.opencv.imgcodecs.Imgcodecs.imwrite(it.path, m) }
    }

    /** The portal (MainActivity) asked by its page to scan with [json]: the camera screen it opens. */
    fun startFromPortal(json: String): Activity = launch(startOMRScan(json))

    /** A screen no course type routes to, started with its queryparams. */
    fun startWithIntent(type: Class<out Activity>, json: String): Activity =
        launch(Intent(RuntimeEnvironment.getApplication(), type).putExtra("queryparams", json))

    fun webView(activity: Activity) = webViews(activity.window.decorView).single()

    /** What the screen last sent the page through updateFromNative, waiting up to [seconds] for something other than [before]. */
    fun nextSent(activity: Activity, before: String?, seconds: Int = 60): String? {
        val web = shadowOf(webView(activity))
        idleUntil(seconds) { web.lastEvaluatedJavascript != before }
        return web.lastEvaluatedJavascript
    }

    fun payload(answers: List<List<String>>) = "javascript: updateFromNative(\" $answers \")"

    fun composeView(view: View): ComposeView? = when (view) {
        is ComposeView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { composeView(view.getChildAt(it)) }
        else -> null
    }

    /** A finger tap at ([x], [y]) in the screen's ComposeView. */
    fun tap(activity: Activity, x: Float, y: Float) {
        val view = composeView(activity.window.decorView)!!
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }
}
