/*
 * Reads an answer sheet for omrType "2k24_paper_1" from a camera frame and lets the user correct
 * the result by touch. analysisHelper finds five columns of marker contours. Only when every
 * column holds 33 contours does it freeze the camera, store the detection in mainData, and fill
 * omrOptions and the bubble point lists: row 0 gets the seven-digit roll number, then each subject
 * gets 17 rows across four question sections. markSelectedOption rebuilds the same bubble grids
 * from the mainData it is given, maps a screen touch onto the bitmap, and changes the answer of
 * the bubble under the touch. Both methods share the row layout, the column pairs and the layout
 * constants, so a change in one must be mirrored in the other.
 */
package com.elretor.admin.omr

import android.graphics.Bitmap
import android.util.MutableBoolean
import androidx.compose.runtime.MutableState
import com.elretor.admin.PrimePoints
import com.elretor.admin.distance
import com.elretor.admin.filterContoursWithinRect
import com.elretor.admin.getCentroid
import com.elretor.admin.isPointInsideContour
import com.elretor.admin.meanDistanceOfConsecutiveContours
import com.elretor.admin.meanWidth
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc

/**
 * Sheet reader for this paper layout; the base class receives the omrType string and supplies the
 * helpers called here, such as detectAdv24Points and the getAdv24P1Section*Points grid builders.
 */
class CameraActivityJeeAdv24P1:OmrReaderActivity(omrType = "2k24_paper_1") {

