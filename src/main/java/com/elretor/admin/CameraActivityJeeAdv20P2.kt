/*
 * Reads a photographed answer sheet from the back camera, turns its marks into answer strings, and
 * then lets the user correct them by tapping the frozen image. Each camera frame goes through
 * ImageAnalyser on one worker thread, which crops and rotates the frame, finds the sheet's four
 * corners, then warps and thresholds it. It then locates five columns of reference contours and
 * tests computed bubble positions against dark contours. On the first frame whose columns have the
 * expected counts, it fills the shared answers, omrBubbles and omrRollNumberBubbles lists, stores
 * the column data in mainData, freezes the camera and hands the results to a callback on the UI
 * thread. markSelectedOption later edits the same lists from touch positions using mainData, and
 * WebAppInterface.startOMRScan rebuilds the lists and unfreezes the camera for the next sheet.
 */
package com.elretor.admin

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Vibrator
import android.util.DisplayMetrics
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
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.amazonaws.mobile.auth.core.internal.util.ThreadUtils
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref
import org.opencv.android.OpenCVLoader
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc
import pub.devrel.easypermissions.EasyPermissions

/**
 * The analyser, touch editing and the JavaScript bridge all work on this activity's own list and
 * state objects, which are passed by reference. A reset must therefore clear and refill them in
 * place rather than assign new ones.
 */
class CameraActivityJeeAdv20P2 : AppCompatActivity() {

    /**
     * Obtained from the system service in onCreate and null until then.
     */
    var vibrator: Vibrator? = null
    /**
     * Request code passed to EasyPermissions when onCreate asks for the camera permission.
     */
    private val CAMERA_REQUEST_CODE = 100
    /**
     * Compose-observable frame shown on screen. It starts as a blank 200x200 bitmap and is
     * replaced on the UI thread with each annotated frame until the camera freezes.
     */
    val cameraBitmap = mutableStateOf(
        Bitmap.createBitmap(
            200,
            200,
            Bitmap.Config.ARGB_8888
        )
    )

    /**
     * Holds one point per roll number column, seven after setup. A point of (0,0) marks a column
     * with no accepted digit; decoding and touch editing set or clear entries here by column
     * index.
     */
    var omrRollNumberBubbles:MutableList<Point> = mutableListOf()
    /**
     * Bubble centres to highlight, indexed like answers: slot 0 is the roll number and slots 1..54
     * are questions. Single-answer questions hold one point and four-option questions hold four,
     * one per option. Numerical questions hold fourteen: slot 0 for the minus sign and slots 1..13
     * for the alternating digit and dot columns. (0,0) means nothing is marked.
     */
    var omrBubbles: MutableList<ArrayList<Point>> = mutableListOf()

    var srcWithOutBubbles: Mat? = null

    /**
     * The analyser sets this to true once a sheet is decoded, so later frames are dropped and the
     * shown image stays put; startOMRScan sets it back to false. Because it is a MutableBoolean,
     * the analyser and the activity share one flag object.
     */
    private var freezeCamera = MutableBoolean(false)
    /**
     * Holds at most one PrimePoints, from the last decoded sheet. markSelectedOption reads entry 0
     * to recompute bubble positions for taps and returns early while this list is empty.
     */
    private val mainData: MutableList<PrimePoints> = mutableListOf()

    // obtain the Firebase Analytics instance.
    var firebaseAnalytics = FirebaseAnalytics.getInstance(this)

