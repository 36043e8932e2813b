/*
 * Finds the vertical columns of marker contours on a scanned answer sheet, then turns them into
 * bubble coordinates and touch regions. detectAdv24Points counts contour points in each image
 * column and finds the left and right marker columns from sharp count rises near each edge. It
 * then looks for up to three inner columns at fractions of the distance between those two, and
 * each stage runs only when the stages before it succeeded. The section functions take a left and
 * a right reference list, pick rows of reference points and place each option between the paired
 * points of a row. getAdv2024P1TouchedRegion maps a touch to a subject and section by testing
 * areas around chosen markers of the detected columns.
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
import kotlin.math.max

/**
 * Detects the reference marker columns of an Advanced 2024 paper 1 sheet.
 *
 * @param src Source image; contours are drawn onto it.
 * @param secondRaise Relative horizontal position of the second inner marker column.
 * @param thirdRaise Relative horizontal position of the third inner marker column.
 * @param fourthRaise Relative horizontal position of the fourth inner marker column.
 * @return The detected marker columns and all contours.
 */
fun detectAdv24Points(
    src: Mat,
    secondRaise: Double,
    thirdRaise: Double,
    fourthRaise: Double,
): PrimePoints {
    val gray = Mat(src.rows(), src.cols(), src.type())
    val canny = Mat(src.rows(), src.cols(), src.type())

    Imgproc.cvtColor(src, gray, Imgproc.COLOR_BGR2GRAY)
    Imgproc.GaussianBlur(gray, gray, Size(5.0, 5.0), 0.0)
    Imgproc.Canny(gray, canny, 75.0, 200.0)
    val contours: ArrayList<MatOfPoint> = ArrayList<MatOfPoint>()
    // RETR_LIST returns every contour with no hierarchy, and CHAIN_APPROX_SIMPLE keeps only
    // segment end points, so the histogram below counts contour vertices rather than every
    // boundary pixel.
    Imgproc.findContours(gray, contours, Mat(), Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE)
    for (i in contours.indices) {
        // Draws every contour in green with thickness 2 directly onto the caller's src, so the
        // input image is changed.
        Imgproc.drawContours(src, contours, i, Scalar(0.0, 255.0, 0.0), 2)
    }

    val columnSums = IntArray(gray.cols())
    for (i in 0..<gray.cols()) {
        columnSums[i] = 0
    }

    // Sorting by centroid Y puts contours top to bottom, and every filter below keeps that order.
    // A run of 33 consecutive entries is therefore a run of neighbouring markers down the page,
    // and index 32 of an accepted column is its lowest marker.
    if (contours.size > 1) contours.sortBy(fun(it: MatOfPoint?): Double { return getCentroidY(it!!) })

    // Histogram of contour points per image column
    for (contour in contours) {
        for (pt in contour!!.toArray()) {
            val x = pt.x.toInt()
            // Skips any contour point that lies outside the image width, so it cannot index past
            // the histogram.
            if (x < 0 || x >= columnSums.size) continue
            columnSums[x] += 1
        }
    }
    var firstVerticalContours: List<MatOfPoint> = ArrayList<MatOfPoint>()
    var lastVerticalContours: List<MatOfPoint> = ArrayList<MatOfPoint>()
    var fourthVerticalContours: List<MatOfPoint> = ArrayList<MatOfPoint>()
    var thirdVerticalContours: List<MatOfPoint> = ArrayList<MatOfPoint>()
    var secondVerticalContours: List<MatOfPoint> = ArrayList<MatOfPoint>()

    // Entry i is the change in count when stepping from column i to column i+1, so there are
    // cols-1 entries.
    val differenceArray = IntArray(columnSums.size - 1)
    for (i in differenceArray.indices) {
        differenceArray[i] = (columnSums[i + 1] - columnSums[i])
    }

    // First sharp rise from the left marks the left marker column
    var firstExtremeColumn = -1
    for (i in differenceArray.indices) {
        // A jump of more than ten points between neighbouring columns counts as the edge. If no
        // jump qualifies, firstExtremeColumn stays -1 and the window below becomes columns 0..4.
        if (differenceArray[i] > 10) {
            firstExtremeColumn = i
            break
        }
    }
    // The window is centred on the column where the rise lands, four columns either side. For
    // example, a rise at i=120 gives columns 117..125 inclusive. The upper end is clamped to
    // cols-1.
    val firstRegionMinColumn = maxOf(0, (firstExtremeColumn + 1) - 4)
    val firstRegionMaxColumn = minOf(differenceArray.size, (firstExtremeColumn + 1) + 4)

    // The column is accepted only if the window lies in the left quarter of the image. Integer
    // division applies: with 1000 columns the window's upper end must be below 250.
    if (firstRegionMaxColumn < gray.cols() / 4) {
        // A contour joins the candidates if any one of its points falls in the window, so contours
        // that only touch it are included too.
        firstVerticalContours =
            contours.filter { contr ->
                contr!!.toArray().any { pt -> pt.x.toInt() >= firstRegionMinColumn && pt.x.toInt() <= firstRegionMaxColumn }
            }
        // Slides over every full run of 33 candidates and keeps the first run that
        // areContoursAligned accepts with 2.2 and 2.0. With 40 candidates, start indices 0..7 are
        // tried.
        if (firstVerticalContours.size > 33) {
            for (i in 0..(firstVerticalContours.size - 33)) {
                if (areContoursAligned(
                        firstVerticalContours.subList(
                            i,
                            i + 33,
                        ),
                        2.2,
                        2.0,
                    )
                ) {
                    firstVerticalContours =
                        firstVerticalContours.subList(
                            i,
                            i + 33,
                        )
                    // Only the first contour of the accepted run is drawn here, with contourIdx 0,
                    // over the green outlines already drawn.
                    Imgproc.drawContours(
                        src,
                        firstVerticalContours,
                        0,
                        Scalar(0.0, 255.0, 0.0),
                        2,
                    )
                    break
                }
            }
        }
        // This is the final gate. It checks a filter that returned exactly 33 contours, where the
        // window loop was skipped, and it rejects a longer list whose windows all failed. An empty
        // list signals failure to every later stage.
        if (firstVerticalContours.size != 33 || !areContoursAligned(firstVerticalContours, 2.2, 2.0)) {
            firstVerticalContours = ArrayList<MatOfPoint>()
        }
    }

    // Same search from the right edge for the right marker column
    val reversedColumnSums = columnSums.reversed().toIntArray()
    // Entry i equals columnSums[n-2-i] minus columnSums[n-1-i], so a positive value is a rise when
    // stepping leftward from the right edge.
    val reversedDifferenceArray = IntArray(reversedColumnSums.size - 1)
    for (i in reversedDifferenceArray.indices) {
        reversedDifferenceArray[i] = (reversedColumnSums[i + 1] - reversedColumnSums[i])
    }

    var small = -1
    for (i in reversedDifferenceArray.indices) {
        if (reversedDifferenceArray[i] > 10) {
            small = i
            break
        }
    }

    // Maps the reversed index back to an image column. With 1000 columns and small=5, the rise is
    // from column 994 to 993, and diff is 993, the column where it lands. The window is then
    // 989..997. If no rise qualifies, small is -1 and diff becomes cols-1.
    val start = (gray.cols() - small) - 1
    val diff = start - 1
    val secondRegionMinColumn = maxOf(0, diff - 4)
    val secondRegionMaxColumn = minOf(differenceArray.size, diff + 4)
    // The right column is accepted only if the window's left edge is past three quarters of the
    // width. With 1000 columns, secondRegionMinColumn must exceed 750.
    if (secondRegionMinColumn > gray.cols() * 0.75) {
        lastVerticalContours =
            contours.filter { contr ->
                contr!!.toArray().any { pt -> pt.x.toInt() >= secondRegionMinColumn && pt.x.toInt() <= secondRegionMaxColumn }
            }
        // Same sliding search as for the left column, but nothing is drawn.
        if (lastVerticalContours.size > 33) {
            for (i in 0..(lastVerticalContours.size - 33)) {
                if (areContoursAligned(
                        lastVerticalContours.subList(
                            i,
                            i + 33,
                        ),
                        2.2,
                        2.0,
                    )
                ) {
                    lastVerticalContours =
                        lastVerticalContours.subList(
                            i,
                            i + 33,
                        )
                    break
                }
            }
        }
        if (lastVerticalContours.size != 33 || !areContoursAligned(lastVerticalContours, 2.2, 2.0)) lastVerticalContours =
            ArrayList<MatOfPoint>()
    }

    if (firstVerticalContours.size == 33 && lastVerticalContours.size == 33) {
        // Measures the horizontal span between the two bottom markers, at index 32. x1 is the
        // point thirdRaise of the way along that span. With bottoms at x=100 and x=900 and
        // thirdRaise 0.5, x1 is 500 and the band below is columns 495..505.
        val distance =
            getCentroidX(lastVerticalContours[32]!!) -
                getCentroidX(firstVerticalContours[32]!!)
        val x1 = getCentroidX(firstVerticalContours[32]!!) + distance * thirdRaise
        // y is the lower of the two bottom markers. Contours must lie wholly above y+15, which
        // drops anything below the marker rows.
        val y = max(
            getCentroidY(firstVerticalContours[32]!!),
            getCentroidY(lastVerticalContours[32]!!),
        )

        // A contour is kept only if at least one of its points falls in the ±5 column band and all
        // of its points are above the limit. x1 is truncated to Int before the band is built.
        val filteredContours =
            contours.filter { contr ->
                contr!!
                    .toArray()
                    .any { pt -> pt.x.toInt() >= x1.toInt() - 5 && pt.x.toInt() <= x1.toInt() + 5 } && contr
                    .toArray()
                    .all { pt -> pt.y.toInt() < y + 15 }
            }
        // If more than 33 contours pass and no window of 33 is aligned, thirdVerticalContours
        // stays empty. That blocks both later stages.
        if (filteredContours.size > 33) {
            for (i in 0..(filteredContours.size - 33)) {
                if (areContoursAligned(filteredContours.subList(i, i + 33), 2.2, 2.0)) {
                    thirdVerticalContours =
                        filteredContours.subList(
                            i,
                            i + 33,
                        )
                    break
                }
            }
        }
        // A filter that yields exactly 33 contours is used only if the whole list is aligned.
        if (filteredContours.size == 33 && areContoursAligned(filteredContours, 2.2, 2.0)) thirdVerticalContours =
            filteredContours
    }

    // This stage runs only once the third column is found. It uses secondRaise and fills
    // secondVerticalContours.
    if (firstVerticalContours.size == 33 && lastVerticalContours.size == 33 && thirdVerticalContours.size == 33) {
        val distance =
            getCentroidX(lastVerticalContours[32]!!) -
                getCentroidX(firstVerticalContours[32]!!)
        // Same band search as the third column, using secondRaise. It depends on the third column
        // only through the gate above.
        val x1 = getCentroidX(firstVerticalContours[32]!!) + distance * secondRaise
        val y = max(
            getCentroidY(firstVerticalContours[32]!!),
            getCentroidY(lastVerticalContours[32]!!),
        )

        val filteredContours =
            contours.filter { contr ->
                contr!!
                    .toArray()
                    .any { pt -> pt.x.toInt() >= x1.toInt() - 5 && pt.x.toInt() <= x1.toInt() + 5 } && contr
                    .toArray()
                    .all { pt -> pt.y.toInt() < y + 15 }
            }
        if (filteredContours.size > 33) {
            for (i in 0..(filteredContours.size - 33)) {
                if (areContoursAligned(filteredContours.subList(i, i + 33), 2.2, 2.0)) {
                    secondVerticalContours =
                        filteredContours.subList(
                            i,
                            i + 33,
                        )
                    break
                }
            }
        }
        if (filteredContours.size == 33 && areContoursAligned(filteredContours, 2.2, 2.0)) secondVerticalContours =
            filteredContours
    }

    if (firstVerticalContours.size == 33 && lastVerticalContours.size == 33 && thirdVerticalContours.size == 33 && secondVerticalContours.size == 33) {
        val distance =
            getCentroidX(lastVerticalContours[32]!!) -
                getCentroidX(firstVerticalContours[32]!!)
        // The same band search at fourthRaise of the span. It runs only when all four earlier
        // columns hold 33 contours.
        val x1 = getCentroidX(firstVerticalContours[32]!!) + distance * fourthRaise
        val y = max(
            getCentroidY(firstVerticalContours[32]!!),
            getCentroidY(lastVerticalContours[32]!!),
        )

        val filteredContours =
            contours.filter { contr ->
                contr!!
                    .toArray()
                    .any { pt -> pt.x.toInt() >= x1.toInt() - 5 && pt.x.toInt() <= x1.toInt() + 5 } && contr
                    .toArray()
                    .all { pt -> pt.y.toInt() < y + 15 }
            }
        if (filteredContours.size > 33) {
            for (i in 0..(filteredContours.size - 33)) {
                if (areContoursAligned(filteredContours.subList(i, i + 33), 2.2, 2.0)) {
                    fourthVerticalContours =
                        filteredContours.subList(
                            i,
                            i + 33,
                        )
                    break
                }
            }
        }
        if (filteredContours.size == 33 && areContoursAligned(filteredContours, 2.2, 2.0)) fourthVerticalContours =
            filteredContours
    }

    // The arguments are passed by position, so this order must match PrimePoints' parameters:
    // first, last, fourth, third, second, then all contours.
    return PrimePoints(
        firstVerticalContours,
        lastVerticalContours,
        fourthVerticalContours,
        thirdVerticalContours,
        secondVerticalContours,
        contours,
    )
}

