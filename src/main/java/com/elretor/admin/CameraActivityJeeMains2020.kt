/*
 * Scans a bubble answer sheet through the back camera and reads from it a roll number, three
 * twenty-question single-choice sections and three five-question numeric sections. onCreate builds
 * the web page URL, the Compose content and the result lists, then binds a CameraX analyzer.
 * ImageAnalyser crops and rotates each frame, looks for the sheet's corners and marker contours,
 * and fills answers, omrBubbles and omrRollNumberBubbles in place. Once a full sheet is read, it
 * sets freezeCamera and hands the lists and the straightened sheet to the result callback on the
 * UI thread. After that, markSelectedOption lets taps toggle single answers against the markers
 * kept in mainData, and WebAppInterface.startOMRScan rebuilds every list and unfreezes the
 * analyzer for the next sheet.
 */
package com.elretor.admin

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
 * Owns the state shared by the analyzer, taps and the web bridge. answers and omrBubbles are
 * indexed alike: 0 is the roll number, 1..20 M-I, 21..25 the first numeric block, 26..45 P-I,
 * 46..50 the second numeric block, 51..70 C-I and 71..75 the third numeric block.
 */
class CameraActivityJeeMains2020 : AppCompatActivity() {

    lateinit var srcWithOutBubbles: Mat

    var vibrator: Vibrator? = null

    private val CAMERA_REQUEST_CODE = 100

