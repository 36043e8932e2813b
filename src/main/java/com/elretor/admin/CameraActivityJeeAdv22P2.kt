/*
 * Scans a printed OMR answer sheet with the back camera, reads a seven-digit roll number and 54
 * answers in three subjects, and sends them to a web page shown below the camera image. Camera
 * frames go to ImageAnalyser on one background thread, which crops, warps and thresholds each
 * frame and looks for five columns of 25 timing marks. Once all five columns are found, it fills
 * the shared answers, omrBubbles and omrRollNumberBubbles lists, freezes the camera and calls back
 * on the UI thread. That callback draws green dots on the stored warped image, vibrates and posts
 * the answers to the WebView through WebAppInterface. Taps on the frozen image then toggle single
 * bubbles through markSelectedOption, using the marks kept in mainData. The page starts a new scan
 * by calling startOMRScan, which rebuilds the lists and clears freezeCamera; the 55 answer slots
 * must exist before any frame or tap is handled.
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
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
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
import org.opencv.core.MatOfPoint
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc

import pub.devrel.easypermissions.EasyPermissions

/**
 * Holds the scan state that the analyser thread, the Compose tap handler and the web page all read
 * and write. The answers and bubble lists are handed to the analyser by reference, so they are
 * changed in place and never reassigned as a whole.
 */
class CameraActivityJeeAdv22P2 : AppCompatActivity() {
    /**
     * Set to true by the analyser once a sheet is read, which makes it drop frames and stop
     * repainting cameraBitmap; only startOMRScan sets it back to false. One holder object is
     * shared, so both sides see the same value.
     */
    private var freezeCamera: MutableBoolean = MutableBoolean(false)

    /**
     * Assigned in onCreate and used for the 500 ms buzz when a sheet is read.
     */
    var vibrator: Vibrator? = null

    //scale for responsive zooming
    var scale: MutableState<Float> = mutableStateOf(1f)

    //rotation for responsive scaling
    var rotation: MutableState<Float> = mutableStateOf(0f)

    //offset for responsive offsetting
    var offset: MutableState<Offset> = mutableStateOf(Offset.Zero)

