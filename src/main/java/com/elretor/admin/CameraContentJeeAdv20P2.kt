/*
 * Builds the scanner screen: the captured sheet as a zoomable image above a WebView that loads the
 * given page. A tap goes to the activity's markSelectedOption. Its callback redraws every stored
 * bubble on a clean copy of the last frame and shows it. It then turns the answers into strings,
 * cleans up some rows, logs an omr_detected event and sends the list to the page. The WebView
 * factory fills the shared web interface holder, which lets results reach the page.
 */
package com.elretor.admin

import android.graphics.Bitmap
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.viewinterop.AndroidView
import kotlin.jvm.internal.Ref
import org.opencv.android.Utils
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc

class CameraContentJeeAdv20P2(
    private val url: String,
    private val activity: CameraActivityJeeAdv20P2,
    private val webInterface: Ref.ObjectRef<CameraActivityJeeAdv20P2.WebAppInterface>
) {
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    fun Content() {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            BoxWithConstraints {
                val density = LocalDensity.current
                // maxWidth in dp times density gives pixels, e.g. 360 dp at density 3 is 1080 px;
                // dividing by 1f leaves the value as it is.
                val screenWidth = this.maxWidth.value * density.density / 1f;

                ZoomableImage(
                    scale = activity.scale,
                    rotation = activity.rotation,
                    offset = activity.offset,
                    painter = BitmapPainter(activity.cameraBitmap.value.asImageBitmap()),
                    onOptionSelected = { x, y ->

                        activity.markSelectedOption(
                            activity.cameraBitmap,
                            x,
                            y,
                            screenWidth
                        ) {
                            // Nothing is redrawn or sent until srcWithOutBubbles has been set.
                            // Drawing happens on a clone, so the stored frame stays unmarked.
                            val dst = activity.srcWithOutBubbles
                            if (dst != null) {
                                val img = dst.clone()

                                //*************OMR*************
                                for (bubble in activity.omrRollNumberBubbles)
                                    Imgproc.circle(
                                        img,
                                        Point(bubble.x, bubble.y),
                                        2,
                                        Scalar(0.0, 255.0, 0.0),
                                        2
                                    );
                                // Here omrBubbles is a list of rows of points, so every point of
                                // every row is drawn.
                                for (bubbleRow in activity.omrBubbles)
                                    for (bubble in bubbleRow)
                                        Imgproc.circle(
                                            img,
                                            Point(bubble.x, bubble.y),
                                            2,
                                            Scalar(0.0, 255.0, 0.0),
                                            2
                                        )


                                // Drops the alpha channel before the copy into the ARGB bitmap;
                                // img is released once copied.
                                Imgproc.cvtColor(img, img, Imgproc.COLOR_RGBA2RGB)

                                val bmp = Bitmap.createBitmap(
                                    img.cols(),
                                    img.rows(),
                                    Bitmap.Config.ARGB_8888
                                )
                                Utils.matToBitmap(img, bmp)
                                img.release()


                                activity.cameraBitmap.value = bmp

                                //*************OMR*************

                                val newList = mutableListOf<ArrayList<String>>()
                                // The digits are joined into one string, e.g. ["1", "2", "3"]
                                // becomes "123", before remXFromString; an empty join gives "".
                                val rollNumber =
                                    if (it[0].joinToString(separator = "").isNotEmpty())
                                        remXFromString(
                                            it[0].joinToString(separator = "")
                                        )
                                    else ""
                                // The first entry is collapsed into a single joined value
                                newList.add(arrayListOf(rollNumber))
                                // Entries 13..18, 31..36 and 49..54, six per block, keep only
                                // their first string. That string is passed through remXFromString
                                // and removeLeadingZeroes, or left as "" when empty. Every other
                                // entry is copied as it is.
                                for (i in 1..<it.size)
                                    if (
                                        (i in 13..<19) ||
                                        (i in 31..<37) ||
                                        (i in 49..<55)
                                    ) {
                                        val answer = it[i][0]
                                        newList.add(
                                            if (answer.isNotEmpty())
                                                arrayListOf(
                                                    removeLeadingZeroes(
                                                        remXFromString(answer)
                                                    )
                                                )
                                            else
                                                arrayListOf("")
                                        )
                                    } else
                                        newList.add(it[i])
                                val bundle = Bundle()
                                bundle.putString(
                                    "omr_type",
                                    "2k20_p1"
                                )
                                // Logged with omr_type 2k20_p1 each time a tap reaches this point
                                // with a stored frame.
                                activity.firebaseAnalytics.logEvent(
                                    "omr_detected",
                                    bundle
                                )

                                webInterface.element?.sendDataToWebView(newList.toString())
                            }
                        }
                    })
            }
            // The factory creates the WebView and stores a new WebAppInterface in the shared
            // holder. It turns on JavaScript, DOM storage and database support and exposes the
            // interface to page script under the name Android.
            AndroidView(
                factory = { context ->
                    WebView(context).apply {
                        webInterface.element =
                            CameraActivityJeeAdv20P2.WebAppInterface(context, this)
                        layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        settings.databaseEnabled = true
                        webInterface.element?.let { addJavascriptInterface(it, "Android") }
                    }
                },
                update = { webView -> webView.loadUrl(url) }
            )
        }
    }
}
