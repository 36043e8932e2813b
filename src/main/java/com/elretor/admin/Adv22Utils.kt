/*
 * Locates printed marker columns in an image and turns them into grid point positions and touch
 * regions. detectAdv22P2Points sorts all contours by centroid Y and finds the left and right
 * marker columns from a histogram of contour x-coordinates. It then searches three inner columns
 * at fixed fractions of the span between them, and each search runs only if the previous one
 * succeeded. The get...Points functions build reference points from marker centroids and
 * midpoints, then place each grid point between a left and a right reference point using a ratio
 * derived from the mean contour width. getAdv22P2TouchedRegion maps a touch to a section name
 * using the PrimePoints that detection returns.
 */
package com.elretor.admin

import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.Point
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc
import kotlin.math.max

/**
 * Builds a 7-column by 10-row grid. Each row pairs the row-th left and right reference point, and
 * each column moves further from the left one by the ratio from getAdv22RollNumberPointsRatio, so
 * both reference lists must hold at least 10 points.
 */
fun getAdv22RollNumberPoints(
    leftContours: List<MatOfPoint>,
    rightContours: List<MatOfPoint>,
    meanWidth: Double,
    meanDist: Double
): ArrayList<ArrayList<Point>> {
    val rightRefPoints = getRefPointsOfAdv20RollNum(rightContours, meanDist)
    val leftRefPoints = getRefPointsOfAdv20RollNum(leftContours, meanDist)

    // Pre-filling with zero points lets the loop below use set by index; a list of empty lists
    // would throw IndexOutOfBoundsException.
    val result = ArrayList<ArrayList<Point>>(7)
    for(index in 0 until 7){
        val colList = ArrayList<Point>(10)
        for(j in 0 until 10){
            colList.add(Point(0.0, 0.0))
        }
        result.add(colList)
    }

    for(col in 0 until 7){
        for(row in 0 until 10){
            // The outer list is indexed by column and the inner by row, so result[c][r] is column
            // c of row r.
            result[col].set(row, findPointBetweenIndexes(leftRefPoints[row], rightRefPoints[row], getAdv22RollNumberPointsRatio(meanWidth, col)))
        }
    }

    return result
}

/**
 * Produces 8 columns of 10 points from two blocks of six marker contours per side, indices 0–5 and
 * 7–12, so each contour list needs at least 13 entries; contour 6 is not used as a reference.
 */
fun getAdv22SectionOnePoints(
    leftContours: List<MatOfPoint>,
    rightContours: List<MatOfPoint>,
    meanWidth: Double
): ArrayList<ArrayList<Point>>{
    // Each six-contour block yields 10 reference points, five centroids interleaved with five
    // midpoints, matching the 10 rows.
    val rightPoints1 = getRefPointsOfAdv22SectionI(rightContours.subList(0,6))
    val leftPoints1 = getRefPointsOfAdv22SectionI(leftContours.subList(0,6))
    val rightPoints2 = getRefPointsOfAdv22SectionI(rightContours.subList(7,13))
    val leftPoints2 = getRefPointsOfAdv22SectionI(leftContours.subList(7,13))

    val result = ArrayList<ArrayList<Point>>(7)
    for(index in 0 until 8){
        val colList = ArrayList<Point>(10)
        for(j in 0 until 10){
            colList.add(Point(0.0, 0.0))
        }
        result.add(colList)
    }

    // First four columns use the upper block of markers, the rest the lower block
    for(col in 0 until 8){
        for(row in 0 until 10){
            if(col < 4){
                result[col].set(row, findPointBetweenIndexes(leftPoints1[row], rightPoints1[row], getAdv22SectionOnePointsRatio(meanWidth, col)))
            }else{
                // Subtracting 4 restarts the ratio index at 0 for the lower block and keeps it in
                // 0..3, where getAdv22SectionOnePointsRatio has a positive denominator; index 4
                // would make c equal a and divide by zero.
                result[col].set(row, findPointBetweenIndexes(leftPoints2[row], rightPoints2[row], getAdv22SectionOnePointsRatio(meanWidth, col - 4)))
            }
        }
    }

    return result
}

