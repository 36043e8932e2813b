/*
 * Finds the vertical timing-mark columns of an answer sheet in an OpenCV image and turns them into
 * bubble coordinates and tap regions. detectDishaOlympiadPoints converts the image to gray, blurs
 * it and finds contours. It sorts them by centroid y and counts contour x positions to locate left
 * and right mark columns. It then derives a third column and a roll-number column between the two
 * bottom marks. Each column is kept only as 30 aligned contours. The resulting PrimePoints feed
 * the interpolation helpers below and getTouchedRegionInDisha.
 */
package com.elretor.admin

import kotlin.math.max
import kotlin.math.min
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.Point
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

fun detectDishaOlympiadPoints(
    src: Mat
): PrimePoints {
    val grayImage = Mat(src.rows(), src.cols(), src.type())
    val cannyImage = Mat(src.rows(), src.cols(), src.type())
    Imgproc.cvtColor(src, grayImage, Imgproc.COLOR_BGR2GRAY)
    Imgproc.GaussianBlur(grayImage,grayImage, Size(5.0,5.0),0.0)
    Imgproc.Canny(grayImage,cannyImage,75.0, 200.0)
    val contours: MutableList<MatOfPoint> = ArrayList()
    // RETR_LIST returns every contour without hierarchy, and CHAIN_APPROX_SIMPLE keeps only
    // segment endpoints, so the x histogram below counts stored vertices rather than every edge
    // pixel.
    Imgproc.findContours(grayImage,contours,Mat(), Imgproc.RETR_LIST,Imgproc.CHAIN_APPROX_SIMPLE)
    var firstVerticalContours: List<MatOfPoint> = ArrayList()
    var secondVerticalContours: List<MatOfPoint> = ArrayList()
    var firstAlignedRun: List<MatOfPoint> = ArrayList()
    var secondAlignedRun: List<MatOfPoint> = ArrayList()
    var thirdAlignedRun: List<MatOfPoint> = ArrayList()
    var thirdVerticalContours: List<MatOfPoint> = ArrayList()
    var rollNumberVerticalContours: List<MatOfPoint> = ArrayList()
    // number of contour points falling on each x column
    val columnOfPixels = IntArray(grayImage.cols()){_ -> 0 }
    if (contours.size > 1) {
        // Ordering top to bottom makes every later filter keep that order, so index 0 is the top
        // mark and 29 the bottom one.
        val sortedContours = contours.sortedBy { mat -> getCentroidY(mat) }
        contours.clear()
        contours.addAll(sortedContours)
    }

    contours.forEach { contour ->
        val arrayOfX = contour.toArray().map { point -> point.x.toInt() }
        arrayOfX.forEach { quesXIndex ->
            if (quesXIndex >=0 && quesXIndex < columnOfPixels.size) {
                columnOfPixels[quesXIndex]++
            }
        }
    }
    val differencesOfColumns = IntArray(columnOfPixels.size-1){i -> columnOfPixels[i+1] - columnOfPixels[i] }
    // The first column where the count rises by more than 6 marks the left mark column; for
    // example counts 2 then 10 at columns 40 and 41 give index 40, so x is 41 and the window is
    // 26..56. With no such jump indexOfFirst gives -1, so x is 0.
    var lastLeftPointX = differencesOfColumns.indexOfFirst { it > 6 }+1
    var endingPointLeft = min(differencesOfColumns.size,lastLeftPointX+15)
    val startingPointLeft = max(0,lastLeftPointX-15)
    // The left column is accepted only if its window ends inside the left quarter of the image.
    if (endingPointLeft < grayImage.cols()/4){
        firstVerticalContours = contours.filter {contour -> contour.toArray().map { point -> point.x.toInt() }.any { x -> x in startingPointLeft..endingPointLeft  } }
        // With more than 30 candidates, 30-contour windows are tried from the bottom up, and the
        // first that passes areContoursAligned is flipped back to top-to-bottom order.
        if (firstVerticalContours.size > 30) {
            val reversedContours = firstVerticalContours.reversed()
            val largeSize = reversedContours.size-30
            for (n in 0..largeSize){
                if (areContoursAligned(reversedContours.subList(n,n+30),6.2,5.0)){
                    firstAlignedRun = reversedContours.subList(n,n+30).reversed()
                    break
                }
            }
        }
        // Candidates survive only as exactly 30 aligned contours; otherwise the aligned run is
        // used, which stays empty if no window passed.
        if (firstVerticalContours.size != 30 || !areContoursAligned(firstVerticalContours,6.2,5.0)) {
            firstVerticalContours = firstAlignedRun
        }
    }
    val reversedColumnOfPixels = columnOfPixels.reversedArray()
    val reverseDifference = IntArray(columnOfPixels.size-1){i -> reversedColumnOfPixels[i+1] - reversedColumnOfPixels[i] }
    lastLeftPointX = reverseDifference.indexOfFirst { it > 6 }
    // Reversed index k compares original columns size-1-k and size-2-k, so size-k-2 is the column
    // inside the jump; with 1000 columns and k = 10 this gives 988.
    lastLeftPointX = columnOfPixels.size - lastLeftPointX - 2
    endingPointLeft = min(differencesOfColumns.size,lastLeftPointX+15)
    val startingPointRight =  max(0,lastLeftPointX-15)

    // The right column is accepted only if its window starts beyond three quarters of the width.
    if (startingPointRight > src.cols()*0.75){
        secondVerticalContours = contours.filter {contour -> contour.toArray().map { point -> point.x.toInt() }.any { x -> x in startingPointRight..endingPointLeft  } }
        if (secondVerticalContours.size > 30) {
            val reversedContours = secondVerticalContours.reversed()
            val largeSize = reversedContours.size-30
            for (n in 0..largeSize){
                if (areContoursAligned(reversedContours.subList(n,n+30),6.2,5.0)){
                    secondAlignedRun = reversedContours.subList(n,n+30).reversed()
                    break
                }
            }
        }
        if (secondVerticalContours.size != 30 || !areContoursAligned(secondVerticalContours,6.2,5.0)) {
            secondVerticalContours = secondAlignedRun
        }
    }
    if(firstVerticalContours.size == 30 && secondVerticalContours.size == 30) {
        val endPointLine = getCentroidX(secondVerticalContours[29]) - getCentroidX(firstVerticalContours[29])
        // The third column sits two thirds of the way from the left bottom mark to the right one;
        // for bottom marks at x 100 and 700 this is x 500, searched over 485..515.
        val xStartLine = getCentroidX(firstVerticalContours[29]) + endPointLine * 2 / 3
        val yStartLine = max( getCentroidY(firstVerticalContours[29]),  getCentroidY(secondVerticalContours[29]))
        thirdVerticalContours = contours.filter { contour ->
            val aboutX = contour.toArray().map { point -> point.x.toInt() }.any { x -> x in xStartLine.toInt()-15..xStartLine.toInt()+15 }
            // Every point must lie above the lower of the two bottom marks plus 15 px, which
            // excludes contours below the grid.
            val aboutY = contour.toArray().map { point -> point.y.toInt() }.all { y -> y < yStartLine+15 }
            aboutX && aboutY
        }
        if (thirdVerticalContours.size > 30) {
            val reversedContours = thirdVerticalContours.reversed()
            val largeSize = reversedContours.size-30
            for (n in 0..largeSize){
                if (areContoursAligned(reversedContours.subList(n,n+30),6.2,5.0)){
                    thirdAlignedRun = reversedContours.subList(n,n+30).reversed()
                    break
                }
            }
        }
        if (thirdVerticalContours.size != 30 || !areContoursAligned(thirdVerticalContours,6.2,5.0)) {
            thirdVerticalContours = thirdAlignedRun
        }
    }
    if(firstVerticalContours.size == 30 && secondVerticalContours.size == 30){
        val endPointLine = getCentroidX(secondVerticalContours[29]) - getCentroidX(firstVerticalContours[29])
        // Same search at one third of the span; for bottom marks at x 100 and 700 this is x 300.
        val xStartLine = getCentroidX(firstVerticalContours[29]) + endPointLine * 1 / 3
        val yStartLine = max( getCentroidY(firstVerticalContours[29]),  getCentroidY(secondVerticalContours[29]))
        val rollNumberFiltration = contours.filter { contour ->
            val aboutX = contour.toArray().map { point -> point.x.toInt() }.any { x -> x in xStartLine.toInt()-15..xStartLine.toInt()+15 }
            val aboutY = contour.toArray().map { point -> point.y.toInt() }.all { y -> y < yStartLine+15 }
            aboutX && aboutY
        }
        if (rollNumberFiltration.size > 30) {
            val reversedContours = rollNumberFiltration.reversed()
            val largeSize = reversedContours.size-30
            for (n in 0..largeSize){
                if (areContoursAligned(reversedContours.subList(n,n+30),6.2,5.0)){
                    rollNumberVerticalContours = reversedContours.subList(n,n+30).reversed()
                    break
                }
            }
        }
        // The filtered list replaces the run found above only when it is exactly 30 aligned
        // contours.
        if (rollNumberFiltration.size == 30 && areContoursAligned(rollNumberFiltration,6.2,5.0)) {
            rollNumberVerticalContours = rollNumberFiltration
        }
    }

    // The third argument is an empty list, and contours is the full list sorted by y.
    return PrimePoints(firstVerticalContours,secondVerticalContours,ArrayList(),thirdVerticalContours, rollNumberVerticalContours, contours)
}

