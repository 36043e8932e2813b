/*
 * Scans a 50-question OMR answer sheet through the back camera and shows the read answers in a web
 * page loaded in the same screen. CameraX sends frames one at a time to ImageAnalyser, which crops
 * each frame square, warps the detected sheet flat, thresholds it and tests bubble points laid out
 * between four vertical marker columns. When every column shows 30 markers, it reads a 7-digit
 * roll number and 50 answers into the shared lists and freezes the camera. The UI thread then
 * draws the marks, vibrates and sends the lists to the WebView. Taps on the image change single
 * answers through markSelectedOption, and the page's startOMRScan call resets all shared state for
 * the next sheet.
 */
package com.elretor.admin

import android.Manifest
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

class DishaOlympiad50Questions : AppCompatActivity() {
    /**
     * Request code passed to EasyPermissions with the camera permission request in onCreate.
     */
    private val CAMERA_REQUEST_CODE = 100
    /**
     * Filled from the system service in onCreate and used for a 500 ms buzz when a sheet is read.
     */
    var vibrator : Vibrator?=null
    /**
     * Image shown in the zoomable view, a blank 200x200 bitmap until the first frame arrives; the
     * analyser and the tap handler both replace it.
     */
    private val cameraBitmap = mutableStateOf(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888))
    /**
     * One point per roll-number digit column (7 after setup), where (0,0) means no single bubble
     * is marked in that column.
     */
    private var omrRollNumberBubbles: MutableList<Point> = mutableListOf()

    /**
     * One list per answer slot whose element 0 is the marked bubble's centre, or (0,0) when the
     * question has no single mark.
     */
    private var omrBubbles: MutableList<ArrayList<Point>> = mutableListOf()
    /**
     * Shared by reference with the analyser. When true, frames are dropped and preview updates are
     * skipped, so the detected sheet stays on screen.
     */
    private var freezeCamera = MutableBoolean(false)
    // The analyser's one thread; startOMRScan's reset queues behind the frame being read
    private val analyserExecutor = Executors.newFixedThreadPool(1)
    /**
     * Holds at most one PrimePoints, from the last frame where all four marker columns had 30
     * contours; taps are ignored while it is empty.
     */
    private val mainData: MutableList<PrimePoints> = mutableListOf()
    /**
     * Zoom, rotation and pan state for ZoomableImage, reset to identity when a new scan starts.
     */
    var scale = mutableStateOf(1f)
    var rotation = mutableStateOf(0f)
    var offset = mutableStateOf(Offset.Zero)
    /**
     * Index 0 holds the 7 roll-number digit strings ("X" for a column that is not readable);
     * indices 1 to 50 hold the chosen option per question as "0" to "3", or nothing.
     */
    var answers: MutableList<ArrayList<String>> = mutableListOf()
    /**
     * Counts frames in which a sheet was found; its parity decides whether the morphology pass
     * runs, and it is set back to 0 after a detection and on each new scan.
     */
    var flag = mutableStateOf(0)

    /**
     * Frozen sheet image without the green dots; every tap redraws the dots on a fresh clone of
     * it.
     */
    private var srcWithOutBubbles: Mat? = null
    /**
     * Receives every list and state object by reference, so what it writes is what the activity,
     * the tap handler and the WebView read later. The callback is run on the UI thread after a
     * full sheet is read.
     */
    private class ImageAnalyser(
        val answers: MutableList<ArrayList<String>>,
        val omrBubbles: MutableList<ArrayList<Point>>,
        val rollNumberBubbles: MutableList<Point>,
        val cameraBitmap: MutableState<Bitmap>,
        var freezeCamera: MutableBoolean,
        var mainData: MutableList<PrimePoints>,
        var flag: MutableState<Int>,
        val onAnswersDetected:
            (MutableList<ArrayList<String>>,
             MutableList<ArrayList<Point>>,
             MutableList<Point>,
             Mat) -> Unit
    ) : ImageAnalysis.Analyzer {
        @OptIn(ExperimentalGetImage::class)
        override fun analyze(image: ImageProxy) {
            // The ImageProxy must be closed so that CameraX, which keeps only the latest frame,
            // can deliver the next one.
            if(freezeCamera.value) return image.close()
            val pixelCrop = image.image?.let { toBitmap(it) } ?: return
            val srcMat = Mat()
            // Crops a centred square from the longer side and then rotates it a quarter turn. For
            // example, on a 1280x720 frame startX = (1280-720)/2 = 280, and a 720x720 square is
            // taken from x = 280.
            if (pixelCrop.width > pixelCrop.height) {
                val startX = (pixelCrop.width - pixelCrop.height) / 2
                val squareBitmap = Bitmap.createBitmap(pixelCrop, startX, 0, pixelCrop.height, pixelCrop.height)
                Utils.bitmapToMat(squareBitmap.copy(Bitmap.Config.ARGB_8888, true), srcMat)
                Core.rotate(srcMat, srcMat, Core.ROTATE_90_CLOCKWISE)
            } else {
                val startY = (pixelCrop.height - pixelCrop.width) / 2
                val squareBitmap = Bitmap.createBitmap(pixelCrop, 0, startY, pixelCrop.width, pixelCrop.width)
                Utils.bitmapToMat(squareBitmap.copy(Bitmap.Config.ARGB_8888, true), srcMat)
                Core.rotate(srcMat, srcMat, Core.ROTATE_90_CLOCKWISE)
            }
            // Corners of the sheet, if one is found; each corner is drawn as a ring with radius 14
            // on the colour frame.
            val four = detectOMR(srcMat)
            four?.toArray()?.let {
                for (i in 0..3)
                    Imgproc.circle(srcMat, it[i], 14, Scalar(57.0, 208.0, 184.0), 5)
            }
            // Colour copy that is drawn on and shown; the transformed mat itself gets thresholded
            var cloned = srcMat.clone()
            if(four!=null) {
                // Warps the sheet to a flat view using the four corners; the shown copy is taken
                // before thresholding, so it keeps its colours.
                val transformedMat = fourPointTransform(srcMat, four,200.0, 50.0)
                cloned = transformedMat.clone()
                // Inverted binary threshold: pixels above 100 become 0 and the rest become 255. A
                // pencil mark at 80 turns white and paper at 150 turns black.
                Imgproc.threshold(transformedMat, transformedMat, 100.0, 255.0, Imgproc.THRESH_BINARY_INV)
                // Opening and then closing with a 3x3 kernel runs on even-counted frames only, so
                // alternate frames are read with and without the noise cleanup.
                if(flag.value % 2 == 0) {
                    val kernel = Mat(org.opencv.core.Size(3.0, 3.0), CvType.CV_8UC1, Scalar(255.0))
                    Imgproc.morphologyEx(transformedMat, transformedMat, Imgproc.MORPH_OPEN, kernel)
                    Imgproc.morphologyEx(transformedMat, transformedMat, Imgproc.MORPH_CLOSE, kernel)
                }
                flag.value = flag.value + 1

                // Finds the four vertical marker columns and all contours on the binary sheet;
                // only the first and last columns are outlined on the shown copy.
                val olympiadPrimePoints = detectDishaOlympiadPoints(transformedMat)
                val firstVerticalContours: MutableList<MatOfPoint> = olympiadPrimePoints.firstVerticalContours.toMutableList()
                val lastVerticalContours: MutableList<MatOfPoint> = olympiadPrimePoints.lastVerticalContours.toMutableList()
                val thirdVerticalContours: MutableList<MatOfPoint> = olympiadPrimePoints.thirdVerticalContours.toMutableList()
                val secondVerticalContours: MutableList<MatOfPoint> = olympiadPrimePoints.secondVerticalContours.toMutableList()
                val allContours = olympiadPrimePoints.allContours
                if (firstVerticalContours.isNotEmpty()) for (i in 0 until firstVerticalContours.size) Imgproc.drawContours(cloned, firstVerticalContours, i, Scalar(255.0, 0.0, 0.0), 1)
                if (lastVerticalContours.isNotEmpty()) for (i in 0 until lastVerticalContours.size) Imgproc.drawContours(cloned, lastVerticalContours, i, Scalar(255.0, 0.0, 0.0), 1)

                // Reads the sheet only when all four marker columns have exactly 30 contours. Any
                // other count leaves the lists unchanged, and the frame is shown as a live
                // preview.
                if(firstVerticalContours.size == 30
                    && lastVerticalContours.size == 30
                    && secondVerticalContours.size == 30
                    && thirdVerticalContours.size == 30
                ) {
                    // Contours that pass this filter, run on the colour copy with 120.0, are the
                    // only pool the bubble tests below draw from.
                    val filteredContours = filterDarkContours(cloned, allContours, 120.0)

                    // Column width and row spacing are measured from the markers, so the grids and
                    // tap radii follow the sheet's size in the frame.
                    val meanWidth = meanWidth(firstVerticalContours, lastVerticalContours)
                    val distanceOfConsecutiveContours = meanDistanceOfConsecutiveContours(firstVerticalContours)

                    // Kept for markSelectedOption, which rebuilds the same grids from these
                    // contours when the user taps.
                    mainData.clear()
                    mainData.add(olympiadPrimePoints)

                    //get 10 points for rollNumber columns
                    val firstRollCol = getRollNumberPointsOnDisha(thirdVerticalContours, lastVerticalContours, meanWidth)

                    // The roll-number search box is anchored one row spacing above the first
                    // contour of the third column; it is a third of a column wide and 12 row
                    // spacings tall.
                    val rollNumberContoursCenterPoint = Point(getCentroidX(thirdVerticalContours[0]), (getCentroidY(thirdVerticalContours[0])-distanceOfConsecutiveContours))
                    val rollNumberContoursRectWidth = meanWidth/3
                    val rollNumberContoursRectHeight = distanceOfConsecutiveContours*12

                    val rollNumberContours = filterContoursWithinRect(rollNumberContoursCenterPoint, rollNumberContoursRectWidth, rollNumberContoursRectHeight, filteredContours)

                    // Seven digit columns are built from scratch for each reading.
                    val answ = ArrayList<ArrayList<String>>(7)
                    for (i in 0..6) answ.add(ArrayList(0))

                    for (col in 0..6){
                        for (row in 0..9){
                            // A digit counts as marked when any filtered contour contains its grid
                            // point; the matching point is kept for drawing.
                            for (i in rollNumberContours) if(isPointInsideContour(firstRollCol[col][row], i)) {
                                rollNumberBubbles[col] = firstRollCol[col][row]
                                answ[col] += row.toString()
                            }
                        }
                        // A column with no mark, or with more than one, becomes "X" and loses its
                        // dot. Marks on 3 and 7 in one column, for example, give "X".
                        if(answ[col].size!=1) {
                            answ[col].clear()
                            answ[col].add("X")
                            rollNumberBubbles[col] = Point(0.0, 0.0)
                        }
                    }

                    // Replaces slot 0 with the seven single-character strings in column order.
                    answers[0] = answ.flatten() as ArrayList<String>

                    // Questions 1 to 20 are 20 rows of 4 options each between the first and second
                    // marker columns; the search box is 31 row spacings tall.
                    val optionColumn1 = getOptionPointsOfDisha(firstVerticalContours, secondVerticalContours, meanWidth, 1)
                    val optionColumn1CenterPoint = Point(getCentroidX(firstVerticalContours[0]), (getCentroidY(firstVerticalContours[0])-distanceOfConsecutiveContours))
                    val optionColumn1Contours = filterContoursWithinRect(optionColumn1CenterPoint, 1 * meanWidth /3, 31 * distanceOfConsecutiveContours, filteredContours)

                    // Option index col is stored as text: a mark on the third bubble of row 4 adds
                    // "2" to answers[5].
                    for (row in 0..19) {
                        for (col in 0..3) {
                            for (i in optionColumn1Contours) if(isPointInsideContour(optionColumn1[row][col], i)) {
                                answers[row+1].add(col.toString())
                                omrBubbles[row+1][0] = optionColumn1[row][col]
                            }
                        }
                        // Two or more marks in a row leave the question blank with no dot; a row
                        // with no mark also stays empty.
                        if(answers[row+1].size >1){
                            answers[row+1].clear()
                            omrBubbles[row+1][0] = Point(0.0, 0.0)
                        }
                    }

                    //optionColumn2

                    val optionColumn2 = getOptionPointsOfDisha(secondVerticalContours, thirdVerticalContours, meanWidth, 2)
                    // Questions 21 to 40 use the same layout between the second and third marker
                    // columns, stored at offset 21.
                    val optionColumn2CenterPoint = Point(getCentroidX(secondVerticalContours[0]), (getCentroidY(secondVerticalContours[0])-distanceOfConsecutiveContours))
                    val optionColumn2Contours = filterContoursWithinRect(optionColumn2CenterPoint, 1 * meanWidth /3, 31 * distanceOfConsecutiveContours, filteredContours)

                    for (row in 0..19) {
                        for (col in 0..3) {
                            for (i in optionColumn2Contours) if(isPointInsideContour(optionColumn2[row][col], i)) {
                                answers[row+21].add(col.toString())
                                omrBubbles[row+21][0] = optionColumn2[row][col]
                            }
                        }
                        if(answers[row+21].size >1){
                            answers[row+21].clear()
                            omrBubbles[row+21][0] = Point(0.0, 0.0)
                        }
                    }

                    //optionColumn3

                    val optionColumn3 = getOptionPointsOfDisha(thirdVerticalContours, lastVerticalContours, meanWidth, 3)
                    // Questions 41 to 50 are only 10 rows. The box is centred on the 15th contour
                    // of the third column and is 16 row spacings tall.
                    val optionColumn3CenterPoint = getCentroid(thirdVerticalContours[14])
                    val optionColumn3Contours = filterContoursWithinRect(optionColumn3CenterPoint, 1 * meanWidth /3, 16 * distanceOfConsecutiveContours, filteredContours)

                    for (row in 0..9) {
                        for (col in 0..3) {
                            for (i in optionColumn3Contours) if(isPointInsideContour(optionColumn3[row][col], i)) {
                                answers[row+41].add(col.toString())
                                omrBubbles[row+41][0] = optionColumn3[row][col]
                            }
                        }
                        if(answers[row+41].size >1){
                            answers[row+41].clear()
                            omrBubbles[row+41][0] = Point(0.0, 0.0)
                        }
                    }

                    // Set before posting the result, so later frames return at once and the
                    // preview post below leaves the detected image on screen.
                    freezeCamera.value = true
                    // The callback gets its own RGBA copy, because cloned is changed to RGB below
                    // and posted again.
                    val detected = cloned.clone()
                    ThreadUtils.runOnUiThread {
                        onAnswersDetected(answers, omrBubbles, rollNumberBubbles, detected)
                    }
                }
            }
            Imgproc.cvtColor(cloned, cloned, Imgproc.COLOR_RGBA2RGB)
            ThreadUtils.runOnUiThread {
                // Checked on the UI thread, so a preview already queued when the sheet was read
                // does not cover the result.
                if(freezeCamera.value)  return@runOnUiThread
                val bitmap = convertSrcMatToBitMap(cloned)
                if (bitmap != null) {
                    cameraBitmap.value = bitmap
                }
            }
            // Frames that reach this point are closed only after both UI posts are queued.
            image.close()
        }
    }

    /**
     * Sets up OpenCV, the camera permission, the page URL, the Compose image and WebView, and the
     * camera binding. The shared lists are filled last.
     */
    @OptIn(ExperimentalFoundationApi::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Loads the OpenCV native library, which every Mat operation in the analyser and tap
        // handler needs.
        OpenCVLoader.initDebug()
        // Camera use depends on this permission being granted; the rationale text is shown by
        // EasyPermissions.
        EasyPermissions.requestPermissions(this, "Need camera permission to scan OMR", CAMERA_REQUEST_CODE,Manifest.permission.CAMERA)

        vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        var webInterface: WebAppInterface? = null
        val omrDetailsJson = intent.getStringExtra("queryparams")
        // The "queryparams" extra is parsed as JSON into OMRDetails, whose fields become the page
        // URL's query string.
        val omrDetailsData = Gson().fromJson(omrDetailsJson, OMRDetails::class.java)

        // An empty or missing host falls back to a fixed host name.
        val hostName = if(!omrDetailsData.hostName.isNullOrEmpty()) omrDetailsData.hostName else "portal.example"
        val url = "https://$hostName/OMRScannerApp?testName=${omrDetailsData.testName}&branch=${omrDetailsData.branch}&course_type=${omrDetailsData.course_type}&paper=${omrDetailsData.paper}"

        setContentView(R.layout.activity_camera)

        findViewById<ComposeView>(R.id.compose_view).setContent {
            Column(){
                BoxWithConstraints {
                    val imageWidth = maxWidth
                    val density = LocalDensity.current.density
                    // The view's width in pixels (dp times density) is passed to
                    // markSelectedOption, which scales the tap coordinates into bitmap pixels with
                    // it.
                    val imageWidthPx = imageWidth.value * density / 1f
                    ZoomableImage(
                        scale = scale,
                        rotation = rotation,
                        offset = offset,
                        painter = BitmapPainter(cameraBitmap.value.asImageBitmap()),
                        onOptionSelected = { xTouch, yTouch ->
                            markSelectedOption(cameraBitmap, xTouch, yTouch, imageWidthPx, onAnswerSelected = {answers ->
                                srcWithOutBubbles?.let {
                                    // Redraws every chosen bubble as a small green dot on a clean
                                    // copy of the frozen sheet, so a cleared answer loses its dot.
                                    val cloned = it.clone()
                                    for (i in omrRollNumberBubbles) Imgproc.circle(cloned, Point(i.x, i.y), 2, Scalar(0.0, 255.0, 0.0), 2)
                                    for (it in omrBubbles) for (i in it) Imgproc.circle(cloned, Point(i.x, i.y), 2, Scalar(0.0, 255.0, 0.0), 2)

                                    Imgproc.cvtColor(cloned, cloned, Imgproc.COLOR_RGBA2RGB)
                                    val bitmap = Bitmap.createBitmap(cloned.cols(), cloned.rows(), Bitmap.Config.ARGB_8888)
                                    Utils.matToBitmap(cloned, bitmap)
                                    cameraBitmap.value = bitmap

                                    // Slot 0 is sent as one joined string after remXFromString;
                                    // the other slots are sent as their own lists.
                                    val rollNumberAnswersToWebview = if(answers[0].joinToString("").isNotEmpty())
                                        remXFromString(answers[0].joinToString(""))
                                    else
                                        ""
                                    val allAnswers:MutableList<MutableList<String>> = mutableListOf()
                                    allAnswers += arrayListOf(rollNumberAnswersToWebview)
                                    for (i in 1 until answers.size) allAnswers += answers[i]
                                    webInterface?.sendDataToWebView(allAnswers.toString())
                                }
                            })
                        },
                    )
                }

                // The page gets the "Android" JavaScript bridge with its JavaScript, DOM storage
                // and database enabled, and answers are pushed to it through webInterface.
                AndroidView(
                    factory = { context ->
                        WebView(context).apply {
                            webInterface = WebAppInterface(context, this@apply)
                            layoutParams = ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                            )
                            settings.javaScriptEnabled = true
                            settings.domStorageEnabled = true
                            settings.databaseEnabled = true
                            webInterface?.let { addJavascriptInterface(it, "Android") }
                        }
                    },
                    update = { webView -> webView.loadUrl(url) }
                )
            }
        }
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        // The main executor posts this listener, so it runs after onCreate returns, when the lists
        // below already hold their slots.
        cameraProviderFuture.addListener({
            try {
                val cameraProvider = cameraProviderFuture.get()
                // Runs on the UI thread once a full sheet is read. It stores the clean image,
                // draws the green dots, buzzes for 500 ms, shows the result and sends the answers
                // to the page.
                bindImageAnalysis(cameraProvider,  answers, omrBubbles, omrRollNumberBubbles, cameraBitmap, freezeCamera) { a, o, r, src ->
                    flag.value = 0
                    // Kept without dots so that later taps can redraw the marks from a clean base.
                    srcWithOutBubbles = src
                    val cloned = src.clone()
                    for (i in r) Imgproc.circle(cloned, Point(i.x, i.y), 2, Scalar(0.0, 255.0, 0.0), 2)
                    // Answer dots are drawn larger (radius 3, thickness 3) than the roll-number
                    // dots.
                    for (it in o) for (i in it) Imgproc.circle(cloned, i, 3, Scalar(0.0, 255.0, 0.0), 3)

                    Imgproc.cvtColor(cloned, cloned, Imgproc.COLOR_RGBA2RGB)
                    // VibrationEffect needs API 26; older devices use the duration-only call.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        vibrator?.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE))
                    } else {
                        vibrator?.vibrate(500)
                    }
                    val bitmap = convertSrcMatToBitMap(cloned)
                    bitmap?.let { it1 -> cameraBitmap.value = it1 }
                    // Unlike the tap path, slot 0 also goes through removeLeadingZeroes here.
                    val rollNumberAnswersToWebview = if (a[0].joinToString("").isNotEmpty())
                        removeLeadingZeroes(remXFromString(a[0].joinToString("")))
                    else
                        ""
                    val allAnswers:MutableList<MutableList<String>> = mutableListOf()
                    allAnswers += arrayListOf(rollNumberAnswersToWebview)
                    for (i in 1 until a.size) allAnswers += a[i]
                    webInterface?.sendDataToWebView(allAnswers.toString())
                }
            } catch (e: ExecutionException) {
                // Handle any errors
                e.printStackTrace()
            } catch (e: InterruptedException) {
                // Handle interruption
                e.printStackTrace()
            }
        }, ContextCompat.getMainExecutor(this))
        //reseting the bubbles
        for (i in 0..50) {
            // Gives 51 answer slots (0 for the roll number, 1 to 50 for questions) and 7 empty
            // roll digits, which the analyser writes into by index.
            answers += arrayListOf<String>()
            omrBubbles += arrayListOf(Point(0.0, 0.0))
        }
        for (i in 0..6) {
            answers[0] += ""
            omrRollNumberBubbles += Point(0.0, 0.0)
        }
    }

    /**
     * Binds the back camera's analysis and preview use cases to this activity's lifecycle, so
     * frames stop and start with it.
     */
    private fun bindImageAnalysis(
        cameraProvider: ProcessCameraProvider,
        answers: MutableList<ArrayList<String>>,
        omrBubbles: MutableList<ArrayList<Point>>,
        rollNumberBubbles: MutableList<Point>,
        cameraBitmap: MutableState<Bitmap>,
        freezeCamera: MutableBoolean,
        onAnswersDetected:
            (MutableList<ArrayList<String>>,
             MutableList<ArrayList<Point>>,
             MutableList<Point>,
             Mat) -> Unit
    ) {
        // Asks for 720x1012 frames and drops stale ones, so a slow analysis never builds a queue.
        val imageAnalysis = ImageAnalysis.Builder()
            .setTargetResolution(Size(720, 1012))
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()
        // The single-thread executor makes frames run one after another, which the reset in
        // startOMRScan relies on.
        imageAnalysis.setAnalyzer(analyserExecutor, ImageAnalyser(answers, omrBubbles, rollNumberBubbles, cameraBitmap, freezeCamera, mainData, flag, onAnswersDetected))

        val preview = Preview.Builder().build()
        val cameraSelector: CameraSelector = CameraSelector.Builder()
            .requireLensFacing(CameraSelector.LENS_FACING_BACK)
            .build()

        cameraProvider.bindToLifecycle(this, cameraSelector, imageAnalysis, preview)
    }
    /**
     * Maps a tap on the shown image to the sheet's bubble grid and toggles the bubble under it.
     * Rebuilding the grid from the stored markers means this only works after a full sheet was
     * read.
     */
    private fun markSelectedOption(
        cameraBitmap: MutableState<Bitmap>,
        xTouch: Float,
        yTouch: Float,
        imageWidthPx: Float,
        onAnswerSelected:
            (MutableList<ArrayList<String>>)->Unit,
    ) {
        // No stored sheet means there is no grid to match a tap against.
        if(mainData.size<1) return
        // Get the contours' information from mainData
        val firstVerticalContours: MutableList<MatOfPoint> = mainData[0].firstVerticalContours.toMutableList()
        val lastVerticalContours: MutableList<MatOfPoint> = mainData[0].lastVerticalContours.toMutableList()
        val fourthVerticalContours: MutableList<MatOfPoint> = mainData[0].fourthVerticalContours.toMutableList()
        val thirdVerticalContours: MutableList<MatOfPoint> = mainData[0].thirdVerticalContours.toMutableList()
        val secondVerticalContours: MutableList<MatOfPoint> = mainData[0].secondVerticalContours.toMutableList()

        // Uses the same 30-per-column rule as the analyser, so the rebuilt grids match the ones
        // used for the reading.
        if(firstVerticalContours.size != 30
            || lastVerticalContours.size !=30
            || secondVerticalContours.size!=30
            || thirdVerticalContours.size!=30
        ) return


        val meanWidth = meanWidth(firstVerticalContours, lastVerticalContours)
        val distanceOfConsecutiveContours = meanDistanceOfConsecutiveContours(firstVerticalContours)
        val imageWidth = imageWidthPx.toDouble()
        // Scales the tap from screen pixels to bitmap pixels. With a 1080 px wide view and a 720
        // px bitmap, x = 540 maps to 360.
        val xTouchOnBitmap = xTouch / imageWidth * cameraBitmap.value.width
        // The y value is also divided by the on-screen width, then scaled by the bitmap height.
        val yTouchOnBitmap = cameraBitmap.value.height * (yTouch / imageWidth)

        // Returns "c1", "c2", "c3" or "roll" for the area that was touched; any other value
        // changes nothing.
        val selectedRegion = getTouchedRegionInDisha(xTouchOnBitmap, yTouchOnBitmap, mainData[0], meanWidth, distanceOfConsecutiveContours)
        println("Touched region is ------------------- $selectedRegion")
        // First answer slot of each column: question rows 0 to 19 of c1 map to slots 1 to 20, c2
        // to 21 to 40, and c3 to 41 to 50.
        val offset = when(selectedRegion) {
            "c1" -> 1
            "c2" -> 21
            "c3" -> 41
            else ->0
        }
        when(selectedRegion) {
            "c1" -> {
                val optionColumn1 = getOptionPointsOfDisha(firstVerticalContours, secondVerticalContours, meanWidth, 1)
                for (row in 0..19) {
                    for (col in 0..3) {
                        // A bubble is hit when the tap lands within 0.3 row spacings of its
                        // centre; with a 20 px spacing that is 6 px.
                        if(distance(optionColumn1[row][col], Point(xTouchOnBitmap, yTouchOnBitmap))<distanceOfConsecutiveContours*0.3) {

                            // Tapping the current answer clears it to "" with no dot; tapping
                            // another option replaces it.
                            if(answers[row+offset].size>0 && answers[row+offset][0] == col.toString()){
                                answers[row+offset][0] = ""
                                omrBubbles[row+offset][0] = Point(0.0, 0.0)
                            }
                            else {
                                answers[row + offset].clear()
                                answers[row + offset].add(col.toString())
                                omrBubbles[row + offset][0] = optionColumn1[row][col]
                            }
                        }
                    }
                }
            }
            "c2" -> {
                val optionColumn2 = getOptionPointsOfDisha(secondVerticalContours, thirdVerticalContours, meanWidth, 2)
                for (row in 0..19) {
                    for (col in 0..3) {
                        if(distance(optionColumn2[row][col], Point(xTouchOnBitmap, yTouchOnBitmap))<distanceOfConsecutiveContours*0.3) {

                            if(answers[row+offset].size>0 && answers[row+offset][0] == col.toString()){
                                answers[row+offset][0] = ""
                                omrBubbles[row+offset][0] = Point(0.0, 0.0)
                            }
                            else {
                                answers[row + offset].clear()
                                answers[row + offset].add(col.toString())
                                omrBubbles[row + offset][0] = optionColumn2[row][col]
                            }
                        }
                    }
                }
            }
            "c3" -> {
                val optionColumn3 = getOptionPointsOfDisha(thirdVerticalContours, lastVerticalContours, meanWidth, 3)
                for (row in 0..9) {
                    for (col in 0..3) {
                        if(distance(optionColumn3[row][col], Point(xTouchOnBitmap, yTouchOnBitmap))<distanceOfConsecutiveContours*0.3) {

                            if(answers[row+offset].size>0 && answers[row+offset][0] == col.toString()){
                                answers[row + offset][0] = ""
                                omrBubbles[row + offset][0] = Point(0.0, 0.0)
                            }
                            else {
                                answers[row + offset].clear()
                                answers[row + offset].add(col.toString())
                                omrBubbles[row + offset][0] = optionColumn3[row][col]
                            }
                        }
                    }
                }
            }

            "roll" -> {
                val rollNumberColumn = getRollNumberPointsOnDisha(thirdVerticalContours, lastVerticalContours, meanWidth)
                // Here the outer index is the roll-number column (0 to 6) and the inner one is the
                // digit (0 to 9).
                for (row in 0..6) {
                    for (col in 0..9) {
                        if(distance(rollNumberColumn[row][col], Point(xTouchOnBitmap, yTouchOnBitmap))<distanceOfConsecutiveContours*0.3 && answers[0].size>0) {

                            // Tapping the marked digit sets the column back to "X"; any other
                            // digit is written into that column.
                            if(answers[0].size>0 && answers[0][row] == col.toString()){
                                answers[0][row] = "X"
                                omrRollNumberBubbles[row] = Point(0.0, 0.0)
                            }
                            else {
                                answers[0][row] = col.toString()
                                omrRollNumberBubbles[row] = rollNumberColumn[row][col]
                            }
                        }
                    }
                }
            }
        }
        // Called after every tap that reaches this point, so the image and the page are refreshed
        // even when no bubble was hit.
        onAnswerSelected(answers)
    }

    /**
     * Bridge between native code and the page: answers go out through JavaScript, and startOMRScan
     * comes in from the page's "Android" object.
     */
    class WebAppInterface(private val activity: Context, private val webView: WebView) {
        fun sendDataToWebView(result: String) {
            // Sends the text of the answer list to the page's updateFromNative function, quoted as
            // one JavaScript string with a space on each side.
            val javascriptCode = "javascript: updateFromNative(\" $result \")"
            webView.evaluateJavascript(javascriptCode, null)
        }
        /**
         * Methods with this annotation are called from the page on a WebView background thread,
         * not the UI thread.
         */
        @JavascriptInterface
        fun startOMRScan(omrDetails: String) {
            // Expects the Context passed at creation to be this activity, as it is in onCreate.
            val screen = activity as DishaOlympiad50Questions
            // No new frame is read from here on; the lists are reset once the frame being read is
            // done, on the UI thread, where taps and the sheet's result read them.
            screen.freezeCamera.value = true
            // Rebuilds the same 51 answer slots and 7 roll entries as onCreate, so the analyser's
            // fixed indices stay valid for the next sheet.
            screen.analyserExecutor.execute { ThreadUtils.runOnUiThread { screen.apply {
                flag.value = 0
                answers.clear()
                omrBubbles.clear()
                omrRollNumberBubbles.clear()
                omrBubbles += arrayListOf(Point(0.0, 0.0))
                for (i in 0..50) {
                    answers += arrayListOf<String>()
                    omrBubbles += arrayListOf(Point(0.0, 0.0))
                }
                for (i in 0..6) {
                    answers[0] += ""
                    omrRollNumberBubbles += Point(0.0, 0.0)
                }
                // Clearing the stored sheet makes taps do nothing until a new full sheet is read.
                mainData.clear()
                scale.value = 1f
                rotation.value = 0f
                offset.value = Offset.Zero
                // Unfrozen last, so the analyser only sees the rebuilt lists and reset frame
                // count.
                freezeCamera.value = false
            } } }
        }
    }


}
