/*
 * Reads a scanned answer sheet laid out on five columns of printed markers, and lets a user
 * correct the result by tapping. analysisHelper finds the marker columns in the transformed image
 * and derives bubble centres from them. It checks each centre against the filled-bubble contours
 * and writes the results into answers, omrBubbles and rollNumberBubbles. It also stores the
 * detected markers in mainData, which markSelectedOption reads back to rebuild the same centres
 * and change the bubble nearest a tap. Both paths share one slot layout: answers[0] is the roll
 * number, and each of three subjects takes 17 later slots split into four sections.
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
import org.opencv.core.Point

/**
 * Passes "2k24_paper_2" to OmrReaderActivity; the two overrides below supply this sheet's geometry
 * for reading a frame and for tap corrections.
 */
class CameraActivityJeeAdv24P2 : OmrReaderActivity("2k24_paper_2") {
    /**
     * Returns true only when all five marker columns hold exactly 40 markers. On that path it sets
     * freezeCamera and writes into the caller's lists in place, which the casts at the top allow.
     * Otherwise it returns false and writes nothing. The flag parameter is ignored. Slots written:
     * roll 0; MATHS 1-4 (I), 5-7 (II), 8-13 (III), 14-17 (IV); PHYSICS adds 17 and CHEMISTRY adds
     * 34, so answers needs 52 entries and omrBubbles needs up to six points per question.
     */
    override val analysisHelper: (
        src: Mat,
        transformed: Mat,
        answers: List<ArrayList<String>>,
        omrBubbles: List<ArrayList<Point>>,
        rollNumberBubbles: List<Point>,
        cameraBitmap: MutableState<Bitmap>,
        freezeCamera: MutableBoolean,
        mainData: List<PrimePoints>,
        flag: MutableState<Int>
    ) -> Boolean = { src, transformed, answers, omrBubbles, rollNumberBubbles, cameraBitmap, freezeCamera, mainData, _ ->
        val answers = answers as MutableList<ArrayList<String>>; val rollNumberBubbles = rollNumberBubbles as MutableList<Point>; val mainData = mainData as MutableList<PrimePoints>
        var returnVal = false
        val a0 = 0.2826086956521739
        val b0 = 0.5217391304347826
        val c0 = 0.7608695652173914
        val pointsAdv2024P2 = detectAdv23P2Points(transformed, a0, b0, c0)
        var firstVerticalContours = pointsAdv2024P2.firstVerticalContours
        var secondVerticalContours = pointsAdv2024P2.secondVerticalContours
        var thirdVerticalContours = pointsAdv2024P2.thirdVerticalContours
        var fourthVerticalContours = pointsAdv2024P2.fourthVerticalContours
        var lastVerticalContours = pointsAdv2024P2.lastVerticalContours
        val totalContours = pointsAdv2024P2.allContours
        if(firstVerticalContours.size == 40
            && secondVerticalContours.size == 40
            && thirdVerticalContours.size == 40
            && fourthVerticalContours.size == 40
            && lastVerticalContours.size == 40){
            // freezeCamera is set only on this path; a frame with any column holding more or fewer
            // than 40 markers returns false without changing it.
            freezeCamera.value = true
            // The candidate contours come from filterContoursWithArea with the arguments 40 and
            // null. Every section below narrows this same list with filterContoursWithinRect,
            // using a box placed from a marker centroid.
            var filteredContours = filterContoursWithArea(totalContours, 40, null)
            var width1 = meanWidth(firstVerticalContours, lastVerticalContours)
            // squareLength is the mean gap between consecutive first-column markers. It sets the
            // box heights below (3, 6, 14 or 24 gaps) and, in markSelectedOption, the tap radius.
            val squareLength = meanDistanceOfConsecutiveContours(firstVerticalContours)
            // mainData is cleared before the add, so after a successful read it holds exactly this
            // frame's markers as entry 0, which markSelectedOption reads.
            mainData.clear()
            mainData.add(pointsAdv2024P2)
            // Roll number
            var rollNumberPoints = getSevenDigitRollNumberPoints(
                firstVerticalContours.subList(0, 6),
                secondVerticalContours.subList(0, 6),
                width1,
                squareLength,
                1.5 / 28,
                0.027857142857142858,
                0.35673758865248223
            )// 7 * 10
            // Roll-number candidates are limited to a box placed from the first marker of the
            // first column. It is 40 * width1 / 140 wide and six marker gaps tall, the same
            // six-marker span used to place the roll grid above.
            var currentCentre = getCentroid(firstVerticalContours[0]) // first column
            val rollNumberContours = filterContoursWithinRect(currentCentre, 40 * width1 / 140.0, squareLength * 6, filteredContours)
            // rollNumberPoints is indexed [digit position][value 0-9]. Each position collects
            // every value whose centre lies inside a candidate contour.
            val rollNumberDigits = Array(7) { mutableListOf<String>() }
            for (i in 0 until 7) {
                for (j in 0 until 10) {
                    for (con in rollNumberContours) {
                        if (isPointInsideContour(rollNumberPoints[i][j], con)) {
                            // rollNumberBubbles needs at least seven entries. The last hit for a
                            // position is stored here, but it survives only if the position ends
                            // with exactly one hit.
                            rollNumberBubbles[i] = rollNumberPoints[i][j]
                            rollNumberDigits[i].add("$j")
                        }
                    }
                }
                // A position with no mark, with two marks, or whose centre sits inside two
                // overlapping contours does not end with exactly one entry. It becomes "X" and its
                // bubble is reset to (0, 0). For example, values 3 and 8 both filled at position 2
                // give ["3","8"], so position 2 reads "X".
                if (rollNumberDigits[i].size != 1) {
                    rollNumberDigits[i].clear()
                    rollNumberDigits[i].add("X")
                    rollNumberBubbles[i] = Point(0.0, 0.0)
                }
            }
            // The seven single-entry lists flatten into one list of seven strings, such as
            // ["1","0","X","4","4","2","7"], which replaces answers[0].
            answers[0] = (rollNumberDigits.asList().flatten() as ArrayList<String>)

            // Section I of each subject

            val subjectList = listOf("MATHS", "PHYSICS", "CHEMISTRY")
            for(subject in subjectList.indices){
                val pointsList = if(subjectList[subject] == "MATHS"){
                    getAdv23P2SectionOnePoints(
                        firstVerticalContours,
                        secondVerticalContours,
                        width1,
                        0.043478260869565216, 0.021739130434782608, a0,
                        "MATHS"
                    )
                }else if(subjectList[subject] == "PHYSICS"){
                    getAdv23P2SectionOnePoints(
                        firstVerticalContours,
                        secondVerticalContours,
                        width1,
                        0.043478260869565216, 0.021739130434782608, a0,
                        "PHYSICS"
                    )
                }else{
                    getAdv23P2SectionOnePoints(
                        firstVerticalContours,
                        secondVerticalContours,
                        width1,
                        0.043478260869565216, 0.021739130434782608, a0,
                        "CHEMISTRY"
                    )
                }
                // The contour box is placed from first-column marker 9, 16 or 23 for MATHS,
                // PHYSICS or CHEMISTRY respectively.
                currentCentre = if(subjectList[subject] == "MATHS"){
                    getCentroid(firstVerticalContours[9]) // first column
                }else if(subjectList[subject] == "PHYSICS"){
                    getCentroid(firstVerticalContours[16]) // first column
                }else{
                    getCentroid(firstVerticalContours[23]) // first column
                }

                // The box is 35 * width1 / 230 wide and three marker gaps tall.
                val smallContours2 = filterContoursWithinRect(currentCentre, 35 * width1 / 230, squareLength * 3, filteredContours)


                // Offsets 1, 18 and 35 put the four questions at answers[1..4], [18..21] and
                // [35..38].
                val offset = if(subjectList[subject] == "MATHS"){
                    1
                }else if(subjectList[subject] == "PHYSICS"){
                    18
                }else{
                    35
                }
                for (i in 0 until 4) {
                    for(j in 0 until 4){
                        for (con in smallContours2) {
                            if (isPointInsideContour(pointsList[i][j], con)) {
                                answers[i+offset].add("$j")
                                omrBubbles[i+offset][j] = pointsList[i][j]
                            }
                        }
                    }
                }
            }
            // Section II of each subject

            for(subject in subjectList.indices){
                // Section II uses the same two columns as Section I, with 3 questions by 4 options
                // per subject.
                val pointsList = if(subjectList[subject] == "MATHS"){
                    getAdv23P2SectionTwoPoints(
                        firstVerticalContours,
                        secondVerticalContours,
                        width1,
                        0.17391304347826086, 0.021739130434782608, a0,
                        "MATHS"
                    )
                }else if(subjectList[subject] == "PHYSICS"){
                    getAdv23P2SectionTwoPoints(
                        firstVerticalContours,
                        secondVerticalContours,
                        width1,
                        0.17391304347826086, 0.021739130434782608, a0,
                        "PHYSICS"
                    )
                }else{
                    getAdv23P2SectionTwoPoints(
                        firstVerticalContours,
                        secondVerticalContours,
                        width1,
                        0.17391304347826086, 0.021739130434782608, a0,
                        "CHEMISTRY"
                    )
                }

                val smallContours2 =  if(subjectList[subject] == "MATHS"){
                    currentCentre = getCentroid(firstVerticalContours[9]) // first column
                    filterContoursWithinRect(currentCentre, 65 * width1 / 230.0, squareLength * 3, filteredContours)
                }else if(subjectList[subject] == "PHYSICS"){
                    currentCentre = getCentroid(firstVerticalContours[16]) // first column
                    filterContoursWithinRect(currentCentre, 65 * width1 / 230.0, squareLength * 3, filteredContours)
                }else{
                    currentCentre = getCentroid(firstVerticalContours[23]) // first column
                    filterContoursWithinRect(currentCentre, 65 * width1 / 230.0, squareLength * 3, filteredContours)
                }

                // Offsets 5, 22 and 39 put the questions at answers[5..7], [22..24] and [39..41].
                val offset = if(subjectList[subject] == "MATHS"){
                    5
                }else if(subjectList[subject] == "PHYSICS"){
                    22
                }else{
                    39
                }
                for (i in 0 until 3) {
                    for(j in 0 until 4){
                        for (con in smallContours2) {
                            if (isPointInsideContour(pointsList[i][j], con)) {
                                // Section II keeps one option per question. Every hit is added,
                                // so several marked options void the answer below, and only slot
                                // 0 of omrBubbles is used.
                                answers[i+offset].add("$j")
                                omrBubbles[i+offset][0] = pointsList[i][j]
                            }
                        }
                    }
                    // With two or more hits the list is emptied and slot 0 is reset, so the
                    // question reads as unanswered. For example, ["1","3"] becomes []. A single
                    // hit is kept as it is.
                    if(answers[i+offset].size > 1){
                        answers[i+offset].clear()
                        omrBubbles[i+offset][0] = Point(0.0, 0.0)
                    }
                }
            }
            // Section III of each subject
            for(subject in subjectList.indices){
                // Section III moves to column pairs: MATHS uses the second and third marker
                // columns, PHYSICS the third and fourth, and CHEMISTRY the fourth and last.
                // pointsList is indexed [question][position][value 0-9], with 6 questions of 4
                // positions.
                val pointsList = if(subjectList[subject] == "MATHS"){
                    getAdv23P2SectionThreePoints(
                        secondVerticalContours, thirdVerticalContours,
                        width1, 0.04782608695652174, 0.013043478260869565, 0.030434782608695653, a0,
                        "MATHS"
                    )
                }else if(subjectList[subject] == "PHYSICS"){
                    getAdv23P2SectionThreePoints(
                        thirdVerticalContours, fourthVerticalContours,
                        width1, 0.04782608695652174, 0.013043478260869565, 0.030434782608695653, a0,
                        "PHYSICS"
                    )
                }else{
                    getAdv23P2SectionThreePoints(
                        fourthVerticalContours, lastVerticalContours,
                        width1, 0.04782608695652174, 0.013043478260869565, 0.030434782608695653, a0,
                        "CHEMISTRY"
                    )
                }

                // The box is placed from marker 0 of the left column of each pair. It spans 24
                // marker gaps and is 65 * width1 / 230 wide.
                val smallContours2 = if(subjectList[subject] == "MATHS"){
                    currentCentre = getCentroid(secondVerticalContours[0]) // second column
                    filterContoursWithinRect(currentCentre, 65 * width1 / 230, squareLength * 24, filteredContours)
                }else if(subjectList[subject] == "PHYSICS"){
                    currentCentre = getCentroid(thirdVerticalContours[0]) // third column
                    filterContoursWithinRect(currentCentre, 65 * width1 / 230, squareLength * 24, filteredContours)
                }else{
                    currentCentre = getCentroid(fourthVerticalContours[0]) // fourth column
                    filterContoursWithinRect(currentCentre, 65 * width1 / 230, squareLength * 24, filteredContours)
                }

                // The subjects are tested in a different order here, but the layout is the same:
                // MATHS 8, PHYSICS 25 and CHEMISTRY 42, with six questions each.
                val offset = if(subjectList[subject] == "PHYSICS"){
                    25
                }else if(subjectList[subject] == "CHEMISTRY"){
                    42
                }else{
                    8
                }
                for (i in 0 until 6) {
                    for(j in 0 until 4){
                        for(k in 0 until 10){
                            for (con in smallContours2) {
                                if (isPointInsideContour(pointsList[i][j][k], con)) {
                                    // A question's first hit pads it to four "0" strings, so each
                                    // position can be set by index; positions never marked stay
                                    // "0". For example, value 7 marked only at position 2 gives
                                    // ["0","0","7","0"].
                                    if(answers[i+offset].size == 0){
                                        val temp = answers[i+offset]
                                        repeat(4){
                                            temp.add("0")
                                        }
                                    }
                                    // When several values are marked at one position, k runs
                                    // upward, so the highest marked value is the one kept.
                                    answers[i+offset][j] = "$k"
                                    omrBubbles[i+offset][j] = pointsList[i][j][k]
                                }
                            }
                        }
                    }
                }
            }

            // Section IV of each subject
            for(subject in subjectList.indices){
                // Section IV uses the same column pairs as Section III, with 4 questions of six
                // positions each and values 0-9.
                val pointsList = if(subjectList[subject] == "MATHS"){
                    getAdv23P2SectionFourPoints(
                        secondVerticalContours, thirdVerticalContours,
                        width1, 0.04782608695652174, 0.06956521739130435, 0.013043478260869565, 0.030434782608695653, a0,
                        "MATHS"
                    )
                }else if(subjectList[subject] == "PHYSICS"){
                    getAdv23P2SectionFourPoints(
                        thirdVerticalContours, fourthVerticalContours,
                        width1, 0.04782608695652174, 0.06956521739130435, 0.013043478260869565, 0.030434782608695653, a0,
                        "PHYSICS"
                    )
                }else{
                    getAdv23P2SectionFourPoints(
                        fourthVerticalContours, lastVerticalContours,
                        width1, 0.04782608695652174, 0.06956521739130435, 0.013043478260869565, 0.030434782608695653, a0,
                        "CHEMISTRY"
                    )
                }

                // The box is placed from marker 25 of each pair's left column and is 14 gaps tall,
                // so it covers a different run of markers than the Section III box that starts at
                // marker 0.
                val smallContours2 = if(subjectList[subject] == "MATHS"){
                    currentCentre = getCentroid(secondVerticalContours[25]) // second column
                    filterContoursWithinRect(currentCentre, 65 * width1 / 230, squareLength * 14, filteredContours)
                }else if(subjectList[subject] == "PHYSICS"){
                    currentCentre = getCentroid(thirdVerticalContours[25]) // third column
                    filterContoursWithinRect(currentCentre, 65 * width1 / 230, squareLength * 14, filteredContours)
                }else{
                    currentCentre = getCentroid(fourthVerticalContours[25]) // fourth column
                    filterContoursWithinRect(currentCentre, 65 * width1 / 230, squareLength * 14, filteredContours)
                }

                // Offsets are MATHS 14, PHYSICS 31 and CHEMISTRY 48; the last CHEMISTRY question
                // lands at answers[51], the highest slot written.
                val offset = if(subjectList[subject] == "PHYSICS"){
                    31
                }else if(subjectList[subject] == "CHEMISTRY"){
                    48
                }else{
                    14
                }
                for (i in 0 until 4) {
                    for(j in 0 until 6){
                        for(k in 0 until 10){
                            for (con in smallContours2) {
                                if (isPointInsideContour(pointsList[i][j][k], con)) {
                                    // Padding works as in Section III, but to six "0" strings. For
                                    // example, value 5 at position 0 gives
                                    // ["5","0","0","0","0","0"], and again the highest marked
                                    // value at a position wins.
                                    if(answers[i+offset].size == 0){
                                        val temp = answers[i+offset]
                                        repeat(6){
                                            temp.add("0")
                                        }
                                    }
                                    answers[i+offset][j] = "$k"
                                    omrBubbles[i+offset][j] = pointsList[i][j][k]
                                }
                            }
                        }
                    }
                }
            }


            // True means only that the marker grid was found; a sheet with no bubble marked still
            // returns true.
            returnVal = true
        } else {
            returnVal = false
        }
        returnVal
    }

