/*
 * Finds the columns of alignment marks on a scanned answer sheet and turns them into bubble
 * coordinates and touch regions. detectAdv15Points runs OpenCV edge and contour steps, builds a
 * histogram of contour x coordinates, and searches for columns of exactly 21 aligned contours:
 * left, right, then two interior ones placed by ratio. Its PrimePoints result feeds
 * getAdv2015P1TouchedRegion. The three section functions take two of those columns and interpolate
 * a grid of points between matching rows. In every function, a column holding fewer points than
 * the indexes used makes the list access throw.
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
import org.opencv.imgproc.Imgproc

/**
 * Each column search looks for 21 contours. If no run of 21 candidates passes areContoursAligned,
 * that column stays an empty list. The third and second columns are searched only after the
 * columns before them are found.
 */
fun detectAdv15Points(src: Mat,secondRaise: Double,thirdRaise: Double): PrimePoints {
    val gray = Mat(src.rows(), src.cols(), src.type())
    val canny = Mat(src.rows(), src.cols(), src.type())



    // gray and canny are overwritten here, so the size and type they were created with do not
    // matter.
    Imgproc.cvtColor(src, gray, Imgproc.COLOR_BGR2GRAY)
    Imgproc.GaussianBlur(gray, gray, Size(5.0, 5.0), 0.0)
    Imgproc.Canny(gray,canny,75.0,200.0)
    var allContours = ArrayList<MatOfPoint>()
    // RETR_LIST returns contours without nesting, and the hierarchy Mat is never read.
    Imgproc.findContours(gray, allContours, Mat(), Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE)
    val imageWidth = gray.cols()
    val xCoordinateCount = IntArray(imageWidth){0}

    //get histogram of x coordinate of all final contours
    if(allContours.size>1){
        // Sorting by centroid y keeps every filtered candidate list in top-to-bottom order. This
        // makes a run of 21 consecutive candidates a vertical column, and makes index 20 its
        // bottom mark.
        allContours.sortBy { getCentroidY(it) }
    }

    allContours.forEach { contour ->
        contour.toList().map { it.x.toInt() }.forEach { x ->
            if (x in 0..<imageWidth)  xCoordinateCount[x] =xCoordinateCount[x]+ 1
        }
    }

   var firstVerticalContours = emptyList<MatOfPoint>()
   var lastVerticalContours= emptyList<MatOfPoint>()
   val fourthVerticalContours = emptyList<MatOfPoint>()
   var thirdVerticalContours = emptyList<MatOfPoint>()
   var secondVerticalContours = emptyList<MatOfPoint>()

    // first column where the x histogram jumps sharply
    val xCoordinateCountGap = xCoordinateCount.dropLast(1).mapIndexed { index, _ -> (xCoordinateCount[index+1]-xCoordinateCount[index]) }
    // Gap index k compares column k with column k+1, so +1 gives the column where the jump lands.
    // For example, counts of 3 at x=40 and 20 at x=41 give a gap of 17 at index 40, an onset of 41
    // and a window of 37..45. With no jump, indexOfFirst gives -1 and the onset is 0.
    val onsetFirstVerticalContours = xCoordinateCountGap.indexOfFirst { it>10 }+1
    val minPrevColumn = maxOf(0, onsetFirstVerticalContours - 4)
    val maxNextColumn = minOf(xCoordinateCountGap.size, onsetFirstVerticalContours + 4)
    // The left column is accepted only if its window lies within the left quarter of the image.
    if(maxNextColumn<imageWidth/4){
        val firstCandidates = allContours.filter { contour -> contour.toList().any {point -> point.x.toInt() in minPrevColumn..maxNextColumn} }
        // The window slides one candidate at a time, and the first 21-long run that passes the
        // alignment check wins.
        if(firstCandidates.size>21){
            for (i in 0..firstCandidates.size-21){
                if(areContoursAligned(firstCandidates.subList(i,i+21), 2.2, 2.0)){
                    firstVerticalContours =firstCandidates.subList(i,i+21)
                    break
                }
            }
        }
        // A list of exactly 21 is tested whole, because the sliding loop above needs more than 21.
        if(firstCandidates.size==21 && areContoursAligned(firstCandidates, 2.2, 2.0)){
            firstVerticalContours = firstCandidates }
    }

    // same search from the right edge of the image
    val reverseXcount = xCoordinateCount.reversed()
    val reverseXcountGap = reverseXcount.dropLast(1).mapIndexed { index, _ -> (reverseXcount[index+1]-reverseXcount[index]) }
    var onsetLastVerticalContours = reverseXcountGap.indexOfFirst { it>10 }
    // reverseXcount[m] is the count at column imageWidth-1-m. A gap at index k therefore means
    // column imageWidth-2-k exceeds the column to its right by more than 10. For example, with a
    // width of 1000 and k=30, reverseIndex is 968 and the window is 964..972. With no jump, k is
    // -1 and reverseIndex is imageWidth-1.
    val reverseIndex = imageWidth-onsetLastVerticalContours-2
    val minPrevColumnLast = maxOf(0, reverseIndex - 4)
    val maxNextColumnLast = minOf(xCoordinateCountGap.size, reverseIndex + 4)

    // The right column is accepted only if its window starts beyond three quarters of the width.
    if(minPrevColumnLast>src.cols()*.75){
        val lastCandidates = allContours.filter { contour -> contour.toList().any {point -> point.x.toInt() in minPrevColumnLast..maxNextColumnLast} }
        if(lastCandidates.size>21){
            for (i in 0..lastCandidates.size-21){
                if(areContoursAligned(lastCandidates.subList(i,i+21), 2.2, 2.0)){
                    lastVerticalContours =lastCandidates.subList(i,i+21)
                    break
                }
            }
        }
        if(lastCandidates.size==21 && areContoursAligned(lastCandidates, 2.2, 2.0)){
            lastVerticalContours = lastCandidates }
    }


    if(lastVerticalContours.size==21 && firstVerticalContours.size==21){
        // This is the lower of the two bottom marks, since y grows downward. Candidates whose
        // points reach 15 px or more past it are excluded below.
        val minLastThirdVal = getCentroidY(firstVerticalContours[20]).coerceAtLeast(getCentroidY(lastVerticalContours[20]))
        // The x position is interpolated between the bottom marks of the two outer columns. For
        // example, with first x=50, last x=950 and thirdRaise=0.5, it gives 500, and the band
        // searched is 495..505.
        val firstSectionElementThirdColumn = getCentroidX(firstVerticalContours[20])+ (getCentroidX(lastVerticalContours[20])-getCentroidX(firstVerticalContours[20]))*thirdRaise
        val firstSectionAdditionalThird = allContours.filter { contour -> contour.toList().any {point -> point.x.toInt() in (firstSectionElementThirdColumn.toInt()-5)..(firstSectionElementThirdColumn.toInt()+5)} && contour.toList().all {it.y.toInt()< minLastThirdVal+15}  }
        if(firstSectionAdditionalThird.size>21){
            for (i in 0..firstSectionAdditionalThird.size-21){
                if(areContoursAligned(firstSectionAdditionalThird.subList(i,i+21), 2.2, 2.0)){
                    thirdVerticalContours =firstSectionAdditionalThird.subList(i,i+21)
                    break
                }
            }
        }

        if(firstSectionAdditionalThird.size==21 && areContoursAligned(firstSectionAdditionalThird, 2.2, 2.0)){
            thirdVerticalContours = firstSectionAdditionalThird
        }
    }

    // This runs only after the thirdRaise column was found. It places a column at secondRaise and
    // stores it in secondVerticalContours.
    if(lastVerticalContours.size==21 && firstVerticalContours.size==21 && thirdVerticalContours.size==21){
        val minLastThirdVal = getCentroidY(firstVerticalContours[20]).coerceAtLeast(getCentroidY(lastVerticalContours[20]))
        val firstSectionElementSecondColumn = getCentroidX(firstVerticalContours[20])+ (getCentroidX(lastVerticalContours[20])-getCentroidX(firstVerticalContours[20]))*secondRaise
        val firstSectionAdditionalSecond = allContours.filter { contour -> contour.toList().any {point -> point.x.toInt() in (firstSectionElementSecondColumn.toInt()-5)..(firstSectionElementSecondColumn.toInt()+5)} && contour.toList().all {it.y.toInt()< minLastThirdVal+15}  }
        if(firstSectionAdditionalSecond.size>21){
            for (i in 0..firstSectionAdditionalSecond.size-21){
                if(areContoursAligned(firstSectionAdditionalSecond.subList(i,i+21), 2.2, 2.0)){
                    secondVerticalContours =firstSectionAdditionalSecond.subList(i,i+21)
                    break
                }
            }
        }

        if(firstSectionAdditionalSecond.size==21 && areContoursAligned(firstSectionAdditionalSecond, 2.2, 2.0)){
            secondVerticalContours = firstSectionAdditionalSecond
        }
    }

    // allContours is not released, because it is handed back inside PrimePoints.
    gray.release()
    canny.release()
    return PrimePoints(firstVerticalContours, lastVerticalContours,fourthVerticalContours,thirdVerticalContours,secondVerticalContours,allContours)
}

