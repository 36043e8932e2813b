/*
 * Shows a painter as a square image that the user can pinch to zoom, rotate and pan with two or
 * more fingers, drag with one finger, and tap to report a point. The caller owns the scale,
 * rotation and offset states: the Box's pointer handler writes them, and the Image reads them
 * through its offset and graphicsLayer modifiers. Each gesture first runs a multi-pointer loop
 * that sends transform steps to onTransformGesture, then a single-pointer drag phase.
 * onTransformGesture uses the image center, which the image measures on every layout, so that the
 * touched point stays under the fingers while zooming.
 */
package com.elretor.admin

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitTouchSlopOrCancellation
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculateCentroidSize
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateRotation
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.gestures.forEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.consumeAllChanges
import androidx.compose.ui.input.pointer.consumePositionChange
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.positionChangeConsumed
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

@ExperimentalFoundationApi
@Composable
fun ZoomableImage(
    scale: MutableState<Float>,
    rotation: MutableState<Float>,
    offset: MutableState<Offset>,
    painter: Painter,
    backgroundColor: Color = Color.Transparent,
    shape: Shape = RectangleShape,
    contentScale: ContentScale = ContentScale.Fit,
    borderColor: Color = Color.Black,
    borderWidth: Dp = 2.dp,
    onOptionSelected: (x: Float, y: Float) -> Unit
) {
    // Holds the drag distance already travelled past touch slop, which is added to offset only
    // when the drag ends with a lift.
    val dragOffset = remember { mutableStateOf(Offset.Zero) }
    // Center of the image in the Box's coordinates, written after each layout and read by
    // onTransformGesture.
    val imageCenter = remember { mutableStateOf(Offset.Zero) }
    val transformOffset = remember { mutableStateOf(Offset.Zero) }
    val modifier = Modifier
        .clip(shape)
        .background(backgroundColor)
        .border(borderWidth, borderColor)

    Box(
        modifier = modifier.pointerInput(Unit) {
            // Because this is always true, rotation is turned off for the whole gesture whenever
            // the rotation motion is still below slop at the moment slop is first crossed.
            val panZoomLock = true
            forEachGesture {
                awaitPointerEventScope {
                    var totalRotation = 0f
                    var zoom = 1f
                    var pan = Offset.Zero
                    var pastTouchSlop = false
                    var lockedToPanZoom = false

                    val touchSlop = viewConfiguration.touchSlop
                    var pan1 = Offset.Zero
                    var canDrag: Boolean
                    // Passing false here means the gesture still starts when the down event was
                    // already consumed, for example by the image's tap detector.
                    val down: PointerInputChange = awaitFirstDown(false)

                    //pinch protection
                    var event: PointerEvent
                    var eventCount = 0
                    do {
                        event = awaitPointerEvent()
                        // If any change's position is already consumed, the loop ends and the drag
                        // phase starts.
                        canDrag = !event.changes.any { it.positionChangeConsumed() }
                        // a single pointer only waits a few events before the drag starts
                        val keepWaiting = if (event.changes.size > 1) {
                            if (canDrag) {
                                val zoomChange = event.calculateZoom()
                                val rotationChange = event.calculateRotation()
                                val panChange = event.calculatePan()

                                if (!pastTouchSlop) {
                                    zoom *= zoomChange
                                    totalRotation += rotationChange
                                    pan += panChange

                                    // Rotation is measured as an arc length so it can be compared
                                    // with touch slop in pixels. For example, 5 degrees at a
                                    // centroid size of 100 px gives about 8.7 px.
                                    val centroidSize = event.calculateCentroidSize(useCurrent = false)
                                    val zoomMotion = abs(1 - zoom) * centroidSize
                                    val rotationMotion = abs(totalRotation * PI.toFloat() * centroidSize / 180f)
                                    val panMotion = pan.getDistance()

                                    if (zoomMotion > touchSlop || rotationMotion > touchSlop || panMotion > touchSlop) {
                                        pastTouchSlop = true
                                        // After slop is crossed, this decides once whether
                                        // rotation stays locked.
                                        lockedToPanZoom = panZoomLock && rotationMotion < touchSlop
                                    }
                                }

                                if (pastTouchSlop) {
                                    val centroid = event.calculateCentroid(useCurrent = false)
                                    val effectiveRotation = if (lockedToPanZoom) 0f else rotationChange
                                    if (effectiveRotation !=0f ||
                                        zoomChange != 1f ||
                                        panChange != Offset.Zero) {
                                        onTransformGesture(offset, scale, rotation, imageCenter, transformOffset, centroid, panChange, zoomChange, effectiveRotation)
                                    }
                                    // Changes are consumed only after slop, so before that other
                                    // handlers can still use small movements.
                                    event.changes.forEach {
                                        if (it.positionChanged()) {
                                            it.consumeAllChanges()
                                        }
                                    }
                                }
                            }
                            true
                        } else {
                            // eventCount counts every event, multi-pointer ones included. Counts 0
                            // to 3 keep waiting, so after a long pinch, lifting down to one finger
                            // ends the loop at once.
                            eventCount <= 3
                        }
                        eventCount++
                    } while (canDrag && event.changes.any { it.pressed } && keepWaiting)

                    //drag part:
                    var dragChange: PointerInputChange?
                    do {
                        // The callback consumes the change that crosses slop, which ends this
                        // loop. pan1 keeps the distance moved beyond slop.
                        dragChange = awaitTouchSlopOrCancellation(down.id) { change: PointerInputChange, over: Offset ->
                            change.consumePositionChange()
                            pan1 = over
                        }
                    } while (dragChange != null && !dragChange.positionChangeConsumed())
                    // A null result means the pointer went up or was cancelled before slop, so no
                    // drag happens.
                    if (dragChange == null) return@awaitPointerEventScope

                    dragOffset.value = Offset.Zero
                    dragOffset.value += pan1
                    // While dragging, offset follows each position change. The slop overshoot in
                    // dragOffset is not included yet.
                    if (drag(dragChange.id) {
                            offset.value += it.positionChange()
                            it.consumePositionChange()
                        }) {
                        // drag returns true only when the pointer lifts normally. On cancellation
                        // the overshoot is never added.
                        offset.value += dragOffset.value
                    }
                }
            }
        },
        contentAlignment = Alignment.TopStart) {
        // fillMaxWidth with aspectRatio 1 makes the image a square as wide as the Box. The
        // graphicsLayer scales and rotates it around its own center.
        Image(
            painter = painter,
            contentDescription = null,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .offset { IntOffset(offset.value.x.roundToInt(), offset.value.y.roundToInt()) }
                .graphicsLayer(
                    scaleX = scale.value,
                    scaleY = scale.value,
                    rotationZ = rotation.value
                )
                .onGloballyPositioned { layoutCoordinates ->
                    val x = layoutCoordinates.size.width.toFloat() / 2
                    val y = layoutCoordinates.size.height.toFloat() / 2
                    // Converting through window coordinates moves the midpoint into the parent's
                    // space, which is the same space as the gesture centroid. With no parent the
                    // center falls back to zero.
                    val center = layoutCoordinates.localToWindow(Offset(x, y))
                    imageCenter.value =
                        layoutCoordinates.parentLayoutCoordinates?.windowToLocal(center) ?: Offset.Zero
                }
                .pointerInput(Unit) {
                    // The tap is placed after the graphicsLayer, so the x and y sent to
                    // onOptionSelected are in the image's own untransformed coordinates.
                    detectTapGestures(
                        onTap = { tapOffset ->
                            onOptionSelected(tapOffset.x, tapOffset.y)
                        }
                    )

                },
            contentScale = contentScale
        )
    }
}

