/*
 * Handles a finished bubble-sheet scan. It marks each detected roll-number and answer bubble in
 * green on a copy of the frame, vibrates, publishes the marked frame as the activity's camera
 * bitmap, and then tidies the read answers before sending them to the web view as text. It writes
 * the activity's flag, srcWithOutBubbles and cameraBitmap, and it skips sending when the web
 * interface reference is null.
 */
package com.elretor.admin

import android.graphics.Bitmap
import android.os.Build
import android.os.VibrationEffect
import kotlin.jvm.internal.Ref
import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc

internal class OmrResultHandlerJeeMains2020(
    private val activity: CameraActivityJeeMains2020,
    private val webInterface: Ref.ObjectRef<CameraActivityJeeMains2020.WebAppInterface>
) : Function4<List<ArrayList<String>>, List<ArrayList<Point>>, List<Point>, Mat, Unit> {
    override fun invoke(
        answers: List<ArrayList<String>>,
        omrBubbles: List<ArrayList<Point>>,
        rollNumberBubbles: List<Point>,
        src: Mat
    ) {
        activity.flag.value = 0
        activity.srcWithOutBubbles = src
        // Drawing goes onto a clone so that srcWithOutBubbles keeps the unmarked frame.
        val srcCopy = src.clone()
        for (point in rollNumberBubbles) {
            Imgproc.circle(srcCopy, Point(point.x, point.y), 2, Scalar(0.0, 255.0, 0.0), 2)
        }

        for (circleList in omrBubbles) {
            for (circle in circleList) {
                Imgproc.circle(srcCopy, circle, 2, Scalar(0.0, 255.0, 0.0), 2)
            }
        }
        // Converts the four-channel frame to three channels before bitmap conversion.
        Imgproc.cvtColor(srcCopy, srcCopy, Imgproc.COLOR_BGRA2BGR)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            activity.vibrator?.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            //deprecated in API 26
            activity.vibrator?.vibrate(500)
        }

        val bitmap = convertSrcMatToBitMap(srcCopy)
        if (bitmap != null) {
            activity.cameraBitmap.value = bitmap
        }
        // Row 0 holds the roll number, joined into one string. An empty join stays "".
        var rollno = if (answers[0].joinToString("").isNotEmpty()) {
            remXFromString(answers[0].joinToString(""))
        } else ""
        val questionAnswers = ArrayList<ArrayList<String>>()
        questionAnswers.add(arrayListOf(rollno))
        // Starts at 1 because row 0 is already placed, so each index still lines up with answers.
        for (i in 1 until answers.size) {
            // Numeric-answer rows: strip X marks and leading zeroes
            if (i in 21..25 || i in 46..50 || i in 71..75) {
                // Only the first entry of a numeric row is read. An empty entry becomes "" so that
                // the row keeps its slot.
                if (answers[i][0].isNotEmpty()) {
                    questionAnswers.add(arrayListOf(removeLeadingZeroes(remXFromString(answers[i][0]))))
                } else {
                    questionAnswers.add(arrayListOf(""))
                }

            } else {
                questionAnswers.add(answers[i])
            }
        }
        println(questionAnswers.toString())


        // Sends the nested list's toString form, such as [[12], [A], []].
        webInterface.element?.sendDataToWebView(questionAnswers.toString())
    }
}