    /**
     * Changes the answer at a tap, using the markers stored by analysisHelper, then passes answers
     * to onAnswerSelected. Bubble centres are rebuilt with the same helper calls and fractions as
     * in analysisHelper; 0.2826086956521739 is the a0 value there. A tap hits a centre when it is
     * closer than 0.3 * squareLength, which is 12 px for a 40 px marker gap.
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
        // Returns without calling onAnswerSelected when analysisHelper has stored no markers.
        if (mainData.size < 1)
            return
        var firstVerticalContours = mainData[0].firstVerticalContours
        var lastVerticalContours = mainData[0].lastVerticalContours
        var thirdVerticalContours = mainData[0].thirdVerticalContours
        var secondVerticalContours = mainData[0].secondVerticalContours
        var fourthVerticalContours = mainData[0].fourthVerticalContours

        // The same five-column, 40-marker check as in analysisHelper; the grid calls below run
        // only for such a grid.
        if(firstVerticalContours.size != 40
            || secondVerticalContours.size != 40
            || thirdVerticalContours.size != 40
            || fourthVerticalContours.size != 40
            || lastVerticalContours.size != 40){
                return
        }
        val width1 = meanWidth(firstVerticalContours, lastVerticalContours)
        val squareLength = meanDistanceOfConsecutiveContours(firstVerticalContours)
        // The tap is scaled from screen to bitmap pixels. For example, x = 270 on a 540-wide
        // screen with a 1080-wide bitmap gives touchX = 540.
        val touchX = bitmap.value.width * (xTouch/screenWidth.toDouble())
        val touchY = bitmap.value.height * (yTouch/screenWidth.toDouble())
        // getAdv2023P2TouchedRegion returns a (subject, section) pair. A subject of "ROLL" selects
        // the roll grid; otherwise the section chooses I, II or III, and any other section value
        // falls to the last branch. In every branch, a subject other than MATHS or PHYSICS is
        // handled as CHEMISTRY.
        val touchedRegion = getAdv2023P2TouchedRegion(
            touchX,
            touchY,
            mainData[0],
            width1,
            squareLength
        )
        val subject = touchedRegion.first
        val section = touchedRegion.second
        if(subject == "ROLL"){
            val rollNumberPoints = getSevenDigitRollNumberPoints(
                firstVerticalContours.subList(0, 6),
                secondVerticalContours.subList(0, 6),
                width1,
                squareLength,
                1.5/28,
                0.027857142857142858,
                0.35673758865248223
            )
            for (i in 0 until 7) {
                for (j in 0 until 10) {
                    val point = rollNumberPoints[i][j]
                    // Roll positions are edited only when answers[0] is non-empty, which relies on
                    // analysisHelper having written seven entries. Tapping the stored value sets
                    // the position back to "X"; tapping any other value replaces it.
                    if (distance(point,
                            Point(touchX, touchY)) < squareLength * 0.3 && answers[0].size > 0) {
                        if (answers[0].size > 0 && answers[0][i] == "$j") {
                            answers[0][i] = "X"
                            rollNumberBubbles[i] = Point(0.0, 0.0)
                        } else {
                            answers[0][i] = "$j"
                            rollNumberBubbles[i] = rollNumberPoints[i][j]
                        }
                    }
                }

            }
        }else if(section == "I"){
            val bubblesList = if(subject == "MATHS"){
                getAdv23P2SectionOnePoints(
                    firstVerticalContours,
                    secondVerticalContours,
                    width1,
                    0.043478260869565216, 0.021739130434782608, 0.2826086956521739,
                    "MATHS"
                )
            }else if(subject == "PHYSICS"){
                getAdv23P2SectionOnePoints(
                    firstVerticalContours,
                    secondVerticalContours,
                    width1,
                    0.043478260869565216, 0.021739130434782608, 0.2826086956521739,
                    "PHYSICS"
                )
            }else{
                getAdv23P2SectionOnePoints(
                    firstVerticalContours,
                    secondVerticalContours,
                    width1,
                    0.043478260869565216, 0.021739130434782608, 0.2826086956521739,
                    "CHEMISTRY"
                )
            }
            // These offsets match analysisHelper, so edits land in the slots the scan wrote.
            val offset = if(subject == "MATHS"){
                1
            }else if(subject == "PHYSICS"){
                18
            }else{
                35
            }
            for (i in 0 until 4) {
                for(j in 0 until 4){
                    val point = bubblesList[i][j]
                    if (distance(point,
                            Point(touchX, touchY)) < squareLength * 0.3){
                        // For example, with answers[q] = ["0","2"], tapping option 2 leaves ["0"],
                        // while tapping option 3 gives ["0","2","3"].
                        val optionIndex = answers[i + offset].indexOf("$j")
                        if(optionIndex != -1){
                            answers[i+offset].removeAt(optionIndex)
                            omrBubbles[i+offset][j] = Point(0.0, 0.0)
                        }else{
                            answers[i+offset].add("$j")
                            omrBubbles[i+offset][j] = bubblesList[i][j]
                        }
                    }
                }
            }
        }else if(section == "II"){
            val bubblesList = if(subject == "MATHS"){
                getAdv23P2SectionTwoPoints(
                    firstVerticalContours,
                    secondVerticalContours,
                    width1,
                    0.17391304347826086, 0.021739130434782608, 0.2826086956521739,
                    "MATHS"
                )
            }else if(subject == "PHYSICS"){
                getAdv23P2SectionTwoPoints(
                    firstVerticalContours,
                    secondVerticalContours,
                    width1,
                    0.17391304347826086, 0.021739130434782608, 0.2826086956521739,
                    "PHYSICS"
                )
            }else{
                getAdv23P2SectionTwoPoints(
                    firstVerticalContours,
                    secondVerticalContours,
                    width1,
                    0.17391304347826086, 0.021739130434782608, 0.2826086956521739,
                    "CHEMISTRY"
                )
            }
            val offset = if(subject == "MATHS"){
                5
            }else if(subject == "PHYSICS"){
                22
            }else{
                39
            }
            for (i in 0 until 3) {
                for(j in 0 until 4){
                    val point = bubblesList[i][j]
                    if (distance(point, Point(touchX, touchY)) < squareLength * 0.3){
                        // Tapping the stored option leaves a one-element list [""] rather than the
                        // empty list analysisHelper uses for unanswered. Tapping any other option
                        // clears the list and stores only that option.
                        if(answers[i+offset].size > 0 && answers[i+offset][0] == "$j"){
                            answers[i+offset][0] = ""
                            omrBubbles[i+offset][0] = Point(0.0, 0.0)
                        }else{
                            answers[i+offset].clear()
                            answers[i+offset].add("$j")
                            omrBubbles[i+offset][0] = bubblesList[i][j]
                        }
                    }
                }
            }
        }else if(section == "III"){
            val bubblesList = if(subject == "MATHS"){
                getAdv23P2SectionThreePoints(
                    secondVerticalContours,
                    thirdVerticalContours,
                    width1,
                    0.04782608695652174, 0.013043478260869565, 0.030434782608695653, 0.2826086956521739,
                    "MATHS"
                )
            }else if(subject == "PHYSICS"){
                getAdv23P2SectionThreePoints(
                    thirdVerticalContours,
                    fourthVerticalContours,
                    width1,
                    0.04782608695652174, 0.013043478260869565, 0.030434782608695653, 0.2826086956521739,
                    "PHYSICS"
                )
            }else{
                getAdv23P2SectionThreePoints(
                    fourthVerticalContours,
                    lastVerticalContours,
                    width1,
                    0.04782608695652174, 0.013043478260869565, 0.030434782608695653, 0.2826086956521739,
                    "CHEMISTRY"
                )
            }
            val offset = if(subject == "MATHS"){
                8
            }else if(subject == "PHYSICS"){
                25
            }else{
                42
            }
            for (i in 0 until 6) {
                for(j in 0 until 4){
                    for(k in 0 until 10){
                        val point = bubblesList[i][j][k]
                        if (distance(point, Point(touchX, touchY)) < squareLength * 0.3){
                            // Pads to four "0" strings if the list is empty, then sets position j
                            // to k. A position can be changed to another value by tapping, but no
                            // tap returns it to unset.
                            if(answers[i+offset].size == 0){
                                val temp = answers[i+offset]
                                repeat(4){
                                    temp.add("0")
                                }
                            }
                            answers[i+offset][j] = "$k"
                            omrBubbles[i+offset][j] = bubblesList[i][j][k]
                        }
                    }
                }
            }
        }else{
            // Any section value other than I, II or III, for any subject, reaches this Section IV
            // branch.
            val bubblesList = if(subject == "MATHS"){
                getAdv23P2SectionFourPoints(
                    secondVerticalContours,
                    thirdVerticalContours,
                    width1,
                    0.04782608695652174, 0.06956521739130435, 0.013043478260869565, 0.030434782608695653, 0.2826086956521739,
                    "MATHS"
                )
            }else if(subject == "PHYSICS"){
                getAdv23P2SectionFourPoints(
                    thirdVerticalContours,
                    fourthVerticalContours,
                    width1,
                    0.04782608695652174, 0.06956521739130435, 0.013043478260869565, 0.030434782608695653, 0.2826086956521739,
                    "PHYSICS"
                )
            }else{
                getAdv23P2SectionFourPoints(
                    fourthVerticalContours,
                    lastVerticalContours,
                    width1,
                    0.04782608695652174, 0.06956521739130435, 0.013043478260869565, 0.030434782608695653, 0.2826086956521739,
                    "CHEMISTRY"
                )
            }
            val offset = if(subject == "MATHS"){
                14
            }else if(subject == "PHYSICS"){
                31
            }else{
                48
            }
            for (i in 0 until 4) {
                for(j in 0 until 6){
                    for(k in 0 until 10){
                        val point = bubblesList[i][j][k]
                        if (distance(point, Point(touchX, touchY)) < squareLength * 0.3){
                            // The list is padded to six "0" strings, and the tapped value
                            // overwrites position j. For example, tapping value 9 at position 1 of
                            // an empty answer gives ["0","9","0","0","0","0"].
                            if(answers[i+offset].size == 0){
                                val temp = answers[i+offset]
                                repeat(6){
                                    temp.add("0")
                                }
                            }
                            answers[i+offset][j] = "$k"
                            omrBubbles[i+offset][j] = bubblesList[i][j][k]
                        }
                    }
                }
            }
        }
        // Runs after every tap that passes the early returns, even when the tap lay near no bubble
        // and nothing changed.
        onAnswerSelected(answers)
    }
}
