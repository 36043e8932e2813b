/*
 * Finds the columns of timing marks in an answer-sheet image and turns them into bubble
 * coordinates and touch regions. detectAdv23Points reduces the image to contours and sorts them
 * top to bottom. It builds a per-column histogram of contour points and looks for a run of 33
 * aligned marks near the left edge and another near the right edge. Only when both exist does it
 * search for the third, then second, then fourth column, each at a fraction of the gap between
 * them. The section-point functions pair left and right anchors taken by index and place bubbles
 * at ratios along the line between them, and getAdv2023P1TouchedRegion uses the same columns to
 * name the block a touch falls in.
 */
package com.elretor.admin.omr

import com.elretor.admin.PrimePoints
import com.elretor.admin.areContoursAligned
import com.elretor.admin.findPointBetweenIndexes
import com.elretor.admin.getCentroid
import com.elretor.admin.getCentroidX
import com.elretor.admin.getCentroidY
import com.elretor.admin.isPointInside
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

// ─────────────────────────────────────────────────────────────────────────────
//  detectAdv23Points
// ─────────────────────────────────────────────────────────────────────────────
fun detectAdv23Points(
    src: Mat,
    secondRaise: Double,
    thirdRaise: Double,
    fourthRaise: Double
): PrimePoints {

    // cvtColor and Canny write into these buffers; OpenCV reallocates a destination whose type
    // does not match, so gray ends up single-channel.
    val gray  = Mat(src.rows(), src.cols(), src.type())
    val edges = Mat(src.rows(), src.cols(), src.type())

    Imgproc.cvtColor(src, gray, Imgproc.COLOR_BGR2GRAY)
    Imgproc.GaussianBlur(gray, gray, Size(5.0, 5.0), 0.0)
    // Standard Canny hysteresis: gradients above 200 start an edge, those above 75 only extend
    // one.
    Imgproc.Canny(gray, edges, 75.0, 200.0)

    val contours = mutableListOf<MatOfPoint>()
    val hierarchy = Mat()
    // RETR_LIST returns every contour flat, so the hierarchy is not read; CHAIN_APPROX_SIMPLE
    // keeps only segment end points, so the histogram below counts corners rather than every
    // border pixel.
    Imgproc.findContours(gray, contours, hierarchy, Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE)

    // Draw every contour in green on the source image
    for (i in contours.indices) {
        // Drawing writes into src itself, so the caller's image comes back marked.
        val green = Scalar(0.0, 255.0, 0.0)
        Imgproc.drawContours(src, contours, i, green, 2)
    }

    val matCols = gray.cols()
    // One bin per image column, indexed by truncated x.
    val hist = IntArray(matCols) { 0 }

    if (contours.size > 1) {
        // Sorting by centroid y puts contours in top-to-bottom order, so every 33-long window
        // tried later is a vertical run and index 32 of an accepted column is its lowest mark.
        contours.sortBy { getCentroidY(it) }
    }

    // X-axis histogram: count contour points per column index
    for (contour in contours) {
        val cPoints = contour.toArray()
        val xValues = cPoints.map { it.x.toInt() }
        for (xValue in xValues) {
            // Points outside 0 until cols are dropped so the array index stays in range.
            if (xValue >= 0 && xValue < hist.size) hist[xValue]++
        }
    }

    // ── First vertical section (left) — original histogram, left → right ──────
    var firstVerticalContours: List<MatOfPoint> = listOf()
    // fDiff[k] is the rise from column k to k+1. With hist[40] = 2 and hist[41] = 20, fDiff[40] =
    // 18 is the first rise above 10, so fJumpIdx = 40 and the band is 37..45, centred on column
    // 41. If no rise exceeds 10, fJumpIdx is -1 and the band becomes 0..4.
    val fDiff = IntArray(matCols - 1) { hist[it + 1] - hist[it] }
    val fJumpIdx = fDiff.indexOfFirst { it > 10 }
    val fJumpStart = maxOf(0, fJumpIdx + 1 - 4)
    val fJumpEnd   = minOf(matCols - 1, fJumpIdx + 1 + 4)

    // The left band must end inside the left quarter of the width; otherwise the first column
    // stays empty and none of the later columns is searched.
    if (fJumpEnd < matCols / 4) {
        // filter keeps the sorted order, so candidates are still top to bottom.
        val filtered = contours.filter { c ->
            c.toArray().any { it.x.toInt() in fJumpStart..fJumpEnd }
        }
        if (filtered.size > 33) {
            // Every window of exactly 33 consecutive candidates is tried from the top, and the
            // first one areContoursAligned accepts wins; the tolerances 2.2 and 2.0 go to it
            // unchanged.
            for (i in 0..filtered.size - 33) {
                val slice = filtered.subList(i, i + 33)
                if (areContoursAligned(slice, 2.2, 2.0)) {
                    firstVerticalContours = slice
                    // Contour index 0 of the list, the top mark of the accepted window, is drawn
                    // here.
                    Imgproc.drawContours(src, firstVerticalContours, 0,Scalar(0.0, 255.0, 0.0), 2)
                    break
                }
            }
        }
        // With exactly 33 candidates the window loop is skipped, so this test covers that case;
        // fewer than 33 leaves the column empty.
        if (filtered.size == 33 && areContoursAligned(filtered, 2.2, 2.0)) {
            firstVerticalContours = filtered
        }
    }
    // Helper variable to track whether first section was fully found
    val firstFound = firstVerticalContours.size == 33

    // ── Right vertical section (beyond 75 % width) — reversed histogram ───────
    val hist2 = hist.reversed().toIntArray()
    val h2Diff = IntArray(hist2.size - 1) { hist2[it + 1] - hist2[it] }
    val h2JumpIdx = h2Diff.indexOfFirst { it > 10 }
    // A rise at reversed index k lands at reversed position k + 1, which is original column
    // matCols - 1 - (k + 1). For width 1000 and h2JumpIdx 30 this gives 968 and the band 964..972.
    // With no rise the index is -1 and the band is the last five columns.
    val h2Shift   = matCols - h2JumpIdx - 2
    val h2Start   = maxOf(0, h2Shift - 4)
    val h2End     = minOf(matCols - 1, h2Shift + 4)

    var rightVerticalContours: List<MatOfPoint> = listOf()
    // The right band must start beyond three quarters of the image width.
    if (h2Start > 0.75 * src.cols()) {
        val filtered = contours.filter { c ->
            c.toArray().any { it.x.toInt() in h2Start..h2End }
        }
        if (filtered.size > 33) {
            for (i in 0..filtered.size - 33) {
                val slice = filtered.subList(i, i + 33)
                if (areContoursAligned(slice, 2.2, 2.0)) {
                    rightVerticalContours = slice; break
                }
            }
        }
        if (filtered.size == 33 && areContoursAligned(filtered, 2.2, 2.0)) {
            rightVerticalContours = filtered
        }
    }
    val rightFound = rightVerticalContours.size == 33

    // ── Third vertical section ────────────────────────────────────────────────
    var thirdVerticalContours: List<MatOfPoint> = listOf()
    if (firstFound && rightFound) {
        // Index 32 is the bottom mark of each 33-long column, so both outer columns supply a
        // common baseline for the inner searches.
        val sfxGap = getCentroidX(rightVerticalContours[32]) - getCentroidX(firstVerticalContours[32])
        val sfyHigh = maxOf(getCentroidY(firstVerticalContours[32]), getCentroidY(rightVerticalContours[32]))
        // thirdRaise places the third column as a fraction of the first-to-right gap. With the
        // first column at x = 100, the right column at x = 900 and a raise of 0.25, the target is
        // x = 300.
        val targetX3 = getCentroidX(firstVerticalContours[32]) + sfxGap * thirdRaise
        // Candidates come from all contours again, not from the outer columns. targetX3 is
        // truncated by toInt before the band is built, so a target of 300.9 gives the band
        // 295..305.
        val filtered = contours.filter { c ->
            val pts = c.toArray()
            val xs  = pts.map { it.x.toInt() }
            val ys  = pts.map { it.y.toInt() }
            val tx = -5
            // tx is negative, so this range is targetX3 - 5 .. targetX3 + 5. The contour must also
            // have no point lower than 15 px below the lower of the two bottom anchors.
            xs.any { it in targetX3.toInt() + tx..targetX3.toInt() - tx  }&& ys.all { it < 15 + sfyHigh }
        }
        // Same window-then-exact-size search as the outer columns, so the result is either empty
        // or exactly 33 contours.
        if (filtered.size > 33) {
            for (i in 0..filtered.size - 33) {
                val slice = filtered.subList(i, i + 33)
                if (areContoursAligned(slice, 2.2, 2.0)) {
                    thirdVerticalContours = slice; break
                }
            }
        }
        if (filtered.size == 33 && areContoursAligned(filtered, 2.2, 2.0)) {
            thirdVerticalContours = filtered
        }
    }
    val thirdFound = thirdVerticalContours.size == 33

    // ── Second vertical section ───────────────────────────────────────────────
    var secondVerticalContours: List<MatOfPoint> = listOf()
    if (firstFound && rightFound && thirdFound) {
        // Gap and baseline are recomputed from the two outer columns, so secondRaise is measured
        // from the first column just as thirdRaise is. With the first column at x = 100, the right
        // at x = 900 and a raise of 0.5, the target is x = 500.
        val sfxGap = getCentroidX(rightVerticalContours[32]) - getCentroidX(firstVerticalContours[32])
        val sfyHigh = maxOf(getCentroidY(firstVerticalContours[32]), getCentroidY(rightVerticalContours[32]))
        // secondRaise positions this column. The search runs only after the third column
        // succeeded.
        val targetX2 = getCentroidX(firstVerticalContours[32]) + sfxGap * secondRaise
        val filtered = contours.filter { c ->
            val pts = c.toArray()
            val xs  = pts.map { it.x.toInt() }
            val ys  = pts.map { it.y.toInt() }
            val tx = -5
            xs.any { it in targetX2.toInt() + tx..targetX2.toInt() - tx  }&& ys.all { it < 15 + sfyHigh }
        }
        if (filtered.size > 33) {
            for (i in 0..filtered.size - 33) {
                val slice = filtered.subList(i, i + 33)
                if (areContoursAligned(slice, 2.2, 2.0)) {
                    secondVerticalContours = slice; break
                }
            }
        }
        if (filtered.size == 33 && areContoursAligned(filtered, 2.2, 2.0)) {
            secondVerticalContours = filtered
        }
    }
    val secondFound = secondVerticalContours.size == 33

    // ── Fourth vertical section ───────────────────────────────────────────────
    var fourthVerticalContours: List<MatOfPoint> = listOf()
    if (firstFound && rightFound && thirdFound && secondFound) {
        val sfxGap = getCentroidX(rightVerticalContours[32]) - getCentroidX(firstVerticalContours[32])
        val sfyHigh = maxOf(getCentroidY(firstVerticalContours[32]), getCentroidY(rightVerticalContours[32]))
        // fourthRaise positions this fourth column, the last one searched. It needs all four
        // earlier columns.
        val targetX4 = getCentroidX(firstVerticalContours[32]) + sfxGap * fourthRaise
        // Same ±5 px band and baseline limit as the third and second columns.
        val filtered = contours.filter { c ->
            val pts = c.toArray()
            val xs  = pts.map { it.x.toInt() }
            val ys  = pts.map { it.y.toInt() }
            val tx = -5
            xs.any { it in targetX4.toInt() + tx..targetX4.toInt() - tx  }&& ys.all { it < 15 + sfyHigh }
        }
        if (filtered.size > 33) {
            for (i in 0..filtered.size - 33) {
                val slice = filtered.subList(i, i + 33)
                if (areContoursAligned(slice, 2.2, 2.0)) {
                    fourthVerticalContours = slice; break
                }
            }
        }
        if (filtered.size == 33 && areContoursAligned(filtered, 2.2, 2.0)) {
            fourthVerticalContours = filtered
        }
    }

    // Arguments go by position: first, right, fourth, third, second, then the full sorted contour
    // list. Each column list is either empty or exactly 33 contours.
    return PrimePoints(
        firstVerticalContours, rightVerticalContours, fourthVerticalContours,
        thirdVerticalContours, secondVerticalContours, contours
    )
}

