/*
 * Finds vertical columns of marker contours on a sheet image, then uses them to place bubble grid
 * points and to name the sheet area a touch falls in. detectAdv14Points blurs a grayscale copy and
 * traces its contours. It counts contour vertices per image column and treats the first sharp rise
 * from the left edge and from the right edge as the two outer marker columns. Two inner columns
 * are then searched at fixed fractions of the distance between the outer columns' bottom contours.
 * Each column is kept only as a run of 21 contours that areContoursAligned accepts. The grid
 * functions interpolate between left and right reference points, and the TouchedRegion functions
 * test a touch against areas centred on column contours, with the first match winning.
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
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc.CHAIN_APPROX_SIMPLE
import org.opencv.imgproc.Imgproc.COLOR_BGR2GRAY
import org.opencv.imgproc.Imgproc.Canny
import org.opencv.imgproc.Imgproc.GaussianBlur
import org.opencv.imgproc.Imgproc.RETR_LIST
import org.opencv.imgproc.Imgproc.cvtColor
import org.opencv.imgproc.Imgproc.findContours
import kotlin.math.max
import kotlin.math.min

/**
 * Returns PrimePoints with each column holding 21 contours ordered top to bottom, or an empty list
 * where a column was not found; the two inner columns are searched only when the columns before
 * them were found.
 */
