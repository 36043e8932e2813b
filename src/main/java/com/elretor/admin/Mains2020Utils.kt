/*
 * Finds vertical columns of aligned contours in an OpenCV image and turns them into grids of image
 * coordinates. detectMains2020Points extracts contours and locates a left and a right column of 24
 * contours from jumps in a per-x point count. It then searches three inner columns at fixed
 * fractions of the distance between those two columns and returns all the columns in a
 * PrimePoints. The get...Points functions take a left and a right column and reduce each to
 * reference points (centroids and midpoints). They place each grid point with
 * findPointBetweenIndexes, using a ratio from a private helper in which the mean width or distance
 * cancels out. getMains2020TouchedRegion maps a touch position to a region label from the same
 * columns, which must be in the top-to-bottom order detectMains2020Points produces.
 */
package com.elretor.admin

import kotlin.math.max
import kotlin.math.min
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.Point
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

fun detectMains2020Points(src: Mat): PrimePoints {
    val gray = Mat(src.rows(), src.cols(), src.type())
    val cannied = Mat(src.rows(), src.cols(), src.type())
    Imgproc.cvtColor(src, gray, Imgproc.COLOR_BGR2GRAY)
    Imgproc.GaussianBlur(gray, gray, Size(5.0, 5.0), 0.0)
    Imgproc.Canny(gray, cannied, 75.0, 200.0)
    val contours = mutableListOf<MatOfPoint>()
    // Contours are traced on the blurred grayscale image with RETR_LIST, so nested outlines all
    // come back as one flat list with no hierarchy.
    Imgproc.findContours(gray, contours, Mat(), Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE)
    // The column count is what this function calls height; every histogram and window below is
    // indexed by x in 0 until that count.
    val height = gray.cols()
    val histogram = IntArray(height) { 0 }
    // Each column list stays empty unless a full aligned run is found, so callers can test its
    // size to tell whether detection succeeded.
    var firstVerticalContours: List<MatOfPoint> = mutableListOf()
    var secondVerticalContours: List<MatOfPoint> = mutableListOf()
    var thirdVerticalContours: List<MatOfPoint> = mutableListOf()
    var fourthVerticalContours: List<MatOfPoint> = mutableListOf()
    var fifthVerticalContours: List<MatOfPoint> = mutableListOf()
    if (contours.size > 1) {
        // Sorting by centroid y puts contours top to bottom; every filter below keeps that order,
        // so each sublist is a vertical run read downward.
        contours.sortWith(Comparator { c1, c2 -> compareValues(getCentroidY(c1), getCentroidY(c2)) })
    }
    // Count contour points per x coordinate
    contours.forEach {
        it.toArray().forEach { p ->
            val x = p.x.toInt()
            if (x >= 0 && x < height) {
                histogram[x]++
            }
        }
    }
    // Entry i is the change in point count from x = i to x = i + 1, so a large positive entry
    // marks where a dense vertical edge starts when scanning from the left.
    val horizontalHistogram = IntArray(height - 1)
    for (i in 0 until height - 1) {
        horizontalHistogram[i] = histogram[i + 1] - histogram[i]
    }
    // If no jump exceeds 10, indexOfFirst gives -1 and the window becomes x 0..3. Example: xFirst
    // 57 gives a window of 54..62 around x = 58.
    val xFirst = horizontalHistogram.indexOfFirst { it > 10 }
    val xMin = max(0, xFirst + 1 - 4)
    val xMax = min(height - 1, xFirst + 1 + 4)
    // The left column is only accepted when its window lies in the left quarter of the image.
    if (xMax < height / 4) {
        // A contour counts if any one of its points falls in the window, so wide contours crossing
        // it are included too.
        val maybe = contours.filter {
            it.toArray().any { that ->
                that.x.toInt() in xMin..xMax
            }
        }

        if (maybe.size > 24) {
            // Start offsets run from 0 to size - 24, and the first aligned 24-run is kept, so the
            // topmost matching run wins.
            for (i in 0..(maybe.size - 24)) {
                if (areContoursAligned(maybe.subList(i, i + 24), 4.2, 2.0)) {
                    firstVerticalContours = maybe.subList(i, i + 24)
                    break
                }
            }
        }

        // A list of exactly 24 is checked whole, because the loop above only runs for longer
        // lists.
        if (maybe.size == 24) {
            if (areContoursAligned(maybe, 4.2, 2.0)) {
                firstVerticalContours = maybe
            }
        }
    }
    // Reversing the counts lets the same first-jump scan find the rightmost dense edge.
    val reverseHorizontalHistogram = histogram.reversed().toIntArray()
    val refinedHistogram = IntArray(height - 1)
    for (i in 0 until height - 1) {
        refinedHistogram[i] = reverseHorizontalHistogram[i + 1] - reverseHorizontalHistogram[i]
    }
    val refinedXFirst = refinedHistogram.indexOfFirst { it > 10 }
    // Reversed index r is original x = height - 1 - r, and the jump at refined index i sits at
    // reversed i + 1, so x = height - i - 2. Example: height 1000 and refinedXFirst 20 give x =
    // 978 and a window of 974..982; with no jump (-1) the position is height - 1.
    val secondVerticalPosition = height - refinedXFirst - 2
    val secondLineXMin = max(0, secondVerticalPosition - 4)
    val secondLineXMax = min(height - 1, secondVerticalPosition + 4)

    // The right column is only accepted when its window starts past three quarters of the image
    // width.
    if (secondLineXMin > src.cols() * 0.75) {
        val maybe = contours.filter {
            it.toArray().any { that ->
                that.x.toInt() in secondLineXMin..secondLineXMax
            }
        }
        if (maybe.size > 24) {
            for (i in 0..(maybe.size - 24)) {
                if (areContoursAligned(maybe.subList(i, i + 24), 4.2, 2.0)) {
                    secondVerticalContours = maybe.subList(i, i + 24)
                    break
                }
            }
        }

        if (maybe.size == 24) {
            if (areContoursAligned(maybe, 4.2, 2.0)) {
                secondVerticalContours = maybe
            }
        }
    }
    // The inner columns are placed only when both outer columns were found, using the x distance
    // between their 24th (bottom) contours as the span.
    if (firstVerticalContours.size == 24 && secondVerticalContours.size == 24) {
        val distBetweenTwoVerticalLines =
            getCentroidX(secondVerticalContours[23]) - getCentroidX(firstVerticalContours[23])
        // Example: bottom centroids at x 100 and 1530 give a span of 1430 and a column at 100 +
        // 953.3 = 1053.3, searched in x 1048..1058 after toInt truncation.
        val thirdVerticalLineCoord = getCentroidX(firstVerticalContours[23]) + (distBetweenTwoVerticalLines * 2) / 3
        // Contours with any point 15 or more pixels below the lower of the two bottom centroids
        // (greater y) are dropped by the second filter.
        val heightOfRightDownPoint = max(getCentroidY(firstVerticalContours[23]), getCentroidY(secondVerticalContours[23]))
        val maybe = contours.filter {
            it.toArray().any { that -> that.x.toInt() in (thirdVerticalLineCoord.toInt()-5..thirdVerticalLineCoord.toInt()+5) }
        }.filter { it.toArray().all { that -> that.y.toInt() < heightOfRightDownPoint+15 } }.reversed()

        // The filtered list was reversed so the 18-run search starts from the bottom; the run
        // found is reversed back so the stored list reads top to bottom.
        if (maybe.size > 18) {
            for (i in 0..(maybe.size - 18)) {
                if (areContoursAligned(maybe.subList(i, i + 18), 4.2, 2.0)) {
                    thirdVerticalContours = maybe.subList(i, i + 18).reversed()
                    break
                }
            }
        }

        if (maybe.size == 18) {
            if (areContoursAligned(maybe.reversed(), 4.2, 2.0)) {
                thirdVerticalContours = maybe.reversed()
            }
        }
    }

    if (firstVerticalContours.size == 24 && secondVerticalContours.size == 24) {
        val distBetweenTwoVerticalLines =
            getCentroidX(secondVerticalContours[23]) - getCentroidX(firstVerticalContours[23])
        // Same search as the previous block but at one third of the span; with the example above
        // the column is at 100 + 476.7 = 576.7.
        val thirdVerticalLineCoord = getCentroidX(firstVerticalContours[23]) + (distBetweenTwoVerticalLines * 1) / 3
        val heightOfRightDownPoint = max(getCentroidY(firstVerticalContours[23]), getCentroidY(secondVerticalContours[23]))
        val maybe = contours.filter {
            it.toArray().any { that -> that.x.toInt() in (thirdVerticalLineCoord.toInt()-5..thirdVerticalLineCoord.toInt()+5) }
        }.filter { it.toArray().all { that -> that.y.toInt() < heightOfRightDownPoint+15 } }.reversed()

        if (maybe.size > 18) {
            for (i in 0..(maybe.size - 18)) {
                if (areContoursAligned(maybe.subList(i, i + 18), 4.2, 2.0)) {
                    fifthVerticalContours = maybe.subList(i, i + 18).reversed()
                    break
                }
            }
        }

        if (maybe.size == 18) {
            if (areContoursAligned(maybe.reversed(), 4.2, 2.0)) {
                fifthVerticalContours = maybe.reversed()
            }
        }
    }

    if (firstVerticalContours.size == 24 && secondVerticalContours.size == 24) {
        val distBetweenTwoVerticalLines =
            getCentroidX(secondVerticalContours[23]) - getCentroidX(firstVerticalContours[23])
        // At 75/143 of the span, so a 1430 span gives 100 + 750 = 850. This list is not reversed,
        // so the topmost aligned run of six wins.
        val roleNumberImageVerticalLine = getCentroidX(firstVerticalContours[23]) + (distBetweenTwoVerticalLines * 75) / 143
        val heightOfRightDownPoint = max(getCentroidY(firstVerticalContours[23]), getCentroidY(secondVerticalContours[23]))
        val maybe = contours.filter {
            it.toArray().any { that -> that.x.toInt() in (roleNumberImageVerticalLine.toInt()-5..roleNumberImageVerticalLine.toInt()+5) }
        }.filter { it.toArray().all { that -> that.y.toInt() < heightOfRightDownPoint+15 } }

        if (maybe.size > 6) {
            for (i in 0..(maybe.size - 6)) {
                if (areContoursAligned(maybe.subList(i, i + 6), 4.2, 2.0)) {
                    fourthVerticalContours = maybe.subList(i, i + 6)
                    break
                }
            }
        }

        if (maybe.size == 6) {
            if (areContoursAligned(maybe, 4.2, 2.0)) {
                fourthVerticalContours = maybe
            }
        }
    }

    // Arguments go in the order first, second, third, fourth, fifth, then all sorted contours.
    return PrimePoints(
        firstVerticalContours,
        secondVerticalContours,
        thirdVerticalContours,
        fourthVerticalContours,
        fifthVerticalContours,
        contours
    )
}

