/*
 * Reads a JEE Advanced 2020 paper 1 answer sheet from the back camera and lets the user correct
 * the result by tapping. onCreate parses the intent's JSON, builds the web page URL, sizes the
 * answer lists and binds ImageAnalyser on a single-thread executor. Each frame is cropped, rotated
 * and warped to the sheet, then thresholded. It is read only when the marker counts match paper 1.
 * readSheet then fills answers, omrBubbles and omrRollNumberBubbles, the camera freezes, and the
 * handler gets those same lists on the UI thread. markSelectedOption edits them on taps using the
 * geometry kept in mainData, and startOMRScan resets everything and unfreezes.
 */
package com.elretor.admin

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Vibrator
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
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref
import kotlin.math.min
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
 * JEE Advanced 2020 paper 1. Per subject (physics 1-18, chemistry 19-36, maths 37-54): section 1,
 * 6 single choice questions of 4 options (rows 0-3); section 2, 6 one-or-more questions of 4
 * options (rows 5-8); section 3, 6 numerical questions (the last 22 rows). Index 0 of answers is
 * the 7 digit roll number.
 */
class CameraActivityJeeAdv20P1 : AppCompatActivity() {

    var vibrator: Vibrator? = null
    private val CAMERA_REQUEST_CODE = 100
    /**
     * Compose state holding the image on screen. It starts as a blank 200x200 bitmap and each
     * assignment recomposes the view.
     */
    val cameraBitmap = mutableStateOf(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888))

    /**
     * One point per roll-number column, seven in all. Point(0, 0) means no single digit is marked
     * there.
     */
    var omrRollNumberBubbles: MutableList<Point> = mutableListOf()
    /**
     * Index 0 is unused. Indices 1–54 match the questions. Option questions have 4 slots.
     * Numerical ones have 14: minus at 0, digit c at 2c+1, and the dot after digit c at 2c+2.
     */
    var omrBubbles: MutableList<ArrayList<Point>> = mutableListOf()
    var srcWithOutBubbles: Mat? = null

    /**
     * When true, the analyser drops frames. It is set once a sheet is read and cleared again only
     * by startOMRScan.
     */
    private var freezeCamera = MutableBoolean(false)
    /**
     * Holds at most the one PrimePoints of the last read sheet. Taps reuse its geometry, so they
     * line up with what readSheet saw.
     */
    private val mainData: MutableList<PrimePoints> = mutableListOf()

    // obtain the Firebase Analytics instance.
    var firebaseAnalytics = FirebaseAnalytics.getInstance(this)

    /**
     * Zoom, rotation and pan of the shown image, all put back to identity by startOMRScan.
     */
    var scale = mutableStateOf(1f)
    var rotation = mutableStateOf(0f)
    var offset = mutableStateOf(Offset.Zero)
    private val answers: MutableList<ArrayList<String>> = mutableListOf()
    /**
     * Counts frames that reached the warp step. Even values get the open/close cleanup and odd
     * values do not, so consecutive frames try both variants.
     */
    var flag = mutableStateOf(0)
    private val subjects = listOf("phy", "chem", "math")

    private inner class ImageAnalyser(
        val onAnswersDetected: (List<ArrayList<String>>, List<ArrayList<Point>>, List<Point>, Mat) -> Unit
    ) : ImageAnalysis.Analyzer {
        // Every return path closes the ImageProxy. CameraX delivers no further frames to this
        // analyser until the current one is closed.
        override fun analyze(image: ImageProxy) {
            // If camera should be frozen, return immediately
            if (freezeCamera.value) {
                image.close()
                return
            }

            // Convert camera image to bitmap and crop a centered square
            val buffer = image.image?.let { toBitmap(it) } ?: return image.close()
            // Crops a centred square. For example, a 1012x720 buffer gives side 720, left offset
            // (1012-720)/2 = 146 and top offset 0.
            val side = min(buffer.width, buffer.height)
            val originalMat = Mat()
            Utils.bitmapToMat(
                Bitmap.createBitmap(buffer, (buffer.width - side) / 2, (buffer.height - side) / 2, side, side)
                    .copy(Bitmap.Config.ARGB_8888, true), originalMat
            )
            // The Mat already holds its own pixels, so the source bitmap can go.
            buffer.recycle()
            // All later coordinates, including the touch mapping, are in this rotated frame.
            Core.rotate(originalMat, originalMat, Core.ROTATE_90_CLOCKWISE)

            val points = detectOMR(originalMat)
            if (points != null) {
                for (pt in points.toArray()) {
                    Imgproc.circle(originalMat, pt, 14, Scalar(57.0, 208.0, 184.0), 5)
                }
                val result = fourPointTransform(originalMat, points, 200.0, 50.0)
                points.release()
                // This copy is kept before thresholding. It supplies the grey levels for
                // filterDarkContours and is the image handed on when the sheet is read.
                val transformedCopy = result.clone()
                // Pixels at or below 100 become 255 and brighter ones 0, so pencil marks and
                // printed markers become white foreground for contour finding.
                Imgproc.threshold(result, result, 100.0, 255.0, Imgproc.THRESH_BINARY_INV)
                if (flag.value % 2 == 0) {
                    val kernel = Mat(org.opencv.core.Size(3.0, 3.0), CvType.CV_8UC1, Scalar(255.0))
                    Imgproc.morphologyEx(result, result, Imgproc.MORPH_OPEN, kernel)
                    Imgproc.morphologyEx(result, result, Imgproc.MORPH_CLOSE, kernel)
                    kernel.release()
                }
                flag.value++

                val detectedPoints = detectAdv2020Points(result, "P1")
                // fourPointTransform hands back the frame itself when it fails
                if (result !== originalMat) result.release()
                if (isPaper1(detectedPoints)) {
                    // Bubbles are tested only against contours that filterDarkContours keeps at
                    // level 120, so faint outlines do not count as marks.
                    readSheet(detectedPoints, filterDarkContours(transformedCopy, detectedPoints.allContours, 120.0))
                    // Frozen here, so no later frame is read into the same lists
                    freezeCamera.value = true
                    // The live lists are passed, not copies, so later taps through
                    // markSelectedOption change what the handler was given.
                    runOnUiThread { onAnswersDetected(answers, omrBubbles, omrRollNumberBubbles, transformedCopy) }
                } else transformedCopy.release()
            }

            // The alpha channel is dropped before conversion to the preview bitmap.
            Imgproc.cvtColor(originalMat, originalMat, Imgproc.COLOR_BGRA2BGR)
            // The Mat is released only after the UI thread has converted it. While frozen, the
            // preview is not replaced, so the detected sheet stays on screen.
            runOnUiThread {
                if (!freezeCamera.value) cameraBitmap.value = convertSrcMatToBitMap(originalMat)
                originalMat.release()
            }
            image.close()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Loads the OpenCV native libraries. The Boolean result is ignored.
        OpenCVLoader.initDebug()

        EasyPermissions.requestPermissions(
            this,
            "Need camera permission to scan OMR",
            CAMERA_REQUEST_CODE,
            android.Manifest.permission.CAMERA
        )

        vibrator = this.getSystemService(VIBRATOR_SERVICE) as Vibrator

        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)

        // Empty until the composable creates the WebView. The result handler reads it later, so it
        // must not be captured by value.
        val webInterface = Ref.ObjectRef<WebAppInterface?>()
        val omrDetails = Gson().fromJson(intent.getStringExtra("queryparams"), OMRDetails::class.java)

        // Use the given host, otherwise the default one
        val baseUrl =
            if (omrDetails.hostName?.isNotEmpty() == true) omrDetails.hostName else "omr-portal.example"

        val url =
            "https://$baseUrl/OMRScannerApp?testName=${omrDetails.testName}&branch=${omrDetails.branch}&course_type=${omrDetails.course_type}&paper=${omrDetails.paper}"

        // The lists must be sized before the analyser is bound, since readSheet writes into fixed
        // indices.
        initializeOMRStructure()

        setContentView(R.layout.activity_camera)
        findViewById<ComposeView>(R.id.compose_view).setContent { CameraActivityJeeAdv20P1Content(url, this, webInterface) }

        // Runs on the main executor once the camera provider is ready.
        cameraProviderFuture.addListener({
            try {
                // STRATEGY_KEEP_ONLY_LATEST drops older frames while one is still being analysed.
                val imageAnalysis = ImageAnalysis.Builder()
                    .setTargetResolution(Size(720, 1012))
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()
                // One worker thread means frames are analysed one at a time, so two frames never
                // write the shared lists at once.
                imageAnalysis.setAnalyzer(Executors.newFixedThreadPool(1), ImageAnalyser(OmrResultHandlerJeeAdv20P1(this, webInterface)))
                val cameraSelector = CameraSelector.Builder().requireLensFacing(CameraSelector.LENS_FACING_BACK).build()
                cameraProviderFuture.get().bindToLifecycle(
                    this, cameraSelector, imageAnalysis, Preview.Builder().build()
                )
            } catch (e: ExecutionException) {
                e.printStackTrace()
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }, ContextCompat.getMainExecutor(this))
    }

    // Answer slots: index 0 holds the roll number's 7 digits; each four-option question one point
    // per option; each numerical question the minus, then its 7 digits with the 6 dots between.
    private fun initializeOMRStructure() {
        answers.clear()
        omrBubbles.clear()
        omrRollNumberBubbles.clear()
        // For i from 0 to 53, question i+1 is numerical when i % 18 >= 12. For example, i = 12 is
        // question 13 with 14 slots, and i = 11 is question 12 with 4 slots.
        answers.add(ArrayList(List(7) { "" }))
        omrBubbles.add(arrayListOf(Point(0.0, 0.0)))
        for (i in 0 until 54) {
            answers.add(arrayListOf())
            omrBubbles.add(ArrayList(List(if (i % 18 < 12) 4 else 14) { Point(0.0, 0.0) }))
        }
        repeat(7) { omrRollNumberBubbles.add(Point(0.0, 0.0)) }
    }

    /**
     * Paper 1 is recognised only by exact counts of marker contours in the five columns. Any other
     * count rejects the frame.
     */
    private fun isPaper1(p: PrimePoints) =
        p.firstVerticalContours.size == 32 && p.lastVerticalContours.size == 32 &&
            p.secondVerticalContours.size == 9 && p.fourthVerticalContours.size == 32 &&
            p.thirdVerticalContours.size == 23

    // Columns between which each subject's sections 1 and 2 lie
    private fun optionColumns(p: PrimePoints) = listOf(
        p.firstVerticalContours to p.secondVerticalContours,
        p.secondVerticalContours to p.fourthVerticalContours,
        p.secondVerticalContours to p.fourthVerticalContours
    )

    // Each subject's section 3 columns: the 22 bottom rows (the box of getTouchedRegion)
    private fun numberColumns(p: PrimePoints) = listOf(
        p.firstVerticalContours.subList(10, 32) to p.thirdVerticalContours.subList(1, 23),
        p.thirdVerticalContours.subList(1, 23) to p.fourthVerticalContours.subList(10, 32),
        p.fourthVerticalContours.subList(10, 32) to p.lastVerticalContours.subList(10, 32)
    )

    // Digits, dots and minus of section 3: the dot of each question lies half a row above its
    // digits, so the dot rows are read from the list one row higher.
    private fun numberPoints(left: List<MatOfPoint>, right: List<MatOfPoint>, meanWidth: Double) = Triple(
        getSection320P1Points(left.subList(1, 22), right.subList(1, 22), meanWidth),
        get20P1Section3DotPoints(left.subList(0, 21), right.subList(0, 21), meanWidth),
        get20P1Section3MinusPoints(left.subList(1, 22), meanWidth)
    )

    /**
     * Reads the roll number, then for each subject sections 1 and 2, then section 3. meanWidth and
     * meanDist, taken from the first column, are the units for every box and radius.
     */
    private fun readSheet(p: PrimePoints, darkContours: List<MatOfPoint>) {
        val meanWidth = meanWidth(p.firstVerticalContours, p.lastVerticalContours)
        val meanDist = meanDistanceOfConsecutiveContours(p.firstVerticalContours)
        mainData.clear()
        mainData.add(p)

        val rollNumberPoints = getRollNumberPoints(
            p.fourthVerticalContours.subList(0, 6), p.lastVerticalContours.subList(0, 6), meanWidth, meanDist
        )
        // The box starts at the first roll marker and spans six marker gaps downward.
        val rollContours =
            filterContoursWithinRect(getCentroid(p.fourthVerticalContours[0]), meanWidth / 3, meanDist * 6, darkContours)
        // A hit is counted per contour, so one bubble inside two dark contours gives two entries
        // and the column becomes "X", as it does for zero or two marked digits.
        for (i in 0..6) {
            val marked = ArrayList<String>()
            for (j in 0..9) {
                for (contour in rollContours) {
                    if (isPointInsideContour(rollNumberPoints[i][j], contour)) {
                        omrRollNumberBubbles[i] = rollNumberPoints[i][j]
                        marked.add(j.toString())
                    }
                }
            }
            // If exactly one digit is marked keep it, otherwise mark the column as "X"
            if (marked.size != 1) omrRollNumberBubbles[i] = Point(0.0, 0.0)
            answers[0][i] = if (marked.size == 1) marked[0] else "X"
        }

        for (s in 0..2) {
            val (left, right) = optionColumns(p)[s]
            for (section in 1..2) {
                // For example, s = 1 and section 2 give 1 + 18 + 6 = 25, so questions 25–30.
                val q = 1 + 18 * s + 6 * (section - 1)
                val qPoints = getSection1Or2Points(left, right, meanWidth, meanDist, subjects[s], section)
                val contours = filterContoursWithinRect(
                    getCentroid(left[5 * (section - 1)]), meanWidth * (if (s == 0) 1 else 2) / 3, meanDist * 4, darkContours
                )
                for (i in 0..5) {
                    for (j in 0..3) {
                        // A bubble counts only when it lies in exactly one dark contour.
                        if (contours.count { isPointInsideContour(qPoints[i][j], it) } == 1) {
                            answers[q + i].add(j.toString())
                            omrBubbles[q + i][j] = qPoints[i][j]
                        }
                    }
                    // Section 1 is single choice: more than one marked bubble means no valid answer
                    if (section == 1 && answers[q + i].size > 1) {
                        answers[q + i].clear()
                        for (j in 0..3) omrBubbles[q + i][j] = Point(0.0, 0.0)
                    }
                }
            }

            val (numLeft, numRight) = numberColumns(p)[s]
            val (digits, dots, minus) = numberPoints(numLeft, numRight, meanWidth)
            // Gives the first numerical question of each subject: 13, 31 and 49.
            val q = 13 + 18 * s
            for (i in 0..5) {
                // Dark contours within this question's region, questions 3.5 rows apart
                val box = filterContoursWithinRect(
                    Point(getCentroidX(numLeft[0]), getCentroidY(numLeft[0]) - 7 * meanDist / 10 + i * meanDist * 17.5 / 5),
                    48 * meanWidth / 150, 225 * meanDist / 50, darkContours
                )
                var merged = ""
                if (box.any { isPointInsideContour(minus[i], it) }) {
                    merged += "-"
                    omrBubbles[q + i][0] = minus[i]
                }
                for (c in 0..6) {
                    val yDigit = ArrayList<Int>()
                    val index = ArrayList<Int>()
                    for (y in 0..9) {
                        for (contourIndex in box.indices) {
                            if (isPointInsideContour(digits[i][c][y], box[contourIndex])) {
                                yDigit.add(y)
                                index.add(contourIndex)
                            }
                        }
                    }
                    // One hit gives that digit. Two hits in the same contour go to
                    // findCloserPoint. No hit, hits in different contours, or three or more hits
                    // give null, which becomes "X".
                    val digit = when {
                        yDigit.size == 1 -> yDigit[0]
                        // Two bubbles inside one contour: keep the one the contour is closer to
                        yDigit.size == 2 && index[0] == index[1] ->
                            if (findCloserPoint(box[index[0]], digits[i][c][yDigit[0]], digits[i][c][yDigit[1]]) == 1) yDigit[0] else yDigit[1]
                        else -> null
                    }
                    merged += digit ?: "X"
                    omrBubbles[q + i][2 * c + 1] = if (digit != null) digits[i][c][digit] else Point(0.0, 0.0)
                    // A dot exists only between digits, so six per question.
                    if (c < 6 && box.any { isPointInsideContour(dots[i][c], it) }) {
                        merged += "."
                        omrBubbles[q + i][2 * c + 2] = dots[i][c]
                    }
                }
                // For example, a marked minus, digits 1 and 2, the dot after the second digit and
                // then 5 give "-12.5XXXX".
                answers[q + i] = arrayListOf(merged)
            }
        }
    }

    /**
     * Toggles the bubble nearest a tap and reports the whole answer list.
     */
    fun markSelectedOption(
        bitmap: MutableState<Bitmap>,
        xTouch: Float,
        yTouch: Float,
        screenWidth: Float,
        onAnswerSelected: (List<ArrayList<String>>) -> Unit
    ) {
        // Nothing happens until a sheet has been read.
        if (mainData.size < 1) return
        val p = mainData[0]
        val meanWidth = meanWidth(p.firstVerticalContours, p.lastVerticalContours)
        val meanDist = meanDistanceOfConsecutiveContours(p.firstVerticalContours)
        // Both axes are divided by screenWidth. For example, with screenWidth 1080 and a 720-wide
        // bitmap, a tap at x = 540 maps to 360.
        val touch = Point(bitmap.value.width * (xTouch / screenWidth.toDouble()), bitmap.value.height * (yTouch / screenWidth.toDouble()))
        val touchedRegion = getTouchedRegion(touch.x, touch.y, p, meanWidth, meanDist, paper = 1)
        // "ps1" to "ms3": the subject's first letter, then the section
        val s = "pcm".indexOf(touchedRegion[0])

        if (touchedRegion == "roll") {
            val rollNoPoints = getRollNumberPoints(
                p.fourthVerticalContours.subList(0, 6), p.lastVerticalContours.subList(0, 6), meanWidth, meanDist
            )
            for (i in 0..6) {
                for (j in 0..9) {
                    // Tapping the digit already held clears the column to "X". Tapping another
                    // digit replaces it.
                    if (distance(rollNoPoints[i][j], touch) < 0.3 * meanDist) {
                        val unmark = answers[0][i] == j.toString()
                        answers[0][i] = if (unmark) "X" else j.toString()
                        omrRollNumberBubbles[i] = if (unmark) Point(0.0, 0.0) else rollNoPoints[i][j]
                    }
                }
            }
        } else if (s >= 0 && touchedRegion[2] != '3') {
            val section = touchedRegion[2] - '0'
            val (left, right) = optionColumns(p)[s]
            val q = 1 + 18 * s + 6 * (section - 1)
            val qPoints = getSection1Or2Points(left, right, meanWidth, meanDist, subjects[s], section)
            for (i in 0..5) {
                for (j in 0..3) {
                    if (distance(qPoints[i][j], touch) < 0.3 * meanDist) {
                        // remove returns true only if the option was present, which makes the tap
                        // a toggle. Section 2 may hold several options.
                        if (answers[q + i].remove(j.toString())) {
                            omrBubbles[q + i][j] = Point(0.0, 0.0)
                        } else {
                            // Section 1 is single choice: the new option replaces the old one
                            if (section == 1) {
                                answers[q + i].clear()
                                for (o in 0..3) omrBubbles[q + i][o] = Point(0.0, 0.0)
                            }
                            answers[q + i].add(j.toString())
                            omrBubbles[q + i][j] = qPoints[i][j]
                        }
                    }
                }
            }
        } else if (s >= 0) {
            val (numLeft, numRight) = numberColumns(p)[s]
            val (digits, dots, minus) = numberPoints(numLeft, numRight, meanWidth)
            val q = 13 + 18 * s
            for (i in 0..5) {
                // Once mainData is set, readSheet has left exactly one string in each numerical
                // answer. The string is read once, before any edit in this loop.
                val ansString: String = answers[q + i][0]
                // Adding neg sign
                if (distance(minus[i], touch) < 0.2 * meanDist) {
                    val unmark = ansString.contains("-")
                    answers[q + i][0] = if (unmark) ansString.removePrefix("-") else "-$ansString"
                    omrBubbles[q + i][0] = if (unmark) Point(0.0, 0.0) else minus[i]
                }
                for (c in 0..6) {
                    for (k in 0..9) {
                        if (distance(digits[i][c][k], touch) < 0.2 * meanDist) {
                            // Digit positions are passed 1-based, as c + 1.
                            val unmark = checkChar(ansString, c + 1, k.toString())
                            answers[q + i][0] = sectionTouchOperation(ansString, c + 1, if (unmark) "X" else k.toString())
                            omrBubbles[q + i][2 * c + 1] = if (unmark) Point(0.0, 0.0) else digits[i][c][k]
                        }
                    }
                }
                for (d in 0..5) {
                    if (distance(dots[i][d], touch) < 0.2 * meanDist) {
                        // A null result skips the dot. A negative value is used as an insert
                        // position, and a non-negative one as the place where a dot is removed.
                        val dotPos = checkDotChar(ansString, d + 1) ?: continue
                        answers[q + i][0] =
                            if (dotPos < 0) insertCharAtIndex(ansString, -dotPos, '.') else removeCharAtIndex(ansString, dotPos + 1)
                        omrBubbles[q + i][2 * d + 2] = if (dotPos < 0) dots[i][d] else Point(0.0, 0.0)
                    }
                }
            }
        }
        // Called after every tap, even one that matched no bubble.
        onAnswerSelected(answers)
    }

    /**
     * The activity must be a CameraActivityJeeAdv20P1, or startOMRScan throws ClassCastException.
     */
    class WebAppInterface(private val activity: Context, private val webView: WebView) {

        // The page calls this to reset the screen for the next sheet
        @JavascriptInterface
        fun startOMRScan(omrDetails: String) {
            val cameraActivity = activity as CameraActivityJeeAdv20P1
            cameraActivity.flag.value = 0
            cameraActivity.mainData.clear()
            cameraActivity.initializeOMRStructure()
            cameraActivity.scale.value = 1f
            cameraActivity.rotation.value = 0f
            cameraActivity.offset.value = Offset.Zero
            cameraActivity.freezeCamera.value = false
        }

        fun sendDataToWebView(result: String) {
            // The result is placed between quotes with a space on each side. evaluateJavascript
            // must be called on the UI thread.
            webView.evaluateJavascript("javascript: updateFromNative(\" $result \")", null)
        }
    }
}
