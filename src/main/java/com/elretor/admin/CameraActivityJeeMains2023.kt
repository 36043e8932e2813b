/*
 * Reads a marked bubble sheet from the back camera and lets the user correct the result by
 * tapping. CameraX hands frames, one at a time, to ImageAnalyser. It squares and binarises each
 * frame, finds five vertical columns of 36 small marks, and samples bubble positions between
 * neighbouring columns into the shared answers, omrBubbles and omrRollNumberBubbles lists. Once
 * all five columns are found it sets freezeCamera, so later frames are skipped, and passes the
 * lists and annotated Mat to the result callback on the UI thread. markSelectedOption rebuilds the
 * same positions to toggle a tapped bubble, and WebAppInterface.startOMRScan, called from page
 * JavaScript, refills every shared list in place and resumes scanning.
 */
package com.elretor.admin

import android.Manifest
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.YuvImage
import android.media.Image
import android.os.Bundle
import android.os.Vibrator
import android.util.DisplayMetrics
import android.util.Log
import android.util.MutableBoolean
import android.util.Size
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.ComposeView
import androidx.core.content.ContextCompat
import com.amazonaws.mobile.auth.core.internal.util.ThreadUtils
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt
import org.opencv.android.OpenCVLoader
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.CvException
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfInt
import org.opencv.core.MatOfPoint
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Rect
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc
import pub.devrel.easypermissions.EasyPermissions

/**
 * Owns the detection state shared by the analyser thread, the tap handler and the page bridge. The
 * shown code never reassigns the list fields after construction; it only clears and refills them,
 * because ImageAnalyser holds the same objects.
 */