/**
 * Emits a midpoint of neighbouring contours shifted down by 0.07 * meanDist, alternating with a
 * centroid shifted down by 0.1 * meanDist, starting with the midpoint of contours 0 and 1.
 * Midpoints are only added for i 0..4, so six contours give exactly ten points (mid, c1, mid, c2,
 * ..., mid, c5) and contour 0's centroid never appears. Fewer than six contours makes contours[i +
 * 1] run out of range; more than six append extra centroids after the tenth point.
 */
fun getRefPointsOfMains2020RollNum(contours: List<MatOfPoint>, meanDist: Double): List<Point> {
    val points = mutableListOf<Point>()
    contours.forEachIndexed { i, _ ->
        if (i != 0) {
            points.add(Point(getCentroidX(contours[i]), getCentroidY(contours[i]) + (0.1 * meanDist)))
        }
        if (i < 6 - 1) {
            val midPoint = getMidPoint(getCentroid(contours[i]), getCentroid(contours[i + 1]))
            points.add(Point(midPoint.x, midPoint.y + (0.07 * meanDist)))
        }
    }
    return points.toList()
}

/**
 * Builds seven lists of ten points. List i holds, for each of the ten reference points, a point
 * from findPointBetweenIndexes between the left and right reference point with the ratio for
 * horizontal offset i. Both sides need at least six contours so that indexes 0..9 exist.
 */
