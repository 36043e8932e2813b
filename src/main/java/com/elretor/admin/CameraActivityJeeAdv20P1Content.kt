/*
 * Builds the camera screen for the 2k20_p1 sheet: a zoomable view of the activity's current frame
 * above a web view that loads url. A tap on the image goes to activity.markSelectedOption with the
 * box's pixel width. Its callback repaints the bubble markers onto a fresh copy of the stored
 * frame, shows that copy, normalizes the answer rows and sends them to the page. The web view's
 * factory fills webInterface, which the tap callback reads, so the two halves share that reference
 * and the activity's bitmap state.
 */
package com.elretor.admin

import android.content.Context
import android.graphics.Bitmap
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import kotlin.jvm.internal.Ref
import org.opencv.android.Utils
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun CameraActivityJeeAdv20P1Content(
    url: String,
    activity: CameraActivityJeeAdv20P1,
    webInterface: Ref.ObjectRef<CameraActivityJeeAdv20P1.WebAppInterface?>
) {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        BoxWithConstraints {
            // maxWidth is in dp, so multiplying its value by density gives the box width in
            // pixels, e.g. 360 dp at density 3.0 gives 1080.
            val scaleFactor = maxWidth.value * LocalDensity.current.density
            // Dividing a Dp by 1.dp yields a plain Float equal to scaleFactor, so screenWidth is
            // that pixel width (1080 in the example).
            val screenWidth = scaleFactor.dp / 1.dp

            // Image display
            ZoomableImage(
                painter = BitmapPainter(activity.cameraBitmap.value.asImageBitmap()),
                scale = activity.scale,
                rotation = activity.rotation,
                offset = activity.offset,
                onOptionSelected = { x: Float, y: Float ->
                    activity.markSelectedOption(
                        activity.cameraBitmap,
                        x,
                        y,
                        screenWidth
                    ) { answers: List<ArrayList<String>> ->
                        if (activity.srcWithOutBubbles != null) {
                            // Works on a copy so the stored frame stays unmarked. Each tap
                            // redraws every marker on a fresh clone instead of stacking circles on
                            // the last result. Nothing happens until a detection has stored a
                            // frame.
                            val src = activity.srcWithOutBubbles!!.clone()
                            for (point in activity.omrRollNumberBubbles) {
                                Imgproc.circle(
                                    src,
                                    Point(point.x, point.y),
                                    2,
                                    Scalar(0.0, 255.0, 0.0),
                                    2
                                )
                            }
                            for (row in activity.omrBubbles) {
                                for (point in row) {
                                    Imgproc.circle(
                                        src,
                                        Point(point.x, point.y),
                                        2,
                                        Scalar(0.0, 255.0, 0.0),
                                        2
                                    )
                                }
                            }
                            // Converts the marked copy from four channels to three before it is
                            // written into the ARGB_8888 bitmap below, which is sized from the
                            // Mat's columns and rows.
                            Imgproc.cvtColor(
                                src,
                                src,
                                Imgproc.COLOR_RGBA2RGB
                            )
                            val bitMap: Bitmap =
                                Bitmap.createBitmap(src.cols(), src.rows(), Bitmap.Config.ARGB_8888)
                            Utils.matToBitmap(src, bitMap)
                            // The pixels now live in bitMap, so the clone's native memory is freed
                            // here; the stored frame itself is not released and stays as the base
                            // for the next tap.
                            src.release()
                            activity.cameraBitmap.value = bitMap
                            // The roll number cells of row 0 are joined into one string, e.g.
                            // ["4", "X", "7"] becomes "4X7" before remXFromString; a row of empty
                            // cells gives "" and skips that call. answers must have at least one
                            // row.
                            val rollNumber: String =
                                if (answers[0].joinToString("").isNotEmpty()) {
                                    remXFromString(answers[0].joinToString(""))
                                } else {
                                    ""
                                }
                            val updatedAnswers = ArrayList<ArrayList<String>>()
                            updatedAnswers.add(arrayListOf(rollNumber))

                            // Row 0 is already replaced, so copying starts at 1 and keeps each
                            // row's position. The ranges are three blocks of six rows, 18 apart;
                            // there only the first cell is read and rebuilt into a one-cell row,
                            // so such a row needs at least one entry. Other rows are added as the
                            // same list objects.
                            for (index in 1 until answers.size) {
                                // Rows in these ranges hold a single value: strip X marks and leading zeroes
                                if (index in 13..18 || index in 31..36 || index in 49..54) {
                                    if (answers[index][0].isNotEmpty()) {
                                        updatedAnswers.add(arrayListOf(removeLeadingZeroes(remXFromString(answers[index][0]))))
                                    } else {
                                        updatedAnswers.add(arrayListOf(""))
                                    }
                                } else {
                                    updatedAnswers.add(answers[index])
                                }
                            }
                            // Logged once per tap that reaches this point, which needs a stored
                            // frame, tagged with the sheet type.
                            activity.firebaseAnalytics.logEvent(
                                "omr_detected",
                                android.os.Bundle().apply {
                                    putString("omr_type", "2k20_p1")
                                })


                            // ArrayList.toString turns the rows into bracketed, comma-separated
                            // text such as [[47], [A, C], [5]], which is what the page receives.
                            webInterface.element?.sendDataToWebView(
                                updatedAnswers.toString()
                            )
                        }
                    }
                }
            )
        }

        // The factory builds and configures the WebView; the update block then calls loadUrl with
        // url on that view.
        AndroidView(
            factory = { context: Context ->
                WebView(context).apply {
                    // The interface exists only once this factory has run. Results from taps
                    // before then are not sent.
                    webInterface.element = CameraActivityJeeAdv20P1.WebAppInterface(
                        context,
                        this
                    )
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    settings.databaseEnabled = true
                    // Registers the interface under the name Android, so page scripts reach its
                    // methods marked @JavascriptInterface through that global object.
                    webInterface.element?.let { addJavascriptInterface(it, "Android") }
                }

            },
            update = { webView: WebView ->
                webView.loadUrl(url)
            }
        )
    }
}