fun detectAdv14Points(src: Mat): PrimePoints {
    val gray = Mat(src.rows(), src.cols(), src.type())
    val canny = Mat(src.rows(), src.cols(), src.type())
    cvtColor(src, gray, COLOR_BGR2GRAY)
    GaussianBlur(gray, gray, Size(5.0, 5.0), 0.0)
    Canny(gray, canny, 75.0, 200.0)
    val contours = mutableListOf<MatOfPoint>()
    // Contours are traced from the blurred grayscale image. RETR_LIST returns every contour as a
    // flat list, and CHAIN_APPROX_SIMPLE keeps only segment end points, so fillCounts below counts
    // vertices rather than every boundary pixel.
    findContours(
        gray,
        contours,
        Mat(),
        RETR_LIST,
        CHAIN_APPROX_SIMPLE
    )

    // fillCounts[x] totals, over all contours, the vertices lying at column x; a vertical stack of
    // markers piles many vertices onto a few columns and shows up as a spike.
    val fillCounts = IntArray(gray.cols()) { 0 }
    val maxCount = gray.cols()

    // Sort contours by centroid Y
    if (contours.size > 1) contours.sortBy { getCentroidY(it) }

    // Analyze x-coordinates for each contour
    for (contour in contours) {
        val xCoordinates = contour.toArray().map { it.x.toInt() } // Extract x-coordinates

        // Increment fill counts for each x-coordinate
        xCoordinates.forEach { x ->
            if (x in 0 until maxCount) {
                // Vertices outside 0 until cols are ignored, so an out-of-image x cannot index
                // past the array.
                fillCounts[x] += 1
            }
        }
    }

    // Initialize lists for section contours
    var firstSectionContour: MutableList<MatOfPoint> = mutableListOf()
    var secondSectionContour: MutableList<MatOfPoint> = mutableListOf()
    val thirdSectionContour: MutableList<MatOfPoint> = mutableListOf()
    val sectionPrime: MutableList<MatOfPoint> = mutableListOf()
    val sectionSub: MutableList<MatOfPoint> = mutableListOf()
    // Calculate differences and find where `fillCounts` jump
    val fillChanges = IntArray(gray.cols() - 1) { 0 }
    // fillChanges[i] is the change from column i to column i+1. A positive value means the count
    // rises moving right.
    for (i in fillChanges.indices) {
        fillChanges[i] = (fillCounts[i + 1] - fillCounts[i])
    }

    // The first column pair whose count rises by more than 10 marks the left column; if none does,
    // leftBoundary stays -1, the adjusted boundary becomes 0 and the window is 0..4.
    var leftBoundary = -1
    for (i in fillChanges.indices) {
        if (fillChanges[i] > 10) {
            leftBoundary = i
            break
        }

    }

    // Map boundary indices to adjust for the difference array shift
    val adjustedLeftBoundary = leftBoundary + 1
    // Example: leftBoundary 57 gives adjustedLeftBoundary 58 and a window of 54..62, clamped to
    // the image width.
    val xStartFS =
        max(0, adjustedLeftBoundary - 4) // Add 4px margin
    val xEndFS = min(gray.cols() - 1, adjustedLeftBoundary + 4) // Add 4px margin

    // The left column is only accepted when its window ends inside the left quarter; for a 1200 px
    // wide image xEndFS must be below 300.
    if (xEndFS < (src.cols() / 4)) {
        // filter keeps the centroid-Y order set above, so every subList taken below is a run of
        // vertically consecutive contours.
        val filteredContours = contours.filter { contour ->
            val xCoordinates = contour.toArray().map { it.x.toInt() }
            xCoordinates.any { it in xStartFS..xEndFS }
        }.toMutableList()
        var firstCheckedContours = filteredContours

        // Check alignment and adjust the contours if necessary
        if (firstCheckedContours.size > 21) {
            // Slides a 21-contour window from the top and keeps the first run that
            // areContoursAligned accepts; the range 0..size-21 includes the last possible window,
            // and subList returns a view of filteredContours.
            for (i in 0..firstCheckedContours.size - 21) {
                if (areContoursAligned(firstCheckedContours.subList(i, i + 21), 2.2, 2.0)) {
                    firstCheckedContours = firstCheckedContours.subList(i, i + 21)
                    break
                }
            }
        }

        // If no window was aligned, the list is still longer than 21 and is rejected here; a list
        // of exactly 21 gets its own alignment check. Otherwise firstSectionContour stays empty.
        if (firstCheckedContours.size == 21 && areContoursAligned(firstCheckedContours,
                2.2,
                2.0
            )
        ) {
            firstSectionContour = firstCheckedContours
        }

    }


    // Applying the reverse logic on the fill counts to find the right x-coordinates
    val reversedFillChanges =
        IntArray(fillCounts.reversed().size - 1) { 0 }
    // Reversed index i is original column n-1-i, so each entry equals fillCounts[n-2-i] -
    // fillCounts[n-1-i], a rise in count moving left.
    for (i in reversedFillChanges.indices) {
        reversedFillChanges[i] =
            (fillCounts.reversed()[i + 1] - fillCounts.reversed()[i])
    }

    var rightBoundary = -1
    for (i in reversedFillChanges.indices) {
        if (reversedFillChanges[i] > 10) {
            rightBoundary = i
            break
        }
    }

    // Example with 1200 columns: rightBoundary 5 maps to column 1193, the column whose count
    // exceeds column 1194's by more than 10; rightBoundary -1 maps to 1199, giving a window of
    // 1195..1199.
    val adjustedRightBoundary =
        fillCounts.size - rightBoundary - 2 // Adjust for reversed shift and offset
    val xStartTS =
        max(0, adjustedRightBoundary - 4) // Add 4px margin
    val xEndTS = min(gray.cols() - 1, adjustedRightBoundary + 4) // Add 4px margin

    var secondCheckedContours: MutableList<MatOfPoint> = mutableListOf()


    // Condition for xStartTS to be on right 25%
    if (xStartTS > (src.cols() * 0.75)) {
        secondCheckedContours = contours.filter { contour ->
            val xCoordinates = contour.toArray().map { it.x.toInt() }
            xCoordinates.any { it in xStartTS..xEndTS }
        }.toMutableList()


        // Check alignment and adjust the contours if necessary
        if (secondCheckedContours.size > 21) {
            for (i in 0..secondCheckedContours.size - 21) {
                if (areContoursAligned(secondCheckedContours.subList(i, i + 21), 2.2, 2.0)) {
                    secondCheckedContours = secondCheckedContours.subList(i, i + 21)
                    break
                }
            }
        }

        if (secondCheckedContours.size == 21 && areContoursAligned(secondCheckedContours,
                2.2,
                2.0
            )
        ) {
            secondSectionContour = secondCheckedContours
        }
    }


    // Get x-coordinates of the last contours of the first and second sections
    if (firstSectionContour.size == 21 && secondSectionContour.size == 21) {
        // Index 20 is the lowest contour of the 21, since the lists keep ascending centroid-Y
        // order.
        val xCoordinateLast = getCentroidX(firstSectionContour[20])


        val xCoordinateFirst = getCentroidX(secondSectionContour[20])
        // Example: left bottom contour at x 100 and right at x 1500 give a diff of 1400, so the
        // target x is 100 + 1400 * 103 / 140 = 1130.
        val xCoordinateDiff = xCoordinateFirst - xCoordinateLast


        // Calculate the target x-coordinate
        val xCoordinate = xCoordinateLast + xCoordinateDiff * 103 / 140


        // Keep contours lying within 5px of the target x-coordinate and above the last section contours
        val yCoordinateLast =
            max(getCentroidY(firstSectionContour[20]), getCentroidY(secondSectionContour[20]))

        // A contour is kept when any vertex lies within 5 px of the target x and every vertex lies
        // above 15 px below the lower of the two bottom contours, so shapes extending further down
        // are dropped.
        val filteredContours = contours.filter { contour ->
            val xCoordinates = contour.toArray().map { it.x.toInt() }
            val yCoordinates = contour.toArray().map { it.y.toInt() }
            // Checking if any x-coordinate falls within the specified range
            xCoordinates.any { it in (xCoordinate.toInt() - 5)..(xCoordinate.toInt() + 5) } &&
                    yCoordinates.all { it < 15 + yCoordinateLast }
        }.toMutableList()

        // Same 21-contour window search as for the outer columns, but the match is appended to
        // sectionSub.
        if (filteredContours.size > 21) {
            for (i in 0..filteredContours.size - 21) {
                if (areContoursAligned(filteredContours.subList(i, i + 21), 2.2, 2.0)) {
                    sectionSub.addAll(filteredContours.subList(i, i + 21))
                    break
                }
            }
        }

        // At most one of these two branches can add, because they require different list sizes, so
        // sectionSub ends with 0 or 21 contours.
        if (filteredContours.size == 21 && areContoursAligned(filteredContours, 2.2, 2.0)) {
            sectionSub.addAll(filteredContours)
        }
    }

    // The second inner column is only searched after sectionSub was found.
    if (firstSectionContour.size == 21 &&
        secondSectionContour.size == 21 &&
        sectionSub.size == 21
    ) {
        val xCoordinateLastMid = getCentroidX(firstSectionContour[20])
        val xCoordinateFirstMid = getCentroidX(secondSectionContour[20])
        val diffMid = xCoordinateFirstMid - xCoordinateLastMid
        // Example: left x 100 and right x 1510 give diffMid 1410 and xCoordinateSub 100 + 515 =
        // 615. The fraction 515/1410 is about 0.365 against 103/140 at about 0.736, so this column
        // lies left of sectionSub.
        val xCoordinateSub = xCoordinateLastMid + diffMid * 515 / 1410
        val yCoordinateLast =
            max(getCentroidY(firstSectionContour[20]), getCentroidY(secondSectionContour[20]))
        val filteredContours = contours.filter { contour ->
            val xCoordinates = contour.toArray().map { it.x.toInt() }
            val yCoordinates = contour.toArray().map { it.y.toInt() }
            // Checking if any x-coordinate falls within the specified range
            xCoordinates.any { it in (xCoordinateSub.toInt() - 5)..(xCoordinateSub.toInt() + 5) } &&
                    yCoordinates.all { it < 15 + yCoordinateLast }
        }.toMutableList()

        if (filteredContours.size > 21) {
            for (i in 0..filteredContours.size - 21) {
                if (areContoursAligned(filteredContours.subList(i, i + 21), 2.2, 2.0)) {
                    sectionPrime.addAll(filteredContours.subList(i, i + 21))
                    break
                }
            }
        }

        if (filteredContours.size == 21 && areContoursAligned(filteredContours, 2.2, 2.0)) {
            sectionPrime.addAll(filteredContours)
        }
    }
    // Releases the native buffers of the working Mats; the contours in the returned lists are not
    // released and stay with the caller.
    gray.release()
    canny.release()
    // sectionSub is returned as thirdVerticalContours, sectionPrime as secondVerticalContours and
    // the right edge column as lastVerticalContours. fourthVerticalContours is always empty here.
    return PrimePoints(
        firstVerticalContours = firstSectionContour,
        lastVerticalContours = secondSectionContour,
        fourthVerticalContours = thirdSectionContour,
        thirdVerticalContours = sectionSub,
        secondVerticalContours = sectionPrime,
        allContours = contours
    )
}

