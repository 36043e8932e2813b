package com.elretor.admin.omr

import android.util.Log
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
import kotlin.math.max
import kotlin.math.min

/**
 * Looks for five vertical columns of exactly 40 aligned marks. The first is found near the left
 * edge and the second near the right edge, both from the x histogram. The other three are searched
 * at thirdRaise, secondRaise and fourthRaise times the gap between those two, measured from the
 * first. A column that is not found is empty, and every later column then stays empty too. The
 * result slots run left to right: the second slot gets the secondRaise column, the third the
 * thirdRaise column, the fourth the fourthRaise column and the last the right edge column. All
 * contours are drawn onto src, so the caller's image is changed.
 */
fun detectAdv23P2Points(
    src: Mat,
    secondRaise: Double,
    thirdRaise: Double,
    fourthRaise: Double,
): PrimePoints {
    // Apply Gaussian Blur to reduce noise (optional)
    val grayMat = Mat(src.rows(), src.cols(), src.type())
    val edgeMat = Mat(src.rows(), src.cols(), src.type())
    Imgproc.cvtColor(src, grayMat, Imgproc.COLOR_BGR2GRAY)
    Imgproc.GaussianBlur(grayMat, grayMat, Size(5.0, 5.0), 0.0)
    Imgproc.Canny(grayMat, edgeMat, 75.0, 200.0)
    // Find contours
    val contours: MutableList<MatOfPoint> = mutableListOf()
    val hierarchy = Mat()
    // CHAIN_APPROX_SIMPLE keeps only the end points of straight runs, so a rectangular mark adds
    // about four points, two at each vertical edge. The histogram therefore counts corners per x,
    // not edge lengths. RETR_LIST returns every contour flat, with nested ones included.
    Imgproc.findContours(
        grayMat, contours, hierarchy, Imgproc.RETR_LIST,
        Imgproc.CHAIN_APPROX_SIMPLE
    );
    Log.d("contours", contours.size.toString())
    // Draw the detected contours on the original frame
    for (i in contours.indices) {
        Imgproc.drawContours(
            src,
            contours, i,
            Scalar(0.0, 255.0, 0.0), 2
        )
    }
    // Create a histogram for the x-axis
    val histogram = IntArray(src.cols())
    for (i in histogram.indices) {
        histogram[i] = 0
    }

    // Sort the contours top to bottom and add the x values of all their points to the histogram
    if (contours.size > 1) {
        // Sorting by centroid y keeps every filtered list top to bottom, because filter and
        // subList keep order. So last() is the bottom mark and [0] the top one.
        contours.sortBy { contour -> getCentroidY(contour) }
    }
    contours.forEach { currentContour ->
        val contourPoints: Array<Point> = currentContour.toArray()
        val contourXValues = contourPoints.map { point -> point.x.toInt() }
        // Count the frequency of those points in the X-axis histogram
        contourXValues.forEach { xValue ->
            if (xValue >= 0 && xValue < histogram.size) {
                // Points outside 0 until cols are dropped, so a contour touching the border cannot
                // index past the array.
                histogram[xValue] += 1
            }
        }
    }

    var firstVerticalContours = listOf<MatOfPoint>()
    var secondVerticalContours = listOf<MatOfPoint>()
    var thirdVerticalContours = listOf<MatOfPoint>()
    var fourthVerticalContours = listOf<MatOfPoint>()
    var fifthVerticalContours = listOf<MatOfPoint>()

    ////////////////////////////////////////////// FIRST LINE DETECTION - START /////////////////////////////////////////////////////////////////
    /* Find the position where the difference between the subsequent elements of the histogram is greater than k*/
    val slopes = IntArray((histogram.size - 1))
    for (histIndex in 0 until (histogram.size - 1)) {
        slopes[histIndex] = histogram[histIndex + 1] - histogram[histIndex]
    }
    var positionIndex = -1
    for (slopeIndex in slopes.indices) {
        // Takes the first x, scanning left to right, where the point count rises by more than 10
        // from one column to the next.
        if (slopes[slopeIndex] > 10) { // SECOND STRONGEST K - START
            positionIndex = slopeIndex
            break
        }
    }
    // Slope s is histogram[s+1] - histogram[s], so adding one moves to the column where the jump
    // lands. If no slope passed, -1 becomes 0, the range is 0..4, and that still passes the
    // left-quarter check below.
    positionIndex++
    val rangePadding = 4
    val xRangeStart = max(0, positionIndex - rangePadding)
    // slopes.size is cols-1, so the range never passes the last histogram index.
    val xRangeEnd = min(slopes.size, positionIndex + rangePadding)
    // Filter the this values contours from the original contours list
    if (xRangeEnd < (src.cols() / 4)) {
        firstVerticalContours = contours.filter { currentContour ->
            val contourPoints: Array<Point> = currentContour.toArray()
            val contourXValues = contourPoints.map { point -> point.x.toInt() }
            // Check if any of the fetched X-Axis values are within the range
            return@filter contourXValues.any { testValue ->
                // Return only the contours existing in the range
                testValue in xRangeStart..xRangeEnd
            }
        }
        Log.d("filtered contours", firstVerticalContours.size.toString())
        // Further Segregate the vertical contours to find exact columns
        if (firstVerticalContours.size > 40) {
            var foundAligned: Boolean
            // Slides a window of 40 consecutive marks from the top and keeps the first window that
            // areContoursAligned accepts.
            for (i in 0..(firstVerticalContours.size - 40)) {
                foundAligned =
                    areContoursAligned(firstVerticalContours.subList(i, i + 40), 2.2, 2.0)
                if (foundAligned) {
                    // Because if contours are aligned after failing the previous filter then the aligned contours are we want to work with.
                    firstVerticalContours = firstVerticalContours.subList(i, i + 40)

                    Imgproc.drawContours(
                        src, firstVerticalContours, 0,
                        Scalar(0.0, 255.0, 0.0), 2
                    )
                    break
                }
            }
        }
        // A column is kept only with exactly 40 marks that are also aligned. Anything else empties
        // it, and the later searches check for size 40.
        if (!(firstVerticalContours.size == 40 && areContoursAligned(
                firstVerticalContours,
                2.2,
                2.0
            ))
        ) {
            firstVerticalContours = emptyList()
        }
    } else {
        firstVerticalContours = emptyList()
    }

    ////////////////////////////////////////////// FIRST LINE DETECTION - END /////////////////////////////////////////////////////////////////

    ////////////////////////////////////////////// SECOND LINE DETECTION - START /////////////////////////////////////////////////////////////////
    // As the histogram is already populated, find position where the difference between the subsequent elements of the histogram is greater than k
    val reversedHistogram = histogram.reversedArray()
    // Now start calculating the differences between the values
    for (i in 0 until (reversedHistogram.size - 1)) {
        // Reuses slopes, which already has size n-1, the same length the reversed pass needs.
        slopes[i] = reversedHistogram[i + 1] - reversedHistogram[i]
    }
    positionIndex = -1
    for (slopeIndex in slopes.indices) {
        // Same test, but on the reversed histogram, so the scan starts from the right edge.
        if (slopes[slopeIndex] > 10) { // SECOND STRONGEST K - END
            positionIndex = slopeIndex
            break
        }
    }
    // Mirrors the hit back onto the unreversed axis: reversed slope s compares histogram[n-2-s]
    // with histogram[n-1-s], so the position is n-2-s. With n = 1000 and s = 5 this gives 993. If
    // no slope passed, s stays -1 and the position becomes n-1 = 999.
    positionIndex = (histogram.size - positionIndex) - 2
    val startX = max(0, positionIndex - rangePadding)
    val endX = min(slopes.size, positionIndex + rangePadding)

    // Filter the contours based on the previously fetched range
    if (startX > src.cols() * 0.75) {
        secondVerticalContours = contours.filter { currentContour ->
            val contourPoints: Array<Point> = currentContour.toArray()
            val contourXValues = contourPoints.map { point -> point.x.toInt() }
            // Check if any of the fetched X-Axis values are within the range
            return@filter contourXValues.any { testValue ->
                // Return only the contours existing in the range
                testValue in startX..endX
            }
        }

        // Further Segregate the vertical contours to find exact columns
        if (secondVerticalContours.size > 40) {
            var foundAligned: Boolean
            for (i in 0..(secondVerticalContours.size - 40)) {
                foundAligned =
                    areContoursAligned(secondVerticalContours.subList(i, i + 40), 2.2, 2.0)
                if (foundAligned) {
                    // Because if contours are aligned after failing the previous filter then the aligned contours are we want to work with.
                    secondVerticalContours = secondVerticalContours.subList(i, i + 40)
                    break
                }
            }
        }
        if (!(secondVerticalContours.size == 40) || !areContoursAligned(
                secondVerticalContours,
                2.2,
                2.0
            )
        ) {
            secondVerticalContours = emptyList()
        }

    } else {
        secondVerticalContours = emptyList()
    }
    ////////////////////////////////////////////// SECOND LINE DETECTION - END /////////////////////////////////////////////////////////////////


    var gapBetweenRefs: Double
    // The x window is searchStartX ± 5, 11 pixels wide. Marks must lie fully above the lower of
    // the two bottom reference marks plus 15 pixels.
    val searchExtension = 5
    val enclosureDistance = 15
    var searchStartX: Int
    var maxEnclosureCorner: Double

    ////////////////////////////////////////////// THIRD LINE DETECTION - START /////////////////////////////////////////////////////////////////
    if (firstVerticalContours.size == 40 && secondVerticalContours.size == 40) {
        // Calculate the gap between the markers of the last rows of both refs and scale it by the given thirdRaise
        gapBetweenRefs = getCentroidX(secondVerticalContours.last()) - getCentroidX(
            firstVerticalContours.last()
        )
        // Example: bottom marks at x = 100 and x = 900 give a gap of 800. With thirdRaise 0.5 the
        // search is centred at x = 500 and spans 495..505.
        searchStartX = (getCentroidX(firstVerticalContours.last()) + (gapBetweenRefs * thirdRaise)).toInt()
        maxEnclosureCorner = max(
            getCentroidY(firstVerticalContours.last()),
            getCentroidY(secondVerticalContours.last())
        )
        // Filters from the full contour list, so a contour may also appear in another column.
        thirdVerticalContours = contours.filter { currentContour ->
            val contourPoints: Array<Point> = currentContour.toArray()
            val contourXValues = contourPoints.map { point -> point.x.toInt() }
            val contourYValues = contourPoints.map { point -> point.y.toInt() }
            // Check if any of the fetched X-Axis values are within the range
            return@filter (contourXValues.any { testValue ->
                // Return only the contours existing in the range
                testValue in (searchStartX - searchExtension)..(searchStartX + searchExtension)
            }) && (contourYValues.all { yTestValue ->
                // Search for all the markers with y value less than the max y value of two markers (last of ref 1 and ref 2) + (enclosureDistance * 1px)
                yTestValue < maxEnclosureCorner + enclosureDistance
            })
        }
        if (thirdVerticalContours.size > 40) {
            var foundAligned: Boolean
            for (i in 0..(thirdVerticalContours.size - 40)) {
                foundAligned = areContoursAligned(thirdVerticalContours.subList(i, i + 40), 2.2, 2.0)
                if (foundAligned) {
                    // Because if contours are aligned after failing the previous filter then the aligned contours are we want to work with.
                    thirdVerticalContours = thirdVerticalContours.subList(i, i + 40)
                    break
                }
            }
        }
        if (!(thirdVerticalContours.size == 40 && areContoursAligned(
                thirdVerticalContours,
                2.2,
                2.0
            ))
        ) {
            thirdVerticalContours = emptyList()
        }
    } else {
        thirdVerticalContours = emptyList()
    }
    ////////////////////////////////////////////// THIRD LINE DETECTION - END /////////////////////////////////////////////////////////////////


    ////////////////////////////////////////////// FOURTH LINE DETECTION - START /////////////////////////////////////////////////////////////////
    if (firstVerticalContours.size == 40 && secondVerticalContours.size == 40 && thirdVerticalContours.size == 40) {
        // Calculate the gap between the markers of the last rows of both refs and scale it by the given secondRaise
        gapBetweenRefs = getCentroidX(secondVerticalContours.last()) - getCentroidX(
            firstVerticalContours.last()
        )
        searchStartX = (getCentroidX(firstVerticalContours.last()) + (gapBetweenRefs * secondRaise)).toInt()
        maxEnclosureCorner = max(
            getCentroidY(firstVerticalContours.last()),
            getCentroidY(secondVerticalContours.last())
        )
        fourthVerticalContours = contours.filter { currentContour ->
            val contourPoints: Array<Point> = currentContour.toArray()
            val contourXValues = contourPoints.map { point -> point.x.toInt() }
            val contourYValues = contourPoints.map { point -> point.y.toInt() }
            // Check if any of the fetched X-Axis values are within the range
            return@filter (contourXValues.any { testValue ->
                // Return only the contours existing in the range
                testValue in (searchStartX - searchExtension)..(searchStartX + searchExtension)
            }) && (contourYValues.all { yTestValue ->
                // Search for all the markers with y value less than the max y value of two markers (last of ref 1 and ref 2) + (enclosureDistance * 1px)
                yTestValue < maxEnclosureCorner + enclosureDistance
            })
        }
        if (fourthVerticalContours.size > 40) {
            var foundAligned: Boolean
            for (i in 0..(fourthVerticalContours.size - 40)) {
                foundAligned =
                    areContoursAligned(fourthVerticalContours.subList(i, i + 40), 2.2, 2.0)
                if (foundAligned) {
                    // Because if contours are aligned after failing the previous filter then the aligned contours are we want to work with.
                    fourthVerticalContours = fourthVerticalContours.subList(i, i + 40)
                    break
                }
            }
        }
        if (!(fourthVerticalContours.size == 40 && areContoursAligned(
                fourthVerticalContours,
                2.2,
                2.0
            ))
        ) {
            fourthVerticalContours = emptyList()
        }
    } else {
        fourthVerticalContours = emptyList()
    }
    ////////////////////////////////////////////// FOURTH LINE DETECTION - END /////////////////////////////////////////////////////////////////

    ////////////////////////////////////////////// FIFTH LINE DETECTION - START /////////////////////////////////////////////////////////////////
    if (firstVerticalContours.size == 40 && secondVerticalContours.size == 40 && thirdVerticalContours.size == 40 && fourthVerticalContours.size == 40) {
        // Calculate the gap between the markers of the last rows of both refs and scale it by the given fourthRaise
        gapBetweenRefs = getCentroidX(secondVerticalContours.last()) - getCentroidX(
            firstVerticalContours.last()
        )
        searchStartX = (getCentroidX(firstVerticalContours.last()) + (gapBetweenRefs * fourthRaise)).toInt()
        maxEnclosureCorner = max(
            getCentroidY(firstVerticalContours.last()),
            getCentroidY(secondVerticalContours.last())
        )
        fifthVerticalContours = contours.filter { currentContour ->
            val contourPoints: Array<Point> = currentContour.toArray()
            val contourXValues = contourPoints.map { point -> point.x.toInt() }
            val contourYValues = contourPoints.map { point -> point.y.toInt() }
            // Check if any of the fetched X-Axis values are within the range
            return@filter (contourXValues.any { testValue ->
                // Return only the contours existing in the range
                testValue in (searchStartX - searchExtension)..(searchStartX + searchExtension)
            }) && (contourYValues.all { yTestValue ->
                // Search for all the markers with y value less than the max y value of two markers (last of ref 1 and ref 2) + (enclosureDistance * 1px)
                yTestValue < maxEnclosureCorner + enclosureDistance
            })
        }
        if (fifthVerticalContours.size > 40) {
            var foundAligned: Boolean
            for (i in 0..(fifthVerticalContours.size - 40)) {
                foundAligned =
                    areContoursAligned(fifthVerticalContours.subList(i, i + 40), 2.2, 2.0)
                if (foundAligned) {
                    // Because if contours are aligned after failing the previous filter then the aligned contours are we want to work with.
                    fifthVerticalContours = fifthVerticalContours.subList(i, i + 40)
                    break
                }
            }
        }
        if (!(fifthVerticalContours.size == 40 && areContoursAligned(
                fifthVerticalContours,
                2.2,
                2.0
            ))
        ) {
            fifthVerticalContours = emptyList()
        }
    } else {
        fifthVerticalContours = emptyList()
    }
    ////////////////////////////////////////////// FIFTH LINE DETECTION - END /////////////////////////////////////////////////////////////////
    return PrimePoints(
        firstVerticalContours = firstVerticalContours,
        lastVerticalContours = secondVerticalContours,
        thirdVerticalContours = thirdVerticalContours,
        fourthVerticalContours = fifthVerticalContours,
        secondVerticalContours = fourthVerticalContours,
        allContours = contours
    )
}