/**
 * Unlike the roll and section one builders, the outer index picks the reference point (six from
 * four contours per side) and the inner index picks the ratio step, giving 6 lists of 4 points.
 */
fun getAdv22SectionTwoPoints(
    leftContours: List<MatOfPoint>,
    rightContours: List<MatOfPoint>,
    meanWidth: Double,
    meanDist: Double
): ArrayList<ArrayList<Point>>{
    val leftRefPoints = getRefPointsOfAdv22SectionII(leftContours, meanDist)
    val rightRefPoints = getRefPointsOfAdv22SectionII(rightContours, meanDist)

    val result = ArrayList<ArrayList<Point>>(6)
    for(index in 0 until 6){
        val colList = ArrayList<Point>(4)
        for(j in 0 until 4){
            colList.add(Point(0.0, 0.0))
        }
        result.add(colList)
    }

    for(col in 0 until 6){
        for(row in 0 until 4){
            result[col].set(row, findPointBetweenIndexes(leftRefPoints[col], rightRefPoints[col], getAdv22SectionTwoPointsRatio(meanWidth, row)))
        }
    }

    return result

}

/**
 * Same shape as section two, but with 4 reference points from three contours per side, giving 4
 * lists of 4 points.
 */
fun getAdv22SectionThreePoints(
    leftContours: List<MatOfPoint>,
    rightContours: List<MatOfPoint>,
    meanWidth: Double,
    meanDist: Double
): ArrayList<ArrayList<Point>>{
    val leftRefPoints = getRefPointsOfAdv22SectionIII(leftContours, meanDist)
    val rightRefPoints = getRefPointsOfAdv22SectionIII(rightContours, meanDist)

    val result = ArrayList<ArrayList<Point>>(6)
    for(index in 0 until 4){
        val colList = ArrayList<Point>(4)
        for(j in 0 until 4){
            colList.add(Point(0.0, 0.0))
        }
        result.add(colList)
    }

    for(col in 0 until 4){
        for(row in 0 until 4){
            result[col].set(row, findPointBetweenIndexes(leftRefPoints[col], rightRefPoints[col], getAdv22SectionThreePointsRatio(meanWidth, row)))
        }
    }

    return result

}

/**
 * The width cancels out: ratio = (14.5 + 3.75·index)/(30 − 3.75·index). Index 0 gives 14.5/30 ≈
 * 0.483 and index 6 gives 37/7.5 ≈ 4.93, so the ratio grows with the column; index 8 would make
 * the denominator zero, and a zero width gives 0/0 = NaN.
 */
private fun getAdv22RollNumberPointsRatio(
    avgContourWidth: Double,
    index: Int
): Double {
    val a = 3.75*avgContourWidth
    val b = 44.5*avgContourWidth

    val c = 14.5*avgContourWidth + index*a

    return c/(b-c)

}

/**
 * Returns a PrimePoints whose column lists each hold either exactly 25 contours or none.
 */