/**
 * Each question uses three consecutive marks: the first centroid and the midpoint of the next two
 * give two reference points. qCount 10 starts at i = 5, reading marks 15..29 and returning 10
 * points; other values return 20. It needs at least 30 contours.
 */
fun getRefPointsOfColumnInDisha(contours: List<MatOfPoint>, qCount: Int = 20): List<Point> {
    val cols = mutableListOf<Point>()
    val first = if (qCount == 10) 5 else 0
    for (i in first..9){
        cols.add(getCentroid(contours[3*i]))
        val middlePoint = getMidPoint(getCentroid(contours[3*i+1]),getCentroid(contours[3*i +2]))
        cols.add(Point(middlePoint.x,middlePoint.y))
    }
    return cols.toList()
}

fun getOptionPointsOfDisha(
    leftPoints: List<MatOfPoint>,
    rightPoints: List<MatOfPoint>,
    meanWidth: Double,
    col: Int = 1
): ArrayList<ArrayList<Point>> {
    // Columns 1 and 2 hold 20 questions; any other value gives 10.
    val questionCount = if (col == 1 || col == 2) 20 else 10
    val allQuesLeftPoints: List<Point> =
        getRefPointsOfColumnInDisha(leftPoints, questionCount)
    val allQuesRightPoints: List<Point> =
        getRefPointsOfColumnInDisha(rightPoints, questionCount)

    val optionPoints: ArrayList<ArrayList<Point>> = arrayListOf()
    (0..<questionCount).forEach {
        optionPoints.add(arrayListOf(Point(0.0,0.0),Point(0.0,0.0),Point(0.0,0.0),Point(0.0,0.0)))
    }

    // ratio in which the option bubble divides the segment between the left and right reference points
    fun getRatio(width: Double, scale: Int): Double {
        val totalWidth = 165.0
        // The width cancels: option s gives (16.5 + 9s)/(37.5 - 9s), so s = 0 gives 0.44 and s = 3
        // gives 43.5/10.5, about 4.14.
        val offset = 16.5*width/totalWidth + scale*(9*width/totalWidth)
        return offset / (width*54/totalWidth - offset)
    }

    for (n in 0..<questionCount) {
        for (i in 0..3) {
            // Each option point is built from the question's left and right reference points and
            // that option's ratio.
            optionPoints[n][i] = findPointBetweenIndexes(
                allQuesLeftPoints[n],
                allQuesRightPoints[n],
                getRatio(meanWidth, i)
            )
        }
    }

    return optionPoints
}

