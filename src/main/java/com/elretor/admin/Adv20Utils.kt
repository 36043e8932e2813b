/*
 * Locates columns of aligned printed marks in an image of a printed form and turns them into grids
 * of coordinates, maps a touch on those grids to a named region, and edits the numeric strings
 * entered through them. detectAdv2020Points sorts all contours from top to bottom. It finds the
 * leftmost and rightmost columns where contour points suddenly become dense, and keeps a run of
 * vertically aligned contours in each. From the lowest mark of those two columns it places three
 * inner columns, and the results go back as a PrimePoints. The grid builders reduce a left and a
 * right contour list to reference points (centroids, midpoints between neighbours, or corrected
 * centroids) and place each grid point a fixed fraction of the way from a left point to its right
 * partner. getTouchedRegion tests a touch against boxes anchored on the same columns, and the
 * string helpers count only characters other than '-' and '.'.
 */
package com.elretor.admin

import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.Point
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc
import kotlin.math.max
import kotlin.math.min

/**
 * Expects a 3-channel BGR image at least two columns wide, since the difference arrays below have
 * width minus one entries and a width of 0 or 1 makes that size negative. paper picks the run
 * lengths: "P1" gives 32, 23 and 9 contours, any other value 33, 22 and 11. The three inner
 * columns are only searched once both outer columns hold exactly the common length.
 */