/**
 * Gets the bubble points of section I of Advanced 2024 paper 1.
 *
 * @param leftContours Left reference contours.
 * @param rightContours Right reference contours.
 * @param meanWidth Mean width.
 * @param startUnits Start offset in units.
 * @param raiseUnits Step between options in units.
 * @param regionUnits Region width in units.
 * @param subject Subject.
 * @return The result.
 */
fun getAdv24P1SectionOnePoints(
    leftContours: List<MatOfPoint>,
    rightContours: List<MatOfPoint>,
    meanWidth: Double,
    startUnits: Double,
    raiseUnits: Double,
    regionUnits: Double,
    subject: String = "MATHS",
): ArrayList<ArrayList<Point>> {
    // Index i of sliRefs, from rightContours, and index i of slrRefs, from leftContours, are the
    // two ends of the same row.
    var sliRefs = refPointsArray(rightContours)
    var slrRefs = refPointsArray(leftContours)
    // Every branch, including else, selects entries 1..4, so subject does not change the result.
    // The reference list must hold at least five entries, or subList throws
    // IndexOutOfBoundsException.
    when (subject) {
        "PHYSICS" -> {
            sliRefs = sliRefs.subList(1, 5)
            slrRefs = slrRefs.subList(1, 5)
        }

        "CHEMISTRY" -> {
            sliRefs = sliRefs.subList(1, 5)
            slrRefs = slrRefs.subList(1, 5)
        }

        else -> {
            sliRefs = sliRefs.subList(1, 5)
            slrRefs = slrRefs.subList(1, 5)
        }
    }

    // Pre-fills a 4×4 grid, rows by options, with zero points so the indexed assignments below
    // have slots to write into.
    val pts: ArrayList<ArrayList<Point>> = arrayListOf()
    for (i in 0..<4) {
        val arrayList: ArrayList<Point> = arrayListOf()
        for (i in 0..<4) {
            arrayList.add(Point(0.0, 0.0))
        }
        pts.add(arrayList)
    }

    for (i in 0..<4) {
        for (j in 0..<4) {
            // The third argument is offset divided by (region − offset), where offset is
            // startUnits + j·raiseUnits. meanWidth cancels out. With start 10, raise 5 and region
            // 40, option j=1 gives 15/25 = 0.6. An offset equal to the region divides by zero.
            pts[i][j] =
                findPointBetweenIndexes(
                    slrRefs[i],
                    sliRefs[i],
                    ((meanWidth * startUnits) + (j * meanWidth * raiseUnits)) / ((meanWidth * regionUnits) - ((meanWidth * startUnits) + (j * meanWidth * raiseUnits))),
                )
        }
    }

    return pts
}