fun detectAdv22P2Points(
    src: Mat
): PrimePoints {
    val imgGray = Mat(src.rows(), src.cols(), src.type())
    val imgCanny = Mat(src.rows(), src.cols(), src.type())

    // Grayscale conversion and a 5×5 Gaussian blur reduce noise before edge and contour
    // extraction.
    Imgproc.cvtColor(src, imgGray, Imgproc.COLOR_BGR2GRAY)
    Imgproc.GaussianBlur(imgGray, imgGray, Size(5.0, 5.0), 0.0)
    Imgproc.Canny(imgGray, imgCanny, 75.0, 200.0)

    val contours = ArrayList<MatOfPoint>()
    // RETR_LIST returns every contour without hierarchy, and CHAIN_APPROX_SIMPLE keeps only
    // segment end points, so the histogram below counts those stored points rather than every
    // boundary pixel.
    Imgproc.findContours(imgGray, contours, Mat(), Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE)

    // Histogram of contour point x-coordinates per image column
    val counts = IntArray(imgGray.cols())
    counts.forEachIndexed { ci, c ->
        counts[ci] = 0
    }

    if(contours.size > 1){
        // Sorting by centroid Y puts contours top to bottom. The filters below keep this order, so
        // a 25-long subList is a vertically consecutive run and index 24 is the lowest marker in a
        // column.
        contours.sortBy {
            getCentroidY(it)
        }
    }
    contours.forEach { contour ->
        contour.toArray().map { point ->
            if (point.x.toInt() >= 0 && point.x.toInt() < counts.size) {
                counts[point.x.toInt()] += 1
            }
        }
    }

    var firstVerticalContours: List<MatOfPoint> = ArrayList()
    var lastVerticalContours: List<MatOfPoint> = ArrayList()

    var sectionTwoAVerticalContours: List<MatOfPoint> = ArrayList()
    var sectionTwoBVerticalContours: List<MatOfPoint> = ArrayList()
    var sectionTwoCVerticalContours: List<MatOfPoint> = ArrayList()

    // Left marker column: first sharp rise in the histogram
    var ans1StartXPoint = 0
    // diffs[i] is the change from column i to i+1. The first increase above 10 marks the left edge
    // of a dense column, and ans1StartXPoint is the column after the jump; if no jump exists, it
    // stays 0.
    val diffs = IntArray(counts.size-1)
    for (i in 0 until counts.size-1){
        diffs[i] = (counts[i+1] - counts[i])
    }
    for(i in diffs.indices){
        if(diffs[i] > 10){
            ans1StartXPoint = i + 1
            break
        }
    }

    // A ±4 pixel window around the edge, clamped to the histogram; for example, edge 37 gives
    // 33..41.
    val start = (ans1StartXPoint-4).coerceAtLeast(0)
    val end = (ans1StartXPoint+4).coerceAtMost(diffs.size)
    // The column is only accepted in the left quarter of the image; with 1000 columns, end must be
    // below 250.
    if (end < (src.cols()/4)) {
        val selectedContour =
            contours.filter {
                val xValues = it.toArray().map { point ->
                    point.x.toInt()
                }
                xValues.any { x -> x in start..end }
            }
        // Slides a 25-contour window down the selected contours and keeps the first run that
        // areContoursAligned accepts with tolerances 2.2 and 2.0; with fewer than 25 matches the
        // list stays empty.
        if (selectedContour.size > 25) {
            for (i in 0..(selectedContour.size - 25)) {
                if (areContoursAligned(selectedContour.subList(i, i + 25), 2.2, 2.0)) {
                    firstVerticalContours = selectedContour.subList(i, i + 25)
                    break
                }
            }
        }
        // An exact count of 25 is not covered by the branch above, so it is checked as a whole.
        if (selectedContour.size == 25) {
            if(areContoursAligned(selectedContour, 2.2, 2.0)) {
                firstVerticalContours = selectedContour
            }
        }
    }

    // Right marker column: first sharp rise scanning from the right, mapped back to a column index
    val reversedCounts = counts.reversed().toIntArray()
    // Default used when no rise is found from the right.
    var ans2StartXPoint = counts.size - 1
    // reversedDiffs[i] equals counts[n−2−i] − counts[n−1−i], which is a rise when moving
    // leftwards.
    val reversedDiffs = IntArray(reversedCounts.size-1)
    for (i in 0 until reversedCounts.size-1){
        reversedDiffs[i] =  (reversedCounts[i+1] - reversedCounts[i])
    }
    for(i in reversedDiffs.indices){
        if(reversedDiffs[i] > 10){
            // Reversed index i+1 is original column n−1−(i+1); for example, with 1000 columns and
            // i = 5 the edge is column 993.
            ans2StartXPoint = counts.size - i - 2
            break
        }
    }

    val st2 = (ans2StartXPoint-4).coerceAtLeast(0)
    val en2 = (ans2StartXPoint+4).coerceAtMost(diffs.size)

    // The right column must start beyond three quarters of the width, past 750 for 1000 columns.
    if(st2 > (src.cols()*0.75)){
        val selectedContour2 =
            contours.filter {
                val xValues = it.toArray().map { point ->
                    point.x.toInt()
                }
                xValues.any { x -> x in st2..en2 }
            }
        if (selectedContour2.size > 25) {
            for (i in 0..(selectedContour2.size - 25)) {
                if (areContoursAligned(selectedContour2.subList(i, i + 25), 2.2, 2.0)) {
                    lastVerticalContours = selectedContour2.subList(i, i + 25)
                    break
                }
            }
        }
        if (selectedContour2.size == 25) {
            if(areContoursAligned(selectedContour2, 2.2, 2.0)) {
                lastVerticalContours = selectedContour2
            }
        }
    }

    // Inner columns sit at fixed fractions of the span between the outer marker columns
    if(firstVerticalContours.size == 25 && lastVerticalContours.size == 25){
        // d is the horizontal distance between the bottom markers of the outer columns. With left
        // centroid x 100 and right 1680, d = 1580 and st3 = 100 + 1580·120/158 = 1300.
        val d = (getCentroidX(lastVerticalContours[24]) - getCentroidX(firstVerticalContours[24]))
        val st3 = getCentroidX(firstVerticalContours[24]) + (d*120f/(158))
        // en3 is the lower of the two bottom markers. The filter drops any contour with a point 15
        // or more pixels below it, so marks under the outer columns don't enter the run.
        val en3 = max(getCentroidY(firstVerticalContours[24]), getCentroidY(lastVerticalContours[24]))
        val selectedContour3 =
            contours.filter { contour ->
                val points = contour.toArray()
                val xValues = points.map { point: org.opencv.core.Point ->
                    point.x.toInt()
                }
                val yValues = points.map { point: org.opencv.core.Point ->
                    point.y.toInt()
                }
                // A contour qualifies if any of its points lies within 5 pixels of st3
                // horizontally.
                xValues.any { it>=(st3.toInt()-5) && it<=(st3.toInt()+5) } && yValues.all { it<en3+15 }
            }
        if (selectedContour3.size > 25) {
            for (i in 0..(selectedContour3.size - 25)) {
                if (areContoursAligned(selectedContour3.subList(i, i + 25), 2.2, 2.0)) {
                    sectionTwoAVerticalContours = selectedContour3.subList(i, i + 25)
                    break
                }
            }
        }
        if (selectedContour3.size == 25) {
            if(areContoursAligned(selectedContour3, 2.2, 2.0)) {
                sectionTwoAVerticalContours = selectedContour3
            }
        }
    }

    // Runs only if column A was found, so columns B and C each depend on the earlier searches.
    if(firstVerticalContours.size == 25 && lastVerticalContours.size == 25 && sectionTwoAVerticalContours.size == 25){
        val d = getCentroidX(lastVerticalContours[24]) - getCentroidX(firstVerticalContours[24])
        // Uses 82/158 of the span; with the numbers above, st3 = 100 + 820 = 920.
        val st3 = getCentroidX(firstVerticalContours[24]) + (d*82f/(158))
        val en3 = max(getCentroidY(firstVerticalContours[24]), getCentroidY(lastVerticalContours[24]))
        val selectedContour3 =
            contours.filter { contour ->
                val points = contour.toArray()
                val xValues = points.map { point: org.opencv.core.Point ->
                    point.x.toInt()
                }
                val yValues = points.map { point: org.opencv.core.Point ->
                    point.y.toInt()
                }
                xValues.any { it>=st3.toInt()-5 && it<=st3.toInt()+5 } && yValues.all { it<en3+15 }
            }
        if (selectedContour3.size > 25) {
            for (i in 0..(selectedContour3.size - 25)) {
                if (areContoursAligned(selectedContour3.subList(i, i + 25), 2.2, 2.0)) {
                    sectionTwoBVerticalContours = selectedContour3.subList(i, i + 25)
                    break
                }
            }
        }
        if (selectedContour3.size == 25) {
            if(areContoursAligned(selectedContour3, 2.2, 2.0)) {
                sectionTwoBVerticalContours = selectedContour3
            }
        }
    }

    if(firstVerticalContours.size == 25 && lastVerticalContours.size == 25 && sectionTwoAVerticalContours.size == 25 && sectionTwoBVerticalContours.size == 25){
        val d = (getCentroidX(lastVerticalContours[24]) - getCentroidX(firstVerticalContours[24]))
        // Uses 44/158 of the span; with the same numbers, st3 = 100 + 440 = 540.
        val st3 = getCentroidX(firstVerticalContours[24]) + (d*44f/(158))
        val en3 = max(getCentroidY(firstVerticalContours[24]), getCentroidY(lastVerticalContours[24]))
        val selectedContour3 =
            contours.filter { contour ->
                val points = contour.toArray()
                val xValues = points.map { point: org.opencv.core.Point ->
                    point.x.toInt()
                }
                val yValues = points.map { point: org.opencv.core.Point ->
                    point.y.toInt()
                }
                xValues.any { it>=st3.toInt()-5 && it<=st3.toInt()+5 } && yValues.all { it<en3+15 }
            }
        if (selectedContour3.size > 25) {
            for (i in 0..(selectedContour3.size - 25)) {
                if (areContoursAligned(selectedContour3.subList(i, i + 25), 2.2, 2.0)) {
                    sectionTwoCVerticalContours = selectedContour3.subList(i, i + 25)
                    break
                }
            }
        }
        if (selectedContour3.size == 25) {
            if(areContoursAligned(selectedContour3, 2.2, 2.0)) {
                sectionTwoCVerticalContours = selectedContour3
            }
        }
    }

    // allContours is the full Y-sorted list, including contours not assigned to any column.
    return  PrimePoints(
        firstVerticalContours = firstVerticalContours,
        lastVerticalContours = lastVerticalContours,
        fourthVerticalContours = sectionTwoAVerticalContours,
        thirdVerticalContours = sectionTwoBVerticalContours,
        secondVerticalContours = sectionTwoCVerticalContours,
        allContours = contours,
    )
}