    /**
     * startOMRScan resets these display transform values to identity (scale 1, no rotation, zero
     * offset) for each new scan.
     */
    var scale = mutableStateOf(1f)
    var rotation = mutableStateOf(0f)
    var offset = mutableStateOf(Offset.Zero)
    /**
     * After onCreate there are 55 lists. Index 0 is the roll number as seven single-character
     * entries, and indices 1..54 are questions. Options are stored as digit strings ("0".."9" or
     * "0".."3"). Each numerical question is one string built from digits, "X", "." and an optional
     * leading "-".
     */
    var answers : MutableList<ArrayList<String>> = mutableListOf()
    /**
     * Counts the frames that reached the perspective transform. Its parity decides whether the
     * morphological cleanup runs, and startOMRScan resets it to 0.
     */
    var flag  = mutableStateOf(0)
    /**
     * Frame analyser that runs on the single-thread executor created in bindImageAnalysis. It
     * receives the activity's own lists and states, so everything it writes is what the UI and
     * touch editing later see. Finished results reach onAnswersDetected on the UI thread.
     */
    private class ImageAnalyser(
        val answers: MutableList<ArrayList<String>>, // Mutable list of answers
        val omrBubbles: MutableList<ArrayList<Point>>, // List of omr bubbles
        val rollNumberBubbles : MutableList<Point>, // List of roll no. bubbles
        val cameraBitmap: MutableState<Bitmap>, // Bitmap for displaying camera
        var freezeCamera: MutableBoolean, // Boolean used to freeze the capturing camera
        var mainData: MutableList<PrimePoints>, // Primepoints
        var flag : MutableState<Int>,
        val onAnswersDetected: (MutableList<ArrayList<String>>, MutableList<ArrayList<Point>>, MutableList<Point>, Mat) -> Unit,
    ) : ImageAnalysis.Analyzer {
        // Decodes one camera frame: square crop, corner detection, warp, threshold, column
        // detection, then bubble tests per section, followed by a preview update. Every path that
        // reaches the end closes the image.
        override fun analyze(image: ImageProxy) {
            // If camera should be frozen, return immediately
            if (freezeCamera.value) {
                // CameraX delivers no further frames until the proxy is closed, so a skipped frame
                // is still closed before returning.
                image.close()
                return
            }


            // Convert camera image to bitmap
            val buffer = image.image?.let { toBitmap(it) } ?: return

            // create an empty mat
            val originalMat = Mat()
            // crop a centered square
            if (buffer.width > buffer.height) {
                // Landscape frame: take the middle square. A 1012x720 buffer gives an x offset of
                // (1012 - 720) / 2 = 146 and a 720x720 square. The copy yields a mutable ARGB_8888
                // bitmap for bitmapToMat.
                val originalBitmap = Bitmap.createBitmap(
                    buffer, (buffer.width - buffer.height) / 2,
                    0, buffer.height, buffer.height
                ).copy(Bitmap.Config.ARGB_8888, true)
                Utils.bitmapToMat(originalBitmap, originalMat)
                originalBitmap.recycle()
                // Both branches rotate 90 degrees clockwise, so the rest of the pipeline always
                // sees the square turned the same way.
                Core.rotate(originalMat, originalMat, Core.ROTATE_90_CLOCKWISE)
            } else {
                // Portrait or square frame: crop vertically instead. A 720x1012 buffer gives a y
                // offset of 146; a square buffer gives an offset of 0.
                val originalBitmap = Bitmap.createBitmap(
                    buffer, 0,
                    (buffer.height - buffer.width) / 2,
                    buffer.width, buffer.width
                ).copy(Bitmap.Config.ARGB_8888, true)

                Utils.bitmapToMat(originalBitmap, originalMat)
                originalBitmap.recycle()
                Core.rotate(originalMat, originalMat, Core.ROTATE_90_CLOCKWISE)
            }
            // The source buffer is no longer needed once its square has been copied into
            // originalMat.
            buffer.recycle()

            // detectOMR yields the sheet's corner points, or null when none are found. Without
            // corners the frame is only shown, with no decoding.
            val points = detectOMR(originalMat)

            if (points != null) {

                // Indices 0..3 are read directly, so at least four corner points must be present.
                val pts = points.toArray()
                for (i in 0..3) {
                    // The markers are drawn on originalMat, the frame shown to the user, as
                    // feedback that the corners were found.
                    Imgproc.circle(
                        originalMat,
                        pts[i],
                        14,
                        Scalar(57.0, 208.0, 184.0),
                        5
                    )
                }

            }

            if (points != null) {
                // Warps the sheet area to a flat image using the corners. The corner Mat is
                // released right after because only result is used from here on.
                val result = fourPointTransform(originalMat, points, 200.0, 50.0)
                points.release()
                // This untouched copy is kept from before thresholding. filterDarkContours
                // measures darkness on it, and on success it is the image handed to the callback.
                val transformedCopy = result.clone()
                // Inverse binary threshold: pixels at or below 100 become 255 and brighter pixels
                // become 0. Dark marks therefore turn white on black before detectAdv2020Points
                // runs.
                Imgproc.threshold(result, result, 100.0, 255.0, Imgproc.THRESH_BINARY_INV)


                // On even flag values, an opening and then a closing with a 3x3 kernel remove
                // specks and fill small gaps; odd frames skip this. Consecutive frames therefore
                // alternate between cleaned and raw masks, and either kind may reach the expected
                // column counts.
                if(flag.value % 2 == 0) {
                    var kernel = Mat(org.opencv.core.Size(3.0, 3.0),CvType.CV_8UC1, Scalar(255.0));
                    Imgproc.morphologyEx (result,result,
                        Imgproc.MORPH_OPEN, kernel);
                    Imgproc.morphologyEx(result, result,
                        Imgproc.MORPH_CLOSE, kernel);
                    kernel.release()
                }
                // Incremented for every transformed frame, whether or not the columns match
                // afterwards.
                flag.value++;

               // Called with the layout name "P2". Returns the five reference columns and all
               // contours found in the thresholded image.
               val detectedPoints =
                   detectAdv2020Points(result, "P2")
               // fourPointTransform hands back the frame itself when it fails
               if (result !== originalMat) result.release()


               val firstVerticalContour = detectedPoints.firstVerticalContours
               val lastVerticalContour = detectedPoints.lastVerticalContours
               val fourthVerticalContour = detectedPoints.fourthVerticalContours
               val thirdVerticalContour = detectedPoints.thirdVerticalContours
               val secondVerticalContour = detectedPoints.secondVerticalContours
               val allContours = detectedPoints.allContours

               // A sheet is accepted only when the columns hold exactly 33, 33, 11, 33 and 22
               // contours. Any other count drops the frame: the copy is released and the answers
               // are left untouched.
               if (
                   firstVerticalContour.size == 33 &&
                   lastVerticalContour.size == 33 &&
                   secondVerticalContour.size == 11 &&
                   fourthVerticalContour.size == 33 &&
                   thirdVerticalContour.size == 22
               ) {

                   // Filters all contours by darkness on the unthresholded copy with 120 as the
                   // cut-off. Every section below picks its marks from this single list.
                   val darkContours = filterDarkContours(transformedCopy, allContours, 120.0)

                   // meanWidth and the mean spacing of the first column are the two scale units.
                   // Every bubble position, region size and tap radius is a multiple of them, so
                   // the grid scales with the sheet's size in the frame.
                   val meanWidth = meanWidth(firstVerticalContour, lastVerticalContour)

                   val meanDistanceOfConsecutiveContours =
                       meanDistanceOfConsecutiveContours(firstVerticalContour)

                   // The entry is replaced, not appended, so entry 0 always describes the current
                   // sheet.
                   mainData.clear()
                   mainData.add(detectedPoints)


                   // Bubble grid for the roll number, indexed [column 0..6][digit 0..9]. It is
                   // built from the first six contours of the fourth and last columns.
                   val rollNumberPoints = getRollNumberPoints(
                       fourthVerticalContour.subList(0, 6),
                       lastVerticalContour.subList(0, 6),
                       meanWidth,
                       meanDistanceOfConsecutiveContours
                   )
                   // Creating a crop for Roll Number Part

                   var rollNoCentroid = getCentroid(fourthVerticalContour[0])
                   // The roll region is a third of meanWidth wide and six spacings tall, anchored
                   // at the first fourth-column contour. For example, meanWidth 300 and spacing 20
                   // give a 100 by 120 region.
                   var w = meanWidth / 3
                   var h = meanDistanceOfConsecutiveContours * 6

                   // Dark contours within the roll number region
                   var filteredContours =
                       filterContoursWithinRect(rollNoCentroid, w, h, darkContours)

                   // Seven lists, one per roll number column.
                   val rollNumberAnswers = ArrayList<ArrayList<String>>(7)

                   // We need to maintain this arraylist otherwise we will get an outOfBound exception on next step
                   for (i in 0..6) rollNumberAnswers.add(ArrayList(0))


                   // Now we will match the coordinates of whole catesian plane with our detected contours. If it matches, it means the px is marked in our contour
                   for (i in 0..6) {
                       // A digit counts when its point lies inside any dark contour in the region.
                       // A point inside two contours is added twice.
                       for (j in 0..9) {
                           for (contour in filteredContours) {
                               if (isPointInsideContour(
                                       rollNumberPoints[i][j],
                                       contour
                                   )
                               ) {
                                   // Insert the point in rolNo point array
                                   rollNumberBubbles[i] = rollNumberPoints[i][j]
                                   rollNumberAnswers[i].add(j.toString())
                               }
                           }
                       }

                       // If exactly one digit is marked keep it, otherwise mark the column as "X"
                       if (rollNumberAnswers[i].size != 1) {
                           // Because a bubble counted twice also fails the size check, it ends as
                           // "X" too. For example, "4" alone stays "4", while "4" and "7" become
                           // "X" and the highlight is reset.
                           rollNumberAnswers[i].clear()
                           rollNumberAnswers[i].add("X")
                           rollNumberBubbles[i] = Point(0.0,0.0)
                       }
                   }

                   // Flattening rollno answers arraylist
                   var flattenedRollNumberAnswers = rollNumberAnswers.flatten()

                   // The flattened list holds seven strings, one per column, and replaces index 0.
                   answers[0] = flattenedRollNumberAnswers as ArrayList<String>

                   //======================================Roll no part ended here===========================================

                   //======================================Section One Phy.======================================================

                   var qPoints11 = getFirstSectionPoints(
                       firstVerticalContour.subList(0, 6),
                       secondVerticalContour.subList(0, 6),
                       meanWidth,
                       meanDistanceOfConsecutiveContours,
                       "phy"
                   )

                   // Size of the region holding the question bubbles
                   var phy1W = meanWidth / 3
                   // The region is six spacings tall, covering the six questions of this block.
                   var phy1H = meanDistanceOfConsecutiveContours * 6

                   // Dark contours within the question region
                   var newRectContours =
                       filterContoursWithinRect(
                           getCentroid(firstVerticalContour[0]),
                           phy1W,
                           phy1H,
                           darkContours
                       )
                   // Questions 1..6 are stored in answers[1..6]. Each digit found is appended, and
                   // its point becomes the question's only highlight.
                   for (i in 0..5) {

                       for (j in 0..9) {
                           for (contour in newRectContours) {
                               if (isPointInsideContour(qPoints11[i][j], contour)) {
                                   answers[i + 1].add(j.toString())
                                   omrBubbles[i+1][0] = qPoints11[i][j]
                               }

                           }
                       }
                       // More than one marked bubble means no valid answer
                       if(answers[i+1].size > 1){
                           // The list is emptied rather than set to "X", so a blank question and a
                           // multiply marked one end the same. This also happens when one bubble
                           // sits in two contours.
                           answers[i+1].clear()
                           omrBubbles[i+1][0] = Point(0.0,0.0)
                       }
                   }


                   // Four-option grid [question 0..5][option 0..3] for questions 7..12, built from
                   // the full first and second columns.
                   var qPoints21 = getSecondSectionPoints(
                       firstVerticalContour,
                       secondVerticalContour,
                       meanWidth,
                       meanDistanceOfConsecutiveContours,
                       "phy"
                   )

                   // Size of the region holding the question bubbles
                   var phy2W = meanWidth / 3
                   // Four spacings tall, starting at the seventh contour of the first column.
                   var phy2H = meanDistanceOfConsecutiveContours * 4

                   // Dark contours within the question region
                   var subQ1FourOptionsContours =
                       filterContoursWithinRect(
                           getCentroid(firstVerticalContour[6]),
                           phy2W,
                           phy2H,
                           darkContours
                       )

                   // Each option is decided on its own, so several options per question can be
                   // recorded. For example, marks on options 0 and 2 give ["0", "2"] and highlight
                   // slots 0 and 2.
                   for (i in 0..5) {

                       for (j in 0..3) {
                           // Collects the dark contours that contain this option's point. Zero,
                           // two or more matches leave the option unmarked.
                           var contourInsidePoints: ArrayList<MatOfPoint> = arrayListOf()
                           for (contour in subQ1FourOptionsContours) {

                               if (isPointInsideContour(
                                       qPoints21[i][j],
                                       contour
                                   )
                               ) {
                                   contourInsidePoints.add(contour)

                               }
                           }

                           if(contourInsidePoints.size == 1){
                               answers[i + 7].add(j.toString())
                               omrBubbles[i + 7][j] = qPoints21[i][j]
                           }
                       }
                   }



                   //=========================Section Two=================Chem.========================================


                   var chem1Points = getFirstSectionPoints(
                       secondVerticalContour.subList(0, 6),
                       fourthVerticalContour.subList(0, 6),
                       meanWidth,
                       meanDistanceOfConsecutiveContours,
                       "chem"
                   )

                   // Width of the region holding the question bubbles
                   var chem1W = meanWidth * 2 / 3

                   // Dark contours within the question region
                   var chem1AllRectPointContours =
                       filterContoursWithinRect(
                           getCentroid(secondVerticalContour[0]),
                           chem1W,
                           phy1H,
                           darkContours
                       )
                   // Chemistry single-answer questions go to answers[19..24]. Their region is two
                   // thirds of meanWidth wide, anchored at the second column's first contour, and
                   // reuses the six-spacing height phy1H.
                   for (i in 0..5) {

                       for (j in 0..9) {
                           for (contour in chem1AllRectPointContours) {
                               if (isPointInsideContour(chem1Points[i][j], contour)) {
                                   answers[i + 19].add(j.toString())
                                   omrBubbles[i + 19][0] = chem1Points[i][j]
                               }

                           }
                       }
                       // As in physics, more than one hit empties the answer and clears its
                       // highlight.
                       if(answers[i+19].size > 1){
                           answers[i+19].clear()
                           omrBubbles[i+19][0] = Point(0.0,0.0)
                       }
                   }

                   // Chemistry four-option questions 25..30, built from the full second and fourth
                   // columns.
                   var chem2Points = getSecondSectionPoints(
                       secondVerticalContour,
                       fourthVerticalContour,
                       meanWidth,
                       meanDistanceOfConsecutiveContours,
                       "chem"
                   )

                   // Size of the region holding the question bubbles
                   var chem2W = meanWidth * 2 / 3
                   // Four spacings tall, starting at the seventh contour of the second column.
                   var chem2H = meanDistanceOfConsecutiveContours * 4

                   // Dark contours within the question region
                   var subQ4FourOptionsContours =
                       filterContoursWithinRect(
                           getCentroid(secondVerticalContour[6]),
                           chem2W,
                           chem2H,
                           darkContours
                       )

                   // Same rule as questions 7..12: an option counts only when exactly one dark
                   // contour contains it.
                   for (i in 0..5) {

                       for (j in 0..3) {
                           var contourInsidePoints: ArrayList<MatOfPoint> = arrayListOf()
                           for (contour in subQ4FourOptionsContours) {

                               if (isPointInsideContour(
                                       chem2Points[i][j],
                                       contour
                                   )
                               ) {
                                   contourInsidePoints.add(contour)

                               }
                           }

                           if(contourInsidePoints.size == 1){
                               answers[i + 25].add(j.toString())
                               omrBubbles[i + 25][j] = chem2Points[i][j]
                           }
                       }
                   }
                   // Q13-Q18
                   var qPoints311 = getQpointsIntMultiDigits(
                       firstVerticalContour.subList(12, 33),
                       thirdVerticalContour.subList(1, 22),
                       meanWidth
                   )

                   // Decimal-point bubbles indexed [question][0..5], read at the odd columns
                   // below. They come from the same 21 contours as the digit grid: first column
                   // 12..32 and third column 1..21.
                   var qPoints312 = getSectionThreeDotPoints(
                       firstVerticalContour.subList(12, 33),
                       thirdVerticalContour.subList(1, 22),
                       meanWidth
                   )

                   // One minus-sign bubble per question, taken from the first column only.
                   var qPoints313 = getSectionThreeMinusPoints(
                       firstVerticalContour.subList(12, 33),
                       meanWidth
                   )


                   // Size of the region holding one numerical question
                   var phy11W = 48*meanWidth/150
                   // Numerical region size is 48/150 of meanWidth by 4.5 spacings. For meanWidth
                   // 300 and spacing 20 that gives 96 by 90. All three numerical blocks reuse this
                   // size.
                   var phy11H = 225*meanDistanceOfConsecutiveContours / 50


                   // Each of questions 13..18 gets its own region, stepped down the sheet, so
                   // marks from neighbouring questions are not tested.
                   for (i in 0..5) {

                       var regionX = getCentroidX(firstVerticalContour[0])
                       // Regions start 10.8 spacings below the first column's top contour and step
                       // 3.5 spacings per question. With spacing 20, question i starts 216 + 70*i
                       // below it.
                       var regionY =
                           getCentroidY(firstVerticalContour[0]) + 108 * (meanDistanceOfConsecutiveContours) / 10 + i * meanDistanceOfConsecutiveContours * 17.5 / 5

                       // Dark contours within the question region
                       var section3Contours =
                           filterContoursWithinRect(
                               Point(regionX, regionY),
                               phy11W,
                               phy11H,
                               darkContours
                           )

                       // The string is built left to right: an optional "-", then a digit or "X"
                       // for each of the seven digit columns, with "." added where a dot bubble is
                       // marked. For example, a 1 in column 1, dot 1, and a 5 in column 2 with
                       // nothing else give "X1.5XXXX".
                       var mergeEvenAndOddDigits = ""

                       // Add minus
                       for (contour in section3Contours) {
                           // Each containing contour adds a "-", so a minus bubble inside two
                           // contours yields "--".
                           if (isPointInsideContour(qPoints313[i], contour)) {
                               mergeEvenAndOddDigits += "-"
                               omrBubbles[i+13][0] = qPoints313[i]
                           }
                       }

                       // Even columns hold digits, odd columns hold decimal points
                       for(j in 0..12){
                           // j runs 0..12. Even j reads digit column j/2 (0..6), and odd j reads
                           // dot (j-1)/2 (0..5); either way the highlight goes to slot j+1.
                           if(j%2 ==0){
                               // yDigit collects every digit hit in this column and index records
                               // the contour that matched it, in step, so entry k of each list
                               // belongs to the same hit.
                               var yDigit: ArrayList<Int> = arrayListOf()
                               var index: ArrayList<Int> = arrayListOf()
                               for (y in 0..9) {
                                   for(contourIndex in section3Contours.indices){
                                       val contour = section3Contours[contourIndex]
                                       if (isPointInsideContour(qPoints311[i][j/2][y], contour)) {
                                           yDigit.add(y)
                                           index.add(contourIndex)
                                           omrBubbles[i+13][j+1] = qPoints311[i][j/2][y]
                                       }
                                   }
                               }
                               if(yDigit.size == 0){
                                   mergeEvenAndOddDigits += "X"
                               }else if(yDigit.size == 1){
                                   mergeEvenAndOddDigits += yDigit[0]
                               }else if(yDigit.size == 2 && index[0] == index[1]){
                                   // Two bubbles inside one contour: keep the one the contour is closer to
                                   if(findCloserPoint(section3Contours[index[0]], qPoints311[i][j/2][yDigit[0]], qPoints311[i][j/2][yDigit[1]]) == 1){
                                       omrBubbles[i+13][j+1] = qPoints311[i][j/2][yDigit[0]]
                                       mergeEvenAndOddDigits += yDigit[0]
                                   }else{
                                       omrBubbles[i+13][j+1] = qPoints311[i][j/2][yDigit[1]]
                                       mergeEvenAndOddDigits += yDigit[1]
                                   }
                               }else{
                                   // Three or more hits, or two hits in different contours, give
                                   // "X" and clear this column's highlight.
                                   omrBubbles[i+13][j+1] = Point(0.0,0.0)
                                   mergeEvenAndOddDigits += "X"
                               }

                           }else{
                               // Each containing contour appends one "." and nothing is written
                               // for an unmarked dot, so dots appear only where marked.
                               for (contour in section3Contours) {
                                   if (isPointInsideContour(qPoints312[i][(j-1)/2], contour)) {
                                       mergeEvenAndOddDigits += "."
                                       omrBubbles[i+13][j+1] = qPoints312[i][(j-1)/2]
                                   }
                               }
                           }


                       }

                       // The whole question becomes a single-string list, replacing whatever the
                       // slot held.
                       answers[i+13] = arrayListOf(mergeEvenAndOddDigits)

                   }

                   // Q31-Q36
                   var qPoints321 = getQpointsIntMultiDigits(
                       thirdVerticalContour.subList(1, 22),
                       fourthVerticalContour.subList(12, 33),
                       meanWidth
                   )

                   // Same three grids for questions 31..36, built from third column 1..21 and
                   // fourth column 12..32. The minus bubbles are taken from the third column.
                   var qPoints322 = getSectionThreeDotPoints(
                       thirdVerticalContour.subList(1, 22),
                       fourthVerticalContour.subList(12, 33),
                       meanWidth
                   )

                   var qPoints323 = getSectionThreeMinusPoints(
                       thirdVerticalContour.subList(1, 22),
                       meanWidth
                   )

                   for (i in 0..5) {

                       // The region anchor is the third column's first contour. Regions start 0.2
                       // spacings above it and step 3.5 spacings per question; spacing 20 gives -4
                       // + 70*i.
                       var regionX = getCentroidX(thirdVerticalContour[0])
                       var regionY =
                           getCentroidY(thirdVerticalContour[0]) - meanDistanceOfConsecutiveContours * 2 / 10 + i * meanDistanceOfConsecutiveContours * 17.5 / 5

                       // Dark contours within the question region
                       var chem3Contours =
                           filterContoursWithinRect(
                               Point(regionX, regionY),
                               phy11W,
                               phy11H,
                               darkContours
                           )

                       // Decoded exactly like questions 13..18, with answers and highlights
                       // written to index i+31.
                       var mergeEvenAndOddDigits = ""

                       // Add minus
                       for (contour in chem3Contours) {
                           if (isPointInsideContour(qPoints323[i], contour)) {
                               mergeEvenAndOddDigits += "-"
                               omrBubbles[i+31][0] = qPoints323[i]
                           }
                       }

                       // Even columns hold digits, odd columns hold decimal points
                       for(j in 0..12){
                           if(j%2 ==0){
                               var yDigit: ArrayList<Int> = arrayListOf()
                               var index: ArrayList<Int> = arrayListOf()
                               for (y in 0..9) {
                                   for(contourIndex in chem3Contours.indices){
                                       val contour = chem3Contours[contourIndex]
                                       if (isPointInsideContour(qPoints321[i][j/2][y], contour)) {
                                           yDigit.add(y)
                                           index.add(contourIndex)
                                           omrBubbles[i+31][j+1] = qPoints321[i][j/2][y]
                                       }
                                   }
                               }
                               if(yDigit.size == 0){
                                   mergeEvenAndOddDigits += "X"
                               }else if(yDigit.size == 1){
                                   mergeEvenAndOddDigits += yDigit[0]
                               }else if(yDigit.size == 2 && index[0] == index[1]){
                                   // Two bubbles inside one contour: keep the one the contour is closer to
                                   if(findCloserPoint(chem3Contours[index[0]], qPoints321[i][j/2][yDigit[0]], qPoints321[i][j/2][yDigit[1]]) == 1){
                                       omrBubbles[i+31][j+1] = qPoints321[i][j/2][yDigit[0]]
                                       mergeEvenAndOddDigits += yDigit[0]
                                   }else{
                                       omrBubbles[i+31][j+1] = qPoints321[i][j/2][yDigit[1]]
                                       mergeEvenAndOddDigits += yDigit[1]
                                   }
                               }else{
                                   omrBubbles[i+31][j+1] = Point(0.0,0.0)
                                   mergeEvenAndOddDigits += "X"
                               }

                           }else{
                               for (contour in chem3Contours) {
                                   if (isPointInsideContour(qPoints322[i][(j-1)/2], contour)) {
                                       mergeEvenAndOddDigits += "."
                                       omrBubbles[i+31][j+1] = qPoints322[i][(j-1)/2]
                                   }
                               }
                           }
                       }

                       answers[i+31] = arrayListOf(mergeEvenAndOddDigits)

                   }



                   //=========================Section Three=================MATHS========================================

                   var math1Points = getFirstSectionPoints(
                       secondVerticalContour.subList(0, 6),
                       fourthVerticalContour.subList(0, 6),
                       meanWidth,
                       meanDistanceOfConsecutiveContours,
                       "math"
                   )

                   // Width of the region holding the question bubbles
                   var math1W = meanWidth * 2 / 3

                   // Dark contours within the question region
                   var math1AllRectPointContours =
                       filterContoursWithinRect(
                           getCentroid(secondVerticalContour[0]),
                           math1W,
                           phy1H,
                           darkContours
                       )
                   // Maths single-answer questions 37..42 use the same columns and region as
                   // chemistry, anchored at second[0]. Only the "math" subject passed to
                   // getFirstSectionPoints differs.
                   for (i in 0..5) {

                       for (j in 0..9) {
                           for (contour in math1AllRectPointContours) {
                               if (isPointInsideContour(math1Points[i][j], contour)) {
                                   answers[i+37].add(j.toString())
                                   omrBubbles[i+37][0] = math1Points[i][j]
                               }

                           }
                       }
                       // More than one hit empties the answer and clears its highlight, as in the
                       // other single-answer blocks.
                       if(answers[i+37].size > 1){
                           answers[i+37].clear()
                           omrBubbles[i+37][0] = Point(0.0,0.0)
                       }
                   }

                   // Maths four-option questions 43..48 use the same columns and region offsets as
                   // chemistry, with subject "math".
                   var math2Points = getSecondSectionPoints(
                       secondVerticalContour,
                       fourthVerticalContour,
                       meanWidth,
                       meanDistanceOfConsecutiveContours,
                       "math"
                   )

                   // Size of the region holding the question bubbles
                   var math2W = meanWidth * 2 / 3
                   var math2H = meanDistanceOfConsecutiveContours * 4

                   // Dark contours within the question region
                   var subQ7FourOptionsContours =
                       filterContoursWithinRect(
                           getCentroid(secondVerticalContour[6]),
                           math2W,
                           math2H,
                           darkContours
                       )

                   // An option counts only when exactly one dark contour contains it; the results
                   // fill answers[43..48].
                   for (i in 0..5) {

                       for (j in 0..3) {
                           var contourInsidePoints: ArrayList<MatOfPoint> = arrayListOf()
                           for (contour in subQ7FourOptionsContours) {

                               if (isPointInsideContour(
                                       math2Points[i][j],
                                       contour
                                   )
                               ) {
                                   contourInsidePoints.add(contour)

                               }
                           }

                           if(contourInsidePoints.size == 1){
                               answers[i + 43].add(j.toString())
                               omrBubbles[i + 43][j] = math2Points[i][j]
                           }

                       }
                   }

                   // Maths numerical grids come from fourth column 12..32 and last column 12..32,
                   // and the minus bubbles from the fourth column.
                   var qPoints411 = getQpointsIntMultiDigits(
                       fourthVerticalContour.subList(12, 33),
                       lastVerticalContour.subList(12, 33),
                       meanWidth
                   )

                   var qPoints412 = getSectionThreeDotPoints(
                       fourthVerticalContour.subList(12, 33),
                       lastVerticalContour.subList(12, 33),
                       meanWidth
                   )

                   var qPoints413 = getSectionThreeMinusPoints(
                       fourthVerticalContour.subList(12, 33),
                       meanWidth
                   )


                   for (i in 0..5) {

                       // Same offsets as questions 13..18 (10.8 spacings down, then 3.5 per
                       // question), but anchored at the fourth column's first contour.
                       var regionX = getCentroidX(fourthVerticalContour[0])
                       var regionY =
                           getCentroidY(fourthVerticalContour[0]) + 108 * (meanDistanceOfConsecutiveContours) / 10 + i * meanDistanceOfConsecutiveContours * 17.5 / 5

                       // Dark contours within the question region
                       var section4Contours =
                           filterContoursWithinRect(
                               Point(regionX, regionY),
                               phy11W,
                               phy11H,
                               darkContours
                           )

                       // Decoded like the other numerical blocks into index i+49, which reaches
                       // the last answer slot, 54, at i = 5.
                       var mergeEvenAndOddDigits = ""

                       // Add minus
                       for (contour in section4Contours) {
                           if (isPointInsideContour(qPoints413[i], contour)) {
                               mergeEvenAndOddDigits += "-"
                               omrBubbles[i+49][0] = qPoints413[i]
                           }
                       }

                       // Even columns hold digits, odd columns hold decimal points
                       for(j in 0..12){
                           if(j%2 ==0){
                               var yDigit: ArrayList<Int> = arrayListOf()
                               var index: ArrayList<Int> = arrayListOf()
                               for (y in 0..9) {

                                   for(contourIndex in section4Contours.indices){
                                       val contour = section4Contours[contourIndex]

                                       if (isPointInsideContour(qPoints411[i][j/2][y], contour)) {
                                           yDigit.add(y)
                                           index.add(contourIndex)
                                           omrBubbles[i+49][j+1] = qPoints411[i][j/2][y]
                                       }
                                   }
                               }
                               if(yDigit.size == 0){
                                   mergeEvenAndOddDigits += "X"
                               }else if(yDigit.size == 1){
                                   mergeEvenAndOddDigits += yDigit[0]
                               }else if(yDigit.size == 2 && index[0] == index[1]){
                                   // Two bubbles inside one contour: keep the one the contour is closer to
                                   if(findCloserPoint(section4Contours[index[0]], qPoints411[i][j/2][yDigit[0]], qPoints411[i][j/2][yDigit[1]]) == 1){
                                       omrBubbles[i+49][j+1] = qPoints411[i][j/2][yDigit[0]]
                                       mergeEvenAndOddDigits += yDigit[0]
                                   }else{
                                       omrBubbles[i+49][j+1] = qPoints411[i][j/2][yDigit[1]]
                                       mergeEvenAndOddDigits += yDigit[1]
                                   }
                               }else{
                                   omrBubbles[i+49][j+1] = Point(0.0,0.0)
                                   mergeEvenAndOddDigits += "X"
                               }
                           }else{
                               for (contour in section4Contours) {

                                   if (isPointInsideContour(qPoints412[i][(j-1)/2], contour)) {
                                       mergeEvenAndOddDigits += "."
                                       omrBubbles[i+49][j+1] = qPoints412[i][(j-1)/2]
                                   }
                               }
                           }
                       }

                       answers[i+49] = arrayListOf(mergeEvenAndOddDigits)

                   }

                   // Freezing on the worker before posting makes its next analyze call return at
                   // once, so no other frame is decoded into the same lists. It also stops the
                   // preview step below from replacing the shown image.
                   freezeCamera.value = true
                   // The callback receives the live lists and transformedCopy and takes ownership
                   // of the copy. The copy is released here only when the column check fails.
                   ThreadUtils.runOnUiThread {
                       onAnswersDetected(answers, omrBubbles, rollNumberBubbles, transformedCopy)
                   }

               } else transformedCopy.release()
            }

            // Drops the alpha channel, so convertSrcMatToBitMap receives a three-channel frame.
            Imgproc.cvtColor(originalMat, originalMat, Imgproc.COLOR_BGRA2BGR)
            // Posted to the UI thread so the Compose state is written there. originalMat is
            // released inside the posted block, after its conversion, because the worker no longer
            // uses it. When this frame froze the camera, nothing is shown.
            ThreadUtils.runOnUiThread {
                if (!freezeCamera.value) {
                    val bitmap: Bitmap? = convertSrcMatToBitMap(originalMat)
                    bitmap?.let {
                        cameraBitmap.value = bitmap
                    }
                }
                originalMat.release()
            }

            // Closing the image here lets the worker receive the next frame; with
            // KEEP_ONLY_LATEST, only the newest frame that arrived meanwhile is kept.
            image.close()
        }
    }