// ─────────────────────────────────────────────────────────────────────────────
//  getAdv23P1SectionOnePoints
// ─────────────────────────────────────────────────────────────────────────────
fun getAdv23P1SectionOnePoints(
    leftContours: List<MatOfPoint>,
    rightContours: List<MatOfPoint>,
    meanWidth: Double,
    startUnits: Double,
    raiseUnits: Double,
    regionUnits: Double,
    subject: String = "MATHS"
): ArrayList<ArrayList<Point>> {

    // Ratio in which the bubble splits the segment between the left and right anchors
    fun calcRatio(column: Int): Double {
        // meanWidth cancels, so the ratio depends only on the units: it is the distance covered
        // from the left anchor over the distance left to the right anchor. With startUnits 10,
        // raiseUnits 5, regionUnits 100 and column 2, dist is 20 units and the ratio is 20 / 80 =
        // 0.25.
        val dist = meanWidth * startUnits + column * meanWidth * raiseUnits
        return dist / (meanWidth * regionUnits - dist)
    }

    // Anchors are picked from refPointsArray's output by index, so each of its lists needs at
    // least five entries here.
    val refPointsR = refPointsArray(rightContours)
    val refPointsL = refPointsArray(leftContours)

    // subList(1, 5) is a view of entries 1 through 4; each subject branch selects this same range.
    val rightAnchors = when (subject) {
        "PHYSICS"   -> refPointsR.subList(1, 5)
        "CHEMISTRY" -> refPointsR.subList(1, 5)
        else        -> refPointsR.subList(1, 5)
    }
    val leftAnchors = when (subject) {
        "PHYSICS"   -> refPointsL.subList(1, 5)
        "CHEMISTRY" -> refPointsL.subList(1, 5)
        else        -> refPointsL.subList(1, 5)
    }

    // Capacity alone creates no elements, so each row is filled with placeholder points first; the
    // indexed assignment below would otherwise throw.
    val result = ArrayList<ArrayList<Point>>(3)
    for (i in 0 until 3) {
        val row = ArrayList<Point>(4)
        for (j in 0 until 4) { row.add(Point(0.0, 0.0)) }
        result.add(row)
    }
    for (row in 0 until 3) {
        for (col in 0 until 4) {
            // The row picks the left and right anchor pair, and the column picks only the ratio,
            // so all four bubbles of a row lie on one line.
            result[row][col] = findPointBetweenIndexes(leftAnchors[row], rightAnchors[row], calcRatio(col))
        }
    }
    return result
}

