package com.elretor.admin.omr

import android.app.Activity
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.platform.ComposeView
import com.elretor.admin.R
import com.elretor.admin.idleUntil
import org.opencv.core.Point
import org.robolectric.Shadows.shadowOf

/** The first WebView in [view]'s tree. */
fun webViewIn(view: View): WebView? = when (view) {
    is WebView -> view
    is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { webViewIn(view.getChildAt(it)) }
    else -> null
}

/** The script the page got last. */
fun lastScript(screen: Activity): String? = shadowOf(webViewIn(screen.window.decorView)!!).lastEvaluatedJavascript

/** The page call that carries [answers] (roll number first), as the screen sends it: quoted in a JavaScript string. */
fun sent(answers: List<List<String>>) =
    "javascript: updateFromNative(\" ${answers.toString().replace("\\", "\\\\").replace("\"", "\\\"")} \")"

/** Taps the shown frame at [framePoint] (pixels of the frame the screen shows) with a real touch. */
fun tapFrame(screen: OmrReaderActivity, framePoint: Point) {
    val view = screen.findViewById<ComposeView>(R.id.compose_view)
    val scale = view.width.toFloat() / screen.cameraBitmap.value.width
    val x = (framePoint.x * scale).toFloat(); val y = (framePoint.y * scale).toFloat()
    val t = SystemClock.uptimeMillis()
    view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
    view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
    idleUntil { true }
}

/** Waits until the screen has shown [n] more camera frames. */
fun framesShown(screen: OmrReaderActivity, n: Int): Boolean {
    var seen = 0; var last = screen.cameraBitmap.value
    return idleUntil { if (screen.cameraBitmap.value !== last) { seen++; last = screen.cameraBitmap.value }; seen >= n }
}
