package com.elretor.admin

import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import kotlin.jvm.functions.Function4
import kotlin.jvm.internal.Ref
import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc

class OmrResultHandler(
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
        // Keeps the unmarked frame itself as the base the long-tap handler redraws from. Markers
        // go on the clone below, so this frame stays clean.
        activity.srcWithOutBubbles = src
        val mat = src.clone()
        // Draws a green circle with 2 px radius and thickness at each detected centre.
        for (point in rollNumberBubbles) {
            Imgproc.circle(
                mat,
                Point(
                    point.x.toDouble(),
                    point.y.toDouble()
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
        // VibrationEffect needs API 26, and -1 is the default amplitude. Both paths vibrate for
        // 500 ms.
        if (Build.VERSION.SDK_INT >= 26) {
            activity.v?.vibrate(VibrationEffect.createOneShot(500, -1))

        } else {
            activity.v?.vibrate(500)
        }
        // If no bitmap is produced, the previously shown image stays.
        val bitMap = convertSrcMatToBitMap(mat)
        if (bitMap != null) {
            activity.cameraBitmap.value = bitMap
        }
        // Same answer clean-up as the long-tap path, so both send the page the same format. Row 0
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
        webInterface.element?.sendDataToWebView(
            updatedAnswers.toString()
        )
    }
}
