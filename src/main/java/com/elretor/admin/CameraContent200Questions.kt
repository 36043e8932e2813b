/*
 * Shows the camera frame with a web page below it, and sends the sheet's answers to that page
 * whenever a tap changes a mark. A tap's position goes to markSelectedOption on the activity,
 * together with the frame's width in pixels. Its callback redraws the bubbles on a copy of the
 * stored clean frame and replaces cameraBitmap, which the image then shows. It then folds the
 * first answer row into one roll number and sends all rows through the bridge. The shared Ref
 * connects the two views: the web view's factory fills it, and the tap callback reads it.
 */
package com.elretor.admin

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
import androidx.compose.ui.viewinterop.AndroidView

import kotlin.jvm.internal.Ref
import kotlin.math.pow

import org.opencv.android.Utils
import org.opencv.core.Mat
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc

/**
 * The Ref is shared with the activity, so a bridge set in the factory below is visible to the tap
 * callback even though the callback was created earlier.
 */
internal class CameraContent200Questions(private val url: String, private val questions: CameraActivity200Questions, private val webInterface: Ref.ObjectRef<CameraActivity200Questions.WebAppInterface>) {
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            // BoxWithConstraints provides maxWidth, which becomes the pixel width that
            // markSelectedOption uses to map a tap onto the frame.
            BoxWithConstraints {
                val widthInDp = maxWidth
                val density = LocalDensity.current
                val widthInPixels = widthInDp.value * density.density
                val screenWidth = (widthInPixels / 1f)
                ZoomableImage(
                    questions.scale,
                    questions.rotation,
                    questions.offset,
                    BitmapPainter(questions.cameraBitmap.value.asImageBitmap()),
                    onOptionSelected = { x, y ->
                        questions.markSelectedOption(
                            questions.cameraBitmap,
                            x,
                            y,
                            screenWidth
                        ) {
                            // Until a frame has been stored there is nothing to redraw and nothing
                            // is sent, so a tap at that point has no visible effect.
                            val src = questions.srcWithOutBubbles
                            if (src != null) {

                                // Drawing on a clone keeps srcWithOutBubbles unmarked, so each tap
                                // redraws every mark on a fresh copy and old circles never pile
                                // up.
                                val srcCopy: Mat = src.clone()

                                // Draw the ROLL NUMBER BUBBLES in GREEN.
                                for (omrPoint in questions.omrRollNumberBubbles) {
                                    // Radius 2 and thickness 2 make a small dot. Scalar(0, 255, 0)
                                    // is green in both RGB and BGR channel order.
                                    Imgproc.circle(
                                        srcCopy,
                                        org.opencv.core.Point(
                                            omrPoint.x.toDouble(),
                                            omrPoint.y.toDouble()
                                        ),
                                        2,
                                        Scalar(
                                            0.0,
                                            255.0,
                                            0.0
                                        ),
                                        2
                                    ) // Green
                                }

                                // Draw the OMR BUBBLES IN GREEN.
                                for (omrPoint in questions.omrBubbles) {
                                    Imgproc.circle(
                                        srcCopy,
                                        org.opencv.core.Point(
                                            omrPoint.x.toDouble(),
                                            omrPoint.y.toDouble()
                                        ),
                                        2,
                                        Scalar(
                                            0.0,
                                            255.0,
                                            0.0
                                        ),
                                        2
                                    ) // Green
                                }

                                // The bitmap is sized from the Mat's columns and rows, because
                                // matToBitmap needs the two to have the same dimensions.
                                val bitmap = Bitmap.createBitmap(
                                    srcCopy.cols(),
                                    srcCopy.rows(),
                                    Bitmap.Config.ARGB_8888
                                )
                                Utils.matToBitmap(srcCopy, bitmap)
                                // Assigning a new bitmap to the state value makes ZoomableImage
                                // recompose and show the marks.
                                questions.cameraBitmap.value = bitmap

                                // The first answer row holds the roll number digits (at most 7)
                                val number = Math.min(it.get(0).size, 7)
                                // An empty first row leaves number at 0, so the loop never runs
                                // and the roll number sent is 0.
                                var rollNumber = 0
                                for (i in 0 until number) {
                                    // Each digit is weighted by a power of ten that falls from
                                    // left to right. For example, digits [3, 1, 4] give number 3
                                    // and 3*100 + 1*10 + 4*1 = 314. Digits after the seventh are
                                    // ignored.
                                    rollNumber += it.get(0).get(i) * 10.0.pow(number - i - 1).toInt()
                                }


                                // The result is a new list, so the row list that
                                // markSelectedOption passed in is left unchanged.
                                val answersEdited: ArrayList<ArrayList<Int>> = ArrayList()

                                val rollNumberAnswers = arrayListOf<Int>(rollNumber)
                                answersEdited.add(rollNumberAnswers)

                                // Row 0 is skipped because it has already been replaced by the
                                // single-element roll number row. The rows after it are added as
                                // they are, in order.
                                for (j in 1 until it.size) {
                                    answersEdited.add(it.get(j))

                                }

                                // The payload is the List toString form, for example [[314], [2],
                                // []]. It is not sent if the web view has not yet created the
                                // bridge.
                                webInterface.element?.sendDataToWebView(answersEdited.toString())
                            }
                        }
                    }
                )
            }


            // The factory builds the bridge before the page loads and stores it in the shared Ref.
            // That Ref is the only way the tap callback reaches the page.
            AndroidView(factory = { context ->
                val webView = WebView(context)
                webInterface.element = CameraActivity200Questions.WebAppInterface(context, webView);
                // Configure the WebView layout
                webView.layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                // Set WebView settings
                webView.settings.javaScriptEnabled = true
                webView.settings.domStorageEnabled = true
                webView.settings.databaseEnabled = true

                // Attach the WebAppInterface
                webInterface.element?.let {
                    webView.addJavascriptInterface(
                        it, // Instance of WebAppInterface
                        "Android"    // JavaScript interface name
                    )
                }
                webView
            }, update = { webView ->
                // Load the URL
                webView.loadUrl(url)
            })
        }
    }
}
