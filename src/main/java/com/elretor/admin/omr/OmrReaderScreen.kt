package com.elretor.admin.omr

import android.content.Context
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.elretor.admin.ZoomableImage

/**
 * The camera frame above the result page. A tap on the frame goes to the activity's
 * markSelectedOption; the marks are then redrawn on the stored frame and the answers are sent to
 * the page, in the same form the detection sends them.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun OmrReaderScreen(
    url: String,
    activity: OmrReaderActivity,
    onWebInterfaceCreated: (OmrReaderActivity.WebAppInterface) -> Unit
) {
    // The bridge the taps send through, set once the web view exists
    val webInterface = remember { mutableStateOf<OmrReaderActivity.WebAppInterface?>(null) }
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        BoxWithConstraints {
            // The box width in pixels, which the square image fills
            val screenWidth = maxWidth.value * LocalDensity.current.density

            ZoomableImage(
                scale = activity.scale,
                rotation = activity.rotation,
                offset = activity.offset,
                painter = BitmapPainter(activity.cameraBitmap.value.asImageBitmap()),
                onOptionSelected = { x: Float, y: Float ->
                    activity.markSelectedOption(
                        activity.cameraBitmap,
                        x,
                        y,
                        screenWidth,
                        activity.mainData,
                        activity.answers,
                        activity.omrBubbles,
                        activity.omrRollNumberBubbles
                    ) { answers ->
                        // Nothing is redrawn until a detection has stored a frame
                        if (activity.srcWithOutBubbles != null) {
                            activity.showMarks()
                            webInterface.value?.sendDataToWebView(answers.toString())
                        }
                    }
                }
            )
        }

        AndroidView(
            factory = { context: Context ->
                WebView(context).apply {
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    settings.databaseEnabled = true
                    // Registered as "Android" before the page loads, so the page can reach it
                    val bridge = OmrReaderActivity.WebAppInterface(activity, this)
                    addJavascriptInterface(bridge, "Android")
                    webInterface.value = bridge
                    onWebInterfaceCreated(bridge)
                    loadUrl(url)
                }
            }
        )
    }
}
