/*
 * Builds two Compose screens, each a zoomable camera image above a full-size JavaScript-enabled
 * WebView. In the JEE Mains screen, a tap at (x, y) goes with the available pixel width to
 * mains.markSelectedOption. Its callback redraws green circles over every roll-number and answer
 * bubble on a copy of srcWithOutBubbles, shows that copy, and folds the first seven entries of the
 * first row into one roll number. It then sends that number with the remaining rows to the page.
 * The WebAppInterface is created inside the WebView factory and kept in the shared Ref, so sending
 * only reaches the page once the WebView exists.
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
import androidx.compose.runtime.remember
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

/**
 * A composable function value; webInterface is shared by reference so the interface set in the
 * WebView factory becomes visible to the tap callback.
 */
class CameraContentJeeMains2023(
    private val url: String,
    private val mains: CameraActivityJeeMains2023,
    private val webInterface: Ref.ObjectRef<CameraActivityJeeMains2023.WebAppInterface>
) :  @Composable () -> Unit {
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    override fun invoke() {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            BoxWithConstraints() {
                // Available width in pixels
                val screenWidth: Float = (maxWidth * LocalDensity.current.density) / 1.dp
                ZoomableImage(scale = mains.scale,
                    rotation= mains.rotation,
                    offset = mains.offset,
                    painter = BitmapPainter(mains.cameraBitmap.value.asImageBitmap()),
                    onOptionSelected = { x, y ->
                        mains.markSelectedOption(
                            mains.cameraBitmap,
                            x, y, screenWidth
                        ) {

                            // Marks go on a clone so srcWithOutBubbles stays free of circles for
                            // later taps; when it is null nothing is redrawn or sent.
                            val clonedImageBitmap = mains.srcWithOutBubbles?.clone()
                            if (clonedImageBitmap != null) {
                                for (omrRollNumberPoint in mains.omrRollNumberBubbles) {
                                    // Radius 4, thickness 2, green, the same marks
                                    // FrameResultHandler draws.
                                    Imgproc.circle(
                                        clonedImageBitmap,
                                        Point(omrRollNumberPoint.x.toDouble(), omrRollNumberPoint.y.toDouble()),
                                        4, Scalar(0.0, 255.0, 0.0), 2)
                                }
                                for (omrBubbleRow in mains.omrBubbles) {
                                    for (omrPoint in omrBubbleRow) {
                                        Imgproc.circle(
                                            clonedImageBitmap,
                                            Point(omrPoint.x.toDouble(), omrPoint.y.toDouble()), 4,
                                            Scalar(0.0, 255.0, 0.0),
                                            2
                                        )
                                    }
                                }

                                // Width and height come from the Mat's columns and rows because
                                // matToBitmap needs equal sizes.
                                val bitmap =
                                    Bitmap.createBitmap(clonedImageBitmap.cols(), clonedImageBitmap.rows(), Bitmap.Config.ARGB_8888)
                                Utils.matToBitmap(clonedImageBitmap, bitmap)
                                mains.cameraBitmap.value = bitmap

                                // The result must hold at least one row; with fewer than seven
                                // entries in it nothing is sent. Digits 1,2,3,4,5,6,7 give roll
                                // 1234567.
                                if (it[0].size > 6) {
                                    // The first seven entries are the roll number digits
                                    val roll = it[0][0] * 1000000 + it[0][1] * 100000 + it[0][2] * 10000 + it[0][3] * 1000 + it[0][4] * 100 + it[0][5] * 10 + it[0][6] * 1

                                    val response = ArrayList<ArrayList<Int>>()
                                    response.add(arrayListOf(roll))
                                    // Later rows are copied unchanged, so toString yields text
                                    // such as [[1234567], [2, 0]].
                                    for (i in 1 until it.size) {
                                        response.add(it[i])
                                    }

                                    // Nothing is sent while the Ref is still empty.
                                    webInterface.element?.sendDataToWebView(response.toString())
                                }

                            }
                        }
                    })
            }

            AndroidView(
                factory = { context ->
                    WebView(context).apply {
                        // Created here because it needs this WebView.
                        webInterface.element =
                            CameraActivityJeeMains2023.WebAppInterface(context, this)
                        this.layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        settings.databaseEnabled = true
                        // Pages reach the interface under the JavaScript name Android.
                        webInterface.element?.let { addJavascriptInterface(it, "Android") }
                    }
                },
                update = {
                    it.loadUrl(url)
                }
            )
        }
    }
}

/**
 * Same layout as the JEE Mains screen with its parts delegated; remember(url) keeps one
 * LoadUrlAction until url changes.
 */
class CameraContentNeet(private val url : String, private val neet: CameraActivityNeet, private val webInterface : Ref.ObjectRef<CameraActivityNeet.WebAppInterface>) {
    @Composable
    operator fun invoke() {
        Column {
            BoxWithConstraints {
                ZoomableImageContent(neet, webInterface)(this)
            }

            AndroidView(
                factory = WebViewFactory(webInterface),
                update = remember(url) { LoadUrlAction(url) }
            )
        }
    }

}