/**
 * Builds a 4 by 4 grid. Row i lies between left and right reference i of the subject's group: 20..
 * for MATHS, 34.. for PHYSICS, and 48.. for any other subject. subList needs at least 25, 39 or 53
 * reference points, or it throws IndexOutOfBoundsException. Only the first four of the five taken
 * are used.
 */
fun getAdv23P2SectionOnePoints(
    leftContours: List<MatOfPoint>,
    rightContours: List<MatOfPoint>,
    meanWidth: Double,
    startUnits: Double,
    raiseUnits: Double,
    regionUnits: Double,
    subject: String = "MATHS",
): ArrayList<ArrayList<Point>> {
    val refPointsRight = refPointsArray(rightContours)
    val refPointsLeft = refPointsArray(leftContours)
    val maxRight: List<Point>
    val maxLeft: List<Point>

    // Calculating Initial Points
    if (subject == "MATHS") {
        maxRight = refPointsRight.subList(20, 25)
        maxLeft = refPointsLeft.subList(20, 25)
    } else if (subject == "PHYSICS") {
        maxRight = refPointsRight.subList(34, 39)
        maxLeft = refPointsLeft.subList(34, 39)
    } else {
        maxRight = refPointsRight.subList(48, 53)
        maxLeft = refPointsLeft.subList(48, 53)
    }
    // Create a result array list
    val getArray: ArrayList<ArrayList<Point>> = ArrayList(3)
    // 0..3 is inclusive, so this makes 4 rows. The capacity of 3 is only a starting size.
    for (row in 0..3) {
        val innerList: ArrayList<Point> = ArrayList(4)
        for (col in 0..3) {
            innerList.add(Point(0.0, 0.0))
        }
        getArray.add(innerList)
    }
    for (i in 0..3) {
        for (j in 0..3) {
            val pnt = findPointBetweenIndexes(
                maxLeft[i], maxRight[i], Adv23P2SectionOne_Ratio(
                    meanWidth, startUnits, raiseUnits, regionUnits, j
                )
            )
            getArray[i][j] = pnt
        }
    }
    return getArray
}

