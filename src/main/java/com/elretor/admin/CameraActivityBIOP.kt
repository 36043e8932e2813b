/*
 * Scans an answer sheet with the back camera and shows the result in an embedded web page. CameraX
 * delivers frames on one analyser thread to ImageAnalyser, which crops and rotates each frame,
 * finds and warps the sheet with OpenCV, and reads the marked bubbles. Reading starts only when
 * the five marker columns have 24, 24, 18, 18 and 6 contours. On that frame the analyser fills the
 * shared answers and bubble lists, freezes the camera and posts onOmrDetected to the UI thread.
 * That callback draws the marks, vibrates, logs an analytics event and sends the answers to the
 * page. Taps on the image go through markSelectedOption, which uses the sheet geometry saved in
 * mainData to toggle answers and redraw. The page's startOMRScan call rebuilds every shared list
 * and unfreezes the camera for the next sheet.
 */
package com.elretor.admin

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.DisplayMetrics
import android.util.MutableBoolean
import android.util.Size
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.amazonaws.mobile.auth.core.internal.util.ThreadUtils
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import org.opencv.android.OpenCVLoader
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc
import pub.devrel.easypermissions.EasyPermissions

class CameraActivityBIOP : AppCompatActivity() {

    /**
     * Request code passed to EasyPermissions with the camera permission request.
     */
    private val CAMERA_REQUEST_CODE = 100

    /**
     * Filled in onCreate and used for the 500 ms buzz when a sheet is read.
     */
    var vibrator: Vibrator? = null

    /**
     * Warped sheet from the last accepted frame, with no bubbles drawn on it. Each tap redraws the
     * marks on a clone of it, so earlier marks never build up. It stays null until the first
     * detection, and tap redraws are skipped while it is null.
     */
    private var srcWithOutBubbles: Mat? = null