/**
 * Builds an 8 by 10 grid. Row i is one position along each reference row, and column j is one of
 * the 10 rows taken from both columns.
 */
fun getAdv15P1SectionOnePoints(leftContours : List<MatOfPoint>,rightContours : List<MatOfPoint>, meanWidth :Double, startUnits :Double,raiseUnits:Double,regionUnits:Double, subject:String ="MATHS"): ArrayList<ArrayList<Point>> {

    // meanWidth cancels out, so this equals (s+i*r)/(R-s-i*r): the part of the region covered up
    // to step i divided by the part still remaining. For example, s=2, r=1, R=10 and i=1 give 3/7,
    // about 0.43. When s+i*r equals R, the division by zero yields Infinity.
    fun getColumnPoint(i:Int): Double {
        return (startUnits*meanWidth +i*meanWidth*raiseUnits)/ (regionUnits*meanWidth -((startUnits*meanWidth +i*meanWidth*raiseUnits)))
    }

    //convert to points
    val refPointsThirdVertical =refPointsArray(rightContours)
    val refPointsFirstVertical =refPointsArray(leftContours)
    // subList(1,11) takes indexes 1..10 and subList(16,26) takes indexes 16..25. Any other
    // subject, including the default, takes the last 10 points. Both columns use the same choice,
    // so row j pairs matching marks.
    val thirdVertical = when (subject) {
        "PHYSICS" -> refPointsThirdVertical.subList(1,11)
        "CHEMISTRY" -> refPointsThirdVertical.subList(16,26)
        else -> refPointsThirdVertical.takeLast(10)
    }
    val firstVertical = when (subject) {
        "PHYSICS" -> refPointsFirstVertical.subList(1,11)
        "CHEMISTRY" -> refPointsFirstVertical.subList(16,26)
        else -> refPointsFirstVertical.takeLast(10)
    }

    // The rows are pre-filled with placeholder points so that the loop below can assign by index.
    val p1SectionOne = arrayListOf<ArrayList<Point>>(arrayListOf(),arrayListOf(),arrayListOf(),arrayListOf(),arrayListOf(),arrayListOf(),arrayListOf(),arrayListOf())
    p1SectionOne.forEach { row ->
        repeat(10){ row.add(Point(.0,.0)) }
    }

    for(i in 0..7){
        for(j in 0..9){
            // findPointBetweenIndexes receives the left point, the right point and the step ratio
            // from getColumnPoint.
            p1SectionOne[i][j] = findPointBetweenIndexes(firstVertical[j],thirdVertical[j], getColumnPoint(i))
        }
    }
    return p1SectionOne

}