fun detectAdv2020Points(src: Mat, paper: String): PrimePoints
{
    // Both scratch matrices start at the source size and type; cvtColor writes a single-channel
    // result into srcCopy and reallocates it if the preset type differs.
    val srcCopy = Mat(src.rows(), src.cols(), src.type())
    val srcCopy2 = Mat(src.rows(), src.cols(), src.type())
    Imgproc.cvtColor(src, srcCopy, Imgproc.COLOR_BGR2GRAY)

    // The 5x5 blur runs in place on the grayscale copy, and the contour search below reads this
    // blurred image.
    Imgproc.GaussianBlur(srcCopy, srcCopy, Size(5.0, 5.0), 0.0)

    Imgproc.Canny(srcCopy, srcCopy2, 75.0, 200.0)


    // RETR_LIST returns every contour, inner ones included, with no hierarchy, and
    // CHAIN_APPROX_SIMPLE stores only the end points of straight runs, so the per-column counts
    // below count stored vertices rather than every boundary pixel.
    val contours = ArrayList<MatOfPoint>()


    // finding contours

    Imgproc.findContours(
        srcCopy,
        contours,
        Mat(),
        Imgproc.RETR_LIST,
        Imgproc.CHAIN_APPROX_SIMPLE
    )

    // counting contour points per column


    val listOfWhites = IntArray(srcCopy.cols())

    // IntArray already starts filled with zeros, so after this loop every column count is still 0.
    for (i in listOfWhites.indices)
    {
        listOfWhites[i] = 0
    }

    val cont = ArrayList<Int>()

    // Sorting by centroid y puts the contours in top-to-bottom order, and every filter below keeps
    // that order. Each subList window is therefore a run of vertically consecutive contours, and
    // index length - 1 of a column is its lowest mark.
    contours.sortBy { getCentroidY(it) }

    for (i in contours.indices)
    {

        // Only x is collected: each stored vertex later adds one to the count of its column, so a
        // column crossed by many contours gets a high value.
        for(r in contours[i].toArray())
        {
            cont.add(r.x.toInt())

        }

        for(e in cont) {
            // Keeps the column index within the array before counting.
            if (e >= 0 && e < srcCopy.cols()) {
                listOfWhites[e] = listOfWhites[e] + 1
            }
        }

        // Cleared for each contour so that a vertex is counted only for the contour it belongs to.
        cont.clear()

    }

    // first column from the left where the point count rises sharply
    val differences = IntArray(listOfWhites.size - 1) { listOfWhites[it + 1] - listOfWhites[it] }

    // indexOfFirst finds the first step whose rise is above 10, and +1 turns that step into the
    // column after the rise. E.g. counts [0, 1, 3, 20] give steps [1, 2, 17], so step 2 and column
    // 3. With no such rise indexOfFirst returns -1 and the column becomes 0.
    val firstTransition = differences.indexOfFirst { it > 10 } + 1

    // These five lists stay empty unless an aligned run of the required length is found, so
    // callers must check their sizes before indexing.
    var firstContours: List<MatOfPoint> = ArrayList()

    var lastContours: List<MatOfPoint> = ArrayList()

    var vertical2: List<MatOfPoint> = ArrayList()

    var vertical3: List<MatOfPoint> = ArrayList()

    var vertical4: List<MatOfPoint> = ArrayList()

    // Run lengths per paper: the number of aligned contours in the two outer columns (32 or 33),
    // in the column one third of the way across (23 or 22) and in the column at 0.7 of a third (9
    // or 11).
    val lengthOfCommonContour = if (paper == "P1") 32 else 33

    val lengthOfLastContour = if (paper == "P1") 23 else 22

    val lengthOfLast5thContour = if (paper == "P1") 9 else 11

    // A band of nine columns around the rise, clamped to the array; a rise at column 2 gives 0..6.
    val range = max(0, firstTransition - 4)..min(listOfWhites.size - 1, firstTransition + 4)

    // The left column is accepted only when the whole band lies in the left quarter of the width;
    // otherwise firstContours stays empty.
    if (range.last < listOfWhites.size / 4)
    {
        // Keeps every contour with at least one vertex inside the band, still in top-to-bottom
        // order.
        val c = contours.filter { contour -> contour.toArray().map { it.x.toInt() }.any { it in range } }

        if (c.size > lengthOfCommonContour) {
            // With more candidates than needed, windows of the required length are tried from the
            // top down and the first aligned one wins. counter runs up to size - length so that
            // the last window ends at the final candidate; for 35 candidates and length 33 the
            // windows start at 0, 1 and 2.
            for (counter in 0..c.size - lengthOfCommonContour) {

                //Getting the contour properly aligned vertically
                if (areContoursAligned(c.subList(counter, counter + lengthOfCommonContour), 2.2, 2.0)) {

                    firstContours = c.subList(counter, counter + lengthOfCommonContour)

                    break
                }
            }
        }

        // A candidate list of exactly the required size is taken whole if it is aligned; a shorter
        // list leaves the column empty.
        if (c.size == lengthOfCommonContour && areContoursAligned(c, 2.2, 2.0))
        {
            firstContours = c
        }
    }

    // first column from the right where the point count rises sharply
    val reversedWhites = listOfWhites.reversed().toIntArray()

    val reversedDifferences = IntArray(reversedWhites.size - 1) { reversedWhites[it + 1] - reversedWhites[it] }

    // Index j in the reversed differences marks a rise that ends at reversed column j + 1, which
    // is original column size - 1 - (j + 1) = size - j - 2. Width 100 and j = 3 give column 95.
    // With no rise j is -1 and the column is the last one, size - 1.
    val lastTransition = listOfWhites.size - reversedDifferences.indexOfFirst { it > 10 } - 2

    val lastRange = max(0, lastTransition - 4)..min(listOfWhites.size - 1, lastTransition + 4)

    // The right band must start beyond three quarters of the image width, the mirror of the
    // left-quarter check.
    if (lastRange.first > (src.cols() * 0.75)) {

        // Same candidate filter and top-down window search as for the left column, applied to the
        // right band.
        val c = contours.filter { contour -> contour.toArray().map { it.x.toInt() }.any { it in lastRange } }

        if (c.size > lengthOfCommonContour) {
            for (counter in 0..c.size - lengthOfCommonContour) {

                //Getting the contour properly aligned vertically
                if (areContoursAligned(c.subList(counter, counter + lengthOfCommonContour), 2.2, 2.0)) {

                    lastContours = c.subList(counter, counter + lengthOfCommonContour)

                    break
                }
            }
        }

        if (c.size == lengthOfCommonContour && areContoursAligned(c, 2.2, 2.0))
        {
            lastContours = c
        }

    }


    // Inner columns are placed from the lowest mark of each outer column. secondX lies two thirds
    // of the way from the left mark's x to the right mark's x, so x 100 and 700 give 500.
    if (firstContours.size == lengthOfCommonContour && lastContours.size == lengthOfCommonContour)
    {

        val secondX = (getCentroidX(lastContours[lengthOfCommonContour - 1]) - getCentroidX(firstContours[lengthOfCommonContour - 1])) * 2 / 3 + getCentroidX(firstContours[lengthOfCommonContour - 1])
        // lastY is the lower of the two bottom marks. A contour with any vertex 15 px or more
        // below it is dropped, so only marks down to about the outer columns' last row are kept.
        val lastY = max(getCentroidY(firstContours[lengthOfCommonContour - 1]), getCentroidY(lastContours[lengthOfCommonContour - 1]))

        // A contour qualifies when any vertex lies within 5 px of secondX, after truncating it to
        // an Int, and every vertex lies above lastY + 15.
        val listOfVerticalContours = contours.filter {
            it.toArray().any { contour -> contour.x.toInt() <= (secondX.toInt() + 5) && contour.x.toInt() >= (secondX.toInt() - 5) } && it.toArray().all { contour -> contour.y.toInt() < (lastY + 15) }
        }

        // Same top-down window search as for the outer columns, using the common length.
        if (listOfVerticalContours.size > lengthOfCommonContour) {
            val endPoint = listOfVerticalContours.size - lengthOfCommonContour

            for (counter in 0..endPoint) {

                if (areContoursAligned(
                        listOfVerticalContours.subList(
                            counter, counter + lengthOfCommonContour
                        ),
                        2.2,
                        2.0
                    )
                ) {
                    vertical2 = listOfVerticalContours.subList(
                        counter, counter + lengthOfCommonContour
                    )

                    break
                }
            }
        }


        if (listOfVerticalContours.size == lengthOfCommonContour && areContoursAligned(
                listOfVerticalContours, 2.2, 2.0
            )
        )
        {
            vertical2 = listOfVerticalContours
        }

    }

    if(firstContours.size == lengthOfCommonContour && lastContours.size == lengthOfCommonContour){

        // thirdX lies one third of the way across from the left mark; with x 100 and 700 it is
        // 300.
        val thirdX = (getCentroidX(lastContours[lengthOfCommonContour - 1]) - getCentroidX(firstContours[lengthOfCommonContour - 1])) * 1 / 3 + getCentroidX(firstContours[lengthOfCommonContour - 1])
        val lastY = max(getCentroidY(firstContours[lengthOfCommonContour - 1]), getCentroidY(lastContours[lengthOfCommonContour - 1]))

        val listOfVerticalContours = contours.filter {
            it.toArray().any { contour -> contour.x.toInt() <= (thirdX.toInt() + 5) && contour.x.toInt() >= (thirdX.toInt() - 5) } && it.toArray().all { contour -> contour.y.toInt() < (lastY + 15) }
        }

        // scanned from the bottom up
        val reversedVerticalContours = listOfVerticalContours.reversed()

        // The window here is lengthOfLastContour long and is searched on the reversed list, so the
        // first aligned window found is the lowest one on the page. It is reversed back so that
        // vertical3 is still ordered top to bottom.
        if (listOfVerticalContours.size > lengthOfLastContour) {
            val endPoint = reversedVerticalContours.size - lengthOfLastContour

            for (counter in 0..endPoint) {

                if (areContoursAligned(
                        reversedVerticalContours.subList(
                            counter, counter + lengthOfLastContour
                        ),
                        2.2,
                        2.0
                    )
                ) {
                    vertical3 = reversedVerticalContours.subList(
                        counter, counter + lengthOfLastContour
                    ).reversed()

                    break
                }
            }
        }

        // An exact-size list needs no window; reversing the reversed list gives back the original
        // top-to-bottom order.
        if ((listOfVerticalContours.size == lengthOfLastContour && areContoursAligned(
                listOfVerticalContours, 2.2, 2.0
            ))
        ) {
            vertical3 = reversedVerticalContours.reversed()
        }


    }

    if (firstContours.size == lengthOfCommonContour && lastContours.size == lengthOfCommonContour)
    {
        // fourthX is 0.7 of one third of the span, measured from the left mark; with x 100 and 700
        // it is 100 + 200 * 0.7 = 240.
        val fourthX = (getCentroidX(lastContours[lengthOfCommonContour - 1]) - getCentroidX(firstContours[lengthOfCommonContour - 1])) * 1 / 3 * 7 / 10 + getCentroidX(firstContours[lengthOfCommonContour - 1])
        val lastY = max(getCentroidY(firstContours[lengthOfCommonContour - 1]), getCentroidY(lastContours[lengthOfCommonContour - 1]))

        val listOfVerticalContours = contours.filter {
            it.toArray().any { contour -> contour.x.toInt() <= (fourthX.toInt() + 5) && contour.x.toInt() >= (fourthX.toInt() - 5) } && it.toArray().all { contour -> contour.y.toInt() < (lastY + 15) }
        }

        // Searched from the top with the shortest run length, so the highest aligned run of 9 or
        // 11 marks near that x is taken.
        if (listOfVerticalContours.size > lengthOfLast5thContour) {
            val endPoint = listOfVerticalContours.size - lengthOfLast5thContour

            for (counter in 0..endPoint) {

                if (areContoursAligned(
                        listOfVerticalContours.subList(
                            counter, counter + lengthOfLast5thContour
                        ),
                        2.2,
                        2.0
                    )
                ) {
                    vertical4 = listOfVerticalContours.subList(
                        counter, counter + lengthOfLast5thContour
                    )

                    break
                }
            }
        }


        if ((listOfVerticalContours.size == lengthOfLast5thContour && areContoursAligned(
                listOfVerticalContours, 2.2, 2.0
            ))) {
            vertical4 = listOfVerticalContours
        }


    }


    // Returns the five columns together with the full sorted contour list; any column that was not
    // found is an empty list.
    return PrimePoints(firstContours, lastContours, vertical2, vertical3, vertical4, contours)
}

