package com.elretor.admin

import com.elretor.admin.sheets.DishaSheet
import com.elretor.admin.sheets.SheetScreen
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import androidx.compose.ui.platform.ComposeView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import kotlin.math.cos
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class DishaOlympiad50QuestionsTest {
    @After
    fun clear() { System.clearProperty("elretor.camera.image") }

    private fun expected(sheet: DishaSheet) =
        payload(listOf(listOf(sheet.roll)) + (1..50).map { q -> sheet.answers[q]?.let { listOf(it.toString()) } ?: emptyList() })

    @Test
    fun readsTheSheetTapsAndRescans() {
        val sheet = DishaSheet().apply { answers.putAll(mapOf(1 to 2, 8 to 0, 20 to 3, 21 to 1, 34 to 2, 41 to 3, 50 to 0)) }
        showCamera(sheet.write(SheetScreen.tempPng("disha")))
        val screen = SheetScreen.startWithIntent(DishaOlympiad50Questions::class.java, SheetScreen.details("CUSTOM"))
        assertEquals(SheetScreen.pageUrl("CUSTOM", "portal.example"), shadowOf(webView(screen)).lastLoadedUrl)
        val first = nextScript(screen, null)
        assertEquals(expected(sheet), first)

        // A tap on option 1 of question 8 (it was 0): the answers go again with that change.
        tap(screen, sheet.onScreen(sheet.option(8, 1)), sheet.screenSide())
        sheet.answers[8] = 1
        assertEquals(expected(sheet), nextScript(screen, first, 5))

        // The page asks for the next sheet; a blank frame sends nothing, then the next sheet is read.
        showCamera(SheetScreen.blank())
        val tapped = lastScript(screen)
        (bridge(screen) as DishaOlympiad50Questions.WebAppInterface).startOMRScan(SheetScreen.details("CUSTOM"))
        assertNull(nextScript(screen, tapped, 3))
        val next = DishaSheet().apply { roll = "7777001"; answers[45] = 2 }
        showCamera(next.write(SheetScreen.tempPng("disha2")))
        assertEquals(expected(next), nextScript(screen, tapped))
    }

    @Test
    fun findsEachColumnWithADashBelowIt() {
        // Each marker column has one candidate more than its 30 marks, below them: the 30 on top are the column.
        val sheet = DishaSheet().apply { dashes = true; answers.putAll(mapOf(2 to 1, 30 to 3, 47 to 2)) }
        showCamera(sheet.write(SheetScreen.tempPng("disha-dash")))
        val screen = SheetScreen.startWithIntent(DishaOlympiad50Questions::class.java, SheetScreen.details("CUSTOM"))
        assertEquals(expected(sheet), nextScript(screen, null))
    }

    @Test
    fun twoFingersTurnTheImage() {
        val screen = SheetScreen.startWithIntent(DishaOlympiad50Questions::class.java, SheetScreen.details("CUSTOM")) as DishaOlympiad50Questions
        val view = screen.findViewById<ComposeView>(R.id.compose_view)
        // Two fingers 100 px either side of a point near the image's centre turn about it by 30 degrees, in 3-degree steps.
        val c = view.width / 2f + 10
        fun at(deg: Int) = arrayOf(0, 180).map { a -> MotionEvent.PointerCoords().apply {
            x = c + 100 * cos(Math.toRadians((a + deg).toDouble())).toFloat(); y = c + 100 * sin(Math.toRadians((a + deg).toDouble())).toFloat() } }
        val t = SystemClock.uptimeMillis()
        fun send(action: Int, n: Int, deg: Int, step: Int) {
            val props = Array(n) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20L * step, action, n, props, at(deg).take(n).toTypedArray(), 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
        send(MotionEvent.ACTION_DOWN, 1, 0, 0)
        send(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 0, 1)
        for (k in 1..10) send(MotionEvent.ACTION_MOVE, 2, 3 * k, k + 1)
        send(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 30, 12)
        send(MotionEvent.ACTION_UP, 1, 30, 13)
        // The turn is taken once it passes the touch slop: the steps after the first.
        assertTrue("rotation ${screen.rotation.value}", screen.rotation.value in 20f..30f)
    }
}
