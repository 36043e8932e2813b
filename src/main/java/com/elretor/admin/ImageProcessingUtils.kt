/*
 * Locates a four-cornered sheet in a camera frame, straightens it, and then measures and filters
 * the contours found on it. detectOMR converts the frame to gray, blurs it and finds its edges,
 * keeps the largest quadrilateral and passes its corners to orderPoints. fourPointTransform relies
 * on that top-left, top-right, bottom-right, bottom-left order when it warps the sheet flat and
 * pads it square through createSquareImage. The contour helpers work from centroids taken from
 * image moments, and either filter lists by region, brightness, area or size or test spacing and
 * alignment. The functions share no state, and toBitmap and convertSrcMatToBitMap move pixels
 * between camera Image, Mat and Bitmap.
 */
package com.elretor.admin

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import android.media.Image
import org.opencv.android.Utils
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sqrt

fun orderPoints(corners: MatOfPoint2f): MatOfPoint2f {
//    Orders the corners as top-left, top-right, bottom-right, bottom-left
    val cornerPointsList = corners.toList()
    // Destructuring reads the first four points, so any extra points are ignored and fewer than
    // four throws IndexOutOfBoundsException.
    val (tl, tr, br, bl) = cornerPointsList

    val points = ArrayList<Point>() // Initialize array which will contain ordered points
    val x_sorted = arrayListOf<Point>(tl, tr, br, bl) // store all points
    // The smallest x+y is top-left and the largest is bottom-right, while the largest x-y is
    // top-right and the smallest is bottom-left. For (0,0), (10,0), (10,5), (0,5) the sums are 0,
    // 10, 15, 5 and the differences are 0, 10, 5, -5. On ties, indexOf picks the earliest input
    // point.
    val x_sums = x_sorted.map { p -> p.x + p.y }
    val TL = x_sorted[x_sums.indexOf(x_sums.min())]
    val BR = x_sorted[x_sums.indexOf(x_sums.max())]

    val x_diff = x_sorted.map { p -> p.x - p.y }
    val TR = x_sorted[x_diff.indexOf(x_diff.max())]
    val BL = x_sorted[x_diff.indexOf(x_diff.min())]

    points.add(TL)
    points.add(TR)
    points.add(BR)
    points.add(BL)

    // The points are returned in the order they were added: top-left, top-right, bottom-right,
    // bottom-left.
    val (p1,p3,p2,p4) = points
    return MatOfPoint2f(
        p1,
        p3,
        p2,
        p4
    )
}