    /**
     * Loads OpenCV, asks for the camera permission, builds the page URL, sets up the Compose
     * content, binds the camera once its provider is ready, and lays out the answer and bubble
     * slots.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Loads the OpenCV native library, which the analyser's Mat and Imgproc calls need.
        OpenCVLoader.initDebug()

        EasyPermissions.requestPermissions(
            this,
            "Need camera permission to scan OMR",
            CAMERA_REQUEST_CODE,
            android.Manifest.permission.CAMERA
        )

        vibrator = this.getSystemService(VIBRATOR_SERVICE) as Vibrator


        // The provider future completes asynchronously, and binding happens in its listener below.
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)

        // One empty holder is handed to both the Compose content and the results callback, so both
        // work with the same WebAppInterface reference.
        val webInterface = Ref.ObjectRef<WebAppInterface>()
        val queryParams = intent.getStringExtra("queryparams")

        // The queryparams extra is parsed as JSON into OMRDetails. Its fields supply the host and
        // the query parameters of the page URL.
        val omrDetails = Gson().fromJson(queryParams, OMRDetails::class.java)

        // Use the given host, otherwise the default one
        val baseUrl =
             if(omrDetails.hostName?.isNotEmpty() == true) omrDetails.hostName else "omr-portal.example"

        // testName, branch, course_type and paper are inserted into the query string exactly as
        // given.
        val url =
            "https://$baseUrl/OMRScannerApp?testName=${omrDetails.testName}&branch=${omrDetails.branch}&course_type=${omrDetails.course_type}&paper=${omrDetails.paper}"


        setContentView(R.layout.activity_camera)


        val composeView = findViewById<ComposeView>(R.id.compose_view)
        // The content receives the page URL, this activity and the shared interface holder.
        composeView.setContent { CameraContentJeeAdv20P2(url, this, webInterface).Content() }

        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)

        // Runs on the main executor once the provider is ready. A failure to get the provider is
        // printed and leaves the camera unbound.
        cameraProviderFuture.addListener({
            try {
                val cameraProvider = cameraProviderFuture.get()
                // The analyser keeps references to these lists, so later resets must refill the
                // same list objects. answers, omrBubbles and omrRollNumberBubbles are only ever
                // cleared and refilled, never reassigned.
                bindImageAnalysis(
                    cameraProvider,
                    answers,
                    omrBubbles,
                    omrRollNumberBubbles,
                    cameraBitmap,
                    freezeCamera,
                    CameraActivityJeeAdv20P2ResultsCallback(this, webInterface)
                )

            } catch (e: ExecutionException) {
                e.printStackTrace()
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }, ContextCompat.getMainExecutor(this))

        // Storing answer x,y points in a arraylist, index 0 is kept for the roll number
        omrBubbles.add(arrayListOf(Point(0.0,0.0)))
        // The loop adds 55 answer lists but only 54 bubble lists, because no range covers i = 54.
        // With the roll slot added first, both lists have 55 entries and answers[k] pairs with
        // omrBubbles[k].
        for(i in 0..54){
            answers.add(arrayListOf())
            // Single answer questions
            if(i in 0 until 6 || i in 18 until 24 || i in 36 until 42){
                // i in 0..5, 18..23 and 36..41 become slots 1..6, 19..24 and 37..42, each holding
                // one point.
                omrBubbles.add(arrayListOf(Point(0.0,0.0)))
            }
            // Four option multiple answer questions
            if(i in 6 until 12 || i in 24 until 30 || i in 42 until 48){
                // Slots 7..12, 25..30 and 43..48, one point per option.
                omrBubbles.add(arrayListOf(Point(0.0,0.0),Point(0.0,0.0),Point(0.0,0.0),Point(0.0,0.0)))
            }
            // Numerical answer questions
            if(i in 12 until 18 || i in 30 until 36 || i in 48 until 54){
                // Slots 13..18, 31..36 and 49..54: point 0 for the minus sign, points 1..13 for
                // the digit and dot columns.
                omrBubbles.add(arrayListOf(Point(0.0,0.0),Point(0.0,0.0),Point(0.0,0.0),Point(0.0,0.0),Point(0.0,0.0),
                    Point(0.0,0.0),Point(0.0,0.0),Point(0.0,0.0),Point(0.0,0.0),Point(0.0,0.0),Point(0.0,0.0),Point(0.0,0.0),Point(0.0,0.0),Point(0.0,0.0)))
            }
        }

        //Adding roll number digit slots
        for(i in 0 until 7){
            // Seven empty roll entries let answers[0][i] be read by touch editing by column. A
            // successful decode replaces this list with the decoded one.
            answers[0].add("")
            omrRollNumberBubbles.add(Point(0.0,0.0))
        }
    }


    /**
     * Builds the analysis use case around the given lists and binds it, together with a preview,
     * to the back camera for this activity's lifecycle.
     */
    private fun bindImageAnalysis(
        cameraProvider: ProcessCameraProvider,
        answers: MutableList<ArrayList<String>>,
        omrBubbles: MutableList<ArrayList<Point>>,
        rollNumberBubbles : MutableList<Point>,
        bitmap: MutableState<Bitmap>,
        freezeCamera: MutableBoolean,
        onOmrDetected: (MutableList<ArrayList<String>>, MutableList<ArrayList<Point>>, MutableList<Point>, Mat) -> Unit
    ) {
        // 720x1012 is only a target, so the delivered size can differ; analyze crops using the
        // actual buffer dimensions.
        val imageAnalysis = ImageAnalysis.Builder()
            .setTargetResolution(Size(720, 1012))
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()
        // A single worker thread keeps frames strictly sequential. The flag parity and the freeze
        // check rely on that order.
        imageAnalysis.setAnalyzer(
            Executors.newFixedThreadPool(1), ImageAnalyser(
                answers, omrBubbles, rollNumberBubbles, bitmap, freezeCamera,mainData, flag = flag, onOmrDetected
            )
        )

        val preview: Preview = Preview.Builder()
            .build()

        val cameraSelector = CameraSelector.Builder()
            .requireLensFacing(CameraSelector.LENS_FACING_BACK)
            .build()

        // Binding to this activity's lifecycle starts and stops the camera along with it.
        cameraProvider.bindToLifecycle(
            this,
            cameraSelector,
            imageAnalysis,
            preview
        )
    }

