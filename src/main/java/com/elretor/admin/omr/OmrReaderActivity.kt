/*
 * Reads a paper answer sheet from the back camera and shows the result in a web page. Each frame
 * goes to ImageAnalyser on one background thread, which finds the sheet's corners, warps it flat,
 * binarises it and hands both images to a replaceable analysis function that fills answers, bubble
 * points and mainData. When that function reports success the camera is frozen and, on the UI
 * thread, the clean frame is stored, the found bubbles are drawn on it and the answers are sent to
 * the page as text. The page restarts a scan through startOMRScan, which freezes reading, waits
 * for the frame in progress and then rebuilds the lists on the UI thread. The activity and the
 * analyser share the same list, flag and freeze objects, so these are cleared in place and never
 * reassigned.
 */
package com.elretor.admin.omr

import android.Manifest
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.ComposeView
import androidx.core.content.ContextCompat
import com.amazonaws.mobile.auth.core.internal.util.ThreadUtils
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.elretor.admin.OMRDetails
import com.elretor.admin.PrimePoints
import com.elretor.admin.R
import com.elretor.admin.convertSrcMatToBitMap
import com.elretor.admin.fourPointTransform
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import org.opencv.android.OpenCVLoader
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc
import pub.devrel.easypermissions.EasyPermissions

/**
 * omrType picks the sheet layout once, through getOmrSchema, when the instance is built.
 */
open class OmrReaderActivity(val omrType: String) : AppCompatActivity() {

    /**
     * Warped colour frame from the last successful read, without marks. It is null until the first
     * detection, and showMarks assumes it is set.
     */
    var srcWithOutBubbles: Mat? = null

    /**
     * Frame shown on screen. It starts as a blank 200x200 placeholder and is replaced by each
     * analysed frame and by showMarks.
     */
    val cameraBitmap = mutableStateOf(
        Bitmap.createBitmap(
            200,
            200,
            Bitmap.Config.ARGB_8888
        )
    )

    var vibrator: Vibrator? = null

    /**
     * Shared by reference with the analyser: while true, incoming frames are dropped unread. It is
     * set on detection and by startOMRScan, and cleared by initializeOMRStructure.
     */
    private var freezeCamera = MutableBoolean(false)
    // The analyser's one thread; startOMRScan's reset queues behind the frame being read
    private val analyserExecutor = Executors.newFixedThreadPool(1)
    private val CAMERA_REQUEST_CODE = 100

    val firebaseAnalytics = FirebaseAnalytics.getInstance(this)

    val omrSchema: OMRSchema = getOmrSchema(omrType)


    /**
     * View transform state, put back to identity on every rebuild.
     */
    var scale = mutableStateOf(1f)
    var rotation = mutableStateOf(0f)
    var offset = mutableStateOf(Offset.Zero)

    /**
     * Index 0 holds one string per roll-number digit; the later indexes hold the options read for
     * each question number.
     */
    var answers: MutableList<ArrayList<String>> = ArrayList()

    /**
     * Passed to the analysis function; analyze also smooths the binary image only while it is
     * even, and resetOMRData sets it back to 0.
     */
    var flag = mutableStateOf(0)

    /**
     * Defaults to analyzeImage and can be overridden. A true result means the sheet was read,
     * which freezes the camera.
     */
    open val analysisHelper: (
        Mat,
        Mat,
        List<ArrayList<String>>,
        List<ArrayList<Point>>,
        List<Point>,
        MutableState<Bitmap>,
        MutableBoolean,
        List<PrimePoints>,
        MutableState<Int>
    ) -> Boolean = ::analyzeImage