/**
 * This mirrors section one with the axes swapped. Outer index i picks one of the 10 rows and inner
 * index j one of 4 steps, giving a 10 by 4 grid.
 */
fun getAdv15P1SectionTwoPoints(leftContours : List<MatOfPoint>,rightContours : List<MatOfPoint>, meanWidth :Double, startUnits :Double,raiseUnits:Double,regionUnits:Double,subject:String ="MATHS"): ArrayList<ArrayList<Point>> {

    fun getColumnPoint(i:Int): Double {
        return (startUnits*meanWidth +i*meanWidth*raiseUnits)/ (regionUnits*meanWidth -((startUnits*meanWidth +i*meanWidth*raiseUnits)))
    }

    //convert to points
    val refPointsThirdVertical =refPointsArray(rightContours)
    val refPointsFirstVertical =refPointsArray(leftContours)
    val thirdVertical = when (subject) {
    "PHYSICS" -> refPointsThirdVertical.subList(1,11)
    "CHEMISTRY" -> refPointsThirdVertical.subList(16,26)
    else -> refPointsThirdVertical.takeLast(10)
    }
    val firstVertical = when (subject) {
        "PHYSICS" -> refPointsFirstVertical.subList(1,11)
        "CHEMISTRY" -> refPointsFirstVertical.subList(16,26)
        else -> refPointsFirstVertical.takeLast(10)
    }

    val p1SectionTwo = arrayListOf<ArrayList<Point>>(arrayListOf(),arrayListOf(),arrayListOf(),arrayListOf(),arrayListOf(),arrayListOf(),arrayListOf(),arrayListOf(),arrayListOf(),arrayListOf())
    p1SectionTwo.forEach { row ->
        repeat(4){ row.add(Point(.0,.0)) }
    }

    for(i in 0..9){
        for(j in 0..3){
            p1SectionTwo[i][j] = findPointBetweenIndexes(firstVertical[i],thirdVertical[i], getColumnPoint(j))
        }
    }
    return p1SectionTwo
}
/**
 * Builds two parts of 4 rows by 5 steps. Each part takes 4 consecutive rows from both columns:
 * 1..4 and 6..9 for PHYSICS, 16..19 and 21..24 for CHEMISTRY, and 31..34 and 36..39 otherwise. The
 * otherwise case needs at least 40 points per column.
 */