    /**
     * Applies a tap on the frozen image. It maps the touch to bitmap coordinates, recomputes the
     * bubble grids from mainData[0], toggles any bubble near the tap in answers and in its
     * highlight, then passes answers to onAnswerSelected.
     */
    fun markSelectedOption(
        bitmap: MutableState<Bitmap>,
        xTouch: Float,
        yTouch: Float,
        screenWidth: Float,
        onAnswerSelected: (MutableList<ArrayList<String>>) -> Unit
    ) {

        // There is nothing to edit before a sheet has been decoded.
        if(mainData.size < 1) return

        val firstVerticalContour = mainData[0].firstVerticalContours
        val lastVerticalContour = mainData[0].lastVerticalContours
        val fourthVerticalContour = mainData[0].fourthVerticalContours
        val thirdVerticalContour = mainData[0].thirdVerticalContours
        val secondVerticalContour = mainData[0].secondVerticalContours

        // Uses the same column counts as the analyser, so the grids built here match the ones used
        // for decoding.
        if (
            firstVerticalContour.size == 33 &&
            lastVerticalContour.size == 33 &&
            secondVerticalContour.size == 11 &&
            fourthVerticalContour.size == 33 &&
            thirdVerticalContour.size == 22
        ) {

            val meanWidth = meanWidth(firstVerticalContour, lastVerticalContour)
            val meanDistanceOfConsecutiveCntrs =
                meanDistanceOfConsecutiveContours(firstVerticalContour)

            // Converts screen coordinates to bitmap pixels. A 720-pixel bitmap on a 1080-wide
            // screen maps a tap at x 540 to 360.
            val touchRelativeX = bitmap.value.width * (xTouch / screenWidth.toDouble())
            val touchRelativeY = bitmap.value.height * (yTouch / screenWidth.toDouble())

            val touchedRegion = getTouchedRegion(
                touchRelativeX,
                touchRelativeY,
                mainData[0],
                meanWidth,
                meanDistanceOfConsecutiveCntrs
            )


            println("Touched region is ------------------- $touchedRegion")

            // A region name maps to a section by the character it contains, checked in the order
            // 1, 2, 3, then roll. Anything else gives "0" and changes nothing, though
            // onAnswerSelected is still called.
            val touchedSection = when {
                touchedRegion.contains("1") -> "1"
                touchedRegion.contains("2") -> "2"
                touchedRegion.contains("3") -> "3"
                touchedRegion.contains("roll") -> "roll"
                else -> "0"
            }

            when(touchedSection){
                "roll"->{
                    // Same roll number grid as during decoding, built from the first six contours
                    // of the fourth and last columns.
                    val rollNoPoints = getRollNumberPoints(
                        fourthVerticalContour.subList(0,6),
                        lastVerticalContour.subList(0,6),
                        meanWidth,
                        meanDistanceOfConsecutiveCntrs
                    )
                    for(i in 0..6){
                        for(j in 0..9){
                            // The tap radius is 0.3 spacings, or 6 px for spacing 20. Tapping the
                            // digit already set turns the column to "X" and clears its highlight;
                            // tapping another digit replaces it.
                            if(distance(rollNoPoints[i][j],Point(touchRelativeX,touchRelativeY)) < 0.3 * meanDistanceOfConsecutiveCntrs && answers[0].size > 0){
                                if(answers[0].size > 0 && answers[0][i] == j.toString()) {
                                    answers[0][i] = "X"
                                    omrRollNumberBubbles[i] = Point(0.0,0.0)
                                }
                                else {
                                    answers[0][i] = j.toString()
                                    omrRollNumberBubbles[i] = rollNoPoints[i][j]
                                }
                            }
                        }
                    }
                }
                "1"->{
                    // ps1, cs1 and ms1 select the column pair, subject and first answer index (1,
                    // 19 or 37) that decoding used for that block.
                    val listOne = when(touchedRegion){
                        "ps1" -> firstVerticalContour.subList(0,6)
                        "cs1" -> secondVerticalContour.subList(0,6)
                        "ms1" -> secondVerticalContour.subList(0,6)
                        else -> emptyList()
                    }
                    val listTwo = when(touchedRegion){
                        "ps1" -> secondVerticalContour.subList(0,6)
                        "cs1" -> fourthVerticalContour.subList(0,6)
                        "ms1" -> fourthVerticalContour.subList(0,6)
                        else -> emptyList()
                    }
                    val subject = when(touchedRegion){
                        "ps1" -> "phy"
                        "cs1" -> "chem"
                        "ms1" -> "math"
                        else -> ""
                    }
                    val questionAnswers = when(touchedRegion){
                        "ps1" -> 1
                        "cs1" -> 19
                        "ms1" -> 37
                        else -> 0
                    }

                    val qPoints = getFirstSectionPoints(
                        listOne,
                        listTwo,
                        meanWidth,
                        meanDistanceOfConsecutiveCntrs,
                        subject
                    )

                    // Tapping the current digit leaves an empty string in slot 0 rather than an
                    // empty list. Tapping any other digit replaces the whole list with that digit.
                    for(i in 0..5){
                        for(j in 0..9){
                            if(distance(qPoints[i][j],Point(touchRelativeX,touchRelativeY)) < 0.3 * meanDistanceOfConsecutiveCntrs){

                                if(answers[i+questionAnswers].size > 0 && answers[i+questionAnswers][0] == j.toString()) {
                                    answers[i+questionAnswers][0] = ""
                                    omrBubbles[i+questionAnswers][0] = Point(0.0,0.0)
                                }
                                else {
                                    answers[i+questionAnswers].clear()
                                    answers[i+questionAnswers].add(j.toString())
                                    omrBubbles[i+questionAnswers][0] = qPoints[i][j]
                                }


                            }
                        }
                    }

                }
                "2"->{

                    // ps2, cs2 and ms2 map to the full columns and to first indices 7, 25 and 43.
                    val listOne = when(touchedRegion){
                        "ps2" -> firstVerticalContour
                        "cs2" -> secondVerticalContour
                        "ms2" -> secondVerticalContour
                        else -> emptyList()
                    }
                    val listTwo = when(touchedRegion){
                        "ps2" -> secondVerticalContour
                        "cs2" -> fourthVerticalContour
                        "ms2" -> fourthVerticalContour
                        else -> emptyList()
                    }
                    val subject = when(touchedRegion){
                        "ps2" -> "phy"
                        "cs2" -> "chem"
                        "ms2" -> "math"
                        else -> ""
                    }
                    val questionAnswers = when(touchedRegion){
                        "ps2" -> 7
                        "cs2" -> 25
                        "ms2" -> 43
                        else -> 0
                    }

                    val qPoints = getSecondSectionPoints(
                        listOne,
                        listTwo,
                        meanWidth,
                        meanDistanceOfConsecutiveCntrs,
                        subject
                    )

                    for(i in 0..5){
                        for(j in 0..3){
                            if(distance(qPoints[i][j],Point(touchRelativeX,touchRelativeY)) < 0.3 * meanDistanceOfConsecutiveCntrs){


                                // Options are toggled one at a time, so several can be set. For
                                // example, ["0"] followed by a tap on option 2 gives ["0", "2"],
                                // and tapping 0 again leaves ["2"].
                                if(answers[i+questionAnswers].indexOf(j.toString()) != -1) {
                                    answers[i+questionAnswers].removeAt(answers[i+questionAnswers].indexOf(j.toString()))
                                    omrBubbles[i+questionAnswers][j] = Point(0.0,0.0)
                                }
                                else {
                                    answers[i+questionAnswers].add(j.toString())
                                    omrBubbles[i+questionAnswers][j] = qPoints[i][j]
                                }

                            }
                        }
                    }
                }
                "3"->{
                    // ps3, cs3 and ms3 use the same contour ranges as decoding, so the recomputed
                    // bubbles line up with the decoded grid.
                    val listOne = when(touchedRegion){
                        "ps3" -> firstVerticalContour.subList(12,33)
                        "cs3" -> thirdVerticalContour.subList(1,22)
                        "ms3" -> fourthVerticalContour.subList(12,33)
                        else -> emptyList()
                    }
                    val listTwo = when(touchedRegion){

                        "ps3" -> thirdVerticalContour.subList(1,22)
                        "cs3" -> fourthVerticalContour.subList(12,33)
                        "ms3" -> lastVerticalContour.subList(12,33)

                        else -> emptyList()
                    }

                    val questionAnswers = when(touchedRegion){
                        "ps3" -> 13
                        "cs3" -> 31
                        "ms3" -> 49
                        else -> 0
                    }

                    val qPointsIntMultDigits = getQpointsIntMultiDigits(
                        listOne,
                        listTwo,
                        meanWidth,
                    )
                    val sectionThreeDotPointsList = getSectionThreeDotPoints(
                        listOne,
                        listTwo,
                        meanWidth
                    )
                    val sectionThreeMinusPointsList = getSectionThreeMinusPoints(
                        listOne,
                        meanWidth
                    )

                    for(i in 0..5){
                        // This string is read once and is the base for every edit to this question
                        // during the tap. It relies on slot 0 holding the numerical string.
                        val ansString : String = answers[i+questionAnswers][0]

                        // Adding neg sign
                        if(distance(sectionThreeMinusPointsList[i],Point(touchRelativeX,touchRelativeY)) < 0.2 * meanDistanceOfConsecutiveCntrs){

                            // The minus is removed by dropping the first character, which relies
                            // on "-" leading the string when present, as decoding writes it.
                            if(ansString.contains("-")) {
                                answers[i+questionAnswers][0] = StringBuilder(ansString).deleteCharAt(0).toString()
                                omrBubbles[i+questionAnswers][0] = Point(0.0,0.0)
                            }
                            else {
                                answers[i+questionAnswers][0] = "-$ansString"
                                omrBubbles[i+questionAnswers][0] = sectionThreeMinusPointsList[i]
                            }
                        }


                        // j walks the same 0..12 layout as decoding, with a tap radius of 0.2
                        // spacings. Even j tests digit column j/2 and odd j tests a dot; the
                        // highlight slot is j+1.
                        var j = 0
                        while (j < 13) {
                            if(j % 2 == 0){
                                for(k in 0..9){
                                    if(distance(qPointsIntMultDigits[i][j / 2][k],Point(touchRelativeX,touchRelativeY)) < 0.2 * meanDistanceOfConsecutiveCntrs){
                                        println("Prev $ansString")

                                        // checkChar and sectionTouchOperation receive position j/2
                                        // + 1, which is 1..7. If the tapped digit is already in
                                        // that position it becomes "X"; otherwise it becomes the
                                        // tapped digit.
                                        if (checkChar(ansString, j / 2 + 1, k.toString())) {
                                            answers[i+questionAnswers][0] = sectionTouchOperation(ansString, j / 2 + 1, "X")
                                            omrBubbles[i+questionAnswers][j+1] = Point(0.0,0.0)
                                        } else {
                                            answers[i+questionAnswers][0] = sectionTouchOperation(
                                                ansString,
                                                j / 2 + 1,
                                                k.toString()
                                            )
                                            omrBubbles[i+questionAnswers][j+1] = qPointsIntMultDigits[i][j / 2][k]
                                        }
                                        println("After ${answers[i+questionAnswers][0]}")
                                    }
                                }
                            }else{
                                if(distance(sectionThreeDotPointsList[i][(j + 1) / 2 - 1],Point(touchRelativeX,touchRelativeY)) < 0.2*meanDistanceOfConsecutiveCntrs){
                                    // For odd j, (j + 1) / 2 - 1 equals (j - 1) / 2, so both
                                    // expressions pick dot 0..5. A null result changes nothing,
                                    // and a negative one inserts "." at its negation. Any other
                                    // result removes the character at dotPos + 1.
                                    val dotPos = checkDotChar(ansString, (j - 1) / 2 + 1)
                                    if (dotPos != null) {
                                        if (dotPos < 0) {
                                            answers[i+questionAnswers][0] = insertCharAtIndex(ansString, 0 - dotPos, '.')
                                            omrBubbles[i+questionAnswers][j+1] = sectionThreeDotPointsList[i][(j + 1) / 2 - 1]
                                        } else {
                                            answers[i+questionAnswers][0] = removeCharAtIndex(ansString, dotPos + 1)
                                            omrBubbles[i+questionAnswers][j+1] = Point(0.0,0.0)
                                        }
                                    }
                                }
                            }
                            j++
                        }
                    }
                }
            }
            // Called after every tap in an accepted layout, even when no bubble was hit.
            onAnswerSelected(answers);
        }
    }

