/*
 * Turns a finished sheet detection into on-screen markers, a vibration and a message for the page,
 * as callbacks with a four-argument invoke. The 2k20_p1 handler keeps the raw frame on the
 * activity for later tap redraws, paints the detected bubbles onto a copy, shows it and sends rows
 * cleaned the same way as the tap path. The Neet handler follows the same steps but folds seven
 * roll digits into one integer and sends only when those digits are present.
 */
package com.elretor.admin

import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import kotlin.jvm.internal.Ref
import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc

/**
 * Implements Function4, so an instance can be passed wherever an (answers, bubble rows, roll
 * bubbles, frame) callback is expected and called like a function.
 */
class OmrResultHandlerJeeAdv20P1(
    private val activity: CameraActivityJeeAdv20P1,
    private val webInterface: Ref.ObjectRef<CameraActivityJeeAdv20P1.WebAppInterface?>
) : Function4<List<ArrayList<String>>, List<ArrayList<Point>>, List<Point>, Mat, Unit> {
    override fun invoke(
        answers: List<ArrayList<String>>,
        omrBubbles: List<ArrayList<Point>>,
        rollNumberBubbles: List<Point>,
        src: Mat
    ) {
        activity.flag.value = 0
        // Keeps the unmarked frame itself as the base the tap handler redraws from. Markers
        // go on the clone below, so this frame stays clean.
        activity.srcWithOutBubbles = src
        // Markers go on this clone in green, radius 2, thickness 2: first the roll number bubbles,
        // then each row of answer bubbles.
        val mat = src.clone()
        for (point in rollNumberBubbles) {
            Imgproc.circle(
                mat,
                Point(
                    point.x,
                    point.y
                ),
                2,
                Scalar(0.0, 255.0, 0.0),
                2
            )
        }
        for (row in omrBubbles) {
            for (point in row) {
                Imgproc.circle(
                    mat,
                    point,
                    2,
                    Scalar(0.0, 255.0, 0.0),
                    2
                )
            }
        }
        Imgproc.cvtColor(
            mat,
            mat,
            Imgproc.COLOR_RGBA2RGB
        )
        // VibrationEffect needs API 26. Both paths vibrate for 500 ms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            activity.vibrator?.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE))

        } else {
            activity.vibrator?.vibrate(500)
        }
        // If convertSrcMatToBitMap returns null, the screen keeps the previous bitmap, yet the
        // vibration has already happened and the answers below are still sent.
        val bitMap = convertSrcMatToBitMap(mat)
        if (bitMap != null) {
            activity.cameraBitmap.value = bitMap
        }
        // Same answer clean-up as the tap path, so both send the page the same format. Row 0
        // must exist, and rows in the ranges below need at least one entry.
        val rollNumber = if (answers[0].joinToString("").isNotEmpty()
        ) {
            remXFromString(
                answers[0].joinToString("")
            )

        } else {
            ""
        }
        val updatedAnswers = ArrayList<ArrayList<String>>()
        updatedAnswers.add(arrayListOf(rollNumber))

        // From row 1 on, rows in the three six-row ranges shrink to one cleaned cell and all
        // others pass through as the same lists.
        for (index in 1 until answers.size) {
            // Rows in these ranges hold a single value: strip X marks and leading zeroes
            if (index in 13..18 || index in 31..36 || index in 49..54) {
                if (answers[index][0].isNotEmpty()) {
                    updatedAnswers.add(
                        arrayListOf(
                            removeLeadingZeroes(
                                remXFromString(
                                    answers[index][0]
                                )
                            )
                        )
                    )
                } else {
                    updatedAnswers.add(arrayListOf(""))
                }
            } else {
                updatedAnswers.add(answers[index])
            }
        }
        // Sent as ArrayList.toString text; skipped while webInterface holds no interface.
        webInterface.element?.sendDataToWebView(
            updatedAnswers.toString()
        )
    }
}

// Draws the detected bubbles, vibrates and sends the answers with the combined roll number to the web view
    class OmrResultHandlerNeet(private val neet: CameraActivityNeet, private val webInterface : Ref.ObjectRef<CameraActivityNeet.WebAppInterface>) : Function4<MutableList<java.util.ArrayList<Int>>, MutableList<CameraActivityNeet.OMRPoint>, MutableList<CameraActivityNeet.OMRPoint>, Mat, Unit> {
        override fun invoke(
            answers: MutableList<java.util.ArrayList<Int>>,
            omrBubbles: MutableList<CameraActivityNeet.OMRPoint>,
            omrRollNumberBubbles: MutableList<CameraActivityNeet.OMRPoint>,
            src: Mat,
        ) {
            // As in the 2k20_p1 handler, the raw frame is kept for redraws and markers go only on
            // srcCopy; OMRPoint coordinates are converted to Double for OpenCV's Point.
            neet.srcWithOutBubbles = src
            val srcCopy = src.clone()
            for (point in omrRollNumberBubbles) {
                Imgproc.circle(
                    srcCopy,
                    Point(point.x.toDouble(), point.y.toDouble()), 2,
                    Scalar(0.0, 255.0, 0.0), 2
                )
            }
            for (point in omrBubbles) {
                Imgproc.circle(
                    srcCopy,
                    Point(point.x.toDouble(), point.y.toDouble()), 2,
                    Scalar(0.0, 255.0, 0.0), 2
                )
            }
            // Same API 26 split as above, with a 200 ms pulse.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                neet.vibrator?.vibrate(
                    VibrationEffect.createOneShot(
                        200,
                        VibrationEffect.DEFAULT_AMPLITUDE
                    )
                )
            } else {
                // Deprecated
                neet.vibrator?.vibrate(200)
            }

            neet.convertSrcMatToBitMap(srcCopy)?.let {
                neet.cameraBitmap.value = it
            }

            val rollNumberAnswers = answers.get(0)
            // Seven digits are needed; with six or fewer nothing is sent, though markers and
            // vibration have already happened. Cells after index 6 are ignored.
            if (rollNumberAnswers.size > 6) {
                // Positional weights fold the digits into one number, e.g. [1, 2, 3, 4, 5, 6, 7]
                // gives 1234567 and [0, 0, 1, 2, 3, 4, 5] gives 12345, so leading zeros are lost.
                val roll =
                    (rollNumberAnswers[0] * 1000000) + (rollNumberAnswers[1] * 100000) + (rollNumberAnswers[2] * 10000) + (rollNumberAnswers[3] * 1000) + (rollNumberAnswers[4] * 100) + (rollNumberAnswers[5] * 10) + rollNumberAnswers[6]
                val response = mutableListOf<Any>()

                val newRollNumbers = java.util.ArrayList<Int>()
                newRollNumbers.add(roll)
                response.add(newRollNumbers)

                // The rows after the roll number are appended unchanged, giving text like
                // [[1234567], [2], [4], ...] for the page.
                for (i in 1..<answers.size) {
                    response.add(answers[i])
                }

                webInterface.element?.sendDataToWebView(
                    response.toString()
                )
            }
        }
    }
