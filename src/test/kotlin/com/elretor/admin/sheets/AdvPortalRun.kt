package com.elretor.admin.sheets

import android.graphics.Bitmap
import android.graphics.Color
import org.opencv.core.Point
import kotlin.math.roundToInt

/** The portal's details and page for the JEE Advanced screens, and the marks on their shown frame. */
object AdvPortalRun {
    fun details(paper: String) =
        """{"testName":"Mock","branch":"MPC","level":"1","course_type":"JEE ADVANCED","paper":"$paper","hostName":""}"""

    fun pageUrl(paper: String) =
        "https://omr-portal.example/OMRScannerApp?testName=Mock&branch=MPC&course_type=JEE ADVANCED&paper=$paper"

    /** Whether the shown frame [shown] has a green mark within 3 px of frame point [p]. */
    fun markedNear(shown: Bitmap, p: Point) = (-3..3).any { dx -> (-3..3).any { dy ->
        shown.getPixel(p.x.roundToInt() + dx, p.y.roundToInt() + dy) == Color.GREEN } }
}
