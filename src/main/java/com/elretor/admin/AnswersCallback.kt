/*
 * Runs on the UI thread once a sheet has been read. It keeps the captured frame, draws the found
 * roll-number and answer bubbles on a copy, shows that copy, buzzes the device, folds the
 * roll-number digits into one integer and sends all rows to the web page as text.
 */
package com.elretor.admin

import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator

import kotlin.jvm.internal.Ref
import kotlin.math.pow

import org.opencv.core.Mat
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc

/**
 * Implements the callback type that bindImageAnalysis takes. The web interface is read from the
 * Ref only when results are sent, so nothing is sent while it is empty.
 */
internal class AnswersCallback(private val questions: CameraActivity200Questions, private val webInterface: Ref.ObjectRef<CameraActivity200Questions.WebAppInterface>) :
    (List<ArrayList<Int>>, List<CameraActivity200Questions.OMRPoint>, List<CameraActivity200Questions.OMRPoint>, Mat) -> Unit {
    override operator fun invoke(
        answers: List<ArrayList<Int>>,
        omrBubbles: List<CameraActivity200Questions.OMRPoint>,
        rollNumberBubbles: List<CameraActivity200Questions.OMRPoint>,
        src: Mat,
    ) {
        // Stored before any bubble circles are drawn, so a redraw after a tap can start from a
        // clone without old answer marks.
        questions.srcWithOutBubbles = src

        val mat = src.clone()

        // Draw the ROLL NUMBER BUBBLES in GREEN.
        for (omrPoint in rollNumberBubbles) {
            Imgproc.circle(
                mat,
                org.opencv.core.Point(
                    omrPoint.x.toDouble(),
                    omrPoint.y.toDouble()
                ),
                2,
                Scalar(
                    0.0,
                    255.0,
                    0.0
                ),
                2
            ) // Green
        }

        // Draw the OMR BUBBLES IN GREEN.
        for (omrPoint in omrBubbles) {
            Imgproc.circle(
                mat,
                org.opencv.core.Point(
                    omrPoint.x.toDouble(),
                    omrPoint.y.toDouble()
                ),
                2,
                Scalar(
                    0.0,
                    255.0,
                    0.0
                ),
                2
            ) // Green
        }

        // Vibrate the device
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            questions.vibrator?.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            questions.vibrator?.vibrate(200)
        }

        val bitmap =
            questions.convertSrcMatToBitMap(mat)
        if (bitmap != null) {
            questions.cameraBitmap.value =
                bitmap
        }

        // The first answer row holds the roll number digits (at most 7)
        val number = Math.min(answers.get(0).size, 7)
        var rollNumber = 0
        for (i in 0 until number) {
            // Each digit is weighted by place: [1, 2, 3] gives number = 3 and 100 + 20 + 3 = 123;
            // a leading 0 adds nothing, and entries past the seventh are ignored.
            rollNumber += answers.get(0).get(i) * 10.0.pow(number - i - 1).toInt()
        }


        val answersEdited: ArrayList<ArrayList<Int>> = ArrayList()

        // Row 0 becomes a one-element row, so the text reads like [[123], [2], [], ...].
        val rollNumberAnswers = arrayListOf<Int>(rollNumber)
        answersEdited.add(rollNumberAnswers)

        for (j in 1 until answers.size) {
            answersEdited.add(answers.get(j))
        }

        webInterface.element?.sendDataToWebView(answersEdited.toString())

    }
}
