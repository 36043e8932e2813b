/*
 * Runs once per processed frame as a four-argument function value. It first stores the unmarked
 * src in mains.srcWithOutBubbles, which the tap handler in CameraContent later clones. It then
 * marks a separate clone, vibrates, shows the result and sends the roll number and answers through
 * the shared webInterface Ref.
 */
package com.elretor.admin

import android.graphics.Bitmap
import android.os.Build
import android.os.VibrationEffect
import com.elretor.admin.CameraActivityJeeMains2023.OMRPoint
import kotlin.jvm.internal.Ref
import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc

/**
 * Handles a processed frame: marks the detected roll number and answer bubbles on a copy of
 * the source image, vibrates, shows the marked image and sends the read roll number and
 * answers to the web view.
 * */
class FrameResultHandler(
    private val mains: CameraActivityJeeMains2023,
    private val webInterface: Ref.ObjectRef<CameraActivityJeeMains2023.WebAppInterface>
) : (List<ArrayList<Int>>, List<ArrayList<OMRPoint>>, List<OMRPoint>, Mat) -> Unit {
    override fun invoke(
        answers: List<ArrayList<Int>>,
        omrBubbles: List<ArrayList<OMRPoint>>,
        rollNumberBubbles: List<OMRPoint>,
        src: Mat
    ) {
        // Stored before any drawing, and the circles go on the clone, so the stored Mat stays
        // unmarked here.
        mains.srcWithOutBubbles = src
        val clonedImageBitmap = src.clone()
        for (omrRollNumberPoint in rollNumberBubbles) {
            Imgproc.circle(
                clonedImageBitmap, Point(
                    omrRollNumberPoint.x.toDouble(), omrRollNumberPoint.y.toDouble(),
                ), 4, Scalar(
                    0.0, 255.0, 0.0
                ), 2
            )
        }
        // Every bubble in every row gets the same green circle, radius 4 and thickness 2.
        for (omrBubbleRow in omrBubbles) {
            for (omrPoint in omrBubbleRow) {
                Imgproc.circle(clonedImageBitmap, Point(omrPoint.x.toDouble(), omrPoint.y.toDouble()), 4, Scalar(0.0, 255.0, 0.0), 2)
            }
        }
        // VibrationEffect exists from API 26 (O); older devices use the plain 200 ms duration
        // overload.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            mains.vibrator?.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE))
        }else{
            mains.vibrator?.vibrate(200)
        }
        val bitmap = mains.convertSrcMatToBitMap(clonedImageBitmap)
        // If conversion returns null, the previously shown image stays.
        if(bitmap != null) {
            mains.cameraBitmap.value = bitmap
        }
        // answers must hold at least one row. Leading zero digits vanish in the sum: 0,0,4,5,1,2,9
        // gives 45129.
        if (answers[0].size > 6) {
            // The first seven entries are the roll number digits
            val roll = answers[0][0] * 1000000 + answers[0][1] * 100000 + answers[0][2] * 10000 + answers[0][3] * 1000 + answers[0][4] * 100 + answers[0][5] * 10 + answers[0][6] * 1

            val response = ArrayList<ArrayList<Int>>()
            response.add(arrayListOf(roll))
            for (i in 1 until answers.size) {
                response.add(answers[i])
            }

            // The payload is [[roll], row1, row2, ...] as text; nothing is sent while the Ref is
            // empty.
            webInterface.element?.sendDataToWebView(response.toString())
        }
    }
}