/**
 * Same as section one but with 3 rows: references 20..22, 34..36 or 48..50.
 */
fun getAdv23P2SectionTwoPoints(
    leftContours: List<MatOfPoint>,
    rightContours: List<MatOfPoint>,
    meanWidth: Double,
    startUnits: Double,
    raiseUnits: Double,
    regionUnits: Double,
    subject: String = "MATHS",
): ArrayList<ArrayList<Point>> {
    val refPointsRight = refPointsArray(rightContours)
    val refPointsLeft = refPointsArray(leftContours)
    val maxRight: List<Point>
    val maxLeft: List<Point>

    // Calculating Initial Points
    if (subject == "MATHS") {
        maxRight = refPointsRight.subList(20, 23)
        maxLeft = refPointsLeft.subList(20, 23)
    } else if (subject == "PHYSICS") {
        maxRight = refPointsRight.subList(34, 37)
        maxLeft = refPointsLeft.subList(34, 37)
    } else {
        maxRight = refPointsRight.subList(48, 51)
        maxLeft = refPointsLeft.subList(48, 51)
    }
    // Create a result array list
    val getArray: ArrayList<ArrayList<Point>> = ArrayList(3)
    for (row in 0..2) {
        val innerList: ArrayList<Point> = ArrayList(4)
        for (col in 0..3) {
            innerList.add(Point(0.0, 0.0))
        }
        getArray.add(innerList)
    }
    for (i in 0..2) {
        for (j in 0..3) {
            val pnt = findPointBetweenIndexes(
                maxLeft[i], maxRight[i], Adv23P2SectionTwo_Ratio(
                    meanWidth, startUnits, raiseUnits, regionUnits, j
                )
            )
            getArray[i][j] = pnt
        }
    }
    return getArray
}