/**
 * Returns the point that splits a→b so that the part from a is ratio times the part to b, i.e. a +
 * (b - a) * ratio / (1 + ratio). Ratio 0 gives a, 1 the midpoint, and 3 the point three quarters
 * along, e.g. (6, 0) for a = (0, 0) and b = (8, 0). The ratio helpers below all have the form n /
 * (D - n), so the result lies the fraction n / D of the way from a to b.
 */
fun findPointBetweenIndexes(a: Point, b: Point, ratio: Double): Point{
    return Point((a.x + ratio * b.x)/(1+ratio) ,(a.y + ratio * b.y)/(1+ratio))
}

/**
 * Reads contours index, index + 1 and index + 2, so index + 2 must be in range. A wide middle
 * contour gets its x from the mean of its neighbours' centroid x and keeps its own centroid y;
 * otherwise its own centroid is returned.
 */
fun refPointCorrection(contours: List<MatOfPoint>, index: Int): Point
{
    val refPoint: Point
    // The threshold uses integer division step by step. Neighbour widths 12 and 15 give 27 / 2 =
    // 13, then 13 * 2 = 26 and 26 / 3 = 8, so a middle width of 9 or more counts as wide.
    if(Imgproc.boundingRect(contours[index + 1]).width > (Imgproc.boundingRect(contours[index]).width + Imgproc.boundingRect(contours[index + 2]).width)/2 * 2/3)
    {
        refPoint = Point((getCentroidX(contours[index]) + getCentroidX(contours[index + 2])) / 2, getCentroidY(contours[index + 1]))

    }
    else
    {
        refPoint = getCentroid(contours[index + 1])
    }
    return refPoint
}

/**
 * Builds reference points in the order mid(0,1), c1, mid(1,2), c2, mid(2,3), c3, mid(3,4), c4,
 * mid(4,5), c5, then c6 onward. At least six contours are needed, because the midpoint step reads
 * i + 1 for i up to 4.
 */
fun getRefPointsSection1(contours: List<MatOfPoint>,meanDist: Double): List<Point>
{
    val refPoints: ArrayList<Point> = ArrayList()

    for (i in contours.indices)
    {
        if (i != 0)
        {
            refPoints.add(getCentroid(contours[i]))
        }
        if (i < 5)
        {
            refPoints += getMidPoint(
                getCentroid(contours[i]),
                getCentroid(contours[i + 1])
            )
        }
    }
    // Points from index 4 on, i.e. from mid(2,3) onward, are moved down by a tenth of meanDist;
    // the first four keep their measured y.
    val corrected  = refPoints.mapIndexed { index, point ->
        if (index > 3) Point(point.x,
            point.y + meanDist / 10) else point }

    return corrected
}
/**
 * Builds a 6 x 10 grid. Outer index i (0..5) picks the fraction from firstSectionRatio, and inner
 * index j (0..9) picks the matching left and right reference point. Each side needs at least 10
 * reference points, which any list of six or more contours gives.
 */
fun getFirstSectionPoints(
    leftContours: List<MatOfPoint>,
    rightContours: List<MatOfPoint>,
    meanWidth: Double,
    meanDistance: Double,
    sub: String = "phy"
): ArrayList<ArrayList<Point>>
{
    val leftPoints = getRefPointsSection1(leftContours, meanDistance)
    val rightPoints = getRefPointsSection1(rightContours, meanDistance)

    // Pre-filled with (0, 0) so that the indexed assignments below have slots to write into.
    var allPoints = ArrayList<ArrayList<Point>>(6)

    for(i in 0 until 6)
    {
        allPoints.add(ArrayList(10))
        for(j in 0 until 10)
        {
            allPoints[i].add(Point(0.0, 0.0))
        }
    }


    for (i in 0 until 6)
    {
        for (j in 0 until 10)
        {
            allPoints[i][j] = findPointBetweenIndexes(
                leftPoints[j],
                rightPoints[j],
                firstSectionRatio(meanWidth, i, sub)
            )
        }
    }

    return allPoints
}

/**
 * meanWidth cancels out, so the point lies the fraction n / D of the way from left to right. For
 * "phy" n = 11 + 3.5 * row and D = 35.5, for "chem" n = 11 + 3.5 * row and D = 64.5, otherwise n =
 * 39.5 + 3.5 * row and D = 64.5. For "phy", row 0 gives 11 / 35.5 ≈ 0.31 and row 5 gives 28.5 /
 * 35.5 ≈ 0.80. A meanWidth of 0 makes every case 0 / 0, which is NaN.
 */
private fun firstSectionRatio(meanWidth: Double, row: Int, sub: String): Double
{
    when(sub)
    {
        "phy" -> return (11 * meanWidth / 150 + (35 * meanWidth / 1500) * row) / (35.5 * meanWidth / 150 - (11 * meanWidth / 150 + (35 * meanWidth / 1500) * row))
        "chem" -> return (11 * meanWidth / 150 + (35 * meanWidth / 1500) * row) / (64.5 * meanWidth / 150 - (11 * meanWidth / 150 + (35 * meanWidth / 1500) * row))
        else -> return (39.5  * meanWidth / 150 + (35 * meanWidth / 1500) * row) / (64.5  * meanWidth / 150 - (39.5  * meanWidth / 150 + (35 * meanWidth / 1500) * row))
    }
}
/**
 * Reads only contours 7 to 10, so the list needs at least 11 contours. It gives six points in the
 * order c7, mid(7,8), c8, mid(8,9), c9, mid(9,10), each moved down by a tenth of meanDist.
 */
fun getRefPointsOfSection2(contours: List<MatOfPoint>,meanDist: Double): List<Point>
{
    val points: ArrayList<Point> = ArrayList()

    for(i in 0..2)
    {
        points.add(
            Point(
                getCentroidX(contours[i + 7]),
                getCentroidY(contours[i + 7]) + 0.1 * meanDist
            )
        )
        points.add(
            Point(
                getMidPoint(
                    getCentroid(contours[i + 7]),
                    getCentroid(contours[i + 8])
                ).x,
                getMidPoint(
                    getCentroid(contours[i + 7]),
                    getCentroid(contours[i + 8])
                ).y + 0.1 * meanDist
            )
        )
    }

    return points.toList()
}
/**
 * Unlike the first section, outer index i (0..5) picks the reference point and inner index j
 * (0..3) picks the fraction, so the result is 6 lists of 4 points.
 */