/**
 * Builds a 10-row by 4-column grid of points. Row r is interpolated between the r-th left and r-th
 * right reference points, so both reference lists need at least 10 entries.
 */
fun getAdv14P1SectionOnePoints(
    leftContours: List<MatOfPoint>,
    rightContours: List<MatOfPoint>,
    meanWidth: Double,
    meanDist: Double,
    startUnits: Double,
    raiseUnits: Double,
    regionUnits: Double
): ArrayList<ArrayList<Point>> {
    // Ratio in which a column's point divides the segment between the left and right reference points
    fun getRatio(columnIndex: Int): Double {
        // meanWidth cancels out, so the ratio is (startUnits + c*raiseUnits) / (regionUnits -
        // startUnits - c*raiseUnits). Example: start 10, raise 20, region 140, column 1 gives
        // 30/110, about 0.273. An offset equal to regionUnits divides by zero and yields an
        // infinite ratio.
        val bottomWidthRatio = (startUnits * meanWidth +
                columnIndex * meanWidth * raiseUnits) /
                (meanWidth * regionUnits - (startUnits * meanWidth +
                        columnIndex * meanWidth * raiseUnits))

        return bottomWidthRatio
    }

    // Both sides use the same arguments, so row indices on the left and right lists correspond.
    val rightRefPoints = getRefPointsOfSevenDigitRollNum(rightContours, meanDist, false, 0.2)
    val leftRefPoints = getRefPointsOfSevenDigitRollNum(leftContours, meanDist, false, 0.2)

    // Zero points are placeholders; every cell is overwritten by the loop.
    val regionPoints = ArrayList(List(10) {
        ArrayList(List(4) { Point(0.0, 0.0) })
    })

    for (rowIndex in 0..9) {
        for (columnIndex in 0..3) {
            // The ratio depends only on the column, so each column sits at the same relative
            // position in every row.
            val bottomRatio = getRatio(columnIndex)

            val pointBetweenRows = findPointBetweenIndexes(
                leftRefPoints[rowIndex],
                rightRefPoints[rowIndex],
                bottomRatio
            )

            regionPoints[rowIndex].set(columnIndex, pointBetweenRows)
        }
    }

    return regionPoints
}