    /**
     * JavaScript bridge for the embedded page: it lets the page restart a scan and lets native
     * code push results back. The context must be a CameraActivityJeeAdv20P2, because startOMRScan
     * casts it.
     */
    class WebAppInterface(private val activity: Context, private val webView: WebView) {


        @JavascriptInterface
        fun startOMRScan(omrDetails: String) {
            // Rebuilds the scan state the same way onCreate does. Methods marked
            // @JavascriptInterface are called on a WebView background thread, not on the UI
            // thread.
            val cameraActivity = activity as CameraActivityJeeAdv20P2
            // Restarts the parity so the first transformed frame of a new scan gets the cleanup.
            cameraActivity.flag.value = 0;
            cameraActivity.answers.clear()
            cameraActivity.omrBubbles.clear()
            cameraActivity.omrRollNumberBubbles.clear()

            // Roll slot first, then the same 55 answer lists and 54 bubble lists as in onCreate,
            // so indices keep pairing answers[k] with omrBubbles[k].
            cameraActivity.omrBubbles.add(arrayListOf(Point(0.0,0.0)))
            for(i in 0..54){
                cameraActivity.answers.add(arrayListOf())
                // Single answer questions
                if(i in 0 until 6 || i in 18 until 24 || i in 36 until 42){
                    cameraActivity.omrBubbles.add(arrayListOf(Point(0.0,0.0)))
                }
                // Four option multiple answer questions
                if(i in 6 until 12 || i in 24 until 30 || i in 42 until 48){
                    cameraActivity.omrBubbles.add(arrayListOf(Point(0.0,0.0),Point(0.0,0.0),Point(0.0,0.0),Point(0.0,0.0)))
                }
                // Numerical answer questions
                if(i in 12 until 18 || i in 30 until 36 || i in 48 until 54){
                    cameraActivity.omrBubbles.add(arrayListOf(Point(0.0,0.0),Point(0.0,0.0),Point(0.0,0.0),Point(0.0,0.0),Point(0.0,0.0),
                        Point(0.0,0.0),Point(0.0,0.0),Point(0.0,0.0),Point(0.0,0.0),Point(0.0,0.0),Point(0.0,0.0),Point(0.0,0.0),Point(0.0,0.0),Point(0.0,0.0)))
                }
            }

            // Seven empty roll entries and seven cleared roll highlights, as in onCreate.
            for(i in 0 until 7){
                cameraActivity.answers[0].add("")
                cameraActivity.omrRollNumberBubbles.add(Point(0.0,0.0))
            }

            // Clearing mainData stops taps from editing against the previous sheet until a new one
            // is decoded.
            cameraActivity.mainData.clear()

            cameraActivity.scale.value = 1f
            cameraActivity.rotation.value = 0f
            cameraActivity.offset.value = Offset.Zero
            // Unfreezing comes last, so frames are decoded only after the lists have been rebuilt.
            cameraActivity.freezeCamera.value = false

        }




        /**
         * Pushes a result string into the page by calling its updateFromNative function.
         */
        fun sendDataToWebView(result: String) {
            // Send the data to WebView using JavaScript, escaped for a double quoted string
            val escapedResult = result.replace("\\", "\\\\").replace("\"", "\\\"")
            // Backslashes are escaped before quotes, because in the other order the backslashes
            // added for quotes would be doubled. For example, a"b becomes a\"b.
            webView.evaluateJavascript("javascript: updateFromNative(\" $escapedResult \")", null)
        }
    }

}