fun getSecondSectionPoints(
    leftPoints: List<MatOfPoint>,
    rightPoints: List<MatOfPoint>,
    meanWidth: Double,
    meanDist: Double,
    sub: String = "phy"
): ArrayList<ArrayList<Point>>
{
    val leftRefPoints = getRefPointsOfSection2(leftPoints,meanDist)
    val rightRefPoints = getRefPointsOfSection2(rightPoints,meanDist)

    val allPoints: ArrayList<ArrayList<Point>> = ArrayList(6)

    for(i in 0 until 6)
    {
        allPoints.add(ArrayList(4))
        for(j in 0 until 4)
        {
            allPoints[i].add(Point(0.0, 0.0))
        }
    }

    for(i in 0 until 6)
    {
        for(j in 0 until 4)
        {
            allPoints[i][j] = findPointBetweenIndexes(
                leftRefPoints[i],
                rightRefPoints[i],
                secondSectionRatio(meanWidth, j, sub)
            )
        }
    }

    return allPoints
}

/**
 * Same n / D scheme as firstSectionRatio. "phy" uses n = 11 + 3.5 * row and D = 35.5, "chem" uses
 * n = 18 + 3.5 * row and D = 64.5, and any other value uses n = 46.5 + 3.5 * row and D = 64.5. For
 * "chem", row 3 gives 28.5 / 64.5 ≈ 0.44.
 */
private fun secondSectionRatio(meanWidth: Double, row: Int, sub: String): Double
{
    when (sub) {
        "phy" ->
        {
            return (11 * meanWidth / 150 + (35 * meanWidth / 1500) * row) / (35.5 * meanWidth / 150 - (11 * meanWidth / 150 + (35 * meanWidth / 1500) * row))
        }
        "chem" ->{
            return (18 * meanWidth / 150 + (35 * meanWidth / 1500) * row) / (64.5 * meanWidth / 150 - (18 * meanWidth / 150 + (35 * meanWidth / 1500) * row))
        }
        else ->{
            return (46.5  * meanWidth / 150 + (35 * meanWidth / 1500) * row) / (64.5  * meanWidth / 150 - (46.5  * meanWidth / 150 + (35 * meanWidth / 1500) * row))

        }
    }
}
/**
 * Starting at s = startIndex, yields mid(s, s+1), c(s+1), mid(s+1, s+2), c(s+2), mid(s+2, s+3) and
 * c(s+3), each lowered by a tenth of meanDist. Contours s to s + 3 must exist.
 */
fun getRefPointsOfSection1And2OfPaper1(contours: List<MatOfPoint>,meanDist: Double, startIndex: Int): List<Point>
{
    val points: ArrayList<Point> = ArrayList()
    for(i in 0..2)
    {
        points.add(
            Point(
                getMidPoint(
                    getCentroid(contours[i + startIndex]),
                    getCentroid(contours[i + startIndex + 1])
                ).x,
                getMidPoint(
                    getCentroid(contours[i + startIndex]),
                    getCentroid(contours[i + startIndex + 1])
                ).y + 0.1 * meanDist
            )
        )

        points.add(
            Point(
                getCentroidX(contours[i + startIndex + 1]),
                getCentroidY(contours[i + startIndex + 1]) + 0.1 * meanDist
            )
        )
    }

    return points.toList()
}

fun getSection1Or2Points(
    leftPoints: List<MatOfPoint>,
    rightPoints: List<MatOfPoint>,
    meanWidth: Double,
    meanDist: Double,
    sub: String = "phy",
    section: Int
): ArrayList<ArrayList<Point>>
{
    // Section 1 starts at contour 0; any other section value starts at contour 5 and reads
    // contours 5 to 8.
    val startIndex = if (section == 1) 0 else 5
    val leftRefPoints = getRefPointsOfSection1And2OfPaper1(leftPoints,meanDist,startIndex)
    val rightRefPoints = getRefPointsOfSection1And2OfPaper1(rightPoints,meanDist,startIndex)

    val allPoints = ArrayList<ArrayList<Point>>(6)

    for(i in 0 until 6)
    {
        allPoints.add(ArrayList(4))
        for(j in 0 until 4)
        {
            allPoints[i].add(Point(0.0, 0.0))
        }
    }

    for(i in 0 until 6)
    {
        for(j in 0 until 4)
        {
            allPoints[i][j] = findPointBetweenIndexes(
                leftRefPoints[i],
                rightRefPoints[i],
                section1Or2Ratio(meanWidth, j, sub)
            )
        }
    }

    return allPoints
}

/**
 * Fraction n / D again. "phy" uses n = 12 + 3.8 * row and D = 35.5, "chem" uses n = 21.5 + 3.65 *
 * row and D = 64.5, and any other value uses n = 47.5 + 3.6 * row and D = 64.5. With "phy", row 0
 * lands at 12 / 35.5 ≈ 0.34 of the way across and row 3 at 23.4 / 35.5 ≈ 0.66.
 */
private fun section1Or2Ratio(meanWidth: Double, row: Int, sub: String): Double
{
    return if (sub == "phy") {
        (12 * meanWidth / 150 + (38 * meanWidth / 1500) * row) / (35.5 * meanWidth / 150 - (12 * meanWidth / 150 + (38 * meanWidth / 1500) * row))

    } else if (sub == "chem") {
        (21.5 * meanWidth / 150 + (36.5 * meanWidth / 1500) * row) / (64.5 * meanWidth / 150 - (21.5 * meanWidth / 150 + (36.5 * meanWidth / 1500) * row))
    } else {
        (47.5  * meanWidth / 150 + (36 * meanWidth / 1500) * row) / (64.5  * meanWidth / 150 - (47.5  * meanWidth / 150 + (36 * meanWidth / 1500) * row))
    }
}

/**
 * Builds a 6 x 7 x 10 array. Block i takes reference points i * 5 to i * 5 + 4, row j sets the
 * fraction, slots k 0..4 use the "l" fraction, and slots 5..9 reuse the same five points with the
 * "r" fraction. Each side must give 30 reference points, so each list needs at least 21 contours.
 */
fun getQpointsIntMultiDigits(leftContours: List<MatOfPoint>,rightContours: List<MatOfPoint>,meanWidth: Double): ArrayList<ArrayList<ArrayList<Point>>>
{
    val leftRefPoints = getRefPointsOfAdv20MultiDigitInt(leftContours)
    val rightRefPoints = getRefPointsOfAdv20MultiDigitInt(rightContours)

    val allPoints = ArrayList<ArrayList<ArrayList<Point>>>(6)


    for(i in 0 until 6)
    {
        allPoints.add(ArrayList(7))
        for(j in 0 until 7){
            allPoints[i].add(ArrayList(10))
            for(k in 0 until 10){
                allPoints[i][j].add(Point(0.0,0.0))
            }
        }
    }

    for(i in 0 until 6)
    {
        for(j in 0 until 7){
            for(k in 0 until 10){
                // k - 5 maps the second half back onto the same five reference points, so slots k
                // and k + 5 differ only in how far across they sit.
                if(k < 5)
                    allPoints[i][j][k] = findPointBetweenIndexes(
                        leftRefPoints[i * 5 + k],
                        rightRefPoints[i * 5 + k],
                        qpointRatio(meanWidth, j, "l")
                    )
                else
                {
                    allPoints[i][j][k] = findPointBetweenIndexes(
                        leftRefPoints[i * 5 + (k - 5)],
                        rightRefPoints[i * 5 + (k - 5)],
                        qpointRatio(meanWidth, j, "r")
                    )
                }
            }
        }
    }

    return allPoints
}