fun getAdv15P1SectionThreePoints(leftContours : List<MatOfPoint>,rightContours : List<MatOfPoint>, meanWidth :Double, startUnits :Double,raiseUnits:Double,regionUnits:Double,subject:String ="MATHS"): ArrayList<ArrayList<ArrayList<Point>>> {

    fun getColumnPoint(i:Int): Double {
        return (startUnits*meanWidth +i*meanWidth*raiseUnits)/ (regionUnits*meanWidth -((startUnits*meanWidth +i*meanWidth*raiseUnits)))
    }

    //convert to points
    val refPointsThirdVertical =refPointsArray(rightContours)
    val refPointsFirstVertical =refPointsArray(leftContours)
    val thirdPartOne = when (subject) {
        "PHYSICS" -> refPointsThirdVertical.subList(1,5)
        "CHEMISTRY" -> refPointsThirdVertical.subList(16,20)
        else -> refPointsThirdVertical.subList(31,35)
    }
    val firstPartOne = when (subject) {
       "PHYSICS" -> refPointsFirstVertical.subList(1,5)
       "CHEMISTRY" -> refPointsFirstVertical.subList(16,20)
       else -> refPointsFirstVertical.subList(31,35)
    }
    val thirdPartTwo = when (subject) {
       "PHYSICS" -> refPointsThirdVertical.subList(6,10)
       "CHEMISTRY" -> refPointsThirdVertical.subList(21,25)
       else -> refPointsThirdVertical.subList(36,40)
    }
    val firstPartTwo = when (subject) {
       "PHYSICS" -> refPointsFirstVertical.subList(6,10)
       "CHEMISTRY" -> refPointsFirstVertical.subList(21,25)
       else -> refPointsFirstVertical.subList(36,40)
    }

    // The nested lists are built and pre-filled as [part][row][step] before being assigned by
    // index.
    val p1SectionThree = arrayListOf<ArrayList<ArrayList<Point>>>(arrayListOf(),arrayListOf())
    p1SectionThree.forEach { partElement ->
        repeat(4){ partElement.add(arrayListOf()) }
    }

    p1SectionThree.forEach { partElement ->
        partElement.forEach { valueElement ->
            repeat(5){ valueElement.add(Point(.0,.0)) }
        }
    }

    for(i in 0..1){
        for(j in 0..3){
            for(k in 0..4){
                 // Part 0 interpolates between the first-part rows and part 1 between the
                 // second-part rows, with the same step ratios.
                 p1SectionThree[i][j][k] = if(i==0)findPointBetweenIndexes(firstPartOne[j],thirdPartOne[j], getColumnPoint(k)) else findPointBetweenIndexes(firstPartTwo[j],thirdPartTwo[j], getColumnPoint(k))
            }
        }
    }
    return p1SectionThree
}