    /**
     * Returns true only for a frame in which all five columns were found complete; the read-only
     * lists are cast to mutable ones so the results can be written back into the caller's lists.
     */
    override val analysisHelper: (Mat, Mat, List<ArrayList<String>>, List<ArrayList<Point>>, List<Point>, MutableState<Bitmap>, MutableBoolean, List<PrimePoints>, MutableState<Int>) -> Boolean =
        analysisHelper@{ src, transformed, omrOptions, omrBubblePoints, rollBubblePoints, bitmap, isFreezeCamera, mainData, flag ->
            val omrOptions = omrOptions as MutableList<ArrayList<String>>; val rollBubblePoints = rollBubblePoints as MutableList<Point>; val mainData = mainData as MutableList<PrimePoints>
            // Finds the marker contours on the transformed image; the three fractions are handed
            // to detectAdv24Points as they stand, and the result carries the five columns plus
            // every contour found.
            val adv24Points = detectAdv24Points(transformed, 0.3592233009708738, 0.5728155339805825, 0.7766990291262136)

            val firstVerticalContours = adv24Points.firstVerticalContours
            val secondVerticalContours = adv24Points.secondVerticalContours
            val thirdVerticalContours = adv24Points.thirdVerticalContours
            val fourthVerticalContours = adv24Points.fourthVerticalContours
            val lastVerticalContours = adv24Points.lastVerticalContours
            val allContours = adv24Points.allContours


            // Each of the five columns must hold exactly 33 contours, because later steps index
            // fixed contours (0, 3, 8 and 30) and use sublists 0 to 6; any other count skips
            // straight to false and leaves every output list untouched.
            if (firstVerticalContours.size == 33 && secondVerticalContours.size == 33 && thirdVerticalContours.size == 33 && fourthVerticalContours.size == 33 && lastVerticalContours.size == 33) {
                // Freezing the camera is signalled to the caller through this flag; the flag is
                // only set here, never cleared, so resuming is up to the caller.
                isFreezeCamera.value = true


                // The area filter runs once on all contours; each region below then narrows this
                // shared candidate list with its own rectangle.
                val filteredContours = filterContoursWithArea(allContours, 40, null)

                // averageWidth is the horizontal scale: every region width below is a fraction of
                // it, so the bubble grids follow the sheet's size in the frame.
                val averageWidth = meanWidth(firstVerticalContours, lastVerticalContours)

                // meanDistance, taken from consecutive contours of the first column, is the
                // vertical scale for the region heights, and markSelectedOption also uses it for
                // the touch radius.
                val meanDistance = meanDistanceOfConsecutiveContours(firstVerticalContours)

                // mainData is replaced rather than appended to, so index 0 always holds the latest
                // accepted detection, which markSelectedOption reads.
                mainData.clear()
                mainData.add(adv24Points)

                // The roll grid is built from the first six contours of the first two columns and
                // is indexed [digit][value]: 7 digits by 10 values, as the loops below read it.
                val rollPoints = getSevenDigitRollNumberPoints(
                    firstVerticalContours.subList(
                        0,
                        6
                    ), secondVerticalContours.subList(0, 6), averageWidth, meanDistance,
                    startUnits = 0.05357142857142857, raiseUnits = 0.027857142857142858,
                    regionUnits = 0.35673758865248223
                )

                val firstRollPoint = getCentroid(firstVerticalContours[0])
                // The roll region starts at the centroid of the first contour of the first column;
                // for example, averageWidth 1400 and meanDistance 50 give a 400-wide and 300-high
                // window, and that 6*meanDistance height is reused for section two.
                val rollRegionWidth = (40*averageWidth)/140.0
                val heightThreshold = 6*meanDistance
                val rollNumberContours = filterContoursWithinRect(firstRollPoint,rollRegionWidth,heightThreshold,filteredContours)
                // Seven empty lists, one per roll digit, collect every value whose point lands
                // inside a candidate contour.
                val answersToFill = ArrayList<ArrayList<String>>(7).apply { repeat(7) { add(arrayListOf()) } }
                for (rollPointsDown in 0..6){
                    for (rollPointsAcross in 0..9){
                        Imgproc.circle(src, rollPoints[rollPointsDown][rollPointsAcross], 1, Scalar(255.0,0.0,0.0), 1) // Mark the roll number bubble on the image
                        rollNumberContours.forEach{pointsContour ->
                            if (isPointInsideContour(rollPoints[rollPointsDown][rollPointsAcross], pointsContour)) {
                                // rollBubblePoints is written by index, so it must already hold at
                                // least seven points.
                                rollBubblePoints[rollPointsDown] = rollPoints[rollPointsDown][rollPointsAcross]
                                answersToFill[rollPointsDown].add("$rollPointsAcross")
                            }
                        }
                    }
                    // A digit counts only when exactly one bubble is filled in its column
                    if (answersToFill[rollPointsDown].size!=1){
                        answersToFill[rollPointsDown].clear()
                        answersToFill[rollPointsDown].add("X") // Mark the digit as unreadable with an "X"
                        rollBubblePoints[rollPointsDown] = Point(0.0,0.0) // Set the point to origin when there is no valid bubble
                    }
                }
                // The seven one-entry lists flatten into seven strings, for example
                // ["4","0","X","1","9","2","7"] when the third digit was blank or double-marked.
                val finalRollNumberResult = answersToFill.flatten() as ArrayList<String>

                // Row 0 of omrOptions is reserved for the roll number; question rows start at 1.
                omrOptions[0] = finalRollNumberResult

                // The subject order fixes which column pair brackets each subject: MATHS uses the
                // second and third columns, PHYSICS the third and fourth, CHEMISTRY the fourth and
                // last.
                val subjects = listOf("MATHS","PHYSICS","CHEMISTRY")
                for (k in 0..2){
                    // Section one has four questions of four options each; the grid is read as
                    // [question][option].
                    val sectionOneBubblePoints = if (subjects[k]=="MATHS") getAdv24P1SectionOnePoints(
                        secondVerticalContours,
                        thirdVerticalContours,
                        averageWidth,
                        startUnits = 0.0711743772241993,
                        raiseUnits = 0.03571428571428571,
                        regionUnits = 0.28113879003558717,
                        subject = "MATHS"
                    )
                    else if (subjects[k] == "PHYSICS") getAdv24P1SectionOnePoints(
                        thirdVerticalContours,
                        fourthVerticalContours,
                        averageWidth,
                        startUnits = 0.0711743772241993,
                        raiseUnits = 0.03571428571428571,
                        regionUnits = 0.28113879003558717,
                        subject = "PHYSICS"
                    ) else getAdv24P1SectionOnePoints(
                        fourthVerticalContours,
                        lastVerticalContours,
                        averageWidth,
                        startUnits = 0.0711743772241993,
                        raiseUnits = 0.03571428571428571,
                        regionUnits = 0.28113879003558717,
                        subject = "CHEMISTRY"
                    )

                    // The section one window is anchored at the centroid of contour 0 of the
                    // subject's left column, is 39.5/140.5 of averageWidth wide and 2*meanDistance
                    // high.
                    val rightCentroidsForFirstSection = if (subjects[k] == "MATHS") filterContoursWithinRect(
                        getCentroid(secondVerticalContours[0]),
                        (39.5*averageWidth)/140.5,meanDistance*2,filteredContours
                    ) else if (subjects[k] == "PHYSICS") filterContoursWithinRect(getCentroid(thirdVerticalContours[0]), (39.5*averageWidth)/140.5,meanDistance*2,filteredContours) else filterContoursWithinRect(getCentroid(fourthVerticalContours[0]), (39.5*averageWidth)/140.5,meanDistance*2,filteredContours)

                    // Each subject spans 17 rows: section one takes 4, section two 3, section
                    // three 6 and section four 4. MATHS therefore starts at 1, PHYSICS at 18 and
                    // CHEMISTRY at 35, so PHYSICS question 3 of section one lands in row 18+2=20.
                    val index = if(subjects[k] == "MATHS") 1 else if (subjects[k]=="PHYSICS") 18 else 35
                    for (pointsAcross in 0..3){
                        for (pointsDown in 0..3){
                            // Every match is added, so several marked options void the slot
                            // below.
                            rightCentroidsForFirstSection.forEach {contour->
                                if (isPointInsideContour(sectionOneBubblePoints[pointsAcross][pointsDown],contour)){
                                     // A point lying inside two overlapping contours is added
                                     // twice, and that alone pushes the row over one entry and
                                     // voids it below.
                                     omrOptions[pointsAcross+index].add("$pointsDown")
                                     omrBubblePoints[pointsAcross+index][0] = sectionOneBubblePoints[pointsAcross][pointsDown]
                                 }
                            }
                        }
                        // A row with no entry or with exactly one entry is left as it is; only two
                        // or more entries are wiped.
                        if (omrOptions[pointsAcross+index].size>1){
                            omrOptions[pointsAcross+index].clear() // Clear answers if more than one answer was detected for the same row
                            omrBubblePoints[pointsAcross+index][0] = Point(0.0,0.0)
                        }
                    }
                }
                for (k in 0..2){
                    // Section two has three questions of four options, again read as
                    // [question][option].
                    val sectionTwoBubblePoints = if (subjects[k] == "MATHS") getAdv24P1SectionTwoPoints(
                        secondVerticalContours,
                        thirdVerticalContours,
                        averageWidth,
                        startUnits = 0.0711743772241993,
                        raiseUnits = 0.03571428571428571,
                        regionUnits = 0.28113879003558717,
                        subject = "MATHS"
                    )
                    else if (subjects[k]=="PHYSICS") getAdv24P1SectionTwoPoints(
                        thirdVerticalContours,
                        fourthVerticalContours,
                        averageWidth,
                        startUnits = 0.0711743772241993,
                        raiseUnits = 0.03571428571428571,
                        regionUnits = 0.28113879003558717,
                        subject = "PHYSICS"
                    ) else getAdv24P1SectionTwoPoints(
                        fourthVerticalContours,
                        lastVerticalContours,
                        averageWidth,
                        startUnits = 0.0711743772241993,
                        raiseUnits = 0.03571428571428571,
                        regionUnits = 0.28113879003558717,
                        subject = "CHEMISTRY"
                    )

                    // The section two window is anchored at contour 3 of the left column, is
                    // 39.5/141 of averageWidth wide, and shares the roll region's 6*meanDistance
                    // height.
                    val rightCentroidsForSectionTwo = if (subjects[k] == "MATHS") filterContoursWithinRect(
                        getCentroid(secondVerticalContours[3]),
                        (averageWidth*39.5)/141.0,heightThreshold,filteredContours
                    ) else if (subjects[k] == "PHYSICS") filterContoursWithinRect(getCentroid(thirdVerticalContours[3]),(averageWidth*39.5)/141.0,heightThreshold,filteredContours) else filterContoursWithinRect(getCentroid(fourthVerticalContours[3]),(averageWidth*39.5)/141.0,heightThreshold,filteredContours)
                    // Section two rows follow section one: 5 to 7 for MATHS, 22 to 24 for PHYSICS,
                    // 39 to 41 for CHEMISTRY.
                    val index = if(subjects[k] == "MATHS") 5 else if (subjects[k]=="PHYSICS") 22 else 39
                    for (pointsAcross in 0..2){
                        for (pointsDown in 0..3){
                            // Section two has no single-answer check, so every marked option is
                            // kept. Points are stored in the slot of the option, not slot 0, so
                            // each of these rows in omrBubblePoints needs four entries.
                            rightCentroidsForSectionTwo.forEach {contour->
                                if (isPointInsideContour(sectionTwoBubblePoints[pointsAcross][pointsDown],contour)){
                                    omrOptions[pointsAcross+index].add("$pointsDown")
                                    omrBubblePoints[pointsAcross+index][pointsDown] = sectionTwoBubblePoints[pointsAcross][pointsDown]
                                }
                            }
                        }
                    }
                }

                for (k in 0..2){
                    // Section three is a three-level grid [question][digit position][value 0 to
                    // 9], with six questions of four positions each.
                    val sectionThreeBubblePoints = if (subjects[k]=="MATHS")
                        getAdv24P1SectionThreePoints(
                            secondVerticalContours,
                            thirdVerticalContours,
                            averageWidth,
                            startUnits = 0.07857142857142857,
                            startUnitsOffset = 0.02142857142857143,
                            raiseUnits = 0.055714285714285716,
                            regionUnits = 0.35673758865248223,
                            subject = "MATHS"
                        )
                    else if (subjects[k]=="PHYSICS")
                        getAdv24P1SectionThreePoints(
                            thirdVerticalContours,
                            fourthVerticalContours,
                            averageWidth,
                            startUnits = 0.07857142857142857,
                            startUnitsOffset = 0.02142857142857143,
                            raiseUnits = 0.055714285714285716,
                            regionUnits = 0.35673758865248223,
                            subject = "PHYSICS"
                        )
                    else
                        getAdv24P1SectionThreePoints(
                            fourthVerticalContours,
                            lastVerticalContours,
                            averageWidth,
                            startUnits = 0.07857142857142857,
                            startUnitsOffset = 0.02142857142857143,
                            raiseUnits = 0.055714285714285716,
                            regionUnits = 0.35673758865248223,
                            subject = "CHEMISTRY"
                        )

                    // The section three window is anchored at contour 8 of the left column, is
                    // 30/141 of averageWidth wide and 21*meanDistance high, tall enough for all
                    // six questions at once.
                    val centerBubbles = if (subjects[k]=="MATHS") filterContoursWithinRect(getCentroid(secondVerticalContours[8]),(30*averageWidth)/141.0,21*meanDistance,filteredContours) else if (subjects[k]=="PHYSICS") filterContoursWithinRect(getCentroid(thirdVerticalContours[8]),(30*averageWidth)/141.0,21*meanDistance,filteredContours) else filterContoursWithinRect(getCentroid(fourthVerticalContours[8]),(30*averageWidth)/141.0,21*meanDistance,filteredContours)
                    // Section three rows: 8 to 13 for MATHS, 25 to 30 for PHYSICS, 42 to 47 for
                    // CHEMISTRY.
                    val index = if(subjects[k] == "MATHS") 8 else if (subjects[k]=="PHYSICS") 25 else 42

                    for (pointsAcross in 0..5){
                        for (pointsDown  in 0..3){
                            for (options in 0..9){
                                centerBubbles.forEach {contour->
                                    if (isPointInsideContour(sectionThreeBubblePoints[pointsAcross][pointsDown][options],contour)){
                                        // The first mark found in a row pads it to four "0"
                                        // entries; for example, a first hit at position 2 with
                                        // value 7 gives ["0","0","7","0"]. Positions with no mark
                                        // stay "0", and a later hit in the same position
                                        // overwrites the earlier one.
                                        if (omrOptions[pointsAcross+index].size==0) repeat(4){omrOptions[pointsAcross+index].add("0")}
                                        omrOptions[pointsAcross+index][pointsDown] = "$options"
                                        omrBubblePoints[pointsAcross+index][pointsDown] = sectionThreeBubblePoints[pointsAcross][pointsDown][options]
                                    }
                                }
                            }
                        }
                    }
                }
                for (k in 0..2){
                    // Section four uses the same four-by-four grid constants as section one, read
                    // as [question][option].
                    val sectionFourBubblePoints = when(subjects[k]){
                        "MATHS" -> getAdv24P1SectionFourPoints(secondVerticalContours,thirdVerticalContours,averageWidth,0.0711743772241993,0.03571428571428571,0.28113879003558717,"MATHS")
                        "PHYSICS" -> getAdv24P1SectionFourPoints(thirdVerticalContours,fourthVerticalContours,averageWidth,0.0711743772241993,0.03571428571428571,0.28113879003558717,"PHYSICS")
                        "CHEMISTRY" -> getAdv24P1SectionFourPoints(fourthVerticalContours,lastVerticalContours,averageWidth,0.0711743772241993,0.03571428571428571,0.28113879003558717,"CHEMISTRY")
                        else -> getAdv24P1SectionFourPoints(fourthVerticalContours,lastVerticalContours,averageWidth,0.0711743772241993,0.03571428571428571,0.28113879003558717,"CHEMISTRY")
                    }
                    // The section four window is anchored at contour 30 of the left column, is
                    // 25.3/141 of averageWidth wide and 3*meanDistance high.
                    val centerBubblesForSectionFour = when(subjects[k]){
                        "MATHS" -> filterContoursWithinRect(getCentroid(secondVerticalContours[30]),(25.3*averageWidth)/141.0,meanDistance*3,filteredContours)
                        "PHYSICS" -> filterContoursWithinRect(getCentroid(thirdVerticalContours[30]),(25.3*averageWidth)/141.0,meanDistance*3,filteredContours)
                        "CHEMISTRY" -> filterContoursWithinRect(getCentroid(fourthVerticalContours[30]),(25.3*averageWidth)/141.0,meanDistance*3,filteredContours)
                        else -> filterContoursWithinRect(getCentroid(fourthVerticalContours[30]),(25.3*averageWidth)/141.0,meanDistance*3,filteredContours)
                    }
                    // Section four rows are the last four of each subject: 14 to 17, 31 to 34 and
                    // 48 to 51, so the full list has rows 0 to 51.
                    val index  = when(subjects[k]){
                        "MATHS" -> 14
                        "PHYSICS" -> 31
                        "CHEMISTRY" -> 48
                        else -> 14
                    }
                    // Here pointsDown is the question and pointsAcross the option, the reverse of
                    // the naming used in section one.
                    for (pointsDown in 0..3){
                        for (pointsAcross in 0..3){
                            val matchedCentroid = arrayListOf<MatOfPoint>()
                            centerBubblesForSectionFour.forEach {contour->
                                if (isPointInsideContour(sectionFourBubblePoints[pointsDown][pointsAcross],contour)){
                                    matchedCentroid.add(contour)
                                }
                            }
                            // An option counts only when its point sits inside exactly one
                            // candidate contour. Unlike section one, several options of one
                            // question are all kept rather than voiding the row.
                            if (matchedCentroid.size==1){
                                omrOptions[pointsDown+index].add("$pointsAcross")
                                omrBubblePoints[pointsDown+index][pointsAcross] = sectionFourBubblePoints[pointsDown][pointsAcross]
                            }
                        }
                    }
                }

                // Success ends the lambda early; all output lists have now been written for this
                // frame.
                return@analysisHelper true
            }
            // Reached for any frame that fails the 33-contour check; nothing is frozen or written.
            false
        }