/**
 * D is meanWidth / 3, which is 50 in units of meanWidth / 150. The fraction is therefore (6.5 +
 * 6.15 * row) / 50 for "l" and (8.5 + 6.15 * row) / 50 otherwise. Row 0 gives 0.13 and 0.17, and
 * row 6 gives 43.4 / 50 ≈ 0.87 and 45.4 / 50 ≈ 0.91.
 */
private fun qpointRatio(meanWidth: Double, row: Int, side: String): Double
{
    return if (side == "l") {
        ((6.5 * meanWidth/150 + row * meanWidth * 6.15 / 150)) / (meanWidth/3 - ((6.5 * meanWidth/150 + row * meanWidth * 6.15 / 150)))
    }
    else {
        ((8.5 * meanWidth / 150 + row * meanWidth * 6.15 / 150)) / (meanWidth / 3 - ((8.5 * meanWidth / 150 + row * meanWidth * 6.15 / 150)))
    }
}

/**
 * Splits the contours into six consecutive blocks that alternate four and three contours: 0-3,
 * 4-6, 7-10, 11-13, 14-17 and 18-20. Each block gives five points, 30 in all, and contours from
 * index 21 on are not read.
 */
fun getRefPointsOfAdv20MultiDigitInt(verticalContours: List<MatOfPoint>): ArrayList<Point>
{
    val horizontalPoints: ArrayList<Point> = ArrayList()

    var k = 0
    var count = 0

    while (k < 6)
    {
        // A four-contour block gives mid(0,1), c1, mid(1,2), c2 and mid(2,3) relative to its
        // start, so its first and last contours only feed midpoints.
        if (k % 2 == 0)
        {
            horizontalPoints += getMidPoint(
                getCentroid(verticalContours[count]),
                getCentroid(verticalContours[count + 1])
            )
            horizontalPoints += getCentroid(verticalContours[count + 1])
            horizontalPoints += getMidPoint(
                getCentroid(verticalContours[count + 1]),
                getCentroid(verticalContours[count + 2])
            )
            horizontalPoints += getCentroid(verticalContours[count + 2])
            horizontalPoints += getMidPoint(
                getCentroid(verticalContours[count + 2]),
                getCentroid(verticalContours[count + 3])
            )

            count += 4
        }
        else
        {
            // A three-contour block gives c0, mid(0,1), the corrected middle point, mid(1,2) and
            // c2; refPointCorrection reads the same three contours.
            horizontalPoints += getCentroid(verticalContours[count])
            horizontalPoints += getMidPoint(
                getCentroid(verticalContours[count]),
                getCentroid(verticalContours[count + 1])
            )
            horizontalPoints += refPointCorrection(verticalContours, count)

            horizontalPoints += getMidPoint(
                getCentroid(verticalContours[count + 1]),
                getCentroid(verticalContours[count + 2])
            )
            horizontalPoints += getCentroid(verticalContours[count + 2])

            count += 3
        }

        ++k
    }

    return horizontalPoints
}

/**
 * Same five-points-per-block scheme as getRefPointsOfAdv20MultiDigitInt, but three-contour blocks
 * come first: 0-2, 3-6, 7-9, 10-13, 14-16 and 17-20. Twenty-one contours are still needed for the
 * 30 points.
 */
fun getRefPointsSection320P1(verticalContours: List<MatOfPoint>): ArrayList<Point>{
    val horizontalPoints = arrayListOf<Point>()

    var k = 0
    var count = 0

    while (k < 6) {
        if(k % 2 == 0){
            horizontalPoints.add(getCentroid(verticalContours[count]))
            horizontalPoints.add(getMidPoint(getCentroid(verticalContours[count]), getCentroid(verticalContours[count + 1])))

            horizontalPoints.add(refPointCorrection(verticalContours, count))

            horizontalPoints.add(getMidPoint(getCentroid(verticalContours[count + 1]), getCentroid(verticalContours[count + 2])))
            horizontalPoints.add(getCentroid(verticalContours[count + 2]))

            count += 3
        }
        else{
            horizontalPoints.add(getMidPoint(getCentroid(verticalContours[count]), getCentroid(verticalContours[count + 1])))
            horizontalPoints.add(getCentroid(verticalContours[count + 1]))
            horizontalPoints.add(getMidPoint(getCentroid(verticalContours[count + 1]), getCentroid(verticalContours[count + 2])))
            horizontalPoints.add(getCentroid(verticalContours[count + 2]))
            horizontalPoints.add(getMidPoint(getCentroid(verticalContours[count + 2]), getCentroid(verticalContours[count + 3])))




            count += 4
        }
        ++k
    }

    return horizontalPoints
}


/**
 * Same 6 x 7 x 10 layout as getQpointsIntMultiDigits, built on the three-first block order of
 * getRefPointsSection320P1.
 */
fun getSection320P1Points(leftContours: List<MatOfPoint>, rightContours: List<MatOfPoint>, meanWidth: Double): ArrayList<ArrayList<ArrayList<Point>>> {
    val left = getRefPointsSection320P1(leftContours)
    val right = getRefPointsSection320P1(rightContours)

    val allPoints = ArrayList<ArrayList<ArrayList<Point>>>(6)


    for(i in 0 until 6) {
        allPoints.add(ArrayList(7))
        for(j in 0 until 7) {
            allPoints[i].add(ArrayList(10))
            for(k in 0 until 10){
                allPoints[i][j].add(Point(0.0,0.0))
            }
        }
    }

    for(i in 0 until 6) {
        for(j in 0 until 7) {
            for(k in 0 until 10) {
                if(k < 5) {
                    allPoints[i][j][k] = findPointBetweenIndexes(
                        left[i * 5 + k],
                        right[i * 5 + k],
                        section320Ratio(meanWidth, j, "l")
                    )
                }
                else {
                    allPoints[i][j][k] = findPointBetweenIndexes(
                        left[i * 5 + (k - 5)],
                        right[i * 5 + (k - 5)],
                        section320Ratio(meanWidth, j, "r")
                    )
                }
            }
        }
    }




    return allPoints
}

/**
 * Gives the same value as qpointRatio for every side and row.
 */