/**
 * Same interpolation as section one but with 10 columns, so startUnits + 9*raiseUnits must stay
 * below regionUnits to keep the last ratio finite and positive.
 */
fun getAdv14P1SectionTwoPoints(
    leftContours: List<MatOfPoint>,
    rightContours: List<MatOfPoint>,
    meanWidth: Double,
    meanDist: Double,
    startUnits: Double,
    raiseUnits: Double,
    regionUnits: Double
): ArrayList<ArrayList<Point>> {
    fun getRatio(columnIndex: Int): Double {
        // Arithmetic progression for bottom width
        val bottomWidthRatio = (startUnits * meanWidth +
                columnIndex * meanWidth * raiseUnits) /
                (meanWidth * regionUnits - (startUnits * meanWidth +
                        columnIndex * meanWidth * raiseUnits))

        return bottomWidthRatio
    }

    val rightRefPoints = getRefPointsOfSevenDigitRollNum(rightContours, meanDist, false, 0.2)
    val leftRefPoints = getRefPointsOfSevenDigitRollNum(leftContours, meanDist, false, 0.2)

    val regionPoints = ArrayList(List(10) {
        ArrayList(List(10) { Point(0.0, 0.0) })
    })

    for (rowIndex in 0..9) {
        for (columnIndex in 0..9) {
            val bottomRatio = getRatio(columnIndex)

            val pointBetweenRows = findPointBetweenIndexes(
                leftRefPoints[rowIndex],
                rightRefPoints[rowIndex],
                bottomRatio
            )

            regionPoints[rowIndex].set(columnIndex, pointBetweenRows)
        }
    }

    return regionPoints
}

/**
 * Maps a touch to a subject and part label. The checks run in order and the first hit returns, so
 * where areas overlap the earlier check wins. Lists indexed here need at least 15 contours, and
 * thirdSection at least one, or indexing throws.
 */