fun getMains2020RollNumberPoints(
    leftContours: List<MatOfPoint>,
    rightContours: List<MatOfPoint>,
    meanWidth: Double,
    meanDist: Double
): ArrayList<ArrayList<Point>> {
    val rightSideRefPoints = getRefPointsOfMains2020RollNum(rightContours, meanDist)
    val leftSideRefPoints = getRefPointsOfMains2020RollNum(leftContours, meanDist)

    // The ten placeholders per list exist only so the loop below can assign by index.
    val points = ArrayList(List(7) { ArrayList<Point>(10) })

    points.forEach { list ->
        for (i in 1..10) {
            list.add(Point(0.0, 0.0))
        }
    }

    for (i in points.indices) {
        for (j in 0..9) {
            points[i][j] = findPointBetweenIndexes(
                leftSideRefPoints[j],
                rightSideRefPoints[j],
                getMains2020RollNumberPointsRatio(meanWidth, i)
            )
        }
    }

    return points
}

/**
 * Builds twenty lists of four points for the section named by sub. Lists 0..9 and 10..19 reuse the
 * same ten reference points; the second half differs only by the extra 18/144 offset in its ratio,
 * and j picks one of four horizontal positions.
 */
fun getMains2020SectionsOnePoints(
    leftContours: List<MatOfPoint>,
    rightContours: List<MatOfPoint>,
    meanWidth: Double,
    meanDist: Double,
    sub: String
): ArrayList<ArrayList<Point>> {
    val rightSideRefPoints = getRefPointsOfMains2020RollNum(rightContours, meanDist)
    val leftSideRefPoints = getRefPointsOfMains2020RollNum(leftContours, meanDist)

    val points = ArrayList(List(20) { ArrayList<Point>(4) })

    points.forEach { list ->
        for (i in 1..4) {
            list.add(Point(0.0, 0.0))
        }
    }

    for (i in points.indices) {
        for (j in 0..3) {
            val index: Int = if (i < 10) {
                i
            } else {
                i - 10
            }
            points[i][j] = findPointBetweenIndexes(
                leftSideRefPoints[index],
                rightSideRefPoints[index],
                getMains2020SectionsOnePointsRatio(sub, meanWidth, j, i)
            )
        }
    }

    return points
}

