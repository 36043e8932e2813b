/*
 * Turns OpenCV contours of detected marker boxes into reference points and a seven-by-ten grid of
 * positions for a roll-number field. Each side's markers become ten points, alternating midpoints
 * and centroids. Each of seven columns is then placed between matching left and right points,
 * using a ratio built from unit counts. Area filtering and a plain centroid-midpoint chain are the
 * other helpers.
 */
package com.elretor.admin.omr

import com.elretor.admin.findPointBetweenIndexes
import com.elretor.admin.getCentroid
import com.elretor.admin.getCentroidX
import com.elretor.admin.getCentroidY
import com.elretor.admin.getMidPoint
import org.opencv.core.MatOfPoint
import org.opencv.core.Point
import org.opencv.imgproc.Imgproc

/**
 * Needs at least six contours, because indices up to 5 are read. Six contours give ten points:
 * mid(0,1), c1, mid(1,2), c2, up to mid(4,5), c5. Any extra contours only append their centroids.
 */
fun getRefPointsOfSevenDigitRollNum(
    contours: List<MatOfPoint>,
    meanDist: Double,
    inc: Boolean = false,
    fig: Double = 0.1
): List<Point> {
    val pointsList = mutableListOf<Point>()

    // With inc set, every point moves down by fig times meanDist, so 0.1 × 40 gives 4.
    val offset = if (inc) meanDist * fig else 0.0

    contours.forEachIndexed { idx, _ ->
        val next = idx + 1
        if (idx != 0) {

            pointsList.add(Point(getCentroidX(contours[idx]), getCentroidY(contours[idx]) + offset))
        }
        if (idx < 5) {
            val midPoint = getMidPoint(getCentroid(contours[idx]), getCentroid(contours[next]))
            pointsList.add(Point(midPoint.x, midPoint.y + offset))
        }
    }
    return pointsList.toList()
}

fun getSevenDigitRollNumberPoints(
    leftContours: List<MatOfPoint>,
    rightContours: List<MatOfPoint>,
    meanWidth: Double,
    meanDist: Double,
    startUnits: Double,
    raiseUnits: Double,
    regionUnits: Double
): ArrayList<ArrayList<Point>> {

    // Each side must supply at least ten points, since digits 0 to 9 index into both lists.
    val rightRefPoints = getRefPointsOfSevenDigitRollNum(rightContours, meanDist)


    val leftRefPoints = getRefPointsOfSevenDigitRollNum(leftContours, meanDist)

    val rollNumberPoints: ArrayList<ArrayList<Point>> =
        arrayListOf<ArrayList<Point>>().apply {

            repeat(7) {
                add(

                    arrayListOf<Point>().apply {
                        repeat(10) {
                            add(Point(0.0, 0.0))
                        }
                    }
                )
            }
        }

    // Column it, from 0 to 6, gets the ratio for that step, and each digit pairs the left and
    // right points at the same index.
    repeat(7) {
        (0 until 10).forEach { digit ->

            rollNumberPoints[it][digit] =
                findPointBetweenIndexes(
                    leftRefPoints[digit],
                    rightRefPoints[digit], getRatio(
                        meanWidth,
                        startUnits,
                        raiseUnits,
                        regionUnits,
                        it,
                    )
                )
        }
    }

    return rollNumberPoints
}

/**
 * meanWidth cancels, giving (start + step·raise) / (region − start − step·raise). Start 1, raise 2
 * and region 15 give 1/14 at step 0 and 7/8 at step 3.
 */
private fun getRatio(
    meanWidth: Double,
    startUnits: Double,
    raiseUnits: Double,
    regionUnits: Double,
    step: Int
): Double {
    val lhs = startUnits * meanWidth + step * meanWidth * raiseUnits
    val rhs = (regionUnits * meanWidth) - lhs
    return lhs / rhs
}

fun filterContoursWithArea(
    contours: List<MatOfPoint>,
    min: Int?,
    max: Int?
): List<MatOfPoint> {
    val filteredContours = mutableListOf<MatOfPoint>()
    // Both bounds are inclusive, and kept contours stay in input order.
    contours.forEach {
        val area = Imgproc.contourArea(it)
        // a null bound leaves that side unrestricted
        if ((min == null || area >= min) && (max == null || area <= max))
            filteredContours.add(it)
    }
    return filteredContours
}

/**
 * n contours give 2n−1 points, with centroids interleaved with the midpoints of neighbours; empty
 * input gives an empty list.
 */
fun refPointsArray(contours: List<MatOfPoint>): List<Point> {
    val centroidArray = mutableListOf<Point>()
    val n = contours.size
    for (index in contours.indices) {
        val next = index + 1
        centroidArray.add(getCentroid(contours[index]))
        if (index < n - 1)
            centroidArray.add(getMidPoint(getCentroid(contours[index]), getCentroid(contours[next])))
    }
    return centroidArray
}