/**
 * Needs six contours. Walking them yields midpoint(0,1), then centroid k and midpoint(k,k+1) for k
 * = 1..4, then centroid 5, giving 10 points that alternate midpoint and centroid.
 */
fun getRefPointsOfAdv22SectionI(
    contours: List<MatOfPoint>
): List<Point>{
    val tempPointsArray = ArrayList<Point>()

    contours.forEachIndexed { index, it ->
        if (index != 0) {
            tempPointsArray.add(org.opencv.core.Point(getCentroidX(it), getCentroidY(it)))
        }

        if (index < 5) {
            // The index < 5 check stops before reading contours[index+1] past the sixth contour.
            getMidPoint(getCentroid(it), getCentroid(contours[index+1])).let { point ->
                tempPointsArray.add(org.opencv.core.Point(point.x, point.y))
            }
        }
    }

    return tempPointsArray.toList()

}

/**
 * Reads contours 0..3 and yields mid(0,1), c1, mid(1,2), c2, mid(2,3), c3, six points in all.
 */
fun getRefPointsOfAdv22SectionII(
    contours: List<MatOfPoint>,
    meanDist: Double
): List<Point>{
    val tempPointsArray = ArrayList<Point>()

    for(index in 0 until 4){
        if(index > 0){
            tempPointsArray.add(org.opencv.core.Point(getCentroidX(contours[index]), getCentroidY(contours[index])))
        }

        if (index < 3) {
            getMidPoint(getCentroid(contours[index]), getCentroid(contours[index+1])).let { point ->
                tempPointsArray.add(org.opencv.core.Point(point.x, point.y))
            }
        }
    }

    return tempPointsArray.toList()

}