/**
 * Applies one step of pan, zoom and rotation, then replaces the offset so that the image point
 * under the centroid stays under it.
 */
private fun onTransformGesture(
    offset: MutableState<Offset>,
    scale: MutableState<Float>,
    rotation: MutableState<Float>,
    imageCenter: MutableState<Offset>,
    transformOffset: MutableState<Offset>,
    centroid: Offset, pan: Offset, zoom: Float, rotationChange: Float
) {
    offset.value += pan
    scale.value *= zoom
    rotation.value += rotationChange

    // (x, y) is the vector from the image center to the centroid.
    val x: Float = centroid.x - imageCenter.value.x
    val y: Float = centroid.y - imageCenter.value.y
    // atan(y/x) only gives angles in the right half-plane, so r takes the sign of x to flip the
    // vector back when x is negative.
    val r: Float = zoom * sqrt(x * x + y * y) * (if (x > 0) 1 else -1)
    // Adds the rotation step, converted from degrees to radians, so that (gcX, gcY) is the old
    // vector scaled by zoom and rotated.
    val alpha: Double = atan(y.toDouble() / x) + rotationChange * (PI / 180)
    val gcX = r * cos(alpha)
    val gcY = r * sin(alpha)
    // imageCenter comes from the last layout, so imageCenter minus the just-panned offset is half
    // the image size minus pan. The new center therefore lands at centroid + pan - gc. Example:
    // center (100,100), old offset zero, no pan or rotation, zoom 2, centroid (150,100) give gc
    // (100,0) and offset (-50,0). The center moves to (50,100), and the point that was 50 px to
    // its right is now scaled to 100 px and stays at 150.
    transformOffset.value = centroid - (imageCenter.value - offset.value) - Offset(gcX.toFloat(), gcY.toFloat())

    // This overwrites the pan-only offset from the first step. The pan is already included in
    // transformOffset.
    offset.value = transformOffset.value
}