/**
 * Gets the bubble points of section II of Advanced 2024 paper 1.
 *
 * @param leftContours Left reference contours.
 * @param rightContours Right reference contours.
 * @param meanWidth Mean width.
 * @param startUnits Start offset in units.
 * @param raiseUnits Step between options in units.
 * @param regionUnits Region width in units.
 * @param subject Subject.
 * @return The result.
 */
fun getAdv24P1SectionTwoPoints(
    leftContours: List<MatOfPoint>,
    rightContours: List<MatOfPoint>,
    meanWidth: Double,
    startUnits: Double,
    raiseUnits: Double,
    regionUnits: Double,
    subject: String = "MATHS",
): ArrayList<ArrayList<Point>> {
    var sliRefs = refPointsArray(rightContours)
    var slrRefs = refPointsArray(leftContours)
    when (subject) {
        "PHYSICS" -> {
            // Every branch selects entries 8..12 and needs at least 13 entries. Only rows 8, 9 and
            // 10 are read, because the grid has three rows.
            sliRefs = sliRefs.subList(8, 13)
            slrRefs = slrRefs.subList(8, 13)
        }

        "CHEMISTRY" -> {
            sliRefs = sliRefs.subList(8, 13)
            slrRefs = slrRefs.subList(8, 13)
        }

        else -> {
            sliRefs = sliRefs.subList(8, 13)
            slrRefs = slrRefs.subList(8, 13)
        }
    }

    // Three rows of four options each, filled with the same ratio formula as section I.
    val pts: ArrayList<ArrayList<Point>> = arrayListOf()
    for (i in 0..<3) {
        val arrayList: ArrayList<Point> = arrayListOf()
        for (i in 0..<4) {
            arrayList.add(Point(0.0, 0.0))
        }
        pts.add(arrayList)
    }

    for (i in 0..<3) {
        for (j in 0..<4) {
            pts[i][j] =
                findPointBetweenIndexes(
                    slrRefs[i],
                    sliRefs[i],
                    ((meanWidth * startUnits) + (j * meanWidth * raiseUnits)) / ((meanWidth * regionUnits) - ((meanWidth * startUnits) + (j * meanWidth * raiseUnits))),
                )
        }
    }

    return pts
}