fun getAdv2014P1TouchedRegion(
    touchX: Double, touchY: Double,
    points: PrimePoints,
    meanWidth: Double,
    meanDistance: Double,
): Pair<String, String> {
    val firstSection: List<MatOfPoint> = points.firstVerticalContours
    val thirdSection: List<MatOfPoint> = points.thirdVerticalContours
    val secondSection: List<MatOfPoint> = points.secondVerticalContours
    // RollNumber
    if (isPointInside(
            touchX, touchY, getCentroid(thirdSection[0]), 37 * meanWidth / 140,
            meanDistance * 6
        )
    )
        return Pair("ROLL", "")
    // Section 1
    // MATHS PART I CHECK
    // PHYSICS PART I CHECK
    // CHEMISTRY PART I CHECK
    if (isPointInside(
            touchX, touchY, getCentroid(firstSection[14]),
            40 * meanWidth / 140, meanDistance * 6
        )
    )
        // Indices 0, 7 and 14 are the first, eighth and fifteenth contours of a column; from
        // detectAdv14Points, index 0 is the topmost.
        return Pair("MATHS", "I")
    if (isPointInside(
            touchX, touchY, getCentroid(firstSection[0]),
            40 * meanWidth / 140, meanDistance * 6
        )
    )
        return Pair("PHYSICS", "I")
    if (isPointInside(
            touchX, touchY, getCentroid(firstSection[7]),
            40 * meanWidth / 140, meanDistance * 6
        )
    )
        return Pair("CHEMISTRY", "I")

    // Section 2
    // MATHS PART II CHECK
    // CHEMISTRY PART II CHECK
    // PHYSICS PART II CHECK
    if (isPointInside(
            touchX, touchY, getCentroid(secondSection[14]),
            53 * meanWidth / 140, meanDistance * 6
        )
    )
        // Part II uses the secondVerticalContours column with a wider size argument of 53 *
        // meanWidth / 140.
        return Pair("MATHS", "II")
    if (isPointInside(
            touchX, touchY, getCentroid(secondSection[7]),
            53 * meanWidth / 140, meanDistance * 6
        )
    )
        return Pair("CHEMISTRY", "II")
    if (isPointInside(
            touchX, touchY, getCentroid(secondSection[0]),
            53 * meanWidth / 140, meanDistance * 6
        )
    )
        return Pair("PHYSICS", "II")
    // An empty pair signals that the touch matched none of the areas.
    return Pair("", "")
}

/**
 * Builds a 6-row by 4-column grid from reference rows 0..5, using the same ratio formula as the
 * other grids.
 */
fun getAdv14P2SectionTwoPoints(
    leftContours: List<MatOfPoint>,
    rightContours: List<MatOfPoint>,
    meanWidth: Double,
    meanDist: Double,
    startUnits: Double,
    raiseUnits: Double,
    regionUnits: Double
): ArrayList<ArrayList<Point>> {
    fun getRatio(columnIndex: Int): Double {
        // Arithmetic progression for bottom width
        val bottomWidthRatio = (startUnits * meanWidth +
                columnIndex * meanWidth * raiseUnits) /
                (meanWidth * regionUnits - (startUnits * meanWidth +
                        columnIndex * meanWidth * raiseUnits))

        return bottomWidthRatio
    }

    val rightRefPoints = getRefPointsOfSevenDigitRollNum(rightContours, meanDist, false, 0.2)
    val leftRefPoints = getRefPointsOfSevenDigitRollNum(leftContours, meanDist, false, 0.2)

    val regionPoints = ArrayList(List(6) {
        ArrayList(List(4) { Point(0.0, 0.0) })
    })

    for (rowIndex in 0..5) {
        for (columnIndex in 0..3) {
            val bottomRatio = getRatio(columnIndex)

            val pointBetweenRows = findPointBetweenIndexes(
                leftRefPoints[rowIndex],
                rightRefPoints[rowIndex],
                bottomRatio
            )

            regionPoints[rowIndex].set(columnIndex, pointBetweenRows)
        }
    }

    return regionPoints
}

/**
 * Builds a 4-by-4 grid from reference rows 2..5, so both reference lists need at least 6 entries.
 */