// ─────────────────────────────────────────────────────────────────────────────
//  getAdv23P1SectionTwoPoints
// ─────────────────────────────────────────────────────────────────────────────
fun getAdv23P1SectionTwoPoints(
    leftContours: List<MatOfPoint>,
    rightContours: List<MatOfPoint>,
    meanWidth: Double,
    startUnits: Double,
    raiseUnits: Double,
    regionUnits: Double,
    subject: String = "MATHS"
): ArrayList<ArrayList<Point>> {

    // Ratio in which the bubble splits the segment between the left and right anchors
    fun calcRatio(column: Int): Double {
        val dist = meanWidth * startUnits + column * meanWidth * raiseUnits
        return dist / (meanWidth * regionUnits - dist)
    }

    val refPointsR = refPointsArray(rightContours)
    val refPointsL = refPointsArray(leftContours)

    // Entries 8 through 12 are selected, so refPointsArray must return at least 13 entries per
    // column.
    val rightAnchors = when (subject) {
        "PHYSICS"   -> refPointsR.subList(8, 13)
        "CHEMISTRY" -> refPointsR.subList(8, 13)
        else        -> refPointsR.subList(8, 13)
    }
    val leftAnchors = when (subject) {
        "PHYSICS"   -> refPointsL.subList(8, 13)
        "CHEMISTRY" -> refPointsL.subList(8, 13)
        else        -> refPointsL.subList(8, 13)
    }

    val result = ArrayList<ArrayList<Point>>(4)
    for (i in 0 until 4) {
        val row = ArrayList<Point>(4)
        for (j in 0 until 4) { row.add(Point(0.0, 0.0)) }
        result.add(row)
    }
    // Rows 0 to 3 use anchor entries 8 to 11; columns vary only the ratio, as in section one.
    for (row in 0 until 4) {
        for (col in 0 until 4) {
            result[row][col] = findPointBetweenIndexes(leftAnchors[row], rightAnchors[row], calcRatio(col))
        }
    }
    return result
}