fun detectOMR(src: Mat): MatOfPoint2f? {
//    Finds the ordered corners of the largest four-sided contour among the five biggest ones
    var edges = Mat(src.rows(), src.cols(), src.type())
    var gray = Mat(src.rows(), src.cols(), src.type())

    // The conversion expects a three-channel BGR input, and the blur smooths noise before Canny
    // marks edges with hysteresis thresholds 75 and 200.
    Imgproc.cvtColor(src, gray, Imgproc.COLOR_BGR2GRAY)
    Imgproc.GaussianBlur(gray, gray, Size(5.0, 5.0),0.0)
    Imgproc.Canny(gray, edges, 75.0, 200.0)

    val contours = ArrayList<MatOfPoint>()
    val hierarchy = Mat()
    // A clone is passed so that contour finding leaves edges unaltered, and RETR_LIST returns
    // every contour without nesting.
    Imgproc.findContours(edges.clone(), contours, hierarchy, Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE)

    // Contours are sorted by area, largest first, and only the five largest are tried.
    val contoursSorted = contours.sortedWith { contour1, contour2 -> compareValues(Imgproc.contourArea(contour2), Imgproc.contourArea(contour1)) }
    for (contour in contoursSorted.take(5)) {
        val contour2f = MatOfPoint2f(*contour.toArray())

        val perimeter = Imgproc.arcLength(contour2f, true)

        val approx = MatOfPoint2f()
        // Simplifies the outline with a tolerance of 2% of its perimeter, so a slightly ragged
        // rectangle collapses to four vertices.
        Imgproc.approxPolyDP(contour2f, approx, 0.02 * perimeter, true)

        if (approx.toArray().size == 4) {
            // The area test uses the unsimplified contour. The first quadrilateral above 2e5
            // square pixels wins, and null is returned when none of the five qualifies.
            if (Imgproc.contourArea(contour) > 2e5) {
                return orderPoints(approx)
            }
        }
    }
    return null
}
fun areContoursAligned(contours: List<MatOfPoint>, xTolerance: Double, distanceTolerance: Double): Boolean {
//    Checks that the centroids are evenly spaced and share nearly the same x
    val centroids = mutableListOf<Point>()
    for (contour in contours) {
        val moments = Imgproc.moments(contour)
        // A centroid is a first-order moment divided by the area m00, so a zero-area contour
        // yields NaN or infinite coordinates.
        val centerX = moments.m10 / moments.m00
        val centerY = moments.m01 / moments.m00
        centroids.add(Point(centerX, centerY))
    }

    val distancesBetweenConsecutivePoints = mutableListOf<Double>()
    for (i in 1 until centroids.size) {
        val deltaX = centroids[i].x - centroids[i - 1].x
        val deltaY = centroids[i].y - centroids[i - 1].y
        val distance = Math.sqrt(deltaX.pow(2) + deltaY.pow(2))
        distancesBetweenConsecutivePoints.add(distance)
    }

    // Population standard deviation of the gaps between consecutive centroids, taken in list
    // order. Centroids at y 0, 10, 20 with equal x give gaps of 10 and 10 and a deviation of 0.
    val meanDistance = distancesBetweenConsecutivePoints.average()
    val squaredDeviations = distancesBetweenConsecutivePoints.map { (it - meanDistance).pow(2) }
    val std = sqrt(squaredDeviations.sum() / distancesBetweenConsecutivePoints.size)

    val xValues = centroids.map { it.x }
    val meanXOfCentroids = xValues.average()
    val squaredDeviationsOfCentroids = xValues.map { (it - meanXOfCentroids).pow(2) }
    val stdX = sqrt(squaredDeviationsOfCentroids.sum() / xValues.size)

    // With fewer than two contours the gap list is empty and its average and deviation are NaN, so
    // this comparison is false and the function returns false.
    val distanceAligned = std <= distanceTolerance
    val xAligned = stdX <= xTolerance
    val aligned = distanceAligned && xAligned

    return aligned
}

fun getCentroidY(contour: MatOfPoint): Double {
//    To find the centroid y of a contour
    val moments = Imgproc.moments(contour)
    return moments.m01 / moments.m00
}

fun getCentroidX(contour: MatOfPoint): Double {
//    To find the centroid x of a contour
    val moments = Imgproc.moments(contour)
    return moments.m10 / moments.m00
}

fun getCentroid(contour: MatOfPoint): Point {
//    To find the centroid of a contour
    val moments = Imgproc.moments(contour)
    return Point((moments.m10 / moments.m00), (moments.m01 / moments.m00))
}

fun getMidPoint(point1: Point, point2:Point): Point{
//    To find the mid point between two points
    return Point((point1.x + point2.x)/2, (point1.y + point2.y)/2)
}

fun createSquareImage(inputMat: Mat): Mat {
//    To make an image square by filling up the small side
    val dimension = maxOf(inputMat.width(), inputMat.height())
    val squareImage = Mat(
        dimension, dimension, inputMat.type(), Scalar(255.0, 255.0, 255.0)
    )

    // Integer division centres the input: a 300x200 image gets deltaHeight 50 and occupies rows 50
    // to 249. An odd difference leaves the extra row or column at the bottom or right.
    val deltaWidth = (dimension - inputMat.width()) / 2
    val deltaHeight = (dimension - inputMat.height()) / 2

    inputMat.copyTo(
        squareImage.submat(
            deltaHeight, deltaHeight + inputMat.height(), deltaWidth, deltaWidth + inputMat.width()
        )
    )

    return squareImage
}

