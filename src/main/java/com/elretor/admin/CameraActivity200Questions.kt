/*
 * Reads a printed answer sheet through the back camera: a seven-column roll number and 200
 * questions of four options each, with marks the user can correct by tapping. ImageAnalyser works
 * on one background thread. It crops each frame to a square, makes a binary image, finds the
 * corner and edge markers and turns them into four columns of 20 row points. It then places every
 * bubble at fixed fractions between two neighbouring columns. The answers and bubble lists are
 * shared by reference between the activity, the analyser and markSelectedOption, and are indexed
 * by position. After a successful read, freezeCamera halts analysis until the page calls
 * startOMRScan, which rebuilds the lists in place and unfreezes.
 */
package com.elretor.admin

import android.Manifest
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.YuvImage
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.DisplayMetrics
import android.util.Log
import android.util.MutableBoolean
import android.util.Size
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.FloatingActionButton
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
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
import org.opencv.android.OpenCVLoader
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.CvException
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfInt
import org.opencv.core.MatOfPoint
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Rect
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc
import pub.devrel.easypermissions.EasyPermissions

class CameraActivity200Questions : AppCompatActivity() {

    /**
     * Request code passed with the camera permission request in onCreate.
     */
    private val CAMERA_REQUEST_CODE = 100

    /**
     * Last frame given to AnswersCallback, with the green column dots but without answer circles;
     * tap redraws clone it.
     */
    var srcWithOutBubbles: Mat? = null


    /**
     * Row points of the four marker columns, from left to right. After a good frame each holds 20
     * points, ordered from top to bottom. The analyser clears and refills them for every frame
     * where the top and bottom marker rows are found, and markSelectedOption reads the latest
     * values.
     */
    private val firstVerticalPoints: MutableList<OMRPoint> = mutableListOf()
    private val secondVerticalPoints: MutableList<OMRPoint> = mutableListOf()
    private val thirdVerticalPoints: MutableList<OMRPoint> = mutableListOf()
    private val fourthVerticalPoints: MutableList<OMRPoint> = mutableListOf()