/**
 * Builds 6 questions × 4 blocks × 10 points. References come in groups of five (2..6, 10..14, …
 * 42..46), flattened to 30 points, so question i uses indices i*5 .. i*5+4. Points 0..4 use the
 * "l" start and points 5..9 reuse the same five rows with startUnitsOffset added. Any other
 * subject leaves both lists empty, and the first lookup throws.
 */
fun getAdv23P2SectionThreePoints(
    leftContours: List<MatOfPoint>,
    rightContours: List<MatOfPoint>,
    meanWidth: Double,
    startUnits: Double,
    startUnitsOffset: Double,
    raiseUnits: Double,
    regionUnits: Double,
    subject: String = "MATHS",
): ArrayList<ArrayList<ArrayList<Point>>> {
    val refPointsRight = refPointsArray(rightContours)
    val refPointsLeft = refPointsArray(leftContours)
    val maxRight: List<Point>
    val maxLeft: List<Point>

    // Calculating Initial Points
    if (subject == "MATHS" || subject == "PHYSICS" || subject == "CHEMISTRY") {
        maxRight = listOf(
            refPointsRight.subList(2, 7),
            refPointsRight.subList(10, 15),
            refPointsRight.subList(18, 23),
            refPointsRight.subList(26, 31),
            refPointsRight.subList(34, 39),
            refPointsRight.subList(42, 47),
        ).flatten()
        maxLeft = listOf(
            refPointsLeft.subList(2, 7),
            refPointsLeft.subList(10, 15),
            refPointsLeft.subList(18, 23),
            refPointsLeft.subList(26, 31),
            refPointsLeft.subList(34, 39),
            refPointsLeft.subList(42, 47)
        ).flatten()
    } else {
        // Unknown subject
        maxRight = listOf<Point>().subList(0, 0)
        maxLeft = listOf<Point>().subList(0, 0)
    }
    // Create a result array list
    val getArray: ArrayList<ArrayList<ArrayList<Point>>> = ArrayList(6)
    for (row in 0..5) {
        val innerList: ArrayList<ArrayList<Point>> = ArrayList(5)
        for (col in 0..3) {
            val points: ArrayList<Point> = ArrayList(10)
            for (i in 0..9) {
                points.add(Point(0.0, 0.0))
            }
            innerList.add(points)
        }
        getArray.add(innerList)
    }
    // Outer for loop is for questions
    for (i in 0..5) {
        // Middle for loop is for blocks in a question
        for (j in 0..3) {
            // Inner for loop is for alternatives in a block
            for (k in 0..9) {
                if (k < 5) {
                    val pnt = findPointBetweenIndexes(
                        maxLeft[i * 5 + k], maxRight[i * 5 + k], Adv23P2SectionThree_Ratio(
                            meanWidth, startUnits, startUnitsOffset, raiseUnits, regionUnits, j, "l"
                        )
                    )
                    getArray[i][j][k] = pnt
                } else {
                    val pnt = findPointBetweenIndexes(
                        maxLeft[i * 5 + (k - 5)], maxRight[i * 5 + (k - 5)],
                        Adv23P2SectionThree_Ratio(
                            meanWidth, startUnits, startUnitsOffset, raiseUnits, regionUnits, j, "r"
                        )
                    )
                    getArray[i][j][k] = pnt
                }
            }
        }
    }
    return getArray
}