// ─────────────────────────────────────────────────────────────────────────────
//  getAdv23P1SectionFourPoints
// ─────────────────────────────────────────────────────────────────────────────
fun getAdv23P1SectionFourPoints(
    leftContours: List<MatOfPoint>,
    rightContours: List<MatOfPoint>,
    meanWidth: Double,
    startUnits: Double,
    raiseUnits: Double,
    regionUnits: Double,
    subject: String = "MATHS"
): ArrayList<ArrayList<Point>> {

    fun calcRatio(column: Int): Double {
        val dist = meanWidth * startUnits + column * meanWidth * raiseUnits
        return dist / (meanWidth * regionUnits - dist)
    }

    val refPointsR = refPointsArray(rightContours)
    val refPointsL = refPointsArray(leftContours)

    // Entries 61 through 64 are selected, so each reference list needs at least 65 entries.
    val rightAnchors = when (subject) {
        "PHYSICS"   -> refPointsR.subList(61, 65)
        "CHEMISTRY" -> refPointsR.subList(61, 65)
        else        -> refPointsR.subList(61, 65)
    }
    val leftAnchors = when (subject) {
        "PHYSICS"   -> refPointsL.subList(61, 65)
        "CHEMISTRY" -> refPointsL.subList(61, 65)
        else        -> refPointsL.subList(61, 65)
    }

    val result = ArrayList<ArrayList<Point>>(4)
    for (i in 0 until 4) {
        val row = ArrayList<Point>(4)
        for (j in 0 until 4) { row.add(Point(0.0, 0.0)) }
        result.add(row)
    }
    for (row in 0 until 4) {
        for (col in 0 until 4) {
            result[row][col] = findPointBetweenIndexes(leftAnchors[row], rightAnchors[row], calcRatio(col))
        }
    }
    return result
}

