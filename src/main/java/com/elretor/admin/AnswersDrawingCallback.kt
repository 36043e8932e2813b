/*
 * Takes the detected answers as a list of integer lists and draws a green dot at every stored
 * roll-number and answer bubble position on a copy of the activity's bubble-free frame. It then
 * publishes that copy as the camera bitmap. When the first list is long enough, its digits are
 * merged into one roll number, which replaces that list in the response sent to the web view as a
 * string.
 */
package com.elretor.admin

import android.graphics.Bitmap
import kotlin.jvm.internal.Ref
import org.opencv.android.Utils
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc

// Redraws the bubbles on the last frame and sends the answers with the combined roll number to the web view
    class AnswersDrawingCallback(private val neet : CameraActivityNeet, private val webInterface : Ref.ObjectRef<CameraActivityNeet.WebAppInterface>) : Function1<MutableList<java.util.ArrayList<Int>>, Unit> {
        override fun invoke(answers: MutableList<java.util.ArrayList<Int>>) {
            // Nothing is drawn or sent while no bubble-free frame is stored.
            neet.srcWithOutBubbles?.let {
                // Drawing on a clone keeps the stored frame free of dots, so each redraw starts
                // from a clean image.
                val srcCopy = it.clone()
                for (point in neet.omrRollNumberBubbles) {
                    Imgproc.circle(
                        srcCopy,
                        Point(point.x.toDouble(), point.y.toDouble()), 2,
                        Scalar(0.0, 255.0, 0.0), 2
                    )
                }

                for (point in neet.omrBubbles) {
                    Imgproc.circle(
                        srcCopy,
                        Point(point.x.toDouble(), point.y.toDouble()), 2,
                        Scalar(0.0, 255.0, 0.0), 2
                    )
                }

                val convertedBitmap =
                    Bitmap.createBitmap(srcCopy.cols(), srcCopy.rows(), Bitmap.Config.ARGB_8888)
                Utils.matToBitmap(srcCopy, convertedBitmap)
                srcCopy.release()
                neet.cameraBitmap.value = convertedBitmap

                val rollNumberAnswers = answers.get(0)
                // With fewer than seven roll-number entries nothing is sent, and entries after the
                // seventh are ignored.
                if (rollNumberAnswers.size > 6) {
                    // Each entry is one decimal digit by position, so [1,2,3,4,5,6,7] gives
                    // 1234567.
                    val roll =
                        (rollNumberAnswers[0] * 1000000) + (rollNumberAnswers[1] * 100000) + (rollNumberAnswers[2] * 10000) + (rollNumberAnswers[3] * 1000) + (rollNumberAnswers[4] * 100) + (rollNumberAnswers[5] * 10) + rollNumberAnswers[6]
                    val response = mutableListOf<Any>()

                    val newRollNumbers = java.util.ArrayList<Int>()
                    newRollNumbers.add(roll)
                    response.add(newRollNumbers)

                    // The other answer lists follow the roll number in their original order.
                    for (i in 1..<answers.size) {
                        response.add(answers[i])
                    }

                    // If the web interface has not been created yet, the send is skipped.
                    webInterface.element?.sendDataToWebView(
                        response.toString()
                    )
                }
            }
        }
    }