/**
 * Builds 4 questions × 6 blocks × 10 points from the reference groups 52..56, 59..63, 66..70 and
 * 73..77, 20 points in all. Blocks 4 and 5 start from startUnitsDecimalOffset instead of
 * startUnits. The raise term j*raiseUnits still counts from j = 0 for them.
 */
fun getAdv23P2SectionFourPoints(
    leftContours: List<MatOfPoint>,
    rightContours: List<MatOfPoint>,
    meanWidth: Double,
    startUnits: Double,
    startUnitsDecimalOffset: Double,
    startUnitsOffset: Double,
    raiseUnits: Double,
    regionUnits: Double,
    subject: String = "MATHS",
): ArrayList<ArrayList<ArrayList<Point>>> {
    val refPointsRight = refPointsArray(rightContours)
    val refPointsLeft = refPointsArray(leftContours)
    val maxRight: List<Point>
    val maxLeft: List<Point>

    // Calculating Initial Points
    if (subject == "MATHS" || subject == "PHYSICS" || subject == "CHEMISTRY") {
        maxRight = listOf(
            refPointsRight.subList(52, 57),
            refPointsRight.subList(59, 64),
            refPointsRight.subList(66, 71),
            refPointsRight.subList(73, 78)
        ).flatten()
        maxLeft = listOf(
            refPointsLeft.subList(52, 57),
            refPointsLeft.subList(59, 64),
            refPointsLeft.subList(66, 71),
            refPointsLeft.subList(73, 78)
        ).flatten()
    } else {
        // Unknown subject
        maxRight = listOf<Point>().subList(0, 0)
        maxLeft = listOf<Point>().subList(0, 0)
    }
    // Create a result array list
    val getArray: ArrayList<ArrayList<ArrayList<Point>>> = ArrayList(4)
    for (row in 0..3) {
        val innerList: ArrayList<ArrayList<Point>> = ArrayList(6)
        for (col in 0..5) {
            val points: ArrayList<Point> = ArrayList(10)
            for (i in 0..9) {
                points.add(Point(0.0, 0.0))
            }
            innerList.add(points)
        }
        getArray.add(innerList)
    }
    // Outer for loop is for questions
    for (i in 0..3) {
        // Middle for loop is for blocks in a question
        for (j in 0..5) {
            // Inner for loop is for alternatives in a block
            for (k in 0..9) {
                if (k < 5) {
                    val pnt = findPointBetweenIndexes(
                        maxLeft[i * 5 + k], maxRight[i * 5 + k],
                        Adv23P2SectionFour_Ratio(
                            meanWidth, startUnits, startUnitsDecimalOffset, startUnitsOffset,
                            raiseUnits, regionUnits, j, "l"
                        )
                    )
                    getArray[i][j][k] = pnt
                } else {
                    val pnt = findPointBetweenIndexes(
                        maxLeft[i * 5 + (k - 5)], maxRight[i * 5 + (k - 5)],
                        Adv23P2SectionFour_Ratio(
                            meanWidth, startUnits, startUnitsDecimalOffset, startUnitsOffset,
                            raiseUnits, regionUnits, j, "r"
                        )
                    )
                    getArray[i][j][k] = pnt
                }
            }
        }
    }
    return getArray
}