// ─────────────────────────────────────────────────────────────────────────────
//  getAdv23P1SectionThreePoints
//  Returns ArrayList<ArrayList<ArrayList<Point>>> — ArrayList[sec][row][col]
//  Access as: result[sec][row][col], NOT result[row][col] (that would mis-index!)
// ─────────────────────────────────────────────────────────────────────────────
fun getAdv23P1SectionThreePoints(
    leftContours: List<MatOfPoint>,
    rightContours: List<MatOfPoint>,
    meanWidth: Double,
    startUnits: Double,
    startUnitsOffset: Double,
    raiseUnits: Double,
    regionUnits: Double,
    subject: String = "MATHS"
): ArrayList<ArrayList<ArrayList<Point>>> {

    // side "l" (columns 0-4) starts at startUnits; side "r" (columns 5-9) adds startUnitsOffset
    fun calcRatio(column: Int, side: String): Double {
        // Here the parameter named column receives the row index from the loop below. With
        // startUnits 20, startUnitsOffset 50, raiseUnits 6, regionUnits 140, row 1 and side "r",
        // the start is 76 units and the ratio is 76 / 64 = 1.1875.
        val startPos = (startUnits + (if (side == "l") 0.0 else startUnitsOffset)) * meanWidth + column * meanWidth * raiseUnits
        return startPos / (meanWidth * regionUnits - startPos)
    }

    val refPointsR = refPointsArray(rightContours)
    val refPointsL = refPointsArray(leftContours)

    // 30 anchor points: five from each of six row blocks
    val leftAnchors = when (subject) {
        "CHEMISTRY", "MATHS", "PHYSICS" -> listOf(
            refPointsL.subList(17, 22), refPointsL.subList(24, 29),
            refPointsL.subList(31, 36), refPointsL.subList(38, 43),
            refPointsL.subList(45, 50), refPointsL.subList(52, 57)
        ).flatten()
        else -> refPointsL.subList(0, 0)
    }
    val rightAnchors = when (subject) {
        "CHEMISTRY", "MATHS", "PHYSICS" -> listOf(
            refPointsR.subList(17, 22), refPointsR.subList(24, 29),
            refPointsR.subList(31, 36), refPointsR.subList(38, 43),
            refPointsR.subList(45, 50), refPointsR.subList(52, 57)
        ).flatten()
        else -> refPointsR.subList(0, 0)
    }

    // Build ArrayList[sec=6][row=4][col=10]
    val result = ArrayList<ArrayList<ArrayList<Point>>>(6)
    // Placeholders for 6 blocks of 4 rows by 10 columns, so the indexed assignments below have
    // elements to replace.
    for (i in 0 until 6) {
        val secArr = ArrayList<ArrayList<Point>>(5)
        for (j in 0 until 4) {
            val rowArr = ArrayList<Point>(10)
            for (k in 0 until 10) rowArr.add(Point(0.0, 0.0))
            secArr.add(rowArr)
        }
        result.add(secArr)
    }

    for (sec in 0 until 6) {
        for (row in 0 until 4) {
            for (col in 0 until 10) {
                // Columns 0-4 and 5-9 reuse the same five anchor lines; the right half differs
                // only by startUnitsOffset in the ratio, and the row sets the distance along each
                // line.
                if (col < 5) {
                    result[sec][row][col] = findPointBetweenIndexes(
                        leftAnchors[sec * 5 + col], rightAnchors[sec * 5 + col],
                        calcRatio(row, "l")
                    )
                } else {
                    result[sec][row][col] = findPointBetweenIndexes(
                        leftAnchors[sec * 5 + (col - 5)], rightAnchors[sec * 5 + (col - 5)],
                        calcRatio(row, "r")
                    )
                }
            }
        }
    }
    return result
}

