package com.elretor.admin

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.viewinterop.AndroidView
import kotlin.jvm.internal.Ref

class CameraContent(private val url : String, private val neet: CameraActivityNeet, private val webInterface : Ref.ObjectRef<CameraActivityNeet.WebAppInterface>) {
    @Composable
    operator fun invoke() {
        Column {
            BoxWithConstraints {
                // The zoomable image sits above the web view in the column.
                ZoomableImageContent(neet, webInterface)(this)
            }

            AndroidView(
                factory = WebViewFactory(webInterface),
                update = remember(url) { LoadUrlAction(url) }
            )
        }
    }

}