private fun Adv23P2SectionThree_Ratio(
    meanWidth: Double,
    startUnits: Double,
    startUnitsOffset: Double,
    raiseUnits: Double,
    regionUnits: Double,
    j: Int,
    type: String,
): Double {
    val lRatio: Double
    val rRatio: Double
    if (type == "l") {
        // For "l" the block starts at startUnits. Any other type adds startUnitsOffset, so the
        // right half of each block sits that many mark widths further over.
        val startX = (startUnits * meanWidth) + (j * meanWidth * raiseUnits)
        lRatio = startX / ((meanWidth * regionUnits) - startX)
        return lRatio
    } else {
        val startX = ((startUnits + startUnitsOffset) * meanWidth) + (j * meanWidth * raiseUnits)
        rRatio = startX / ((meanWidth * regionUnits) - startX)
        return rRatio
    }
}

private fun Adv23P2SectionFour_Ratio(
    meanWidth: Double,
    startUnits: Double,
    startUnitsDecimalOffset: Double,
    startUnitsOffset: Double,
    raiseUnits: Double,
    regionUnits: Double,
    j: Int,
    type: String,
): Double {
    val pointStartX: Double
    if (type == "l") {
        // Only j = 4 and 5 reach this branch, since section four loops j over 0..5.
        pointStartX = if (j > 3) {
            (startUnitsDecimalOffset * meanWidth) + (j * meanWidth * raiseUnits)
        } else {
            (startUnits * meanWidth) + (j * meanWidth * raiseUnits)
        }
    } else {
        pointStartX = if (j > 3) {
            ((startUnitsDecimalOffset + startUnitsOffset) * meanWidth) + (j * meanWidth * raiseUnits)
        } else {
            ((startUnits + startUnitsOffset) * meanWidth) + (j * meanWidth * raiseUnits)
        }
    }
    val roi = pointStartX / ((meanWidth * regionUnits) - pointStartX)
    return roi
}