    /**
     * Corrects one answer after a scan: the touched bubble is found among the same grids
     * analysisHelper used, then set, toggled or cleared according to its section's rules.
     */
    override fun markSelectedOption(
        bitmap: MutableState<Bitmap>,
        xTouch: Float,
        yTouch: Float,
        screenWidth: Float,
        mainData: List<PrimePoints>,
        answers: MutableList<ArrayList<String>>,
        omrBubbles: MutableList<ArrayList<Point>>,
        rollNumberBubbles: MutableList<Point>,
        onAnswerSelected: (MutableList<ArrayList<String>>) -> Unit
    ) {
        // Without a stored detection there are no grids to hit-test, so the touch is ignored and
        // onAnswerSelected is not called.
        if (mainData.size < 1) return
        val firstVerticalContours = mainData[0].firstVerticalContours
        val lastVerticalContours = mainData[0].lastVerticalContours
        val thirdVerticalContours = mainData[0].thirdVerticalContours
        val secondVerticalContours = mainData[0].secondVerticalContours
        val fourthVerticalContours = mainData[0].fourthVerticalContours

        // The same 33-per-column check as analysisHelper guards the fixed contour indices used by
        // the grid builders.
        if (firstVerticalContours.size == 33 && secondVerticalContours.size == 33 && thirdVerticalContours.size == 33 && fourthVerticalContours.size == 33 && lastVerticalContours.size == 33) {
            val averageWidth = meanWidth(firstVerticalContours, lastVerticalContours)
            val meanDistance = meanDistanceOfConsecutiveContours(firstVerticalContours)

            // Map the touch position from screen to bitmap coordinates
            val touchX = bitmap.value.width * (xTouch / screenWidth.toDouble())
            // Both axes use the bitmap-width to screen-width ratio, so the image keeps one scale
            // factor: a 1080-wide bitmap on a 540-wide screen maps a touch at (100, 200) to (200,
            // 400).
            val touchY = bitmap.value.width * (yTouch / screenWidth.toDouble())

            // The touched region decides which grid is rebuilt. subject is "ROLL" for the roll
            // area and otherwise names the subject, with section naming the question block.
            val (subject, section) = getAdv2024P1TouchedRegion(
                touchX,
                touchY,
                mainData[0],
                averageWidth,
                meanDistance
            )

            // index is set per branch to the subject's first row for that section, using the same
            // values as analysisHelper.
            var index = 0
            when {

                subject == "ROLL" -> {
                    val rollPoints = getSevenDigitRollNumberPoints(
                        firstVerticalContours.subList(
                            0,
                            6
                        ), secondVerticalContours.subList(0, 6), averageWidth, meanDistance,
                        startUnits = 0.05357142857142857, raiseUnits = 0.027857142857142858,
                        regionUnits = 0.35673758865248223
                    )

                    // Every bubble within 0.3*meanDistance of the touch is handled; with
                    // meanDistance 50 that is a 15-pixel radius.
                    for (n in 0..6) {
                        for (m in 0..9) {
                            // The answers[0].size check skips roll edits until a scan has filled
                            // row 0, because answers[0][n] is read by position.
                            if (distance(
                                    rollPoints[n][m],
                                    Point(touchX, touchY)
                                ) < 0.3 * meanDistance && answers[0].size > 0
                            ) {
                                // Touching the digit's current value clears it to "X" with an
                                // origin point, matching how analysisHelper marks an unreadable
                                // digit; any other value replaces it.
                                if (answers[0].size > 0 && answers[0][n] == "$m") {
                                    answers[0][n] = "X"
                                    rollNumberBubbles[n] = Point(0.0, 0.0)
                                } else {
                                    answers[0][n] = "$m"
                                    rollNumberBubbles[n] = rollPoints[n][m]
                                }
                            }
                        }
                    }
                }

                // Section one is single-choice on touch as well: the row holds at most one option,
                // and its point is kept in slot 0.
                section == "I" -> {
                    val sectionOneBubblePoints = if (subject == "MATHS") {
                        getAdv24P1SectionOnePoints(
                            secondVerticalContours,
                            thirdVerticalContours, averageWidth,
                            startUnits = 0.0711743772241993,
                            raiseUnits = 0.03571428571428571,
                            regionUnits = 0.28113879003558717,
                            subject = "MATHS"
                        )
                    } else if (subject == "PHYSICS") {
                        getAdv24P1SectionOnePoints(
                            thirdVerticalContours,
                            fourthVerticalContours, averageWidth,
                            startUnits = 0.0711743772241993,
                            raiseUnits = 0.03571428571428571,
                            regionUnits = 0.28113879003558717,
                            subject = "PHYSICS"
                        )
                    } else {
                        getAdv24P1SectionOnePoints(
                            fourthVerticalContours,
                            lastVerticalContours, averageWidth,
                            startUnits = 0.0711743772241993,
                            raiseUnits = 0.03571428571428571,
                            regionUnits = 0.28113879003558717,
                            subject = "CHEMISTRY"
                        )
                    }
                    index = if (subject == "MATHS") 1 else if (subject == "PHYSICS") 18 else 35

                    for (n in 0..3) {
                        for (m in 0..3) {
                            if (distance(
                                    sectionOneBubblePoints[n][m],
                                    Point(touchX, touchY)
                                ) < 0.3 * meanDistance
                            ) {
                                // Touching the selected option blanks it to "" rather than
                                // removing it, so the row keeps one entry; any other option
                                // replaces the row's contents.
                                if (answers[n + index].size > 0 && answers[n + index][0] == "$m") {
                                    answers[n + index][0] = ""
                                    omrBubbles[n + index][0] = Point(0.0, 0.0)
                                } else {
                                    answers[n + index].clear()
                                    answers[n + index].add("$m")
                                    omrBubbles[n + index][0] =
                                        sectionOneBubblePoints[n][m]
                                }
                            }
                        }
                    }
                }

                // Section two is multiple-choice: each touch toggles one option in or out of the
                // row.
                section == "II" -> {
                    val sectionTwoBubblePoints = if (subject == "MATHS") {
                        getAdv24P1SectionTwoPoints(
                            secondVerticalContours,
                            thirdVerticalContours, averageWidth,
                            startUnits = 0.0711743772241993,
                            raiseUnits = 0.03571428571428571,
                            regionUnits = 0.28113879003558717,
                            subject = "MATHS"
                        )
                    } else if (subject == "PHYSICS") {
                        getAdv24P1SectionTwoPoints(
                            thirdVerticalContours,
                            fourthVerticalContours, averageWidth,
                            startUnits = 0.0711743772241993,
                            raiseUnits = 0.03571428571428571,
                            regionUnits = 0.28113879003558717,
                            subject = "PHYSICS"
                        )
                    } else {
                        getAdv24P1SectionTwoPoints(
                            fourthVerticalContours,
                            lastVerticalContours, averageWidth,
                            startUnits = 0.0711743772241993,
                            raiseUnits = 0.03571428571428571,
                            regionUnits = 0.28113879003558717,
                            subject = "CHEMISTRY"
                        )
                    }
                    index = if (subject == "MATHS") 5 else if (subject == "PHYSICS") 22 else 39
                    for (n in 0..2) {
                        for (m in 0..3) {
                            if (distance(
                                    sectionTwoBubblePoints[n][m],
                                    Point(touchX, touchY)
                                ) < 0.3 * meanDistance
                            ) {
                                // indexOf finds the option wherever it sits in the row, so entries
                                // can be added and removed in any order; its point slot is the
                                // option number, as in analysisHelper.
                                val indexToRemove =
                                    answers[n + index].indexOf(element = "$m")
                                if (indexToRemove != -1) {
                                    answers[n + index].removeAt(indexToRemove)
                                    omrBubbles[n + index][m] = Point(0.0, 0.0)
                                } else {
                                    answers[n + index].add("$m")
                                    omrBubbles[n + index][m] =
                                        sectionTwoBubblePoints[n][m]
                                }
                            }
                        }
                    }
                }

                // Section three sets one digit position per touch; index is assigned inside the
                // when, alongside the grid for the subject.
                section == "III" -> {
                    val sectionThreeBubblePoints = when (subject) {
                        "MATHS" -> {
                            index = 8
                            getAdv24P1SectionThreePoints(
                                secondVerticalContours,
                                thirdVerticalContours,
                                averageWidth,
                                startUnits = 0.07857142857142857,
                                startUnitsOffset = 0.02142857142857143,
                                raiseUnits = 0.055714285714285716,
                                regionUnits = 0.35673758865248223,
                                subject = "MATHS"
                            )
                        }

                        "PHYSICS" -> {
                            index = 25
                            getAdv24P1SectionThreePoints(
                                thirdVerticalContours,
                                fourthVerticalContours,
                                averageWidth,
                                startUnits = 0.07857142857142857,
                                startUnitsOffset = 0.02142857142857143,
                                raiseUnits = 0.055714285714285716,
                                regionUnits = 0.35673758865248223,
                                subject = "PHYSICS"
                            )
                        }

                        else -> {
                            index = 42
                            getAdv24P1SectionThreePoints(
                                fourthVerticalContours,
                                lastVerticalContours,
                                averageWidth,
                                startUnits = 0.07857142857142857,
                                startUnitsOffset = 0.02142857142857143,
                                raiseUnits = 0.055714285714285716,
                                regionUnits = 0.35673758865248223,
                                subject = "CHEMISTRY"
                            )
                        }
                    }
                    for (n in 0..5) {
                        for (m in 0..3) {
                            for (i in 0..9) {
                                if (distance(
                                        sectionThreeBubblePoints[n][m][i],
                                        Point(touchX, touchY)
                                    ) < 0.3 * meanDistance
                                ) {
                                    // An empty row is padded to four "0" entries first, so the
                                    // positional write below has a slot to land in.
                                    if (answers[n + index].size == 0) repeat(4) {
                                        answers[n + index].add(
                                            "0"
                                        )
                                    }
                                    // There is no toggle here: touching a bubble always writes its
                                    // value into position m, and touching the same one again
                                    // rewrites the same value.
                                    answers[n + index][m] = "$i"
                                    omrBubbles[n + index][m] =
                                        sectionThreeBubblePoints[n][m][i]
                                }
                            }
                        }
                    }
                }

                else -> {
                    // Any section other than I, II or III is treated as section four; the grid
                    // constants are passed positionally in the same order as in analysisHelper.
                    val sectionFourBubblePoints = if (subject == "MATHS") {
                        getAdv24P1SectionFourPoints(
                            secondVerticalContours,
                            thirdVerticalContours, averageWidth,
                            0.0711743772241993, 0.03571428571428571, 0.28113879003558717,
                            "MATHS"
                        )
                    } else if (subject == "PHYSICS") {
                        getAdv24P1SectionFourPoints(
                            thirdVerticalContours,
                            fourthVerticalContours, averageWidth,
                            0.0711743772241993, 0.03571428571428571, 0.28113879003558717,
                            "PHYSICS"
                        )
                    } else {
                        getAdv24P1SectionFourPoints(
                            fourthVerticalContours,
                            lastVerticalContours, averageWidth,
                            0.0711743772241993, 0.03571428571428571, 0.28113879003558717,
                            "CHEMISTRY"
                        )
                    }
                    index = if (subject == "MATHS") 14 else if (subject == "PHYSICS") 31 else 48
                    for (n in 0..3) {
                        for (m in 0..3) {
                            if (distance(
                                    sectionFourBubblePoints[n][m],
                                    Point(touchX, touchY)
                                ) < 0.3 * meanDistance
                            ) {
                                // On touch, section four behaves like section one: one option per
                                // question, cleared to "" when touched again, even though
                                // analysisHelper can record several options here.
                                if (answers[n + index].size > 0 && answers[n + index][0] == "$m") {
                                    answers[n + index][0] = ""
                                    omrBubbles[n + index][0] = Point(0.0, 0.0)
                                } else {
                                    answers[n + index].clear()
                                    answers[n + index].add("$m")
                                    omrBubbles[n + index][0] =
                                        sectionFourBubblePoints[n][m]
                                }
                            }
                        }
                    }

                }
            }

            // The callback fires whenever the 33-contour check passes, even if the touch hit no
            // bubble, and it passes the same list that was edited in place.
            onAnswerSelected(answers)
        }
    }
}