/**
 * With mean cancelled this is (3h + 45) / (24 - 3h): h = 0 gives 1.875 and h = 6 gives 63 / 6 =
 * 10.5. At h = 8 the denominator would be zero, but callers pass only 0..6; a mean of 0 yields
 * NaN.
 */
private fun getMains2020RollNumberPointsRatio(mean: Double, horizontal: Int): Double {
    return (horizontal * 3 * mean / 144 + 45 * mean / 144) / (69 * mean / 144 - (horizontal * 3 * mean / 144 + 45 * mean / 144))
}

/**
 * Each branch reduces to num / (total - num) in 144ths of mean. M-I starts at 6 out of 75, P-I at
 * 42 out of 75 and C-I at 5.5 out of 69, plus 18 for index 10 and above and 3 per horizontal step.
 * Example: M-I with index 12 and horizontal 2 gives 30 / 45 ≈ 0.667; P-I with index 15 and
 * horizontal 3 gives 69 / 6 = 11.5. Any other sections string, compared exactly, gives 1.0.
 */
private fun getMains2020SectionsOnePointsRatio(sections: String, mean: Double, horizontal: Int, index: Int): Double {
    if (sections == "M-I") {
        val num = 6 * mean / 144 + ((if (index < 10) 0 else 18) * mean / 144) + horizontal * 3 * mean / 144
        val den = 75 * mean / 144 - num
        return num / den
    } else if (sections == "P-I") {
        val num = 42 * mean / 144 + ((if (index < 10) 0 else 18) * mean / 144) + horizontal * 3 * mean / 144
        val den = 75 * mean / 144 - num
        return num / den
    } else if (sections == "C-I") {
        val num = 5.5 * mean / 144 + ((if (index < 10) 0 else 18) * mean / 144) + horizontal * 3 * mean / 144
        val den = 69 * mean / 144 - num
        return num / den
    }
    return 1.0
}