private fun Adv23P2SectionOne_Ratio(
    meanWidth: Double,
    startUnits: Double,
    raiseUnits: Double,
    regionUnits: Double,
    j: Int,
): Double {
    val rRatio: Double
    val startX = (startUnits * meanWidth) + (j * meanWidth * raiseUnits)
    // Ratio of the distance to the left reference over the remaining distance, within a span of
    // regionUnits mark widths. With meanWidth 10, startUnits 2, raiseUnits 1.5, regionUnits 20 and
    // j = 2: startX = 50 and the ratio is 50/150 ≈ 0.333. When startX equals the span, the Double
    // division gives Infinity, with no exception.
    rRatio = startX / ((meanWidth * regionUnits) - startX)
    return rRatio
}

private fun Adv23P2SectionTwo_Ratio(
    meanWidth: Double,
    startUnits: Double,
    raiseUnits: Double,
    regionUnits: Double,
    j: Int,
): Double {
    val rRatio: Double
    val startX = (startUnits * meanWidth) + (j * meanWidth * raiseUnits)
    rRatio = startX / ((meanWidth * regionUnits) - startX)
    return rRatio
}

/**
 * Maps a touch to a (subject, region) pair by testing boxes in order, and the first hit wins. It
 * indexes marks 0, 9, 16, 23 and 25, so every list used needs at least 26 marks. An empty column
 * throws. Box widths scale from meanWidth: with meanWidth 230, 65/230 gives 65 and 30/230 gives
 * 30.
 */