private fun section320Ratio(meanWidth: Double, row: Int, side: String): Double{
    return if(side == "l"){
        ((6.5 * meanWidth / 150 + row * meanWidth * 6.15 / 150)) / (meanWidth / 3 - ((6.5 * meanWidth / 150 + row * meanWidth * 6.15 / 150)))
    }
    else {
        ((8.5 * meanWidth / 150 + row * meanWidth * 6.15 / 150)) / (meanWidth / 3 - ((8.5 * meanWidth / 150 + row * meanWidth * 6.15 / 150)))
    }
}

/**
 * Builds a 6 x 6 grid. Outer index i picks one of six reference points per side, and inner index j
 * picks the fraction (10.5 + 6.15 * j) / 50; j = 5 lands 41.25 / 50 ≈ 0.83 of the way across.
 */
fun getSectionThreeDotPoints(leftContours: List<MatOfPoint>, rightContours: List<MatOfPoint>, meanWidth:Double): ArrayList<ArrayList<Point>>{
    val left = getSectionThreeDotContourRefPoints(leftContours)
    val right = getSectionThreeDotContourRefPoints(rightContours)

    val allPoints = ArrayList<ArrayList<Point>>(6)

    for(i in 0 until 6) {
        allPoints.add(ArrayList(6))
        for(j in 0 until 6) {
            allPoints[i].add(Point(0.0,0.0))
        }
    }

    for(i in 0 until 6) {
        for(j in 0 until 6) {
            allPoints[i][j] = findPointBetweenIndexes(
                left[i],
                right[i],
                sectionThreeDotRatio(meanWidth, j)
            )
        }
    }

    return allPoints
}

private fun sectionThreeDotRatio(meanWidth: Double, row: Int): Double {
    return ((10.5 * meanWidth / 150 + row * meanWidth * 6.15 / 150)) / (meanWidth / 3 - ((10.5 * meanWidth / 150 + row * meanWidth * 6.15 / 150)))
}

/**
 * Walks the same alternating four- and three-contour blocks but keeps one point per block.
 * Four-contour blocks give their first centroid (c0, c7, c14), and three-contour blocks give the
 * midpoint across the boundary into them (mid(3,4), mid(10,11), mid(17,18)). At least 19 contours
 * are needed.
 */
fun getSectionThreeDotContourRefPoints(verticalContours: List<MatOfPoint>): List<Point>{
    val horizontalPoints = arrayListOf<Point>()

    var k = 0
    var count = 0

    while (k < 6) {
        if(k % 2 == 0){
            horizontalPoints.add(getCentroid(verticalContours[count]))


            count += 4
        }
        else{
            // count still points at the start of the three-contour block here, so count - 1 is the
            // last contour of the previous block.
            horizontalPoints.add(getMidPoint(getCentroid(verticalContours[count - 1]), getCentroid(verticalContours[count])))

            count += 3
        }
        ++k
    }

    return horizontalPoints.toList()
}

/**
 * Uses the three-first block order. The three-contour blocks give midpoints mid(0,1), mid(7,8) and
 * mid(14,15). The four-contour blocks give the centroid of their second contour: c4, c11 and c18.
 * At least 19 contours are needed.
 */
fun get20p1Section3DotRefPoints(verticalContours: List<MatOfPoint>): List<Point> {
    val horizontalPoints = arrayListOf<Point>()

    var k = 0
    var count = 0

    while (k < 6) {
        if(k % 2 == 0){
            horizontalPoints.add(getMidPoint(getCentroid(verticalContours[count]), getCentroid(verticalContours[count + 1])))


            count += 3
        }
        else{
            horizontalPoints.add(getCentroid(verticalContours[count + 1]))


            count += 4
        }
        ++k
    }

    return horizontalPoints.toList()
}

/**
 * Same 6 x 6 layout and fractions as getSectionThreeDotPoints, built on the three-first reference
 * points.
 */
fun get20P1Section3DotPoints(leftContours: List<MatOfPoint>, rightContours: List<MatOfPoint>,meanWidth: Double): ArrayList<ArrayList<Point>> {
    val leftDotPoints = get20p1Section3DotRefPoints(leftContours)

    val rightDotPoints = get20p1Section3DotRefPoints(rightContours)

    val allPoints = ArrayList<ArrayList<Point>>(6)

    for(i in 0 until 6) {
        allPoints.add(ArrayList(6))
        for(j in 0 until 6) {
            allPoints[i].add(Point(0.0,0.0))
        }
    }

    for(i in 0 until 6) {
        for(j in 0 until 6) {
            allPoints[i][j] = findPointBetweenIndexes(
                leftDotPoints[i],
                rightDotPoints[i],
                get20P1Section3DotRatio(meanWidth, j)
            )
        }
    }

    return allPoints
}

private fun get20P1Section3DotRatio(meanWidth: Double,row:Int): Double {
    return ((10.5 * meanWidth / 150 + row * meanWidth * 6.15 / 150)) / (meanWidth / 3 - ((10.5 * meanWidth / 150 + row * meanWidth * 6.15 / 150)))
}

/**
 * Moves each reference point right by 3.1 / 150 of meanWidth and leaves y unchanged; with
 * meanWidth 300 the shift is 6.2 px.
 */
fun getSectionThreeMinusPoints(verticalContours: List<MatOfPoint>, meanWidth: Double): List<Point> {
    val refPoints = getSectionThreeMinusContourRefPoints(verticalContours)
    val points = ArrayList<Point>()

    refPoints.forEach {
        points.add(Point(it.x + (3.1 * meanWidth/150) ,it.y))
    }

    return points.toList()
}

/**
 * Four-contour blocks give the midpoint of their two middle contours: mid(1,2), mid(8,9) and
 * mid(15,16). Three-contour blocks give the corrected middle point of contours 4-6, 11-13 and
 * 18-20. At least 21 contours are needed.
 */
fun getSectionThreeMinusContourRefPoints(verticalContours: List<MatOfPoint>): List<Point>{
    val horizontalPoints = arrayListOf<Point>()

    var k = 0
    var count = 0

    while (k < 6) {
        if(k % 2 == 0){
            horizontalPoints.add(getMidPoint(getCentroid(verticalContours[count + 1]), getCentroid(verticalContours[count + 2])))
            count += 4
        }
        else{
            horizontalPoints.add(refPointCorrection(verticalContours, count))
            count += 3
        }
        ++k
    }

    return horizontalPoints.toList()
}

/**
 * Uses the three-first block order. It gives the corrected middle points of contours 0-2, 7-9 and
 * 14-16, plus mid(4,5), mid(11,12) and mid(18,19) from the middle pairs of the four-contour
 * blocks. At least 20 contours are needed.
 */
fun get20P1Section3MinusRefPoints(verticalContours: List<MatOfPoint>): List<Point>{
    val horizontalPoints = arrayListOf<Point>()

    var k = 0
    var count = 0

    while (k < 6) {
        if(k % 2 == 0){
            horizontalPoints.add(refPointCorrection(verticalContours,count))

            count += 3
        }
        else{
            horizontalPoints.add(getMidPoint(getCentroid(verticalContours[count + 1]), getCentroid(verticalContours[count + 2])))

            count += 4
        }

        ++k
    }

    return horizontalPoints.toList()
}

