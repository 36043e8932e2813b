/*
 * Reads a printed answer sheet from the back camera: the analyser crops each frame to a centred
 * square, rotates and thresholds it, finds four columns of 26 timing marks, and places bubbles by
 * fixed fractions along rows drawn between neighbouring columns. It fills answers[0] with
 * roll-number rows and answers[1..200] with one option each, records bubble centres, sets
 * freezeCamera and passes everything to the handler on the UI thread. While frozen,
 * markSelectedOption maps a tap through the same column lists to change one answer. startOMRScan
 * resets these shared lists behind the current frame and then unfreezes.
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
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.amazonaws.mobile.auth.core.internal.util.ThreadUtils
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import java.io.ByteArrayOutputStream
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import org.json.JSONObject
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
 * Being an AppCompatActivity, it is the LifecycleOwner that bindImageAnalysis binds the camera use
 * cases to, so analysis and preview stop and start with this screen.
 */
class CameraActivityNeet: AppCompatActivity() {
    /**
     * Timing-mark centres of the sheet's four columns, left to right, each sorted top to bottom by
     * the analyser. The same list objects are handed to ImageAnalyser, which writes them on the
     * analyser thread, and markSelectedOption reads them. The first and fourth lists are cleared
     * on every analysed frame; the second only once those two hold 26 points, and the third only
     * once the second does. An inner list can therefore still hold points from an earlier frame.
     */
    private val firstVerticalPoints = mutableListOf<OMRPoint>()
    private val secondVerticalPoints = mutableListOf<OMRPoint>()
    private val thirdVerticalPoints = mutableListOf<OMRPoint>()
    private val fourthVerticalPoints = mutableListOf<OMRPoint>()
    /**
     * A 200×200 placeholder until the analyser posts its first annotated frame; later frames
     * replace it on the UI thread only while freezeCamera is false.
     */
    val cameraBitmap = mutableStateOf(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888))
    /**
     * Filled in onCreate to 201 entries: index 0 holds seven roll-number row indices, and indices
     * 1 to 200 each hold either nothing or one option index from 0 to 3.
     */
    var answers = mutableListOf<ArrayList<Int>>()
    /**
     * Integer pixel coordinates in the rotated square frame that the analyser works on, which is
     * also the frame shown in cameraBitmap.
     */
    data class OMRPoint(val x: Int, val y: Int)
    /**
     * Built by Gson from the "queryparams" extra, so the JSON keys must match these field names.
     * hostName may be null or empty, and then a built-in host is used.
     */
    data class OMRDetails(
        val testName: String,
        val branch: String,
        val level: String,
        val course_type: String,
        val paper: String,
        val hostName: String?
    )
    private val CAMERA_REQUEST_CODE = 100
    /**
     * Shared with ImageAnalyser. While true, every incoming frame is closed unread, and the
     * preview bitmap is not replaced.
     */
    private val freezeCamera = MutableBoolean(false)
    // The analyser's one thread; startOMRScan's reset queues behind the frame being read
    private val analyserExecutor = Executors.newFixedThreadPool(1)
    /**
     * Passed to the analyser, which logs one "omr_detected" event each time a full sheet is read.
     */
    private val firebaseAnalytics = FirebaseAnalytics.getInstance(this)
    /**
     * View transform state for the frozen image; startOMRScan puts all three back to identity
     * (scale 1, rotation 0, zero offset).
     */
    var scale = mutableStateOf(1f)
    var rotation = mutableStateOf(0f)
    var offset = mutableStateOf(Offset.Zero)
    var vibrator: Vibrator? = null

    /**
     * Sizes the bitmap as cols × rows, because Utils.matToBitmap needs the bitmap and the Mat to
     * have the same dimensions.
     */
    fun convertSrcMatToBitMap(input: Mat):Bitmap{
        val bitmap = Bitmap.createBitmap(input.cols(), input.rows(), Bitmap.Config.ARGB_8888)
        Utils.matToBitmap(input, bitmap);
        return bitmap;
    }

    /**
     * Sets up the screen in a fixed order: native OpenCV, the permission request, the page URL
     * from the intent, the Compose content, a posted camera binding, and finally the shared lists
     * sized for the analyser.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Loads OpenCV's native library; this must happen before the first Mat is built here or in
        // the analyser.
        OpenCVLoader.initDebug()
        // Asks for CAMERA through EasyPermissions with request code 100. The camera binding set up
        // further down does not wait for this request to be answered.
        EasyPermissions.requestPermissions(
            this,
            "Need camera permission to scan OMR",
            CAMERA_REQUEST_CODE,
            Manifest.permission.CAMERA
        )

        vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

        val context = this
        val cameraProviderFuture = ProcessCameraProvider.getInstance(context)

        // The extra is expected to hold a JSON object whose keys match the OMRDetails field names.
        val jsonQueryParams: String? = intent.getStringExtra("queryparams")
        val gson = Gson()
        val omrDetails = gson.fromJson(jsonQueryParams, OMRDetails::class.java)

        // Access individual properties
        val hostNameValue = omrDetails.hostName

        // The host comes from hostName when it is non-null and non-empty, otherwise from the
        // built-in default; for example, hostName "" uses the default. testName, branch,
        // course_type and paper are placed into the query string exactly as given.
        val url = "https://${if(hostNameValue!=null && hostNameValue.length > 0) omrDetails.hostName else "admin.exam-portal.example"}/OMRScannerApp?testName=${omrDetails.testName}&branch=${omrDetails.branch}&course_type=${omrDetails.course_type}&paper=${omrDetails.paper}"

        // One mutable holder shared by CameraContentNeet and OmrResultHandlerNeet, so an element
        // placed in it by one of them is seen by the other.
        val webInterface = Ref.ObjectRef<WebAppInterface>()

        setContentView(R.layout.activity_camera)

        val composeView = findViewById<ComposeView>(R.id.compose_view)
        composeView.setContent {
            CameraContentNeet(url, context, webInterface)()
        }

        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        // The listener goes through the main executor, which posts it to the main looper. It
        // therefore runs only after onCreate returns, so the list sizing at the end of onCreate is
        // already done when bindImageAnalysis passes those lists on.
        cameraProviderFuture.addListener({
            try {
                val cameraProvider: ProcessCameraProvider = cameraProviderFuture.get()
                // The activity's own list objects and freezeCamera are passed in, not copies, so
                // the analyser's writes are what markSelectedOption and startOMRScan later see.
                bindImageAnalysis(cameraProvider, answers, omrBubbles, omrRollNumberBubbles, cameraBitmap, freezeCamera, OmrResultHandlerNeet(context, webInterface))
            } catch (e: ExecutionException) {
                e.printStackTrace()
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }, ContextCompat.getMainExecutor(context))

        // 0..200 is inclusive, giving 201 answer slots and 201 bubble points; question n is stored
        // at answers[n] and at omrBubbles[n - 1].
        for(i in 0..200){
            answers.add(arrayListOf())
            omrBubbles.add(OMRPoint(0, 0))
        }

        // Seven roll-number columns, each starting at row 0, with one bubble point per column.
        for(i in 0..6){
            answers[0].add(0)
            omrRollNumberBubbles.add(OMRPoint(0, 0))
        }
    }

    /**
     * Centres of the marked bubbles, one per roll column and one per question; an entry stays at
     * (0, 0) until a bubble is found or tapped.
     */
    var omrRollNumberBubbles = mutableListOf<OMRPoint>()
    var omrBubbles = mutableListOf<OMRPoint>()
    var srcWithOutBubbles: Mat? = null

    // Marks the bubble under a touch on the frozen camera image
    fun markSelectedOption(
        bitmap: MutableState<Bitmap>,
        xTouch: Float,
        yTouch: Float,
        screenWidth: Float,
        onAnswerSelected: (MutableList<ArrayList<Int>>) -> Unit
    ) {
        val mat = Mat(bitmap.value.width, bitmap.value.height, CvType.CV_8UC1)
        Utils.bitmapToMat(bitmap.value, mat)
        // Touch position in bitmap pixels
        val xBitmap = (xTouch / screenWidth).toDouble() * bitmap.value.width
        // The y coordinate is scaled by width as well, because the analysed frame is a square
        // shown at screen width. For example, with screenWidth 1080 and a 720-pixel bitmap, a tap
        // at (540, 270) maps to (360, 180).
        val yBitmap = (yTouch / screenWidth).toDouble() * bitmap.value.width
        // Taps do nothing unless all four columns hold exactly 26 marks, which after startOMRScan
        // stays false until the analyser has read a new sheet.
        if (firstVerticalPoints.size == 26 &&
            secondVerticalPoints.size == 26 &&
            thirdVerticalPoints.size == 26 &&
            fourthVerticalPoints.size == 26
        ) {
            // Starts at -1 and is raised before first use in the roll section. In the question
            // sections it drops by one more after the skipped half row, so question numbers stay
            // contiguous.
            var rowOffset = -1
            // The column band is chosen by comparing the tap's x with the top mark of each column.
            // Taps left of the first column or right of the fourth match no branch, and nothing is
            // marked.
            if (firstVerticalPoints[0].x < xBitmap && secondVerticalPoints[0].x > xBitmap) {
                for ((i, firstVerticalMiddlePoint) in firstVerticalPoints.withIndex()) {
                    val i1 = i + 1
                    // Only the first five mark intervals carry roll-number bubbles; with two rows
                    // per interval this gives rows 0 to 9.
                    if (i <= 4) {
                        for (j in 0..1) {
                            rowOffset += 1
                            // When j is 0 the row runs through mark i; when j is 1 it runs halfway
                            // between mark i and mark i + 1, in both the first and second columns.
                            val rowStart = firstVerticalMiddlePoint.x + (firstVerticalPoints[i1].x - firstVerticalPoints[i].x) * 0.5 * j
                            val rowYStart = firstVerticalMiddlePoint.y + (firstVerticalPoints[i1].y - firstVerticalPoints[i].y) * 0.5 * j
                            val rowEnd = secondVerticalPoints[i].x + (secondVerticalPoints[i1].x - secondVerticalPoints[i].x) * 0.5 * j
                            val rowYEnd = secondVerticalPoints[i].y + (secondVerticalPoints[i1].y - secondVerticalPoints[i].y) * 0.5 * j
                            for (k in 0..6) {
                                // For a row 530 pixels long starting at x = 100, k = 0 gives 100 +
                                // 200 = 300 and each further column adds 42 pixels, up to 552 when
                                // k = 6.
                                val percentageOfSrcMat = ((k * 42) + 200) / 530.0
                                val lineXStart = rowStart + (rowEnd - rowStart) * percentageOfSrcMat
                                val lineYStart = rowYStart + percentageOfSrcMat * (rowYEnd - rowYStart)
                                // A tap counts only when it lies within 10 bitmap pixels of a
                                // computed bubble centre.
                                if (distanceBetweenPoints(xBitmap, lineXStart, yBitmap, lineYStart) < 10.0) {
                                    // Records the tapped row index for roll column k and moves
                                    // that column's bubble point to the computed centre.
                                    answers[0][k] = rowOffset
                                    omrRollNumberBubbles[k] = OMRPoint(lineXStart.toInt(), lineYStart.toInt())
                                }
                            }
                        }
                    }
                }
            } else if (secondVerticalPoints[0].x < xBitmap && thirdVerticalPoints[0].x > xBitmap) {
                for ((i, secondVerticalMiddlePoint) in secondVerticalPoints.withIndex()) {
                    val i1 = i + 1
                    for (j in 0..1) {
                        // There is no half row after mark 17, so offset drops to -2. This makes i
                        // = 18, j = 0 give 1 + 36 + 0 - 2 = 35, right after 34 from i = 17, j = 0.
                        if (j == 1 && i == 17) {
                            rowOffset = -2
                            continue
                        }
                        // The last mark has no half row after it; skipping this also keeps i + 1
                        // from reaching index 26.
                        if (j == 1 && i == 25) {
                            continue
                        }

                        var rowStart: Double
                        var rowYStart: Double
                        var rowEnd: Double
                        var rowYEnd: Double
                        // Only the last mark takes this path, because the half-row interpolation
                        // needs mark i + 1.
                        if (i < secondVerticalPoints.size - 1) {
                            rowStart = secondVerticalMiddlePoint.x + (secondVerticalPoints[i1].x - secondVerticalPoints[i].x) * 0.5 * j
                            rowYStart = secondVerticalMiddlePoint.y + (secondVerticalPoints[i1].y - secondVerticalPoints[i].y) * 0.5 * j
                            rowEnd = thirdVerticalPoints[i].x + (thirdVerticalPoints[i1].x - thirdVerticalPoints[i].x) * 0.5 * j
                            rowYEnd = thirdVerticalPoints[i].y + (thirdVerticalPoints[i1].y - thirdVerticalPoints[i].y) * 0.5 * j
                        } else {
                            rowStart = secondVerticalMiddlePoint.x.toDouble()
                            rowYStart = secondVerticalMiddlePoint.y.toDouble()
                            rowEnd = thirdVerticalPoints[i].x.toDouble()
                            rowYEnd = thirdVerticalPoints[i].y.toDouble()
                        }

                        for (k in 0..3) {
                            // The first four options sit at fractions (140 + 45k) / 635 from the
                            // row start; for a row 635 pixels long, that is 140, 185, 230 and 275
                            // pixels in.
                            val percentage = (k * 45 + 140) / 635.0
                            val lineYStart = rowYStart + percentage * (rowYEnd - rowYStart)
                            val lineXStart = rowStart + (rowEnd - rowStart) * percentage
                            if (distanceBetweenPoints(xBitmap, lineXStart, yBitmap, lineYStart) < 10.0) {
                                // Counts 0 to 49 down the left half of this column band; the
                                // answer slot is one higher because answers[0] holds the roll
                                // number.
                                val markingNumber = 1 + i * 2 + j + rowOffset
                                // A question holds at most one option, so a new tap replaces the
                                // old choice instead of adding to it.
                                if (answers[markingNumber + 1].size == 0) {
                                    answers[markingNumber + 1].add(k)
                                } else {
                                    answers[markingNumber + 1][0] = k
                                }
                                omrBubbles[markingNumber] = OMRPoint(lineXStart.toInt(), lineYStart.toInt())
                            }
                        }

                        // The second set of four options is measured back from the row end at (90
                        // + 45k) / 635. On a 635-pixel row, k = 0 lies 90 pixels before the end
                        // and is stored as option 3, and k = 3 lies 225 pixels before it and is
                        // stored as option 0.
                        for (k in 0..3) {
                            val percentage = (k * 45 + 90) / 635.0
                            val lineXStart = rowEnd - (rowEnd - rowStart) * percentage
                            val lineYStart = rowYEnd - (rowYEnd - rowYStart) * percentage
                            if (distanceBetweenPoints(xBitmap, lineXStart, yBitmap, lineYStart) < 10.0) {
                                // Right half of the same band gives questions 50 to 99 in
                                // omrBubbles indices.
                                val markingNumber = 51 + i * 2 + j + rowOffset
                                if (answers[markingNumber + 1].size == 0) {
                                    answers[markingNumber + 1].add(3 - k)
                                } else {
                                    answers[markingNumber + 1][0] = 3 - k
                                }
                                omrBubbles[markingNumber] = OMRPoint(lineXStart.toInt(), lineYStart.toInt())
                            }
                        }
                    }
                }
            } else if (thirdVerticalPoints[0].x < xBitmap && fourthVerticalPoints[0].x > xBitmap) {
                // The band between the third and fourth columns repeats the same layout, with
                // questions numbered 100 to 149 on the left half and 150 to 199 on the right.
                for ((i, thirdVerticalMiddlePoint) in thirdVerticalPoints.withIndex()) {
                    val i1 = i + 1
                    for (jj in 0..1) {
                        if (jj == 1 && i == 17) {
                            rowOffset = -2
                            continue
                        }
                        if (jj == 1 && i == 25) {
                            continue
                        }

                        var rowStart: Double
                        var rowYStart: Double
                        var rowEnd: Double
                        var rowYEnd: Double
                        if (i < thirdVerticalPoints.size - 1) {
                            rowStart = thirdVerticalMiddlePoint.x + (thirdVerticalPoints[i1].x - thirdVerticalPoints[i].x) * 0.5 * jj
                            rowYStart = thirdVerticalMiddlePoint.y + (thirdVerticalPoints[i1].y - thirdVerticalPoints[i].y) * 0.5 * jj
                            rowEnd = fourthVerticalPoints[i].x + (fourthVerticalPoints[i1].x - fourthVerticalPoints[i].x) * 0.5 * jj
                            rowYEnd = fourthVerticalPoints[i].y + (fourthVerticalPoints[i1].y - fourthVerticalPoints[i].y) * 0.5 * jj
                        } else {
                            rowStart = thirdVerticalMiddlePoint.x.toDouble()
                            rowYStart = thirdVerticalMiddlePoint.y.toDouble()
                            rowEnd = fourthVerticalPoints[i].x.toDouble()
                            rowYEnd = fourthVerticalPoints[i].y.toDouble()
                        }

                        for (kk in 0..3) {
                            val percentage = (kk * 45 + 140) / 635.0
                            val lineXStart = rowStart + (rowEnd - rowStart) * percentage
                            val lineYStart = rowYStart + percentage * (rowYEnd - rowYStart)
                            if (distanceBetweenPoints(xBitmap, lineXStart, yBitmap, lineYStart) < 10.0) {
                                val markingNumber = 101 + i * 2 + jj + rowOffset
                                if (answers[markingNumber + 1].size == 0) {
                                    answers[markingNumber + 1].add(kk)
                                } else {
                                    answers[markingNumber + 1][0] = kk
                                }
                                omrBubbles[markingNumber] = OMRPoint(lineXStart.toInt(), lineYStart.toInt())
                            }
                        }

                        for (kk in 0..3) {
                            val percentage = (kk * 45 + 90) / 635.0
                            val lineXStart = rowEnd - (rowEnd - rowStart) * percentage
                            val lineYStart = rowYEnd - (rowYEnd - rowYStart) * percentage
                            if (distanceBetweenPoints(xBitmap, lineXStart, yBitmap, lineYStart) < 10.0) {
                                val markingNumber = 151 + i * 2 + jj + rowOffset
                                if (answers[markingNumber + 1].size == 0) {
                                    answers[markingNumber + 1].add(3 - kk)
                                } else {
                                    answers[markingNumber + 1][0] = 3 - kk
                                }
                                omrBubbles[markingNumber] = OMRPoint(lineXStart.toInt(), lineYStart.toInt())
                            }
                        }
                    }
                }
            }
            // Called for any tap that passes the 26-mark check, even when no bubble was within 10
            // pixels, so the receiver gets the unchanged list in that case.
            onAnswerSelected(answers)
        }
    }

    /**
     * Binds analysis and preview for the back lens to this activity's lifecycle, wiring the
     * analyser to the shared lists and result callback.
     */
    private fun bindImageAnalysis(
        cameraProvider: ProcessCameraProvider,
        answers: MutableList<ArrayList<Int>>,
        omrBubbles: MutableList<OMRPoint>,
        rollNumberBubbles: MutableList<OMRPoint>,
        bitmap: MutableState<Bitmap>,
        freezeCamera: MutableBoolean,
        onAnswersDetected: (MutableList<ArrayList<Int>>, MutableList<OMRPoint>, MutableList<OMRPoint>, Mat) -> Unit
    ) {
        // With STRATEGY_KEEP_ONLY_LATEST, frames that arrive while analyze is busy are dropped and
        // only the newest is delivered next.
        val imageAnalysis = ImageAnalysis.Builder()
            .setTargetResolution(Size(720, 960))
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()

        // The single-thread executor runs analyze calls one after another, which is what the reset
        // queued by startOMRScan relies on.
        imageAnalysis.setAnalyzer(
            analyserExecutor, ImageAnalyser(answers, omrBubbles, rollNumberBubbles, bitmap, firstVerticalPoints, secondVerticalPoints, thirdVerticalPoints, fourthVerticalPoints, freezeCamera, firebaseAnalytics, onAnswersDetected)
        )

        val preview = Preview.Builder().build()

        val cameraSelector =
            CameraSelector.Builder().requireLensFacing(CameraSelector.LENS_FACING_BACK).build()
        cameraProvider.bindToLifecycle(
            this,
            cameraSelector,
            imageAnalysis,
            preview
        )
    }

    // Distance between two points
    private fun distanceBetweenPoints(x1: Double, x2: Double, y1: Double, y2: Double): Double {
        // The arguments come as both x values and then both y values; callers pass (tapX, bubbleX,
        // tapY, bubbleY), and the result is the plain Euclidean distance.
        val dx = x1 - x2
        val dy = y1 - y2
        return Math.sqrt(dx * dx + dy * dy)
    }

    /**
     * Bridge between the page in the WebView and this activity: native code pushes results in, and
     * the page can request a fresh scan.
     */
    class WebAppInterface(private val activity: Context, private val webView: WebView) {
        fun sendDataToWebView(result: String) {
            // JSONObject.quote turns the result, padded with one space on each side, into a
            // JavaScript string literal with quotes and backslashes escaped. That literal is
            // passed to the page's global updateFromNative function.
            webView.evaluateJavascript("javascript: updateFromNative(${JSONObject.quote(" $result ")})", null)
        }

        /**
         * WebView runs JavascriptInterface methods on a background thread rather than the UI
         * thread, which is why the list reset is posted onward. The cast below throws
         * ClassCastException if this interface was built with any other Context.
         */
        @JavascriptInterface
        fun startOMRScan(omrDetails: String) {
            // No new frame is read from here on; the lists are reset once the frame being read is
            // done, on the UI thread, where taps and the sheet's result read them.
            (activity as CameraActivityNeet).freezeCamera.value = true
            activity.analyserExecutor.execute { ThreadUtils.runOnUiThread {
                activity.answers.clear()
                activity.omrBubbles.clear()
                activity.omrRollNumberBubbles.clear()
                // The sizes must match those set in onCreate, 201 answer and bubble slots and
                // seven roll slots, because the analyser and tap code index into these lists by
                // position.
                for(i in 0..200){
                    activity.answers.add(arrayListOf())
                    activity.omrBubbles.add(OMRPoint(0, 0))
                }
                for(i in 0..6){
                    activity.answers[0].add(0)
                    activity.omrRollNumberBubbles.add(OMRPoint(0, 0))
                }

                // Empty column lists make markSelectedOption ignore taps until the analyser has
                // found all four columns on a new sheet.
                activity.firstVerticalPoints.clear()
                activity.secondVerticalPoints.clear()
                activity.thirdVerticalPoints.clear()
                activity.fourthVerticalPoints.clear()

                activity.scale.value = 1f
                activity.rotation.value = 0f
                activity.offset.value = Offset.Zero
                // Unfreezing comes last, so the first frame analysed afterwards already sees the
                // refilled lists.
                activity.freezeCamera.value = false
            } }
        }
    }

    /**
     * Runs on analyserExecutor and writes straight into the activity's lists it receives. Only
     * when all four columns are found does it fill the answers, freeze the camera and post the
     * results to the UI thread.
     */
    private class ImageAnalyser(
        val answers: MutableList<ArrayList<Int>>,
        val omrBubbles: MutableList<OMRPoint>,
        val rollNumberBubbles: MutableList<OMRPoint>,
        val cameraBitmap: MutableState<Bitmap>,
        val firstVerticalPoints: MutableList<OMRPoint>,
        val secondVerticalPoints: MutableList<OMRPoint>,
        val thirdVerticalPoints: MutableList<OMRPoint>,
        val fourthVerticalPoints: MutableList<OMRPoint>,
        var freezeCamera: MutableBoolean,
        var firebaseAnalytics: FirebaseAnalytics,
        val onAnswersDetected:(MutableList<ArrayList<Int>>, MutableList<OMRPoint>, MutableList<OMRPoint>, Mat) -> Unit
    ): ImageAnalysis.Analyzer {

        // Function to find the marker centres in the top-left corner
        fun findTopLeftPoints(gray: Mat, width: Int): List<OMRPoint> {
            // The search square starts at the image origin, so centroids need no offset. All
            // contours under 800 square pixels become candidates, including inner holes, because
            // RETR_TREE returns nested contours too.
            val topLeft = gray.submat(Rect(0, 0, width, width))
            val contours = mutableListOf<MatOfPoint>()
            val hierarchy = Mat()
            Imgproc.findContours(topLeft, contours, hierarchy, Imgproc.RETR_TREE, Imgproc.CHAIN_APPROX_SIMPLE)
            val filteredContours = mutableMapOf<Int, MatOfPoint>()
            for (contourId in contours.indices) {
                val contour = contours[contourId]
                if (Imgproc.contourArea(contour) < 800) {
                    filteredContours[contourId] = contour
                }
            }
            val topLeftPoints = mutableListOf<OMRPoint>()
            for (contour in filteredContours.values) {
                val moments = Imgproc.moments(contour)
                // Centroid from image moments: m10/m00 and m01/m00. A contour with zero area gives
                // m00 = 0, and Kotlin's toInt turns the resulting NaN into 0.
                val cX = (moments.m10 / moments.m00)
                val cY = (moments.m01 / moments.m00)
                topLeftPoints.add(OMRPoint(cX.toInt(), cY.toInt()))
            }
            return topLeftPoints
        }

        // Function to find the marker centres in the top-right corner
        fun findTopRightPoints(gray: Mat, imageWidth: Int, width: Int): List<OMRPoint> {
            val topRightPoints = mutableListOf<OMRPoint>()
            // The square sits at the top-right corner; the x offset imageWidth - width is added
            // back to each centroid below, so points are in full-image coordinates.
            val submatRegion = gray.submat(Rect(imageWidth - width, 0, width, width))
            val contours = mutableListOf<MatOfPoint>()
            val hierarchy = Mat()
            Imgproc.findContours(submatRegion, contours, hierarchy, Imgproc.RETR_TREE, Imgproc.CHAIN_APPROX_SIMPLE)
            val filteredContours = mutableMapOf<Int, MatOfPoint>()
            for (contourId in contours.indices) {
                val contour = contours[contourId]
                if (Imgproc.contourArea(contour) < 800) {
                    filteredContours[contourId] = contour
                }
            }
            for (contour in filteredContours.values) {
                val moments = Imgproc.moments(contour)
                val cX = (moments.m10 / moments.m00)
                val cY = (moments.m01 / moments.m00)
                topRightPoints.add(OMRPoint((cX.toInt() + imageWidth - width), cY.toInt()))
            }
            return topRightPoints
        }

        // Function to find the marker centres in the bottom-left corner
        fun findBottomLeftPoints(gray: Mat, imageHeight: Int, width: Int): List<OMRPoint> {
            val bottomLeftPoints = mutableListOf<OMRPoint>()
            // The square sits at the bottom-left corner; imageHeight - width is added back to each
            // centroid's y.
            val submatRegion = gray.submat(Rect(0, imageHeight - width, width, width))
            val contours = mutableListOf<MatOfPoint>()
            val hierarchy = Mat()
            Imgproc.findContours(submatRegion, contours, hierarchy, Imgproc.RETR_TREE, Imgproc.CHAIN_APPROX_SIMPLE)
            val filteredContours = mutableMapOf<Int, MatOfPoint>()
            for (contourId in contours.indices) {
                val contour = contours[contourId]
                if (Imgproc.contourArea(contour) < 800) {
                    filteredContours[contourId] = contour
                }
            }
            for (contour in filteredContours.values) {
                val moments = Imgproc.moments(contour)
                val cX = (moments.m10 / moments.m00)
                val cY = (moments.m01 / moments.m00)
                bottomLeftPoints.add(OMRPoint(cX.toInt(), cY.toInt() + (imageHeight - width)))
            }
            return bottomLeftPoints
        }

        fun findSecondVerticalTopBottomPoints(gray: Mat, topLeft: OMRPoint, topRight: OMRPoint): List<OMRPoint> {
            val verticalMiddlePoints = mutableListOf<OMRPoint>()
            val padding = 5 // Padding added to the bounding box dimensions
            val padding1 = 5 // Padding added to the bounding box dimensions
            // The search strip is one tenth of the distance between the outer columns' marks, and
            // it is centred 1.5 fifths in from the left mark. For topLeft (40, 30) and topRight
            // (640, 34): width 600 / 5 = 120, x start 40 + 120 + 30 = 190, strip width 60, y start
            // 25, height 4 + 10 = 14.
            val boundingBoxWidth = (abs((topRight.x - topLeft.x)) / 5)
            val boundingBoxHeight = abs((topRight.y - topLeft.y))

            val submatRegion = gray.submat(
                Rect(
                    (topLeft.x + boundingBoxWidth + (boundingBoxWidth/2)/2),
                    // Adjust starting position to include padding
                    kotlin.math.max(0, min(topLeft.y, topRight.y) - padding1),
                    (boundingBoxWidth/2),
                    // Adjust height to include padding
                    boundingBoxHeight + (padding * 2)
                )
            )

            val contours = mutableListOf<MatOfPoint>()
            val hierarchy = Mat()
            Imgproc.findContours(submatRegion, contours, hierarchy, Imgproc.RETR_TREE, Imgproc.CHAIN_APPROX_SIMPLE)
            val filteredContours = mutableMapOf<Int, MatOfPoint>()
            for (contourId in contours.indices) {
                val contour = contours[contourId]
                if (Imgproc.contourArea(contour) < 800) {
                    filteredContours[contourId] = contour
                }
            }

            for (contour in filteredContours.values) {
                val moments = Imgproc.moments(contour)
                val cX = (moments.m10 / moments.m00)
                val cY = (moments.m01 / moments.m00)

                // Adds the strip's origin back so the candidate is in full-image coordinates,
                // matching the rectangle's x and y exactly.
                val cXAdjusted = (cX.toInt() + ((topLeft.x + boundingBoxWidth + (boundingBoxWidth/2)/2)))
                val cYAdjusted = (cY.toInt() + (kotlin.math.max(0, min(topLeft.y, topRight.y) - padding1)))

                verticalMiddlePoints.add(OMRPoint(cXAdjusted, cYAdjusted))
            }

            return verticalMiddlePoints
        }

        fun findThirdVerticalTopBottomPoints(gray: Mat, topLeft: OMRPoint, topRight: OMRPoint): List<OMRPoint> {
            val verticalMiddlePoints = mutableListOf<OMRPoint>()
            val padding = 5 // Padding added to the bounding box dimensions
            val padding1 = 5 // Padding added to the bounding box dimensions
            val boundingBoxWidth = (abs((topRight.x - topLeft.x)) / 5)
            val boundingBoxHeight = abs((topRight.y - topLeft.y))

            val submatRegion = gray.submat(
                Rect(
                    (topRight.x - boundingBoxWidth - (boundingBoxWidth/2)) - (boundingBoxWidth/2),
                    // Adjust starting position to include padding
                    kotlin.math.max(0, min(topLeft.y, topRight.y) - padding1),
                    (boundingBoxWidth/2),
                    // Adjust height to include padding
                    boundingBoxHeight + (padding * 2)
                )
            )

            val contours = mutableListOf<MatOfPoint>()
            val hierarchy = Mat()
            Imgproc.findContours(submatRegion, contours, hierarchy, Imgproc.RETR_TREE, Imgproc.CHAIN_APPROX_SIMPLE)
            val filteredContours = mutableMapOf<Int, MatOfPoint>()
            for (contourId in contours.indices) {
                val contour = contours[contourId]
                if (Imgproc.contourArea(contour) < 800) {
                    filteredContours[contourId] = contour
                }
            }

            for (contour in filteredContours.values) {
                val moments = Imgproc.moments(contour)
                val cX = (moments.m10 / moments.m00)
                val cY = (moments.m01 / moments.m00)

                val cXAdjusted = (cX.toInt() + ((topRight.x - boundingBoxWidth - (boundingBoxWidth/2)) - (boundingBoxWidth/2)))
                val cYAdjusted = (cY.toInt() + (kotlin.math.max(0, min(topLeft.y, topRight.y) - padding1)))

                verticalMiddlePoints.add(OMRPoint(cXAdjusted, cYAdjusted))
            }

            return verticalMiddlePoints
        }

        // Finds the 26 timing marks between two end marks; empty if the count is not 26
        fun findVerticalMiddlePoints(topPoint: OMRPoint, bottomPoint: OMRPoint, gray: Mat): List<OMRPoint> {
            // Searches the box spanned by the two end marks, padded by 5 pixels and clamped to the
            // image. For top (40, 30) and bottom (44, 690) in a 720-pixel frame this gives
            // Rect(35, 25, 14, 670).
            val padding = 5
            val xLeft = max(0, min(topPoint.x, bottomPoint.x) - padding)
            val yTop = max(0, min(topPoint.y, bottomPoint.y) - padding)
            var xRight = max(topPoint.x, bottomPoint.x) + padding
            var yBottom = max(topPoint.y, bottomPoint.y) + padding
            if (xRight > gray.size().width) {
                xRight = gray.size().width.toInt()
            }
            if (yBottom > gray.size().height) {
                yBottom = gray.size().height.toInt()
            }
            val submatRegion = gray.submat(Rect(xLeft, yTop, xRight - xLeft, yBottom - yTop))
            val contours = mutableListOf<MatOfPoint>()
            val hierarchy = Mat()
            Imgproc.findContours(submatRegion, contours, hierarchy, Imgproc.RETR_TREE, Imgproc.CHAIN_APPROX_SIMPLE)
            // Nested contours count toward the 26, so a mark that shows an inner hole or a stray
            // blob in the box rejects the whole column for this pair.
            if (contours.size != 26) {
                return emptyList()
            }
            val filteredContours = mutableMapOf<Int, MatOfPoint>()
            val verticalMiddlePoints = mutableListOf<OMRPoint>()
            for (contourId in contours.indices) {
                val contour = contours[contourId]
                if (Imgproc.contourArea(contour) < 800) {
                    filteredContours[contourId] = contour
                }
            }
            // Rejects the column if any of the 26 contours is 800 square pixels or larger.
            if (filteredContours.values.size != 26) {
                return emptyList()
            }
            for (contour in filteredContours.values) {
                val moments = Imgproc.moments(contour)
                val cX = (moments.m10 / moments.m00)
                val cY = (moments.m01 / moments.m00)
                verticalMiddlePoints.add(OMRPoint(cX.toInt() + xLeft, cY.toInt() + yTop))
            }
            if (verticalMiddlePoints.size == 26) {
                // Sorting by y makes index 0 the top mark and index 25 the bottom one, which the
                // row layout and the inner-column searches rely on.
                return verticalMiddlePoints.sortedBy { it.y }.toMutableList()
            }
            return emptyList()
        }

        // Function to find the marker centres in the bottom-right corner
        fun findBottomRightPoints(gray: Mat, imageWidth: Int, imageHeight: Int, width: Int): List<OMRPoint> {
            val bottomRightPoints = mutableListOf<OMRPoint>()
            // Centroids are shifted back by the corner square's origin so they are in full-image
            // coordinates.
            val submatRegion = gray.submat(Rect(imageHeight - width, imageHeight - width, width, width))
            val contours = mutableListOf<MatOfPoint>()
            val hierarchy = Mat()
            Imgproc.findContours(submatRegion, contours, hierarchy, Imgproc.RETR_TREE, Imgproc.CHAIN_APPROX_SIMPLE)
            val filteredContours = mutableMapOf<Int, MatOfPoint>()
            for (contourId in contours.indices) {
                val contour = contours[contourId]
                if (Imgproc.contourArea(contour) < 800) {
                    filteredContours[contourId] = contour
                }
            }
            for (contour in filteredContours.values) {
                val moments = Imgproc.moments(contour)
                val cX = (moments.m10 / moments.m00)
                val cY = (moments.m01 / moments.m00)
                bottomRightPoints.add(OMRPoint((imageWidth - width) + cX.toInt(), cY.toInt() + (imageHeight - width)))
            }
            return bottomRightPoints
        }
        /**
         * Expands a single-channel image to RGB first, then fills a bitmap of the same size. A
         * CvException from the copy is logged instead of thrown.
         */
        private fun convertGrayMatToBitMap(input: Mat):Bitmap?{
            val rgb = Mat()
            Imgproc.cvtColor(input, rgb, Imgproc.COLOR_GRAY2RGB);
            var bitmap: Bitmap? = null
            try {
                bitmap = Bitmap.createBitmap(rgb.cols(), rgb.rows(), Bitmap.Config.ARGB_8888)
                Utils.matToBitmap(rgb, bitmap);
            }
            catch (e: CvException){Log.d("Exception",e.message!!)}
            return bitmap
        }

        /**
         * Same conversion as the activity's helper; the Mat must already have a channel layout
         * that Utils.matToBitmap accepts.
         */
        private fun convertSrcMatToBitMap(input: Mat):Bitmap{
            val bitmap = Bitmap.createBitmap(input.cols(), input.rows(), Bitmap.Config.ARGB_8888)
            Utils.matToBitmap(input, bitmap);
            return bitmap;
        }

        /**
         * Returns contours between 10 and 800 square pixels, keyed by position in the list that
         * was filtered. Unless isLargeComponent is true, only contours near the given row segment
         * are kept.
         */
        private fun filterContoursWithinBorders(
            input: Mat,
            xleft: Double,
            yTop: Double,
            xRight: Double,
            yBottom: Double,
            isLargeComponent: Boolean =false
        ): Map<Int, MatOfPoint> {
            val contours = mutableListOf<MatOfPoint>()
            val hierarchy = Mat()
            Imgproc.findContours(input, contours, hierarchy, Imgproc.RETR_TREE, Imgproc.CHAIN_APPROX_SIMPLE)
            val filteredContours = mutableMapOf<Int, MatOfPoint>()
            val contour1 = mutableListOf<MatOfPoint>()
            // In this mode the row bounds are ignored and every contour in the whole image within
            // the area range is returned.
            if(isLargeComponent) {
                for (contourId in contours.indices) {
                    val contour = contours[contourId]
                    val contourArea = Imgproc.contourArea(contour)
                    if (contourArea < 800 && contourArea >= 10) {
                        filteredContours[contourId] = contour
                    }
                }
            }
            else {
                for(contour in contours){
                    val moments = Imgproc.moments(contour)
                    val cX = (moments.m10 / moments.m00)
                    val cY = (moments.m01 / moments.m00)

                    val boundingRect = Imgproc.boundingRect(contour)

                    val contourHeight = boundingRect.height

                    // The centroid's x must lie within 20 pixels of the segment ends, and the
                    // contour's vertical extent, centroid ± half its box height, must lie within
                    // 40 pixels of the segment's y range. For a row from (100, 200) to (735, 204),
                    // a 20-pixel-high contour centred at (300, 210) passes: 220 < 244 and 200 >
                    // 160.
                    val validXLeft = (cX <= xRight + 20 && cX >= xleft - 20)
                    val validYTop = ((cY+(contourHeight/2)) < (max(
                        yTop,
                        yBottom
                    ) + 40))
                    val validYBottom = ((cY - (contourHeight/2)) > (min(
                        yTop,
                        yBottom
                    ) - 40))
                    if(validXLeft && validYTop && validYBottom){
                        contour1.add(contour)
                    }
                }
                // Keys are indices into contour1, not into the full contour list; markPoint only
                // iterates the values.
                for (contourId in contour1.indices) {
                    val contour = contour1[contourId]
                    val contourArea = Imgproc.contourArea(contour)
                    if (contourArea < 800 && contourArea >= 10) {
                        filteredContours[contourId] = contour
                    }
                }
            }
            return filteredContours
        }

        /**
         * Checks only the interior points against the line through the first and last points.
         * Lists of zero, one or two points return true, so an empty result from
         * findVerticalMiddlePoints passes.
         */
        fun arePointsInStraightLine(points: List<OMRPoint>): Boolean {
            val tolerance = 4.0 // Adjust as needed

            for (i in 1 until points.size - 1) {
                // Because the lists are sorted by y, this line runs from the top mark to the
                // bottom mark, and any mark more than 4 pixels off it fails the column.
                if (distanceFromPointToLine(points[i], points[0], points[points.size - 1]) > tolerance) {
                    return false
                }
            }
            return true
        }

        /**
         * Fails when any neighbouring pair is closer than a squared distance of 50, about 7
         * pixels; it does not compare spacings with one another. An empty list returns true.
         */
        fun arePointsEquiDistant(points: List<OMRPoint>): Boolean {

            for (i in 1 until points.size) {
                // For example, (10, 10) and (15, 14) give 25 + 16 = 41, which is below 50, so the
                // list is rejected.
                if (distanceBetweenPoints(points[i], points[i-1]) < 50) {
                    return false
                }
            }
            return true
        }

        // Squared distance between two points
        private fun distanceBetweenPoints(point1: OMRPoint, point2: OMRPoint): Int {
            return (point1.x - point2.x) * (point1.x - point2.x) + (point1.y - point2.y) * (point1.y - point2.y)
        }

        /**
         * Puts the line in the form Ax + By + C = 0 and returns |Ax + By + C| / sqrt(A² + B²). For
         * a line from (0, 0) to (0, 100), A = 100, B = 0 and C = 0, so the point (3, 50) is 300 /
         * 100 = 3 pixels away.
         */
        private fun distanceFromPointToLine(point: OMRPoint, lineStart: OMRPoint, lineEnd: OMRPoint): Double {
            val A = lineEnd.y - lineStart.y
            val B = lineStart.x - lineEnd.x
            val C = lineEnd.x * lineStart.y - lineEnd.y * lineStart.x

            val denominator = Math.sqrt((A * A + B * B).toDouble())

            if (denominator == 0.0) {
                // The line is actually a point, calculate the distance to that point directly
                return Math.abs(point.x - lineStart.x).toDouble()
            }

            return Math.abs(A * point.x + B * point.y + C) / denominator
        }

        /**
         * Tests the point against the contour's convex hull rather than the contour itself, so a
         * point inside an open or dented outline still counts.
         */
        fun isPointInsideContour(point: Point, contour: MatOfPoint): Boolean {
            val hull = MatOfInt()
            Imgproc.convexHull(contour, hull)
            val hullPoints = mutableListOf<Point>()

            // convexHull returns indices into the contour; each index is looked up to get the hull
            // vertex.
            for (i in 0 until hull.size().height.toInt()) {
                val contourPoint = contour.get(hull.get(i, 0)[0].toInt(), 0)
                hullPoints.add(Point(contourPoint[0], contourPoint[1]))
            }

            val hullPointsArray = hullPoints.toTypedArray()
            val contour2f = MatOfPoint2f(*hullPointsArray)

            val result = Imgproc.pointPolygonTest(contour2f, point, false)

            // With measureDist false, pointPolygonTest returns 1 inside, 0 on the edge and -1
            // outside, so points on the edge count as inside.
            return result >= 0
        }

        /**
         * Returns true as soon as one contour's hull contains the point. An empty map gives false,
         * so that bubble is left unmarked.
         */
        fun markPoint(x: Double, y: Double, contours: Map<Int, MatOfPoint>): Boolean {
            var ret = false
            // Loop through the contour map
            for(key in contours.keys) {
                val contour = contours[key]
                if(contour != null) {
                    // Check if the point is inside this contour
                    if (isPointInsideContour(Point(x, y), contour)) {
                        ret = true
                        break
                    }
                }
            }
            return ret
        }

        /**
         * Runs once per frame on analyserExecutor. Every path that reads an image closes it, which
         * CameraX needs before it can deliver the next frame.
         */
        override fun analyze(image: ImageProxy) {
            if(freezeCamera.value){
                image.close()
                return
            }
            val mediaImage = image.image
            if(mediaImage != null) {
                val bitmap = toBitmap(mediaImage)
                val srcWithOutBubbles = Mat()
                var bitmapAfterCrop: Bitmap = bitmap
                // Crops the centred square; for a 960 × 720 bitmap the x offset is (960 - 720) / 2
                // = 120, leaving 720 × 720. The square is then rotated a quarter turn clockwise.
                if(bitmap.width > bitmap.height)
                {
                    bitmapAfterCrop = bitmap.let { Bitmap.createBitmap(it, (bitmap.width - bitmap.height) / 2, 0, bitmap.height, bitmap.height) }
                    val matWithBorder = bitmapAfterCrop.copy(Bitmap.Config.ARGB_8888, true)
                    Utils.bitmapToMat(matWithBorder, srcWithOutBubbles)
                    Core.rotate(srcWithOutBubbles,srcWithOutBubbles,Core.ROTATE_90_CLOCKWISE)
                }
                else {
                    bitmapAfterCrop = bitmap.let { Bitmap.createBitmap(it, 0, (bitmap.height - bitmap.width) / 2, bitmap.width, bitmap.width) }
                    val matWithBorder = bitmapAfterCrop.copy(Bitmap.Config.ARGB_8888, true)
                    Utils.bitmapToMat(matWithBorder, srcWithOutBubbles)
                    Core.rotate(srcWithOutBubbles,srcWithOutBubbles,Core.ROTATE_90_CLOCKWISE)
                }

                // Each corner search covers a square one quarter of the side, so 180 pixels for a
                // 720-pixel frame.
                val roiSize = (bitmapAfterCrop.width /4.0)

                val srcgray = Mat(srcWithOutBubbles.rows(), srcWithOutBubbles.cols(), srcWithOutBubbles.type())
                // The colour Mat from bitmapToMat has four channels, and COLOR_BGR2GRAY accepts
                // four-channel input, producing one channel.
                Imgproc.cvtColor(srcWithOutBubbles, srcgray, Imgproc.COLOR_BGR2GRAY)

                val gray = srcgray

                // THRESH_BINARY_INV sets pixels at or below 120 to 255 and brighter ones to 0, so
                // dark printed marks and filled bubbles become white blobs on black, which
                // findContours traces.
                Imgproc.threshold(gray, gray,120.0, 255.0, Imgproc.THRESH_BINARY_INV);
                val kernel = Mat(
                    org.opencv.core.Size(3.0, 3.0), CvType.CV_8UC1, Scalar(
                        255.0
                    )
                )
                // Opening with the 3 × 3 kernel removes white specks smaller than the kernel;
                // closing then fills small black gaps inside marks.
                Imgproc.morphologyEx(gray, gray, Imgproc.MORPH_OPEN, kernel)
                Imgproc.morphologyEx(gray, gray, Imgproc.MORPH_CLOSE, kernel)

                val topLeftPoints = findTopLeftPoints(gray, roiSize.toInt())
                val topRightPoints = findTopRightPoints(gray, bitmapAfterCrop.width, roiSize.toInt())
                val bottomLeftPoints = findBottomLeftPoints(gray, bitmapAfterCrop.height, roiSize.toInt())

                val bottomRightPoints = findBottomRightPoints(gray,
                    bitmapAfterCrop.width, bitmapAfterCrop.height, roiSize.toInt()
                )
                // Every top-left candidate is paired with every bottom-left one, so clutter in the
                // corners multiplies the column searches. Each pair that yields 26 aligned marks
                // is appended.
                firstVerticalPoints.clear()
                for (topLeftPoint in topLeftPoints) {
                    for (bottomLeftPoint in bottomLeftPoints) {
                        val verticalMiddlePoints = findVerticalMiddlePoints(topLeftPoint, bottomLeftPoint, gray)

                        // Check if the line is straight and points are equidistant
                        if (arePointsInStraightLine(verticalMiddlePoints) && arePointsEquiDistant(verticalMiddlePoints)) {
                            verticalMiddlePoints.forEach {
                                // Draws each accepted mark onto the colour frame that later goes
                                // to the preview and the result handler.
                                Imgproc.circle(srcWithOutBubbles, org.opencv.core.Point(it.x.toDouble(), it.y.toDouble()), 2, Scalar(0.0, 255.0, 0.0), 2)
                            }
                            // Store vertical middle points
                            firstVerticalPoints.addAll(verticalMiddlePoints)
                        }
                    }
                }

                // Same search for the right-hand column, using the top-right and bottom-right
                // corner candidates.
                fourthVerticalPoints.clear()
                for (topRightPoint in topRightPoints) {
                    for (bottomRightPoint in bottomRightPoints) {
                        val verticalMiddlePoints = findVerticalMiddlePoints(topRightPoint, bottomRightPoint, gray)

                        // Check if the line is straight and points are equidistant
                        if (arePointsInStraightLine(verticalMiddlePoints) && arePointsEquiDistant(verticalMiddlePoints)) {
                            verticalMiddlePoints.forEach {
                                Imgproc.circle(srcWithOutBubbles, org.opencv.core.Point(it.x.toDouble(), it.y.toDouble()), 2, Scalar(0.0, 255.0, 0.0), 2)
                            }
                            // Store vertical middle points
                            fourthVerticalPoints.addAll(verticalMiddlePoints)
                        }
                    }
                }

                // The inner columns are searched only when both outer columns hold exactly 26
                // marks; if two pairs had both been accepted, the size would be 52 and this fails.
                if (firstVerticalPoints.size == 26 &&
                    fourthVerticalPoints.size == 26
                ) {

                    // The inner columns' end marks are searched in thin strips level with the
                    // outer columns' top marks (index 0) and bottom marks (index 25).
                    val secondVerticalMiddlePoints =
                        findSecondVerticalTopBottomPoints(gray, firstVerticalPoints[0], fourthVerticalPoints[0])

                    val secondVerticalMiddleTopBottomPoints =
                        findSecondVerticalTopBottomPoints(gray, firstVerticalPoints[25], fourthVerticalPoints[25])

                    secondVerticalPoints.clear()
                    for(topPoint in secondVerticalMiddlePoints){
                        for(bottomMostPoint in secondVerticalMiddleTopBottomPoints){
                            val verticalMiddlePoints = findVerticalMiddlePoints(topPoint, bottomMostPoint, gray)
                            // Check if the line is straight and points are equidistant
                            if (arePointsInStraightLine(verticalMiddlePoints) && arePointsEquiDistant(verticalMiddlePoints)) {
                                verticalMiddlePoints.forEach {
                                    Imgproc.circle(srcWithOutBubbles, org.opencv.core.Point(it.x.toDouble(), it.y.toDouble()), 2, Scalar(0.0, 255.0, 0.0), 2)
                                }
                                // Store vertical middle points
                                secondVerticalPoints.addAll(verticalMiddlePoints)
                            }
                        }
                    }

                    if (secondVerticalPoints.size == 26) {

                        val thirdVerticalMiddlePoints =
                            findThirdVerticalTopBottomPoints(gray, firstVerticalPoints[0], fourthVerticalPoints[0])

                        val thirdVerticalMiddleTopBottomPoints =
                            findThirdVerticalTopBottomPoints(gray, firstVerticalPoints[25], fourthVerticalPoints[25])

                        thirdVerticalPoints.clear()
                        for(topPoint in thirdVerticalMiddlePoints){
                            for(bottomMostPoint in thirdVerticalMiddleTopBottomPoints){
                                val verticalMiddlePoints = findVerticalMiddlePoints(topPoint, bottomMostPoint, gray)

                                // Check if the line is straight and points are equidistant
                                if (arePointsInStraightLine(verticalMiddlePoints) && arePointsEquiDistant(verticalMiddlePoints)) {
                                    verticalMiddlePoints.forEach {
                                        Imgproc.circle(srcWithOutBubbles, org.opencv.core.Point(it.x.toDouble(), it.y.toDouble()), 2, Scalar(0.0, 255.0, 0.0), 2)
                                    }
                                    thirdVerticalPoints.addAll(verticalMiddlePoints)

                                    // All four columns must hold exactly 26 marks before any
                                    // bubble is read.
                                    if (firstVerticalPoints.size == 26 &&
                                        secondVerticalPoints.size == 26 &&
                                        thirdVerticalPoints.size == 26 &&
                                        fourthVerticalPoints.size == 26
                                    ){
                                        // The roll number is rebuilt from seven zeros for each
                                        // read; the question slots, by contrast, are edited in
                                        // place and only cleared by startOMRScan.
                                        val ans0 = ArrayList<Int>(7)
                                        for(l in 0..6){
                                            ans0.add(0)
                                        }
                                        var rowNumber = -1
                                        for ((i, firstVerticalMiddlePoint) in firstVerticalPoints.withIndex()) {
                                            var i1 = i + 1
                                            if (i <= 4) {
                                                for (j in 0..1) {
                                                    val row = rowNumber + 1
                                                    rowNumber += 1
                                                    val rowStart = firstVerticalMiddlePoint.x + (firstVerticalPoints[i1].x - firstVerticalPoints[i].x) * 0.5 * j
                                                    val rowYStart = firstVerticalMiddlePoint.y + (firstVerticalPoints[i1].y - firstVerticalPoints[i].y) * 0.5 * j
                                                    val rowEnd = secondVerticalPoints[i].x + (secondVerticalPoints[i1].x - secondVerticalPoints[i].x) * 0.5 * j
                                                    val rowYEnd = secondVerticalPoints[i].y + (secondVerticalPoints[i1].y - secondVerticalPoints[i].y) * 0.5 * j
                                                    // Roll-number contours are taken from the whole
                                                    // image in the 10 to 800 area range, not only near
                                                    // this row.
                                                    val contours =
                                                        filterContoursWithinBorders(gray, rowStart, rowYStart, rowEnd, rowYEnd, true)
                                                    for(k in 0..6) {
                                                        // Same fractions as in markSelectedOption: with a
                                                        // 530-pixel row, bubble k sits 200 + 42k pixels from
                                                        // the row start.
                                                        var percentageOfSrcMat = ((((k * 42) + 200) / 530.0))
                                                        var lineXStart =
                                                            rowStart + (rowEnd - rowStart) * percentageOfSrcMat
                                                        var lineYStart =
                                                            rowYStart + (rowYEnd - rowYStart) * percentageOfSrcMat

                                                        // A filled bubble is one whose centre falls inside
                                                        // the hull of a remaining blob; the row index is
                                                        // stored for roll column k.
                                                        if(markPoint(lineXStart, lineYStart, contours)) {
                                                            ans0[k] = row
                                                            rollNumberBubbles[k] = OMRPoint(lineXStart.toInt(), lineYStart.toInt())
                                                        }
                                                    }

                                                }
                                            }
                                        }
                                        // Replaces slot 0 with the new list, so a reference to the
                                        // old roll list held elsewhere does not see this update.
                                        answers.set(0, ans0)
                                        // Same role as rowOffset in markSelectedOption: -1 until
                                        // the skipped half row after mark 17, then -2.
                                        var x = -1
                                        for ((i, secondVerticalMiddlePoint) in secondVerticalPoints.withIndex()) {
                                            var i1 = i + 1
                                            for (j in 0..1) {
                                                if (j == 1 && i == 17) {
                                                    x = x -1
                                                    continue
                                                }
                                                if (j == 1 && i == 25) {
                                                    continue
                                                }

                                                var rowStart: Double
                                                var rowYStart: Double
                                                var rowEnd: Double
                                                var rowYEnd: Double
                                                if (i < secondVerticalPoints.size - 1) {
                                                    rowStart = secondVerticalMiddlePoint.x + (secondVerticalPoints[i1].x - secondVerticalPoints[i].x) * 0.5 * j
                                                    rowYStart = secondVerticalMiddlePoint.y + (secondVerticalPoints[i1].y - secondVerticalPoints[i].y) * 0.5 * j
                                                    rowEnd = thirdVerticalPoints[i].x + (thirdVerticalPoints[i1].x - thirdVerticalPoints[i].x) * 0.5 * j
                                                    rowYEnd = thirdVerticalPoints[i].y + (thirdVerticalPoints[i1].y - thirdVerticalPoints[i].y) * 0.5 * j
                                                } else {
                                                    rowStart = secondVerticalMiddlePoint.x.toDouble()
                                                    rowYStart = secondVerticalMiddlePoint.y.toDouble()
                                                    rowEnd = thirdVerticalPoints[i].x.toDouble()
                                                    rowYEnd = thirdVerticalPoints[i].y.toDouble()
                                                }

                                                // Only blobs near this row segment are considered
                                                // for its eight bubbles.
                                                var contours =
                                                    filterContoursWithinBorders(gray, rowStart, rowYStart, rowEnd, rowYEnd)
                                                for (k in 0..3) {
                                                    var lineYStart =
                                                        rowYStart + (((k * 45 + 140) / 635.0) * (rowYEnd - rowYStart))
                                                    var lineXStart =
                                                        rowStart + (((k * 45 + 140) / 635.0) * (rowEnd - rowStart))
                                                    var lineXEnd =
                                                        lineXStart
                                                    if(markPoint(lineXStart, lineYStart, contours)) {
                                                        // Ranges from 0 to 49 for the left half; stored in
                                                        // omrBubbles at this index and in answers one index
                                                        // higher.
                                                        var markingNumber =
                                                            (i * 2 + 1 + j + x)
                                                        omrBubbles.set(
                                                            markingNumber,
                                                            OMRPoint(
                                                                lineXEnd.toInt(),
                                                                lineYStart.toInt()
                                                            )
                                                        )
                                                        if (answers[markingNumber + 1].size == 0) {
                                                            answers[markingNumber + 1].add(k)
                                                        } else {
                                                            answers[markingNumber + 1][0] = k
                                                        }
                                                    }

                                                }

                                                // Right half, measured from the row end; k = 0 is
                                                // the rightmost bubble and is stored as option 3.
                                                for (k in 0..3) {
                                                    val lineXStart =
                                                        rowEnd - (((k * 45 + 90) / 635.0) * (rowEnd - rowStart))
                                                    val lineYStart =
                                                        rowYEnd - (((k * 45 + 90) / 635.0) * (rowYEnd - rowYStart))
                                                    val lineXEnd =
                                                        lineXStart
                                                    if(markPoint(lineXStart, lineYStart, contours)) {
                                                        var markingNumber =
                                                            (51 + i * 2 + j + x)
                                                        omrBubbles.set(
                                                            markingNumber,
                                                            OMRPoint(
                                                                lineXEnd.toInt(),
                                                                lineYStart.toInt()
                                                            )
                                                        )
                                                        if (answers[markingNumber + 1].size == 0) {
                                                            answers[markingNumber + 1].add(3 - k)
                                                        } else {
                                                            answers[markingNumber + 1][0] = 3 - k
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        // The band between the third and fourth columns gives
                                        // questions 100 to 149 on the left half and 150 to 199 on
                                        // the right, with y doing the same job as x.
                                        var y = -1
                                        for ((i, thirdVerticalMiddlePoint) in thirdVerticalPoints.withIndex()) {
                                            var i1 = i + 1
                                            for (jj in 0..1) {
                                                if (jj == 1 && i == 17) {
                                                    y = y -1
                                                    continue
                                                }
                                                if (jj == 1 && i == 25) {
                                                    continue
                                                }

                                                var rowStart: Double
                                                var rowYStart: Double
                                                var rowEnd: Double
                                                var rowYEnd: Double
                                                if (i < thirdVerticalPoints.size - 1) {
                                                    rowStart = thirdVerticalMiddlePoint.x + (thirdVerticalPoints[i1].x - thirdVerticalPoints[i].x) * 0.5 * jj
                                                    rowYStart = thirdVerticalMiddlePoint.y + (thirdVerticalPoints[i1].y - thirdVerticalPoints[i].y) * 0.5 * jj
                                                    rowEnd = fourthVerticalPoints[i].x + (fourthVerticalPoints[i1].x - fourthVerticalPoints[i].x) * 0.5 * jj
                                                    rowYEnd = fourthVerticalPoints[i].y + (fourthVerticalPoints[i1].y - fourthVerticalPoints[i].y) * 0.5 * jj
                                                } else {
                                                    rowStart = thirdVerticalMiddlePoint.x.toDouble()
                                                    rowYStart = thirdVerticalMiddlePoint.y.toDouble()
                                                    rowEnd = fourthVerticalPoints[i].x.toDouble()
                                                    rowYEnd = fourthVerticalPoints[i].y.toDouble()
                                                }

                                                var contours = filterContoursWithinBorders(gray, rowStart, rowYStart, rowEnd, rowYEnd)
                                                for (kk in 0..3) {
                                                    var lineYStart =
                                                        rowYStart + (((kk * 45 + 140) / 635.0) * (rowYEnd - rowYStart))
                                                    var lineXStart =
                                                        rowStart + (((kk * 45 + 140) / 635.0) * (rowEnd - rowStart))
                                                    var lineXEnd =
                                                        lineXStart
                                                    if(markPoint(lineXStart, lineYStart, contours)) {
                                                        var markingNumber =
                                                            (101 + i * 2 + jj + y)
                                                        omrBubbles.set(
                                                            markingNumber,
                                                            OMRPoint(
                                                                lineXEnd.toInt(),
                                                                lineYStart.toInt()
                                                            )
                                                        )

                                                        if (answers[markingNumber + 1].size == 0) {
                                                            answers[markingNumber + 1].add(kk)
                                                        } else {
                                                            answers[markingNumber + 1][0] = kk
                                                        }
                                                    }
                                                }

                                                for (kk in 0..3) {
                                                    val lineXStart =
                                                        rowEnd - (((kk * 45 + 90) / 635.0) * (rowEnd - rowStart))
                                                    val lineYStart =
                                                        rowYEnd - (((kk * 45 + 90) / 635.0) * (rowYEnd - rowYStart))
                                                    val lineXEnd =
                                                        lineXStart
                                                    if(markPoint(lineXStart, lineYStart, contours)) {
                                                        var markingNumber =
                                                            (151 + i * 2 + jj + y)
                                                        omrBubbles.set(
                                                            markingNumber,
                                                            OMRPoint(
                                                                lineXEnd.toInt(),
                                                                lineYStart.toInt()
                                                            )
                                                        )

                                                        if (answers[markingNumber + 1].size == 0) {
                                                            answers[markingNumber + 1].add(3 - kk)
                                                        } else {
                                                            answers[markingNumber + 1][0] = 3 - kk
                                                        }
                                                    }
                                                }
                                            }
                                        }

                                        // Freezing before the UI post makes the analyser drop the
                                        // following frames, and it stops the preview update at the
                                        // end of this call from replacing the image.
                                        freezeCamera.value = true
                                        // The event is logged with omr_type "NEET", and the
                                        // callback runs on the UI thread, where markSelectedOption
                                        // and the reset in startOMRScan also touch these lists.
                                        ThreadUtils.runOnUiThread {
                                            val bundle = Bundle()
                                            bundle.putString("omr_type", "NEET")
                                            firebaseAnalytics.logEvent("omr_detected", bundle)

                                            // Passes the shared list objects themselves and the
                                            // annotated colour Mat, so later taps edit the same
                                            // lists the handler received.
                                            onAnswersDetected(
                                                answers,
                                                omrBubbles,
                                                rollNumberBubbles,
                                                srcWithOutBubbles
                                            )
                                        }

                                    }
                                }
                            }
                        }
                    }
                }
                // The frame is closed before the UI work is posted, which lets CameraX queue the
                // next frame while the bitmap conversion waits.
                image.close()

                // The frozen flag is checked again on the UI thread, so a read that froze the
                // camera in this same frame leaves the preview on the previous image.
                ThreadUtils.runOnUiThread {
                    if(!freezeCamera.value){
                        val bmp = convertSrcMatToBitMap(srcWithOutBubbles)
                        if(bmp != null)
                            cameraBitmap.value = bmp
                    }
                }
            }
        }

        /**
         * Converts a camera frame to a Bitmap. For YUV_420_888 it first asks BitmapUtils and
         * returns that result when it is not null.
         */
        fun toBitmap(image: Image): Bitmap {
            if (image.format == ImageFormat.YUV_420_888) {
                val bitmap = BitmapUtils().getBitMap(image, 100)
                if (bitmap != null) {
                    return bitmap
                }
            }
            // Fallback: copies plane 0 and then plane 2 into one array, treats it as NV21,
            // compresses it to JPEG at quality 75 and decodes that back into a Bitmap.
            val yBuffer = image.planes[0].buffer //Y
            val vuBuffer = image.planes[2].buffer //VU
            val ySize = yBuffer.remaining()
            val vuSize = vuBuffer.remaining()
            val nv21 = ByteArray(ySize + vuSize)
            yBuffer.get(nv21, 0, ySize)
            vuBuffer.get(nv21, ySize, vuSize)
            val yuvImage = YuvImage(nv21, ImageFormat.NV21, image.width, image.height, null)
            val out = ByteArrayOutputStream()
            yuvImage.compressToJpeg(android.graphics.Rect(0, 0, yuvImage.width, yuvImage.height), 75, out)
            val imageBytes = out.toByteArray()
            val bitmapImage: Bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
            return bitmapImage
        }
    }
}