/**
 * Checks run in a fixed order: roll, then section I, II and III. The first box containing the
 * touch decides the result, and a miss everywhere returns a pair of empty strings. It reads index
 * 0 of the third column and indexes up to 14 of the first and second columns, so those lists must
 * be filled.
 */
fun getAdv2015P1TouchedRegion(touchX : Double, touchY : Double, points: PrimePoints, meanWidth:Double, meanDistance:Double) : Pair<String,String>{
    val firstVerticalContours = points.firstVerticalContours
    val thirdVerticalContours = points.thirdVerticalContours
    val secondVerticalContour = points.secondVerticalContours

    // calculate roll
    fun calculateRoll(): Boolean {
        val firstContour = getCentroid(thirdVerticalContours[0])
        // The box is centred on the top mark of the third column. Its half-extents scale with
        // meanWidth horizontally and meanDistance vertically.
        val maxX = (53 * meanWidth / 140)
        val maxY = (meanDistance * 6)
        return isPointInside(touchX, touchY, firstContour, maxX, maxY)
    }

    // verify subject first section
    fun calculateIFirstSection(): String {
        // Within a section, the box at index 14 is tried before the ones at 0 and 7, so where
        // boxes overlap, MATHS wins.
        val firstContour = getCentroid(firstVerticalContours[14])
        val maxX = (39.5 * meanWidth / 140.5)
        val maxY = (meanDistance * 7)
        if(isPointInside(touchX, touchY, firstContour, maxX, maxY)) return "MATHS"
        val secondContour = getCentroid(firstVerticalContours[0])
        if(isPointInside(touchX, touchY, secondContour, maxX, meanDistance*6)) return "PHYSICS"
        val thirdContour = getCentroid(firstVerticalContours[7])
        if(isPointInside(touchX, touchY, thirdContour, maxX, meanDistance*6)) return "CHEMISTRY"
        return ""
    }

    // verify subject second section
    fun calculateIISection(): String{
        // Sections II and III share the same anchor marks on the second column and differ only in
        // horizontal reach. Section II is tested first, so any touch inside its narrower box is
        // reported as II.
        val firstContour = getCentroid(secondVerticalContour[14])
        val maxX = (24* meanWidth/140)
        val maxY = (meanDistance * 7)
        if(isPointInside(touchX, touchY, firstContour, maxX, maxY)) return "MATHS"
        val secondContour = getCentroid(secondVerticalContour[7])
        if(isPointInside(touchX, touchY, secondContour, maxX, meanDistance*6)) return "CHEMISTRY"
        val thirdContour = getCentroid(secondVerticalContour[0])
        if(isPointInside(touchX, touchY, thirdContour, maxX, meanDistance*6)) return "PHYSICS"
        return ""
    }

    // verify subject third section
    fun calculateIIISection(): String{
        val firstContour = getCentroid(secondVerticalContour[14])
        val maxX = (53* meanWidth/140)
        val maxY = (meanDistance * 6)
        if(isPointInside(touchX, touchY, firstContour, maxX, maxY)) return "MATHS"
        val secondContour = getCentroid(secondVerticalContour[7])
        if(isPointInside(touchX, touchY, secondContour, maxX, meanDistance*6)) return "CHEMISTRY"
        val thirdContour = getCentroid(secondVerticalContour[0])
        if(isPointInside(touchX, touchY, thirdContour, maxX, meanDistance*6)) return "PHYSICS"
        return ""
    }


    // The second element names the section. It is left empty for the roll area.
    if (calculateRoll()) return Pair("ROLL", "")

    val IFirstSubject = calculateIFirstSection()
    if (IFirstSubject.isNotEmpty()) return Pair(IFirstSubject,"I")

    val IISecondSubject = calculateIISection()
    if (IISecondSubject.isNotEmpty()) return Pair(IISecondSubject,"II")

    val IIIThirdSubject = calculateIIISection()
    if (IIIThirdSubject.isNotEmpty()) return Pair(IIIThirdSubject,"III")

    return Pair("","")
}