/**
 * Applies the same rightward shift of 3.1 * meanWidth / 150 as getSectionThreeMinusPoints.
 */
fun get20P1Section3MinusPoints(verticalContours: List<MatOfPoint>,meanWidth: Double): List<Point>{
    val refPoints = get20P1Section3MinusRefPoints(verticalContours)
    val points = ArrayList<Point>()

    refPoints.forEach {
        points.add(Point(it.x + (3.1 * meanWidth/150),it.y))
    }

    return points.toList()

}

/**
 * Builds a 7 x 10 grid. Outer index i picks the fraction (21.5 + 3.5 * i) / 50, which runs from
 * 0.43 at i = 0 to 42.5 / 50 = 0.85 at i = 6. Inner index j picks one of the first ten reference
 * points per side.
 */
fun getRollNumberPoints(
    leftContours: List<MatOfPoint>,
    rightContours: List<MatOfPoint>,
    meanWidth: Double,
    meanDist: Double
): ArrayList<ArrayList<Point>>
{
    val rightPoints = getRefPointsOfAdv20RollNum(rightContours,meanDist)
    val leftPoints = getRefPointsOfAdv20RollNum(leftContours,meanDist)

    val allPoints: ArrayList<ArrayList<Point>> = ArrayList(7)

    for(i in 0 until 7)
    {
        allPoints.add(ArrayList(10))
        for(j in 0 until 10){
            allPoints[i].add(Point(0.0,0.0))
        }
    }

    for(i in 0 until 7)
    {
        for(j in 0 until 10){
            allPoints[i][j] = findPointBetweenIndexes(
                leftPoints[j],
                rightPoints[j],
                rollNumberRatio(meanWidth,i)
            )
        }
    }

    return allPoints
}

private fun rollNumberRatio(meanWidth: Double,index:Int):Double
{
    return (21.5 * meanWidth / 150 + index * meanWidth * 3.5 / 150) / (meanWidth / 3 - (21.5 * meanWidth / 150 + index * meanWidth * 3.5 / 150))
}

/**
 * Same order as getRefPointsSection1: mid(0,1), c1, mid(1,2), and so on to c5, then c6 onward.
 * Here every point is lowered by a tenth of meanDist, not only those from index 4 on. At least six
 * contours are needed.
 */
fun getRefPointsOfAdv20RollNum(contours: List<MatOfPoint>,meanDist: Double): List<Point>
{
    val points: ArrayList<Point> = ArrayList()

    for(i in contours.indices){
        if(i != 0)
        {
            points.add(Point(getCentroidX(contours[i]),getCentroidY(contours[i]) + 0.1 * meanDist))

        }
        if(i < 5)
        {
            points.add(
                Point(
                getMidPoint(getCentroid(contours[i]),getCentroid(contours[i + 1])).x,
                getMidPoint(getCentroid(contours[i]),getCentroid(contours[i + 1])).y + 0.1 * meanDist
            )
            )
        }

    }

    return points.toList()

}


/**
 * Returns 2 when the contour's centroid is strictly farther from point1 than from point2, i.e.
 * nearer to point2; otherwise returns 1, which includes ties.
 */
fun findCloserPoint(contour: MatOfPoint, point1: Point, point2: Point): Int{
    return if(distance(getCentroid(contour),point1) > distance(getCentroid(contour),point2)) 2 else 1
}

/**
 * Inclusive rectangle test with point as the top-left corner and y growing downward; a negative
 * width or height makes it always false.
 */
fun isPointInside(i: Double, j: Double, point: Point, width:Double, height:Double): Boolean {

    return i >= point.x && i <= (point.x + (width)) && j >= point.y && j <= point.y + height
}

/**
 * Tests the touch against fixed boxes in order and returns the first match, or "none". Each box
 * starts at a contour centroid, with width 35/150 or 1/3 of meanWidth and height a multiple of
 * meanDistance; meanWidth 300 gives boxes 70 px and 100 px wide. A list is only indexed once every
 * earlier check has failed. Where it is indexed, an empty or short list throws
 * IndexOutOfBoundsException.
 */
fun getTouchedRegion(touchX: Double, touchY: Double, points: PrimePoints, meanWidth: Double, meanDistance: Double, paper: Int = 2): String
{

    val vertical1 = points.firstVerticalContours

    val vertical3 = points.lastVerticalContours

    val vertical5 = points.fourthVerticalContours

    val vertical4 = points.thirdVerticalContours

    val vertical2 = points.secondVerticalContours

    // paper 1 uses a four-step first box, a box at contour 5 and the tall box at index 10. Any
    // other value uses 6, 6 and index 11.
    val sec1Size = if(paper == 1) 4 else 6

    val sec2ContourSize = if(paper == 1) 5 else 6

    val secondVerticalsize = if(paper == 1) 10 else 11


    val section1point1 = getCentroid(vertical1[0])

    if(isPointInside(touchX, touchY, section1point1, (35 * meanWidth/150),meanDistance * (sec1Size))) return "ps1"

    val section1point2 = getCentroid(vertical1[sec2ContourSize])

    if(isPointInside(touchX,touchY,section1point2,(35 * meanWidth/150),meanDistance * 4)) return "ps2"

    val section1point3 = getCentroid(vertical1[secondVerticalsize])

    if(isPointInside(touchX,touchY,section1point3,(meanWidth/3),meanDistance * 22)) return "ps3"

    val section2point1 = getCentroid(vertical2[0])

    if(isPointInside(touchX,touchY,section2point1,(35 * meanWidth/150),meanDistance * sec1Size)) return "cs1"

    val section2point2 = getCentroid(vertical2[sec2ContourSize])

    if(isPointInside(touchX,touchY,section2point2,(35 * meanWidth/150),meanDistance * 4)) return "cs2"

    val section2point3 = getCentroid(vertical4[0])

    if(isPointInside(touchX,touchY,section2point3,(meanWidth/3),meanDistance * 22)) return "cs3"

    val matchPointX = getCentroidX(vertical2[0])

    val matchPointY = getCentroidY(vertical2[0])

    // ms1 and ms2 reuse the vertical2 anchors, moved right by 25 / 150 of meanWidth (50 px when
    // meanWidth is 300). A touch inside both the cs1 box and this box returns "cs1", because that
    // check comes first.
    val matchPoint = Point(matchPointX + 25 * meanWidth/150, matchPointY)

    if(isPointInside(touchX,touchY,matchPoint,(meanWidth/3),meanDistance * (sec1Size))) return "ms1"

    val matchPoint1X = getCentroidX(vertical2[sec2ContourSize])

    val matchPoint1Y = getCentroidY(vertical2[sec2ContourSize])

    val matchPoint1 = Point(matchPoint1X + 25 * meanWidth/150, matchPoint1Y)

    if(isPointInside(touchX,touchY,matchPoint1,(meanWidth/3),meanDistance * 4)) return "ms2"

    val matchPoint2 = getCentroid(vertical5[secondVerticalsize])

    if(isPointInside(touchX,touchY,matchPoint2,(meanWidth/3),meanDistance * 22)) return "ms3"

    // The last box hangs from the top mark of fourthVerticalContours and is six meanDistance steps
    // tall.
    val mobilePoint = getCentroid(vertical5[0])

    return if(isPointInside(touchX,touchY,mobilePoint,(meanWidth/3),meanDistance * 6)) "roll" else "none"

}