// ─────────────────────────────────────────────────────────────────────────────
//  getAdv2023P1TouchedRegion
// ─────────────────────────────────────────────────────────────────────────────
fun getAdv2023P1TouchedRegion(
    touchX: Double,
    touchY: Double,
    points: PrimePoints,
    meanWidth: Double,
    meanDistance: Double
): Pair<String, String> {

    // Lookups go up to index 30, so a column from a failed detection, which is an empty list,
    // makes the first getCentroid call on it throw.
    val firstColumnContours = points.firstVerticalContours
    val thirdColumnContours = points.thirdVerticalContours
    val secondColumnContours = points.secondVerticalContours
    val fourthColumnContours = points.fourthVerticalContours

    // ROLL block
    var width = 40 * meanWidth / 140.0
    // The ROLL box is centred on the top mark of the first column, six mark spacings high.
    var centroidPointTouchRegion = getCentroid(firstColumnContours[0])
    if (isPointInside(touchX, touchY, centroidPointTouchRegion, width, meanDistance * 6))
        return Pair("ROLL", "")

    // Section I. Its boxes are wider than the gap between two subjects' columns, so they are tried
    // right to left: the nearest column to the left of the touch claims it.
    width = 39.5 * meanWidth / 140.5
    var height = meanDistance * 2
    centroidPointTouchRegion = getCentroid(fourthColumnContours[0])
    if (isPointInside(touchX, touchY, centroidPointTouchRegion, width, height))
        return Pair("CHEMISTRY", "I")
    centroidPointTouchRegion = getCentroid(thirdColumnContours[0])
    if (isPointInside(touchX, touchY, centroidPointTouchRegion, width, height))
        return Pair("PHYSICS", "I")
    centroidPointTouchRegion = getCentroid(secondColumnContours[0])
    if (isPointInside(touchX, touchY, centroidPointTouchRegion, width, height))
        return Pair("MATHS", "I")

    // Section II, right to left as section I
    width = 39.5 * meanWidth / 140.0
    height = meanDistance * 3
    // Section II boxes sit on mark 3 of each subject column and are three spacings high.
    centroidPointTouchRegion = getCentroid(fourthColumnContours[3])
    if (isPointInside(touchX, touchY, centroidPointTouchRegion, width, height))
        return Pair("CHEMISTRY", "II")
    centroidPointTouchRegion = getCentroid(thirdColumnContours[3])
    if (isPointInside(touchX, touchY, centroidPointTouchRegion, width, height))
        return Pair("PHYSICS", "II")
    centroidPointTouchRegion = getCentroid(secondColumnContours[3])
    if (isPointInside(touchX, touchY, centroidPointTouchRegion, width, height))
        return Pair("MATHS", "II")

    // Section III
    width = 30 * meanWidth / 140.0
    // Section III is centred on mark 8 and 21 spacings tall, with narrower boxes tried left to
    // right, second column first.
    height = meanDistance * 21
    centroidPointTouchRegion = getCentroid(secondColumnContours[8])
    if (isPointInside(touchX, touchY, centroidPointTouchRegion, width, height))
        return Pair("MATHS", "III")
    centroidPointTouchRegion = getCentroid(thirdColumnContours[8])
    if (isPointInside(touchX, touchY, centroidPointTouchRegion, width, height))
        return Pair("PHYSICS", "III")
    centroidPointTouchRegion = getCentroid(fourthColumnContours[8])
    if (isPointInside(touchX, touchY, centroidPointTouchRegion, width, height))
        return Pair("CHEMISTRY", "III")

    // Section IV
    width = 25 * meanWidth / 140.0
    height = meanDistance * 3
    // Section IV is centred on mark 30 with the narrowest width, also tried left to right.
    centroidPointTouchRegion = getCentroid(secondColumnContours[30])
    if (isPointInside(touchX, touchY, centroidPointTouchRegion, width, height))
        return Pair("MATHS", "IV")
    centroidPointTouchRegion = getCentroid(thirdColumnContours[30])
    if (isPointInside(touchX, touchY, centroidPointTouchRegion, width, height))
        return Pair("PHYSICS", "IV")
    centroidPointTouchRegion = getCentroid(fourthColumnContours[30])
    if (isPointInside(touchX, touchY, centroidPointTouchRegion, width, height))
        return Pair("CHEMISTRY", "IV")

    // An empty pair means the touch is inside none of the boxes.
    return Pair("", "")
}