/**
 * Gets the bubble points of section IV of Advanced 2024 paper 1.
 *
 * @param leftContours Left reference contours.
 * @param rightContours Right reference contours.
 * @param meanWidth Mean width.
 * @param startUnits Start offset in units.
 * @param raiseUnits Step between options in units.
 * @param regionUnits Region width in units.
 * @param subject Subject.
 * @return The result.
 */
fun getAdv24P1SectionFourPoints(
    leftContours: List<MatOfPoint>,
    rightContours: List<MatOfPoint>,
    meanWidth: Double,
    startUnits: Double,
    raiseUnits: Double,
    regionUnits: Double,
    subject: String = "MATHS",
): ArrayList<ArrayList<Point>> {
    var sliRefs = refPointsArray(rightContours)
    var slrRefs = refPointsArray(leftContours)
    when (subject) {
        "PHYSICS" -> {
            // Every branch selects entries 61..64, so the reference list must hold at least 65
            // entries or subList throws.
            sliRefs = sliRefs.subList(61, 65)
            slrRefs = slrRefs.subList(61, 65)
        }

        "CHEMISTRY" -> {
            sliRefs = sliRefs.subList(61, 65)
            slrRefs = slrRefs.subList(61, 65)
        }

        else -> {
            sliRefs = sliRefs.subList(61, 65)
            slrRefs = slrRefs.subList(61, 65)
        }
    }

    val pts: ArrayList<ArrayList<Point>> = arrayListOf()
    for (i in 0..<4) {
        val arrayList: ArrayList<Point> = arrayListOf()
        for (i in 0..<4) {
            arrayList.add(Point(0.0, 0.0))
        }
        pts.add(arrayList)
    }

    // Each of the four rows gets four option points using the same offset/(region − offset) ratio.
    for (i in 0..<4) {
        for (j in 0..<4) {
            pts[i][j] =
                findPointBetweenIndexes(
                    slrRefs[i],
                    sliRefs[i],
                    ((meanWidth * startUnits) + (j * meanWidth * raiseUnits)) / ((meanWidth * regionUnits) - ((meanWidth * startUnits) + (j * meanWidth * raiseUnits))),
                )
        }
    }

    return pts
}