    /**
     * Compose state shown by ZoomableImage. The analyser's UI posts, the detection callback and
     * tap redraws all replace it. It starts as a blank 200x200 bitmap until the first frame
     * arrives.
     */
    private val cameraBitmap = mutableStateOf(
        Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)
    )
    /**
     * Centre of the marked bubble in each of the 7 roll-number columns. Point(0.0, 0.0) stands for
     * no single marked digit.
     */
    private var omrRollNumberBubbles: MutableList<Point> = mutableListOf()
    /**
     * Bubble centres indexed like answers. Entry 0 is a placeholder. Entries 1–20, 26–45 and 51–70
     * hold one point, the chosen option. Entries 21–25, 46–50 and 71–75 hold four points, one per
     * digit position. Point(0.0, 0.0) means nothing is drawn for that slot.
     */
    private var omrBubbles: MutableList<ArrayList<Point>> = mutableListOf()
    /**
     * When true, analyze discards frames unread. It is set once a sheet is accepted and cleared at
     * the end of startOMRScan's reset.
     */
    private var freezeCamera = MutableBoolean(false)
    // The analyser's one thread; startOMRScan's reset queues behind the frame being read
    private val analyserExecutor = Executors.newFixedThreadPool(1)
    /**
     * Holds the PrimePoints of the last accepted frame, and never more than one, because analyze
     * clears it before adding. markSelectedOption does nothing while it is empty, so clearing it
     * turns off tap editing.
     */
    private val mainData: MutableList<PrimePoints> = mutableListOf()
    /**
     * Used only to log the omr_detected event in the detection callback.
     */
    private var firebaseAnalytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(this)
    /**
     * Zoom, rotation and pan of the displayed image, shared with ZoomableImage. startOMRScan
     * resets all three to identity.
     */
    var scale = mutableStateOf(1f)
    var rotation = mutableStateOf(0f)
    var offset = mutableStateOf(Offset.Zero)
    /**
     * Index 0 holds the 7 roll-number digit strings. Indexes 1–75 hold one list per question:
     * empty or one option index for single-choice questions, and one 4-character string for 21–25,
     * 46–50 and 71–75.
     */
    var answers: MutableList<ArrayList<String>> = mutableListOf()
    // flag values for omr processing optimization
    var flag = mutableStateOf(0)

    /**
     * Builds the screen: the zoomable sheet image above the web page. It starts the camera once
     * the provider is ready and gives the shared lists the fixed shape that both the analyser and
     * the tap handler index into. The page URL and its query parameters come from the JSON in the
     * "queryparams" extra.
     */
    @OptIn(ExperimentalFoundationApi::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Loads the OpenCV native library; every Mat and Imgproc call below depends on it.
        OpenCVLoader.initDebug()
        // Asks for the CAMERA permission with a rationale string. The camera binding further down
        // runs without waiting for the answer.
        EasyPermissions.requestPermissions(this,
            "Need camera permission to scan OMR", CAMERA_REQUEST_CODE, Manifest.permission.CAMERA)

        vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        var webInterface: WebAppInterface? = null

        // Gson turns the JSON extra into OMRDetails, whose fields make up the host and query of
        // the page URL.
        val queryParams = intent.getStringExtra("queryparams")
        val gson = Gson()
        val omrData = gson.fromJson(queryParams, OMRDetails::class.java)

        val url = "https://${if(omrData.hostName.isNullOrEmpty()) "admin.example" else omrData.hostName}/OMRScannerApp?testName=${omrData.testName}&branch=${omrData.branch}&course_type=${omrData.course_type}&paper=${omrData.paper}"
        setContentView(R.layout.activity_camera)

            val cw = findViewById<ComposeView>(R.id.compose_view)

            cw.setContent {
            // The Column puts the camera or sheet image first and the WebView under it.
            Column {
                BoxWithConstraints {
                    val boxWithConstraintsScope = this
                    // Density times the dp width, so this is the box width in pixels. For example,
                    // 360 dp at density 3.0 gives 1080. markSelectedOption divides touch
                    // coordinates by it to map a tap onto the bitmap.
                    val screenWidthDp =
                        boxWithConstraintsScope.maxWidth.value * LocalDensity.current.density
                    // The painter is rebuilt from cameraBitmap on every recomposition, so each new
                    // bitmap the analyser or callbacks assign shows up. The tap lambda passes the
                    // touch position on to markSelectedOption.
                    ZoomableImage(
                        scale = scale,
                        rotation = rotation,
                        offset = offset,
                        painter = BitmapPainter(cameraBitmap.value.asImageBitmap())
                    ) { xTouch, yTouch ->
                        markSelectedOption(
                            cameraBitmap,
                            xTouch,
                            yTouch,
                            screenWidthDp
                        ) { answers ->
                            srcWithOutBubbles?.let { srcWithoutMark ->
                                val srcCopy = srcWithoutMark.clone()

                                // Green dots of radius 2 at each roll-digit centre; cleared
                                // columns sit at (0, 0).
                                for (points in omrRollNumberBubbles) {
                                    Imgproc.circle(
                                        srcCopy,
                                        Point(points.x, points.y),
                                        2,
                                        Scalar(0.0, 255.0, 0.0),
                                        2
                                    )
                                }

                                // Covers both the one-point rows and the four-point numeric rows
                                // of omrBubbles.
                                for (selectedBubbles in omrBubbles) {
                                    for (point in selectedBubbles) {
                                        Imgproc.circle(
                                            srcCopy,
                                            Point(point.x, point.y),
                                            2,
                                            Scalar(0.0, 255.0, 0.0),
                                            2
                                        )
                                    }
                                }

                                // Drops the alpha channel before conversion; Utils.matToBitmap
                                // accepts 1-, 3- or 4-channel 8-bit mats of the bitmap's size.
                                Imgproc.cvtColor(srcCopy, srcCopy, Imgproc.COLOR_RGBA2RGB)
                                val bitmap = (Bitmap.createBitmap(
                                    srcCopy.cols(),
                                    srcCopy.rows(),
                                    Bitmap.Config.ARGB_8888
                                ))
                                Utils.matToBitmap(srcCopy, bitmap)
                                // The bitmap now holds its own pixels, so the clone's native
                                // memory can be freed before the state update.
                                srcCopy.release()
                                cameraBitmap.value = bitmap

                                // The 7 roll strings are joined, for example
                                // ["1","2","X","4","5","6","7"] → "12X4567", then passed through
                                // remXFromString. If every column holds "", the join is "" and so
                                // is the result.
                                val rollNumberAnswer =
                                    if (answers[0].joinToString("").isNotEmpty()) remXFromString(
                                        answers[0].joinToString(
                                            ""
                                        )
                                    ) else ""
                                val finalAnswers = mutableListOf<List<String>>()
                                finalAnswers.add(arrayListOf(rollNumberAnswer))
                                // Starts at 1 because index 0 already went in as the roll number.
                                for (i in 1 until answers.size) {
                                    // These are the numeric-entry questions. Their single
                                    // 4-character string goes through replaceXWithZero and then
                                    // removeLeadingZeroes. An empty string is sent as "". All
                                    // other questions are sent as their option lists.
                                    if (i in 21..25 || i in 46..50 || i in 71..75) {
                                        // answers[i][0] exists here because this callback runs
                                        // only after an accepted frame has written one string into
                                        // each numeric entry. markSelectedOption does not call it
                                        // after a reset, because mainData is empty then.
                                        if (answers[i][0].isNotEmpty()) {
                                            finalAnswers.add(
                                                arrayListOf(
                                                    removeLeadingZeroes(
                                                        replaceXWithZero(answers[i][0])
                                                    )
                                                )
                                            )
                                        } else {
                                            finalAnswers.add(
                                                arrayListOf("")
                                            )
                                        }
                                    } else {
                                        finalAnswers.add(answers[i])
                                    }
                                }
                                // The list's toString form is sent, for example "[[1234567], [2],
                                // [], [120]]".
                                webInterface?.sendDataToWebView(finalAnswers.toString())

                            }
                        }
                    }
                }
                // Embed a WebView below the Compose content

                AndroidView(
                    factory = { context ->
                        WebView(context).apply {
                            // Created in the factory so it holds this WebView. The outer var lets
                            // both result callbacks reach it. Under the name "Android" the page
                            // can call startOMRScan.
                            webInterface = WebAppInterface(context, this)
                            layoutParams = ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                            )
                            // JavaScript is needed for the interface and for evaluateJavascript.
                            // DOM storage and database are enabled for the page's own use.
                            settings.javaScriptEnabled = true
                            settings.domStorageEnabled = true
                            settings.databaseEnabled = true
                            webInterface?.let {
                                addJavascriptInterface(it, "Android")
                            }
                        }
                    },
                    update = {
                        it.loadUrl(url)
                    },
                )
            }

        }

        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        // The listener runs on the main executor. A failed or interrupted provider future is
        // printed and the camera stays unbound.
        cameraProviderFuture.addListener({
            try {
                val cameraProvider = cameraProviderFuture.get()
                bindImageAnalysis(
                    cameraProvider,
                    answers,
                    omrBubbles,
                    omrRollNumberBubbles,
                    cameraBitmap,
                    freezeCamera
                ) { answers, bubbles, rollNumberBubble, transformedCopy ->
                    flag.value = 0
                    // Kept unmarked for tap redraws; this Mat is not released here because taps
                    // keep cloning it.
                    srcWithOutBubbles = transformedCopy
                    // Marks go on a clone so the stored copy stays clean.
                    val srcCopy = transformedCopy.clone()
                    for (points in rollNumberBubble) {
                        Imgproc.circle(
                            srcCopy,
                            Point(points.x, points.y),
                            2,
                            Scalar(0.0, 255.0, 0.0),
                            2
                        )
                    }

                    // Same layout as omrBubbles; zero points mark empty slots.
                    for (selectedBubbles in bubbles) {
                        for (point in selectedBubbles) {
                            Imgproc.circle(
                                srcCopy,
                                point,
                                2,
                                Scalar(0.0, 255.0, 0.0), 2
                            )
                        }
                    }

                    Imgproc.cvtColor(srcCopy, srcCopy, Imgproc.COLOR_RGBA2RGB)
                    // VibrationEffect exists from API 26 on; older devices use the deprecated
                    // duration call, 500 ms in both cases.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        vibrator?.vibrate(
                            VibrationEffect.createOneShot(
                                500,
                                VibrationEffect.DEFAULT_AMPLITUDE
                            )
                        )
                    } else {
                        vibrator?.vibrate(500)
                    }
                    // If convertSrcMatToBitMap returns null, the previous bitmap stays on screen.
                    val displayBitmap = convertSrcMatToBitMap(srcCopy)
                    srcCopy.release()
                    if (displayBitmap != null) {
                        cameraBitmap.value = displayBitmap
                    }
                    //answer shown in webView
                    val rollNumberAnswer =
                        if (answers[0].joinToString("").isNotEmpty()) remXFromString(
                            answers[0].joinToString(
                                ""
                            )
                        ) else ""
                    val finalAnswers = mutableListOf<List<String>>()
                    finalAnswers.add(arrayListOf(rollNumberAnswer))
                    // Same shaping as in the tap callback. The numeric rows 21–25, 46–50 and 71–75
                    // become one cleaned string each.
                    for (i in 1 until answers.size) {
                        if (i in 21..25 || i in 46..50 || i in 71..75) {
                            if (answers[i][0].isNotEmpty()) {
                                finalAnswers.add(arrayListOf(removeLeadingZeroes(replaceXWithZero(answers[i][0]))))
                            } else {
                                finalAnswers.add(arrayListOf(""))
                            }
                        } else {
                            finalAnswers.add(answers[i])
                        }
                    }

                    // Records one omr_detected event tagged BIOP for each accepted sheet.
                    val bundle = Bundle()
                    bundle.putString("omr_type", "BIOP")
                    firebaseAnalytics.logEvent("omr_detected", bundle)
                    webInterface?.sendDataToWebView(finalAnswers.toString())
                }
            } catch (e: ExecutionException) {
                e.printStackTrace()
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }, ContextCompat.getMainExecutor(this))

        //initialising omrBubbles array with (x, y) points.
        // rows are number of questions
        // column are options
        omrBubbles.add(arrayListOf(Point(0.0, 0.0)))
        // Builds 76 answer lists (0–75) and, after the placeholder, 75 bubble rows. i 0–19 → rows
        // 1–20 with one point, i 20–24 → rows 21–25 with four, and so on up to i 70–74 → rows
        // 71–75. i = 75 adds only an answer list.
        for (i in 0..75) {
            answers.add(arrayListOf())
            if (i in 0 until 20 || i in 25 until 45 || i in 50 until 70) {
                omrBubbles.add(arrayListOf(Point(0.0, 0.0)))
            }
            if (i in 20 until 25 || i in 45 until 50 || i in 70 until 75) {
                omrBubbles.add(
                    arrayListOf(
                        Point(0.0, 0.0),
                        Point(0.0, 0.0),
                        Point(0.0, 0.0),
                        Point(0.0, 0.0)
                    )
                )
            }
        }

        // initialise answers for student details
        for (i in 0 until 7) {
            // Seven empty roll strings and seven zero points, one for each roll-number column.
            answers[0].add("")
            omrRollNumberBubbles.add(Point(0.0, 0.0))
        }
    }


    /**
     * Sets up analysis at a target of 720x1012 with keep-only-latest backpressure. Frames that
     * arrive during a slow analyze are dropped, except the newest. It runs them on the single
     * analyserExecutor thread and binds analysis and a preview to the back camera for this
     * activity's lifecycle. The analyser gets the shared lists by reference, so its writes are
     * what the callbacks and taps see.
     */
    @androidx.annotation.OptIn(ExperimentalGetImage::class)
    private fun bindImageAnalysis(
        cameraProvider: ProcessCameraProvider,
        answers: MutableList<ArrayList<String>>,
        omrBubbles: MutableList<ArrayList<Point>>,
        rollNumberBubbles: MutableList<Point>,
        cameraBitmap: MutableState<Bitmap>,
        freezeCamera: MutableBoolean,
        onOmrDetected: (answers: MutableList<ArrayList<String>>, omrBubbles: MutableList<ArrayList<Point>>, rollNumberBubbles: MutableList<Point>, transformedCopy: Mat) -> Unit,
    ) {
        val imageAnalysis = ImageAnalysis.Builder()
            .setTargetResolution(Size(720, 1012))
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()

        imageAnalysis.setAnalyzer(
            analyserExecutor,
            ImageAnalyser(
                answers,
                omrBubbles,
                rollNumberBubbles,
                cameraBitmap,
                freezeCamera,
                mainData,
                flag,
                onOmrDetected
            )
        )

        val preview: Preview = Preview.Builder()
            .build()

        val cameraSelector: CameraSelector = CameraSelector.Builder()
            .requireLensFacing(CameraSelector.LENS_FACING_BACK)
            .build()

        // The camera starts and stops with this activity's lifecycle.
        cameraProvider.bindToLifecycle(this, cameraSelector, imageAnalysis, preview)
    }

    /**
     * JavaScript bridge for the page. The native side pushes results through sendDataToWebView,
     * and the page starts a new scan with startOMRScan.
     */
    class WebAppInterface(
        private val activity: Context,
        private val webView: WebView
    ) {

        /**
         * Calls the page's updateFromNative with the result inside double quotes, padded with a
         * space on each side. For example, "[[12], [3]]" becomes updateFromNative(" [[12], [3]]
         * "). Both callers run on the UI thread, which evaluateJavascript requires.
         */
        fun sendDataToWebView(result: String) {

                webView.evaluateJavascript("javascript: updateFromNative(\" ${result} \")", null)

        }

        /**
         * JavaScript interface methods are invoked off the UI thread. That is why this method only
         * sets a flag directly and hands the list rebuild to the analyser thread and then the UI
         * thread.
         */
        @JavascriptInterface
        fun startOMRScan(omrDetails: String) {
            val activityContext = activity as CameraActivityBIOP
            // No new frame is read from here on; the lists are reset once the frame being read is
            // done, on the UI thread, where taps and the sheet's result read them.
            activityContext.freezeCamera.value = true
            // The executor has one thread, so this task starts only after the current analyze
            // returns. Any UI posts that frame made are queued before this reset's post. A
            // detection callback from that frame therefore runs before the lists are cleared.
            activityContext.analyserExecutor.execute { ThreadUtils.runOnUiThread {
                activityContext.flag.value = 0
                activityContext.answers.clear()
                activityContext.omrBubbles.clear()
                activityContext.omrRollNumberBubbles.clear()
                activityContext.omrBubbles.add(arrayListOf(Point(0.0, 0.0)))
                // Rebuilds the same 76-entry shape as onCreate, which the analyser's fixed indexes
                // rely on.
                for (i in 0..75) {
                    activityContext.answers.add(arrayListOf())
                    if (i in 0 until 20 || i in 25 until 45 || i in 50 until 70) {
                        activityContext.omrBubbles.add(arrayListOf(Point(0.0, 0.0)))
                    }
                    if (i in 20 until 25 || i in 45 until 50 || i in 70 until 75) {
                        activityContext.omrBubbles.add(
                            arrayListOf(
                                Point(0.0, 0.0),
                                Point(0.0, 0.0),
                                Point(0.0, 0.0),
                                Point(0.0, 0.0)
                            )
                        )
                    }
                }

                // initialise answers for student details
                for (i in 0 until 7) {
                    activityContext.answers[0].add("")
                    activityContext.omrRollNumberBubbles.add(Point(0.0, 0.0))
                }
                // Clearing mainData turns off tap editing until another sheet is accepted.
                activityContext.mainData.clear()
                activityContext.scale.value = 1f
                activityContext.rotation.value = 0f
                activityContext.offset.value = Offset.Zero
                // Unfrozen last, so the next frame finds fully rebuilt lists.
                activityContext.freezeCamera.value = false
            } }
        }
    }

    /**
     * Reads one camera frame per analyze call. It finds and warps the sheet, shows it, and only
     * when the marker-column counts match does it read the roll number, 60 single-choice and 15
     * numeric answers into the shared lists. It then freezes further frames and posts the result.
     * It writes the activity's lists directly, and only its own thread writes them between resets.
     */
    private class ImageAnalyser(
        val answers: MutableList<ArrayList<String>>,
        val omrBubbles: MutableList<ArrayList<Point>>,
        val rollNumberBubbles: MutableList<Point>,
        val cameraBitmap: MutableState<Bitmap>,
        var freezeCamera: MutableBoolean,
        var mainData: MutableList<PrimePoints>,
        var flag: MutableState<Int>,
        val onAnswersDetected: (answers: MutableList<ArrayList<String>>, omrBubbles: MutableList<ArrayList<Point>>, rollNumberBubbles: MutableList<Point>, srccopy: Mat) -> Unit,
    ) : ImageAnalysis.Analyzer {

        @SuppressLint("UnsafeOptInUsageError")
        override fun analyze(image: ImageProxy) {
            // Closing the proxy lets CameraX deliver the next frame; nothing is read while a
            // result is on screen.
            if (freezeCamera.value) {
                image.close() // Close the imageProxy here
                return
            }

            image.image?.let { mediaImage ->
                val yuvBitmap = toBitmap(mediaImage)
                val src = Mat()

                // crop the frame to a centred square before rotating it upright
                if (yuvBitmap.width > yuvBitmap.height) {
                    // Wide buffer: the central square is cut horizontally. For 960x720, the offset
                    // is (960 − 720) / 2 = 120, giving a 720x720 square that is then turned
                    // upright.
                    val croppedBitmap = Bitmap.createBitmap(
                        yuvBitmap,
                        (yuvBitmap.width - yuvBitmap.height) / 2,
                        0,
                        yuvBitmap.height,
                        yuvBitmap.height
                    )
                    // A mutable ARGB_8888 copy suits Utils.bitmapToMat, which fills src as a
                    // 4-channel RGBA mat.
                    Utils.bitmapToMat(croppedBitmap.copy(Bitmap.Config.ARGB_8888, true), src)
                    Core.rotate(src, src, Core.ROTATE_90_CLOCKWISE)
                } else {
                    // Tall buffer: the same centred square, cut vertically.
                    val croppedBitmap = Bitmap.createBitmap(
                        yuvBitmap,
                        0,
                        (yuvBitmap.height - yuvBitmap.width) / 2,
                        yuvBitmap.width,
                        yuvBitmap.width
                    )
                    Utils.bitmapToMat(croppedBitmap.copy(Bitmap.Config.ARGB_8888, true), src)
                    Core.rotate(src, src, Core.ROTATE_90_CLOCKWISE)
                }

                // image shown on screen; replaced by the warped sheet once the OMR is found
                var srcCopy = src
                // detectOMR returns null when no sheet is found; otherwise the code reads its
                // first four points as the sheet's corners.
                val omrPoints = detectOMR(src)
                if (omrPoints != null) {
                    val points = omrPoints.toArray()
                    // Corner circles are drawn on src, which is the image shown when no sheet is
                    // accepted.
                    for (i in 0..3) {
                        Imgproc.circle(
                            src,
                            points[i],
                            14,
                            Scalar(57.0, 208.0, 184.0),
                            5
                        ) // draw circles
                    }
                }
                if (omrPoints != null) {
                    // Warps the four corners to a flat view of the sheet; the arguments 200.0 and
                    // 50.0 go to fourPointTransform as given.
                    val transformed = fourPointTransform(src, omrPoints, 200.0, 50.0);
                    // transformedCopy keeps the colour sheet. It is used for the darkness check,
                    // the on-screen image and the callback.
                    val transformedCopy =
                        transformed.clone() // untouched copy kept before thresholding
                    // Inverse binary threshold at 100, per channel: dark ink becomes 255 and paper
                    // becomes 0. This gives the white foreground that detectMains2020Points looks
                    // for.
                    Imgproc.threshold(
                        transformed,
                        transformed,
                        100.0,
                        255.0,
                        Imgproc.THRESH_BINARY_INV
                    )
                    // flag alternates frames. Even values get a 3x3 open (removes specks) then a
                    // close (fills gaps); odd values use the raw threshold. For example, flag 0 →
                    // morphology, then 1 → none, then 2 → morphology.
                    if (flag.value % 2 == 0) {
                        val kernel =
                            Mat(org.opencv.core.Size(3.0, 3.0), CvType.CV_8UC1, Scalar(255.0))
                        Imgproc.morphologyEx(
                            transformed, transformed,
                            Imgproc.MORPH_OPEN, kernel
                        )
                        Imgproc.morphologyEx(
                            transformed, transformed,
                            Imgproc.MORPH_CLOSE, kernel
                        )
                        flag.value++
                    } else {
                        flag.value++
                    }

                    // From here the screen shows the warped sheet rather than the raw frame.
                    srcCopy = transformedCopy.clone()
                    val biopPoints =
                        detectMains2020Points(
                            transformed,
                        )

                    val frequentSubjects = arrayListOf("MATHS", "PHYSICS", "CHEMISTRY")

                    // Answers are read only when the five marker columns hold exactly 24, 24, 18,
                    // 18 and 6 contours. Otherwise the frame is just displayed and scanning goes
                    // on.
                    if (biopPoints.firstVerticalContours.size == 24 && biopPoints.lastVerticalContours.size == 24 && biopPoints.secondVerticalContours.size == 18 && biopPoints.fourthVerticalContours.size == 18 && biopPoints.thirdVerticalContours.size == 6) {

                        // Keeps the contours that filterDarkContours, run with 120.0, accepts on
                        // the colour copy. Only these count as filled bubbles.
                        val darkContours =
                            filterDarkContours(transformedCopy, biopPoints.allContours, 120.0)

                        // Both averages come from the side marker columns and size every search
                        // window and grid below.
                        val meanWidth =
                            meanWidth(biopPoints.firstVerticalContours, biopPoints.lastVerticalContours)

                        val meanDistance =
                            meanDistanceOfConsecutiveContours(biopPoints.firstVerticalContours)

                        // Stores this frame's geometry so markSelectedOption can rebuild the same
                        // bubble grids for taps.
                        mainData.clear()
                        mainData.add(biopPoints)

                        // Grid indexed [column 0–6][digit 0–9], built between the first six
                        // markers of the third and last columns.
                        val rollNumberBubbleCollectionPoints = getMains2020RollNumberPoints(
                            biopPoints.thirdVerticalContours.subList(0, 6),
                            biopPoints.lastVerticalContours.subList(0, 6),
                            meanWidth,
                            meanDistance,
                        )

                        val firstVerticalContoursCenter =
                            getCentroid(biopPoints.thirdVerticalContours[0])

                        // Search window centred on the third column's first marker, half a mean
                        // width across, with an allowance of 6 marker spacings.
                        val widthForRollNumberContour = meanWidth / 2
                        val heightAllowanceForRollNumberContour = meanDistance * 6

                        val rollNumberContours = filterContoursWithinRect(
                            firstVerticalContoursCenter,
                            widthForRollNumberContour,
                            heightAllowanceForRollNumberContour,
                            darkContours
                        )

                        val studentOfficialDetails = arrayListOf<ArrayList<String>>()
                        for (i in 0..6) {
                            studentOfficialDetails.add(arrayListOf())
                        }


                        // A digit is recorded for each dark contour that contains its bubble
                        // centre. The stored point is the last hit in the column.
                        for (rollNumber in 0 until 7) {
                            for (digitNumber in 0 until 10) {
                                for (contour in rollNumberContours) {
                                    if (isPointInsideContour(
                                            rollNumberBubbleCollectionPoints[rollNumber][digitNumber],
                                            contour
                                        )
                                    ) {
                                        // add answer
                                        rollNumberBubbles[rollNumber] =
                                            rollNumberBubbleCollectionPoints[rollNumber][digitNumber]
                                        studentOfficialDetails[rollNumber].add(digitNumber.toString())
                                    }
                                }
                            }
                            // a roll number column needs exactly one marked digit
                            if (studentOfficialDetails[rollNumber].size != 1) {
                                // For example, a column with hits at 3 and 8, or with none,
                                // becomes ["X"] and loses its green dot.
                                studentOfficialDetails[rollNumber].clear()
                                studentOfficialDetails[rollNumber].add("X")
                                rollNumberBubbles[rollNumber] = Point(0.0, 0.0)
                            }
                        }

                        // flatten gives the 7 column strings in order, for example
                        // ["1","2","X","4","5","6","7"].
                        answers[0] = studentOfficialDetails.flatten() as ArrayList<String>
                        // Single-choice grid [question 0–19][option 0–3] between the first six
                        // markers of the first and third columns.
                        val mainSubjectPoints = getMains2020SectionsOnePoints(
                            biopPoints.firstVerticalContours.subList(0, 6),
                            biopPoints.thirdVerticalContours.subList(0, 6),
                            meanWidth,
                            meanDistance,
                            "M-I"
                        )

                        val regionForFullContourM1 = biopPoints.firstVerticalContours[0]
                        val centerOfContourM1 = getCentroid(regionForFullContourM1)
                        val widthOfContourM1 = meanWidth / 2
                        val heightOfContourM1allowance = meanDistance * 6
                        val m1Contours = filterContoursWithinRect(
                            centerOfContourM1,
                            widthOfContourM1,
                            heightOfContourM1allowance,
                            darkContours
                        )

                        // Fills answers 1–20, drawing every candidate bubble as a red dot. It
                        // assumes each list starts empty, as onCreate or startOMRScan leave it.
                        for (q in 0 until 20) {
                            val questionNumber = q + 1
                            for (p in 0 until 4) {
                                Imgproc.circle(
                                    srcCopy,
                                    mainSubjectPoints[q][p],
                                    1,
                                    Scalar(255.0, 0.0, 0.0),
                                    1
                                )
                                for (contour in m1Contours) {
                                    if (isPointInsideContour(
                                            mainSubjectPoints[q][p],
                                            contour
                                        )
                                    ) {
                                        // add answer
                                        answers[questionNumber].add(p.toString())
                                        omrBubbles[questionNumber][0] = mainSubjectPoints[q][p]
                                    }
                                }
                            }
                            // Two or more marked options leave the question empty and with no dot.
                            // Exactly one stays as that option's index, for example ["2"]. None
                            // leaves it empty.
                            if (answers[questionNumber].size > 1) {
                                answers[questionNumber].clear()
                                omrBubbles[questionNumber][0] = Point(0.0, 0.0)
                            }

                        }

                        // Uses the same marker columns as M-I and differs only by the section name
                        // "P-I" passed to getMains2020SectionsOnePoints.
                        val phySubjectPoints = getMains2020SectionsOnePoints(
                            biopPoints.firstVerticalContours.subList(0, 6),
                            biopPoints.thirdVerticalContours.subList(0, 6),
                            meanWidth,
                            meanDistance,
                            "P-I"
                        )

                        val regionForFullContour = biopPoints.firstVerticalContours[0]
                        val centerOfContour = getCentroid(regionForFullContour)
                        val widthOfContour = meanWidth / 2
                        val heightOfContourallowance = meanDistance * 6
                        val p1Contours = filterContoursWithinRect(
                            centerOfContour,
                            widthOfContour,
                            heightOfContourallowance,
                            darkContours
                        )

                        for (q in 0 until 20) {
                            // Physics single-choice answers go to indexes 26–45.
                            val questionNumber = q + 26
                            for (p in 0 until 4) {
                                Imgproc.circle(
                                    srcCopy,
                                    phySubjectPoints[q][p],
                                    1,
                                    Scalar(255.0, 0.0, 0.0),
                                    1
                                )
                                for (contour in p1Contours) {
                                    if (isPointInsideContour(
                                            phySubjectPoints[q][p],
                                            contour
                                        )
                                    ) {
                                        // add answer
                                        answers[questionNumber].add(p.toString())
                                        omrBubbles[questionNumber][0] = phySubjectPoints[q][p]
                                    }
                                }
                            }
                            if (answers[questionNumber].size > 1) {
                                answers[questionNumber].clear()
                                omrBubbles[questionNumber][0] = Point(0.0, 0.0)
                            }
                        }


                        // Chemistry uses the third and last columns' first six markers and fills
                        // indexes 51–70.
                        val chemistrySubjectPoints = getMains2020SectionsOnePoints(
                            biopPoints.thirdVerticalContours.subList(0, 6),
                            biopPoints.lastVerticalContours.subList(0, 6),
                            meanWidth,
                            meanDistance,
                            "C-I"
                        )

                        val regionForFullContourC1 = biopPoints.thirdVerticalContours[0]
                        val centerOfContourC1 = getCentroid(regionForFullContourC1)
                        val widthOfContourC1 = meanWidth / 2
                        val heightOfContourC1allowance = meanDistance * 6
                        val c1Contours = filterContoursWithinRect(
                            centerOfContourC1,
                            widthOfContourC1,
                            heightOfContourC1allowance,
                            darkContours
                        )

                        for (q in 0 until 20) {
                            val questionNumber = q + 51
                            for (p in 0 until 4) {
                                Imgproc.circle(
                                    srcCopy,
                                    chemistrySubjectPoints[q][p],
                                    1,
                                    Scalar(255.0, 0.0, 0.0),
                                    1
                                )
                                for (contour in c1Contours) {
                                    if (isPointInsideContour(
                                            chemistrySubjectPoints[q][p],
                                            contour
                                        )
                                    ) {
                                        // add answer
                                        answers[questionNumber].add(p.toString())
                                        omrBubbles[questionNumber][0] = chemistrySubjectPoints[q][p]
                                    }
                                }
                            }
                            if (answers[questionNumber].size > 1) {
                                answers[questionNumber].clear()
                                omrBubbles[questionNumber][0] = Point(0.0, 0.0)
                            }
                        }

                        // Numeric-entry questions, 5 per subject. Each has 4 digit positions with
                        // 10 digit bubbles each, indexed [question][position][digit].
                        for (subjectIndex in frequentSubjects.indices) {
                            val frequentSubjectPoints = when (frequentSubjects[subjectIndex]) {
                                "MATHS" -> {
                                    // Maths lies between first-column markers 6–23 and the second
                                    // column, physics between the second and fourth, and chemistry
                                    // between the fourth and last-column markers 6–23.
                                    getMains2020SectionTwoPoints(
                                        biopPoints.firstVerticalContours.subList(6, 24),
                                        biopPoints.secondVerticalContours,
                                        meanWidth
                                    )
                                }

                                "PHYSICS" -> {
                                    getMains2020SectionTwoPoints(
                                        biopPoints.secondVerticalContours,
                                        biopPoints.fourthVerticalContours,
                                        meanWidth
                                    )
                                }

                                else -> {
                                    getMains2020SectionTwoPoints(
                                        biopPoints.fourthVerticalContours,
                                        biopPoints.lastVerticalContours.subList(6, 24),
                                        meanWidth
                                    )
                                }
                            }

                            // Each subject's dark-contour window is centred on its left column's
                            // first marker in that section, with an allowance of 18 marker
                            // spacings.
                            val frequentSubjectContour = when (frequentSubjects[subjectIndex]) {
                                "MATHS" -> {
                                    val regionForFullContour =
                                        biopPoints.firstVerticalContours[6]
                                    val centerOfContour = getCentroid(regionForFullContour)
                                    val widthOfContour = meanWidth / 2
                                    val heightOfContourallowance = meanDistance * 18

                                    filterContoursWithinRect(
                                        centerOfContour,
                                        widthOfContour,
                                        heightOfContourallowance,
                                        darkContours
                                    )

                                }

                                "PHYSICS" -> {
                                    val regionForFullContour =
                                        biopPoints.secondVerticalContours[0]
                                    val centerOfContour = getCentroid(regionForFullContour)
                                    val widthOfContour = meanWidth / 2
                                    val heightOfContourallowance = meanDistance * 18

                                    filterContoursWithinRect(
                                        centerOfContour,
                                        widthOfContour,
                                        heightOfContourallowance,
                                        darkContours
                                    )

                                }

                                else -> {
                                    val regionForFullContour =
                                        biopPoints.fourthVerticalContours[0]
                                    val centerOfContour = getCentroid(regionForFullContour)
                                    val widthOfContour = meanWidth / 2
                                    val heightOfContourallowance = meanDistance * 18

                                    filterContoursWithinRect(
                                        centerOfContour,
                                        widthOfContour,
                                        heightOfContourallowance,
                                        darkContours
                                    )
                                }
                            }

                            // Builds a 4-character string, one character per position. A position
                            // gets its digit when exactly one bubble is hit, otherwise "X". For
                            // example, hits 1, none, 2, 0 give "1X20".
                            for (questionNumber in 0 until 5) {
                                var answerForQuestion: String = ""
                                for (option in 0 until 4) {
                                    val contoursBubbled = arrayListOf<Int>()
                                    val integerBubbled = arrayListOf<Int>()
                                    for (digit in 0 until 10) {
                                        for (index in frequentSubjectContour.indices) {
                                            if (isPointInsideContour(
                                                    frequentSubjectPoints[questionNumber][option][digit],
                                                    frequentSubjectContour[index]
                                                )
                                            ) {
                                                integerBubbled.add(digit)
                                                contoursBubbled.add(index)
                                                // The offset 21, 46 or 71 turns the question index
                                                // 0–4 into the shared answer and bubble row.
                                                omrBubbles[questionNumber + (when (frequentSubjects[subjectIndex]) {
                                                    "MATHS" -> 21
                                                    "PHYSICS" -> 46
                                                    else -> 71
                                                })][option] =
                                                    frequentSubjectPoints[questionNumber][option][digit]
                                            }
                                        }
                                    }

                                    // Hit counts decide each character. 0 gives "X", 1 gives the
                                    // digit, and 2 depends on whether both hits are in one
                                    // contour. Three or more give "X".
                                    when (integerBubbled.size) {
                                        0 -> {
                                            answerForQuestion += "X"
                                        }

                                        1 -> {
                                            answerForQuestion += integerBubbled[0]
                                        }

                                        2 -> {
                                            // two hits inside the same contour count as one marked digit
                                            if (contoursBubbled[0] == contoursBubbled[1]) {
                                                // Digits are tried in ascending order, so the second
                                                // hit is the larger digit. Hits at 4 and 5 inside
                                                // one contour give "5".
                                                omrBubbles[questionNumber + (when (frequentSubjects[subjectIndex]) {
                                                    "MATHS" -> 21
                                                    "PHYSICS" -> 46
                                                    else -> 71
                                                })][option] =
                                                    frequentSubjectPoints[questionNumber][option][integerBubbled[1]]
                                                answerForQuestion += integerBubbled[1]
                                            } else {
                                                // Two hits in different contours mean two marked
                                                // digits, so the position becomes "X" and loses its
                                                // dot.
                                                omrBubbles[questionNumber + (when (frequentSubjects[subjectIndex]) {
                                                    "MATHS" -> 21
                                                    "PHYSICS" -> 46
                                                    else -> 71
                                                })][option] = Point(0.0, 0.0)
                                                answerForQuestion += "X"
                                            }
                                        }

                                        else -> {
                                            omrBubbles[questionNumber + (when (frequentSubjects[subjectIndex]) {
                                                "MATHS" -> 21
                                                "PHYSICS" -> 46
                                                else -> 71
                                            })][option] = Point(0.0, 0.0)
                                            answerForQuestion += "X"
                                        }


                                    }


                                }
                                // Replaces the whole entry with the built string, so numeric rows
                                // always end up as one 4-character element.
                                answers[questionNumber + (when (frequentSubjects[subjectIndex]) {
                                    "MATHS" -> 21
                                    "PHYSICS" -> 46
                                    else -> 71
                                })] = arrayListOf(answerForQuestion)
                            }
                        }

                        // Freezing before the UI post means later frames are dropped until
                        // startOMRScan. The callback receives the shared lists themselves and the
                        // colour sheet.
                        freezeCamera.value = true
                        ThreadUtils.runOnUiThread {
                            onAnswersDetected(
                                answers,
                                omrBubbles,
                                rollNumberBubbles,
                                transformedCopy
                            )
                        }


                    }

                }

                // Runs for every frame read, accepted or not.
                Imgproc.cvtColor(srcCopy, srcCopy, Imgproc.COLOR_RGBA2RGB)
                ThreadUtils.runOnUiThread {
                    // On an accepted frame freezeCamera is already true, so this plain sheet does
                    // not overwrite the marked image the detection callback shows.
                    if (!freezeCamera.value) {
                        val displayBitmap = convertSrcMatToBitMap(srcCopy)
                        if (displayBitmap != null) {
                            cameraBitmap.value = displayBitmap
                        }
                    }
                }
                // Releases the frame so CameraX can deliver the next one under keep-only-latest.
                image.close()
            }
        }

    }


    //Code to get x , y coords when touched and check whether clicked point inside contour or not
    private fun markSelectedOption(
        cameraBitmap: MutableState<Bitmap>,
        xTouch: Float,
        yTouch: Float,
        screenWidthDp: Float,
        onAnswerSelected: (answers: MutableList<ArrayList<String>>) -> Unit
    ) {

        // Works only after an accepted frame has stored its geometry. Otherwise the tap is ignored
        // and no callback runs.
        if (mainData.size >= 1) {
            val firstVerticalContours = mainData[0].firstVerticalContours
            val lastVerticalContours = mainData[0].lastVerticalContours
            val fourthVerticalContours = mainData[0].fourthVerticalContours
            val thirdVerticalContours = mainData[0].thirdVerticalContours
            val secondVerticalContours = mainData[0].secondVerticalContours

            // Same column-count check as the analyser, so the grid builders below get the sizes
            // they index.
            if (firstVerticalContours.size == 24 && lastVerticalContours.size == 24 && secondVerticalContours.size == 18 && fourthVerticalContours.size == 18 && thirdVerticalContours.size == 6) {
                val meanWidth = meanWidth(firstVerticalContours, lastVerticalContours)
                val meanDistance = meanDistanceOfConsecutiveContours(
                    firstVerticalContours
                )

                // Both axes are divided by the on-screen width. For example, with width 1080 and a
                // 720-pixel-wide bitmap, a tap at x 540 maps to 360; y is scaled by the bitmap
                // height over the same width.
                val width = screenWidthDp.toDouble()
                val horizontalXtouch = xTouch
                val verticalYtouch = yTouch
                val xTouchCanvas = cameraBitmap.value.width * (horizontalXtouch / width)
                val yTouchCanvas = cameraBitmap.value.height * (verticalYtouch / width)

                // Find the subject context on which touch is registered
                val regionUnderTouch = getMains2020TouchedRegion(
                    xTouchCanvas,
                    yTouchCanvas,
                    mainData[0],
                    meanWidth,
                    meanDistance
                )

                // The region name is reduced to a kind by testing for "1", "2", "3" and then
                // "roll", in that order: "ms1" → "1", "ps2" → "2". Only "roll", "1" and "2" have
                // branches below; other kinds change nothing, but the callback still runs.
                val extractedTouchedQuestionPoints =
                    when (regionUnderTouch.contains("1")) {
                        true -> "1"
                        else -> when (regionUnderTouch.contains("2")) {
                            true -> "2"
                            else -> when (regionUnderTouch.contains("3")) {
                                true -> "3"
                                else -> when (regionUnderTouch.contains("roll")) {
                                    true -> "roll"
                                    else -> "0"
                                }
                            }
                        }
                    }


                when (extractedTouchedQuestionPoints) {
                    "roll" -> {
                        // Builds the same roll grid as the analyser; thirdVerticalContours has 6
                        // entries here, so it matches the analyser's subList(0, 6).
                        val rollNumberBubbleCollectionPoints = getMains2020RollNumberPoints(
                            thirdVerticalContours,
                            lastVerticalContours.subList(0, 6),
                            meanWidth,
                            meanDistance,
                        )
                        for (i in 0 until 7) {
                            for (j in 0 until 10) {
                                val distance = distance(
                                    rollNumberBubbleCollectionPoints[i][j],
                                    Point(xTouchCanvas, yTouchCanvas)
                                )
                                // A tap counts only within 0.3 marker spacings of a bubble centre.
                                // For example, a spacing of 40 px gives a 12 px radius.
                                if (distance < 0.3 * meanDistance) {
                                    if (answers[0].size > 0
                                    ) {
                                        // touching the digit already marked in this column clears it
                                        if (answers[0].size > 0 && answers[0][i] == "$j") {
                                            // The column becomes "X" and its dot is removed;
                                            // tapping another digit in the column replaces the
                                            // digit instead.
                                            answers[0][i] = "X"
                                            omrRollNumberBubbles[i] = Point(0.0, 0.0)
                                        } else {
                                            answers[0][i] = "$j"
                                            omrRollNumberBubbles[i] =
                                                rollNumberBubbleCollectionPoints[i][j]
                                        }
                                    }
                                }
                            }
                        }
                    }

                    "1" -> {
                        // Pairs the same marker columns as the analyser: M-I and P-I lie between
                        // the first and third columns and C-I between the third and last. An
                        // unknown region gets empty lists and offset 0.
                        val subjectLevel1Contours = when (regionUnderTouch) {
                            "ms1" -> {
                                thirdVerticalContours.subList(
                                    0,
                                    6
                                )
                            }

                            "cs1" -> {
                                lastVerticalContours.subList(
                                    0,
                                    6
                                )
                            }

                            "ps1" -> {
                                thirdVerticalContours.subList(
                                    0,
                                    6
                                )
                            }

                            else -> {
                                emptyList()
                            }
                        }
                        val subjectLevel1points = getMains2020SectionsOnePoints(
                            when (regionUnderTouch) {
                                "ms1" -> {
                                    firstVerticalContours.subList(
                                        0,
                                        6
                                    )
                                }

                                "cs1" -> {
                                    thirdVerticalContours.subList(
                                        0,
                                        6
                                    )
                                }

                                "ps1" -> {
                                    firstVerticalContours.subList(
                                        0,
                                        6
                                    )
                                }

                                else -> {
                                    emptyList()
                                }
                            },
                            subjectLevel1Contours,
                            meanWidth,
                            meanDistance,
                            when (regionUnderTouch) {
                                "ms1" -> {
                                    "M-I"
                                }

                                "cs1" -> {
                                    "C-I"
                                }

                                "ps1" -> {
                                    "P-I"
                                }

                                else -> {
                                    ""
                                }
                            }
                        )

                        // Offsets match the analyser's numbering: M-I from 1, P-I from 26, C-I
                        // from 51.
                        val answerOffsetSetup = when (regionUnderTouch) {
                            "ms1" -> {
                                1
                            }

                            "ps1" -> {
                                26
                            }

                            "cs1" -> {
                                51
                            }

                            else -> {
                                0
                            }
                        }
                        for (i in 0 until 20) {
                            for (p in 0 until 4) {
                                val distance = distance(
                                    subjectLevel1points[i][p],
                                    Point(xTouchCanvas, yTouchCanvas)
                                )
                                // Tapping the chosen option sets the entry to [""] and removes its
                                // dot. Tapping any other option replaces the entry with that
                                // option alone.
                                if (distance < 0.3 * meanDistance) {
                                    if (answers[i + answerOffsetSetup].size > 0 && answers[i + answerOffsetSetup][0] == "$p") {
                                        answers[i + answerOffsetSetup][0] = ""
                                        omrBubbles[i + answerOffsetSetup][0] =
                                            Point(0.0, 0.0)
                                    } else {
                                        answers[i + answerOffsetSetup].clear()
                                        answers[i + answerOffsetSetup].add("$p")
                                        omrBubbles[i + answerOffsetSetup][0] =
                                            subjectLevel1points[i][p]
                                    }
                                }
                            }

                        }
                    }

                    "2" -> {
                        // Same grids as the analyser's numeric section for each subject; any
                        // region other than ms2 and ps2 is treated as chemistry.
                        val frequentSubjectPoints = when (regionUnderTouch) {

                            "ms2" -> {
                                getMains2020SectionTwoPoints(
                                    firstVerticalContours.subList(6, 24),
                                    secondVerticalContours,
                                    meanWidth
                                )
                            }

                            "ps2" -> {
                                getMains2020SectionTwoPoints(
                                    secondVerticalContours, fourthVerticalContours, meanWidth
                                )
                            }

                            else -> {
                                getMains2020SectionTwoPoints(
                                    fourthVerticalContours, lastVerticalContours.subList(
                                        6,
                                        24
                                    ),
                                    meanWidth
                                )
                            }
                        }

                        // Numeric rows start at 21, 46 or 71, as in the analyser.
                        val answerOffset = when (regionUnderTouch) {
                            "ms2" -> {
                                21
                            }

                            "ps2" -> {
                                46
                            }

                            else -> {
                                71
                            }
                        }

                        // Each entry's first element is the 4-character string written by the
                        // analyser. It is read once per question before the positions are checked.
                        for (frequent in 0 until 5) {
                            val extractedTouchedAnswerPoints =
                                answers[answerOffset + frequent][0]

                            for (option in 0 until 4) {
                                for (j in 0 until 10) {
                                    // if circle part selected
                                    val distance = distance(
                                        frequentSubjectPoints[frequent][option][j],
                                        Point(xTouchCanvas, yTouchCanvas)
                                    )
                                    // Digit bubbles use a tighter radius of 0.2 marker spacings; a
                                    // spacing of 40 px gives 8 px.
                                    if (distance < 0.2 * meanDistance) {
                                        // touching the digit already marked in this position clears it
                                        if (extractedTouchedAnswerPoints[option] == "$j"[0]) {
                                            answers[answerOffset + frequent][0] =
                                                replaceCharAtIndex(
                                                    extractedTouchedAnswerPoints,
                                                    option,
                                                    "X"[0]
                                                )
                                            omrBubbles[answerOffset + frequent][option] =
                                                Point(0.0, 0.0)
                                        } else {

                                            answers[answerOffset + frequent][0] =
                                                replaceCharAtIndex(
                                                    extractedTouchedAnswerPoints,
                                                    option,
                                                    "$j"[0]
                                                )
                                            omrBubbles[answerOffset + frequent][option] =
                                                frequentSubjectPoints[frequent][option][j]
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Called for every tap once geometry exists, changed or not; the callback redraws
                // the marks and resends the answers.
                onAnswerSelected(answers)
            }
        }
    }

}
