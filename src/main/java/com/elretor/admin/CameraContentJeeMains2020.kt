/*
 * Shows the camera image in a zoomable view above a WebView and links the two through the
 * activity. A tap goes to mains.markSelectedOption, and its callback receives the results. The
 * callback draws the sheet's detected bubble points on a copy of the unmarked image and swaps the
 * displayed bitmap. It then reshapes the results and sends them as a string to the page. The
 * activity's scale, rotation, offset and cameraBitmap are shared with the image. The webInterface
 * Ref is filled by the WebView factory and read by the tap handler.
 */
package com.elretor.admin

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.os.Bundle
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

internal class CameraContentJeeMains2020(private val url:String, private val mains:CameraActivityJeeMains2020,private val webInterface: Ref.ObjectRef<CameraActivityJeeMains2020.WebAppInterface>) {
    /**
     * The operator form lets a caller compose this layout by calling the instance like a function.
     */
    @SuppressLint("JavascriptInterface")
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    operator fun invoke() {
        // The Column stacks the image at the top and the WebView under it.
        Column(Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            BoxWithConstraints{
                val density = LocalDensity.current
                // Converts the Dp width to pixels. For example, 360.dp at density 3.0 gives 1080.
                val screenWidth = maxWidth * density.density / 1.dp
                // The tap offsets go to markSelectedOption together with the pixel width computed
                // above. Its callback receives the detected entries as result.
                ZoomableImage(
                    scale = mains.scale,
                    rotation = mains.rotation,
                    offset = mains.offset,
                    painter = BitmapPainter(mains.cameraBitmap.value.asImageBitmap()),
                    onOptionSelected = { offsetX, offsetY ->
                        mains.markSelectedOption(
                            mains.cameraBitmap,
                            offsetX,
                            offsetY,
                            screenWidth
                        ) { result ->
                            mains.srcWithOutBubbles.clone()?.let {
                                // Drawing on a clone leaves srcWithOutBubbles unmarked, so each
                                // result is drawn on a clean image.
                                val clonedSrc = it
                                // The roll number points are drawn as small filled-looking rings:
                                // radius 2, thickness 2. Only channel 1 is set, so they show green
                                // in both RGB and BGR order.
                                for (omrRollNumberMark in mains.omrRollNumberBubbles) {
                                    Imgproc.circle(
                                        clonedSrc,
                                        Point(
                                            omrRollNumberMark.x,
                                            omrRollNumberMark.y
                                        ),
                                        2,
                                        Scalar(0.0, 255.0, 0.0),
                                        2
                                    )
                                }
                                // omrBubbles is a list of groups, and every mark in every group is
                                // drawn the same way.
                                for (omrBubble in mains.omrBubbles) {
                                    for (omrMark in omrBubble) {
                                        Imgproc.circle(
                                            clonedSrc,
                                            Point(
                                                omrMark.x,
                                                omrMark.y
                                            ), 2, Scalar(0.0, 255.0, 0.0), 2
                                        )
                                    }
                                }
                                // Drops the alpha channel in place before copying the Mat into the
                                // ARGB_8888 bitmap.
                                Imgproc.cvtColor(clonedSrc, clonedSrc, Imgproc.COLOR_RGBA2RGB)
                                // The bitmap width comes from the Mat's columns and its height
                                // from its rows, so matToBitmap gets matching sizes.
                                val bitmap =
                                    Bitmap.createBitmap(
                                        clonedSrc.cols(),
                                        clonedSrc.rows(),
                                        Bitmap.Config.ARGB_8888
                                    )
                                Utils.matToBitmap(clonedSrc, bitmap)
                                // The clone's native memory is released once its pixels have been
                                // copied into the bitmap.
                                clonedSrc.release()
                                // The painter above reads cameraBitmap.value, so the marked image
                                // replaces the shown one when the layout recomposes.
                                mains.cameraBitmap.value = bitmap
                                // result must be non-empty, because index 0 is read unguarded. Its
                                // strings are joined into one roll number.
                                val rollNo =
                                    (if (result[0].joinToString("").length > 0)
                                        remXFromString(result[0].joinToString(""))
                                    else "")
                                val rollNoList = arrayListOf<ArrayList<String>>()
                                // Entry 0 of the output is a one-element list holding the joined
                                // roll number.
                                rollNoList.add(arrayListOf(rollNo))
                                (1 until result.size).forEach { i ->
                                    if ((i in 21 until 26) || (i in 46 until 51) || (i in 71 until 76)) {
                                        // Indices 21..25, 46..50 and 71..75 keep only their first
                                        // string, with X removed and leading zeroes stripped.
                                        // result[i] must hold at least one string there, and an
                                        // empty first string stays empty.
                                        rollNoList.add(arrayListOf((if (result[i][0].length > 0) removeLeadingZeroes(
                                            remXFromString(result[i][0])
                                        ) else "")))
                                    }else{
                                        // Other entries are added as the same list object, not a
                                        // copy.
                                        rollNoList.add(result[i])
                                    }
                                }
                                println(rollNoList.toString())
                                val bundle = Bundle()
                                bundle.putString("omr_type", "Jee_mains_2020")
                                // One "omr_detected" event is logged per delivered result, tagged
                                // with the sheet type.
                                mains.firebaseAnalytics.logEvent("omr_detected", bundle)
                                // ArrayList.toString gives a bracketed nested form such as
                                // [[roll], [a, b], …], which is what the page receives.
                                webInterface.element?.sendDataToWebView(rollNoList.toString())
                            }
                        }
                    }
                )
            }
            // Keying on url keeps one lambda instance across recompositions until url changes.
            val update: (WebView) -> Unit = remember(url) {
                { webView ->
                    webView.loadUrl(url)
                }
            }

            // update runs after the factory, and again when the remembered lambda changes with
            // url. Each new url is therefore loaded into the same WebView.
            AndroidView(
                factory = { context ->
                    // Create the WebView instance only once during initial composition
                    WebView(context).apply {
                        // The interface must be stored here, before the let below registers it.
                        // The tap handler reaches the WebView only through this shared Ref, so
                        // results produced before the factory runs are dropped.
                        webInterface.element = CameraActivityJeeMains2020.WebAppInterface(context,this)
                        // MATCH_PARENT lets the WebView fill the space the Column leaves under the
                        // image.
                        layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )
                        // The page's scripts need JavaScript enabled, and DOM storage lets them
                        // use localStorage.
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        settings.databaseEnabled = true

                        // Registering inside the factory puts the "Android" object in place before
                        // update first calls loadUrl. Injected objects appear in JavaScript only
                        // after the next page load.
                        webInterface.element?.let {
                            // Page scripts reach the interface under the name "Android", for
                            // example window.Android.
                            addJavascriptInterface(
                                it, "Android"
                            )
                        }
                    }
                },
                update = update
            )

        }
    }

}