    /**
     * Builds answers and omrBubbles side by side for numbers 0..totalQuestions. A bubble row is
     * added only for numbers that fall in some question's range, and omrBubbles[0] is a one-point
     * placeholder. For example, with totalQuestions 2 and one question covering 1..2 with 4
     * options, answers gets 3 empty lists and omrBubbles gets [1 point], [4 points], [4 points].
     */
    private fun initializeOMRStructure() {
        omrBubbles.add(arrayListOf(Point(0.0, 0.0)))
        for (i in 0..omrSchema.totalQuestions) {
            answers.add(ArrayList())
            omrSchema.questions.firstOrNull { i in it.start..it.end }?.also {
                if (it.optionsCount > 1) {
                    omrBubbles.add(
                        ArrayList(List(it.optionsCount) { Point(0.0, 0.0) })
                    )
                } else {
                    omrBubbles.add(arrayListOf(Point(0.0, 0.0)))
                }
            }
        }

        (1..omrSchema.rollNumberDigits).forEach { _ ->
            answers[0].add("")
            // Each roll-number digit gets an empty slot in answers[0] and one point; for example,
            // 3 digits give three of each.
            omrRollNumberBubbles.add(Point(0.0, 0.0))
        }

        // Cleared in place because the analyser holds this same list.
        mainData.clear()

        scale.value = 1f
        rotation.value = 0f
        offset.value = Offset.Zero
        // Reading restarts only here, after every list has been rebuilt.
        freezeCamera.value = false
    }


    /**
     * Clears in place rather than replacing the lists, because ImageAnalyser captured these
     * instances when the camera was bound and would keep writing to the old ones.
     */
    fun resetOMRData() {
        flag.value = 0
        answers.clear()
        omrBubbles.clear()
        omrRollNumberBubbles.clear()
        initializeOMRStructure()
    }

    /**
     * Declared after the methods that use them, but property initializers all run at construction,
     * before onCreate first calls initializeOMRStructure.
     */
    val omrRollNumberBubbles = mutableListOf<Point>()

    val omrBubbles = mutableListOf<ArrayList<Point>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Loads OpenCV's native code before any Mat is made in the analyser.
        OpenCVLoader.initDebug()
        EasyPermissions.requestPermissions(
            this,
            "Need camera permission to scan OMR",
            CAMERA_REQUEST_CODE,
            Manifest.permission.CAMERA
        )

        vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)

        // Set by the screen content once its web view bridge exists
        var webInterface: WebAppInterface? = null

        val queryParams = intent.getStringExtra("queryparams")
        val gson = Gson()
        // The intent extra is JSON, and the OMRDetails fields built from it form the page's query
        // string.
        val details = gson.fromJson(queryParams, OMRDetails::class.java)

        // Falls back to a fixed host when hostName is null or empty.
        val host = (if (!details.hostName.isNullOrEmpty()) details.hostName else "portal.example")
        val siteUrl =
            "https://${host}/OMRScannerApp?testName=${details.testName}&branch=${details.branch}&course_type=${details.course_type}&paper=${details.paper}"

        setContentView(R.layout.activity_camera)


        // The screen reports the web bridge through the callback. Detections that come before it
        // exists are not forwarded, because of the safe call.
        findViewById<ComposeView>(R.id.compose_view).apply {
            setContent {
                OmrReaderScreen(
                    url = siteUrl,
                    activity = this@OmrReaderActivity,
                    onWebInterfaceCreated = { webInterface = it }
                )
            }
        }



        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)

        // Runs on the main executor once the provider is ready. The detection callback stores the
        // clean frame, draws the marks on it and pushes the answers' toString to the page.
        cameraProviderFuture.addListener({
            try {
                val cameraProvider = cameraProviderFuture.get()
                bindImageAnalysis(
                    cameraProvider, answers, omrBubbles, omrRollNumberBubbles, cameraBitmap,
                    freezeCamera, analysisHelper
                ) { detectedAnswers, _, _, transformedCopy ->
                    srcWithOutBubbles = transformedCopy
                    showMarks()
                    webInterface?.sendDataToWebView(detectedAnswers.toString())
                }
            } catch (e: ExecutionException) {

                e.printStackTrace()
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }

        }, ContextCompat.getMainExecutor(this))

        // Builds the structures that the analyser fills; the provider listener above is posted to
        // the main thread rather than run inline.
        initializeOMRStructure()
    }

    /**
     * Points filled by the analysis function; they are shared with the analyser and passed to
     * markSelectedOption.
     */
    val mainData = mutableListOf<PrimePoints>()
    private fun bindImageAnalysis(
        cameraProvider: ProcessCameraProvider,
        answers: List<ArrayList<String>>,
        omrBubbles: MutableList<ArrayList<Point>>,
        rollNumberBubbles: List<Point>,
        cameraBitmap: MutableState<Bitmap>,
        freezeCamera: MutableBoolean,
        analysisHelper: (
            Mat,
            Mat,
            List<ArrayList<String>>,
            List<ArrayList<Point>>,
            List<Point>,
            MutableState<Bitmap>,
            MutableBoolean,
            MutableList<PrimePoints>,
            MutableState<Int>
        ) -> Boolean,
        onOmrDetected: (
            List<ArrayList<String>>,
            List<ArrayList<Point>>,
            List<Point>,
            Mat
        ) -> Unit

    ) {
        // KEEP_ONLY_LATEST discards frames that arrive while analyze is still busy, so the single
        // thread never builds a queue.
        val imageAnalysis =
            ImageAnalysis.Builder().setTargetResolution(Size(720, 1012)).setBackpressureStrategy(
                ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST
            ).build() // Set the target resolution
        imageAnalysis.setAnalyzer(
            analyserExecutor, ImageAnalyser(
                answers,
                omrBubbles,
                rollNumberBubbles,
                cameraBitmap,
                freezeCamera,
                mainData,
                this.flag,
                analysisHelper,
                onOmrDetected
            )
        )

        val preview = Preview.Builder().build()


        val cameraSelector = CameraSelector.Builder().requireLensFacing(
            CameraSelector.LENS_FACING_BACK
        ).build()

        // The camera starts and stops with the activity's lifecycle.
        cameraProvider.bindToLifecycle(
            this@OmrReaderActivity, cameraSelector, imageAnalysis, preview
        )
    }

    /** Shows the stored clean frame with the roll number and answer bubbles read marked on a copy. */
    fun showMarks() {
        // Draws on a copy so that repeated calls never stack circles on the stored frame.
        val src = srcWithOutBubbles!!.clone()
        for (point in omrRollNumberBubbles) {
            Imgproc.circle(src, point, 2, Scalar(0.0, 255.0, 0.0), 2)
        }
        for (row in omrBubbles) {
            for (point in row) {
                Imgproc.circle(src, point, 2, Scalar(0.0, 255.0, 0.0), 2)
            }
        }
        Imgproc.cvtColor(src, src, Imgproc.COLOR_RGBA2RGB)
        cameraBitmap.value = convertSrcMatToBitMap(src)
    }

    /**
     * The base version ignores the touch and passes the answers on unchanged; subclasses override
     * it to act on taps.
     */
    open fun markSelectedOption(
        bitmap: MutableState<Bitmap>,
        xTouch: Float,
        yTouch: Float,
        screenWidth: Float,
        mainData: List<PrimePoints>,
        answers: MutableList<ArrayList<String>>,
        omrBubbles: MutableList<ArrayList<Point>>,
        rollNumberBubbles: MutableList<Point>,
        onAnswerSelected: (MutableList<ArrayList<String>>) -> Unit
    ) {
        onAnswerSelected(answers)
    }

    private class ImageAnalyser(
        val answers: List<ArrayList<String>>,
        val omrBubbles: List<ArrayList<Point>>,
        val rollNumberBubbles: List<Point>,
        val cameraBitmap: MutableState<Bitmap>,
        var freezeCamera: MutableBoolean,
        var mainData: MutableList<PrimePoints>,
        var flag: MutableState<Int>,
        val analysisHelper: (
            Mat,
            Mat,
            List<ArrayList<String>>,
            List<ArrayList<Point>>,
            List<Point>,
            MutableState<Bitmap>,
            MutableBoolean,
            MutableList<PrimePoints>,
            MutableState<Int>
        ) -> Boolean,
        val onAnswersDetected: (
            List<ArrayList<String>>,
            List<ArrayList<Point>>,
            List<Point>,
            Mat
        ) -> Unit

    ) : ImageAnalysis.Analyzer {

        fun executeAnalysisHelper(src: Mat, transformed: Mat): Boolean {
            return analysisHelper(
                src,
                transformed,
                answers,
                omrBubbles,
                rollNumberBubbles,
                cameraBitmap,
                freezeCamera,
                mainData,
                flag
            )
        }

        /**
         * Runs on analyserExecutor. Every path that reads the frame ends by closing it, so CameraX
         * can deliver the next one.
         */
        override fun analyze(image: ImageProxy) {
            if (freezeCamera.value) {
                image.close()
                return
            }
            val mediaImage =
                image.image ?: run {
                    return
                }

            // mainPoints is null when no sheet corners are found, in which case the raw frame is
            // shown.
            val (src, mainPoints) = initialProcessing(mediaImage)
            var transformedSrc = src

            mainPoints?.also {

                val dst = fourPointTransform(src, it, 200.0, 50.0)
                //storing the original  clone

                val originalClone = dst.clone()
                // Inverse binary: a pixel at 100 or darker becomes 255 and a brighter one becomes
                // 0, so pencil marks turn white. For example, 80 gives 255 and 150 gives 0.
                Imgproc.threshold(
                    dst, dst, 100.0,
                    255.0, Imgproc.THRESH_BINARY_INV
                )
                // Opening with a 3x3 kernel removes white specks smaller than the kernel; closing
                // then fills small gaps inside marks.
                if (flag.value % 2 == 0) {
                    val element = Mat(org.opencv.core.Size(3.0, 3.0), CvType.CV_8UC1, Scalar(255.0))
                    Imgproc.morphologyEx(dst, dst, Imgproc.MORPH_OPEN, element)
                    Imgproc.morphologyEx(dst, dst, Imgproc.MORPH_CLOSE, element)
                }

                // Separate copy for display and for the callback, so it shares no pixels with the
                // image given to the analysis function.
                val cameraClone = originalClone.clone()

                transformedSrc = cameraClone

                val answersDetected = executeAnalysisHelper(
                    originalClone,
                    dst
                )
                // The freeze is set here on the analyser thread, before the UI post, so the very
                // next frame is already dropped.
                if (answersDetected) {
                    freezeCamera.value = true
                    ThreadUtils.runOnUiThread {
                        onAnswersDetected(answers, omrBubbles, rollNumberBubbles, cameraClone)
                    }
                }

            }

            // Skipped once frozen, so a late preview cannot overwrite the marked image from
            // showMarks.
            ThreadUtils.runOnUiThread {
                if (!freezeCamera.value) {
                    Imgproc.cvtColor(transformedSrc, transformedSrc, Imgproc.COLOR_RGBA2RGB)
                    val bmp = convertSrcMatToBitMap(transformedSrc)
                    bmp?.also {
                        cameraBitmap.value = it
                    }
                }
            }
            image.close()

        }

    }


    class WebAppInterface(private val activity: Context, private val webView: WebView) {

        @JavascriptInterface
        fun startOMRScan(omrDetails: String) {
            (activity as OmrReaderActivity).also {
                // No new frame is read from here on; the lists are reset once the frame being read is
                // done, on the UI thread, where taps and the sheet's result read them.
                it.freezeCamera.value = true
                // The task waits behind any analyze call in progress on the one thread, and the
                // reset itself is then posted to the UI thread.
                it.analyserExecutor.execute { ThreadUtils.runOnUiThread { it.resetOMRData() } }
            }
        }


        /**
         * Called from the detection callback, which runs on the UI thread.
         */
        fun sendDataToWebView(result: String) {
            // Keep the result inside the JavaScript string literal
            val escapedResult = result
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
            // Backslashes are escaped first, so the backslashes added for quotes and newlines are
            // not doubled again; for example, a"b becomes a\"b inside the literal, with a space on
            // each side.
            val javaScriptCommand = "javascript: updateFromNative(\" $escapedResult \")"
            webView.evaluateJavascript(javaScriptCommand, null)
        }
    }

}