class CameraActivityJeeMains2023 : AppCompatActivity() {
    /**
     * Request code handed to EasyPermissions with the camera permission request in onCreate.
     */
    private val CAMERA_REQUEST_CODE = 100
    internal var srcWithOutBubbles: Mat?= null
    /**
     * Centres of the left-edge column of marks, sorted top to bottom. It is valid only when it
     * holds exactly 36 points. The analyser clears and refills it on every frame it reads, so any
     * other size means the last frame read did not yield the column.
     */
    internal val firstVerticalPoints = mutableListOf<OMRPoint>()
    /**
     * The second, third and fourth columns lie between the first and fifth, left to right. Each is
     * rebuilt only when the columns it depends on were found in the same frame, so on a failed
     * frame it can still hold points from an earlier one.
     */
    internal val secondVerticalPoints = mutableListOf<OMRPoint>()
    internal val thirdVerticalPoints = mutableListOf<OMRPoint>()
    internal val fourthVerticalPoints = mutableListOf<OMRPoint>()
    /**
     * Centres of the right-edge column, rebuilt on every frame read, alongside
     * firstVerticalPoints.
     */
    internal val fifthVerticalPoints = mutableListOf<OMRPoint>()
    /**
     * Frame shown on screen, with green circles on the detected column points. It starts as a
     * blank 200×200 bitmap until the analyser posts a frame, and markSelectedOption scales tap
     * coordinates into this bitmap's pixel grid.
     */
    internal val cameraBitmap: MutableState<Bitmap> = mutableStateOf(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888))
    var vibrator: Vibrator?= null
    /**
     * Index 0 holds the roll number as seven digits, and 1..200 hold one list per question. An
     * empty list is unanswered, otherwise element 0 is the value: an option 0..3 for single-choice
     * questions or a signed number for the numeric blocks.
     */
    var answers : MutableList<ArrayList<Int>> = mutableListOf()
    /**
     * Seven marker positions, one per roll-number column; (0, 0) means nothing is marked there.
     */
    internal var omrRollNumberBubbles = mutableListOf<OMRPoint>()
    /**
     * Markers for question q sit at index q - 1, with five slots. Single-choice questions use slot
     * 0, numeric questions use slots 0..3 for the digit places and 4 for the sign bubble, and (0,
     * 0) is an empty slot.
     */
    internal var omrBubbles = mutableListOf<ArrayList<OMRPoint>>()
    /**
     * Set once a full sheet is read or a rescan starts, which makes analyze drop frames unread. It
     * is cleared only at the end of startOMRScan's reset.
     */
    internal var freezeCamera = MutableBoolean(false)
    // The analyser's one thread; startOMRScan's reset queues behind the frame being read
    private val analyserExecutor = Executors.newFixedThreadPool(1)
    /**
     * Logs the omr_detected event when the analyser reads a full sheet.
     */
    private var firebaseAnalytics = FirebaseAnalytics.getInstance(this@CameraActivityJeeMains2023)
    /**
     * View transform state that startOMRScan sets back to scale 1, no rotation and no offset.
     */
    var scale: MutableState<Float> = mutableStateOf(1f)
    var rotation: MutableState<Float> = mutableStateOf(0f)
    var offset: MutableState<Offset> = mutableStateOf(Offset.Zero)

    // Replaces the digit at position j of the zero-padded number with num2, keeping its sign (the
    // decimal point); -1 if it is already that digit
    fun replaceDigit(num1: Int, num2: Int, j: Int): Int {

        // Pads to four digits, so j 0..3 addresses thousands down to units. For example, num1 =
        // -120, num2 = 5, j = 0 gives s = "0120", and digit '0' becomes '5', giving 5120, which
        // the sign turns into -5120.
        val s = "%04d".format(abs(num1))

        // Only the first character of num2 is used, so callers pass a single digit 0..9.
        val s1 = num2.toString()

        val digits = s.toCharArray()

        // Tapping the digit already in that place returns -1, which the callers use to clear the
        // whole answer.
        if (digits[j] == s1[0]){
            return -1
        }
        digits[j] = s1[0]

        // Return string as a number
        return (String(digits)).toInt() * (if (num1 < 0) -1 else 1)
    }

    internal fun convertSrcMatToBitMap(input: Mat): Bitmap {
        val bitmap = Bitmap.createBitmap(input.cols(), input.rows(), Bitmap.Config.ARGB_8888)
        Utils.matToBitmap(input, bitmap)
        return bitmap
    }

    /**
     * Maps a tap on the displayed frame to an expected bubble position and toggles that answer in
     * answers and its marker in omrBubbles or omrRollNumberBubbles, then reports answers through
     * onAnswerSelected. Positions come from the five column lists with the same fractions the
     * analyser samples, so taps do anything only after a frame has yielded all five columns.
     */
    internal fun markSelectedOption(
        bitmap: MutableState<Bitmap>,
        xTouch: Float,
        yTouch: Float,
        screenWidth: Float,
        onAnswerSelected: (List<ArrayList<Int>>) -> Unit
    ) {
        val src = Mat(bitmap.value.width, bitmap.value.height, CvType.CV_8UC1)
        Utils.bitmapToMat(bitmap.value, src)
        // Both axes divide by screenWidth and multiply by the bitmap width, so the mapping treats
        // the square frame as drawn at full screen width from the top-left. For example,
        // screenWidth 1080, bitmap 720 and a tap at (540, 300) map to (360, 200).
        val actualTouchX = (xTouch / screenWidth).toDouble() * bitmap.value.width
        val actualTouchY = (yTouch / screenWidth).toDouble() * bitmap.value.width
        // If any column list is not at 36 points there is no complete grid, so the tap is ignored
        // and onAnswerSelected is not called.
        if(firstVerticalPoints.size == 36 && secondVerticalPoints.size == 36 && thirdVerticalPoints.size == 36 && fourthVerticalPoints.size == 36 && fifthVerticalPoints.size == 36){
            // The band is chosen from the x of each column's top point only. Between the first and
            // second columns are the roll number and single-choice rows, then come numeric blocks
            // between the second and third and between the third and fourth. The final else takes
            // every other tap, including taps left of the first column.
            if(firstVerticalPoints[0].x < actualTouchX && secondVerticalPoints[0].x > actualTouchX){
                // index counts roll rows 0..9 and becomes the roll digit; lastIndex numbers the
                // single-choice rows.
                var index = -1
                var lastIndex = 0
                firstVerticalPoints.forEachIndexed { idx, point ->
                    if(idx <= 5){
                        // Each column point gives two rows: i = 0 on the point and i = 1 halfway
                        // to the next point. Skipping idx 0 with i 0 and idx 5 with i 1 leaves ten
                        // rows, so index runs 0..9.
                        for(i in 0..1){
                            if(idx == 0 && i == 0) continue
                            if(idx == 5 && i == 1) continue
                            index++
                            val startPointXAxis = point.x + .5*(firstVerticalPoints[idx+1].x - firstVerticalPoints[idx].x)*i
                            val startPointYAxis = point.y + .5*(firstVerticalPoints[idx+1].y - firstVerticalPoints[idx].y)*i
                            val endPointXAxis = secondVerticalPoints[idx].x + .5*(secondVerticalPoints[idx+1].x - secondVerticalPoints[idx].x)*i
                            val endPointYAxis = secondVerticalPoints[idx].y + .5*(secondVerticalPoints[idx+1].y - secondVerticalPoints[idx].y)*i
                            // The seven roll columns sit at fraction (42n + 175)/500 along the
                            // row: n = 0 gives 0.35 and n = 6 gives 0.854.
                            repeat(7){ nestedIdx ->
                                val newXAxis = startPointXAxis + (((42*nestedIdx + 175)/500.0)*(endPointXAxis - startPointXAxis))
                                val newYAxis = startPointYAxis + (((42*nestedIdx + 175)/500.0)*(endPointYAxis - startPointYAxis))
                                val distance = distanceBetweenPoints(x1 = actualTouchX, y1 = actualTouchY,x2 = newXAxis, y2 = newYAxis)
                                // distanceBetweenPoints returns a squared distance, so < 10
                                // accepts taps within about 3.16 bitmap pixels of the computed
                                // centre.
                                if(distance < 10){
                                    // Tapping another digit stores it and moves the marker.
                                    // Tapping the stored digit resets the slot to 0 and the marker
                                    // to (0, 0), the same values used for an unmarked column.
                                    if(answers[0][nestedIdx] != index)
                                    {
                                        answers[0][nestedIdx] = index
                                        omrRollNumberBubbles[nestedIdx] = OMRPoint(newXAxis.toInt(), newYAxis.toInt())
                                    }
                                    else{
                                        answers[0][nestedIdx] = 0
                                        omrRollNumberBubbles[nestedIdx] = OMRPoint(0, 0)
                                    }
                                }
                            }
                        }
                    }
                    else{
                        // Rows after idx 5 carry single-choice questions. The skips leave ten rows
                        // each in idx 8..12, in idx 18 (i = 1) through 23 (i = 0), and in idx
                        // 29..33.
                        for(i in 0..1){

                            if(idx < 8
                                || (idx in 13..17)
                                || (idx == 18 && i == 0)
                                || (idx in 24..28)
                                || (idx == 23 && i == 1)
                                || (idx >= 34)
                            ) continue
                            // The last point has no idx + 1 to interpolate towards, so it never
                            // starts a row.
                            if(idx == firstVerticalPoints.size - 1) continue
                            // lastIndex jumps from 10 to 31 and from 40 to 61, so the three groups
                            // of ten rows are numbered 1..10, 31..40 and 61..70.
                            if(lastIndex == 10) lastIndex += 20
                            if(lastIndex == 40) lastIndex += 20
                            lastIndex++
                            val startPointXAxis = point.x + .5*(firstVerticalPoints[idx+1].x - firstVerticalPoints[idx].x)*i
                            val startPointYAxis = point.y + .5*(firstVerticalPoints[idx+1].y - firstVerticalPoints[idx].y)*i
                            val endPointXAxis = secondVerticalPoints[idx].x + .5*(secondVerticalPoints[idx+1].x - secondVerticalPoints[idx].x)*i
                            val endPointYAxis = secondVerticalPoints[idx].y + .5*(secondVerticalPoints[idx+1].y - secondVerticalPoints[idx].y)*i
                            // Nine positions lie at (45n + 95)/540 along the row. n 0..3 (0.176 to
                            // 0.426) are options 0..3 of question lastIndex, n = 4 is skipped, and
                            // n 5..8 (0.593 to 0.843) are options 0..3 of question lastIndex + 10.
                            // This covers questions 1..20, 31..50 and 61..80.
                            repeat(9){ nestedIdx ->
                                if(nestedIdx <= 3){
                                    val newXAxis = startPointXAxis + (((45*nestedIdx + 95)/540.0)*(endPointXAxis - startPointXAxis))
                                    val newYAxis = startPointYAxis + (((45*nestedIdx + 95)/540.0)*(endPointYAxis - startPointYAxis))
                                    val distance = distanceBetweenPoints(x1 = actualTouchX, y1 = actualTouchY,x2 = newXAxis, y2 = newYAxis)
                                    if(distance < 10){
                                        // The marker moves to the hit before the toggle. An empty
                                        // answer takes the option, a different option replaces the
                                        // stored one, and the same option clears both the answer
                                        // and the marker.
                                        omrBubbles[lastIndex-1][0] = OMRPoint(newXAxis.toInt(), newYAxis.toInt())
                                        if(answers[lastIndex].size == 0){
                                            answers[lastIndex].add(nestedIdx)
                                        }
                                        else if(answers[lastIndex][0] != nestedIdx){
                                            answers[lastIndex][0] = nestedIdx
                                        }
                                        else{
                                            omrBubbles[lastIndex-1][0] = OMRPoint(0, 0)
                                            answers[lastIndex].clear()
                                        }
                                    }
                                }
                                else if(nestedIdx > 4){
                                    val newXAxis = startPointXAxis + (((45*nestedIdx + 95)/540.0)*(endPointXAxis - startPointXAxis))
                                    val newYAxis = startPointYAxis + (((45*nestedIdx + 95)/540.0)*(endPointYAxis - startPointYAxis))
                                    val distance = distanceBetweenPoints(x1 = actualTouchX, y1 = actualTouchY,x2 = newXAxis, y2 = newYAxis)
                                    if(distance < 10){
                                        // Same toggle for the question ten further on, with the
                                        // option taken as n - 5.
                                        omrBubbles[lastIndex+10-1][0] = OMRPoint(newXAxis.toInt(), newYAxis.toInt())
                                        if(answers[lastIndex+10].size == 0){
                                            answers[lastIndex+10].add(nestedIdx-5)
                                        }
                                        else if(answers[lastIndex+10][0] != nestedIdx-5){
                                            answers[lastIndex+10][0] = nestedIdx-5
                                        }
                                        else{
                                            omrBubbles[lastIndex+10-1][0] = OMRPoint(0, 0)
                                            answers[lastIndex+10].clear()
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if(secondVerticalPoints[0].x < actualTouchX && thirdVerticalPoints[0].x > actualTouchX){
                // index counts half-rows within a block. lastIndex2 holds the tapped digit value,
                // and digitPosition holds its place 0..3, or 4 for the sign bubble. Both stay -1
                // until a tap hits, and a tap is applied only when its block closes.
                var index = -1
                var lastIndex = 0
                var lastIndex2 = -1
                var digitPosition = -1
                secondVerticalPoints.forEachIndexed { idx, point ->
                    for(i in 0..1){
                        index++
                        if(index == 7){
                            // An empty answer takes the tapped digit at its place value; for
                            // example, digit 7 at digitPosition 2 gives 7 × 10^1 = 70. A sign tap
                            // on an empty answer adds nothing, because lastIndex2 stays -1.
                            if(answers[21+lastIndex].size == 0){
                                if(lastIndex2 != -1) answers[21+lastIndex].add(lastIndex2 * 10.0.pow((3 - digitPosition).toDouble()).toInt())
                            }
                            else if(digitPosition == 4){
                                answers[21+lastIndex][0] = answers[21+lastIndex][0].times(-1)
                                if(answers[21+lastIndex][0]>0){
                                    omrBubbles[21+lastIndex-1][4] = OMRPoint(0,0)
                                }
                            }else if(lastIndex2 != -1){
                                val newNumber = replaceDigit(answers[21+lastIndex][0], lastIndex2, digitPosition)
                                if( newNumber != -1 ) answers[21+lastIndex][0] = newNumber
                                else {
                                    repeat(5){
                                        omrBubbles[21+lastIndex-1][it] = OMRPoint(0 , 0)
                                    }
                                    answers[21+lastIndex].clear()
                                }
                            }
                            // The next block addresses the next question, and the tap state starts
                            // over.
                            lastIndex++
                            index = 0
                            lastIndex2 = -1
                            digitPosition = -1
                            continue
                        }
                        // Half-rows 0 and 1 of every block carry no bubbles.
                        if(index == 0 || index == 1) continue
                        // Point 35 has no successor to interpolate towards.
                        if(idx == secondVerticalPoints.size - 1) continue
                        val startPointXAxis = point.x + .5*(secondVerticalPoints[idx+1].x - secondVerticalPoints[idx].x)*i
                        val startPointYAxis = point.y + .5*(secondVerticalPoints[idx+1].y - secondVerticalPoints[idx].y)*i
                        val endPointXAxis = thirdVerticalPoints[idx].x + .5*(thirdVerticalPoints[idx+1].x - thirdVerticalPoints[idx].x)*i
                        val endPointYAxis = thirdVerticalPoints[idx].y + .5*(thirdVerticalPoints[idx+1].y - thirdVerticalPoints[idx].y)*i
                        // Each half-row holds two digits per place: the first point set gives
                        // digit index - 2 (0..4) and the second gives index + 3 (5..9). Places n =
                        // 0..3 run thousands to units. First points sit at 53, 90, 127 and 160
                        // over 300 along the row, and second points at 70, 110, 145 and 179 over
                        // 300.
                        repeat(4){ nestedIdx ->
                            val (newXAxis , newYAxis) = when(nestedIdx){
                                0 -> Pair(startPointXAxis + ((53/300.0)*(endPointXAxis - startPointXAxis)) , startPointYAxis + ((53/300.0)*(endPointYAxis - startPointYAxis)))
                                1 -> Pair(startPointXAxis + ((((45*nestedIdx + 45)/300.0))*(endPointXAxis - startPointXAxis)) , startPointYAxis + ((((45*nestedIdx +45)/300.0))*(endPointYAxis - startPointYAxis)))
                                2 -> Pair(startPointXAxis + ((((45*nestedIdx + 37)/300.0))*(endPointXAxis - startPointXAxis)) , startPointYAxis + ((((45*nestedIdx +37)/300.0))*(endPointYAxis - startPointYAxis)))
                                else -> Pair(startPointXAxis + ((((45*nestedIdx + 25)/300.0))*(endPointXAxis - startPointXAxis)) , startPointYAxis + ((((45*nestedIdx +25)/300.0))*(endPointYAxis - startPointYAxis)))
                            }
                            val (newXAxis2 , newYAxis2) = when(nestedIdx) {
                                0 -> Pair(
                                    startPointXAxis + ((70 / 300.0) * (endPointXAxis - startPointXAxis)),
                                    startPointYAxis + ((70 / 300.0) * (endPointYAxis - startPointYAxis))
                                )
                                1 -> Pair(
                                    startPointXAxis + ((((45 * nestedIdx + 65) / 300.0)) * (endPointXAxis - startPointXAxis)),
                                    startPointYAxis + ((((45 * nestedIdx + 65) / 300.0)) * (endPointYAxis - startPointYAxis))
                                )
                                2 -> Pair(
                                    startPointXAxis + ((((45 * nestedIdx + 55) / 300.0)) * (endPointXAxis - startPointXAxis)),
                                    startPointYAxis + ((((45 * nestedIdx + 55) / 300.0)) * (endPointYAxis - startPointYAxis))
                                )
                                else -> Pair(
                                    startPointXAxis + ((((45 * nestedIdx + 44) / 300.0)) * (endPointXAxis - startPointXAxis)),
                                    startPointYAxis + ((((45 * nestedIdx + 44) / 300.0)) * (endPointYAxis - startPointYAxis))
                                )
                            }
                            val distance = distanceBetweenPoints(x1 = actualTouchX, y1 = actualTouchY, x2 = newXAxis, y2 = newYAxis)
                            // A hit records the digit and place and moves that place's marker
                            // straight away. If the tap is within range of both points, the second
                            // check runs later and wins.
                            if(distance < 10){
                                lastIndex2 = index-2
                                omrBubbles[21+lastIndex-1][nestedIdx] = OMRPoint(newXAxis.toInt(), newYAxis.toInt())
                                digitPosition = nestedIdx
                            }
                            val distance2 = distanceBetweenPoints(x1 = actualTouchX, y1 = actualTouchY, x2 = newXAxis2, y2 = newYAxis2)
                            if(distance2 < 10){
                                lastIndex2 = index+3
                                omrBubbles[21+lastIndex-1][nestedIdx] = OMRPoint(newXAxis2.toInt(), newYAxis2.toInt())
                                digitPosition = nestedIdx
                            }
                        }
                        // The block's last row (index 6) also carries the sign bubble at 56/84 ≈
                        // 0.667 of the row, whose marker goes in slot 4.
                        if(index == 6) {
                            val newXAxis =
                                startPointXAxis + ((((56) / 84.0)) * (endPointXAxis - startPointXAxis))
                            val newYAxis =
                                startPointYAxis + ((((56) / 84.0)) * (endPointYAxis - startPointYAxis))
                            val distance = distanceBetweenPoints(
                                x1 = actualTouchX,
                                y1 = actualTouchY,
                                x2 = newXAxis,
                                y2 = newYAxis
                            )
                            if (distance < 10) {
                                omrBubbles[21 + lastIndex - 1][4] =
                                    OMRPoint(newXAxis.toInt(), newYAxis.toInt())
                                digitPosition = 4
                            }
                        }
                    }
                }
            }
            else if(thirdVerticalPoints[0].x < actualTouchX && fourthVerticalPoints[0].x > actualTouchX){
                var index = -1
                var lastIndex = 0
                var lastIndex2 = -1
                var digitPosition = -1
                thirdVerticalPoints.forEachIndexed { idx, point ->
                    for(i in 0..1){
                        index++
                        if(index == 7){
                            if(answers[51+lastIndex].size == 0){
                                if(lastIndex2 != -1) answers[51+lastIndex].add(lastIndex2 * 10.0.pow((3 - digitPosition).toDouble()).toInt())
                            }
                            else if(digitPosition == 4){
                                answers[51+lastIndex][0] = answers[51+lastIndex][0].times(-1)
                                if(answers[51+lastIndex][0]>0){
                                    omrBubbles[51+lastIndex-1][4] = OMRPoint(0,0)
                                }
                            }else if(lastIndex2 != -1){
                                val newNumber = replaceDigit(answers[51+lastIndex][0], lastIndex2, digitPosition)
                                if( newNumber != -1 ) answers[51+lastIndex][0] = newNumber
                                else {
                                    repeat(5){
                                        omrBubbles[51+lastIndex-1][it] = OMRPoint(0 , 0)
                                    }
                                    answers[51+lastIndex].clear()
                                }
                            }
                            lastIndex++
                            lastIndex2 = -1
                            digitPosition = -1
                            index = 0
                            continue
                        }
                        if(index == 0 || index == 1) continue
                        if(idx == thirdVerticalPoints.size - 1) continue
                        val startPointXAxis = point.x + .5*(thirdVerticalPoints[idx+1].x - thirdVerticalPoints[idx].x)*i
                        val startPointYAxis = point.y + .5*(thirdVerticalPoints[idx+1].y - thirdVerticalPoints[idx].y)*i
                        val endPointXAxis = fourthVerticalPoints[idx].x + .5*(fourthVerticalPoints[idx+1].x - fourthVerticalPoints[idx].x)*i
                        val endPointYAxis = fourthVerticalPoints[idx].y + .5*(fourthVerticalPoints[idx+1].y - fourthVerticalPoints[idx].y)*i
                        repeat(4){ nestedIdx ->
                            val (newXAxis , newYAxis) = when(nestedIdx){
                                0 -> Pair(startPointXAxis + ((53/300.0)*(endPointXAxis - startPointXAxis)) , startPointYAxis + ((53/300.0)*(endPointYAxis - startPointYAxis)))
                                1 -> Pair(startPointXAxis + ((((45*nestedIdx + 45)/300.0))*(endPointXAxis - startPointXAxis)) , startPointYAxis + ((((45*nestedIdx + 45)/300.0))*(endPointYAxis - startPointYAxis)))
                                2 -> Pair(startPointXAxis + ((((45*nestedIdx + 37)/300.0))*(endPointXAxis - startPointXAxis)) , startPointYAxis + ((((45*nestedIdx + 37)/300.0))*(endPointYAxis - startPointYAxis)))
                                else -> Pair(startPointXAxis + ((((45*nestedIdx + 25)/300.0))*(endPointXAxis - startPointXAxis)) , startPointYAxis + ((((45*nestedIdx + 25)/300.0))*(endPointYAxis - startPointYAxis)))
                            }
                            val (newXAxis2 , newYAxis2) = when(nestedIdx) {
                                0 -> Pair(startPointXAxis + ((70 / 300.0) * (endPointXAxis - startPointXAxis)), startPointYAxis + ((70 / 300.0) * (endPointYAxis - startPointYAxis)))
                                1 -> Pair(startPointXAxis + ((((45 * nestedIdx + 65) / 300.0)) * (endPointXAxis - startPointXAxis)), startPointYAxis + ((((45 * nestedIdx + 65) / 300.0)) * (endPointYAxis - startPointYAxis)))
                                2 -> Pair(startPointXAxis + ((((45 * nestedIdx + 55) / 300.0)) * (endPointXAxis - startPointXAxis)), startPointYAxis + ((((45 * nestedIdx + 55) / 300.0)) * (endPointYAxis - startPointYAxis)))
                                else -> Pair(startPointXAxis + ((((45 * nestedIdx + 44) / 300.0)) * (endPointXAxis - startPointXAxis)), startPointYAxis + ((((45 * nestedIdx + 44) / 300.0)) * (endPointYAxis - startPointYAxis)))
                            }
                            val distance = distanceBetweenPoints(x1 = actualTouchX, y1 = actualTouchY, x2 = newXAxis, y2 = newYAxis)
                            if(distance < 10){
                                omrBubbles[51+lastIndex-1][nestedIdx] = OMRPoint(newXAxis.toInt(), newYAxis.toInt())
                                lastIndex2 = index-2
                                digitPosition = nestedIdx
                            }
                            val distance2 = distanceBetweenPoints(x1 = actualTouchX, y1 = actualTouchY, x2 = newXAxis2, y2 = newYAxis2)
                            if(distance2 < 10) {
                                lastIndex2 = index+3
                                omrBubbles[51 + lastIndex - 1][nestedIdx] = OMRPoint(newXAxis2.toInt(), newYAxis2.toInt())
                                digitPosition = nestedIdx
                            }
                        }
                        if(index == 6) {
                            val newXAxis =
                                startPointXAxis + ((((56) / 84.0)) * (endPointXAxis - startPointXAxis))
                            val newYAxis =
                                startPointYAxis + ((((56) / 84.0)) * (endPointYAxis - startPointYAxis))
                            val distance = distanceBetweenPoints(
                                x1 = actualTouchX,
                                y1 = actualTouchY,
                                x2 = newXAxis,
                                y2 = newYAxis
                            )
                            if (distance < 10) {
                                omrBubbles[51 + lastIndex - 1][4] =
                                    OMRPoint(newXAxis.toInt(), newYAxis.toInt())
                                digitPosition = 4
                            }
                        }
                    }
                }
            }
            else{
                var index = -1
                var lastIndex = 0
                var lastIndex2 = -1
                var digitPosition = -1
                fourthVerticalPoints.forEachIndexed { idx, point ->
                    for(i in 0..1){
                        index++
                        if(index == 7){
                            if(answers[81+lastIndex].size == 0){
                                if(lastIndex2 != -1) answers[81+lastIndex].add(lastIndex2 * 10.0.pow((3 - digitPosition).toDouble()).toInt())
                            }
                            else if(digitPosition == 4){
                                answers[81+lastIndex][0] = answers[81+lastIndex][0].times(-1)
                                if(answers[81+lastIndex][0]>0){
                                    omrBubbles[81+lastIndex-1][4] = OMRPoint(0,0)
                                }
                            }else if(lastIndex2 != -1){
                                val newNumber = replaceDigit(answers[81+lastIndex][0], lastIndex2, digitPosition)
                                if( newNumber != -1 ) answers[81+lastIndex][0] = newNumber
                                else {
                                    repeat(5){
                                        omrBubbles[81+lastIndex-1][it] = OMRPoint(0 , 0)
                                    }
                                    answers[81+lastIndex].clear()
                                }
                            }
                            lastIndex++
                            lastIndex2 = -1
                            digitPosition = -1
                            index = 0
                            continue

                        }
                        if(index == 0 || index == 1) continue
                        if(idx == fourthVerticalPoints.size - 1) continue
                        val startPointXAxis = point.x + .5*(fourthVerticalPoints[idx+1].x - fourthVerticalPoints[idx].x)*i
                        val startPointYAxis = point.y + .5*(fourthVerticalPoints[idx+1].y - fourthVerticalPoints[idx].y)*i
                        val endPointXAxis = fifthVerticalPoints[idx].x + .5*(fifthVerticalPoints[idx+1].x - fifthVerticalPoints[idx].x)*i
                        val endPointYAxis = fifthVerticalPoints[idx].y + .5*(fifthVerticalPoints[idx+1].y - fifthVerticalPoints[idx].y)*i
                        repeat(4){ nestedIdx ->
                            val (newXAxis , newYAxis) = when(nestedIdx){
                                0 -> Pair(startPointXAxis + ((53/300.0)*(endPointXAxis - startPointXAxis)) , startPointYAxis + ((53/300.0)*(endPointYAxis - startPointYAxis)))
                                1 -> Pair(startPointXAxis + ((((45*nestedIdx + 45)/300.0))*(endPointXAxis - startPointXAxis)) , startPointYAxis + ((((45*nestedIdx + 45)/300.0))*(endPointYAxis - startPointYAxis)))
                                2 -> Pair(startPointXAxis + ((((45*nestedIdx + 37)/300.0))*(endPointXAxis - startPointXAxis)) , startPointYAxis + ((((45*nestedIdx + 37)/300.0))*(endPointYAxis - startPointYAxis)))
                                else -> Pair(startPointXAxis + ((((45*nestedIdx + 25)/300.0))*(endPointXAxis - startPointXAxis)) , startPointYAxis + ((((45*nestedIdx + 25)/300.0))*(endPointYAxis - startPointYAxis)))
                            }
                            val (newXAxis2 , newYAxis2) = when(nestedIdx) {
                                0 -> Pair(startPointXAxis + ((70 / 300.0) * (endPointXAxis - startPointXAxis)), startPointYAxis + ((70 / 300.0) * (endPointYAxis - startPointYAxis)))
                                1 -> Pair(startPointXAxis + ((((45 * nestedIdx + 65) / 300.0)) * (endPointXAxis - startPointXAxis)), startPointYAxis + ((((45 * nestedIdx + 65) / 300.0)) * (endPointYAxis - startPointYAxis)))
                                2 -> Pair(startPointXAxis + ((((45 * nestedIdx + 55) / 300.0)) * (endPointXAxis - startPointXAxis)), startPointYAxis + ((((45 * nestedIdx + 55) / 300.0)) * (endPointYAxis - startPointYAxis)))
                                else -> Pair(startPointXAxis + ((((45 * nestedIdx + 44) / 300.0)) * (endPointXAxis - startPointXAxis)), startPointYAxis + ((((45 * nestedIdx + 44) / 300.0)) * (endPointYAxis - startPointYAxis)))
                            }
                            val distance = distanceBetweenPoints(x1 = actualTouchX, y1 = actualTouchY, x2 = newXAxis, y2 = newYAxis)
                            if(distance < 10){
                                omrBubbles[81+lastIndex-1][nestedIdx] = OMRPoint(newXAxis.toInt(), newYAxis.toInt())
                                lastIndex2 = index-2
                                digitPosition = nestedIdx
                            }
                            val distance2 = distanceBetweenPoints(x1 = actualTouchX, y1 = actualTouchY, x2 = newXAxis2, y2 = newYAxis2)
                            if(distance2 < 10){
                                lastIndex2 = index+3
                                omrBubbles[81+lastIndex-1][nestedIdx] = OMRPoint(newXAxis2.toInt(), newYAxis2.toInt())
                                digitPosition = nestedIdx
                            }
                        }
                        if(index == 6) {
                            val newXAxis =
                                startPointXAxis + ((((56) / 84.0)) * (endPointXAxis - startPointXAxis))
                            val newYAxis =
                                startPointYAxis + ((((56) / 84.0)) * (endPointYAxis - startPointYAxis))
                            val distance = distanceBetweenPoints(
                                x1 = actualTouchX,
                                y1 = actualTouchY,
                                x2 = newXAxis,
                                y2 = newYAxis
                            )
                            if (distance < 10) {
                                omrBubbles[81 + lastIndex - 1][4] =
                                    OMRPoint(newXAxis.toInt(), newYAxis.toInt())
                                digitPosition = 4
                            }
                        }
                    }
                }
            }
            // Runs for any tap once the grid is complete, even when no bubble was hit, and passes
            // the live answers list itself.
            onAnswerSelected(answers)
        }
    }

    /**
     * Loads OpenCV, asks for camera permission, builds the page URL from the queryparams extra and
     * shows the compose content. It then seeds the shared lists and binds the camera once the
     * provider future completes.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The native OpenCV library must be loaded before the analyser creates any Mat.
        OpenCVLoader.initDebug()
        EasyPermissions.requestPermissions(this, "Need camera permission to scan OMR", CAMERA_REQUEST_CODE, Manifest.permission.CAMERA)
        vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        val queryparams = intent.getStringExtra("queryparams")
        // Expects the queryparams extra to hold OMRDetails as JSON.
        val omrDetails = Gson().fromJson(queryparams, OMRDetails::class.java)
        // A null or empty hostName falls back to the built-in host.
        val hostname = if(omrDetails.hostName?.isNotEmpty() == true ){ omrDetails.hostName } else "admin.scanner-portal.example"
        val targetUrl = "https://${hostname}/OMRScannerApp?testName=${omrDetails.testName}&branch=${omrDetails.branch}&course_type=${omrDetails.course_type}&paper=${omrDetails.paper}"
        // One holder is passed to both the compose content and FrameResultHandler, so a
        // WebAppInterface stored in its element by either one is visible to the other.
        val webInterface = Ref.ObjectRef<WebAppInterface>()
        setContentView(R.layout.activity_camera)
        findViewById<ComposeView>(R.id.compose_view).setContent {
            CameraContentJeeMains2023(targetUrl, this, webInterface)()
        }

        // Seeds 201 answer entries (index 0 for the roll number, 1..200 for questions) and 201
        // five-slot marker lists. The analyser and tap handler index these with fixed offsets, so
        // they must exist before the camera is bound.
        for(i in 0..200){
            answers.add(arrayListOf())
            omrBubbles.add(arrayListOf(OMRPoint(0,0), OMRPoint(0,0), OMRPoint(0,0), OMRPoint(0,0), OMRPoint(0,0)))
        }
        // answers[0] gets seven zero digits, and the roll markers get seven (0, 0) slots.
        for(i in 0..6){
            answers[0].add(0)
            omrRollNumberBubbles.add(OMRPoint(0 , 0))
        }

        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        // The listener runs on the main thread. An ExecutionException or InterruptedException from
        // the provider future is only printed, which leaves the camera unbound.
        cameraProviderFuture.addListener(
            Runnable {
                try {
                    val cameraProvider = cameraProviderFuture.get()
                    // The same list objects and freezeCamera go to the analyser, which is why
                    // startOMRScan later mutates them instead of replacing them.
                    bindImageAnalysis(cameraProvider, answers, omrBubbles, omrRollNumberBubbles,  cameraBitmap , freezeCamera , onAnswersDetected = FrameResultHandler(this@CameraActivityJeeMains2023, webInterface))
                } catch (e: ExecutionException) {
                    e.printStackTrace()
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
            }, ContextCompat.getMainExecutor(this@CameraActivityJeeMains2023)
        )

    }

    private fun bindImageAnalysis(cameraProvider: ProcessCameraProvider, answers : MutableList<ArrayList<Int>> , omrBubbles: List<ArrayList<OMRPoint>> ,  rollNumberBubbles: MutableList<OMRPoint>, bitmap: MutableState<Bitmap> , freezeCamera: MutableBoolean ,  onAnswersDetected: (answers: List<ArrayList<Int>>, bubbles: List<ArrayList<OMRPoint>>, rollNumberBubbles: List<OMRPoint>, mat: Mat) -> Unit) {
        // CameraX treats 720×960 as a target and may pick the nearest supported size.
        // KEEP_ONLY_LATEST drops frames that arrive while one is being analysed and keeps just the
        // newest.
        val imageAnalysis: ImageAnalysis = ImageAnalysis.Builder()
            .setTargetResolution(Size(720, 960))
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()
        // analyserExecutor has one thread, so analyze calls never overlap.
        imageAnalysis.setAnalyzer(
            analyserExecutor,
            ImageAnalyser(answers, omrBubbles, rollNumberBubbles,  bitmap, firstVerticalPoints , secondVerticalPoints, thirdVerticalPoints, fourthVerticalPoints, fifthVerticalPoints,  freezeCamera, firebaseAnalytics, onAnswersDetected)
        )
        val cameraSelector = CameraSelector.Builder()
            .requireLensFacing(CameraSelector.LENS_FACING_BACK).build()
        val preview = Preview.Builder().build()
        // Binding to this activity starts and stops the camera with its lifecycle.
        cameraProvider.bindToLifecycle(this, cameraSelector, imageAnalysis, preview)
    }

    // Squared distance between (x1, y1) and (x2, y2)
    private fun distanceBetweenPoints(x1: Double, x2: Double, y1: Double, y2: Double): Double {
        // Callers pass named arguments because the parameter order is x1, x2, y1, y2.
        val dx = x1 - x2
        val dy = y1 - y2
        return dx * dx + dy * dy
    }

    /**
     * Receives references to the activity's lists and state, so everything it writes is what
     * markSelectedOption and the result callback read. Because it is a nested class, the helper
     * names inside it, such as convertSrcMatToBitMap, resolve to its own members.
     */
    private class ImageAnalyser(
        val answers : MutableList<ArrayList<Int>>,
        val omrBubbles: List<ArrayList<OMRPoint>>,
        val rollNumberBubbles: MutableList<OMRPoint>,
        val cameraBitmap : MutableState<Bitmap>,
        val firstVerticalPoints : MutableList<OMRPoint>,
        val secondVerticalPoints : MutableList<OMRPoint>,
        val thirdVerticalPoints : MutableList<OMRPoint>,
        val fourthVerticalPoints : MutableList<OMRPoint>,
        val fifthVerticalPoints : MutableList<OMRPoint>,
        var freezeCamera : MutableBoolean,
        var firebaseAnalytics: FirebaseAnalytics,
        val onAnswersDetected: (answers: List<ArrayList<Int>>, bubbles: List<ArrayList<OMRPoint>>, rollNumberBubbles: List<OMRPoint>, mat: Mat) -> Unit
        ) : ImageAnalysis.Analyzer {

          /**
           * Processes one frame in stages: square crop and rotation, binarisation, corner
           * candidates, then the first and fifth columns. The second, third and fourth columns are
           * each searched only if the earlier ones were found, and a full grid leads to bubble
           * sampling, freezing and the result callback.
           */
          override fun analyze(image: ImageProxy) {
              // While frozen, each frame is closed at once; CameraX delivers no further frame
              // until the current ImageProxy is closed.
              if(freezeCamera.value) { image.close(); return }
              val img = image.image

              img?.let {
                  val frameBitmap = toBitmap(it); val mat = Mat()
                  // The frame is cropped to its centred square, and the square is rotated 90°
                  // clockwise into mat. For example, a 960×720 frame gives an x offset of (960 -
                  // 720)/2 = 120 and a 720×720 square, so the rotation keeps the size.
                  val croppedBitmap = if (frameBitmap.width > frameBitmap.height) {
                      Bitmap.createBitmap(
                          frameBitmap,
                          (frameBitmap.width - frameBitmap.height) / 2,
                          0,
                          frameBitmap.height,
                          frameBitmap.height
                      ).also { output ->
                          Utils.bitmapToMat(output.copy(Bitmap.Config.ARGB_8888, true), mat)
                          Core.rotate(mat, mat, Core.ROTATE_90_CLOCKWISE)
                      }
                  } else {
                      Bitmap.createBitmap(
                          frameBitmap,
                          0,
                          (frameBitmap.height - frameBitmap.width) / 2,
                          frameBitmap.width,
                          frameBitmap.width
                      ).also { output ->
                          Utils.bitmapToMat(output.copy(Bitmap.Config.ARGB_8888, true), mat)
                          Core.rotate(mat, mat, Core.ROTATE_90_CLOCKWISE)
                      }
                  }
                  // Corner search squares are a quarter of the side, so a 720 square gives
                  // 180-pixel squares at each corner.
                  val roiSize = (croppedBitmap.width / 4.0)
                  val overlay = Mat(mat.rows(), mat.cols(), mat.type())
                  // overlay is a grey copy for detection; the colour mat keeps receiving the green
                  // circles for display.
                  Imgproc.cvtColor(mat, overlay, Imgproc.COLOR_BGR2GRAY)

                  // Inverse binary: pixels at or below 120 become 255, so dark marks turn into
                  // white blobs that findContours traces.
                  Imgproc.threshold(overlay, overlay, 120.0, 255.0, Imgproc.THRESH_BINARY_INV)
                  // Opening with a full 3×3 kernel removes specks smaller than the kernel; the
                  // closing that follows fills small gaps inside marks.
                  Imgproc.morphologyEx(
                      overlay,
                      overlay,
                      Imgproc.MORPH_OPEN,
                      Mat(org.opencv.core.Size(3.0, 3.0), CvType.CV_8UC1, Scalar(255.0))
                  )
                  Imgproc.morphologyEx(
                      overlay,
                      overlay,
                      Imgproc.MORPH_CLOSE,
                      Mat(org.opencv.core.Size(3.0, 3.0), CvType.CV_8UC1, Scalar(255.0))
                  )

                  // Each corner finder returns the centres of every small blob in its square as
                  // candidates; the column search decides which pair is real.
                  val topLeftPoints = findTopLeftPoints(overlay, roiSize.toInt())
                  val topRightPoints =
                      findTopRightPoints(overlay, croppedBitmap.width, roiSize.toInt())
                  val bottomLeftPoints = findBottomLeftPoints(
                      overlay,
                      croppedBitmap.height,
                      width = roiSize.toInt()
                  )
                  val bottomRightPoints = findBottomRightPoints(
                      overlay,
                      croppedBitmap.width,
                      croppedBitmap.height,
                      width = roiSize.toInt()
                  )

                  // Every top-left candidate is paired with every bottom-left candidate, and a
                  // pair adds points only when the box between them holds exactly 36 small
                  // contours on a line. If two pairs pass, the list reaches 72 and the size check
                  // below fails, so only a single matching pair leads on.
                  firstVerticalPoints.clear()

                  topLeftPoints.forEach { topPoint ->
                      bottomLeftPoints.forEach { bottomPoint ->
                          val middlePoints = findVerticalMiddlePoints(
                              topPoint,
                              bottomPoint,
                              overlay
                          )
                          // An empty result from findVerticalMiddlePoints passes both checks,
                          // since their loop ranges are empty, and adds nothing.
                          if(arePointsInStraightLine(middlePoints) && arePointsEquiDistant(middlePoints)){
                              middlePoints.forEach {
                                  Imgproc.circle(mat, Point(it.x.toDouble(), it.y.toDouble()), 4, Scalar(0.0, 255.0, 0.0), 2)
                              }
                              firstVerticalPoints.addAll(middlePoints)
                          }
                      }
                  }

                  // Same pairing for the right edge, between the top-right and bottom-right
                  // candidates.
                  fifthVerticalPoints.clear()
                  topRightPoints.forEach { topPoint ->
                      bottomRightPoints.forEach { bottomPoint ->
                          val middlePoints = findVerticalMiddlePoints(
                              topPoint,
                              bottomPoint,
                              overlay
                          )
                          if(arePointsInStraightLine(middlePoints) && arePointsEquiDistant(middlePoints)){
                              middlePoints.forEach {
                                  Imgproc.circle(mat, Point(it.x.toDouble(), it.y.toDouble()), 4, Scalar(0.0, 255.0, 0.0), 2)
                              }
                              fifthVerticalPoints.addAll(middlePoints)
                          }
                      }
                  }

                  // The middle columns are searched in strips placed between the first and fifth
                  // columns, using their top points (index 0) for the top candidates and their
                  // bottom points (index 35) for the bottom ones.
                  if(firstVerticalPoints.size == 36 && fifthVerticalPoints.size == 36){
                      val secondVerticalTopPoints = findSecondVerticalTopBottomPoints(overlay, topLeft = firstVerticalPoints[0], topRight = fifthVerticalPoints[0])
                      val secondVerticalBottomPoints = findSecondVerticalTopBottomPoints(overlay, topLeft = firstVerticalPoints[35], topRight = fifthVerticalPoints[35])
                      secondVerticalPoints.clear()

                      secondVerticalTopPoints.forEach { topPoint ->
                          secondVerticalBottomPoints.forEach { bottomPoint ->
                              val middlePoints = findVerticalMiddlePoints(
                                  topPoint,
                                  bottomPoint,
                                  overlay
                              )
                              if(arePointsInStraightLine(middlePoints) && arePointsEquiDistant(middlePoints)){
                                  middlePoints.forEach {
                                      Imgproc.circle(mat, Point(it.x.toDouble(), it.y.toDouble()), 4, Scalar(0.0, 255.0, 0.0), 2)
                                  }
                                  secondVerticalPoints.addAll(middlePoints)
                              }
                          }
                      }

                      // The third column is searched only when the second was found exactly once
                      // in this frame.
                      if(secondVerticalPoints.size == 36) {
                          val thirdVerticalTopPoints = findThirdVerticalTopBottomPoints(
                              overlay,
                              topLeft = firstVerticalPoints[0],
                              topRight = fifthVerticalPoints[0]
                          )
                          val thirdVerticalBottomPoints = findThirdVerticalTopBottomPoints(
                              overlay,
                              topLeft = firstVerticalPoints[35],
                              topRight = fifthVerticalPoints[35]
                          )
                          thirdVerticalPoints.clear()

                          thirdVerticalTopPoints.forEach { topPoint ->
                              thirdVerticalBottomPoints.forEach { bottomPoint ->
                                  val middlePoints = findVerticalMiddlePoints(
                                      topPoint,
                                      bottomPoint,
                                      overlay
                                  )
                                  if(arePointsInStraightLine(middlePoints) && arePointsEquiDistant(middlePoints)){
                                      middlePoints.forEach {
                                          Imgproc.circle(mat, Point(it.x.toDouble(), it.y.toDouble()), 4, Scalar(0.0, 255.0, 0.0), 2)
                                      }
                                      thirdVerticalPoints.addAll(middlePoints)
                                  }
                              }
                          }
                          // The same gate applies to the fourth column.
                          if(thirdVerticalPoints.size == 36) {
                              val fourthVerticalTopPoints = findFourthVerticalTopBottomPoints(
                                  overlay,
                                  topLeft = firstVerticalPoints[0],
                                  topRight = fifthVerticalPoints[0]
                              )
                              val fourthVerticalBottomPoints = findFourthVerticalTopBottomPoints(
                                  overlay,
                                  topLeft = firstVerticalPoints[35],
                                  topRight = fifthVerticalPoints[35]
                              )
                              fourthVerticalPoints.clear()

                              fourthVerticalTopPoints.forEach { topPoint ->
                                  fourthVerticalBottomPoints.forEach { bottomPoint ->
                                      val middlePoints = findVerticalMiddlePoints(
                                          topPoint,
                                          bottomPoint,
                                          overlay
                                      )
                                      if(arePointsInStraightLine(middlePoints) && arePointsEquiDistant(middlePoints)){
                                          middlePoints.forEach {
                                              Imgproc.circle(mat, Point(it.x.toDouble(), it.y.toDouble()), 4, Scalar(0.0, 255.0, 0.0), 2)
                                          }
                                          fourthVerticalPoints.addAll(middlePoints)
                                      }
                                  }
                              }

                              // All five columns were found. Sampling reads bubbles between
                              // neighbouring columns with the same row and position fractions
                              // markSelectedOption uses, then freezes scanning.
                              if(fourthVerticalPoints.size == 36){
                                  // roll no analysis
                                  var localIndex = -1
                                  var localIndex2 = 0
                                  val rollNo = ArrayList<Int>(7).apply {
                                      repeat(7){ add(0) }
                                  }
                                  firstVerticalPoints.forEachIndexed { idx, point ->
                                      if(idx <= 5){
                                          for(i in 0..1){
                                              if(idx == 0 && i == 0) continue
                                              if(idx == 5 && i == 1) continue
                                              localIndex++
                                              val startPointXAxis = point.x + .5*(firstVerticalPoints[idx+1].x - firstVerticalPoints[idx].x)*i
                                              val startPointYAxis = point.y + .5*(firstVerticalPoints[idx+1].y - firstVerticalPoints[idx].y)*i
                                              val endPointXAxis = secondVerticalPoints[idx].x + .5*(secondVerticalPoints[idx+1].x - secondVerticalPoints[idx].x)*i
                                              val endPointYAxis = secondVerticalPoints[idx].y + .5*(secondVerticalPoints[idx+1].y - secondVerticalPoints[idx].y)*i

                                              // Contours are gathered per row by
                                              // filterContoursWithinBorders, which keeps those
                                              // near the row between its two ends.
                                              val contoursWithinReqRegion = filterContoursWithinBorders(
                                                  overlay,
                                                  start_border_x = startPointXAxis,
                                                  start_border_y = startPointYAxis,
                                                  end_border_x = endPointXAxis,
                                                  end_border_y = endPointYAxis,
                                              )
                                              repeat(7){ nestedIdx ->
                                                  val newXAxis = startPointXAxis + (((42*nestedIdx + 175)/500.0)*(endPointXAxis - startPointXAxis))
                                                  val newYAxis = startPointYAxis + (((42*nestedIdx + 175)/500.0)*(endPointYAxis - startPointYAxis))
                                                  // A position counts as marked when it falls inside
                                                  // the convex hull of any kept contour. Rows run from
                                                  // digit 0 to 9, so if a column has several marks the
                                                  // highest digit wins.
                                                  if(markPoint(newXAxis, newYAxis, contoursWithinReqRegion)) {
                                                      rollNumberBubbles[nestedIdx] = OMRPoint(newXAxis.toInt(), newYAxis.toInt())
                                                      rollNo[nestedIdx] = localIndex
                                                  }
                                              }
                                              // Stores the same rollNo list on every row, so
                                              // answers[0] ends up with this frame's digits, and
                                              // unmarked columns stay 0.
                                              answers[0] = rollNo
                                          }
                                      }
                                      else{
                                          // Same row skips and numbering as markSelectedOption,
                                          // covering questions 1..20, 31..50 and 61..80.
                                          for(i in 0..1){
                                              if(idx in 0..7
                                                  || (idx in 13..17)
                                                  || (idx == 18 && i == 0)
                                                  || (idx in 24..28)
                                                  || (idx == 23 && i == 1)
                                                  || idx >= 34
                                              ) continue
                                              if(idx == firstVerticalPoints.size - 1) continue
                                              if(localIndex2 == 10) localIndex2 += 20
                                              if(localIndex2 == 40) localIndex2 += 20
                                              localIndex2++
                                              val startPointXAxis = point.x + .5*(firstVerticalPoints[idx+1].x - firstVerticalPoints[idx].x)*i
                                              val startPointYAxis = point.y + .5*(firstVerticalPoints[idx+1].y - firstVerticalPoints[idx].y)*i
                                              val endPointXAxis = secondVerticalPoints[idx].x + .5*(secondVerticalPoints[idx+1].x - secondVerticalPoints[idx].x)*i
                                              val endPointYAxis = secondVerticalPoints[idx].y + .5*(secondVerticalPoints[idx+1].y - secondVerticalPoints[idx].y)*i

                                              val contoursWithinReqRegion = filterContoursWithinBorders(
                                                  overlay,
                                                  start_border_x = startPointXAxis,
                                                  start_border_y = startPointYAxis,
                                                  end_border_x = endPointXAxis,
                                                  end_border_y = endPointYAxis,
                                              )
                                              repeat(9){ nestedIdx ->
                                                  if(nestedIdx <= 3){
                                                      val newXAxis = startPointXAxis + (((45*nestedIdx + 95)/540.0)*(endPointXAxis - startPointXAxis))
                                                      val newYAxis = startPointYAxis + (((45*nestedIdx + 95)/540.0)*(endPointYAxis - startPointYAxis))
                                                      // A marked option replaces any stored one without
                                                      // toggling. Options are checked 0 to 3, so with
                                                      // several marks the highest wins.
                                                      if(markPoint(newXAxis, newYAxis, contoursWithinReqRegion)) {
                                                          omrBubbles[localIndex2 - 1][0] = OMRPoint(newXAxis.toInt(), newYAxis.toInt())
                                                          if(answers[localIndex2].size == 0){
                                                              answers[localIndex2].add(nestedIdx)
                                                          }
                                                          else answers[localIndex2][0] = nestedIdx
                                                      }
                                                  }
                                                  else if(nestedIdx > 4){
                                                      val newXAxis = startPointXAxis + (((45*nestedIdx + 95)/540.0)*(endPointXAxis - startPointXAxis))
                                                      val newYAxis = startPointYAxis + (((45*nestedIdx + 95)/540.0)*(endPointYAxis - startPointYAxis))
                                                      if(markPoint(newXAxis, newYAxis, contoursWithinReqRegion)) {
                                                          omrBubbles[localIndex2+10-1][0] = OMRPoint(newXAxis.toInt(), newYAxis.toInt())
                                                          if(answers[localIndex2+10].size == 0){
                                                              answers[localIndex2+10].add(nestedIdx-5)
                                                          }
                                                          else answers[localIndex2+10][0] = nestedIdx-5
                                                      }
                                                  }
                                              }
                                          }
                                      }
                                  }
                                  // Numeric blocks between the second and third columns. reqIndex
                                  // sums digit × place value over every marked bubble in the block
                                  // and stays -1 when nothing is marked.
                                  localIndex = -1; localIndex2 = 0
                                  var reqIndex = -1
                                  secondVerticalPoints.forEachIndexed { idx, point ->
                                      for(i in 0..1){
                                          localIndex++
                                          if(localIndex == 7){
                                              // At block end a found value replaces answers[21 +
                                              // localIndex2]; when nothing was found, the stored
                                              // answer is left as it was.
                                              if(answers[21+localIndex2].size == 0){
                                                  if(reqIndex != -1) answers[21+localIndex2].add(reqIndex)
                                              }
                                              else {
                                                  if(reqIndex != -1) answers[21+localIndex2][0] = reqIndex
                                              }
                                              localIndex2++
                                              reqIndex = -1
                                              localIndex = 0
                                              continue

                                          }
                                          if(localIndex == 0 || localIndex == 1) continue
                                          if(idx == secondVerticalPoints.size - 1) continue
                                          val startPointXAxis = point.x + .5*(secondVerticalPoints[idx+1].x - secondVerticalPoints[idx].x)*i
                                          val startPointYAxis = point.y + .5*(secondVerticalPoints[idx+1].y - secondVerticalPoints[idx].y)*i
                                          val endPointXAxis = thirdVerticalPoints[idx].x + .5*(thirdVerticalPoints[idx+1].x - thirdVerticalPoints[idx].x)*i
                                          val endPointYAxis = thirdVerticalPoints[idx].y + .5*(thirdVerticalPoints[idx+1].y - thirdVerticalPoints[idx].y)*i
                                          val contoursWithinReqRegion = filterContoursWithinBorders(
                                              overlay,
                                              start_border_x = startPointXAxis,
                                              start_border_y = startPointYAxis,
                                              end_border_x = endPointXAxis,
                                              end_border_y = endPointYAxis,
                                          )
                                          repeat(4){ nestedIdx ->
                                              val (newXAxis , newYAxis) = when(nestedIdx){
                                                  0 -> Pair(startPointXAxis + ((53/300.0)*(endPointXAxis - startPointXAxis)) , startPointYAxis + ((53/300.0)*(endPointYAxis - startPointYAxis)))
                                                  1 -> Pair(startPointXAxis + ((((45*nestedIdx + 45)/300.0))*(endPointXAxis - startPointXAxis)) , startPointYAxis + ((((45*nestedIdx + 45)/300.0))*(endPointYAxis - startPointYAxis)))
                                                  2 -> Pair(startPointXAxis + ((((45*nestedIdx + 37)/300.0))*(endPointXAxis - startPointXAxis)) , startPointYAxis + ((((45*nestedIdx + 37)/300.0))*(endPointYAxis - startPointYAxis)))
                                                  else -> Pair(startPointXAxis + ((((45*nestedIdx + 25)/300.0))*(endPointXAxis - startPointXAxis)) , startPointYAxis + ((((45*nestedIdx + 25)/300.0))*(endPointYAxis - startPointYAxis)))
                                              }
                                              val (newXAxis2 , newYAxis2) = when(nestedIdx) {
                                                  0 -> Pair(startPointXAxis + ((70 / 300.0) * (endPointXAxis - startPointXAxis)), startPointYAxis + ((70 / 300.0) * (endPointYAxis - startPointYAxis)))
                                                  1 -> Pair(startPointXAxis + ((((45 * nestedIdx + 65) / 300.0)) * (endPointXAxis - startPointXAxis)), startPointYAxis + ((((45 * nestedIdx + 65) / 300.0)) * (endPointYAxis - startPointYAxis)))
                                                  2 -> Pair(startPointXAxis + ((((45 * nestedIdx + 55) / 300.0)) * (endPointXAxis - startPointXAxis)), startPointYAxis + ((((45 * nestedIdx + 55) / 300.0)) * (endPointYAxis - startPointYAxis)))
                                                  else -> Pair(startPointXAxis + ((((45 * nestedIdx + 44) / 300.0)) * (endPointXAxis - startPointXAxis)), startPointYAxis + ((((45 * nestedIdx + 44) / 300.0)) * (endPointYAxis - startPointYAxis)))
                                              }
                                              // For example, marking digit 1 in place 0 (index 3,
                                              // first point set, 3 - 2 = 1) and digit 5 in place 3
                                              // (index 2, second set, 2 + 3 = 5) gives 1000 + 5 =
                                              // 1005.
                                              if(markPoint(newXAxis, newYAxis, contoursWithinReqRegion, mat)) {
                                                  omrBubbles[21+localIndex2-1][nestedIdx] = OMRPoint(newXAxis.toInt(), newYAxis.toInt())
                                                  if(reqIndex == -1) reqIndex = 0
                                                  reqIndex += (10.0.pow((3 - nestedIdx).toDouble()).toInt() * (localIndex-2))
                                              }

                                              if(markPoint(newXAxis2, newYAxis2, contoursWithinReqRegion, mat)) {
                                                  omrBubbles[21+localIndex2-1][nestedIdx] = OMRPoint(newXAxis2.toInt(), newYAxis2.toInt())
                                                  if(reqIndex == -1) reqIndex = 0
                                                  reqIndex += (10.0.pow((3 - nestedIdx).toDouble()).toInt() * (localIndex+3))
                                              }

                                          }
                                          // The sign check comes after the last row's digits, so
                                          // every digit in the block is already summed when a
                                          // marked sign bubble negates it; with no digit marked,
                                          // the sign is ignored.
                                          if(localIndex == 6){
                                              val newXAxis = startPointXAxis + ((((56)/84.0)) * (endPointXAxis - startPointXAxis))
                                              val newYAxis = startPointYAxis + ((((56)/84.0)) * (endPointYAxis - startPointYAxis))
                                              if(markPoint(newXAxis, newYAxis, contoursWithinReqRegion, mat)) {
                                                  omrBubbles[21+localIndex2-1][4] = OMRPoint(newXAxis.toInt(), newYAxis.toInt())
                                                  if(reqIndex != -1) reqIndex *= -1
                                              }
                                          }
                                      }
                                  }
                                  // Same block reading between the third and fourth columns, into
                                  // answers 51..60.
                                  localIndex = -1; localIndex2 = 0
                                  reqIndex = -1
                                  thirdVerticalPoints.forEachIndexed { idx, point ->
                                      for(i in 0..1){
                                          localIndex++
                                          if(localIndex == 7){
                                              if(answers[51+localIndex2].size == 0){
                                                  if(reqIndex != -1) answers[51+localIndex2].add(reqIndex)
                                              }
                                              else {
                                                  if(reqIndex != -1) answers[51+localIndex2][0] = reqIndex
                                              }
                                              localIndex2++
                                              reqIndex = -1
                                              localIndex = 0
                                              continue

                                          }
                                          if(localIndex == 0 || localIndex == 1) continue
                                          if(idx == secondVerticalPoints.size - 1) continue
                                          val startPointXAxis = point.x + .5*(thirdVerticalPoints[idx+1].x - thirdVerticalPoints[idx].x)*i
                                          val startPointYAxis = point.y + .5*(thirdVerticalPoints[idx+1].y - thirdVerticalPoints[idx].y)*i
                                          val endPointXAxis = fourthVerticalPoints[idx].x + .5*(fourthVerticalPoints[idx+1].x - fourthVerticalPoints[idx].x)*i
                                          val endPointYAxis = fourthVerticalPoints[idx].y + .5*(fourthVerticalPoints[idx+1].y - fourthVerticalPoints[idx].y)*i
                                          val contoursWithinReqRegion = filterContoursWithinBorders(
                                              overlay,
                                              start_border_x = startPointXAxis,
                                              start_border_y = startPointYAxis,
                                              end_border_x = endPointXAxis,
                                              end_border_y = endPointYAxis,
                                          )
                                          repeat(4){ nestedIdx ->
                                              val (newXAxis , newYAxis) = when(nestedIdx){
                                                  0 -> Pair(startPointXAxis + ((53/300.0)*(endPointXAxis - startPointXAxis)) , startPointYAxis + ((53/300.0)*(endPointYAxis - startPointYAxis)))
                                                  1 -> Pair(startPointXAxis + ((((45*nestedIdx + 45)/300.0))*(endPointXAxis - startPointXAxis)) , startPointYAxis + ((((45*nestedIdx + 45)/300.0))*(endPointYAxis - startPointYAxis)))
                                                  2 -> Pair(startPointXAxis + ((((45*nestedIdx + 37)/300.0))*(endPointXAxis - startPointXAxis)) , startPointYAxis + ((((45*nestedIdx + 37)/300.0))*(endPointYAxis - startPointYAxis)))
                                                  else -> Pair(startPointXAxis + ((((45*nestedIdx + 25)/300.0))*(endPointXAxis - startPointXAxis)) , startPointYAxis + ((((45*nestedIdx + 25)/300.0))*(endPointYAxis - startPointYAxis)))
                                              }
                                              val (newXAxis2 , newYAxis2) = when(nestedIdx) {
                                                  0 -> Pair(startPointXAxis + ((70 / 300.0) * (endPointXAxis - startPointXAxis)), startPointYAxis + ((70 / 300.0) * (endPointYAxis - startPointYAxis)))
                                                  1 -> Pair(startPointXAxis + ((((45 * nestedIdx + 65) / 300.0)) * (endPointXAxis - startPointXAxis)), startPointYAxis + ((((45 * nestedIdx + 65) / 300.0)) * (endPointYAxis - startPointYAxis)))
                                                  2 -> Pair(startPointXAxis + ((((45 * nestedIdx + 55) / 300.0)) * (endPointXAxis - startPointXAxis)), startPointYAxis + ((((45 * nestedIdx + 55) / 300.0)) * (endPointYAxis - startPointYAxis)))
                                                  else -> Pair(startPointXAxis + ((((45 * nestedIdx + 45) / 300.0)) * (endPointXAxis - startPointXAxis)), startPointYAxis + ((((45 * nestedIdx + 45) / 300.0)) * (endPointYAxis - startPointYAxis)))
                                              }
                                              if(markPoint(newXAxis, newYAxis, contoursWithinReqRegion, mat)) {
                                                  omrBubbles[51+localIndex2-1][nestedIdx] = OMRPoint(newXAxis.toInt(), newYAxis.toInt())
                                                  if(reqIndex == -1) reqIndex = 0
                                                  reqIndex += (10.0.pow((3 - nestedIdx).toDouble()).toInt() * (localIndex-2))
                                              }
                                              if(markPoint(newXAxis2, newYAxis2, contoursWithinReqRegion, mat)) {
                                                  omrBubbles[51+localIndex2-1][nestedIdx] = OMRPoint(newXAxis2.toInt(), newYAxis2.toInt())
                                                  if(reqIndex == -1) reqIndex = 0
                                                  reqIndex += (10.0.pow((3 - nestedIdx).toDouble()).toInt() * (localIndex+3))
                                              }

                                          }
                                          if(localIndex == 6){
                                              val newXAxis = startPointXAxis + ((((56)/84.0)) * (endPointXAxis - startPointXAxis))
                                              val newYAxis = startPointYAxis + ((((56)/84.0)) * (endPointYAxis - startPointYAxis))
                                              if(markPoint(newXAxis, newYAxis, contoursWithinReqRegion, mat)) {
                                                  omrBubbles[51+localIndex2-1][4] = OMRPoint(newXAxis.toInt(), newYAxis.toInt())
                                                  if(reqIndex != -1) reqIndex *= -1
                                              }
                                          }
                                      }
                                  }
                                  localIndex = -1; localIndex2 = 0
                                  reqIndex = -1
                                  thirdVerticalPoints.forEachIndexed { idx, point ->
                                      for(i in 0..1){
                                          localIndex++
                                          if(localIndex == 7){
                                              if(answers[51+localIndex2].size == 0){
                                                  if(reqIndex != -1) answers[51+localIndex2].add(reqIndex)
                                              }
                                              else {
                                                  if(reqIndex != -1) answers[51+localIndex2][0] = reqIndex
                                              }
                                              localIndex2++
                                              reqIndex = -1
                                              localIndex = 0
                                              continue

                                          }
                                          if(localIndex == 0 || localIndex == 1) continue
                                          if(idx == secondVerticalPoints.size - 1) continue
                                          val startPointXAxis = point.x + .5*(thirdVerticalPoints[idx+1].x - thirdVerticalPoints[idx].x)*i
                                          val startPointYAxis = point.y + .5*(thirdVerticalPoints[idx+1].y - thirdVerticalPoints[idx].y)*i
                                          val endPointXAxis = fourthVerticalPoints[idx].x + .5*(fourthVerticalPoints[idx+1].x - fourthVerticalPoints[idx].x)*i
                                          val endPointYAxis = fourthVerticalPoints[idx].y + .5*(fourthVerticalPoints[idx+1].y - fourthVerticalPoints[idx].y)*i
                                          val contoursWithinReqRegion = filterContoursWithinBorders(
                                              overlay,
                                              start_border_x = startPointXAxis,
                                              start_border_y = startPointYAxis,
                                              end_border_x = endPointXAxis,
                                              end_border_y = endPointYAxis,
                                          )
                                          repeat(4){ nestedIdx ->
                                              val (newXAxis , newYAxis) = when(nestedIdx){
                                                  0 -> Pair(startPointXAxis + ((53/300.0)*(endPointXAxis - startPointXAxis)) , startPointYAxis + ((53/300.0)*(endPointYAxis - startPointYAxis)))
                                                  1 -> Pair(startPointXAxis + ((((45*nestedIdx + 45)/300.0))*(endPointXAxis - startPointXAxis)) , startPointYAxis + ((((45*nestedIdx + 45)/300.0))*(endPointYAxis - startPointYAxis)))
                                                  2 -> Pair(startPointXAxis + ((((45*nestedIdx + 37)/300.0))*(endPointXAxis - startPointXAxis)) , startPointYAxis + ((((45*nestedIdx + 37)/300.0))*(endPointYAxis - startPointYAxis)))
                                                  else -> Pair(startPointXAxis + ((((45*nestedIdx + 25)/300.0))*(endPointXAxis - startPointXAxis)) , startPointYAxis + ((((45*nestedIdx + 25)/300.0))*(endPointYAxis - startPointYAxis)))
                                              }
                                              val (newXAxis2 , newYAxis2) = when(nestedIdx) {
                                                  0 -> Pair(startPointXAxis + ((70 / 300.0) * (endPointXAxis - startPointXAxis)), startPointYAxis + ((70 / 300.0) * (endPointYAxis - startPointYAxis)))
                                                  1 -> Pair(startPointXAxis + ((((45 * nestedIdx + 65) / 300.0)) * (endPointXAxis - startPointXAxis)), startPointYAxis + ((((45 * nestedIdx + 65) / 300.0)) * (endPointYAxis - startPointYAxis)))
                                                  2 -> Pair(startPointXAxis + ((((45 * nestedIdx + 55) / 300.0)) * (endPointXAxis - startPointXAxis)), startPointYAxis + ((((45 * nestedIdx + 55) / 300.0)) * (endPointYAxis - startPointYAxis)))
                                                  else -> Pair(startPointXAxis + ((((45 * nestedIdx + 45) / 300.0)) * (endPointXAxis - startPointXAxis)), startPointYAxis + ((((45 * nestedIdx + 45) / 300.0)) * (endPointYAxis - startPointYAxis)))
                                              }
                                              if(markPoint(newXAxis, newYAxis, contoursWithinReqRegion, mat)) {
                                                  omrBubbles[51+localIndex2-1][nestedIdx] = OMRPoint(newXAxis.toInt(), newYAxis.toInt())
                                                  if(reqIndex == -1) reqIndex = 0
                                                  reqIndex += (10.0.pow((3 - nestedIdx).toDouble()).toInt() * (localIndex-2))
                                              }
                                              if(markPoint(newXAxis2, newYAxis2, contoursWithinReqRegion, mat)) {
                                                  omrBubbles[51+localIndex2-1][nestedIdx] = OMRPoint(newXAxis2.toInt(), newYAxis2.toInt())
                                                  if(reqIndex == -1) reqIndex = 0
                                                  reqIndex += (10.0.pow((3 - nestedIdx).toDouble()).toInt() * (localIndex+3))
                                              }

                                          }
                                          if(localIndex == 6){
                                              val newXAxis = startPointXAxis + ((((56)/84.0)) * (endPointXAxis - startPointXAxis))
                                              val newYAxis = startPointYAxis + ((((56)/84.0)) * (endPointYAxis - startPointYAxis))
                                              if(markPoint(newXAxis, newYAxis, contoursWithinReqRegion, mat)) {
                                                  omrBubbles[51+localIndex2-1][4] = OMRPoint(newXAxis.toInt(), newYAxis.toInt())
                                                  if(reqIndex != -1) reqIndex *= -1
                                              }
                                          }
                                      }
                                  }
                                  // Same block reading between the fourth and fifth columns, into
                                  // answers 81..90.
                                  localIndex = -1; localIndex2 = 0
                                  reqIndex = -1
                                  fourthVerticalPoints.forEachIndexed { idx, point ->
                                      for(i in 0..1){
                                          localIndex++
                                          if(localIndex == 7){
                                              if(answers[81+localIndex2].size == 0){
                                                  if(reqIndex != -1) answers[81+localIndex2].add(reqIndex)
                                              }
                                              else {
                                                  if(reqIndex != -1) answers[81+localIndex2][0] = reqIndex
                                              }
                                              localIndex2++
                                              localIndex = 0
                                              reqIndex = -1
                                              continue

                                          }
                                          if(localIndex == 0 || localIndex == 1) continue
                                          if(idx == fourthVerticalPoints.size - 1) continue
                                          val startPointXAxis = point.x + .5*(fourthVerticalPoints[idx+1].x - fourthVerticalPoints[idx].x)*i
                                          val startPointYAxis = point.y + .5*(fourthVerticalPoints[idx+1].y - fourthVerticalPoints[idx].y)*i
                                          val endPointXAxis = fifthVerticalPoints[idx].x + .5*(fifthVerticalPoints[idx+1].x - fifthVerticalPoints[idx].x)*i
                                          val endPointYAxis = fifthVerticalPoints[idx].y + .5*(fifthVerticalPoints[idx+1].y - fifthVerticalPoints[idx].y)*i
                                          val contoursWithinReqRegion = filterContoursWithinBorders(
                                              overlay,
                                              start_border_x = startPointXAxis,
                                              start_border_y = startPointYAxis,
                                              end_border_x = endPointXAxis,
                                              end_border_y = endPointYAxis,
                                          )
                                          repeat(4){ nestedIdx ->
                                              val (newXAxis , newYAxis) = when(nestedIdx){
                                                  0 -> Pair(startPointXAxis + ((53/300.0)*(endPointXAxis - startPointXAxis)) , startPointYAxis + ((53/300.0)*(endPointYAxis - startPointYAxis)))
                                                  1 -> Pair(startPointXAxis + ((((45*nestedIdx + 45)/300.0))*(endPointXAxis - startPointXAxis)) , startPointYAxis + ((((45*nestedIdx + 45)/300.0))*(endPointYAxis - startPointYAxis)))
                                                  2 -> Pair(startPointXAxis + ((((45*nestedIdx + 37)/300.0))*(endPointXAxis - startPointXAxis)) , startPointYAxis + ((((45*nestedIdx + 37)/300.0))*(endPointYAxis - startPointYAxis)))
                                                  else -> Pair(startPointXAxis + ((((45*nestedIdx + 25)/300.0))*(endPointXAxis - startPointXAxis)) , startPointYAxis + ((((45*nestedIdx + 25)/300.0))*(endPointYAxis - startPointYAxis)))
                                              }
                                              val (newXAxis2 , newYAxis2) = when(nestedIdx) {
                                                  0 -> Pair(startPointXAxis + ((70 / 300.0) * (endPointXAxis - startPointXAxis)), startPointYAxis + ((70 / 300.0) * (endPointYAxis - startPointYAxis)))
                                                  1 -> Pair(startPointXAxis + ((((45 * nestedIdx + 65) / 300.0)) * (endPointXAxis - startPointXAxis)), startPointYAxis + ((((45 * nestedIdx + 65) / 300.0)) * (endPointYAxis - startPointYAxis)))
                                                  2 -> Pair(startPointXAxis + ((((45 * nestedIdx + 55) / 300.0)) * (endPointXAxis - startPointXAxis)), startPointYAxis + ((((45 * nestedIdx + 55) / 300.0)) * (endPointYAxis - startPointYAxis)))
                                                  else -> Pair(startPointXAxis + ((((45 * nestedIdx + 44) / 300.0)) * (endPointXAxis - startPointXAxis)), startPointYAxis + ((((45 * nestedIdx + 44) / 300.0)) * (endPointYAxis - startPointYAxis)))
                                              }
                                              if(markPoint(newXAxis, newYAxis, contoursWithinReqRegion, mat)) {
                                                  omrBubbles[81+localIndex2-1][nestedIdx] = OMRPoint(newXAxis.toInt(), newYAxis.toInt())
                                                  if(reqIndex == -1) reqIndex = 0
                                                  reqIndex += (10.0.pow((3 - nestedIdx).toDouble()).toInt() * (localIndex-2))
                                              }
                                              if(markPoint(newXAxis2, newYAxis2, contoursWithinReqRegion, mat)) {
                                                  omrBubbles[81+localIndex2-1][nestedIdx] = OMRPoint(newXAxis2.toInt(), newYAxis2.toInt())
                                                  if(reqIndex == -1) reqIndex = 0
                                                  reqIndex += (10.0.pow((3 - nestedIdx).toDouble()).toInt() * (localIndex+3))
                                              }

                                          }
                                          if(localIndex == 6){
                                              val newXAxis = startPointXAxis + ((((56)/84.0)) * (endPointXAxis - startPointXAxis))
                                              val newYAxis = startPointYAxis + ((((56)/84.0)) * (endPointYAxis - startPointYAxis))
                                              if(markPoint(newXAxis, newYAxis, contoursWithinReqRegion, mat)) {
                                                  omrBubbles[81+localIndex2-1][4] = OMRPoint(newXAxis.toInt(), newYAxis.toInt())
                                                  if(reqIndex != -1) reqIndex *= -1
                                              }
                                          }
                                      }
                                  }
                                  // Set on this thread before the display post below, so that post
                                  // sees the flag and skips this frame; the annotated mat goes to
                                  // onAnswersDetected instead.
                                  freezeCamera.value = true
                                  ThreadUtils.runOnUiThread{
                                      // Logged on the UI thread with omr_type Mains2023 just
                                      // before the callback.
                                      firebaseAnalytics.logEvent("omr_detected", Bundle().apply {
                                          putString("omr_type", "Mains2023")
                                      })
                                      // Receives the live shared lists, not copies.
                                      onAnswersDetected(answers, omrBubbles, rollNumberBubbles, mat)
                                  }
                              }
                          }
                      }
                  }
                  // Closing releases the frame to CameraX so the next one can arrive; mat was
                  // built from a bitmap copy and does not depend on the ImageProxy.
                  image.close()
                  ThreadUtils.runOnUiThread{
                      // Only unfrozen frames update cameraBitmap, so once a sheet is read the
                      // analyser stops changing the displayed frame.
                      if(!freezeCamera.value){
                          val bitmap = convertSrcMatToBitMap(mat)
                          if(bitmap != null) cameraBitmap.value = bitmap
                      }
                  }
              }
          }

          /**
           * Finds contours across the whole binarised frame and keeps those whose centre lies
           * within 20 px of the row's x span and whose vertical extent stays within 40 px of the
           * row's ends, with area from 10 up to under 800. The x test assumes start_border_x is
           * the left end.
           */
          private fun filterContoursWithinBorders(mat: Mat, start_border_x : Double, start_border_y: Double, end_border_x: Double, end_border_y: Double): Map<Int, MatOfPoint> {
              val ls = arrayListOf<MatOfPoint>()
              Imgproc.findContours(mat, ls, Mat(), Imgproc.RETR_TREE, Imgproc.CHAIN_APPROX_SIMPLE)
              val contours = mutableMapOf<Int, MatOfPoint>()
              val selectedContours = mutableListOf<MatOfPoint>()
              ls.forEach { contour ->
                  // Centre of the contour
                  val m = Imgproc.moments(contour)
                  // A contour with m00 = 0 gives a NaN or infinite centre, which fails the x test,
                  // so such a contour is dropped.
                  val cX = m.m10 / m.m00
                  val cY = m.m01 / m.m00

                  val height = Imgproc.boundingRect(contour).height
                  val withinXAxisBonds =  cX <= end_border_x + 20 && start_border_x - 20 <= cX
                  // height / 2 is integer division. For example, row ends at y 300 and 310 accept
                  // a 20-high contour centred at 330, since 330 + 10 < 350 and 330 - 10 > 260.
                  val withinAdjustedStartYAxis = cY + (height/2) < max(start_border_y, end_border_y) + 40
                  val withinAdjustedEndYAxis = cY - (height/2) > min(start_border_y, end_border_y) - 40

                  if(withinXAxisBonds && withinAdjustedStartYAxis && withinAdjustedEndYAxis){
                      selectedContours.add(contour)
                  }
              }
              selectedContours.forEachIndexed { idx, contour ->
                  val contArea = Imgproc.contourArea(contour)
                  // Keys are positions in selectedContours, so the returned map can have gaps;
                  // markPoint only iterates its keys.
                  if(contArea < 800 && contArea >= 10){
                      contours[idx] = selectedContours[idx]
                  }
              }
              return contours
          }

        /**
         * True when every interior point lies within 4 px of the line through the first and last
         * points. With fewer than three points the loop range is empty and the result is true.
         * Callers pass y-sorted points, so the ends are the column's top and bottom.
         */
        fun arePointsInStraightLine(points: List<OMRPoint>): Boolean {
            for (i in 1..points.size - 2) {
                if (distanceFromPointToLine(points[i], points[0], points[points.size - 1]) > 4.0) {
                    return false // Points are not in a straight line
                }
            }
            return true // Points are in a straight line
        }

        /**
         * Returns false as soon as a consecutive pair is closer than a squared distance of 50,
         * about 7.07 px; an empty or single-point list returns true.
         */
        fun arePointsEquiDistant(points: List<OMRPoint>): Boolean {
            val expectedDistance = 50
            for (i in 1..points.size - 1) {
                if (distanceBetweenPoints(points[i], points[i-1]) < expectedDistance) {
                    return false // Consecutive points are too close
                }
            }
            return true
        }

        // Squared distance between two points
        private fun distanceBetweenPoints(point1: OMRPoint, point2: OMRPoint): Int {
            return ((point1.x - point2.x) * (point1.x - point2.x) + (point1.y - point2.y) * (point1.y - point2.y))
        }
        /**
         * Perpendicular distance: the cross product of the line vector and the offset to the
         * point, divided by the line length. For example, line (0,0)-(0,10) and point (3,5) give
         * 30 / 10 = 3. When the ends coincide, only the x difference is returned.
         */
        private fun distanceFromPointToLine(point: OMRPoint, lineStart: OMRPoint, lineEnd: OMRPoint): Double {
            val numerator = (lineEnd.x - lineStart.x) * (lineStart.y - point.y) - (lineStart.x - point.x) * (lineEnd.y - lineStart.y)
            val denominator = sqrt(((lineEnd.x - lineStart.x) * (lineEnd.x - lineStart.x) + (lineEnd.y - lineStart.y) * (lineEnd.y - lineStart.y)).toDouble())

            if (denominator == 0.0) {
                return abs((point.x - lineStart.x).toDouble()) // Points are the same
            }

            return abs(numerator.toDouble()) / denominator
        }

        /**
         * Searches a narrow strip a quarter of the way from the first to the fifth column. For
         * example, x running 20 to 700 gives a quarter of 170 and a width of 34, so the strip
         * starts at 20 + 170 + 6 = 196 and is 40 wide. The strip must lie inside the image,
         * because Mat.submat rejects a rectangle outside it.
         */
        fun findSecondVerticalTopBottomPoints(gray: Mat, topLeft: OMRPoint, topRight: OMRPoint): List<OMRPoint>{
            val xAxisIndices = (abs(topRight.x - topLeft.x)/4)
            val width = xAxisIndices/5
            val startX = topLeft.x + xAxisIndices + width/5
            val startY = max(0, min(topLeft.y, topRight.y) - 5)
            // The strip height covers both points' y plus 5 px above and below.
            val croppedMat = gray.submat(Rect(startX, startY, width + width/5, abs(topRight.y - topLeft.y) + 10))
            val contours = arrayListOf<MatOfPoint>()
            Imgproc.findContours(croppedMat, contours, Mat(), Imgproc.RETR_TREE, Imgproc.CHAIN_APPROX_SIMPLE)
            val selectedContours = mutableMapOf<Int, MatOfPoint>()
            val centerPoints = mutableListOf<OMRPoint>()
            contours.forEachIndexed { idx, contour ->
                val contArea = Imgproc.contourArea(contour)
                // Contours under area 800 become candidates, and their centres are shifted by the
                // strip origin back to whole-frame coordinates.
                if(contArea < 800){
                    selectedContours[idx] = contour
                }
            }
            selectedContours.values.forEach { contour ->
                val m = Imgproc.moments(contour)
                val cX = (m.m10 / m.m00).toInt() + startX
                val cY = (m.m01 / m.m00).toInt() + startY
                centerPoints.add(OMRPoint(cX , cY))
            }
            return centerPoints
        }

        /**
         * The strip sits near halfway. With x from 20 to 700, the half is 340 and the width 34, so
         * the strip starts at 20 + 340 - 6 = 354 and is 40 wide.
         */
        fun findThirdVerticalTopBottomPoints(gray: Mat, topLeft: OMRPoint, topRight: OMRPoint): List<OMRPoint>{
            val xAxisIndices = (abs(topRight.x - topLeft.x)/2)
            val width = xAxisIndices/10
            val startX = topLeft.x + xAxisIndices - width/5
            val startY = max(0, min(topLeft.y, topRight.y) - 5)
            val croppedMat = gray.submat(Rect(startX, startY, width + width/5, abs(topRight.y - topLeft.y) + 10))
            val contours = arrayListOf<MatOfPoint>()
            Imgproc.findContours(croppedMat, contours, Mat(), Imgproc.RETR_TREE, Imgproc.CHAIN_APPROX_SIMPLE)
            val selectedContours = mutableMapOf<Int, MatOfPoint>()
            val centerPoints = mutableListOf<OMRPoint>()
            contours.forEachIndexed { idx, contour ->
                val contArea = Imgproc.contourArea(contour)
                if(contArea < 800){
                    selectedContours[idx] = contour
                }
            }
            selectedContours.values.forEach { contour ->
                val m = Imgproc.moments(contour)
                val cX = (m.m10/m.m00).toInt() + startX
                val cY = (m.m01/m.m00).toInt() + startY
                centerPoints.add(OMRPoint(cX , cY))
            }
            return centerPoints
        }

        /**
         * The strip sits three quarters across. With x from 20 to 700 it starts at 20 + 340 + 170
         * = 530 and is 40 wide.
         */
        fun findFourthVerticalTopBottomPoints(gray: Mat, topLeft: OMRPoint, topRight: OMRPoint): List<OMRPoint>{
            val xAxisIndices = (abs(topRight.x - topLeft.x)/2)
            val width = xAxisIndices/10
            val startX = topLeft.x + xAxisIndices + xAxisIndices/2
            val startY = max(0, min(topLeft.y, topRight.y) - 5)
            val croppedMat = gray.submat(Rect(startX, startY, width + width/5, abs(topRight.y - topLeft.y) + 10))
            val contours = arrayListOf<MatOfPoint>()
            Imgproc.findContours(croppedMat, contours, Mat(), Imgproc.RETR_TREE, Imgproc.CHAIN_APPROX_SIMPLE)
            val selectedContours = mutableMapOf<Int, MatOfPoint>()
            val centerPoints = mutableListOf<OMRPoint>()
            contours.forEachIndexed { idx, contour ->
                val contArea = Imgproc.contourArea(contour)
                if(contArea < 800){
                    selectedContours[idx] = contour
                }
            }
            selectedContours.values.forEach { contour ->
                val m = Imgproc.moments(contour)
                val cX = (m.m10/m.m00).toInt() + startX
                val cY = (m.m01/m.m00).toInt() + startY
                centerPoints.add(OMRPoint(cX , cY))
            }
            return centerPoints
        }

        /**
         * Crops the box spanning both points plus 5 px, clamped to the frame, and returns the
         * contour centres sorted top to bottom only when the box holds exactly 36 contours.
         * RETR_TREE also returns inner contours, so a blob with a hole counts twice.
         */
        fun findVerticalMiddlePoints(topPoint: OMRPoint, bottomPoint: OMRPoint, gray: Mat): List<OMRPoint>{
            val croppedMat = gray.submat(max(0, min(topPoint.y, bottomPoint.y) - 5), min(gray.rows(), max(topPoint.y, bottomPoint.y) + 5 ), max(0, min(topPoint.x, bottomPoint.x) - 5), min(gray.cols(), max(topPoint.x, bottomPoint.x) + 5))
            val contourList = arrayListOf<MatOfPoint>()
            Imgproc.findContours(croppedMat, contourList, Mat(), Imgproc.RETR_TREE, Imgproc.CHAIN_APPROX_SIMPLE)
            if(contourList.size != 36) return emptyList()
            val contours = mutableMapOf<Int, MatOfPoint>()
            val centerPoints = mutableListOf<OMRPoint>()
            contourList.forEachIndexed { idx, contour ->
                val contArea = Imgproc.contourArea(contour)
                if(contArea < 800){
                    contours[idx] = contourList[idx]
                }
            }
            // After the area filter the count is checked again, so one contour of area 800 or more
            // also rejects the column.
            if(contours.values.size != 36) return emptyList()
            contours.values.forEach { contour ->
                val m = Imgproc.moments(contour)
                val cX = m.m10/m.m00
                val cY = m.m01/m.m00
                centerPoints.add(OMRPoint(cX.toInt() + max(0, min(topPoint.x, bottomPoint.x) - 5), cY.toInt() + max(0, min(topPoint.y, bottomPoint.y) - 5)))
            }
            if(centerPoints.size == 36){
                // Sorting by y makes index 0 the top point and 35 the bottom point, which the
                // strip searches and row interpolation rely on.
                return centerPoints.sortedBy { it.y }.toMutableList()
            }
            else return emptyList()
        }

          /**
           * Centres of the small contours (area under 800) in the top-left width × width square,
           * in frame coordinates since the square starts at the origin.
           */
          fun findTopLeftPoints(gray: Mat, width: Int): List<OMRPoint> {
              val croppedMat = gray.submat(Rect( 0, 0, width, width))
              val contours = arrayListOf<MatOfPoint>()
              Imgproc.findContours(croppedMat, contours, Mat(), Imgproc.RETR_TREE, Imgproc.CHAIN_APPROX_SIMPLE)
              val selectedContours = mutableMapOf<Int, MatOfPoint>()
              contours.forEachIndexed { idx, contour ->
                  val contArea = Imgproc.contourArea(contour)
                  if(contArea < 800){
                      selectedContours[idx] = contours[idx]
                  }
              }
              val centerPoints = mutableListOf<OMRPoint>()
              selectedContours.values.forEach {
                  val m = Imgproc.moments(it)
                  val cX = m.m10/m.m00
                  val cY = m.m01/m.m00
                  centerPoints.add(OMRPoint(cX.toInt(), cY.toInt()))
              }
              return centerPoints
          }

          fun findTopRightPoints(gray: Mat, imageWidth: Int, width: Int): List<OMRPoint> {
              val croppedMat = gray.submat(Rect(imageWidth-width, 0, width, width))

              val contours = arrayListOf<MatOfPoint>()
              Imgproc.findContours(croppedMat, contours, Mat(), Imgproc.RETR_TREE, Imgproc.CHAIN_APPROX_SIMPLE)
              val selectedContours = mutableMapOf<Int, MatOfPoint>()
              contours.forEachIndexed { idx, contour ->
                  val contArea = Imgproc.contourArea(contour)
                  if(contArea < 800){
                      selectedContours[idx] = contours[idx]
                  }
              }
              val centerPoints = mutableListOf<OMRPoint>()
              selectedContours.values.forEach {
                  val m = Imgproc.moments(it)
                  val cX = m.m10/m.m00
                  val cY = m.m01/m.m00
                  // Shifted right by the square's left edge.
                  centerPoints.add(OMRPoint(cX.toInt() + (imageWidth-width), cY.toInt()))
              }
              return centerPoints
          }

          fun findBottomLeftPoints(gray: Mat, imageHeight: Int, width: Int): List<OMRPoint> {
              val startHeight = imageHeight - width
              // submat takes rows from imageHeight - width to imageHeight and columns 0..width;
              // the centres are shifted down by the square's top.
              val croppedMat = gray.submat(startHeight, startHeight + width, 0, width)
              val contours = mutableMapOf<Int, MatOfPoint>()
              val centerPoints = mutableListOf<OMRPoint>()
              val contourslist = arrayListOf<MatOfPoint>()
              Imgproc.findContours(croppedMat, contourslist, Mat(), Imgproc.RETR_TREE, Imgproc.CHAIN_APPROX_SIMPLE)
              contourslist.forEachIndexed { idx, contour ->
                  val contArea = Imgproc.contourArea(contour)
                  if(contArea < 800){
                      contours[idx] = contour
                  }
              }
              contours.values.forEach {
                  val m = Imgproc.moments(it)
                  val cX = m.m10/m.m00
                  val cY = m.m01/m.m00
                  centerPoints.add(OMRPoint(cX.toInt(), cY.toInt() + startHeight))
              }
              return centerPoints
          }

          fun findBottomRightPoints(gray: Mat, imageWidth: Int, imageHeight: Int, width: Int): List<OMRPoint> {
              val startWidth_startHeight = imageHeight - width
              // Uses imageHeight - width for both the row start and the column start, which
              // matches imageWidth - width because the analysed frame is square; the x shift below
              // uses imageWidth.
              val croppedMat = gray.submat(startWidth_startHeight, startWidth_startHeight + width, startWidth_startHeight, startWidth_startHeight + width)
              val contours = mutableMapOf<Int, MatOfPoint>()
              val centerPoints = mutableListOf<OMRPoint>()
              val contourslist = arrayListOf<MatOfPoint>()
              Imgproc.findContours(croppedMat, contourslist, Mat(), Imgproc.RETR_TREE, Imgproc.CHAIN_APPROX_SIMPLE)
              contourslist.forEachIndexed { idx, contour ->
                  val contArea = Imgproc.contourArea(contour)
                  if(contArea < 800){
                      contours[idx] = contour
                  }
              }
              contours.values.forEach {
                  val m = Imgproc.moments(it)
                  val cX = m.m10/m.m00
                  val cY = m.m01/m.m00
                  centerPoints.add(OMRPoint(imageWidth - width + cX.toInt(), cY.toInt() + startWidth_startHeight))
              }
              return centerPoints
          }

          /**
           * Tests the point against the contour's convex hull, so a blob with a ragged outline
           * still contains its centre. pointPolygonTest with measureDist false returns 1, 0 or -1,
           * and >= 0 also accepts points on the edge.
           */
          fun isPointInsideContour(point: Point, contour: MatOfPoint): Boolean {
              val hullIndices = MatOfInt()
              Imgproc.convexHull(contour, hullIndices)

              val hullPoints = mutableListOf<Point>()
              for (i in 0 until hullIndices.size().height.toInt()) {
                  // convexHull gives one contour index per hull vertex, and each index picks the
                  // contour point whose x and y are copied out.
                  val index = hullIndices.get(i, 0)[0].toInt()
                  val dataArray = contour.get(index, 0)
                  hullPoints.add(Point(dataArray[0], dataArray[1]))
              }

              val mp = MatOfPoint2f(*hullPoints.toTypedArray())
              return Imgproc.pointPolygonTest(mp, point, false) >= 0
          }

          /**
           * Returns true at the first contour whose hull holds (x, y), and false for an empty map.
           */
          fun markPoint(x: Double, y: Double, contours: Map<Int, MatOfPoint>, src: Mat? = null): Boolean {
              for(i in contours.keys){
                  contours[i]?.let {
                      if(isPointInsideContour( Point(x,y) , it)) {
                          return true
                      }
                  }
              }
              return false
          }
          private fun convertGrayMatToBitMap(input: Mat): Bitmap? {
              // this variable will store our result
              var bitmap: Bitmap? = null
              //we convert a grey matrix to rgb
              val rgb = Mat()
              Imgproc.cvtColor(input, rgb, Imgproc.COLOR_GRAY2RGB)
              try {
                  bitmap = Bitmap.createBitmap(rgb.cols(), rgb.rows(), Bitmap.Config.ARGB_8888)
                  Utils.matToBitmap(rgb, bitmap)
              } catch (e: CvException) {
                  Log.d("Exception", e.message!!)
              }
              return bitmap
          }
          /**
           * Builds the frame analyze posts for display; the bitmap takes the Mat's cols × rows.
           */
          private fun convertSrcMatToBitMap(input: Mat): Bitmap? {
              val bitmap = Bitmap.createBitmap(input.cols(), input.rows(), Bitmap.Config.ARGB_8888)
              Utils.matToBitmap(input, bitmap)
              return bitmap
          }
        /**
         * YUV_420_888 frames go first to BitmapUtils.getBitMap. Any other format, or a null
         * result, takes the fallback: plane 0 and then plane 2 are copied into one array read as
         * NV21, compressed to JPEG at quality 75 and decoded back.
         */
        fun toBitmap(image: Image): Bitmap {
            if (image.format == ImageFormat.YUV_420_888) {
                    val bitMap = BitmapUtils().getBitMap(image, 100)
                    if (bitMap != null) return bitMap
            }
            val planes: Array<Image.Plane> = image.planes
            val yBuffer: ByteBuffer = planes[0].buffer
            val vuBuffer: ByteBuffer = planes[2].buffer
            val ySize: Int = yBuffer.remaining()
            val vuSize: Int = vuBuffer.remaining()

            // NV21 is the full Y plane followed by interleaved V and U bytes, and plane 2's
            // remaining bytes are taken as that second part.
            val nv21 = ByteArray(ySize + vuSize)

            yBuffer.get(nv21, 0, ySize)
            vuBuffer.get(nv21, ySize, vuSize)

            val yuvImage = YuvImage(nv21, ImageFormat.NV21, image.width, image.height, null)
            val out = ByteArrayOutputStream()
            yuvImage.compressToJpeg(android.graphics.Rect(0, 0, yuvImage.width, yuvImage.height), 75, out)

            val imageBytes: ByteArray = out.toByteArray()
            return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
        }
      }


    /**
     * Integer pixel position in the analysed square frame; (0, 0) marks an empty slot in the
     * marker lists.
     */
    data class OMRPoint(val x: Int, val y: Int)
    /**
     * Parsed by Gson from the queryparams extra. testName, branch, course_type and paper go into
     * the page URL, and hostName picks the host.
     */
    data class OMRDetails(val testName: String, val branch: String, val level: String, val course_type: String, val paper: String, val hostName: String?)
    /**
     * Bridge between the page in the WebView and this screen; activity must be a
     * CameraActivityJeeMains2023, because startOMRScan casts it.
     */
    class WebAppInterface(private val activity: Context, private val webView: WebView) {
        fun sendDataToWebView(result: String) {
            // Calls the page's updateFromNative with result inserted as it stands between double
            // quotes, with a space on each side, so the page receives the text padded by those
            // spaces.
            webView.evaluateJavascript("javascript: updateFromNative(\" ${result} \")", null)
        }

        @JavascriptInterface
      fun startOMRScan(omrDetails: String){
          // The cast throws ClassCastException if this interface was built with another Context.
          val screen = activity as CameraActivityJeeMains2023
          // No new frame is read from here on; the lists are reset once the frame being read is
          // done, on the UI thread, where taps and the sheet's result read them.
          screen.freezeCamera.value = true
          // The reset reaches the UI thread only after passing through the analyser's single
          // thread.
          screen.analyserExecutor.execute { ThreadUtils.runOnUiThread { screen.apply {
              // The lists are cleared and refilled rather than replaced because ImageAnalyser
              // keeps references to these same objects.
              answers.clear()
              omrBubbles.clear()
              omrRollNumberBubbles.clear()
              // Same seeding as onCreate: 201 answer entries and 201 five-slot marker lists, with
              // answers[0] given seven zero digits and seven empty roll markers.
              for(i in 0..200){
                  answers.add(arrayListOf())
                  omrBubbles.add(arrayListOf(OMRPoint(0,0), OMRPoint(0,0), OMRPoint(0,0), OMRPoint(0,0), OMRPoint(0,0)))
              }
              for(i in 0..6){
                  answers[0].add(0)
                  omrRollNumberBubbles.add(OMRPoint(0 , 0))
              }
              // Emptying the column lists makes markSelectedOption ignore taps until the next full
              // detection.
              firstVerticalPoints.clear()
              secondVerticalPoints.clear()
              thirdVerticalPoints.clear()
              fourthVerticalPoints.clear()
              fifthVerticalPoints.clear()
              scale.value = 1f
              rotation.value = 0f
              offset.value = Offset.Zero
              // Unfrozen last, so the first frame analysed after the reset sees complete lists.
              freezeCamera.value = false
          } } }
        }
    }

}