/**
 * Consumes 4 + 3 + 4 + 3 + 4 = 18 contours and emits five points per group, 25 in all. A
 * four-contour group skips its first centroid and starts and ends on midpoints; a three-contour
 * group starts and ends on centroids. Fewer than 18 contours throws once an index runs past the
 * end.
 */
fun getMains2020SectionsTwoRefPoints(verticalContours: List<MatOfPoint>): ArrayList<Point> {
    var i = 0
    val points = ArrayList<Point>()
    // Five groups alternately spanning four and three contours
    for (group in 1..5) {
        if (group%2 == 0) {
            points.add(getCentroid(verticalContours[i]))
            points.add(getMidPoint(getCentroid(verticalContours[i]), getCentroid(verticalContours[i+1])))
            points.add(getCentroid(verticalContours[i+1]))
            points.add(getMidPoint(getCentroid(verticalContours[i+1]), getCentroid(verticalContours[i+2])))
            points.add(getCentroid(verticalContours[i+2]))
            i += 3
        } else {
            points.add(getMidPoint(getCentroid(verticalContours[i]), getCentroid(verticalContours[i+1])))
            points.add(getCentroid(verticalContours[i+1]))
            points.add(getMidPoint(getCentroid(verticalContours[i+1]), getCentroid(verticalContours[i+2])))
            points.add(getCentroid(verticalContours[i+2]))
            points.add(getMidPoint(getCentroid(verticalContours[i+2]), getCentroid(verticalContours[i+3])))
            i += 4
        }
    }
    return points
}

/**
 * Arranges the points as 5 blocks × 6 columns × 10 points. In block i, entries k 0..4 and 5..9 use
 * the same five reference points i*5..i*5+4, the first half with the "l" ratio and the second half
 * with "r".
 */
fun getMains2020SectionTwoPoints(
    leftContours: List<MatOfPoint>,
    rightContours: List<MatOfPoint>,
    meanWidth: Double
): ArrayList<ArrayList<ArrayList<Point>>> {
    val leftRefPoints = getMains2020SectionsTwoRefPoints(leftContours)
    val rightRefPoints = getMains2020SectionsTwoRefPoints(rightContours)

    // Sorting by y makes the 25 points run top to bottom before they are taken in blocks of five.
    if (rightRefPoints.size > 1) {
        rightRefPoints.sortWith(Comparator { c1, c2 -> compareValues(c1.y, c2.y) })
    }
    if (leftRefPoints.size > 1) {
        leftRefPoints.sortWith(Comparator { c1, c2 -> compareValues(c1.y, c2.y) })
    }

    val points = ArrayList<ArrayList<ArrayList<Point>>>()

    for (i in 0..4) {
        val list = ArrayList<ArrayList<Point>>()
        for (k in 0..5) {
            val contours = ArrayList<Point>()
            for (m in 0..9) {
                contours.add(Point(0.0, 0.0))
            }
            list.add(contours)
        }
        points.add(list)
    }

    for (i in points.indices) {
        for (j in points[i].indices) {
            for (k in points[i][j].indices) {
                points[i][j][k] = if (k < 5) findPointBetweenIndexes(leftRefPoints[i*5+k], rightRefPoints[i*5+k], getMains2020SectionTwoPointsRatio(meanWidth, j, "l"))
                else findPointBetweenIndexes(leftRefPoints[i*5+(k-5)], rightRefPoints[i*5+(k-5)], getMains2020SectionTwoPointsRatio(meanWidth, j, "r"))
            }
        }
    }

    return points
}

/**
 * widthMean cancels, so the ratio depends only on horizontal and column, and any column other than
 * "l" takes the right-hand offsets. Horizontal 0..2 steps by 6.15/150 from 6.25/150 or 8.25/150; 3
 * is a fixed 24.5/144 or 26.5/144; 4 and up restart the steps from 33.25/144 or 35.25/144.
 * Example: horizontal 1 with "l" gives 12.4/150 ≈ 0.0827 against 1/3, a ratio of about 0.330;
 * horizontal 4 with "l" gives about 0.2309 / 0.1024 ≈ 2.25.
 */
