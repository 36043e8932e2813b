package com.elretor.admin

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import examdesk.ExamdeskApi
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The app's start (README: the start command; not part of the test run): launches the manifest's
 * launcher activity, follows each activity it opens, and writes what each screen shows as a PNG,
 * with a log of what the app did, to target/start/. The examdesk API's stand-in serves it meanwhile.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    private val out = File("target/start").apply { mkdirs() }
    private val log = File(out, "log.txt").apply { writeText("") }

    @Test
    fun start() = ExamdeskApi().use { api ->
        System.setProperty("elretor.api.url", api.url) // the portal's API calls go to its stand-in here
        val app = RuntimeEnvironment.getApplication()
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var step = 1
        while (intent != null && step <= 5) {
            log.appendText("started ${intent.component!!.className}\n")
            val activity = launch(intent)
            idleUntil(3) { false }
            snap(activity, "${step++}-${activity.javaClass.simpleName}")
            intent = nextStarted(activity, 5)
        }
    }

    private fun snap(activity: Activity, name: String) {
        val root = activity.window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File(out, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        webViews(root).forEach {
            val web = shadowOf(it)
            log.appendText("$name: web view loaded ${web.lastLoadedUrl}, evaluated ${web.lastEvaluatedJavascript}\n")
        }
        log.appendText("$name: wrote $name.png\n")
    }
}
