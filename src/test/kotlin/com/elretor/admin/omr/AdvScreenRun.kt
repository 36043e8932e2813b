package com.elretor.admin.omr

import android.app.Activity
import com.elretor.admin.showCamera
import android.content.Intent
import android.graphics.Color
import android.os.Looper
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
import com.elretor.admin.nextStarted
import com.elretor.admin.webViews
import com.elretor.admin.omr.sheets.AdvSheet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.opencv.android.OpenCVLoader
import org.opencv.core.Point
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import kotlin.math.roundToInt

/** The answers list as the screens send it: slot 0 the roll digits, then one list per question. */
fun sent(questions: Int, roll: String, vararg answers: Pair<Int, String>): String {
    val list = MutableList(questions + 1) { ArrayList<String>() }
    list[0] = ArrayList(roll.map { it.toString() })
    answers.forEach { (q, a) -> list[q] = ArrayList(a.split(",")) }
    return "javascript: updateFromNative(\" $list \")"
}

/**
 * Runs a JEE Advanced omr screen as the portal starts it and checks the job: the page url, a blank
 * frame sends nothing while the camera keeps reading, [first] is read as [firstSent] and shown
 * with its bubble [read] marked, a tap on [tap] (a point of [first]) sends [tapSent], the page's
 * startOMRScan resets and [second] is read as [secondSent].
 */
fun checkAdvScreen(
    paper: String,
    first: AdvSheet, firstSent: String, read: Point,
    tap: Point, tapSent: String,
    second: AdvSheet, secondSent: String
) {
    OpenCVLoader.initDebug()
    val dir = File("target/sheets").apply { mkdirs() }
    val blank = AdvSheet.blank(File(dir, "blank.png"))
    val firstFile = first.write(File(dir, "$paper-1.png"))
    val secondFile = second.write(File(dir, "$paper-2.png"))
    showCamera(blank)
    var controller: ActivityController<Activity>? = null
    try {
        val app = RuntimeEnvironment.getApplication()
        val main = launch(Intent(app, MainActivity::class.java).putExtra("college", "demo")) as MainActivity
        val json = """{"testName":"Mock 1","branch":"B1","level":"L2","course_type":"JEE ADVANCED","paper":"$paper","hostName":"demo.examdesk.example"}"""
        main.webInterface.startOMRScan(json)
        val intent = nextStarted(main)!!
        @Suppress("UNCHECKED_CAST")
        controller = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
        val screen = controller.get() as OmrReaderActivity
        val web = webViews(screen.window.decorView).single()
        assertEquals(
            "https://demo.examdesk.example/OMRScannerApp?testName=Mock 1&branch=B1&course_type=JEE ADVANCED&paper=$paper",
            shadowOf(web).lastLoadedUrl
        )

        // A blank frame is shown and sends nothing
        assertTrue(idleUntil { screen.cameraBitmap.value.width == 1400 })
        idleUntil(2) { false }
        assertNull(shadowOf(web).lastEvaluatedJavascript)

        showCamera(firstFile)
        idleUntil(30) { shadowOf(web).lastEvaluatedJavascript != null }
        assertEquals(firstSent, shadowOf(web).lastEvaluatedJavascript)
        val shown = screen.cameraBitmap.value
        assertEquals(first.frameSide.toInt(), shown.width)
        val mark = first.onFrame(read)
        assertEquals(Color.GREEN, shown.getPixel(mark.x.roundToInt(), mark.y.roundToInt()))

        // A tap on the shown frame, as a finger on the screen's image
        val compose = screen.findViewById<ComposeView>(R.id.compose_view)
        val onFrame = first.onFrame(tap)
        val scale = compose.width.toFloat() / screen.cameraBitmap.value.width
        tapAt(compose, (onFrame.x * scale).toFloat(), (onFrame.y * scale).toFloat())
        idleUntil(10) { shadowOf(web).lastEvaluatedJavascript != firstSent }
        assertEquals(tapSent, shadowOf(web).lastEvaluatedJavascript)

        // The page asks for the next sheet
        showCamera(secondFile)
        (shadowOf(web).getJavascriptInterface("Android") as OmrReaderActivity.WebAppInterface).startOMRScan(json)
        idleUntil(30) { shadowOf(web).lastEvaluatedJavascript != tapSent }
        assertEquals(secondSent, shadowOf(web).lastEvaluatedJavascript)
    } finally {
        System.clearProperty("elretor.camera.image")
        controller?.pause()?.stop()?.destroy()
        idleUntil(1) { true }
    }
}

private fun tapAt(view: View, x: Float, y: Float) {
    val t = SystemClock.uptimeMillis()
    view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
    shadowOf(Looper.getMainLooper()).idle()
}