private fun getMains2020SectionTwoPointsRatio(widthMean: Double, horizontal: Int, column: String): Double {
    if (horizontal > 3) {
        val num = (horizontal - 4) * 6.15 * widthMean / 150 + ((if (column == "l") 33.25 else 35.25) * widthMean / 144)
        val den = widthMean / 3 - num
        return num / den
    }
    if (horizontal == 3) {
        val num = ((if (column == "l") 24.5 else 26.5) * widthMean / 144)
        val den = widthMean / 3 - num
        return num / den
    } else {
        val num = horizontal * 6.15 * widthMean / 150 + ((if (column == "l") 6.25 else 8.25) * widthMean / 150)
        val den = widthMean / 3 - num
        return num / den
    }
}

/**
 * Same layout as getMains2020SectionTwoPoints but with four columns, so only horizontal 0..3
 * reaches the ratio helper. The reference points are not sorted here and keep the order in which
 * getMains2020SectionsTwoRefPoints emitted them.
 */
fun getBIOPSectionTwoPoints(
    leftContours: List<MatOfPoint>,
    rightContours: List<MatOfPoint>,
    meanWidth: Double
): ArrayList<ArrayList<ArrayList<Point>>> {
    val leftRefPoints = getMains2020SectionsTwoRefPoints(leftContours)
    val rightRefPoints = getMains2020SectionsTwoRefPoints(rightContours)

    val points = ArrayList<ArrayList<ArrayList<Point>>>()

    for (i in 0..4) {
        val list = ArrayList<ArrayList<Point>>()
        for (k in 0..3) {
            val contours = ArrayList<Point>()
            for (m in 0..9) {
                contours.add(Point(0.0, 0.0))
            }
            list.add(contours)
        }
        points.add(list)
    }

    for (i in points.indices) {
        for (j in points[i].indices) {
            for (k in points[i][j].indices) {
                points[i][j][k] = if (k < 5) findPointBetweenIndexes(leftRefPoints[i*5+k], rightRefPoints[i*5+k], getBIOPSectionTwoPointsRatio(meanWidth, j, "l"))
                else findPointBetweenIndexes(leftRefPoints[i*5+(k-5)], rightRefPoints[i*5+(k-5)], getBIOPSectionTwoPointsRatio(meanWidth, j, "r"))
            }
        }
    }

    return points
}

/**
 * Uses the same formulas as getMains2020SectionTwoPointsRatio. Example: horizontal 3 with "r"
 * gives 26.5/144 ≈ 0.184 against 1/3, a ratio of about 1.23.
 */
private fun getBIOPSectionTwoPointsRatio(widthMean: Double, horizontal: Int, column: String): Double {
    if (horizontal > 3) {
        val num = (horizontal - 4) * 6.15 * widthMean / 150 + ((if (column == "l") 33.25 else 35.25) * widthMean / 144)
        val den = widthMean / 3 - num
        return num / den
    }
    if (horizontal == 3) {
        val num = ((if (column == "l") 24.5 else 26.5) * widthMean / 144)
        val den = widthMean / 3 - num
        return num / den
    } else {
        val num = horizontal * 6.15 * widthMean / 150 + ((if (column == "l") 6.25 else 8.25) * widthMean / 150)
        val den = widthMean / 3 - num
        return num / den
    }
}

/**
 * Walks the same 18-contour grouping as getMains2020SectionsTwoRefPoints but keeps one point per
 * group, five in all. For a four-contour group that point is the midpoint of its last two
 * contours; for a three-contour group it is the last centroid.
 */
fun getDotRefPointsMains2020(verticalContours: List<MatOfPoint>): ArrayList<Point> {
    val points = ArrayList<Point>()
    var i = 0
    for (group in 1..5) {
        if (group%2 == 0) {
            points.add(getCentroid(verticalContours[i+2]))
            i += 3
        } else {
            points.add(getMidPoint(getCentroid(verticalContours[i+2]), getCentroid(verticalContours[i+3])))
            i += 4
        }
    }
    return points
}

