/*
 * Takes the results of a sheet scan: it draws green dots on a copy of the frame at each detected
 * bubble, vibrates the device, publishes the marked image to the activity and sends the adjusted
 * answers to the web view. The unmarked frame is kept on the activity as srcWithOutBubbles. The
 * first answer entry is joined into one string, and entries at fixed question indices are reduced
 * to one normalised string.
 */
package com.elretor.admin

import android.graphics.Bitmap
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import kotlin.jvm.internal.Ref
import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc

internal class CameraActivityJeeAdv20P2ResultsCallback(
    private val activity: CameraActivityJeeAdv20P2,
    private val webInterface: Ref.ObjectRef<CameraActivityJeeAdv20P2.WebAppInterface>
) : Function4<List<ArrayList<String>>, List<ArrayList<Point>>, List<Point>, Mat, Unit> {
    override fun invoke(answerList: List<ArrayList<String>>, omrBubbles: List<ArrayList<Point>>, rollNumberBubbles: List<Point>, inputMat: Mat) {
        activity.flag.value = 0
        activity.srcWithOutBubbles = inputMat
        // Drawing goes on a clone so the Mat saved as srcWithOutBubbles keeps no dots.
        val matWithBubbles = inputMat.clone()
        rollNumberBubbles.forEach {
            Imgproc.circle(matWithBubbles, Point(it.x, it.y), 2, Scalar(0.0, 255.0, 0.0), 2)
        }
        omrBubbles.forEach { innerList ->
            innerList.forEach {
                Imgproc.circle(matWithBubbles, it, 2, Scalar(0.0, 255.0, 0.0), 2)
            }
        }

        // Drop the alpha channel before building the preview bitmap
        Imgproc.cvtColor(matWithBubbles, matWithBubbles, Imgproc.COLOR_RGBA2RGB)
        // VibrationEffect needs API 26; older devices use the millisecond overload, so both paths
        // vibrate for 500 ms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            activity.vibrator?.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            activity.vibrator?.vibrate(500)
        }
        val resultBitmap = convertSrcMatToBitMap(matWithBubbles)
        // If conversion gives null, the previous preview bitmap stays in place.
        if (resultBitmap != null) {
            activity.cameraBitmap.value = resultBitmap
        }
        val modifiedList = ArrayList<ArrayList<String>>()
        var str = ""
        // Joins all strings of the first entry, so ["1","2"] becomes "12"; an empty join leaves
        // str as "".
        if(answerList[0].joinToString("").isNotEmpty()){
            str = remXFromString(answerList[0].joinToString(""))
        }
        modifiedList.add(arrayListOf(str))
        // Numeric-answer questions are normalised; the rest are passed through as read
        for (index in 1 until answerList.size) {
            val strings = answerList[index]
            // Three blocks of six indices; only the first string of each such entry is used, and
            // an empty one becomes [""].
            if((index in 13..18) || (index in 31..36) || (index in 49..54)){
                modifiedList.add(if(strings[0].isNotEmpty()){
                    arrayListOf(removeLeadingZeroes(remXFromString(strings[0])))
                } else {
                    arrayListOf("")
                })
            }
            else {
                modifiedList.add(strings)
            }
        }
        // The payload is Kotlin's list toString, such as [[12], [A], [5]]; nothing is sent while
        // element is null.
        webInterface.element?.sendDataToWebView(modifiedList.toString())
    }
}