    /**
     * Image shown in the zoomable view. It starts as a blank 200 by 200 bitmap, is replaced by
     * live analysed frames, and then by the annotated warped sheet once the camera freezes; every
     * write happens on the UI thread.
     */
    private val cameraBitmap =
        mutableStateOf(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888))

    //answers for all sections
    var answers: MutableList<ArrayList<String>> = mutableListOf()
    /**
     * One entry per roll number digit (seven in all), holding the centre of the chosen bubble, or
     * (0,0) when that digit has no mark to draw.
     */
    private var omrRollNumberBubbles: MutableList<Point> = mutableListOf()
    /**
     * One list per answer slot, parallel to answers. The multiple-choice slots 9–14, 27–32 and
     * 45–50 hold four points, one per option; every other slot holds one point. A point of (0,0)
     * means nothing is marked there.
     */
    private var omrBubbles: MutableList<ArrayList<Point>> = mutableListOf()

    //this flag is used for smoothing the image analyser
    var flag: MutableState<Int> = mutableStateOf(0)

    //It stores main contours and roll number contours
    private val mainData: MutableList<PrimePoints> = mutableListOf()

    //warped OMR image without the marked bubbles drawn on it
    private var srcWithOutBubbles: Mat? = null

    //firebase analytics object
    private var firebaseAnalytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(this)

    /**
     * Tags the camera permission request made through EasyPermissions.
     */
    private val CAMERA_REQUEST_CODE = 100

    /**
     * Sets things up in this order: permission request, page URL from the Intent's JSON, the
     * Compose UI (zoomable image above the WebView), the camera binding, and then the default
     * answer slots.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @OptIn(ExperimentalFoundationApi::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Loads the OpenCV native library before any Mat is created, which first happens on the
        // analyser thread or in the tap callback.
        OpenCVLoader.initDebug()


        // Camera binding below does not wait for the result of this request.
        EasyPermissions.requestPermissions(
            this@CameraActivityJeeAdv22P2,
            "Need camera permission to scan OMR",
            CAMERA_REQUEST_CODE,
            Manifest.permission.CAMERA
        )
        vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        val context: Context = this@CameraActivityJeeAdv22P2
        val cameraProviderFuture = ProcessCameraProvider.getInstance(context)
        // Stays null until the WebView factory below runs. Both result paths reach it through ?.,
        // so results produced before the WebView exists are not sent.
        var webAppInterface: WebAppInterface? = null
        //get params from Intent and convert to model
        val params: String? = intent.getStringExtra("queryparams")
        // Gson fills OMRDetails from the "queryparams" extra. Its hostName, testName, branch,
        // course_type and paper fields are used to build the page URL.
        val paperData: OMRDetails = Gson().fromJson(params, OMRDetails::class.java)

        // A null or empty hostName falls back to the default host, and the other values are
        // concatenated without URL encoding. For example, testName "T1", branch "B", course_type
        // "C" and paper "2" give ".../OMRScannerApp?testName=T1&branch=B&course_type=C&paper=2".
        val url =
            "https://" + ((if (paperData.hostName.isNullOrEmpty()) "omr-portal.example" else paperData.hostName)) + "/OMRScannerApp?testName=" + paperData.testName + "&branch=" + paperData.branch + "&course_type=" + paperData.course_type + "&paper=" + paperData.paper
        setContentView(R.layout.activity_camera)
        findViewById<ComposeView>(R.id.compose_view).setContent {
            Column(
                modifier = Modifier,
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {

                BoxWithConstraints {
                    // width of the image area in pixels
                    val screenWidth = maxWidth * LocalDensity.current.density / 1.dp
                    // Passes the shared scale, rotation and offset states to ZoomableImage. Each
                    // tap it reports is resolved against the current bitmap by markSelectedOption.
                    ZoomableImage(
                        scale,
                        rotation,
                        offset,
                        BitmapPainter(cameraBitmap.value.asImageBitmap())
                    ) { xTouch, yTouch ->
                        markSelectedOption(cameraBitmap, xTouch, yTouch, screenWidth) { answers ->
                            srcWithOutBubbles?.let { clone ->
                                val bgr = clone.clone()
                                omrRollNumberBubbles.forEach {
                                    Imgproc.circle(
                                        bgr,
                                        Point(it.x, it.y),
                                        2,
                                        Scalar(0.0, 255.0, 0.0),
                                        2
                                    )
                                }
                                omrBubbles.forEach {
                                    it.forEach {
                                        Imgproc.circle(
                                            bgr,
                                            Point(it.x, it.y),
                                            2,
                                            Scalar(0.0, 255.0, 0.0),
                                            2
                                        )
                                    }
                                }
                                // Drops the alpha channel before the conversion to a Bitmap, the
                                // same step the detection callback takes.
                                Imgproc.cvtColor(bgr, bgr, Imgproc.COLOR_RGBA2RGB)
                                //used for converting from src to bitmap class to show output to user
                                val resultBitmap: Bitmap =
                                    Bitmap.createBitmap(
                                        bgr.cols(),
                                        bgr.rows(),
                                        Bitmap.Config.ARGB_8888
                                    )
                                Utils.matToBitmap(bgr, resultBitmap)
                                cameraBitmap.value = resultBitmap

                                // Joins the roll digits into one string, e.g. ["1","2","X",...]
                                // becomes "12X..."; remXFromString then processes that string.
                                // When all seven entries are empty, "" is sent instead.
                                val rollNumber = if (answers[0].joinToString("").isNotEmpty()) {
                                    remXFromString(answers[0].joinToString(""))
                                } else ""

                                // Replaces slot 0 with a one-element list holding the roll number
                                // and keeps slots 1–54 as they are, e.g. [[1234567], [3], [], [0,
                                // 2], ...].
                                val response =
                                    arrayListOf(arrayListOf(rollNumber)) + answers.subList(1, answers.size)
                                // Logs the "omr_detected" analytics event with omr_type
                                // "jee_adv22p2" on this tap path; the automatic detection callback
                                // below sends its result without logging.
                                val params = Bundle()
                                params.putString("omr_type", "jee_adv22p2")
                                firebaseAnalytics.logEvent("omr_detected",params)
                                // List.toString gives the bracketed form above, which
                                // sendDataToWebView places inside a JavaScript string literal.
                                webAppInterface?.sendDataToWebView(response.toString())
                            }
                        }
                    }
                }

                // The factory runs when the view is created and sets webAppInterface, which both
                // result paths use to reach the page.
                AndroidView(
                    factory = { context ->
                        WebView(context).also { webView ->
                            webAppInterface = WebAppInterface(context, webView)
                            webView.layoutParams = ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                            )
                            // The page needs JavaScript and DOM storage; JavaScript is also what
                            // lets it call startOMRScan through the object exposed as "Android".
                            webView.settings.javaScriptEnabled = true
                            webView.settings.domStorageEnabled = true
                            webView.settings.databaseEnabled = true
                            webAppInterface?.let { webView.addJavascriptInterface(it, "Android") }
                        }
                    },
                    update = { webView ->
                        webView.loadUrl(url)
                    }

                )

            }
        }
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        // The listener runs on the main executor, so it starts only after onCreate returns; the
        // default slots built at the end of onCreate therefore exist before the analyser can write
        // to them.
        cameraProviderFuture.addListener(Runnable {
            try {
                val cameraProvider = cameraProviderFuture.get()
                // The lambda given here is the detection callback. The analyser calls it on the UI
                // thread after setting freezeCamera.
                bindImageAnalysis(
                    cameraProvider,
                    answers,
                    omrBubbles,
                    omrRollNumberBubbles,
                    cameraBitmap,
                    freezeCamera
                ) { answers, omrBubbles, rollNumberBubbles, srcWithOutBubbles ->  //callback onAnswers Detected
                    flag.value = 0
                    // Keeps the warped colour frame without dots so later taps can redraw bubble
                    // marks from scratch.
                    this.srcWithOutBubbles = srcWithOutBubbles
                    //get roll number bubbles marked and mark it green color
                    //get section One bubbles marked and mark it green color
                    //get section Two and Three bubbles marked and mark it green color
                    srcWithOutBubbles.let { clone ->
                        val bgr = clone.clone()
                        rollNumberBubbles.forEach {
                            Imgproc.circle(
                                bgr,
                                Point(it.x, it.y),
                                2,
                                Scalar(0.0, 255.0, 0.0),
                                2
                            )
                        }
                        omrBubbles.forEach {
                            it.forEach {
                                Imgproc.circle(bgr, it, 2, Scalar(0.0, 255.0, 0.0), 2)
                            }
                        }
                        Imgproc.cvtColor(bgr, bgr, Imgproc.COLOR_RGBA2RGB)
                        //vibrate the scan to give feed to user
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // Uses a 500 ms one-shot vibration on API 26 and later, and the older
                            // duration-only call before that.
                            vibrator?.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE))
                        } else {
                            vibrator?.vibrate(500)
                        }
                        convertSrcMatToBitMap(bgr)?.let {
                            cameraBitmap.value = it
                        }

                        // Builds the same roll-number reply as the tap path: slot 0 becomes one
                        // string and slots 1–54 follow unchanged.
                        val rollNumber = if (answers[0].joinToString("").isNotEmpty()) {
                            remXFromString(answers[0].joinToString(""))
                        } else ""

                        val response =
                            arrayListOf(arrayListOf(rollNumber)) + answers.subList(1, answers.size)

                        webAppInterface?.sendDataToWebView(response.toString())
                    }
                }

            } catch (e: ExecutionException) {
                // Handle any errors
                e.printStackTrace()
            } catch (e: InterruptedException) {
                // Handle any errors
                e.printStackTrace()
            }
        }, ContextCompat.getMainExecutor(context))
        //initialize bubbles and answers to default values which is [] or [0,0]
        omrBubbles.clear()
        // Creates the 55 answer slots: slot 0 for the roll number, then 18 per subject (MATHS
        // 1–18, PHYSICS 19–36, CHEMISTRY 37–54). Each subject has 8 single-answer, 6
        // multiple-choice and 4 single-choice slots; for PHYSICS these are 19–26, 27–32 and 33–36.
        for (i in 0 until 55) {
            answers.add(ArrayList())
            // These ranges are the multiple-choice slots, which need one point per option; the
            // others hold one point.
            if (i in 9 until 15 || i in 27 until 33 || i in 45..50) {
                omrBubbles.add(
                    arrayListOf(
                        Point(0.0, 0.0),
                        Point(0.0, 0.0),
                        Point(0.0, 0.0),
                        Point(0.0, 0.0)
                    )
                )
            } else
                omrBubbles.add(arrayListOf(Point(0.0, 0.0)))
        }
        // Gives slot 0 seven empty digit entries, so the tap handler can index digits 0 to 6
        // before any detection.
        for (i in 0 until 7) {
            answers[0].add("")
            omrRollNumberBubbles.add(Point(0.0, 0.0))
        }

    }

    //bind image analyser and camera preview to the activity lifecycle
    private fun bindImageAnalysis(
        cameraProvider: ProcessCameraProvider,
        answers: MutableList<ArrayList<String>>,
        omrBubbles: MutableList<ArrayList<Point>>,
        rollNumberBubbles: MutableList<Point>,
        bitmap: MutableState<Bitmap>,
        freezeCamera: MutableBoolean,
        onOmrDetected: (
            MutableList<ArrayList<String>>,
            MutableList<ArrayList<Point>>,
            MutableList<Point>,
            Mat
        ) -> Unit
    ) {
        // Keeps only the latest frame when analysis falls behind. The one-thread pool runs analyze
        // calls one after another, so the analyser never runs twice at once. The 720 by 1012
        // resolution is a target; CameraX may choose a nearby size.
        val imageAnalysis = ImageAnalysis.Builder()
            .setTargetResolution(Size(720, 1012))
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()

        // Gives the analyser the same list objects the activity holds, so its writes are seen by
        // markSelectedOption and startOMRScan.
        imageAnalysis.setAnalyzer(
            Executors.newFixedThreadPool(
                1
            ), ImageAnalyser(
                answers, omrBubbles, rollNumberBubbles, bitmap,
                freezeCamera,
                mainData,
                flag,
                onOmrDetected
            )

        )
        val cameraSelector = CameraSelector.Builder().requireLensFacing(CameraSelector.LENS_FACING_BACK).build()

        // Binds to this activity's lifecycle, so the camera stops and restarts with it. No surface
        // provider is set on the Preview here; the user sees frames through cameraBitmap instead.
        cameraProvider.bindToLifecycle(this, cameraSelector, imageAnalysis, Preview.Builder().build())

    }


    //get xTouch and yTouch in type of Float and filter the selected option
    private fun markSelectedOption(
        bitmap: MutableState<Bitmap>,
        xTouch: Float,
        yTouch: Float,
        screenWidth: Float,
        onAnswerSelected: (MutableList<ArrayList<String>>) -> Unit
    ) {
        // Taps do nothing until the analyser has stored a frame with all five 25-mark columns in
        // mainData.
        if (mainData.size < 1) return

        val firstVerticalContours = mainData[0].firstVerticalContours
        val lastVerticalContours = mainData[0].lastVerticalContours
        val fourthVerticalContours = mainData[0].fourthVerticalContours
        val thirdVerticalContours = mainData[0].thirdVerticalContours
        val secondVerticalContours = mainData[0].secondVerticalContours

        // Repeats the analyser's 25-mark check, which keeps every subList, takeLast and fixed
        // index below in range.
        if (firstVerticalContours.size == 25 &&
            lastVerticalContours.size == 25 &&
            secondVerticalContours.size == 25 &&
            fourthVerticalContours.size == 25 &&
            thirdVerticalContours.size == 25
        ) {
            // meanWidth and meanDistance set the size of the bubble grids and the tap tolerance
            // used below.
            val meanWidth =
                meanWidth(
                    firstVerticalContours,
                    lastVerticalContours
                )

            val meanDistance =
                meanDistanceOfConsecutiveContours(
                    firstVerticalContours
                )

            // Maps a tap in view pixels to bitmap pixels using the ratio of bitmap size to view
            // width. For example, a 1000 by 1400 bitmap in a 500 px wide view turns a tap at (250,
            // 100) into (500, 280).
            val correctedXTouch = bitmap.value.width * (xTouch / screenWidth.toDouble())
            val correctedYTouch = bitmap.value.height * (yTouch / screenWidth.toDouble())

            // getAdv22P2TouchedRegion returns a section name and a sub-section. "ROLL" selects the
            // roll grid; otherwise "I", "II" or "III" picks the grid, and the section name picks
            // the column pair.
            val (section, subSection) = getAdv22P2TouchedRegion(
                correctedXTouch,
                correctedYTouch,
                mainData[0],
                meanWidth,
                meanDistance
            )
            if (section == "ROLL") {
                val rollNumberPoints: List<List<Point>> =
                    getAdv22RollNumberPoints(
                        firstVerticalContours.subList(0, 6),
                        secondVerticalContours.subList(0, 6),
                        meanWidth,
                        meanDistance
                    )
                // A bubble counts as hit when the tap lies within 0.3 of the mark spacing from its
                // centre, e.g. closer than 12 px for a spacing of 40. Tapping the digit already
                // chosen sets it to "X" and removes its dot; tapping any other digit replaces it.
                for (index in 0 until 7) {
                    for (indexRollNumber in 0 until 10) {
                        val rollNumberPoint = rollNumberPoints[index][indexRollNumber]
                        if (distance(
                                rollNumberPoint,
                                Point(correctedXTouch, correctedYTouch)
                            ) < meanDistance * 0.3 && answers[0].size > 0) {
                            if (answers[0].size > 0 && answers[0][index] == indexRollNumber.toString()) {
                            answers[0][index] = "X"
                            omrRollNumberBubbles[index] = Point(0.0, 0.0)
                        } else {
                            answers[0][index] = indexRollNumber.toString()
                            omrRollNumberBubbles[index] = rollNumberPoints[index][indexRollNumber]
                        }
                        }

                    }
                }
            } else if (subSection == "I") {
                val sectionPoints: List<List<Point>> =
                    when (section) {
                        "MATHS" -> {
                            getAdv22SectionOnePoints(
                                secondVerticalContours.subList(0, 13),
                                thirdVerticalContours.subList(0, 13),
                                meanWidth
                            )
                        }

                        "PHYSICS" -> {
                            getAdv22SectionOnePoints(
                                thirdVerticalContours.subList(0, 13),
                                fourthVerticalContours.subList(0, 13),
                                meanWidth
                            )
                        }

                        else -> {
                            getAdv22SectionOnePoints(
                                fourthVerticalContours.subList(0, 13),
                                lastVerticalContours.subList(0, 13),
                                meanWidth
                            )
                        }
                    }
                // Maps grid row 0 to its answer slot; a tap on MATHS row 2 writes slot 3, and on
                // PHYSICS row 2 writes slot 21.
                var offset = 0
                when (section) {
                    "MATHS" -> offset = 1
                    "PHYSICS" -> offset = 19
                    else -> offset = 37
                }
                // Single choice: tapping the chosen digit sets the answer to "" (the slot keeps
                // one entry), and tapping any other digit replaces the whole slot with that digit.
                for (index in 0 until 8) {
                    for (indexOption in 0 until 10) {
                        val optionPoint = sectionPoints[index][indexOption]
                        if (distance(
                                optionPoint,
                                Point(correctedXTouch, correctedYTouch)
                            ) < meanDistance * 0.3
                        ) {
                            if (answers[index + offset].size > 0 && answers[index + offset][0] == indexOption.toString()) {
                            answers[index + offset][0] = ""
                            omrBubbles[index + offset][0] = Point(0.0, 0.0)
                        }
                        else {
                            answers[index + offset].clear()
                            answers[index + offset].add(indexOption.toString())
                            omrBubbles[index + offset][0] =
                                sectionPoints[index][indexOption]
                        }
                        }

                    }
                }
            } else if (subSection == "II") {
                // Section II grid, built from marks 15 to 18 of the same column pair; the loop
                // reads 6 rows of 4 options.
                val sectionPoints: List<List<Point>> =
                    when (section) {
                        "MATHS" -> {
                            getAdv22SectionTwoPoints(
                                secondVerticalContours.subList(15, 19),
                                thirdVerticalContours.subList(15, 19),
                                meanWidth,
                                meanDistance
                            )
                        }

                        "PHYSICS" -> {
                            getAdv22SectionTwoPoints(
                                thirdVerticalContours.subList(15, 19),
                                fourthVerticalContours.subList(15, 19),
                                meanWidth,
                                meanDistance
                            )
                        }

                        else -> {
                            getAdv22SectionTwoPoints(
                                fourthVerticalContours.subList(15, 19),
                                lastVerticalContours.subList(15, 19),
                                meanWidth,
                                meanDistance
                            )
                        }
                    }
                var offset = 0
                when (section) {
                    "MATHS" -> offset = 9
                    "PHYSICS" -> offset = 27
                    else -> offset = 45
                }
                // Multiple choice: each tap toggles one option in or out of the slot, along with
                // its own point in omrBubbles. Options stay in tap order, so tapping 2 then 0
                // gives ["2","0"].
                for (index in 0 until 6) {
                    for (indexOption in 0 until 4) {
                        val optionPoint = sectionPoints[index][indexOption]
                        if (distance(
                                optionPoint,
                                Point(correctedXTouch, correctedYTouch)
                            ) < meanDistance * 0.3
                        ) {
                            val answerPosition = answers[index + offset].indexOf(indexOption.toString())
                            if (answerPosition != -1) {
                                answers[index + offset].removeAt(answerPosition)
                                omrBubbles[index + offset][indexOption] = Point(0.0, 0.0)
                            } else {
                                answers[index + offset].add(indexOption.toString())
                                omrBubbles[index + offset][indexOption] =
                                    sectionPoints[index][indexOption]
                            }
                        }

                    }
                }
            } else if (subSection == "III") {
                // Section III grid, built from the last 3 marks of each column; it has 4 rows of 4
                // options and is single choice like section I.
                val sectionPoints: List<List<Point>> =
                    when (section) {
                        "MATHS" -> {
                            getAdv22SectionThreePoints(
                                secondVerticalContours.takeLast(3),
                                thirdVerticalContours.takeLast(3),
                                meanWidth,
                                meanDistance
                            )
                        }

                        "PHYSICS" -> {
                            getAdv22SectionThreePoints(
                                thirdVerticalContours.takeLast(3),
                                fourthVerticalContours.takeLast(3),
                                meanWidth,
                                meanDistance
                            )
                        }

                        else -> {
                            getAdv22SectionThreePoints(
                                fourthVerticalContours.takeLast(3),
                                lastVerticalContours.takeLast(3),
                                meanWidth,
                                meanDistance
                            )
                        }
                    }
                var offset = 0
                when (section) {
                    "MATHS" -> offset = 15
                    "PHYSICS" -> offset = 33
                    else -> offset = 51
                }
                for (index in 0 until 4) {
                    for (indexOption in 0 until 4) {
                        val optionPoint = sectionPoints[index][indexOption]
                        if (distance(
                                optionPoint,
                                Point(correctedXTouch, correctedYTouch)
                            ) < meanDistance * 0.3
                        ) {
                            if (answers[index + offset].size > 0 && answers[index + offset][0] == indexOption.toString()) {
                            answers[index + offset][0] = ""
                            omrBubbles[index + offset][0] = Point(0.0, 0.0)
                        }
                        else {
                            answers[index + offset].clear()
                            answers[index + offset].add(indexOption.toString())
                            omrBubbles[index + offset][0] = sectionPoints[index][indexOption]
                        }
                        }

                    }
                }
            }
            // Runs even when the tap hit no bubble; the caller then redraws and sends the
            // unchanged answers again.
            onAnswerSelected(answers)
        }


    }


    //analyser class that detects the marked OMR answers in camera frames
    private class ImageAnalyser(
        val answers: MutableList<ArrayList<String>>,
        val omrBubbles: MutableList<ArrayList<Point>>,
        val rollNumberBubbles: MutableList<Point>,
        val cameraBitmap: MutableState<Bitmap>,
        var freezeCamera: MutableBoolean,
        var mainData: MutableList<PrimePoints>,
        var flag: MutableState<Int>,
        val onAnswersDetected: (
            MutableList<ArrayList<String>>,
            MutableList<ArrayList<Point>>,
            MutableList<Point>,
            Mat
        ) -> Unit
    ) : ImageAnalysis.Analyzer {
        /**
         * Turns one camera frame into either a live preview with the found marks outlined or, when
         * all five columns of 25 marks are found, a full read of the sheet that freezes the
         * camera. cameraBitmap and the result callback are used only inside runOnUiThread blocks,
         * while answers, bubble points and mainData are written on this analyser thread.
         */
        override fun analyze(image: ImageProxy) {
            // Get the camera frame image
            if (freezeCamera.value) {
                // When frozen, the frame is closed at once so CameraX can deliver the next one,
                // and the shown result stays as it is.
                image.close()
                return
            }
            val mediaImage = image.image

            if (mediaImage != null) {

                val bitmap = toBitmap(mediaImage)

                // Convert the Bitmap to Mat
                val src = Mat()

                // Crops the centred square of the frame, then rotates it a quarter turn clockwise;
                // a 1280 by 720 frame gives a start of (1280−720)/2 = 280 and a 720 by 720 square.
                if (bitmap.width > bitmap.height) {
                    val cropWidthStart = (bitmap.width - bitmap.height) / 2
                    val cropHeight = bitmap.height
                    val croppedBitmap: Bitmap = Bitmap.createBitmap(
                        bitmap,
                        cropWidthStart,
                        0,
                        cropHeight,
                        cropHeight
                    )
                    // The copy gives bitmapToMat a mutable ARGB_8888 bitmap.
                    Utils.bitmapToMat(croppedBitmap.copy(Bitmap.Config.ARGB_8888, true), src)
                    Core.rotate(src, src, Core.ROTATE_90_CLOCKWISE)
                } else {

                    val cropHeightStart = (bitmap.height - bitmap.width) / 2
                    val cropWidth = bitmap.width
                    val croppedBitmap: Bitmap = Bitmap.createBitmap(
                        bitmap,
                        0,
                        cropHeightStart,
                        cropWidth,
                        cropWidth
                    )
                    Utils.bitmapToMat(croppedBitmap.copy(Bitmap.Config.ARGB_8888, true), src)
                    Core.rotate(src, src, Core.ROTATE_90_CLOCKWISE)
                }
                // displayMat starts as the unwarped frame and becomes the warped sheet once
                // corners are found; this is what the user sees while scanning.
                var displayMat = src.clone()
                val detectedPoints = detectOMR(src)

                detectedPoints?.toArray().let { points ->
                    if (points != null) {
                        // Circles each of the four detected corners on src before it is warped.
                        for (i in 0 until 4) {
                            Imgproc.circle(src, points[i], 14, Scalar(57.0, 208.0, 184.0), 5);
                        }
                    }
                }
                detectedPoints?.let {
                    val warpedMat =
                        fourPointTransform(src, it, 200.0, 50.0)
                    val warpedMatClone = warpedMat.clone()
                    displayMat = warpedMat.clone()
                    val thresholdValue = 100.0
                    
                    // Applies an inverse binary threshold: pixels above 100 become 0 and the rest
                    // become 255, so dark ink and printed marks turn into white shapes for the
                    // contour search.
                    Imgproc.threshold(
                        warpedMat,
                        warpedMat,
                        thresholdValue,
                        255.0,
                        Imgproc.THRESH_BINARY_INV
                    )

                    // Applies opening and then closing with a 3 by 3 kernel only when flag is
                    // even. flag counts frames and is reset to 0 when a sheet is read and when a
                    // new scan starts, so the first frame after either is always filtered.
                    if (flag.value % 2 == 0) {
                        // 3x3 structuring element
                        val structuringElement =
                            Mat(org.opencv.core.Size(3.0, 3.0), CvType.CV_8UC1, Scalar(255.0));

                        // Apply erosion and dilation operations to remove noise
                        Imgproc.morphologyEx(
                            warpedMat,
                            warpedMat,
                            Imgproc.MORPH_OPEN,
                            structuringElement
                        ); // Remove small dark spots
                        Imgproc.morphologyEx(
                            warpedMat,
                            warpedMat,
                            Imgproc.MORPH_CLOSE,
                            structuringElement
                        );
                    }
                    flag.value = flag.value + 1

                    // detectAdv22P2Points returns five columns of timing-mark contours plus all
                    // contours found.
                    val points = detectAdv22P2Points(warpedMat)

                    val firstVerticalContours = points.firstVerticalContours
                    val secondVerticalContours = points.secondVerticalContours
                    val thirdVerticalContours = points.thirdVerticalContours
                    val fourthVerticalContours = points.fourthVerticalContours
                    val lastVerticalContours = points.lastVerticalContours
                    val allContours = points.allContours

                    // Outlines every found mark in green on the displayed image, so the user can
                    // see how many were picked up.
                    for (i in firstVerticalContours.indices) {
                        Imgproc.drawContours(
                            displayMat,
                            firstVerticalContours,
                            i,
                            Scalar(0.0, 255.0, 0.0),
                            2
                        )
                    }

                    for (i in lastVerticalContours.indices) {
                        Imgproc.drawContours(
                            displayMat,
                            lastVerticalContours,
                            i,
                            Scalar(0.0, 255.0, 0.0),
                            2
                        )
                    }

                    for (i in fourthVerticalContours.indices) {
                        Imgproc.drawContours(
                            displayMat,
                            fourthVerticalContours,
                            i,
                            Scalar(0.0, 255.0, 0.0),
                            2
                        )
                    }
                    for (i in secondVerticalContours.indices) {
                        Imgproc.drawContours(
                            displayMat,
                            secondVerticalContours,
                            i,
                            Scalar(0.0, 255.0, 0.0),
                            2
                        )
                    }
                    for (i in thirdVerticalContours.indices) {
                        Imgproc.drawContours(
                            displayMat,
                            thirdVerticalContours,
                            i,
                            Scalar(0.0, 255.0, 0.0),
                            2
                        )
                    }
                    // Reads the sheet only when every column has exactly 25 marks; otherwise the
                    // frame is just displayed and the next one is tried.
                    if (
                        firstVerticalContours.size == 25 &&
                        secondVerticalContours.size == 25 &&
                        thirdVerticalContours.size == 25 &&
                        fourthVerticalContours.size == 25 &&
                        lastVerticalContours.size == 25
                    ) {
                        // Bubble tests below use only the contours that filterDarkContours keeps
                        // when given the colour image and 120.
                        val darkContours =
                            filterDarkContours(warpedMatClone, allContours, 120.0)
                        val meanWidth =
                            meanWidth(firstVerticalContours, lastVerticalContours)

                        val meanDistance =
                            meanDistanceOfConsecutiveContours(firstVerticalContours)
                        // mainData holds only the latest full read, which markSelectedOption uses
                        // to rebuild the same grids for taps.
                        mainData.clear()
                        mainData.add(points)
                        val rollNumberPoints: List<List<Point>> =
                            getAdv22RollNumberPoints(
                                firstVerticalContours.subList(0, 6),
                                secondVerticalContours.subList(0, 6),
                                meanWidth,
                                meanDistance
                            )

                        // Tests roll bubbles only against dark contours in a region anchored at
                        // the first mark of the first column, sized from meanWidth × 1.5 / 4 and 6
                        // mark spacings; a width of 400 and a spacing of 40 give 150 and 240.
                        val rollNumberCentroid: Point =
                            getCentroid(firstVerticalContours[0])
                        val validContours = filterContoursWithinRect(
                            rollNumberCentroid,
                            meanWidth * 1.5 / 4,
                            meanDistance * 6,
                            darkContours
                        )
                        val rollNumberMarkedPoints = List(7) { mutableListOf<String>() }

                        for (index in 0 until 7) { // there are 7 roll number digits and 10 points for each digit
                            for (indexRollNumber in 0 until 10) {
                                for (contour in validContours) {
                                    if (isPointInsideContour(
                                            rollNumberPoints[index][indexRollNumber],
                                            contour
                                        )
                                    ) {
                                        // Remembers the centre of the latest digit found; the
                                        // check below resets it when a digit does not have exactly
                                        // one mark.
                                        rollNumberBubbles[index] =
                                            rollNumberPoints[index][indexRollNumber]
                                        rollNumberMarkedPoints[index].add(indexRollNumber.toString())
                                    }
                                }
                            }
                            //if answers from single roll number digit is not equal to 1 clear the digit and mark it as X
                            if (rollNumberMarkedPoints[index].size != 1) {
                                rollNumberMarkedPoints[index].clear()
                                rollNumberMarkedPoints[index].add("X")
                                rollNumberBubbles[index] = Point(0.0, 0.0)
                            }
                        }
                        // Replaces slot 0 with the seven digits, e.g.
                        // ["1","2","X","4","5","6","7"] when the third digit had zero or two
                        // marks.
                        answers[0] = rollNumberMarkedPoints.flatten() as ArrayList<String>

                        listOf(
                            "MATHS",
                            "PHYSICS",
                            "CHEMISTRY",
                        ).forEach { section ->
                            val sectionPointsFirst: List<List<Point>> =
                                when (section) {
                                    "MATHS" -> {
                                        getAdv22SectionOnePoints(
                                            secondVerticalContours.subList(0, 13),
                                            thirdVerticalContours.subList(0, 13),
                                            meanWidth
                                        )
                                    }

                                    "PHYSICS" -> {
                                        getAdv22SectionOnePoints(
                                            thirdVerticalContours.subList(0, 13),
                                            fourthVerticalContours.subList(0, 13),
                                            meanWidth
                                        )
                                    }

                                    else -> {
                                        getAdv22SectionOnePoints(
                                            fourthVerticalContours.subList(0, 13),
                                            lastVerticalContours.subList(0, 13),
                                            meanWidth
                                        )
                                    }
                                }
                            // Limits dark contours to a region anchored at the first mark of the
                            // subject's left column, sized from a quarter of meanWidth and 13
                            // spacings, matching the 13 marks used for the grid.
                            val filterFirst: List<MatOfPoint> =
                                when (section) {
                                    "MATHS" -> {
                                        filterContoursWithinRect(
                                            getCentroid(secondVerticalContours[0]),
                                            meanWidth * 1 / 4,
                                            meanDistance * 13,
                                            darkContours
                                        )
                                    }

                                    "PHYSICS" -> {
                                        filterContoursWithinRect(
                                            getCentroid(thirdVerticalContours[0]),
                                            meanWidth * 1 / 4,
                                            meanDistance * 13,
                                            darkContours
                                        )
                                    }

                                    else -> {
                                        filterContoursWithinRect(
                                            getCentroid(fourthVerticalContours[0]),
                                            meanWidth * 1 / 4,
                                            meanDistance * 13,
                                            darkContours
                                        )
                                    }
                                }

                            // Uses the same slot offsets as markSelectedOption: MATHS 1, PHYSICS
                            // 19, CHEMISTRY 37.
                            var offset = 0
                            when (section) {
                                "MATHS" -> offset = 1
                                "PHYSICS" -> offset = 19
                                "CHEMISTRY" -> offset = 37
                            }
                            for (index in 0 until 8) { // there are 8 subanswers and 10 points for each subanswers
                                for (indexOption in 0 until 10) { // each option has 10 points for single subanswer
                                    for (contour in filterFirst) {
                                        if (isPointInsideContour(
                                                sectionPointsFirst[index][indexOption],
                                                contour
                                            )
                                        ) {
                                            answers[index + offset].add(indexOption.toString())
                                            omrBubbles[index + offset][0] =
                                                sectionPointsFirst[index][indexOption]
                                        }
                                    }
                                }
                                // Leaves a row empty when two or more digits are marked, so
                                // ["3","7"] becomes [].
                                if (answers[index + offset].size > 1) {
                                    answers[index + offset].clear()
                                    omrBubbles[index + offset][0] = Point(0.0, 0.0)
                                }
                            }

                        }
                        // Section II: each of the 6 rows by 4 options is tested separately, and
                        // every option lying in exactly one dark contour is added. A row may
                        // therefore hold several answers, each with its point at the option's own
                        // position in omrBubbles.
                        listOf(
                            "MATHS",
                            "PHYSICS",
                            "CHEMISTRY",
                        ).forEach { section ->
                            val sectionPointsSecond: List<List<Point>> =
                                when (section) {
                                    "MATHS" -> {
                                        getAdv22SectionTwoPoints(
                                            secondVerticalContours.subList(15, 19),
                                            thirdVerticalContours.subList(15, 19),
                                            meanWidth,
                                            meanDistance
                                        )
                                    }

                                    "PHYSICS" -> {
                                        getAdv22SectionTwoPoints(
                                            thirdVerticalContours.subList(15, 19),
                                            fourthVerticalContours.subList(15, 19),
                                            meanWidth,
                                            meanDistance
                                        )
                                    }

                                    else -> {
                                        getAdv22SectionTwoPoints(
                                            fourthVerticalContours.subList(15, 19),
                                            lastVerticalContours.subList(15, 19),
                                            meanWidth,
                                            meanDistance
                                        )
                                    }
                                }
                            // The region is anchored at mark 15 of the left column and sized from
                            // 4 spacings, covering the same marks used to build this grid.
                            val filterSecond: List<MatOfPoint> =
                                when (section) {
                                    "MATHS" -> {
                                        filterContoursWithinRect(
                                            getCentroid(secondVerticalContours[15]),
                                            meanWidth * 1 / 4,
                                            meanDistance * 4,
                                            darkContours
                                        )
                                    }

                                    "PHYSICS" -> {
                                        filterContoursWithinRect(
                                            getCentroid(thirdVerticalContours[15]),
                                            meanWidth * 1 / 4,
                                            meanDistance * 4,
                                            darkContours
                                        )
                                    }

                                    else -> {
                                        filterContoursWithinRect(
                                            getCentroid(fourthVerticalContours[15]),
                                            meanWidth * 1 / 4,
                                            meanDistance * 4,
                                            darkContours
                                        )
                                    }
                                }
                            var offset = 0
                            when (section) {
                                "MATHS" -> offset = 9
                                "PHYSICS" -> offset = 27
                                "CHEMISTRY" -> offset = 45
                            }
                            for (index in 0 until 6) { // there are 6 subanswers and 4 points for each subanswers
                                for (indexOption in 0 until 4) { // each option has 4 points for single subanswer
                                    val containingContours: MutableList<MatOfPoint> = mutableListOf()
                                    for (contour in filterSecond) {
                                        if (isPointInsideContour(
                                                sectionPointsSecond[index][indexOption],
                                                contour
                                            )
                                        ) {
                                            containingContours.add(contour)
                                        }
                                    }
                                    // A bubble inside two overlapping contours is not counted.
                                    if (containingContours.size == 1) {
                                        answers[index + offset].add(indexOption.toString())
                                        omrBubbles[index + offset][indexOption] =
                                            sectionPointsSecond[index][indexOption]
                                    }
                                }
                            }
                        }
                        // Section III applies the exactly-one-contour test of section II but is
                        // single choice like section I. It uses the last three marks, a region
                        // anchored at mark 21 sized from 3 spacings, and offsets 15, 33 and 51.
                        listOf(
                            "MATHS",
                            "PHYSICS",
                            "CHEMISTRY",
                        ).forEach { section ->
                            val sectionPointsThird: List<List<Point>> =
                                when (section) {
                                    "MATHS" -> {
                                        getAdv22SectionThreePoints(
                                            secondVerticalContours.takeLast(3),
                                            thirdVerticalContours.takeLast(3),
                                            meanWidth,
                                            meanDistance
                                        )
                                    }

                                    "PHYSICS" -> {
                                        getAdv22SectionThreePoints(
                                            thirdVerticalContours.takeLast(3),
                                            fourthVerticalContours.takeLast(3),
                                            meanWidth,
                                            meanDistance
                                        )
                                    }

                                    else -> {
                                        getAdv22SectionThreePoints(
                                            fourthVerticalContours.takeLast(3),
                                            lastVerticalContours.takeLast(3),
                                            meanWidth,
                                            meanDistance
                                        )
                                    }
                                }
                            val filterThird: List<MatOfPoint> =
                                when (section) {
                                    "MATHS" -> {
                                        filterContoursWithinRect(
                                            getCentroid(secondVerticalContours[21]),
                                            meanWidth * 1 / 4,
                                            meanDistance * 3,
                                            darkContours
                                        )
                                    }

                                    "PHYSICS" -> {
                                        filterContoursWithinRect(
                                            getCentroid(thirdVerticalContours[21]),
                                            meanWidth * 1 / 4,
                                            meanDistance * 3,
                                            darkContours
                                        )
                                    }

                                    else -> {
                                        filterContoursWithinRect(
                                            getCentroid(fourthVerticalContours[21]),
                                            meanWidth * 1 / 4,
                                            meanDistance * 3,
                                            darkContours
                                        )
                                    }
                                }
                            var offset = 0
                            when (section) {
                                "MATHS" -> offset = 15
                                "PHYSICS" -> offset = 33
                                "CHEMISTRY" -> offset = 51
                            }
                            for (index in 0 until 4) { // there are 4 subanswers and 4 points for each subanswers
                                for (indexOption in 0 until 4) { // each option has 4 points for single subanswer
                                    val containingContours: MutableList<MatOfPoint> = mutableListOf()
                                    for (contour in filterThird) {

                                        if (isPointInsideContour(
                                                sectionPointsThird[index][indexOption],
                                                contour
                                            )
                                        ) {
                                            containingContours.add(contour)
                                        }
                                    }
                                    if (containingContours.size == 1) {
                                        answers[index + offset].add(indexOption.toString())
                                        omrBubbles[index + offset][0] = sectionPointsThird[index][indexOption]
                                    }
                                }
                                // Empties the row when more than one option is marked.
                                if (answers[index + offset].size > 1) {
                                    answers[index + offset].clear()
                                    omrBubbles[index + offset][0] = Point(0.0, 0.0)
                                }
                            }
                        }
                        // Freezing before posting the callback makes the following frames return
                        // early, so they cannot overwrite the result while the UI shows it.
                        freezeCamera.value = true
                        ThreadUtils.runOnUiThread {
                            // Runs on the UI thread with the colour warped sheet; the lists passed
                            // are the same objects the activity already holds.
                            onAnswersDetected(answers, omrBubbles, rollNumberBubbles, warpedMatClone)
                        } //callback to camera to show answers
                    }
                }

                // Drops the alpha channel before conversion, as the activity does.
                Imgproc.cvtColor(displayMat, displayMat, Imgproc.COLOR_RGBA2RGB);
                // Checks the freeze again on the UI thread, so a live frame posted just before or
                // during detection does not replace the annotated result.
                ThreadUtils.runOnUiThread {
                    if (!freezeCamera.value) {
                        convertSrcMatToBitMap(displayMat)?.let {
                            cameraBitmap.value = it
                        }
                    }
                }
                // Closing the frame lets CameraX deliver the next one.
                image.close()
            }
        }
    }

    /**
     * Connects the page and the activity: the page calls startOMRScan through the "Android"
     * object, and the activity pushes results back with sendDataToWebView. The Context passed in
     * must be this activity, because startOMRScan casts it.
     */
    class WebAppInterface(private val activity: Context, private val webView: WebView) {
        /**
         * Called from the page's JavaScript on a WebView background thread. Rebuilds the 55 answer
         * slots, the bubble points and the seven roll digits exactly as onCreate does, clears the
         * stored marks and the zoom state, and clears freezeCamera only at the end, so the
         * analyser resumes with fresh state.
         */
        @JavascriptInterface
        fun startOMRScan(omrDetails: String) {
            (activity as CameraActivityJeeAdv22P2).flag.value = 0
            activity.answers.clear()
            activity.omrBubbles.clear()
            activity.omrRollNumberBubbles.clear()
            for (i in 0 until 55) {
                activity.answers.add(ArrayList())
                if (i in 9 until 15 || i in 27 until 33 || i in 45..50) {
                    activity.omrBubbles.add(
                        arrayListOf(
                            Point(0.0, 0.0),
                            Point(0.0, 0.0),
                            Point(0.0, 0.0),
                            Point(0.0, 0.0)
                        )
                    )
                } else
                    activity.omrBubbles.add(arrayListOf(Point(0.0, 0.0)))
            }
            for (i in 0 until 7) {
                activity.answers[0].add("")
                activity.omrRollNumberBubbles.add(Point(0.0, 0.0))
            }
            // With mainData cleared, taps do nothing until the next full read.
            activity.mainData.clear()
            activity.scale.value = 1f
            activity.rotation.value = 0f
            activity.offset.value = Offset.Zero
            // Done last, so analyze starts processing frames again only after the lists have been
            // rebuilt.
            activity.freezeCamera.value = false

        }

        /**
         * Inserts the result between double quotes, with a space on each side, in a call to the
         * page's updateFromNative; "[[1234567], [3]]" becomes updateFromNative(" [[1234567], [3]]
         * "). Both callers run on the UI thread, which evaluateJavascript requires.
         */
        fun sendDataToWebView(result: String) {
            // Use JavaScript to call updateFromNative in the loaded page
            webView.evaluateJavascript("javascript: updateFromNative(\" $result \")", null)
        }
    }

}