fun getRefPointsOfDishaRollNum(contours: List<MatOfPoint>): List<Point> {
    val cols = mutableListOf<Point>()
    val contSize = contours.size
    // Every contour yields its centroid in list order.
    for (i in 0..<contSize){
        val cx = getCentroid(contours[i])
        cols.add(cx)
    }
    return cols.toList()
}

fun getRollNumberPointsOnDisha(
    leftContours: List<MatOfPoint>,
    rightContours: List<MatOfPoint>,
    meanWidth: Double
): ArrayList<ArrayList<Point>> {
    // The names swap here and the call below swaps them back, so leftContours supplies the first
    // argument.
    val allNumbersLeftPoints = getRefPointsOfDishaRollNum(rightContours)
    val allNumbersRightPoints = getRefPointsOfDishaRollNum(leftContours)

    val numberOptionPoints: ArrayList<ArrayList<Point>> = arrayListOf()
    (0..6).forEach {
        numberOptionPoints.add(arrayListOf(Point(0.0,0.0),Point(0.0,0.0),Point(0.0,0.0),Point(0.0,0.0),Point(0.0,0.0),Point(0.0,0.0),Point(0.0,0.0),Point(0.0,0.0),Point(0.0,0.0),Point(0.0,0.0)))
    }

    // ratio in which the digit bubble divides the segment between the reference points
    fun getRatio(width: Double, scale: Int): Double {
        val totalWidth = 165.0
        // The width cancels: digit position j gives (19.5 + 4.25j)/(35.5 - 4.25j), so 0.549 for j
        // = 0 and 4.5 for j = 6.
        val offset = 19.5*width/totalWidth + scale*width*4.25/totalWidth
        return offset / (width/3 - offset)
    }

    // j is one of 7 digit positions and i the digit 0..9, so each list needs at least 10 contours.
    for (j in 0..6) {
        for (i in 0..9) {
            numberOptionPoints[j][i] =
                findPointBetweenIndexes(
                    allNumbersRightPoints[i],
                    allNumbersLeftPoints[i],
                    getRatio(meanWidth, j)
                )
        }
    }

    return numberOptionPoints
}