fun fourPointTransform(image: Mat, corners: MatOfPoint2f?, extWidth: Double = 0.0, extHeight: Double = 0.0): Mat {
//    To obtain a image with four points as corners and with desired extensions on width or height
    try {
        if (corners != null) {
            // Corners must already be in top-left, top-right, bottom-right, bottom-left order, as
            // orderPoints returns them.
            val (topLeft, topRight, bottomRight, bottomLeft) = corners.toList()

            // The output size takes the longer edge of each opposite pair plus the requested
            // extension. Because the corners map onto the enlarged rectangle, the extension
            // stretches the sheet rather than adding a margin.
            val width = max(
                distance(bottomRight, bottomLeft),
                distance(topRight, topLeft)
            ) + extWidth
            val height = max(
                distance(topRight, bottomRight),
                distance(topLeft, bottomLeft)
            ) + extHeight

            val transformedCorners = MatOfPoint2f(
                Point(0.0, 0.0),
                Point(width, 0.0),
                Point(width, height),
                Point(0.0, height)
            )

            val perspectiveTransform =
                Imgproc.getPerspectiveTransform(corners, transformedCorners)

            // Width and height are truncated to whole pixels for the allocation.
            val transformedImage = Mat(height.toInt(), width.toInt(), CvType.CV_8UC1)
            Imgproc.warpPerspective(
                image,
                transformedImage,
                perspectiveTransform,
                Size(width, height)
            )

            //        creates a square image from the perspective transformed image
            return createSquareImage(transformedImage)
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
    // With null corners, or after any exception, the input Mat itself is returned, neither warped
    // nor squared.
    return image
}

fun distance(pointA: Point, pointB: Point): Double{
//    To find the distance between pointA and pointB
    val deltaX = pointA.x - pointB.x
    val deltaY = pointA.y - pointB.y
    val distance = sqrt(deltaX.pow(2.0) + deltaY.pow(2.0))
    return distance
}

fun meanWidth(contoursA: List<MatOfPoint>, contoursB: List<MatOfPoint>): Double {
//    To find the mean width between two consecutive list of contours
    var sum = 0.0
    for (index in contoursA.indices){
        // Contours are paired by index, so contoursB needs at least as many entries as contoursA.
        // An empty contoursA gives 0/0, which is NaN.
        sum += distance(getCentroid(contoursA[index]), getCentroid(contoursB[index]))
    }
    return sum/contoursA.size
}

fun meanDistanceOfConsecutiveContours(contours: List<MatOfPoint>): Double{
//    To find the mean distance of the consecutive contours in a list
    val centroids = contours.map {
        val centroidX = getCentroidX(it)
        val centroidY = getCentroidY(it)
        Point(centroidX, centroidY)
    }

    val distances = ArrayList<Double>()
    // This is the same consecutive-gap measure used in areContoursAligned. Fewer than two contours
    // leave the list empty and make the average NaN.
    for (index in 1..<centroids.size) {
        val deltaX = centroids[index].x - centroids[index - 1].x
        val deltaY = centroids[index].y - centroids[index - 1].y
        val distance = sqrt(deltaX.pow(2.0) + deltaY.pow(2.0))
        distances.add(distance)
    }

    return distances.average()
}

fun isPointInsideContour(point: Point, contour: MatOfPoint): Boolean {
//    To check whether a contour contains the point
    val convertedMat = MatOfPoint2f()
    // pointPolygonTest needs floating-point vertices, hence the conversion. With measureDist false
    // it returns 1 inside, 0 on the edge and -1 outside, so boundary points count as inside.
    contour.convertTo(convertedMat, CvType.CV_32F)
    return Imgproc.pointPolygonTest(convertedMat, point, false) >= 0.0
}

fun filterContoursWithinRect(startPoint: Point, width:Double, height:Double, contours: List<MatOfPoint>): ArrayList<MatOfPoint>{
//    To filter contours inside the region the function creates
    val validContours = ArrayList<MatOfPoint>()

    for (contour in contours) {
        val centroid = getCentroid(contour)
        val contourArea = Imgproc.contourArea(contour)
        // Rectangle edges are inclusive and only the centroid is tested, so a contour may extend
        // past the region. Contours with an area of 10 or less are dropped.
        if (
            startPoint.x <= centroid.x && centroid.x <= (startPoint.x + width) &&
            startPoint.y <= centroid.y && centroid.y <= (startPoint.y + height) && contourArea > 10.0
        ) {
            validContours.add(contour)
        }
    }
    return validContours
}

fun filterDarkContours(
    gray: Mat, contours: List<MatOfPoint>, threshold: Double = 220.0
): List<MatOfPoint> {
//    To filter contours with light regions inside them
    val filteredContours = mutableListOf<MatOfPoint>()

    for (contour in contours) {
        var whitePixels = 0

        // Only the contour's own boundary pixels are sampled, using y as row and x as column and
        // reading the first channel.
        for (point in contour.toList()) {
            if (gray.get(point.y.toInt(), point.x.toInt())[0] > threshold) whitePixels += 1
        }
        // A contour is kept when more than 60% of its boundary samples exceed threshold. Seven
        // bright points out of 10 give 0.7 and pass, exactly 6 of 10 does not, and an empty
        // contour gives NaN and is dropped.
        if (whitePixels.toDouble() / contour.toList().size > 0.6) {
            filteredContours.add(contour)
        }
    }

    return filteredContours.toList()
}

fun additionalFilterContours(
    contours: List<MatOfPoint>,
    maxArea: Double = 0.0,
    maxHeight: Double = 0.0,
    maxWidth: Double = 0.0
): ArrayList<MatOfPoint> {
//    To filter contours with conditional filters on area, height and width.
//    Use only when it is required.
    val validContours = ArrayList<MatOfPoint>()

    for (contour in contours) {
        // Each limit applies only when set above its floor: area above 10, height or width above
        // 0. A contour is rejected when its value reaches or exceeds the limit, so with maxArea
        // 500 an area of 499 passes and 500 does not.
        val localMaxAreaFilter =
            maxArea > 10.0 && !(maxArea > Imgproc.contourArea(contour))
        val localMaxHeightFilter =
            maxHeight > 0.0 && !(maxHeight > Imgproc.boundingRect(contour).height)
        val localMaxWidthFilter =
            maxWidth > 0.0 && !(maxWidth > Imgproc.boundingRect(contour).width)
        if (!localMaxAreaFilter && !localMaxHeightFilter && !localMaxWidthFilter) {
            // Whatever the limits, contours with an area of 10 or less are excluded.
            if (Imgproc.contourArea(contour) > 10.0) {
                validContours.add(contour)
            }
        }
    }
    return validContours
}

fun toBitmap(image: Image): Bitmap {
//    Convert the Image to bitmap
    if (image.format == ImageFormat.YUV_420_888){
       // The helper's result is used when it is non-null; otherwise the NV21 path below runs.
       val bitmap = BitmapUtils().getBitMap(image, 100)
        if (bitmap != null){
            return bitmap
        }
    }
    // Builds NV21 by copying the whole Y plane followed by plane 2, treated as interleaved VU
    // bytes. The copies advance each buffer's position.
    val yBuffer = image.planes[0].buffer
    val vuBuffer = image.planes[2].buffer

    val ySize = yBuffer.remaining()
    val vuSize = vuBuffer.remaining()

    val nv21 = ByteArray(ySize + vuSize)

    yBuffer.get(nv21, 0, ySize)
    vuBuffer.get(nv21, ySize, vuSize)

    val yuvImage = YuvImage(nv21, ImageFormat.NV21, image.width, image.height, null)
    val outputStream = ByteArrayOutputStream()
    // The frame goes through JPEG at quality 75 because BitmapFactory can decode JPEG but not raw
    // NV21.
    yuvImage.compressToJpeg(Rect(0, 0, yuvImage.width, yuvImage.height), 75, outputStream)
    val imageBytes = outputStream.toByteArray()
    return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
}

/**
 * Allocates an ARGB_8888 bitmap matching the Mat's width and height, which OpenCV's matToBitmap
 * then fills from an 8-bit Mat with 1, 3 or 4 channels.
 */
fun convertSrcMatToBitMap(input: Mat): Bitmap {
    val bitmap: Bitmap = Bitmap.createBitmap(input.cols(), input.rows(), Bitmap.Config.ARGB_8888)
    Utils.matToBitmap(input, bitmap)
    return bitmap
}