/**
 * Gets the bubble points of section III of Advanced 2024 paper 1.
 *
 * @param leftContours Left reference contours.
 * @param rightContours Right reference contours.
 * @param meanWidth Mean width.
 * @param startUnits Start offset in units.
 * @param startUnitsOffset Extra start offset of the right-hand block in units.
 * @param raiseUnits Step between digits in units.
 * @param regionUnits Region width in units.
 * @param subject Subject.
 * @return The result.
 */
fun getAdv24P1SectionThreePoints(
    leftContours: List<MatOfPoint>,
    rightContours: List<MatOfPoint>,
    meanWidth: Double,
    startUnits: Double,
    startUnitsOffset: Double,
    raiseUnits: Double,
    regionUnits: Double,
    subject: String = "MATHS",
): ArrayList<ArrayList<ArrayList<Point>>> {
    var sliRefs = refPointsArray(rightContours)
    var slrRefs = refPointsArray(leftContours)
    when (subject) {
        "PHYSICS" -> {
            // Takes six blocks of five consecutive entries and skips two entries between blocks:
            // 17..21, 24..28, 31..35, 38..42, 45..49 and 52..56. Flattening gives 30 references,
            // five per group.
            sliRefs =
                listOf(
                    sliRefs.subList(17, 22),
                    sliRefs.subList(24, 29),
                    sliRefs.subList(31, 36),
                    sliRefs.subList(38, 43),
                    sliRefs.subList(45, 50),
                    sliRefs.subList(52, 57),
                ).flatten()
            slrRefs =
                listOf(
                    slrRefs.subList(17, 22),
                    slrRefs.subList(24, 29),
                    slrRefs.subList(31, 36),
                    slrRefs.subList(38, 43),
                    slrRefs.subList(45, 50),
                    slrRefs.subList(52, 57),
                ).flatten()
        }

        "CHEMISTRY" -> {
            sliRefs =
                listOf(
                    sliRefs.subList(17, 22),
                    sliRefs.subList(24, 29),
                    sliRefs.subList(31, 36),
                    sliRefs.subList(38, 43),
                    sliRefs.subList(45, 50),
                    sliRefs.subList(52, 57),
                ).flatten()
            slrRefs =
                listOf(
                    slrRefs.subList(17, 22),
                    slrRefs.subList(24, 29),
                    slrRefs.subList(31, 36),
                    slrRefs.subList(38, 43),
                    slrRefs.subList(45, 50),
                    slrRefs.subList(52, 57),
                ).flatten()
        }

        "MATHS" -> {
            sliRefs =
                listOf(
                    sliRefs.subList(17, 22),
                    sliRefs.subList(24, 29),
                    sliRefs.subList(31, 36),
                    sliRefs.subList(38, 43),
                    sliRefs.subList(45, 50),
                    sliRefs.subList(52, 57),
                ).flatten()
            slrRefs =
                listOf(
                    slrRefs.subList(17, 22),
                    slrRefs.subList(24, 29),
                    slrRefs.subList(31, 36),
                    slrRefs.subList(38, 43),
                    slrRefs.subList(45, 50),
                    slrRefs.subList(52, 57),
                ).flatten()
        }

        else -> {
            // For any other subject the lists are empty, so the first read in the loop below
            // throws IndexOutOfBoundsException.
            sliRefs = sliRefs.subList(0, 0)
            slrRefs = slrRefs.subList(0, 0)
        }
    }

    // Grid layout is six groups by four steps (j) by ten entries (k).
    val pts: ArrayList<ArrayList<ArrayList<Point>>> = arrayListOf()
    for (i in 0..<6) {
        val arrayList: ArrayList<ArrayList<Point>> = arrayListOf()
        for (i in 0..<4) {
            val arrayList2: ArrayList<Point> = arrayListOf()
            for (i in 0..<10) {
                arrayList2.add(Point(0.0, 0.0))
            }
            arrayList.add(arrayList2)
        }
        pts.add(arrayList)
    }

    for (i in 0..<6) {
        for (j in 0..<4) {
            for (k in 0..<10) {
                // Entries 0..4 use the group's five rows at startUnits. Entries 5..9 reuse the
                // same five rows with the start shifted by startUnitsOffset. For example, i=2 and
                // k=7 read flattened reference 12, which is entry 33 of the full list.
                if (k < 5) {
                    pts[i][j][k] =
                        findPointBetweenIndexes(
                            slrRefs[i * 5 + k],
                            sliRefs[i * 5 + k],
                            ((meanWidth * startUnits) + (j * meanWidth * raiseUnits)) / ((meanWidth * regionUnits) - ((meanWidth * startUnits) + (j * meanWidth * raiseUnits))),
                        )
                } else {
                    // Same offset/(region − offset) ratio, with startUnits + startUnitsOffset as
                    // the base offset.
                    pts[i][j][k] =
                        findPointBetweenIndexes(
                            slrRefs[i * 5 + (k - 5)],
                            sliRefs[i * 5 + (k - 5)],
                            (
                                (meanWidth * (startUnits + startUnitsOffset)) +
                                    (j * meanWidth * raiseUnits)
                            ) /
                                ((meanWidth * regionUnits) -
                                    (
                                        (meanWidth * (startUnits + startUnitsOffset)) +
                                            (j * meanWidth * raiseUnits)
                                    )),
                        )
                }
            }
        }
    }

    return pts
}