fun getTouchedRegionInDisha(touchX: Double, touchY: Double, points: PrimePoints, meanWidth: Double, meanDistance: Double, paper: Int = 2): String {
    // Regions are tried in the order c1, c2, c3, roll, and the first match wins; an empty list, or
    // a third list under 15 contours, makes the indexing throw.
    var touchedRegion = "none"
    // 1st column section
    var firstSectionPoint = Point(getCentroidX(points.firstVerticalContours[0]),getCentroidY(points.firstVerticalContours[0]) - meanDistance)

    // The region is anchored one spacing above the top mark, with width meanWidth/3 and a height
    // of 31 spacings.
    if (isPointInside(touchX,touchY,firstSectionPoint,meanWidth/3,(31*meanDistance))) {
        return "c1"
    }

    // 2nd column section
    firstSectionPoint = Point(getCentroidX(points.secondVerticalContours[0]),getCentroidY(points.secondVerticalContours[0]) - meanDistance)
    if (isPointInside(touchX,touchY,firstSectionPoint,meanWidth/3,(31*meanDistance))) {
        return "c2"
    }

    // 3rd column section
    val secondSectionPoint = getCentroid(points.thirdVerticalContours[14])
    // The c3 region is anchored on the middle mark, index 14, with a height of 16 spacings.
    if (isPointInside(touchX,touchY,secondSectionPoint,meanWidth/3,(16*meanDistance))) {
        return "c3"
    }


    // Roll Number section
    firstSectionPoint = Point(getCentroidX(points.thirdVerticalContours[0]),getCentroidY(points.thirdVerticalContours[0]) - meanDistance)
    // The roll region uses the top mark of thirdVerticalContours and is reached only when c3 does
    // not match.
    if (isPointInside(touchX,touchY,firstSectionPoint,meanWidth/3,(14*meanDistance))) {
        return "roll"
    }

    return touchedRegion
}