/**
 * An index outside the string returns it unchanged; otherwise only the character at that index is
 * swapped and the rest are copied as they are.
 */
fun replaceCharAtIndex(input: String, index: Int, newChar: Char): String {
    return if (index in input.indices) {
        input.mapIndexed { i, c -> if (i == index) newChar else c }.joinToString("")

    } else {
        input
    }
}

/**
 * Accepts an index equal to the length, which appends at the end; e.g. ("12", 2, 'X') gives "12X".
 */
fun insertCharAtIndex(input: String, index: Int, charToInsert: Char): String {
    return if (index in 0..input.length) {
        StringBuilder(input).apply {
            insert(index, charToInsert)
        }.toString()
    } else {
        input // Handle out-of-bounds index
    }
}

/**
 * Removes the single character at the index; on an empty string every index is out of range.
 */
fun removeCharAtIndex(input: String, indexToRemove: Int): String {
    return if (indexToRemove in input.indices) {
        StringBuilder(input).apply {
            deleteCharAt(indexToRemove)
        }.toString()
    } else {
        input // Handle out-of-bounds index
    }
}

/**
 * Only the eleven keys "0" to "9" and "X" map to a character; any other key, including longer
 * strings, gives null.
 */
val intToCharMap = mapOf(
    "0" to '0', "1" to '1', "2" to '2', "3" to '3', "4" to '4', "5" to '5',
    "6" to '6', "7" to '7', "8" to '8', "9" to '9', "X" to 'X'
)

/**
 * targetIndex is a 1-based position counted over characters other than '-' and '.'. The count is
 * tested after each step, so the first index where it reaches targetIndex is the target character
 * itself; "-1.5" with target 2 reaches 2 at index 3, the '5'. Any op other than "replace" inserts
 * the new character before that position. Target 0 only matches when the string begins with '-' or
 * '.', and a target beyond the count returns the input.
 */
fun sectionTouchOperation(input: String, targetIndex: Int, newChar: String, op: String = "replace"): String {
    var count = 0
    for (i in input.indices) {
        if (input[i] != '-' && input[i] != '.') {
            count++
        }

        if (count == targetIndex) {
            // an unknown character yields the text "null"
            return (if (op == "replace") {
                intToCharMap[newChar]?.let { replaceCharAtIndex(input, i, it) }
            } else {
                intToCharMap[newChar]?.let { insertCharAtIndex(input, i, it) }
            }).toString()
        }
    }
    return input // If target index is not found, return the original string
}

/**
 * Uses the same 1-based count as sectionTouchOperation but keeps scanning. Later positions with
 * the same count hold '-' or '.', which no mapped character equals, so the result depends only on
 * the target character. A key missing from intToCharMap compares against null and gives false.
 */
fun checkChar(input: String, targetIndex: Int, char: String): Boolean {
    var count = 0
    var check = false
    for (i in input.indices) {
        if (input[i] != '-' && input[i] != '.') {
            count++
        }

        if (count == targetIndex && input[i] == intToCharMap[char]) {
            check = true
        }
    }
    return check
}

/**
 * Finds the target character the same way as sectionTouchOperation and reports whether a '.'
 * follows it. It returns the index i if so and -1 - i if not, so a negative result r still gives
 * the position as -1 - r. "12.5" returns 1 for target 2 and -1 for target 1. The last character is
 * never checked, so a target reached only there, or not at all, gives null.
 */
fun checkDotChar(input: String, targetIndex: Int): Int? {
    var count = 0
    for (i in input.indices) {
        if (input[i] != '-' && input[i] != '.') {
            count++
        }

        if(i < input.length - 1) {
            if (count == targetIndex) {
                return if(input[i + 1] == '.'){
                    i
                } else if(input[i + 1] != '.') {
                    -1 - i
                } else {
                    null
                }
            }
        }
    }
    return null
}


/**
 * Removes every 'X'; e.g. "1X5X" gives "15".
 */
fun remXFromString(input: String): String {
    return if (input.contains("X")) {
        input.replace("X", "")
    } else {
        input // Handle the case where 'X' is not found
    }
}

/**
 * A string made only of 'X' becomes empty; otherwise each 'X' becomes '0', e.g. "1X5" gives "105".
 */
fun replaceXWithZero(input: String): String {
    return if (input.contains("X")) {
        if (input.all { it == 'X' })
            ""
        else
            input.replace("X", "0")
    } else {
        input // Handle the case where 'X' is not found
    }
}

/**
 * Also true for the empty string, since all holds when there are no characters.
 */
fun allZeros(s: String): Boolean {
    return s.all { it == '0' }
}

/**
 * Normalises a numeric string. Empty input gives "", only zeros gives "0", and two or more '.'
 * give "". Any '-' anywhere adds one leading '-', and every '-' is then dropped before the digits
 * are handled.
 */
fun removeLeadingZeroes(input: String): String {

    var result = ""

    if(input.isEmpty())
        return ""

    if(allZeros(input)) {

        return "0"
    }
    if(input.filter{it == '.'}.length > 1) {

        return ""
    }
    if(input.filter{it == '-'}.isNotEmpty()) {

        result += "-"
    }

    val sliced = input.replace("-","")


    // A lone '.' gives "0.0", which replaces the result outright rather than being appended to it.
    if(sliced.filter{it == '.'}.length == 1 && sliced.length == 1){
        result = "0.0"
    }
    else if(sliced.filter{it == '.'}.length == 1) {
        // With one dot, the part before it loses its leading zeros, or becomes "0" when it is
        // empty or parses to zero. The part after it is kept as is and only added when non-empty.
        // "-007.50" gives "-7.50", ".5" gives "0.5" and "5." gives "5". part1 must parse as an
        // Int, or toInt throws NumberFormatException.
        val (part1, part2) = sliced.split(".")
        if(part1.isNotEmpty()) {
            if(part1.toInt() > 0) {
                result += part1.trimStart('0')
            }else {
                result += "0"
            }
        }else {
            result += "0"
        }
        if(part2.isNotEmpty()) {
            result += "." + part2
        }
    }
    else {
        // Without a dot only leading zeros are removed, e.g. "0070" gives "70".
        result += sliced.trimStart('0')
    }

    return result
}