    /**
     * Image on screen. Each unfrozen frame is posted here, and it is replaced by marked copies
     * after a read or a tap. It is a blank 200 × 200 bitmap until the first frame arrives.
     */
    val cameraBitmap: MutableState<Bitmap> =
        mutableStateOf(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888))


    /**
     * answers[0] holds the roll digits. answers[1..200] each hold at most one option 0..3 and are
     * empty when unanswered. omrBubbles[q - 1] is the drawn point for question q, and (0, 0) means
     * nothing is drawn. These three lists are only cleared and refilled, never reassigned, because
     * ImageAnalyser keeps references to them.
     */
    var answers = mutableListOf<ArrayList<Int>>()
    var omrRollNumberBubbles = mutableListOf<OMRPoint>()
    var omrBubbles = mutableListOf<OMRPoint>()

    /**
     * Shared stop flag. While it is true, frames are closed unread and preview posts are dropped.
     * The analyser sets it after a read, and startOMRScan holds it during its reset.
     */
    private var freezeCamera = MutableBoolean(false)
    // The analyser's one thread; startOMRScan's reset queues behind the frame being read
    private val analyserExecutor = Executors.newFixedThreadPool(1)

    /**
     * Handed to the analyser, which logs one omr_detected event per sheet read.
     */
    private var firebaseAnalytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(this)


    /**
     * Set in onCreate; AnswersCallback gives a 200 ms buzz through it, and a null value skips the
     * buzz.
     */
    var vibrator: Vibrator? = null


    /**
     *Compose specific variables
     */
    var scale = mutableStateOf(1f)
    /**
     * Together with scale, these hold the view transform of the displayed image; startOMRScan sets
     * them back to 1, 0 and Offset.Zero.
     */
    var rotation = mutableStateOf(0f)
    var offset = mutableStateOf(Offset.Zero)


    /**
     * Allocates an ARGB bitmap of the Mat's width and height and copies the pixels into it;
     * AnswersCallback uses it to show the marked frame.
     */
    fun convertSrcMatToBitMap(input: Mat): Bitmap {
        var bitmap: Bitmap? = null

        bitmap = Bitmap.createBitmap(input.cols(), input.rows(), Bitmap.Config.ARGB_8888)
        Utils.matToBitmap(input, bitmap)
        return bitmap
    }


    /**
     * Loads OpenCV and asks for camera permission. It builds the page address from the queryparams
     * extra, sets up the Compose content and binds the camera once the provider future completes.
     * It also creates the placeholder slots that analysis and taps index into.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // OpenCV's native library has to be loaded before any Mat is created, in analysis or in a
        // tap.
        OpenCVLoader.initDebug()
        EasyPermissions.requestPermissions(
            this,
            "Need camera permission to scan OMR",
            CAMERA_REQUEST_CODE,
            Manifest.permission.CAMERA
        )

        vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator

        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        // The extra is a JSON object whose fields match OMRDetails, and Gson fills them by name.
        val omrDetailsJson = intent.getStringExtra("queryparams")
        val omrDetails = Gson().fromJson(omrDetailsJson, OMRDetails::class.java)
        // An empty or missing hostName falls back to the default host. The other fields are placed
        // in the query string exactly as received.
        val hostName =
            "https://" + (if (omrDetails.hostName.isNullOrEmpty()) "omr-admin.example" else omrDetails.hostName) + "/OMRScannerApp?testName=${omrDetails.testName}&branch=${omrDetails.branch}&course_type=${omrDetails.course_type}&paper=${omrDetails.paper}"
        // Starts empty and is shared with the Compose content and AnswersCallback; readers use ?.,
        // so an unset interface only means nothing is sent.
        val webInterface = Ref.ObjectRef<WebAppInterface>()

        setContentView(R.layout.activity_camera)
        findViewById<ComposeView>(R.id.compose_view).setContent {
            // The content object is invoked as a function to emit its UI inside the ComposeView.
            CameraContent200Questions(hostName, this, webInterface)()
        }


        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)

        // The listener runs on the main executor. An ExecutionException or InterruptedException
        // from get() is printed, and the camera then stays unbound.
        cameraProviderFuture.addListener({
            try {
                val cameraProvider = cameraProviderFuture.get()
                bindImageAnalysis(
                    cameraProvider,
                    answers,
                    omrBubbles,
                    omrRollNumberBubbles,
                    cameraBitmap,
                    freezeCamera,
                    AnswersCallback(this, webInterface)
                )
            } catch (e: ExecutionException) {
                e.printStackTrace()
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }, ContextCompat.getMainExecutor(this))

        // Creates 201 answer rows and 201 bubble points: row 0 for the roll number and rows 1..200
        // for questions. Roll columns 0..6 are then preset to digit 0 with (0, 0) points. Every
        // later write uses these positions directly, so the slots must exist before any frame or
        // tap reaches them.
        for (i in 0..200) {
            answers.add(arrayListOf())
            omrBubbles.add(OMRPoint(0, 0))
        }
        for (i in 0..6) {
            answers[0].add(0)
            omrRollNumberBubbles.add(OMRPoint(0, 0))
        }

    }

    /**
     * Shape of the queryparams JSON; hostName is nullable because the page may leave it out.
     */
    data class OMRDetails(
        val testName: String,
        val branch: String,
        val level: String,
        val course_type: String,
        val paper: String,
        val hostName: String?
    )

    /**
     * Toggles the bubble under a tap. The tap is mapped into bitmap pixels, and the band between
     * two marker columns containing it is chosen. Every bubble centre of that band is then rebuilt
     * with the analyser's fractions, and the one within reach is toggled. Tapping the stored
     * option clears it, and any other hit stores the new option and its point. The method does
     * nothing until the last frame left 20 points in every column; after that it calls
     * onAnswerSelected on every tap, hit or not.
     */
    fun markSelectedOption(
        bitmap: MutableState<Bitmap>,
        xTouch: Float,
        yTouch: Float,
        screenWidth: Float,
        onAnswerSelected: (omr: MutableList<ArrayList<Int>>) -> Unit
    ) {
        val src = Mat(
            bitmap.value.getWidth(),
            bitmap.value.getHeight(),
            CvType.CV_8UC1
        )
        Utils.bitmapToMat(bitmap.value, src)

        /**
         * Both axes are scaled by bitmap width over screenWidth, which expects a square bitmap
         * spanning the screen width. For example, a tap at (540, 300) on a 1080 px wide screen
         * maps to (360, 200) in a 720 px bitmap.
         */
        val xTouchInBitmap = (xTouch / screenWidth).toDouble() * bitmap.value.width
        val yTouchInBitmap = (yTouch / screenWidth).toDouble() * bitmap.value.width
        var mOrgX: Double
        var mOrgY: Double
        /**
         * rollDigit counts half-rows 0..9 of the roll block, and questionNo counts questions
         * within the chosen band, in the same order the analyser uses.
         */
        var rollDigit = -1
        var questionNo = 0

        if(firstVerticalPoints.size==20 && secondVerticalPoints.size==20 && thirdVerticalPoints.size==20 && fourthVerticalPoints.size==20) {
            // A band is chosen by the x of each column's top point. Between columns one and two
            // lie the roll block and questions 1–52, between two and three questions 53–126, and
            // between three and four questions 127–200. Taps outside these bands change nothing.
            if (firstVerticalPoints[0].x < xTouchInBitmap && secondVerticalPoints[0].x > xTouchInBitmap) {
                // Rows 0..4 hold the roll digits, and rows 5..18 hold questions. Row 19 only marks
                // the lower edge of row 18.
                firstVerticalPoints.forEachIndexed { index, mPoint ->
                    if (index <= 4) {
                        // Each row splits into two half-rows. With i = 0 the start is the row
                        // point itself, and with i = 1 it is the midpoint between this row point
                        // and the next one down.
                        for (i in 0..1) {
                            rollDigit++
                            mOrgX = mPoint.x + (firstVerticalPoints[index + 1].x - firstVerticalPoints[index].x)*0.5 * i
                            mOrgY = mPoint.y + (firstVerticalPoints[index + 1].y - firstVerticalPoints[index].y)*0.5 * i
                            // The matching half-row point on the next column to the right; every
                            // bubble of the half-row lies on the segment from the start point to
                            // it.
                            val detectorX =
                                (secondVerticalPoints[index].x + (secondVerticalPoints[index + 1].x - secondVerticalPoints[index].x)*0.5 * i)
                            val detectorY =
                                (secondVerticalPoints[index].y + (secondVerticalPoints[index + 1].y - secondVerticalPoints[index].y)*0.5 * i)

                            // The seven roll columns sit at (42t + 95)/600 along that segment. On
                            // a 600 px segment starting at x = 100, t = 0 lands at 195, t = 1 at
                            // 237 and t = 6 at 447.
                            for (t in 0..6) {
                                val mX: Double = mOrgX + (detectorX - mOrgX) * (((t * 42) + 95) / 600.0)
                                val mY: Double = mOrgY + ((((t * 42) + 95) / 600.0) * (detectorY - mOrgY))
                                // distanceBetweenPoints returns a squared distance, so < 5.0
                                // accepts a tap within about 2.2 bitmap pixels of the bubble
                                // centre.
                                if (distanceBetweenPoints(
                                        xTouchInBitmap,
                                        mX,
                                        yTouchInBitmap,
                                        mY
                                    ) < 5.0
                                ) {
                                    // Tapping the digit already stored in this column resets it to
                                    // 0 and hides its point; otherwise the column takes this
                                    // half-row's digit and point.
                                    if (answers[0][t] != null && answers[0][t] == rollDigit) {
                                        answers[0][t] = (0)
                                        omrRollNumberBubbles[t] = (OMRPoint(0, 0))
                                    } else {
                                        answers[0][t] = (rollDigit)
                                        omrRollNumberBubbles[t] = (OMRPoint(mX.toInt(), mY.toInt()))
                                    }


                                }
                            }
                        }
                    } else {
                        for (i in 0..1) {
                            // The upper half of row 5 and the lower half of row 18 hold no
                            // question. That leaves 14 × 2 − 2 = 26 questions, so questionNo runs
                            // 1..26 in this band.
                            if ((i == 0 && index == 5) || (i == 1 && index == 18)) {

                            } else {
                                if (index < firstVerticalPoints.size - 1) {
                                    questionNo++
                                    mOrgX =
                                        mPoint.x + (firstVerticalPoints[index + 1].x - firstVerticalPoints[index].x) * 0.5 * i
                                    mOrgY =
                                        mPoint.y + (firstVerticalPoints[index + 1].y - firstVerticalPoints[index].y) * 0.5 * i
                                    val detectorX =
                                        (secondVerticalPoints[index].x + (secondVerticalPoints[index + 1].x - secondVerticalPoints[index].x)*0.5 * i)
                                    val detectorY =
                                        (secondVerticalPoints[index].y + (secondVerticalPoints[index + 1].y - secondVerticalPoints[index].y)*0.5 *i)
                                    // Left options 0..3 sit at 130/600, 175/600, 220/600 and
                                    // 265/600 of the way from the first column to the second.
                                    for (t in 0..3) {
                                        val mX =
                                            mOrgX + (detectorX - mOrgX) * (((t * 45) + 130) / 600.0)
                                        val mY =
                                            mOrgY + ((((t * 45) + 130) / 600.0) * (detectorY - mOrgY))
                                        if (distanceBetweenPoints(
                                                xTouchInBitmap,
                                                mX,
                                                yTouchInBitmap,
                                                mY
                                            ) < 5.0
                                        ) {
                                            // If the tapped option is stored, the row and its
                                            // point are cleared; an empty row takes the option; a
                                            // different stored option is overwritten. omrBubbles
                                            // sits one slot below answers, because slot 0 belongs
                                            // to question 1.
                                            if (answers[questionNo].size > 0 && answers[questionNo][0] != null && answers[questionNo][0] == t) {
                                                answers[questionNo].clear()
                                                omrBubbles[questionNo - 1] =
                                                    (OMRPoint(0, 0))
                                            } else if (answers[questionNo].size == 0) {
                                                answers[questionNo].add(t)
                                                omrBubbles[questionNo - 1] =
                                                    (OMRPoint(mX.toInt(), mY.toInt()))
                                            } else {
                                                answers[questionNo][0] = (t)
                                                omrBubbles[questionNo - 1] =
                                                    (OMRPoint(mX.toInt(), mY.toInt()))
                                            }


                                        }
                                    }

                                    // Right options are measured back from the second column at
                                    // (45t + 83)/600 and stored as 3 − t, so the one nearest that
                                    // column is option 3. They fill answers[27..52] and
                                    // omrBubbles[26..51].
                                    for (t in 0..3) {
                                        val mX =
                                            detectorX - (detectorX - mOrgX) * (((t * 45) + 83) / 600.0)
                                        val mY = detectorY - ((((t * 45) + 83) / 600.0) * (detectorY - mOrgY))
                                        if (distanceBetweenPoints(
                                                xTouchInBitmap,
                                                mX,
                                                yTouchInBitmap,
                                                mY
                                            ) < 5.0
                                        ) {
                                            if (answers[26+questionNo].size > 0 && answers[26+questionNo][0] != null && answers[26+questionNo][0] == 3 - t) {
                                                answers[26+questionNo].clear()
                                                omrBubbles[25 + questionNo] =
                                                    (OMRPoint(0, 0))
                                            } else if (answers[26+questionNo].size == 0) {
                                                answers[26+questionNo].add(3 - t)
                                                omrBubbles[25 + questionNo] =
                                                    (OMRPoint(mX.toInt(), mY.toInt()))
                                            } else {
                                                answers[26+questionNo][0] = (3 - t)
                                                omrBubbles[25 + questionNo] =
                                                    (OMRPoint(mX.toInt(), mY.toInt()))
                                            }


                                        }
                                    }


                                }
                            }
                        }
                    }
                }
            } else if (secondVerticalPoints[0].x < xTouchInBitmap && thirdVerticalPoints[0].x > xTouchInBitmap) {
                // Here every row 0..18 holds questions, and only the lower half of row 18 is
                // skipped. That gives 19 × 2 − 1 = 37 questions per side: answers[53..89] on the
                // left and answers[90..126] on the right.
                secondVerticalPoints.forEachIndexed { index, mPoint ->
                    for (i in 0..1) {
                        if ((i == 1 && index == 18) || index >= secondVerticalPoints.size - 1) {

                        } else {
                            questionNo++
                            mOrgX =
                                mPoint.x + (secondVerticalPoints[index + 1].x - secondVerticalPoints[index].x)*0.5 * i
                            mOrgY =
                                mPoint.y + (secondVerticalPoints[index + 1].y - secondVerticalPoints[index].y)*0.5 * i
                            val detectorX =
                                (thirdVerticalPoints[index].x + (thirdVerticalPoints[index + 1].x - thirdVerticalPoints[index].x)*0.5 * i)
                            val detectorY =
                                (thirdVerticalPoints[index].y + (thirdVerticalPoints[index + 1].y - thirdVerticalPoints[index].y)*0.5 * i)

                            // Left options of the second band sit at (45t + 95)/600 from the
                            // second column: 95/600, 140/600, 185/600 and 230/600.
                            for (t in 0..3) {
                                val mX = mOrgX + (detectorX - mOrgX) * (((t * 45) + 95) / 600.0)
                                val mY = mOrgY + ((((t * 45) + 95) / 600.0) * (detectorY - mOrgY))
                                if (distanceBetweenPoints(
                                        xTouchInBitmap,
                                        mX,
                                        yTouchInBitmap,
                                        mY
                                    ) < 5.0
                                ) {
                                    // Same toggle rule as in the first band, with answers[52 + q]
                                    // paired with omrBubbles[51 + q].
                                    if (answers[52+questionNo].size > 0 && answers[52+questionNo][0] != null && answers[52+questionNo][0] == t) {
                                        answers[52+questionNo].clear()
                                        omrBubbles[51 + questionNo] =
                                            (OMRPoint(0, 0))
                                    } else if (answers[52+questionNo].size == 0) {
                                        answers[52+questionNo].add(t)
                                        omrBubbles[51 + questionNo] =
                                            (OMRPoint(mX.toInt(), mY.toInt()))
                                    } else {
                                        answers[52+questionNo][0] = t
                                        omrBubbles[51 + questionNo] =
                                            (OMRPoint(mX.toInt(), mY.toInt()))
                                    }


                                }
                            }

                            // Right options of the second band sit at (45t + 90)/600 back from the
                            // third column and are stored as 3 − t in answers[90..126].
                            for (t in 0..3) {
                                val mX =
                                    detectorX - (detectorX - mOrgX) * (((t * 45) + 90) / 600.0)
                                val mY = detectorY - ((((t * 45) + 90) / 600.0) * (detectorY - mOrgY))
                                if (distanceBetweenPoints(
                                        xTouchInBitmap,
                                        mX,
                                        yTouchInBitmap,
                                        mY
                                    ) < 5.0
                                ) {
                                    if (answers[89+questionNo].size > 0 && answers[89+questionNo][0] != null && answers[89+questionNo][0] == 3 - t) {
                                        answers[89+questionNo].clear()
                                        omrBubbles[88 + questionNo] =
                                            (OMRPoint(0, 0))
                                    } else if (answers[89+questionNo].size == 0) {
                                        answers[89+questionNo].add(3 - t)
                                        omrBubbles[88 + questionNo] =
                                            (OMRPoint(mX.toInt(), mY.toInt()))
                                    } else {
                                        answers[89+questionNo][0] = (3 - t)
                                        omrBubbles[88 + questionNo] =
                                            (OMRPoint(mX.toInt(), mY.toInt()))
                                    }


                                }
                            }

                        }
                    }
                }
            } else if (thirdVerticalPoints[0].x < xTouchInBitmap && fourthVerticalPoints[0].x > xTouchInBitmap) {
                // Third band: the third column is the start and the fourth the end. It yields
                // answers[127..163] on the left and answers[164..200] on the right, the last slots
                // of the 201-entry list.
                thirdVerticalPoints.forEachIndexed { index, mPoint ->
                    for (i in 0..1) {
                        if ((i == 1 && index == 18) || index >= thirdVerticalPoints.size - 1) {

                        } else {
                            questionNo++
                            mOrgX =
                                mPoint.x + (thirdVerticalPoints[index + 1].x - thirdVerticalPoints[index].x)*0.5 * i
                            mOrgY =
                                mPoint.y + (thirdVerticalPoints[index + 1].y - thirdVerticalPoints[index].y)*0.5 * i
                            val detectorX =
                                (fourthVerticalPoints[index].x + (fourthVerticalPoints[index + 1].x - fourthVerticalPoints[index].x)*0.5 * i)
                            val detectorY =
                                (fourthVerticalPoints[index].y + (fourthVerticalPoints[index + 1].y - fourthVerticalPoints[index].y)*0.5 * i)

                            // Left options of the third band sit at (45t + 98)/600 from the third
                            // column.
                            for (t in 0..3) {
                                val mX = mOrgX + (detectorX - mOrgX) * (((t * 45) + 98) / 600.0)
                                val mY = mOrgY + ((((t * 45) + 98) / 600.0) * (detectorY - mOrgY))
                                if (distanceBetweenPoints(
                                        xTouchInBitmap,
                                        mX,
                                        yTouchInBitmap,
                                        mY
                                    ) < 5.0
                                ) {
                                    if (answers[126+questionNo].size > 0 && answers[126+questionNo][0] != null && answers[126+questionNo][0] == t) {
                                        answers[126+questionNo].clear()
                                        omrBubbles[125 + questionNo] =
                                            (OMRPoint(0, 0))
                                    } else if (answers[126+questionNo].size == 0) {
                                        answers[126+questionNo].add(t)
                                        omrBubbles[125 + questionNo] =
                                            (OMRPoint(mX.toInt(), mY.toInt()))
                                    } else {
                                        answers[126+questionNo][0] = (t)
                                        omrBubbles[125 + questionNo] =
                                            (OMRPoint(mX.toInt(), mY.toInt()))
                                    }


                                }
                            }

                            // Right options of the third band sit at (45t + 90)/600 back from the
                            // fourth column and are stored as 3 − t.
                            for (t in 0..3) {
                                val mX =
                                    detectorX - (detectorX - mOrgX) * (((t * 45) + 90) / 600.0)
                                val mY = detectorY - ((((t * 45) + 90) / 600.0) * (detectorY - mOrgY))
                                if (distanceBetweenPoints(
                                        xTouchInBitmap,
                                        mX,
                                        yTouchInBitmap,
                                        mY
                                    ) < 5.0
                                ) {
                                    if (answers[163+questionNo].size > 0 && answers[163+questionNo][0] != null && answers[163+questionNo][0] == 3 - t) {
                                        answers[163+questionNo].clear()
                                        omrBubbles[162 + questionNo] =
                                            (OMRPoint(0, 0))
                                    } else if (answers[163+questionNo].size == 0) {
                                        answers[163+questionNo].add(3 - t)
                                        omrBubbles[162 + questionNo] =
                                            (OMRPoint(mX.toInt(), mY.toInt()))
                                    } else {
                                        answers[163+questionNo][0] = (3 - t)
                                        omrBubbles[162 + questionNo] =
                                            (OMRPoint(mX.toInt(), mY.toInt()))
                                    }


                                }
                            }

                        }
                    }
                }
            }

            // Runs after every tap once the columns are known, even when no bubble was within
            // reach, so the caller can redraw from the current lists.
            onAnswerSelected(answers)
        }




    }

    /**
     * Binds a preview and an analysis use case for the back camera to this activity's lifecycle.
     * Frames go to one ImageAnalyser on the single analyser thread. The analyser receives the same
     * list and flag objects the activity holds, so what it writes is what taps and startOMRScan
     * see.
     */
    private fun bindImageAnalysis(
        cameraProvider: ProcessCameraProvider,
        answers: MutableList<ArrayList<Int>>,
        omrBubbles: MutableList<OMRPoint>,
        rollNumberBubbles: MutableList<OMRPoint>,
        cameraBitmap: MutableState<Bitmap>,
        freezeCamera: MutableBoolean,
        onAnswersDetected: (MutableList<ArrayList<Int>>, MutableList<OMRPoint>, MutableList<OMRPoint>, Mat) -> Unit
    ) {
        // KEEP_ONLY_LATEST drops frames that arrive while one is still being read. The 720 × 960
        // target is a request, and CameraX may choose a nearby size.
        val imageAnalysis: ImageAnalysis =
            ImageAnalysis.Builder().setTargetResolution(
                Size(
                    720,
                    960
                )
            ).setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build()

        imageAnalysis.setAnalyzer(
            analyserExecutor,
            ImageAnalyser(
                answers,
                omrBubbles,
                rollNumberBubbles,
                cameraBitmap,
                firstVerticalPoints,
                secondVerticalPoints,
                thirdVerticalPoints,
                fourthVerticalPoints,
                freezeCamera,
                firebaseAnalytics,
                onAnswersDetected
            )
        )

        val preview: Preview = Preview.Builder()
            .build()

        val cameraSelector: CameraSelector = CameraSelector.Builder()
            .requireLensFacing(CameraSelector.LENS_FACING_BACK)
            .build()

        // Both use cases bind together; they stop and start with the activity's lifecycle.
        cameraProvider.bindToLifecycle(
            this, cameraSelector, imageAnalysis, preview
        )
    }

    // Squared distance, compared against a squared radius
    private fun distanceBetweenPoints(x1: Double, x2: Double, y1: Double, y2: Double): Double {
        return (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2)
    }

    /**
     * Integer pixel position in the square, rotated analysis frame; (0, 0) marks an empty slot in
     * the bubble lists.
     */
    data class OMRPoint(
        val x: Int,
        val y: Int
    )

    /**
     * Segment from (x1, y1) on row 0 to (x2, y2) on row 19; getPoints uses it for an option's line
     * down a band.
     */
    data class LinePoints(
        val x1: Double,
        val y1: Double,
        val x2: Double,
        val y2: Double
    )

    /**
     * Bridge between the page and this activity. Results go to the page's updateFromNative
     * function, and the page starts a fresh scan through startOMRScan.
     */
    class WebAppInterface(private val activity: Context, private val webView: WebView) {

        /**
         * Sends data from native to the web view
         */
        fun sendDataToWebView(result: String) {
            // The result is placed inside a double-quoted JavaScript string, with one space before
            // and one after. It must therefore contain no double quote; the integer lists from
            // AnswersCallback contain none.
            webView.evaluateJavascript("javascript: updateFromNative(\" $result \")", null)
        }

        /**
         * WebView calls JavascriptInterface methods on its own background thread, not the UI
         * thread, which is why the reset below is handed to other threads.
         */
        @JavascriptInterface
        fun startOMRScan(omrDetails: String) {
            val cameraActivity = activity as CameraActivity200Questions
            // No new frame is read from here on; the lists are reset once the frame being read is
            // done, on the UI thread, where taps and the sheet's result read them.
            cameraActivity.freezeCamera.value = true
            cameraActivity.analyserExecutor.execute { ThreadUtils.runOnUiThread {
                cameraActivity.answers.clear()
                cameraActivity.omrBubbles.clear()
                cameraActivity.omrRollNumberBubbles.clear()
                // Refills the same 201 and 7 slots as onCreate, in place, because ImageAnalyser
                // holds these very list objects.
                for (i in 0..200) {
                    cameraActivity.answers.add(arrayListOf())
                    cameraActivity.omrBubbles.add(OMRPoint(0, 0))
                }
                for (i in 0..6) {
                    cameraActivity.answers[0].add(0)
                    cameraActivity.omrRollNumberBubbles.add(OMRPoint(0, 0))
                }
                cameraActivity.scale.value = 1f
                cameraActivity.rotation.value = 0f
                cameraActivity.offset.value = Offset.Zero
                // Unfreezing comes last, so no frame is read while the slots are half rebuilt.
                cameraActivity.freezeCamera.value = false
            } }
        }
    }

    /**
     * Reads one frame at a time. It finds the sheet's markers and fills the four column lists. If
     * every column has 20 points, it writes roll number and answers into the shared lists, freezes
     * the camera and hands everything to onAnswersDetected on the UI thread. Frames without a full
     * marker set only update the preview.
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
        val onAnswersDetected: (MutableList<ArrayList<Int>>, MutableList<OMRPoint>, MutableList<OMRPoint>, Mat) -> Unit,

        ) :
        ImageAnalysis.Analyzer {
        /**
         * Returns the centre of every contour under 800 px² in the top-left width × width square
         * of the binary image. Top-left offsets are zero, so the points are already in frame
         * coordinates. An empty list means no marker candidate was found.
         */
        fun findTopLeftPoints(gray: Mat, width: Int): MutableList<OMRPoint> {
            val cornerRegionTopLeftPoints = gray.submat(Rect(0, 0, width, width))

            val contours1 = mutableListOf<MatOfPoint>()

            // RETR_TREE also returns contours nested inside others, so a hollow marker can yield
            // both its outer and inner outline.
            Imgproc.findContours(
                cornerRegionTopLeftPoints,
                contours1,
                Mat(),
                Imgproc.RETR_TREE,
                Imgproc.CHAIN_APPROX_SIMPLE
            )

            val cntWithArea = mutableMapOf<Int, MatOfPoint>()
            for (c in contours1.indices) {
                val areaDouble = Imgproc.contourArea(contours1[c])
                // Only small blobs pass. The same 800 px² bound is used by the other marker
                // finders and by filterContoursWithinBorders.
                if (areaDouble < 800) {
                    cntWithArea[c] = contours1[c]
                }
            }

            val cornerPoints: MutableList<OMRPoint> = mutableListOf()
            for (i in cntWithArea.values) {
                var sumX = 0.0
                var sumY = 0.0
                // The centre is the mean of the stored vertices, not the area centroid.
                // CHAIN_APPROX_SIMPLE keeps only segment end points, so a square blob averages its
                // four corners.
                i.toList().forEach {
                    sumX += it.x
                    sumY += it.y
                }
                cornerPoints.add(
                    OMRPoint(
                        (sumX / i.toList().size).toInt(),
                        (sumY / i.toList().size).toInt()
                    )
                )
            }
            return cornerPoints

        }

        /**
         * Same search in the top-right square. Centres are shifted right by imageWidth − width to
         * reach frame coordinates, e.g. 720 − 180 = 540.
         */
        fun findTopRightPoints(gray: Mat, imageWidth: Int, width: Int): MutableList<OMRPoint> {
            val cornerRegionTopRightPoints =
                gray.submat(Rect(imageWidth - width, 0, width, width))

            val contours1 = mutableListOf<MatOfPoint>()
            Imgproc.findContours(
                cornerRegionTopRightPoints,
                contours1,
                Mat(),
                Imgproc.RETR_TREE,
                Imgproc.CHAIN_APPROX_SIMPLE
            )

            val cntWithArea = mutableMapOf<Int, MatOfPoint>()
            for (c in contours1.indices) {
                val areaDouble = Imgproc.contourArea(contours1[c])
                if (areaDouble < 800) {
                    cntWithArea[c] = contours1[c]
                }
            }

            val cornerPoints: MutableList<OMRPoint> = mutableListOf()
            for (i in cntWithArea.values) {
                var sumX = 0.0
                var sumY = 0.0
                i.toList().forEach {
                    sumX += it.x
                    sumY += it.y
                }
                cornerPoints.add(
                    OMRPoint(
                        (sumX / i.toList().size).toInt() + imageWidth - width,
                        (sumY / i.toList().size).toInt()
                    )
                )
            }
            return cornerPoints
        }

        /**
         * Same search in the bottom-left square; centres are shifted down by imageHeight − width.
         */
        fun findBottomLeftPoints(gray: Mat, imageHeight: Int, width: Int): MutableList<OMRPoint> {
            val cornerRegionBottomLeftPoints =
                gray.submat(Rect(0, imageHeight - width, width, width))


            val contours2 = mutableListOf<MatOfPoint>()
            Imgproc.findContours(
                cornerRegionBottomLeftPoints,
                contours2,
                Mat(),
                Imgproc.RETR_TREE,
                Imgproc.CHAIN_APPROX_SIMPLE
            )

            val cntWithArea = mutableMapOf<Int, MatOfPoint>()
            val cornerPoints: MutableList<OMRPoint> = mutableListOf()
            for (c in contours2.indices) {
                val areaDouble = Imgproc.contourArea(contours2[c])
                if (areaDouble < 800) {
                    cntWithArea[c] = contours2[c]
                }
            }
            for (i in cntWithArea.values) {
                var sumX = 0.0
                var sumY = 0.0
                i.toList().forEach {
                    sumX += it.x
                    sumY += it.y
                }
                cornerPoints.add(
                    OMRPoint(
                        (sumX / i.toList().size).toInt(),
                        (sumY / i.toList().size).toInt() + imageHeight - width
                    )
                )
            }
            return cornerPoints
        }

        /**
         * Checks one pairing of a left and a right corner candidate. The box between them must
         * hold exactly four contours, all under 800 px², whose centres are evenly spaced. It
         * returns those centres sorted by x in frame coordinates, or an empty list if any test
         * fails.
         */
        fun findHorizontalMiddlePoints(
            leftPoint: OMRPoint,
            rightPoint: OMRPoint,
            gray: Mat
        ): List<OMRPoint> {
            // The box spans the two points with no margin, so marker blobs centred on them lie
            // only partly inside it.
            val mRectangle = Rect(
                min(leftPoint.x, rightPoint.x),
                min(leftPoint.y, rightPoint.y),
                abs(rightPoint.x - leftPoint.x),
                abs(rightPoint.y - leftPoint.y)
            )
            val horizontalPointsRegion =
                gray.submat(mRectangle)
            val contours4 = java.util.ArrayList<MatOfPoint>()
            Imgproc.findContours(
                horizontalPointsRegion,
                contours4,
                Mat(),
                Imgproc.RETR_TREE,
                Imgproc.CHAIN_APPROX_SIMPLE
            )
            // RETR_TREE counts nested outlines as well, so a hole inside a marker also makes the
            // count miss four.
            if (contours4.size != 4) {
                return listOf()
            }

            val cntWithArea2 = mutableMapOf<Int, MatOfPoint>()
            val centerPoints = mutableListOf<OMRPoint>()
            for (c in contours4.indices) {
                val areaDouble = Imgproc.contourArea(contours4[c])
                if (areaDouble < 800) {
                    cntWithArea2[c] = contours4[c]
                }
            }

            if (cntWithArea2.values.size == 4) {
                for (i in cntWithArea2.values) {
                    var sumX = 0.0
                    var sumY = 0.0
                    i.toList().forEach {
                        sumX += it.x
                        sumY += it.y
                    }
                    centerPoints.add(
                        OMRPoint(
                            (sumX / i.toList().size).toInt() + min(leftPoint.x, rightPoint.x),
                            (sumY / i.toList().size).toInt() + min(leftPoint.y, rightPoint.y)
                        )
                    )
                }
                if (centerPoints.size == 4) {
                    val topPoints = mutableListOf<OMRPoint>()
                        .apply { addAll(centerPoints.sortedBy { it.x }) }

                    // Both outer gaps must lie within ±10 % of the middle gap. Centres at x = 10,
                    // 110, 210, 305 give 100/100 = 1.0 and 95/100 = 0.95, so they pass. A zero
                    // middle gap gives an infinite or NaN ratio, and that fails every test.
                    if ((topPoints[1].x - topPoints[0].x) / (topPoints[2].x - topPoints[1].x).toDouble() > 0.9 &&
                        (topPoints[1].x - topPoints[0].x) / (topPoints[2].x - topPoints[1].x).toDouble() < 1.1 &&
                        (topPoints[3].x - topPoints[2].x) / (topPoints[2].x - topPoints[1].x).toDouble() > 0.9 &&
                        (topPoints[3].x - topPoints[2].x) / (topPoints[2].x - topPoints[1].x).toDouble() < 1.1
                    ) {
                        return topPoints
                    }

                }
            }

            return listOf()
        }

        /**
         * Finds the row markers of one column, between its top and bottom marker. The box between
         * them is padded by 5 px on each side and clipped to the frame. Exactly 21 contours under
         * 800 px² must be found; sorted by y, the topmost is dropped and the other 20 are
         * returned. Any other count gives an empty list.
         */
        fun findVerticalMiddlePoints(
            topPoint: OMRPoint,
            bottomPoint: OMRPoint,
            gray: Mat
        ): List<OMRPoint> {
            var x = Math.min(topPoint.x, bottomPoint.x) - 5
            var y = Math.min(topPoint.y, bottomPoint.y) - 5
            var right = max(topPoint.x, bottomPoint.x) + 5
            var bottom = max(topPoint.y, bottomPoint.y) + 5
            if (x < 0) {
                x = 0
            }
            if (y < 0) {
                y = 0
            }
            // Clipping keeps the submat inside the image; a marker within 5 px of an edge would
            // otherwise push the box past the border.
            if (right > gray.size().width) {
                right = gray.size().width.toInt()
            }
            if (bottom > gray.size().height) {
                bottom = gray.size().height.toInt()
            }

            val mRectangle = Rect(
                x,
                y,
                right - x,
                bottom - y
            )
            val verticalPointsRegion =
                gray.submat(mRectangle)
            val contours4 = java.util.ArrayList<MatOfPoint>()
            Imgproc.findContours(
                verticalPointsRegion,
                contours4,
                Mat(),
                Imgproc.RETR_TREE,
                Imgproc.CHAIN_APPROX_SIMPLE
            )


            val cntWithArea = mutableMapOf<Int, MatOfPoint>()
            val centerPoints = mutableListOf<OMRPoint>()
            for (c in contours4.indices) {
                val areaDouble = Imgproc.contourArea(contours4[c])
                if (areaDouble < 800) {
                    cntWithArea[c] = contours4[c]
                }
            }
            for (i in cntWithArea.values) {
                var sumX = 0.0
                var sumY = 0.0
                i.toList().forEach {
                    sumX += it.x
                    sumY += it.y
                }
                // The clipped left and top offsets move the centres from box coordinates back to
                // frame coordinates.
                centerPoints.add(
                    OMRPoint(
                        (sumX / i.toList().size).toInt() + x,
                        (sumY / i.toList().size).toInt() + y
                    )
                )
            }
            val points = mutableListOf<OMRPoint>().apply { addAll(centerPoints.sortedBy { it.y }) }

            // The 20 points that remain become rows 0..19 for every bubble calculation and for
            // getPoints.
            if (points.size == 21) return points.subList(1, 21)
            else return listOf()
        }

        /**
         * Same search in the bottom-right square, with both coordinates shifted into frame
         * coordinates. analyze always passes a square frame, so imageWidth and imageHeight are
         * equal here.
         */
        fun findBottomRightPoints(
            gray: Mat,
            imageWidth: Int,
            imageHeight: Int,
            width: Int
        ): MutableList<OMRPoint> {

            val cornerRegionBottomRightPoints =
                gray.submat(Rect(imageHeight - width, imageHeight - width, width, width))


            val contours3 = mutableListOf<MatOfPoint>()
            Imgproc.findContours(
                cornerRegionBottomRightPoints,
                contours3,
                Mat(),
                Imgproc.RETR_TREE,
                Imgproc.CHAIN_APPROX_SIMPLE
            )

            val cntWithArea = mutableMapOf<Int, MatOfPoint>()
            val cornerPoints: MutableList<OMRPoint> = mutableListOf()
            for (c in contours3.indices) {
                val areaDouble = Imgproc.contourArea(contours3[c])
                if (areaDouble < 800) {
                    cntWithArea[c] = contours3[c]
                }
            }
            for (i in cntWithArea.values) {
                var sumX = 0.0
                var sumY = 0.0
                i.toList().forEach {
                    sumX += it.x
                    sumY += it.y
                }
                cornerPoints.add(
                    OMRPoint(
                        imageWidth - width + (sumX / i.toList().size).toInt(),
                        (sumY / i.toList().size).toInt() + imageHeight - width
                    )
                )
            }

            return cornerPoints
        }


        /**
         * Closes and skips the frame while frozen. Otherwise it crops the frame to a centred
         * square, rotates it and builds a binary image of the dark marks. It then finds the marker
         * grid and, when all four columns have 20 points, decodes the sheet. A frame that reaches
         * the end posts its annotated picture and is closed, so CameraX can deliver the next one.
         */
        override fun analyze(image: ImageProxy) {
            // Closing is needed even when the frame is skipped, because ImageAnalysis delivers no
            // further frame while one is still open.
            if (freezeCamera.value) {
                image.close()
            } else {

                val mediaImage: android.media.Image = image.image ?: return
                var cImg = toBitmap(mediaImage)

                var src = Mat()
                // Landscape frames lose equal strips on the left and right, portrait frames on the
                // top and bottom. A 960 × 720 frame keeps x 120..839 as a 720 × 720 square. Either
                // way the square is then rotated 90° clockwise.
                if (cImg.width > cImg.height) {
                    cImg = Bitmap.createBitmap(
                        cImg, (cImg.width - cImg.height) / 2, 0,
                        cImg.height, cImg.height
                    )
                    // A mutable ARGB copy is converted, so src becomes a 4-channel Mat, the colour
                    // image that dots are drawn on.
                    Utils.bitmapToMat(cImg.copy(Bitmap.Config.ARGB_8888, true), src)
                    Core.rotate(src, src, Core.ROTATE_90_CLOCKWISE)
                } else {
                    cImg =
                        Bitmap.createBitmap(cImg, 0, (cImg.height - cImg.width) / 2, cImg.width, cImg.width)
                    Utils.bitmapToMat(cImg.copy(Bitmap.Config.ARGB_8888, true), src)
                    Core.rotate(src, src, Core.ROTATE_90_CLOCKWISE)
                }
                // Each corner search square is a quarter of the side, e.g. 720 / 4 = 180 px.
                val roiSize = cImg.width / 4.0


                val gray = Mat(src.rows(), src.cols(), src.type())
                Imgproc.cvtColor(src, gray, Imgproc.COLOR_BGR2GRAY)
                // The inverted threshold at 120 makes ink and markers white on black, which
                // findContours treats as objects.
                Imgproc.threshold(gray, gray, 120.0, 255.0, Imgproc.THRESH_BINARY_INV)
                val kernel = Mat(
                    org.opencv.core.Size(3.0, 3.0),
                    CvType.CV_8UC1,
                    Scalar(255.0)
                )
                // Opening removes specks smaller than the 3 × 3 kernel, and closing then fills
                // small gaps inside marks.
                Imgproc.morphologyEx(gray, gray, Imgproc.MORPH_OPEN, kernel)
                Imgproc.morphologyEx(gray, gray, Imgproc.MORPH_CLOSE, kernel)

                var topLeftPoints = findTopLeftPoints(gray, roiSize.toInt())
                val topRightPoints = findTopRightPoints(gray, cImg.width, roiSize.toInt())
                val bottomLeftPoints = findBottomLeftPoints(gray, cImg.height, roiSize.toInt())
                val bottomRightPoints =
                    findBottomRightPoints(gray, cImg.width, cImg.height, roiSize.toInt())

                // leftMiddlePoints collects the top row as corner, two inner markers and corner.
                // rightMiddlePoints collects the bottom row the same way. Every pairing of corner
                // candidates is tried, so two pairings that both succeed leave eight points.
                val leftMiddlePoints = mutableListOf<OMRPoint>()
                var leftCornerPoints = topLeftPoints
                var rightCornerPoints = topRightPoints

                leftCornerPoints.forEachIndexed { index, topPoint ->

                    rightCornerPoints.forEach {
                        val middlePoints = findHorizontalMiddlePoints(topPoint, it, gray)
                        if (middlePoints.size == 4) {
                            leftMiddlePoints.addAll(
                                listOf(
                                    topPoint,
                                    middlePoints[1],
                                    middlePoints[2],
                                    it
                                )
                            )
                        }
                    }

                }
                val rightMiddlePoints = mutableListOf<OMRPoint>()
                leftCornerPoints = bottomLeftPoints
                rightCornerPoints = bottomRightPoints
                leftCornerPoints.forEachIndexed { index, topPoint ->

                    rightCornerPoints.forEach {
                        val middlePoints = findHorizontalMiddlePoints(topPoint, it, gray)
                        if (middlePoints.size == 4) {
                            rightMiddlePoints.addAll(
                                listOf(
                                    topPoint,
                                    middlePoints[1],
                                    middlePoints[2],
                                    it
                                )
                            )
                        }
                    }

                }
                // Exactly one accepted top row and one accepted bottom row are needed. Entry k of
                // the top row is paired with entry k of the bottom row, giving columns k = 0..3.
                if (leftMiddlePoints.size == 4 && rightMiddlePoints.size == 4) {
                    firstVerticalPoints.clear()
                    firstVerticalPoints.addAll(
                        findVerticalMiddlePoints(
                            leftMiddlePoints[0],
                            rightMiddlePoints[0],
                            gray
                        )
                    )
                    // Found row points are drawn as green dots on the colour frame, which becomes
                    // both the preview and the frame kept for redraws.
                    firstVerticalPoints.forEach {
                        Imgproc.circle(
                            src,
                            org.opencv.core.Point(it.x.toDouble(), it.y.toDouble()),
                            2,
                            Scalar(0.0, 255.0, 0.0), 2
                        )
                    }

                    secondVerticalPoints.clear()
                    secondVerticalPoints.addAll(
                        findVerticalMiddlePoints(
                            leftMiddlePoints[1],
                            rightMiddlePoints[1],
                            gray
                        )
                    )
                    secondVerticalPoints.forEach {
                        Imgproc.circle(
                            src,
                            org.opencv.core.Point(it.x.toDouble(), it.y.toDouble()),
                            2,
                            Scalar(0.0, 255.0, 0.0), 2
                        )
                    }

                    thirdVerticalPoints.clear()
                    thirdVerticalPoints.addAll(
                        findVerticalMiddlePoints(
                            leftMiddlePoints[2],
                            rightMiddlePoints[2],
                            gray
                        )
                    )
                    thirdVerticalPoints.forEach {
                        Imgproc.circle(
                            src,
                            org.opencv.core.Point(it.x.toDouble(), it.y.toDouble()),
                            2,
                            Scalar(0.0, 255.0, 0.0), 2
                        )
                    }

                    fourthVerticalPoints.clear()
                    fourthVerticalPoints.addAll(
                        findVerticalMiddlePoints(
                            leftMiddlePoints[3],
                            rightMiddlePoints[3],
                            gray
                        )
                    )
                    fourthVerticalPoints.forEach {
                        Imgproc.circle(
                            src,
                            org.opencv.core.Point(it.x.toDouble(), it.y.toDouble()),
                            2,
                            Scalar(0.0, 255.0, 0.0), 2
                        )
                    }

                    // Decoding needs every column complete, since bubble positions use rows 0..19
                    // and getPoints reads rows 0 and 19.
                    if (firstVerticalPoints.size == 20 && secondVerticalPoints.size == 20 && thirdVerticalPoints.size == 20 && fourthVerticalPoints.size == 20) {
                        var rollDigit = -1
                        var questionNo = 0

                        // One list per roll column to collect the digits marked in it; eight lists
                        // are made, and columns 0..6 are used.
                        val rollNumberDigits = mutableListOf<MutableList<Int>>().apply {
                            for (i in 0..7) {
                                this.add(mutableListOf())
                            }
                        }


                        // Same layout as markSelectedOption: rows 0..4 give roll digits 0..9, one
                        // per half-row, and rows 5..18 give questions.
                        firstVerticalPoints.forEachIndexed { index, mPoint ->
                            if (index <= 4) {
                                for (i in 0..1) {
                                    rollDigit++
                                    val mOrgX =
                                        mPoint.x + (firstVerticalPoints[index + 1].x - firstVerticalPoints[index].x) * 0.5 * i
                                    val mOrgY =
                                        mPoint.y + (firstVerticalPoints[index + 1].y - firstVerticalPoints[index].y) * 0.5 * i
                                    val detectorX =
                                        (secondVerticalPoints[index].x + (secondVerticalPoints[index + 1].x - secondVerticalPoints[index].x) * 0.5 * i)
                                    val detectorY =
                                        (secondVerticalPoints[index].y + (secondVerticalPoints[index + 1].y - secondVerticalPoints[index].y) * 0.5 * i)

                                    // Contours whose centre lies in this half-row's strip, from 20
                                    // px left of the column point to 20 px right of the next
                                    // column, with 40 px slack above and below.
                                    val roll_all_points = filterContoursWithinBorders(
                                        gray,
                                        mOrgX,
                                        mOrgY,
                                        detectorX,
                                        detectorY
                                    )
                                    // Roll bubbles use (42t + 95)/600 along the strip, the same
                                    // fractions markSelectedOption uses.
                                    for (t in 0..6) {
                                        val mX: Double = mOrgX + (detectorX - mOrgX) * (((t * 42) + 95) / 600.0)
                                        val mY: Double = mOrgY + ((((t * 42) + 95) / 600.0) * (detectorY - mOrgY))
                                        // A digit counts as marked when its expected centre lies
                                        // inside the hull of one of the strip's contours.
                                        if (markPoint(
                                                mX,
                                                mY,
                                                roll_all_points
                                            )
                                        ) {

                                            // Each mark adds this half-row's digit to the column's
                                            // list, and the point of the latest mark is kept.
                                            rollNumberDigits[t].add(rollDigit)
                                            rollNumberBubbles[t] =
                                                OMRPoint(mX.toInt(), mY.toInt())


                                        }
                                    }

                                    /**
                                     * A roll number digit with more than one marked bubble is reset to 0
                                     */
                                    for (z in 0..6) {
                                        if (rollNumberDigits[z].size > 1) {
                                            rollNumberDigits[z].clear()
                                            rollNumberDigits[z].add(0)

                                            rollNumberBubbles[z] =
                                                OMRPoint(0, 0)
                                        }
                                    }

                                    // This step runs after every half-row, so answers[0] is
                                    // rebuilt each time and the version from the last half-row
                                    // remains. flatten() joins the columns in order, so a column
                                    // with no mark adds no entry and answers[0] then has fewer
                                    // than seven digits.
                                    answers[0] = ArrayList(rollNumberDigits.flatten())
                                }
                            } else {
                                for (i in 0..1) {
                                    if ((i == 0 && index == 5) || (i == 1 && index == 18)) {

                                    } else {
                                        if (index < firstVerticalPoints.size - 1) {
                                            // questionNo runs 1..26 here, as in
                                            // markSelectedOption.
                                            questionNo++
                                            val mOrgX =
                                                mPoint.x + (firstVerticalPoints[index + 1].x - firstVerticalPoints[index].x) * 0.5 * i
                                            val mOrgY =
                                                mPoint.y + (firstVerticalPoints[index + 1].y - firstVerticalPoints[index].y) * 0.5 * i
                                            val detectorX =
                                                (secondVerticalPoints[index].x + (secondVerticalPoints[index + 1].x - secondVerticalPoints[index].x) * 0.5 * i)
                                            val detectorY =
                                                (secondVerticalPoints[index].y + (secondVerticalPoints[index + 1].y - secondVerticalPoints[index].y) * 0.5 * i)
                                            val a_options_all_points = filterContoursWithinBorders(
                                                gray,
                                                mOrgX,
                                                mOrgY,
                                                detectorX,
                                                detectorY
                                            )
                                            for (t in 0..3) {
                                                val mX =
                                                    mOrgX + (detectorX - mOrgX) * (((t * 45) + 130) / 600.0)
                                                val mY =
                                                    mOrgY + ((((t * 45) + 130) / 600.0) * (detectorY - mOrgY))

                                                // Adds to the strip's contours every contour centred
                                                // on this option's line down the whole band; index t
                                                // picks a left option and 4 + t a right one.
                                                val answers_all_points = filterLinearContours(
                                                    gray,
                                                    this,
                                                    "1",
                                                    t,
                                                    a_options_all_points.values.toList()
                                                )

                                                if (markPoint(
                                                        mX,
                                                        mY,
                                                        answers_all_points
                                                    )
                                                ) {
                                                    // The row starts empty here because this block runs
                                                    // once per scan. It always ends by freezing the
                                                    // camera, and startOMRScan rebuilds the rows before
                                                    // unfreezing.
                                                    answers[questionNo].add(t)
                                                    omrBubbles[questionNo - 1] =
                                                        OMRPoint(mX.toInt(), mY.toInt())

                                                }
                                            }
                                            // A question with two or more marked options is left
                                            // empty and its point reset, the same rule the roll
                                            // columns follow.
                                            if (answers[questionNo].size > 1) {
                                                answers[questionNo].clear()
                                                omrBubbles[questionNo - 1] =
                                                    OMRPoint(0, 0)
                                            }

                                            for (t in 0..3) {
                                                val mX =
                                                    detectorX - (detectorX - mOrgX) * (((t * 45) + 83) / 600.0)
                                                val mY =
                                                    detectorY - ((((t * 45) + 83) / 600.0) * (detectorY - mOrgY))
                                                val answers_all_points = filterLinearContours(
                                                    gray,
                                                    this,
                                                    "1",
                                                    4 + t,
                                                    a_options_all_points.values.toList()
                                                )
                                                if (markPoint(
                                                        mX,
                                                        mY,
                                                        answers_all_points
                                                    )
                                                ) {
                                                    // Right options count back from the second column at
                                                    // (45t + 83)/600 and are stored as 3 − t in
                                                    // answers[27..52], with points in
                                                    // omrBubbles[26..51].
                                                    answers[26+questionNo].add(3 - t)
                                                    omrBubbles[26 + questionNo - 1] =
                                                        OMRPoint(mX.toInt(), mY.toInt())

                                                }
                                            }
                                            if (answers[26+questionNo].size > 1) {
                                                answers[26+questionNo].clear()
                                                omrBubbles[26 + questionNo - 1] =
                                                    OMRPoint(0, 0)
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // questionNo restarts for each band. The offsets 52, 89, 126 and 163 then
                        // place each side's 37 questions.
                        questionNo = 0
                        secondVerticalPoints.forEachIndexed { index, mPoint ->
                            for (i in 0..1) {
                                if ((i == 1 && index == 18) || index >= secondVerticalPoints.size - 1) {

                                } else {
                                    questionNo++
                                    val mOrgX =
                                        mPoint.x + (secondVerticalPoints[index + 1].x - secondVerticalPoints[index].x) * 0.5 * i
                                    val mOrgY =
                                        mPoint.y + (secondVerticalPoints[index + 1].y - secondVerticalPoints[index].y) * 0.5 * i
                                    val detectorX =
                                        (thirdVerticalPoints[index].x + (thirdVerticalPoints[index + 1].x - thirdVerticalPoints[index].x) * 0.5 * i)
                                    val detectorY =
                                        (thirdVerticalPoints[index].y + (thirdVerticalPoints[index + 1].y - thirdVerticalPoints[index].y) * 0.5 * i)
                                    val b_options_all_points = filterContoursWithinBorders(
                                        gray,
                                        mOrgX,
                                        mOrgY,
                                        detectorX,
                                        detectorY
                                    )
                                    // Left options of this band sit at (45t + 95)/600 from the
                                    // second column and fill answers[53..89].
                                    for (t in 0..3) {
                                        val mX =
                                            mOrgX + (detectorX - mOrgX) * (((t * 45) + 95) / 600.0)
                                        val mY =
                                            mOrgY + ((((t * 45) + 95) / 600.0) * (detectorY - mOrgY))

                                        val answers_all_points = filterLinearContours(
                                            gray,
                                            this,
                                            "2",
                                            t,
                                            b_options_all_points.values.toList()
                                        )
                                        if (markPoint(
                                                mX,
                                                mY,
                                                answers_all_points
                                            )
                                        ) {

                                            answers[52+questionNo].add(t)
                                            omrBubbles[52 + questionNo - 1] =
                                                OMRPoint(mX.toInt(), mY.toInt())

                                        }
                                    }
                                    if (answers[52+questionNo].size > 1) {
                                        answers[52+questionNo].clear()
                                        omrBubbles[52 + questionNo - 1] =
                                            OMRPoint(0, 0)
                                    }

                                    // Right options sit at (45t + 90)/600 back from the third
                                    // column, are stored as 3 − t and fill answers[90..126].
                                    for (t in 0..3) {
                                        val mX =
                                            detectorX - (detectorX - mOrgX) * (((t * 45) + 90) / 600.0)
                                        val mY =
                                            detectorY - ((((t * 45) + 90) / 600.0) * (detectorY - mOrgY))

                                        val answers_all_points = filterLinearContours(
                                            gray,
                                            this,
                                            "2",
                                            4 + t,
                                            b_options_all_points.values.toList()
                                        )
                                        if (markPoint(
                                                mX,
                                                mY,
                                                answers_all_points
                                            )
                                        ) {

                                            answers[89+questionNo].add(3 - t)
                                            omrBubbles[89 + questionNo - 1] =
                                                OMRPoint(mX.toInt(), mY.toInt())

                                        }
                                    }
                                    if (answers[89+questionNo].size > 1) {
                                        answers[89+questionNo].clear()
                                        omrBubbles[89 + questionNo - 1] =
                                            OMRPoint(0, 0)
                                    }
                                }
                            }
                        }
                        questionNo = 0
                        thirdVerticalPoints.forEachIndexed { index, mPoint ->
                            for (i in 0..1) {
                                if ((i == 1 && index == 18) || index >= thirdVerticalPoints.size - 1) {

                                } else {
                                    questionNo++
                                    val mOrgX =
                                        mPoint.x + (thirdVerticalPoints[index + 1].x - thirdVerticalPoints[index].x) * 0.5 * i
                                    val mOrgY =
                                        mPoint.y + (thirdVerticalPoints[index + 1].y - thirdVerticalPoints[index].y) * 0.5 * i
                                    val detectorX =
                                        (fourthVerticalPoints[index].x + (fourthVerticalPoints[index + 1].x - fourthVerticalPoints[index].x) * 0.5 * i)
                                    val detectorY =
                                        (fourthVerticalPoints[index].y + (fourthVerticalPoints[index + 1].y - fourthVerticalPoints[index].y) * 0.5 * i)
                                    val c_options_all_points = filterContoursWithinBorders(
                                        gray,
                                        mOrgX,
                                        mOrgY,
                                        detectorX,
                                        detectorY
                                    )
                                    // Left options of the third band sit at (45t + 98)/600 from
                                    // the third column and fill answers[127..163].
                                    for (t in 0..3) {
                                        val mX =
                                            mOrgX + (detectorX - mOrgX) * (((t * 45) + 98) / 600.0)
                                        val mY =
                                            mOrgY + ((((t * 45) + 98) / 600.0) * (detectorY - mOrgY))
                                        val answers_all_points = filterLinearContours(
                                            gray,
                                            this,
                                            "3",
                                            t,
                                            c_options_all_points.values.toList()
                                        )
                                        if (markPoint(
                                                mX,
                                                mY,
                                                answers_all_points
                                            )
                                        ) {

                                            answers[126+questionNo].add(t)
                                            omrBubbles[126 + questionNo - 1] =
                                                OMRPoint(mX.toInt(), mY.toInt())

                                        }
                                    }

                                    if (answers[126+questionNo].size > 1) {
                                        answers[126+questionNo].clear()
                                        omrBubbles[126 + questionNo - 1] =
                                            OMRPoint(0, 0)
                                    }


                                    // Right options sit at (45t + 90)/600 back from the fourth
                                    // column and fill answers[164..200], the last answer slot.
                                    for (t in 0..3) {
                                        val mX =
                                            detectorX - (detectorX - mOrgX) * (((t * 45) + 90) / 600.0)
                                        val mY =
                                            detectorY - ((((t * 45) + 90) / 600.0) * (detectorY - mOrgY))
                                        val answers_all_points = filterLinearContours(
                                            gray,
                                            this,
                                            "3",
                                            4 + t,
                                            c_options_all_points.values.toList()
                                        )
                                        if (markPoint(
                                                mX,
                                                mY,
                                                answers_all_points
                                            )
                                        ) {

                                            answers[163+questionNo].add(3 - t)
                                            omrBubbles[163 + questionNo - 1] =
                                                OMRPoint(mX.toInt(), mY.toInt())

                                        }
                                    }

                                    if (answers[163+questionNo].size > 1) {
                                        answers[163+questionNo].clear()
                                        omrBubbles[163 + questionNo - 1] =
                                            OMRPoint(0, 0)
                                    }


                                }
                            }
                        }


                        // Freezing before the posts below stops later frames and also this frame's
                        // own preview post, so the marked image from the callback is not
                        // overwritten.
                        freezeCamera.value = true
                        // Runs on the UI thread, where markSelectedOption also works on these
                        // lists.
                        ThreadUtils.runOnUiThread {
                            val params = Bundle()
                            params.putString("omr_type", "200Questions")
                            firebaseAnalytics.logEvent("omr_detected", params)

                            onAnswersDetected(answers, omrBubbles, rollNumberBubbles, src)
                        }


                    }
                }

                // The freeze check runs when the post executes on the UI thread. A freeze set in
                // the meantime, by a read or by startOMRScan, therefore drops this frame's
                // picture.
                ThreadUtils.runOnUiThread {
                    if (!freezeCamera.value) {
                        val bitmap = convertSrcMatToBitMap(src)

                        cameraBitmap.value = bitmap
                    }
                }
                image.close()
            }
        }


        /**
         * Tests the point against the contour's convex hull rather than the contour itself, so a
         * ragged or partly open mark still contains its centre. Without distance measuring,
         * pointPolygonTest returns +1, 0 or −1, and a point on the edge counts as inside.
         */
        fun isPointInsideContour(point: org.opencv.core.Point, contour: MatOfPoint): Boolean {
            val hullCorners =
                MatOfInt() //Output hull matrix containing indices of convex hull points.
            Imgproc.convexHull(contour, hullCorners)
            val index = hullCorners.toArray()
            val arrayContourHull: MutableList<org.opencv.core.Point> = ArrayList()
            // convexHull yields row indices into the contour; each row holds one (x, y) pair.
            for (i in 0 until hullCorners.size().height.toInt()) {
                val ind = index[i]
                arrayContourHull.add(
                    org.opencv.core.Point(
                        contour.get(ind, 0)[0],
                        contour.get(ind, 0)[1]
                    )
                )
            }
            val arrayContourConvex = MatOfPoint2f()
            arrayContourConvex.fromList(arrayContourHull)
            val dist = Imgproc.pointPolygonTest(arrayContourConvex, point, false)
            return dist >= 0
        }

        /**
         * True as soon as any contour's hull contains (x, y); an empty map gives false. Keys are
         * only used to look contours up.
         */
        fun markPoint(x: Double, y: Double, contours: Map<Int, MatOfPoint>): Boolean {
            contours.keys.forEach {
                val point = contours[it]
                if (point != null) {
                    if (isPointInsideContour(org.opencv.core.Point(x, y), point)) {
                        return true
                    }
                }
            }
            return false
        }

        /**
         * Expands a single-channel Mat to RGB and copies it into a new ARGB bitmap. A CvException
         * is logged, and null is returned.
         */
        private fun convertGrayMatToBitMap(input: Mat): Bitmap? {
            var bitmap: Bitmap? = null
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
         * Same copy as the activity's convertSrcMatToBitMap, used for the 4-channel frame drawn on
         * in analyze.
         */
        private fun convertSrcMatToBitMap(input: Mat): Bitmap {
            val bitmap = Bitmap.createBitmap(input.cols(), input.rows(), Bitmap.Config.ARGB_8888)
            Utils.matToBitmap(input, bitmap)
            return bitmap
        }

        /**
         * YUV_420_888 images go to BitmapUtils first. Any other format, or a null result from it,
         * falls through to the NV21 path below.
         */
        fun toBitmap(image: android.media.Image): Bitmap {
            if (image.format == ImageFormat.YUV_420_888) {
                val bitMap = BitmapUtils().getBitMap(image, 100)
                if (bitMap != null) {
                    return bitMap
                }
            }

            // NV21 is built from the Y plane followed by plane 2's buffer. That gives NV21 only
            // when plane 2 holds interleaved V and U bytes.
            val planes = image.planes
            val yBuffer = planes[0].buffer
            val vuBuffer = planes[2].buffer
            val ySize = yBuffer.remaining()
            val vuSize = vuBuffer.remaining()
            val nv21 = ByteArray(ySize + vuSize)
            // ByteBuffer.get copies the remaining bytes and advances the position, so each plane
            // is read once.
            yBuffer[nv21, 0, ySize]
            vuBuffer[nv21, ySize, vuSize]
            val yuvImage =
                YuvImage(nv21, ImageFormat.NV21, image.getWidth(), image.getHeight(), null)
            val out = ByteArrayOutputStream()
            // The image is JPEG-encoded at quality 75 and decoded again to obtain a Bitmap.
            yuvImage.compressToJpeg(android.graphics.Rect(0, 0, yuvImage.getWidth(), yuvImage.getHeight()), 75, out)
            val imageBytes = out.toByteArray()
            return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
        }

        companion object {

            /**
             * Gives the line an option follows down a band: the same fraction between the band's
             * left and right columns, taken at row 0 for (x1, y1) and at row 19 for (x2, y2).
             * Index 0..3 counts from the left column, and 4..7 counts back from the right column
             * using index − 4.
             */
            private fun getPoints(
                analyser: ImageAnalyser,
                verticalLevel: String,
                index: Int
            ): LinePoints {
                when (verticalLevel) {
                    "1" -> {

                        val mX = analyser.firstVerticalPoints[0].x
                        val mY = analyser.firstVerticalPoints[0].y

                        val dX = analyser.secondVerticalPoints[0].x
                        val dY = analyser.secondVerticalPoints[0].y


                        val mX2 = analyser.firstVerticalPoints[19].x
                        val mY2 = analyser.firstVerticalPoints[19].y

                        val dX2 = analyser.secondVerticalPoints[19].x
                        val dY2 = analyser.secondVerticalPoints[19].y

                        return if (index in 0..3) {


                            // Band 1 left options start at (45 × index + 130)/600, the fractions
                            // the analyser uses; index 2 gives 220/600 ≈ 0.367 of the column gap.
                            val marginOfStartPoint =
                                (((index * 45) + 130) / 600.0)
                            LinePoints(
                                mX + ((dX - mX)) * marginOfStartPoint,
                                mY + ((dY - mY)) * marginOfStartPoint,
                                mX2 + ((dX2 - mX2)) * marginOfStartPoint,
                                mY2 + ((dY2 - mY2)) * marginOfStartPoint
                            )


                        } else {
                            // Band 1 right options sit at (45 × (index − 4) + 83)/600 back from
                            // the second column; index 5 gives 128/600 ≈ 0.213.
                            val marginOfEndPoint =
                                (((((index - 4) * 45) + 83) / 600.0))
                            LinePoints(
                                dX - ((dX - mX)) * marginOfEndPoint,
                                dY - ((dY - mY)) * marginOfEndPoint,
                                dX2 - ((dX2 - mX2)) * marginOfEndPoint,
                                dY2 - ((dY2 - mY2)) * marginOfEndPoint
                            )
                        }
                    }
                    "2" -> {
                        val mX = analyser.secondVerticalPoints[0].x
                        val mY = analyser.secondVerticalPoints[0].y

                        val dX = analyser.thirdVerticalPoints[0].x
                        val dY = analyser.thirdVerticalPoints[0].y


                        val mX2 = analyser.secondVerticalPoints[19].x
                        val mY2 = analyser.secondVerticalPoints[19].y

                        val dX2 = analyser.thirdVerticalPoints[19].x
                        val dY2 = analyser.thirdVerticalPoints[19].y

                        return if (index in 0..3) {


                            // Band 2 left options use (45 × index + 90)/600 from the second
                            // column.
                            val marginOfStartPoint =
                                (((index * 45) + 90) / 600.0)
                            LinePoints(
                                mX + ((dX - mX)) * marginOfStartPoint,
                                mY + ((dY - mY)) * marginOfStartPoint,
                                mX2 + ((dX2 - mX2)) * marginOfStartPoint,
                                mY2 + ((dY2 - mY2)) * marginOfStartPoint
                            )


                        } else {
                            // Band 2 right options use (45 × (index − 4) + 90)/600 back from the
                            // third column.
                            val marginOfEndPoint =
                                (((((index - 4) * 45) + 90) / 600.0))
                            LinePoints(
                                dX - ((dX - mX)) * marginOfEndPoint,
                                dY - ((dY - mY)) * marginOfEndPoint,
                                dX2 - ((dX2 - mX2)) * marginOfEndPoint,
                                dY2 - ((dY2 - mY2)) * marginOfEndPoint
                            )
                        }

                    }
                    "3" -> {
                        val mX = analyser.thirdVerticalPoints[0].x
                        val mY = analyser.thirdVerticalPoints[0].y

                        val dX = analyser.fourthVerticalPoints[0].x
                        val dY = analyser.fourthVerticalPoints[0].y


                        val mX2 = analyser.thirdVerticalPoints[19].x
                        val mY2 = analyser.thirdVerticalPoints[19].y

                        val dX2 = analyser.fourthVerticalPoints[19].x
                        val dY2 = analyser.fourthVerticalPoints[19].y

                        return if (index in 0..3) {


                            // Band 3 left options use (45 × index + 98)/600, and right options use
                            // 90 in place of 98, counted back from the fourth column.
                            val marginOfStartPoint =
                                (((index * 45) + 98) / 600.0)
                            LinePoints(
                                mX + ((dX - mX)) * marginOfStartPoint,
                                mY + ((dY - mY)) * marginOfStartPoint,
                                mX2 + ((dX2 - mX2)) * marginOfStartPoint,
                                mY2 + ((dY2 - mY2)) * marginOfStartPoint
                            )


                        } else {
                            val marginOfEndPoint =
                                (((((index - 4) * 45) + 90) / 600.0))
                            LinePoints(
                                dX - ((dX - mX)) * marginOfEndPoint,
                                dY - ((dY - mY)) * marginOfEndPoint,
                                dX2 - ((dX2 - mX2)) * marginOfEndPoint,
                                dY2 - ((dY2 - mY2)) * marginOfEndPoint
                            )
                        }

                    }
                    else -> {
                        // Any other band name gives a zero segment; only contours centred within
                        // 10 px of x = 0 at y = 0 can then pass the line test.
                        return LinePoints(
                            0.0, 0.0, 0.0, 0.0
                        )
                    }
                }
            }


            /**
             * Returns the strip contours followed by every contour in the image whose centre lies
             * on the option's line. A centre counts as on the line within 10 px of the line's x
             * range and between its top and bottom y. Contours under 10 px² are then dropped, and
             * keys are positions in the merged list. A contour with zero area has a NaN centre and
             * never passes the line test.
             */
            private fun filterLinearContours(
                src: Mat,
                analyser: ImageAnalyser,
                verticalLevel: String,
                index: Int,
                line_points: List<MatOfPoint>
            ): MutableMap<Int, MatOfPoint> {
                val points =
                    getPoints(
                        analyser,
                        verticalLevel,
                        index
                    )
                val contours = mutableListOf<MatOfPoint>()
                // findContours runs over the whole binary image on every call, once per option of
                // every question.
                Imgproc.findContours(
                    src,
                    contours,
                    Mat(),
                    Imgproc.RETR_TREE,
                    Imgproc.CHAIN_APPROX_SIMPLE
                )
                val cntWithArea = mutableMapOf<Int, MatOfPoint>()
                val validCountours = mutableListOf<MatOfPoint>()
                contours.forEach {
                    val moments = Imgproc.moments(it)
                    val centerX = moments.m10 / moments.m00
                    val centerY = moments.m01 / moments.m00

                    // The y test needs y1 ≤ y2, which holds because row 0 lies above row 19.
                    if (centerX <= max(
                            points.x2,
                            points.x1
                        ) + 10 && centerX >= min(points.x2, points.x1) - 10 && centerY <= points.y2 && centerY >= points.y1
                    ) {
                        validCountours.add(it)
                    }
                }

                val finalCount = mutableListOf<MatOfPoint>().apply {
                    addAll(line_points)
                    validCountours.forEach {
                        if (!this.contains(it)) this.add(it)
                    }
                }
                for (c in finalCount.indices) {
                    if (Imgproc.contourArea(finalCount[c]) >= 10.0) {
                        cntWithArea[c] = finalCount[c]
                    }

                }

                return cntWithArea
            }

            /**
             * Returns contours of at least 10 and under 800 px² whose centre lies from 20 px left
             * of mX to 20 px right of dX. Their vertical extent, centre ± half the bounding
             * height, must stay within 40 px of the band between mY and dY. Callers pass the left
             * column point first, so mX lies left of dX. Keys are positions among the contours
             * that passed the position test.
             */
            private fun filterContoursWithinBorders(
                src: Mat,
                mX: Double,
                mY: Double,
                dX: Double,
                dY: Double
            ): MutableMap<Int, MatOfPoint> {
                val contours_options = mutableListOf<MatOfPoint>()
                Imgproc.findContours(
                    src,
                    contours_options,
                    Mat(),
                    Imgproc.RETR_TREE,
                    Imgproc.CHAIN_APPROX_SIMPLE
                )
                val cntWithArea_OptionA = mutableMapOf<Int, MatOfPoint>()
                val valid_A_count = mutableListOf<MatOfPoint>()
                contours_options.forEach {
                    val moments = Imgproc.moments(it)
                    val centerX = moments.m10 / moments.m00
                    val centerY = moments.m01 / moments.m00
                    // contourHeight / 2 is integer division, e.g. a height of 15 gives 7.
                    val contourHeight = Imgproc.boundingRect(it).height
                    if (centerX <= dX + 20 && centerX >= mX - 20 && (centerY + contourHeight / 2) < (max(
                            mY,
                            dY
                        ) + 40) && (centerY - contourHeight / 2) > (min(mY, dY) - 40)
                    ) {
                        valid_A_count.add(it)
                    }
                }
                for (c in valid_A_count.indices) {
                    val areaDouble = Imgproc.contourArea(valid_A_count[c])
                    if (areaDouble < 800 && areaDouble >= 10.0) {
                        cntWithArea_OptionA[c] = valid_A_count[c]
                    }

                }
                return cntWithArea_OptionA
            }
        }


    }

}