/**
 * Reads contours 0..2 and yields c0, mid(0,1), c1, mid(1,2); the third contour contributes only
 * through the last midpoint.
 */
fun getRefPointsOfAdv22SectionIII(
    contours: List<MatOfPoint>,
    meanDist: Double
): List<Point>{
    val tempPointsArray = ArrayList<Point>()
    for(index in 0 until 2){
        tempPointsArray.add(org.opencv.core.Point(getCentroidX(contours[index]), getCentroidY(contours[index])))

        getMidPoint(getCentroid(contours[index]), getCentroid(contours[index+1])).let { point ->
            tempPointsArray.add(org.opencv.core.Point(point.x, point.y))
        }
    }

    return tempPointsArray.toList()

}

/**
 * With b cancelling, ratio = (1 + index)/(4 − index): index 0 gives 0.25, 1 gives 0.667 and 3
 * gives 4.
 */
private fun getAdv22SectionOnePointsRatio(
    avgContourWidth: Double,
    index: Int
): Double {
    val b = 158.0
    val a = 37.5*avgContourWidth/b
    val c = 7.5*avgContourWidth/b + index*avgContourWidth*7.5/b

    return c/(a-c)

}

/**
 * Reduces to (14.5 + 4·index)/(23 − 4·index), since 40/1580 equals 4/158: index 0 gives ≈ 0.630
 * and index 3 gives 26.5/11 ≈ 2.41.
 */