fun getAdv14P2SectionThreePoints(
    leftContours: List<MatOfPoint>,
    rightContours: List<MatOfPoint>,
    meanWidth: Double,
    meanDist: Double,
    startUnits: Double,
    raiseUnits: Double,
    regionUnits: Double
): ArrayList<ArrayList<Point>> {
    fun getRatio(columnIndex: Int): Double {
        // Arithmetic progression for bottom width
        val bottomWidthRatio = (startUnits * meanWidth +
                columnIndex * meanWidth * raiseUnits) /
                (meanWidth * regionUnits - (startUnits * meanWidth +
                        columnIndex * meanWidth * raiseUnits))

        return bottomWidthRatio
    }

    val rightRefPoints = getRefPointsOfSevenDigitRollNum(rightContours, meanDist, false, 0.2)
    val leftRefPoints = getRefPointsOfSevenDigitRollNum(leftContours, meanDist, false, 0.2)

    val regionPoints = ArrayList(List(4) {
        ArrayList(List(4) { Point(0.0, 0.0) })
    })

    for (rowIndex in 0..3) {
        for (columnIndex in 0..3) {
            val bottomRatio = getRatio(columnIndex)

            // The offset of 2 makes grid row 0 use the third reference point on each side.
            val pointBetweenRows = findPointBetweenIndexes(
                leftRefPoints[rowIndex + 2],
                rightRefPoints[rowIndex + 2],
                bottomRatio
            )

            regionPoints[rowIndex].set(columnIndex, pointBetweenRows)
        }
    }

    return regionPoints
}


fun getAdv2014P2TouchedRegion(
    touchX: Double, touchY: Double,
    points: PrimePoints,
    meanWidth: Double,
    meanDistance: Double
): Pair<String, String> {
    val firstSection: List<MatOfPoint> = points.firstVerticalContours
    val thirdSection: List<MatOfPoint> = points.thirdVerticalContours
    val secondSection: List<MatOfPoint> = points.secondVerticalContours
    // RollNumber
    if (isPointInside(
            touchX, touchY, getCentroid(thirdSection[0]), 37 * meanWidth / 140,
            meanDistance * 6
        )
    )
        return Pair("ROLL", "")
    // Section 1
    // MATHS PART I CHECK
    // PHYSICS PART I CHECK
    // CHEMISTRY PART I CHECK
    if (isPointInside(
            touchX, touchY, getCentroid(firstSection[14]),
            28 * meanWidth / 140, meanDistance * 6
        )
    )
        return Pair("MATHS", "I")
    if (isPointInside(
            touchX, touchY, getCentroid(firstSection[0]),
            28 * meanWidth / 140, meanDistance * 6
        )
    )
        return Pair("PHYSICS", "I")
    if (isPointInside(
            touchX, touchY, getCentroid(firstSection[7]),
            28 * meanWidth / 140, meanDistance * 6
        )
    )
        return Pair("CHEMISTRY", "I")

    // Section 2
    // MATHS PART II CHECK
    // CHEMISTRY PART II CHECK
    // PHYSICS PART II CHECK
    if (isPointInside(
            touchX, touchY, getCentroid(firstSection[14]),
            53 * meanWidth / 140, meanDistance * 4
        )
    )
        return Pair("MATHS", "II")
    if (isPointInside(
            touchX, touchY, getCentroid(firstSection[7]),
            53 * meanWidth / 140, meanDistance * 4
        )
    )
        return Pair("CHEMISTRY", "II")
    if (isPointInside(
            touchX, touchY, getCentroid(firstSection[0]),
            53 * meanWidth / 140, meanDistance * 4
        )
    )
        return Pair("PHYSICS", "II")

    if (isPointInside(
            touchX, touchY, getCentroid(secondSection[14]),
            53 * meanWidth / 140, meanDistance * 4
        )
    )
        // Part III checks the secondVerticalContours column, the one part II uses on the first
        // page.
        return Pair("MATHS", "III")
    if (isPointInside(
            touchX, touchY, getCentroid(secondSection[7]),
            53 * meanWidth / 140, meanDistance * 4
        )
    )
        return Pair("CHEMISTRY", "III")
    if (isPointInside(
            touchX, touchY, getCentroid(secondSection[0]),
            53 * meanWidth / 140, meanDistance * 4
        )
    )
        return Pair("PHYSICS", "III")
    // Returns an empty pair when no area matched.
    return Pair("", "")
}
