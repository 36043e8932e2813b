package com.elretor.admin.omr

import android.graphics.Color
import com.elretor.admin.bridge
import com.elretor.admin.idleUntil
import com.elretor.admin.lastScript
import com.elretor.admin.nextScript
import com.elretor.admin.omr.sheets.AdvSheet
import com.elretor.admin.payload
import com.elretor.admin.showCamera
import com.elretor.admin.startFromPortal
import com.elretor.admin.tap
import com.elretor.admin.webView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.opencv.android.OpenCVLoader
import org.opencv.core.Point
import org.robolectric.Shadows.shadowOf
import java.io.File
import kotlin.math.roundToInt

/** The answers list as the screens send it: slot 0 the roll digits, then one list per question. */
fun sent(questions: Int, roll: String, vararg answers: Pair<Int, String>): String {
    val list = MutableList(questions + 1) { ArrayList<String>() }
    list[0] = ArrayList(roll.map { it.toString() })
    answers.forEach { (q, a) -> list[q] = ArrayList(a.split(",")) }
    return payload(list)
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
    var started: OmrReaderActivity? = null
    try {
        val json = """{"testName":"Mock 1","branch":"B1","level":"L2","course_type":"JEE ADVANCED","paper":"$paper","hostName":"demo.examdesk.example"}"""
        val screen = (startFromPortal(json) as OmrReaderActivity).also { started = it }
        assertEquals(
            "https://demo.examdesk.example/OMRScannerApp?testName=Mock 1&branch=B1&course_type=JEE ADVANCED&paper=$paper",
            shadowOf(webView(screen)).lastLoadedUrl
        )

        // A blank frame is shown and sends nothing
        assertTrue(idleUntil { screen.cameraBitmap.value.width == 1400 })
        idleUntil(2) { false }
        assertNull(lastScript(screen))

        showCamera(firstFile)
        assertEquals(firstSent, nextScript(screen, null, 30))
        val shown = screen.cameraBitmap.value
        assertEquals(first.frameSide.toInt(), shown.width)
        val mark = first.onFrame(read)
        assertEquals(Color.GREEN, shown.getPixel(mark.x.roundToInt(), mark.y.roundToInt()))

        // A tap on the shown frame, as a finger on the screen's image
        tap(screen, first.onFrame(tap), screen.cameraBitmap.value.width)
        assertEquals(tapSent, nextScript(screen, firstSent, 10))

        // The page asks for the next sheet
        showCamera(secondFile)
        (bridge(screen) as OmrReaderActivity.WebAppInterface).startOMRScan(json)
        assertEquals(secondSent, nextScript(screen, tapSent, 30))
    } finally {
        System.clearProperty("elretor.camera.image")
        started?.finish()
        idleUntil(1) { true }
    }
}