    /**
     * Image shown as the preview; a blank 200 by 200 bitmap stands until the first analysed frame
     * replaces it.
     */
    val cameraBitmap: MutableState<Bitmap> = mutableStateOf(
        Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)
    )
    /**
     * One point per roll-number digit, seven in all; Point(0.0, 0.0) marks a position where no
     * single digit was found.
     */
    val omrRollNumberBubbles: MutableList<Point> = mutableListOf()

    /**
     * Centre of the marked bubble per question: one point for single-choice entries, and seven for
     * numeric entries (digit, digit, digit, digit, dot, digit, digit), with (0,0) meaning none.
     */
    val omrBubbles: MutableList<ArrayList<Point>> = mutableListOf()

    /**
     * While true, the analyzer closes every frame unread. It is set once a full sheet is decoded
     * (and by startOMRScan while its reset waits) and cleared again by startOMRScan's reset.
     */
    private val freezeCamera = MutableBoolean(false)
    /** The analyser's one thread; startOMRScan's reset queues behind the frame being read. */
    private val threadExecutor = Executors.newFixedThreadPool(1)
    /**
     * Holds at most the marker set of the last sheet that passed the contour-count check, so
     * markSelectedOption can rebuild the bubble grid; empty means no sheet has been read since the
     * last reset.
     */
    private val mainData: MutableList<PrimePoints> = mutableListOf()

    val firebaseAnalytics = FirebaseAnalytics.getInstance(this)

    /**
     * Zoom, rotation and pan of the preview; startOMRScan sets them back to identity.
     */
    var scale: MutableState<Float> = mutableStateOf(1f)
    var rotation: MutableState<Float> = mutableStateOf(0f)
    var offset: MutableState<Offset> = mutableStateOf(Offset.Zero)

    /**
     * Text read per question, indexed like omrBubbles; entry 0 holds the seven roll-number digits.
     */
    var answers: MutableList<ArrayList<String>> = mutableListOf()
    /**
     * Counts frames in which the sheet's corners were found; its parity decides whether the
     * thresholded sheet is smoothed, and startOMRScan resets it to 0.
     */
    var flag: MutableState<Int> = mutableStateOf(0)


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // OpenCV's native code has to be loaded before the analyzer creates any Mat.
        OpenCVLoader.initDebug()
        // Asks for the camera permission; the camera binding below goes ahead without waiting for
        // the answer.
        EasyPermissions.requestPermissions(
            this,
            "Need camera permission to scan OMR",
            CAMERA_REQUEST_CODE,
            Manifest.permission.CAMERA
        )

        vibrator = this.getSystemService(VIBRATOR_SERVICE) as Vibrator
        val context = this
        val cameraProviderFuture = ProcessCameraProvider.getInstance(context)
        // The same holder object goes to both the Compose content and the result handler, so
        // whatever one stores in it the other sees.
        val webInterface = Ref.ObjectRef<WebAppInterface>()
        val gson = Gson()
        // The launching intent passes its settings as a JSON string under queryparams, which is
        // parsed into OMRDetails.
        val queryParams = intent.getStringExtra("queryparams")
        val details = gson.fromJson(queryParams, OMRDetails::class.java)
        // Fallback host, used when details.hostName is null or empty.
        var hostName = "scanner-portal.example"
        if(!(details.hostName.isNullOrEmpty())){
            hostName = details.hostName!!
        }
        // The page loaded in the web view gets the test name, branch, course type and paper as
        // query parameters.
        val url = "https://$hostName/OMRScannerApp?testName=${details.testName}&branch=${details.branch}&course_type=${details.course_type}&paper=${details.paper}"

        setContentView(R.layout.activity_camera)
        val composeView: ComposeView = findViewById(R.id.compose_view)

        // The layout must contain compose_view; the page URL, this activity and the web bridge
        // holder are passed to CameraContentJeeMains2020.
        composeView.setContent(
            { CameraContentJeeMains2020(url, context, webInterface)() }
        )

        //Code to open camera view
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        // The listener is queued on the main executor, so it runs after onCreate has filled the
        // lists below. A failure to get the provider is only printed and leaves the camera
        // unbound.
        cameraProviderFuture.addListener({
            try {

                val cameraProvider = cameraProviderFuture.get()
                // answers and the bubble lists are passed by reference, so the analyzer, taps and
                // the result handler all work on the same objects.
                bindImageAnalysis(
                    cameraProvider, answers,
                    this.omrBubbles,
                    this.omrRollNumberBubbles,
                    this.cameraBitmap,
                    this.freezeCamera, OmrResultHandlerJeeMains2020(this,webInterface)
                )
            } catch (e: ExecutionException) {
                e.printStackTrace()
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }

        }, ContextCompat.getMainExecutor(context))
        // Index 0 of omrBubbles belongs to the roll number and is not written by the analyzer. The
        // loop then adds one entry per question, so omrBubbles and answers share indices.
        this.omrBubbles.add(arrayListOf(Point(0.0, 0.0)))
        // i from 0 to 75 adds 76 answer lists but only 75 bubble entries, since i = 75 adds none.
        // With the leading entry, both lists are 76 long. Example: i = 20 adds a seven-point entry
        // at omrBubbles index 21, matching answers[21].
        for (i in 0..75){
            this.answers.add(arrayListOf())
            if(i in 0..19 || i in 25..44 || i in 50..69){
                this.omrBubbles.add(arrayListOf(Point(0.0, 0.0)))

            }
            if (i in 20..24 || i in 45..49 || i in 70..74){
                this.omrBubbles.add(arrayListOf(Point(0.0, 0.0),Point(0.0, 0.0),Point(0.0, 0.0),Point(0.0, 0.0),Point(0.0, 0.0),Point(0.0, 0.0),Point(0.0, 0.0)))
            }

        }
        // The seven roll-number digits start as empty strings, each with an unset bubble point.
        for (i in 0..6){
            answers[0].add("")
            this.omrRollNumberBubbles.add(Point(0.0,0.0))
        }

    }


    /**
     * Binds an analysis use case and a preview on the back camera to this activity's lifecycle.
     * The analyzer runs on threadExecutor, so frames are read one at a time, and its results reach
     * onOmrDetected.
     */
    private fun bindImageAnalysis(
        cameraProvider: ProcessCameraProvider,
        answers: MutableList<ArrayList<String>>,
        omrBubbles: MutableList<ArrayList<Point>>,
        rollNumberBubbles: MutableList<Point>,
        bitmap: MutableState<Bitmap>,
        freezeCamera: MutableBoolean,
        onOmrDetected: (MutableList<ArrayList<String>>, MutableList<ArrayList<Point>>, MutableList<Point>, Mat) -> Unit
    ) {
        // KEEP_ONLY_LATEST drops frames that arrive while one is being analysed and keeps just the
        // newest. The target size is a request, so the camera may choose a nearby resolution.
        val imageAnalysis = ImageAnalysis.Builder()
            .setTargetResolution(Size(720, 1012))
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()

        imageAnalysis.setAnalyzer(
            threadExecutor,
            ImageAnalyser(
                answers,
                omrBubbles,
                rollNumberBubbles,
                bitmap,
                freezeCamera, mainData,
                this.flag,
                onOmrDetected
            )
        )

        // Build a preview to display the camera feed
        val cameraPreview = Preview.Builder()
            .build()


        val cameraSelector = CameraSelector.Builder()
            .requireLensFacing(CameraSelector.LENS_FACING_BACK)
            .build()
        // Binding to this lifecycle starts and stops the camera together with the activity.
        cameraProvider.bindToLifecycle(this, cameraSelector, imageAnalysis, cameraPreview)
    }


    /**
     * Reads each frame on the analysis thread and writes its results straight into the shared
     * lists it was given. onAnswersDetected is called, on the UI thread, only when every marker
     * column has its expected contour count.
     */
    private class ImageAnalyser(
        val answers: MutableList<ArrayList<String>>,
        val omrBubbles: MutableList<ArrayList<Point>>,
        val rollNumberBubbles: MutableList<Point>,
        val cameraBitmap: MutableState<Bitmap>,
        var freezeCamera: MutableBoolean,
        var mainData: MutableList<PrimePoints>,
        var flag: MutableState<Int>,
        val onAnswersDetected: (MutableList<ArrayList<String>>, MutableList<ArrayList<Point>>, MutableList<Point>, Mat) -> Unit
    ) :
        ImageAnalysis.Analyzer {

        override fun analyze(image: ImageProxy) {
            // While frozen, each frame is closed at once so CameraX can deliver the next one.
            if (this.freezeCamera.value) {
                image.close()
            } else {
                val frame = image.image
                if (frame == null) {

                } else {
                    var mat = toBitmap(frame)
                    var mSrc = Mat()

                    // The centred square of the frame is cut out, so the sheet is searched for in
                    // a square image. Example: a 1012 by 720 frame gives a 720 by 720 crop
                    // starting at x = 146.
                    if (mat.width > mat.height) {

                        var bitmap = Bitmap.createBitmap(mat,
                            (mat.width - mat.height) / 2, 0, mat.height, mat.height
                        )
                        // The mutable ARGB_8888 copy lets bitmapToMat produce a four-channel RGBA
                        // Mat.
                        var bmp32 = bitmap.copy(Bitmap.Config.ARGB_8888, true)
                        Utils.bitmapToMat(bmp32, mSrc)
                        // Rotating 90° clockwise turns the
                        // landscape sensor image upright.
                        Core.rotate(mSrc, mSrc, Core.ROTATE_90_CLOCKWISE)
                    } else {
                        // Portrait frames are cut vertically instead and rotated the same way; a
                        // 720 by 1012 frame gives a square starting at y = 146.
                        var bitmap = Bitmap.createBitmap(mat,
                            0, (mat.height - mat.width) / 2, mat.width, mat.width
                        )
                        var bmp32 = bitmap.copy(Bitmap.Config.ARGB_8888, true)
                        Utils.bitmapToMat(bmp32, mSrc)
                        Core.rotate(mSrc, mSrc, Core.ROTATE_90_CLOCKWISE)
                    }
                    // Frame shown in the preview; replaced by the transformed sheet once the OMR is found
                    var srcCopy = mSrc
                    // detectOMR returns the four sheet corners or null. Each corner is circled on
                    // mSrc, which at this point is also the preview image.
                    val omrCorners = detectOMR(mSrc)
                    if (omrCorners != null) {
                        val corners = omrCorners.toArray()
                        for (i in 0..3) {
                            Imgproc.circle(mSrc, corners[i], 14, Scalar(57.0, 208.0, 184.0), 5)
                        }
                    }
                    if (omrCorners != null) {
                        val dst = fourPointTransform(mSrc, omrCorners, 200.0, 50.0)

                        // copyMat keeps the straightened sheet before thresholding. It is used for
                        // dark-contour filtering, as the new preview and as the image passed with
                        // the result.
                        val copyMat = dst.clone()
                        // Each value at or below 100 becomes 255 and each brighter one becomes 0,
                        // so dark marks turn white for the contour search.
                        Imgproc.threshold(dst, dst, 100.0, 255.0, Imgproc.THRESH_BINARY_INV)
                        // On even flag values, the binary sheet is opened and then closed with a 3
                        // by 3 kernel, removing specks and filling small gaps; odd values skip
                        // this. Detected frames therefore alternate: flag 0 and 2 are smoothed,
                        // flag 1 is not.
                        if(this.flag.value%2==0)
                        {

                            val morphKernel = Mat(org.opencv.core.Size(3.0, 3.0), CvType.CV_8UC1, Scalar(255.0))
                            Imgproc.morphologyEx(dst, dst, Imgproc.MORPH_OPEN, morphKernel)
                            Imgproc.morphologyEx(dst, dst, Imgproc.MORPH_CLOSE, morphKernel)
                        }
                        flag.value += 1
                        srcCopy = copyMat.clone()
                        // The contours come back grouped into five marker columns plus
                        // allContours; the counts below are the only test that a whole sheet is in
                        // view.
                        val main2020Points = detectMains2020Points(dst)
                        val firstVerticalContours = main2020Points.firstVerticalContours
                        val lastVerticalContours = main2020Points.lastVerticalContours
                        val fourthVerticalContours = main2020Points.fourthVerticalContours
                        val thirdVerticalContours = main2020Points.thirdVerticalContours
                        val secondVerticalContours = main2020Points.secondVerticalContours
                        val allContours = main2020Points.allContours

                        // Only a frame with 24, 24, 18, 18 and 6 contours in the first, last,
                        // second, fourth and third columns is decoded; any other frame just
                        // updates the preview.
                        if (firstVerticalContours.size == 24 && lastVerticalContours.size == 24 && secondVerticalContours.size == 18 && fourthVerticalContours.size == 18 && thirdVerticalContours.size == 6) {
                            val threshold = 120
                            // Dark contours are picked from copyMat with threshold 120, and every
                            // bubble test below looks only at these.
                            val filteredDarkContours = filterDarkContours(copyMat,allContours,threshold.toDouble())
                            // Half the mean marker width bounds the horizontal search area.
                            // meanHight is the mean gap between consecutive first-column markers,
                            // and ydisplacement spans six gaps, matching the six markers per
                            // single-choice block. Example: a 40 px gap gives ydisplacement 240.
                            val meanWidthOverall = meanWidth(firstVerticalContours, lastVerticalContours)
                            val xdisplacement = meanWidthOverall / 2
                            val meanHight = meanDistanceOfConsecutiveContours(firstVerticalContours)
                            val ydisplacement = meanHight * 6
                            // mainData keeps only this sheet's markers, for markSelectedOption.
                            this.mainData.clear()
                            this.mainData.add(main2020Points)


                            //-------------------------------------Start for multi digit number section----------------------------------///

                            val points = getMains2020RollNumberPoints(thirdVerticalContours.subList(0,6),lastVerticalContours.subList(0,6), meanWidthOverall, meanHight)

                            // points[i][j] is the centre of digit j in roll position i, built from
                            // the first six markers of the third and last columns. Only dark
                            // contours in the area starting at the third column's first marker are
                            // tested.
                            val rollCenter = getCentroid(thirdVerticalContours[0])
                            val filteredDarkContoursRoll = filterContoursWithinRect(rollCenter, xdisplacement, ydisplacement, filteredDarkContours)

                            // Seven lists, one per roll position, collect each digit found inside
                            // a dark contour, once per contour that holds it.
                            var finalRoll = mutableListOf<ArrayList<String>>()
                            for(i in 0..6) {
                                finalRoll.add(arrayListOf())
                            }

                            for(i in 0..6){
                                for(j in 0..9){
                                    for(k in filteredDarkContoursRoll){
                                        if(isPointInsideContour(points[i][j],k)){
                                            this.rollNumberBubbles[i] = points[i][j]
                                            finalRoll[i].add(j.toString())
                                        }

                                    }

                                }

                                // A position with no mark, with two digits, or with one digit
                                // inside two contours becomes X and loses its bubble point.
                                // Example: finding digits 3 and 5 gives [X].
                                if(finalRoll[i].size != 1){
                                    finalRoll[i].clear()
                                    finalRoll[i].add("X")
                                    this.rollNumberBubbles[i] = Point(0.0,0.0)
                                }


                            }
                            // answers[0] is replaced by the seven flattened digits, each a digit
                            // string or X.
                            this.answers[0] = ArrayList(finalRoll.flatten())


                            //-------------------------------------Start for Section One Answers-------------------------------------//
                            var section1 = "M-I"
                            // section1Points[i][j] is option j of question i. M-I and P-I use the
                            // same two columns, so the section name decides which block
                            // getMains2020SectionsOnePoints builds.
                            var section1Points = getMains2020SectionsOnePoints(firstVerticalContours.subList(0,6),thirdVerticalContours.subList(0,6), meanWidthOverall, meanHight, section1)

                            val firstVerticalConLowCenter = getCentroid(firstVerticalContours[0])
                            val filteredDarkContoursSecOne = filterContoursWithinRect(firstVerticalConLowCenter, xdisplacement, ydisplacement, filteredDarkContours)


                            // Options 0 to 3 are stored as strings, and each tested centre is
                            // dotted on srcCopy. A question with more than one hit is cleared to
                            // an empty list, not X as for the roll number; an unmarked question
                            // also stays empty.
                            for(i in 0..19){
                                for(j in 0..3){
                                    Imgproc.circle(srcCopy,section1Points[i][j],1,Scalar(255.0, 0.0, 0.0),1)

                                    for(k in filteredDarkContoursSecOne){
                                        if(isPointInsideContour(section1Points[i][j],k)){
                                            this.answers[i+1].add(j.toString())
                                            this.omrBubbles[i+1][0] = section1Points[i][j]
                                        }
                                    }
                                }
                                if(this.answers[i+1].size > 1){
                                    this.answers[i+1].clear()
                                    this.omrBubbles[i+1][0] = Point(0.0,0.0)

                                }
                            }

                            // P-I reuses the M-I columns and the same dark-contour set; only the
                            // section name differs, and results go to indices 26..45.
                            section1 = "P-I"
                            section1Points = getMains2020SectionsOnePoints(firstVerticalContours.subList(0,6),thirdVerticalContours.subList(0,6), meanWidthOverall, meanHight, section1)
                            for(i in 0..19){
                                for(j in 0..3){

                                    Imgproc.circle(srcCopy,section1Points[i][j],1,Scalar(255.0, 0.0, 0.0),1)

                                    for(k in filteredDarkContoursSecOne){
                                        if(isPointInsideContour(section1Points[i][j],k)){
                                            this.answers[i+26].add(j.toString())

                                            this.omrBubbles[i+26][0] = section1Points[i][j]
                                        }
                                    }
                                }
                                if (this.answers[i+26].size > 1) {
                                    this.answers[i + 26].clear()
                                    this.omrBubbles[i + 26][0] = Point(0.0, 0.0)
                                }
                            }

                            // C-I lies between the third and last columns, so its dark contours
                            // are filtered around the third column's first marker; results go to
                            // 51..70.
                            section1 = "C-I"
                            section1Points = getMains2020SectionsOnePoints(thirdVerticalContours.subList(0,6),lastVerticalContours.subList(0,6), meanWidthOverall, meanHight, section1)

                            val thirdVerticalConLowCenter = getCentroid(thirdVerticalContours[0])
                            val filteredDarkContoursSecThree = filterContoursWithinRect(thirdVerticalConLowCenter, xdisplacement, ydisplacement, filteredDarkContours)

                            for(i in 0..19){
                                for(j in 0..3){
                                    Imgproc.circle(srcCopy,section1Points[i][j],1,Scalar(255.0, 0.0, 0.0),1)
                                    for(k in filteredDarkContoursSecThree){
                                        if(isPointInsideContour(section1Points[i][j],k)){
                                            this.answers[i+51].add(j.toString())

                                            this.omrBubbles[i+51][0] = section1Points[i][j]
                                        }
                                    }
                                }
                                if (this.answers[i+51].size > 1) {
                                    this.answers[i + 51].clear()
                                    this.omrBubbles[i + 51][0] = Point(0.0, 0.0)
                                }
                            }


                            //-------------------------------------Start for Section-II Answers-------------------------------------//
                            // Answer layout: four digits, the decimal dot at index 4, then two more digits
                            var section2PointsLeft = getMains2020SectionTwoPoints(firstVerticalContours.subList(6,24),secondVerticalContours, meanWidthOverall)
                            // section2PointsLeft[i][rowIndex][columnIndex] is digit columnIndex of
                            // row rowIndex for question i, and leftDotPoints[i] is that question's
                            // dot. Both are built from first-column markers 6..23 and the second
                            // column.
                            val leftDotPoints = getDotPointsMains2020(firstVerticalContours.subList(6,24),secondVerticalContours, meanWidthOverall)


                            // The search area spans eighteen marker gaps, matching the eighteen
                            // markers on each side of the block.
                            val sectionTwoLowCenter = getCentroid(firstVerticalContours[6])
                            val filteredDarkContoursSecTwo = filterContoursWithinRect(sectionTwoLowCenter, xdisplacement, meanHight*18, filteredDarkContours)

                            // Each of the five questions builds one string. At rowIndex 4, the dot
                            // character is written before that row's digit, so the string is seven
                            // characters long. rowIndexAfter moves rows 4 and 5 to bubble slots 5
                            // and 6, leaving slot 4 for the dot. Example: a blank first row, then
                            // 2, 3, 4, no dot, 5, 6 gives X234X56.
                            for(i in 0..4){
                                var answer = ""
                                for(rowIndex in 0..5){
                                    val bubbled = arrayListOf<Int>()
                                    val bubbledContours = arrayListOf<Int>()
                                    val rowIndexAfter = if(rowIndex>3){ rowIndex+1 } else{ rowIndex }
                                    for(columnIndex in 0..9){
                                        for(c in filteredDarkContoursSecTwo.indices){
                                            if(isPointInsideContour(section2PointsLeft[i][rowIndex][columnIndex],filteredDarkContoursSecTwo[c])) {
                                                bubbled.add(columnIndex)
                                                bubbledContours.add(c)
                                                this.omrBubbles[i+21][rowIndexAfter] = section2PointsLeft[i][rowIndex][columnIndex]
                                            }
                                        }
                                    }

                                    if(rowIndex==4){
                                        var dotFound = 0
                                        for(d in filteredDarkContoursSecTwo){
                                            // Only the first dark contour holding the dot point
                                            // counts, so one dot is written even when several
                                            // contours cover it.
                                            if(isPointInsideContour(leftDotPoints[i],d) && dotFound==0){
                                                answer += "."
                                                this.omrBubbles[i+21][rowIndex] = leftDotPoints[i]
                                                dotFound = 1
                                            }
                                        }
                                        if(dotFound==0){
                                            answer += "X"
                                        }
                                    }

                                    // No hit gives X and one hit gives its digit. Two hits from
                                    // the same contour mean one blob covered two neighbouring
                                    // centres, and the later column is taken. Any other case
                                    // becomes X and clears the point. Example: bubbled [3,4] with
                                    // contours [7,7] gives 4.
                                    if(bubbled.size==0){
                                        answer += "X"
                                    }
                                    else if(bubbled.size==1){
                                        answer += bubbled[0]
                                    }
                                    else if(bubbled.size==2 && bubbledContours[0]==bubbledContours[1]){
                                        this.omrBubbles[i+21][rowIndexAfter] = section2PointsLeft[i][rowIndex][bubbled[1]]
                                        answer += bubbled[1]
                                    }
                                    else{
                                        this.omrBubbles[i+21][rowIndexAfter] = Point(0.0,0.0)
                                        answer += "X"
                                    }
                                }
                                // The question's entry becomes a one-element list holding the
                                // whole string; this block fills 21..25.
                                this.answers[i+21] = arrayListOf(answer)
                            }


                            // The same decoding is used for the block between the second and
                            // fourth columns, stored at 46..50.
                            var section2PointsRight = getMains2020SectionTwoPoints(secondVerticalContours,fourthVerticalContours, meanWidthOverall)
                            val rightDotPoints = getDotPointsMains2020(secondVerticalContours,fourthVerticalContours, meanWidthOverall)
                            val sectionTwoLowCenterinRight = getCentroid(secondVerticalContours[0])
                            val filteredDarkContoursRight = filterContoursWithinRect(sectionTwoLowCenterinRight, xdisplacement, meanHight *18, filteredDarkContours)

                            for(i in 0..4){
                                var answer = ""
                                for(rowIndex in 0..5){
                                    val bubbled = arrayListOf<Int>()
                                    val bubbledContours = arrayListOf<Int>()
                                    val rowIndexAfter = if(rowIndex>3){ rowIndex+1 } else{ rowIndex }
                                    for(columnIndex in 0..9){
                                        for(c in filteredDarkContoursRight.indices){
                                            if(isPointInsideContour(section2PointsRight[i][rowIndex][columnIndex],filteredDarkContoursRight[c])) {
                                                bubbled.add(columnIndex)
                                                bubbledContours.add(c)
                                                this.omrBubbles[i+46][rowIndexAfter] = section2PointsRight[i][rowIndex][columnIndex]
                                            }
                                        }
                                    }

                                    if(rowIndex==4){
                                        var dotFound = 0
                                        for(d in filteredDarkContoursRight){
                                            if(isPointInsideContour(rightDotPoints[i],d) && dotFound==0){
                                                answer += "."
                                                this.omrBubbles[i+46][rowIndex] = rightDotPoints[i]
                                                dotFound = 1
                                            }
                                        }
                                        if(dotFound==0){
                                            answer += "X"
                                        }
                                    }

                                    if(bubbled.size==0){
                                        answer += "X"
                                    }
                                    else if(bubbled.size==1){
                                        answer += bubbled[0]
                                    }
                                    else if(bubbled.size==2 && bubbledContours[0]==bubbledContours[1]){
                                        this.omrBubbles[i+46][rowIndexAfter] = section2PointsRight[i][rowIndex][bubbled[1]]
                                        answer += bubbled[1]
                                    }
                                    else{
                                        this.omrBubbles[i+46][rowIndexAfter] = Point(0.0,0.0)
                                        answer += "X"
                                    }
                                }
                                this.answers[i+46] = arrayListOf(answer)
                            }


                            // The third numeric block lies between the fourth column and
                            // last-column markers 6..23, and is stored at 71..75.
                            var section2PointsLeftBottom = getMains2020SectionTwoPoints(fourthVerticalContours,lastVerticalContours.subList(6,24), meanWidthOverall)
                            val leftBottomDotPoints = getDotPointsMains2020(fourthVerticalContours,lastVerticalContours.subList(6,24), meanWidthOverall)
                            val sectionTwoLowCenterinLeftBottom = getCentroid(fourthVerticalContours[0])
                            val filteredDarkContoursLeftBottom = filterContoursWithinRect(sectionTwoLowCenterinLeftBottom, xdisplacement, meanHight *18, filteredDarkContours)

                            for(i in 0..4){
                                var answer = ""
                                for(rowIndex in 0..5){
                                    val bubbled = arrayListOf<Int>()
                                    val bubbledContours = arrayListOf<Int>()
                                    val rowIndexAfter = if(rowIndex>3){ rowIndex+1 } else{ rowIndex }
                                    for(columnIndex in 0..9){
                                        for(c in filteredDarkContoursLeftBottom.indices){
                                            if(isPointInsideContour(section2PointsLeftBottom[i][rowIndex][columnIndex],filteredDarkContoursLeftBottom[c])) {
                                                bubbled.add(columnIndex)
                                                bubbledContours.add(c)
                                                this.omrBubbles[i+71][rowIndexAfter] = section2PointsLeftBottom[i][rowIndex][columnIndex]
                                            }
                                        }
                                    }

                                    if(rowIndex==4){
                                        var dotFound = 0
                                        for(d in filteredDarkContoursLeftBottom){
                                            if(isPointInsideContour(leftBottomDotPoints[i],d) && dotFound==0){
                                                answer += "."
                                                this.omrBubbles[i+71][rowIndex] = leftBottomDotPoints[i]
                                                dotFound = 1
                                            }
                                        }
                                        if(dotFound==0){
                                            answer += "X"
                                        }
                                    }

                                    if(bubbled.size==0){
                                        answer += "X"
                                    }
                                    else if(bubbled.size==1){
                                        answer += bubbled[0]
                                    }
                                    else if(bubbled.size==2 && bubbledContours[0]==bubbledContours[1]){
                                        this.omrBubbles[i+71][rowIndexAfter] = section2PointsLeftBottom[i][rowIndex][bubbled[1]]
                                        answer += bubbled[1]
                                    }
                                    else{
                                        this.omrBubbles[i+71][rowIndexAfter] = Point(0.0,0.0)
                                        answer += "X"
                                    }
                                }
                                this.answers[i+71] = arrayListOf(answer)
                            }

                            // Freezing before the callback makes the analyzer drop later frames,
                            // so the lists are not rewritten while the UI thread reads them, until
                            // startOMRScan resets them.
                            this.freezeCamera.value = true
                            ThreadUtils.runOnUiThread {
                                this.onAnswersDetected(this.answers,this.omrBubbles,this.rollNumberBubbles,copyMat)
                            }

                        }
                    }

                    // RGBA2RGB drops the alpha channel before the preview bitmap is made.
                    Imgproc.cvtColor(srcCopy, srcCopy, Imgproc.COLOR_RGBA2RGB)

                    // The freeze is checked again when this runs on the UI thread. A frame that
                    // has just decoded the sheet, or one still running when startOMRScan froze the
                    // camera, therefore does not replace the preview.
                    ThreadUtils.runOnUiThread {
                        if (!this.freezeCamera.value) {
                            val bitMap = convertSrcMatToBitMap(srcCopy)
                            if (bitMap != null) {
                                this.cameraBitmap.value = bitMap
                            }
                        }
                    }
                    // Closing the proxy lets CameraX deliver the next frame.
                    image.close()
                }
            }

        }


    }


    /**
     * Toggles answers from a tap on the preview. The tap is mapped onto the bitmap, the region
     * under it is found from the markers in mainData, and that region's grid is rebuilt. Any
     * bubble centre close to the tap is then set or cleared in answers and the bubble lists, and
     * onAnswerSelected receives answers. Nothing happens before a sheet has been read.
     */
    fun markSelectedOption(
        bitmap: MutableState<Bitmap>,
        xTouch: Float,
        yTouch: Float,
        screenWidth: Float,
        onAnswerSelected: (MutableList<ArrayList<String>>)-> Unit){

        if (this.mainData.size < 1){
            return
        }
        val firstVerticalContours = this.mainData[0].firstVerticalContours
        val lastVerticalContours = this.mainData[0].lastVerticalContours
        val fourthVerticalContours = this.mainData[0].fourthVerticalContours
        val thirdVerticalContours = this.mainData[0].thirdVerticalContours
        val secondVerticalContours = this.mainData[0].secondVerticalContours

        // The same count check as the analyzer ensures the sub-list ranges used below exist.
        if(firstVerticalContours.size==24 && lastVerticalContours.size==24 && secondVerticalContours.size==18 && fourthVerticalContours.size==18 && thirdVerticalContours.size==6){

            val meanWidthOverall = meanWidth(firstVerticalContours,lastVerticalContours)
            val meanHight = meanDistanceOfConsecutiveContours(firstVerticalContours)
            // Both coordinates are divided by the screen width. Example: a 720 px wide bitmap on a
            // 1080 px wide screen maps a tap at x = 540 to px = 360.
            val px = bitmap.value.width*(xTouch/screenWidth.toDouble())
            val py = yTouch/screenWidth.toDouble()*bitmap.value.height


            // The region names handled below are ms1, ps1, cs1, ms2, ps2, cs2 and roll.
            val touchedReg = getMains2020TouchedRegion(px, py, this.mainData[0],meanWidthOverall, meanHight)
            System.out.println("================================== touched reg: $touchedReg")

            // Group the touched region by its section number
            val section = when {
                // Digits are tested before roll, so any region name holding a digit goes to that
                // digit's section.
                touchedReg.contains("1") -> "1"
                touchedReg.contains("2") -> "2"
                touchedReg.contains("3") -> "3"
                touchedReg.contains("roll") -> "roll"
                else -> "0"
            }

            when (section){
                "1" -> {
                    // ms1 and ps1 lie between the first and third columns, and cs1 between the
                    // third and last; the section names and answer offsets match the analyzer.
                    val leftContours: List<MatOfPoint> = when (touchedReg) {
                        "ps1" -> firstVerticalContours.subList(0,6)
                        "ms1" -> firstVerticalContours.subList(0,6)
                        "cs1" -> thirdVerticalContours.subList(0,6)
                        else -> emptyList()
                    }
                    val rightContours: List<MatOfPoint> = when (touchedReg) {
                        "ps1" -> thirdVerticalContours.subList(0,6)
                        "ms1" -> thirdVerticalContours.subList(0,6)
                        "cs1" -> lastVerticalContours.subList(0,6)
                        else -> emptyList()
                    }
                    val sectionName = when (touchedReg) {
                        "ps1" -> "P-I"
                        "ms1" -> "M-I"
                        "cs1" -> "C-I"
                        else -> ""
                    }
                    val startIndex = when (touchedReg) {
                        "ps1" -> 26
                        "ms1" -> 1
                        "cs1" -> 51
                        else -> 0
                    }
                    var section1Points = getMains2020SectionsOnePoints(leftContours, rightContours, meanWidthOverall, meanHight, sectionName)

                    for(i in 0..19){
                        for(j in 0..3){
                            // A centre within 0.3 mean gaps of the tap is hit; a 40 px gap gives a
                            // 12 px radius. Tapping the stored option blanks it, and tapping any
                            // other option replaces the whole entry.
                            if(distance(section1Points[i][j],Point(px,py)) < meanHight *0.3){
                                if(this.answers[i+startIndex].size>0 && this.answers[i+startIndex][0]==j.toString()){
                                    // The entry keeps a single empty string rather than becoming
                                    // an empty list.
                                    this.answers[i+startIndex][0] = ""
                                    this.omrBubbles[i+startIndex][0]= Point(0.0,0.0)
                                }
                                else{
                                    this.answers[i+startIndex].clear()
                                    this.answers[i+startIndex].add(j.toString())
                                    this.omrBubbles[i+startIndex][0] = section1Points[i][j]
                                }
                            }
                        }
                    }
                }
                "2" -> {
                    // ms2 lies between first-column markers 6..23 and the second column, ps2
                    // between the second and fourth columns, and cs2 between the fourth column and
                    // last-column markers 6..23, as in the analyzer.
                    val leftContours: List<MatOfPoint> = when (touchedReg) {
                        "ps2" -> secondVerticalContours
                        "ms2" -> firstVerticalContours.subList(6,24)
                        "cs2" -> fourthVerticalContours
                        else -> emptyList()
                    }
                    val rightContours: List<MatOfPoint> = when (touchedReg) {
                        "ps2" -> fourthVerticalContours
                        "ms2" -> secondVerticalContours
                        "cs2" -> lastVerticalContours.subList(6,24)
                        else -> emptyList()
                    }
                    val startIndex = when (touchedReg) {
                        "ps2" -> 46
                        "ms2" -> 21
                        "cs2" -> 71
                        else -> 0
                    }
                    var section2PointsLeft = getMains2020SectionTwoPoints(leftContours,rightContours, meanWidthOverall)
                    val leftDotPoints = getDotPointsMains2020(leftContours,rightContours, meanWidthOverall)
                    for(i in 0..4){
                        // storedAnswer is read once per question and is the seven-character string
                        // from the analyzer. Each hit writes storedAnswer back with one character
                        // changed, and j1 maps digit rows 4 and 5 to characters 5 and 6.
                        val storedAnswer = this.answers[i+startIndex][0]
                        for (j in 0..5){
                            val j1 = if(j>3){ j+1 } else{ j }
                            // The dot at character 4 toggles between . and X when the tap is
                            // within 0.2 mean gaps of its centre.
                            if (j==4){
                                if(distance(leftDotPoints[i],Point(px,py)) < meanHight *0.2){
                                    if (storedAnswer[4] =='.'){
                                        this.answers[i+startIndex][0] = replaceCharAtIndex(storedAnswer,4,'X')
                                        this.omrBubbles[i+startIndex][4] = Point(0.0,0.0)
                                    }else{
                                        this.answers[i+startIndex][0] = replaceCharAtIndex(storedAnswer,4,'.')
                                        this.omrBubbles[i+startIndex][4] = leftDotPoints[i]
                                    }
                                    System.out.println("After ${this.answers[i+startIndex][0]}")
                                }
                            }
                            for (k in 0..9){

                                if(distance(section2PointsLeft[i][j][k],Point(px,py)) < meanHight *0.2){
                                    // Tapping the digit already stored marks that row X; tapping
                                    // any other digit writes that digit in.
                                    if (storedAnswer[j1] == k.toString().toCharArray()[0]){
                                        this.answers[i+startIndex][0] = replaceCharAtIndex(storedAnswer,j1,'X')
                                        this.omrBubbles[i+startIndex][j1] = Point(0.0,0.0)

                                    }else{
                                        this.answers[i+startIndex][0] = replaceCharAtIndex(storedAnswer,j1,k.toString().toCharArray()[0])
                                        this.omrBubbles[i+startIndex][j1] = section2PointsLeft[i][j][k]

                                    }
                                    System.out.println("After ${this.answers[i+startIndex][0]}")
                                }
                            }

                        }

                    }
                }
                "roll" ->{
                    // A roll digit within 0.3 mean gaps of the tap replaces that position, and
                    // tapping the digit already stored sets the position to X, the same mark the
                    // analyzer gives an unread position.
                    var points = getMains2020RollNumberPoints(thirdVerticalContours, lastVerticalContours.subList(0,6), meanWidthOverall, meanHight)
                    for(i in 0..6){
                        for(j in 0..9){
                            if(distance(points[i][j],Point(px,py)) < meanHight *0.3 && this.answers[0].size>0)
                            {
                                if(this.answers[0].size>0 && this.answers[0][i] == j.toString()){
                                    this.answers[0][i] = "X"
                                    this.omrRollNumberBubbles[i]= Point(0.0,0.0)
                                }else{
                                    this.answers[0][i] = j.toString()
                                    this.omrRollNumberBubbles[i]= points[i][j]
                                }
                            }
                        }
                    }
                }

                else -> {

                }
            }
            // Called whenever the marker check passes, even if the tap hit no bubble.
            onAnswerSelected(this.answers)
        }

    }

    /**
     * Carries results from this activity to its web view through sendDataToWebView, and lets the
     * page start a new scan through startOMRScan. activity must be a CameraActivityJeeMains2020,
     * because startOMRScan casts it.
     */
    class WebAppInterface(private val activity: Context, private val webView: WebView) {
        fun sendDataToWebView(result: String) {
            // The result is placed inside a double-quoted JavaScript string, with a space on each
            // side, and passed to the page's updateFromNative; no return value is awaited.
            webView.evaluateJavascript("javascript: updateFromNative(\" $result \")",null)
        }

        /**
         * Called from the page's JavaScript, which WebView runs on a background thread rather than
         * the UI thread.
         */
        @JavascriptInterface
        fun startOMRScan(omrDetails: String) {
            var activity = (this.activity as CameraActivityJeeMains2020)
            // No new frame is read from here on; the lists are reset once the frame being read is
            // done, on the UI thread, where taps and the sheet's result read them.
            activity.freezeCamera.value = true
            activity.threadExecutor.execute { ThreadUtils.runOnUiThread {
                // The lists are rebuilt in the same shapes onCreate gives them, because the
                // analyzer and taps index them directly by these offsets.
                activity.flag.value = 0
                activity.answers.clear()
                activity.omrBubbles.clear()
                activity.omrRollNumberBubbles.clear()
                activity.omrBubbles.add(arrayListOf(Point(0.0, 0.0)))
                for (i in 0..75){
                    activity.answers.add(arrayListOf())
                    if(i in 0..19 || i in 25..44 || i in 50..69){
                        activity.omrBubbles.add(arrayListOf(Point(0.0, 0.0)))

                    }
                    if (i in 20..24 || i in 45..49 || i in 70..74){
                        activity.omrBubbles.add(arrayListOf(Point(0.0, 0.0),Point(0.0, 0.0),Point(0.0, 0.0),Point(0.0, 0.0),Point(0.0, 0.0),Point(0.0, 0.0),Point(0.0, 0.0)))
                    }

                }
                for (i in 0..6){
                    activity.answers[0].add("")
                    activity.omrRollNumberBubbles.add(Point(0.0,0.0))
                }
                // Clearing mainData turns taps off until the next sheet is read, and the preview's
                // zoom, rotation and pan return to identity.
                activity.mainData.clear()
                activity.scale.value = 1f
                activity.rotation.value = 0f
                activity.offset.value = Offset.Zero
                // Unfreezing last means the analyzer only ever sees fully rebuilt lists.
                activity.freezeCamera.value = false
            } }
        }

    }

}