fun getAdv2023P2TouchedRegion(
    touchX: Double,
    touchY: Double,
    points: PrimePoints,
    meanWidth: Double,
    meanDistance: Double
): Pair<String, String> {
    // Segregate all the vertical contours
    val firstColumnMarkers = points.firstVerticalContours
    // Here thirdVerticalContours is the slot detectAdv23P2Points fills from the thirdRaise
    // search. fourthVerticalContours holds the fourthRaise column.
    val thirdColumnMarkers = points.thirdVerticalContours
    val secondColumnMarkers = points.secondVerticalContours
    val fourthColumnMarkers = points.fourthVerticalContours

    // Both values stay empty when no box matches. ROLL returns with an empty region.
    var subject = ""
    var region = ""
    // Find whether the touch is inside the roll region or not
    if (isPointInside(
            touchX, touchY,
            getCentroid(firstColumnMarkers[0]),
            (65 * meanWidth / 230),
            (meanDistance * 6)
        )
    ) {
        subject = "ROLL"
        return Pair(subject, region)
    } else if (isPointInside(
            touchX, touchY,
            getCentroid(firstColumnMarkers[9]),
            (30 * meanWidth / 230),
            (meanDistance * 3)
        )
    ) {
        subject = "MATHS"
        region = "I"
    } else if (isPointInside(
            touchX, touchY,
            getCentroid(firstColumnMarkers[16]),
            (30 * meanWidth / 230),
            (meanDistance * 3)
        )
    ) {
        subject = "PHYSICS"
        region = "I"
    } else if (isPointInside(
            touchX, touchY,
            getCentroid(firstColumnMarkers[23]),
            (30 * meanWidth / 230),
            (meanDistance * 3)
        )
    ) {
        subject = "CHEMISTRY"
        region = "I"
    } else if (isPointInside(
            touchX, touchY,
            getCentroid(firstColumnMarkers[9]),
            (65 * meanWidth / 230),
            (meanDistance * 3)
        )
    ) {
        subject = "MATHS"
        region = "II"
    } else if (isPointInside(
            touchX, touchY,
            getCentroid(firstColumnMarkers[16]),
            (65 * meanWidth / 230),
            (meanDistance * 3)
        )
    ) {
        subject = "PHYSICS"
        region = "II"
    } else if (isPointInside(
            touchX, touchY,
            getCentroid(firstColumnMarkers[23]),
            (65 * meanWidth / 230),
            (meanDistance * 3)
        )
    ) {
        subject = "CHEMISTRY"
        region = "II"
    } else if (isPointInside(
            touchX, touchY,
            getCentroid(secondColumnMarkers[0]),
            (50 * meanWidth / 230),
            (meanDistance * 24)
        )
    ) {
        subject = "MATHS"
        region = "III"
    } else if (isPointInside(
            touchX, touchY,
            getCentroid(thirdColumnMarkers[0]),
            (50 * meanWidth / 230),
            (meanDistance * 24)
        )
    ) {
        subject = "PHYSICS"
        region = "III"
    } else if (isPointInside(
            touchX, touchY,
            getCentroid(fourthColumnMarkers[0]),
            (65 * meanWidth / 230),
            (meanDistance * 24)
        )
    ) {
        subject = "CHEMISTRY"
        // Region IV boxes are centred on mark 25 of each column and are 14 mark distances tall,
        // against 24 for region III.
        region = "III"
    } else if (isPointInside(
            touchX, touchY,
            getCentroid(secondColumnMarkers[25]),
            (50 * meanWidth / 230),
            (meanDistance * 14)
        )
    ) {
        subject = "MATHS"
        region = "IV"
    } else if (isPointInside(
            touchX, touchY,
            getCentroid(thirdColumnMarkers[25]),
            (50 * meanWidth / 230),
            (meanDistance * 14)
        )
    ) {
        subject = "PHYSICS"
        region = "IV"
    } else if (isPointInside(
            touchX, touchY,
            getCentroid(fourthColumnMarkers[25]),
            (50 * meanWidth / 230),
            (meanDistance * 14)
        )
    ) {
        subject = "CHEMISTRY"
        region = "IV"
    }
    return Pair(subject, region)
}