/**
 * Sorts both sides' five points by y and places one point between each left and right pair, all
 * with the same ratio.
 */
fun getDotPointsMains2020(
    leftContours: List<MatOfPoint>,
    rightContours: List<MatOfPoint>,
    meanWidth: Double
): ArrayList<Point> {
    val leftRefPoints = getDotRefPointsMains2020(leftContours)
    val rightRefPoints = getDotRefPointsMains2020(rightContours)

    if (rightRefPoints.size > 1) {
        rightRefPoints.sortWith(Comparator { c1, c2 -> compareValues(c1.y, c2.y) })
    }
    if (leftRefPoints.size > 1) {
        leftRefPoints.sortWith(Comparator { c1, c2 -> compareValues(c1.y, c2.y) })
    }

    val points = ArrayList<Point>()
    for (i in 1..5) {
        points.add(Point(0.0, 0.0))
    }

    for (i in points.indices) {
        points[i] = findPointBetweenIndexes(leftRefPoints[i], rightRefPoints[i], getDotPointsMains2020Ratio(meanWidth, i))
    }

    return points
}

/**
 * Reduces to (30.25/144) / (1/3 - 30.25/150) ≈ 0.2101 / 0.1317 ≈ 1.5955 for any mean other than 0;
 * index does not enter the result.
 */
private fun getDotPointsMains2020Ratio(mean: Double, index: Int): Double {
    val num = 30.25 * mean
    val den = mean / 3 - num / 150
    return (num / 144) / den
}

/**
 * Tests rectangles in a fixed order and returns the first label whose isPointInside check holds;
 * widths are fractions of meanWidth and heights are multiples of meanDistance. "ps1" shares its
 * anchor with "ms1" but is wider, and "roll" shares its anchor with "cs1", so a touch inside both
 * rectangles returns the earlier label. firstVerticalContours needs at least seven entries and the
 * second, third and fourth lists at least one, or indexing throws; detectMains2020Points leaves a
 * list empty when that column is not found.
 */
fun getMains2020TouchedRegion(touchX: Double, touchY: Double, points: PrimePoints, meanWidth: Double, meanDistance: Double): String {
    val firstVerticalContours = points.firstVerticalContours
    val fourthVerticalContours = points.fourthVerticalContours
    val thirdVerticalContours = points.thirdVerticalContours
    val secondVerticalContours = points.secondVerticalContours

    if (isPointInside(touchX, touchY, getCentroid(firstVerticalContours[0]), 37*meanWidth/144, 6*meanDistance)) {
        return "ms1"
    }
    else if (isPointInside(touchX, touchY, getCentroid(firstVerticalContours[6]), meanWidth/3, 17*meanDistance)) {
        return "ms2"
    }
    else if (isPointInside(touchX, touchY, getCentroid(firstVerticalContours[0]), meanWidth*75/144, 6*meanDistance)) {
        return "ps1"
    }
    else if (isPointInside(touchX, touchY, getCentroid(secondVerticalContours[0]), meanWidth/3, 17*meanDistance)) {
        return "ps2"
    }
    else if (isPointInside(touchX, touchY, getCentroid(thirdVerticalContours[0]), 37*meanWidth/144, 6*meanDistance)) {
        return "cs1"
    }
    else if (isPointInside(touchX, touchY, getCentroid(fourthVerticalContours[0]), meanWidth/3, 17*meanDistance)) {
        return "cs2"
    }
    else if (isPointInside(touchX, touchY, getCentroid(thirdVerticalContours[0]), meanWidth*2/3, 6*meanDistance)) {
        return "roll"
    } else {
        return "none"
    }
}

/**
 * Returns true when the character at targetIndex equals the first character of char. A targetIndex
 * outside input or an empty char throws an index exception.
 */
fun mains2020CharCheck(input: String, targetIndex: Int, char: String): Boolean {
    if (input[targetIndex] == char[0]) {
        return true
    }
    return false
}