/**
 * Gets the subject and section touched on an Advanced 2024 paper 1 sheet.
 *
 * @param touchX Touch x.
 * @param touchY Touch y.
 * @param points Detected marker columns.
 * @param meanWidth Mean width.
 * @param meanDistance Mean distance between markers.
 * @return The subject and section, or empty strings when nothing matched.
 */
fun getAdv2024P1TouchedRegion(
    touchX: Double,
    touchY: Double,
    points: PrimePoints,
    meanWidth: Double,
    meanDistance: Double,
): Pair<String, String> {
    // The first column and three inner columns are read, and index 30 is read at most. A column
    // left empty by failed detection therefore throws IndexOutOfBoundsException at its first
    // access. The last column is not read.
    val fvc = points.firstVerticalContours
    val tvc = points.thirdVerticalContours
    val svc = points.secondVerticalContours
    val fvc2 = points.fourthVerticalContours
    val fc = getCentroid(fvc[0])

    // Area sizes scale with meanWidth and meanDistance. With meanWidth 140, radius1 is 40 and the
    // vertical extent is six marker gaps. Each test returns on the first match, so earlier tests
    // win where areas overlap.
    val radius1 = meanWidth * 40 / 140
    if (isPointInside(touchX, touchY, fc, radius1, meanDistance * 6)) {
        return Pair("ROLL", "")
    }

    // Section I. Its boxes are wider than the gap between two subjects' columns, so they are tried
    // right to left: the nearest column to the left of the touch claims it.
    val radius2 = meanWidth * 39.5 / 140.5
    val c3 = getCentroid(fvc2[0])
    if (isPointInside(touchX, touchY, c3, radius2, meanDistance * 2)) {
        return Pair("CHEMISTRY", "I")
    }
    val c2 = getCentroid(tvc[0])
    if (isPointInside(touchX, touchY, c2, radius2, meanDistance * 2)) {
        return Pair("PHYSICS", "I")
    }
    val c1 = getCentroid(svc[0])
    if (isPointInside(touchX, touchY, c1, radius2, meanDistance * 2)) {
        return Pair("MATHS", "I")
    }

    // Section II, right to left as section I
    val radius3 = meanWidth * 39.5 / 140
    // Section II is anchored on index 3 of each column. With meanWidth 140, radius3 is 39.5.
    val c6 = getCentroid(fvc2[3])
    if (isPointInside(touchX, touchY, c6, radius3, meanDistance * 3)) {
        return Pair("CHEMISTRY", "II")
    }
    val c5 = getCentroid(tvc[3])
    if (isPointInside(touchX, touchY, c5, radius3, meanDistance * 3)) {
        return Pair("PHYSICS", "II")
    }
    val c4 = getCentroid(svc[3])
    if (isPointInside(touchX, touchY, c4, radius3, meanDistance * 3)) {
        return Pair("MATHS", "II")
    }

    // Section III
    val c7 = getCentroid(svc[8])
    val radius4 = meanWidth * 30 / 140
    if (isPointInside(touchX, touchY, c7, radius4, meanDistance * 21)) {
        return Pair("MATHS", "III")
    }
    val c8 = getCentroid(tvc[8])
    if (isPointInside(touchX, touchY, c8, radius4, meanDistance * 21)) {
        return Pair("PHYSICS", "III")
    }
    val c9 = getCentroid(fvc2[8])
    if (isPointInside(touchX, touchY, c9, radius4, meanDistance * 21)) {
        return Pair("CHEMISTRY", "III")
    }

    // Section IV
    val c10 = getCentroid(svc[30])
    // Section IV is anchored on index 30 in the same order as section III. With meanWidth 140,
    // radius5 is 25.
    val radius5 = meanWidth * 25 / 140
    if (isPointInside(touchX, touchY, c10, radius5, meanDistance * 3)) {
        return Pair("MATHS", "IV")
    }
    val c11 = getCentroid(tvc[30])
    if (isPointInside(touchX, touchY, c11, radius5, meanDistance * 3)) {
        return Pair("PHYSICS", "IV")
    }
    val c13 = getCentroid(fvc2[30])
    if (isPointInside(touchX, touchY, c13, radius5, meanDistance * 3)) {
        return Pair("CHEMISTRY", "IV")
    }

    // Both strings are empty when the touch fell in none of the tested areas.
    return Pair("", "")
}