private fun getAdv22SectionTwoPointsRatio(
    avgContourWidth: Double,
    index: Int
): Double {
    val b = 158.0
    val a = 37.5*avgContourWidth/b
    val c = 14.5*avgContourWidth/b + index*(40*avgContourWidth/1580)

    return c/(a-c)

}

/**
 * Same formula as section two, so sections two and three space their four points identically.
 */
private fun getAdv22SectionThreePointsRatio(
    avgContourWidth: Double,
    index: Int
): Double {
    val b = 158.0
    val a = 37.5*avgContourWidth/b
    val c = 14.5*avgContourWidth/b + index*(40*avgContourWidth/1580)

    return c/(a-c)

}

fun getAdv22P2TouchedRegion(
    touchX: Double,
    touchY: Double,
    points: PrimePoints,
    meanWidth: Double,
    meanDistance: Double
): Pair<String, String>{

    // secondVerticalContours (44/158) maps to MATHS, thirdVerticalContours (82/158) to PHYSICS,
    // and fourthVerticalContours (120/158) to CHEMISTRY. Indices 0, 14 and 21 require all four
    // lists to hold 25 contours, so an empty list from detection throws here.
    val leftColumnContours = points.firstVerticalContours
    val chemistryContours = points.fourthVerticalContours
    val physicsContours = points.thirdVerticalContours
    val mathsContours = points.secondVerticalContours

    // The roll region is centred on the top left marker, with width term 50·meanWidth/158 and
    // height term 6·meanDistance; with meanWidth 1580 the width term is 500.
    if(isPointInside(touchX, touchY, getCentroid(leftColumnContours[0]), (50f * meanWidth / 158), 6*meanDistance)){
        return Pair("ROLL", "")
    }
    if(isPointInside(touchX, touchY, getCentroid(mathsContours[0]), (38f * meanWidth / 158), 13*meanDistance)){
        return Pair("MATHS", "I")
    }else if(isPointInside(touchX, touchY, getCentroid(physicsContours[0]), (38f * meanWidth / 158), 13*meanDistance)){
        return Pair("PHYSICS", "I")
    }else if(isPointInside(touchX, touchY, getCentroid(chemistryContours[0]), (38f * meanWidth / 158), 13*meanDistance)){
        return Pair("CHEMISTRY", "I")
    }

    // Section II is centred on marker 14 with height term 4·meanDistance; section III uses marker
    // 21 with 3·meanDistance.
    if(isPointInside(touchX, touchY, getCentroid(mathsContours[14]), (38f * meanWidth / 158), 4*meanDistance)){
        return Pair("MATHS", "II")
    }
    if(isPointInside(touchX, touchY, getCentroid(mathsContours[21]), (38f * meanWidth / 158), 3*meanDistance)){
        return Pair("MATHS", "III")
    }
    if(isPointInside(touchX, touchY, getCentroid(physicsContours[14]), (38f * meanWidth / 158), 4*meanDistance)){
        return Pair("PHYSICS", "II")
    }
    if(isPointInside(touchX, touchY, getCentroid(physicsContours[21]), (38f * meanWidth / 158), 3*meanDistance)){
        return Pair("PHYSICS", "III")
    }
    if(isPointInside(touchX, touchY, getCentroid(chemistryContours[14]), (38f * meanWidth / 158), 4*meanDistance)){
        return Pair("CHEMISTRY", "II")
    }
    if(isPointInside(touchX, touchY, getCentroid(chemistryContours[21]), (38f * meanWidth / 158), 3*meanDistance)){
        return Pair("CHEMISTRY", "III")
    }

    return Pair("", "")
}
