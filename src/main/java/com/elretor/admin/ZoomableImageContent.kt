/*
 * Composable content that shows the activity's camera bitmap in a ZoomableImage, driven by the
 * activity's scale, rotation and offset state. Taps that select an option go to a
 * MarkSelectedOptionHandler together with the box width in pixels.
 */
package com.elretor.admin

import android.graphics.Bitmap
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import kotlin.jvm.internal.Ref

class ZoomableImageContent(private val neet: CameraActivityNeet, private val webInterface : Ref.ObjectRef<CameraActivityNeet.WebAppInterface>) {

    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    operator fun invoke(
        boxScope: BoxWithConstraintsScope
    ) {
        // Available width in pixels
        val screenWidth = (boxScope.maxWidth * LocalDensity.current.density) / 1.dp

        ZoomableImage(
            neet.scale,
            neet.rotation,
            neet.offset,
            BitmapPainter(
                (neet.cameraBitmap.value as Bitmap).asImageBitmap()
            ),
            onOptionSelected = MarkSelectedOptionHandler(neet, screenWidth, webInterface)
        )    }
}
