/*
 * Reads a scanned answer sheet that has five columns of 40 marker contours each, and lets the user
 * correct the result by tapping. analysisHelper finds the markers on the transformed frame. Once
 * every column is complete it freezes the camera, stores the markers in mainData and fills
 * answers, omrBubbles and rollNumberBubbles: answers index 0 holds the roll number, then each
 * subject takes a block of 17 entries. markSelectedOption depends on that earlier pass. It reads
 * the stored markers, maps the touch into bitmap coordinates and asks getAdv2023P2TouchedRegion
 * for the subject and section. It then rebuilds the same bubble grid, updates the entry nearest
 * the touch and hands answers to the callback. Both paths pass identical geometry constants, so
 * the tap grids line up with the grids used for detection.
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
 * Supplies sheet-specific geometry to OmrReaderActivity under the key "2k23_paper_2", overriding
 * the frame analysis and the tap correction handler.
 */
class CameraActivityJeeAdv23P2 : OmrReaderActivity("2k23_paper_2") {
    /**
     * Returns true only when all five marker columns hold exactly 40 contours; otherwise it
     * returns false and leaves answers, mainData and freezeCamera untouched. The callers' lists
     * are written through casts to mutable types, so they must support mutation. Sizes must fit
     * the highest indexes used: answers needs 52 entries (indexes 0 to 51), omrBubbles needs
     * entries 1 to 51 with up to six points each, and rollNumberBubbles needs seven.
     */
    override val analysisHelper: (Mat, Mat, List<ArrayList<String>>, List<ArrayList<Point>>, List<Point>, MutableState<Bitmap>, MutableBoolean, List<PrimePoints>, MutableState<Int>) -> Boolean =
        { src, transformed, answers, omrBubbles, rollNumberBubbles, cameraBitmap, freezeCamera, mainData, flag ->
            val answers = answers as MutableList<ArrayList<String>>; val rollNumberBubbles = rollNumberBubbles as MutableList<Point>; val mainData = mainData as MutableList<PrimePoints>
            var isSuccess = false
            val adv23P2Points = detectAdv23P2Points(transformed, 0.2826086956521739, 0.5217391304347826, 0.7608695652173914)
            val firstVerticalContours = adv23P2Points.firstVerticalContours
            val secondVerticalContours = adv23P2Points.secondVerticalContours
            val thirdVerticalContours = adv23P2Points.thirdVerticalContours
            val fourthVerticalContours = adv23P2Points.fourthVerticalContours
            val lastVerticalContours = adv23P2Points.lastVerticalContours
            val allContours = adv23P2Points.allContours
            if (firstVerticalContours.size == 40 && secondVerticalContours.size == 40 && thirdVerticalContours.size == 40 && fourthVerticalContours.size == 40 && lastVerticalContours.size == 40) {
                // The camera is frozen as soon as a complete marker set is seen, before any bubble
                // is read.
                freezeCamera.value = true
                // contoursWithArea, derived from allContours, is the single pool that every region
                // filter below draws its candidate contours from.
                val contoursWithArea = filterContoursWithArea(allContours, 40, null)
                // Both values scale the sheet geometry. meanWidth comes from the first and last
                // marker columns, and the marker spacing comes from the first column alone.
                val meanWidth = meanWidth(firstVerticalContours, lastVerticalContours)
                val meanDistanceOfConsecutiveContours = meanDistanceOfConsecutiveContours(firstVerticalContours)
                // mainData ends up holding exactly this frame's markers, which markSelectedOption
                // later reads at index 0.
                mainData.clear()
                mainData.add(adv23P2Points)
                // Builds a 7 by 10 grid of roll number bubble centres, indexed by digit position
                // and then digit value, from the top six markers of the first two columns.
                val sevenDigitRollNumberPoints = getSevenDigitRollNumberPoints(
                    firstVerticalContours.subList(0, 6),
                    secondVerticalContours.subList(0, 6),
                    meanWidth, meanDistanceOfConsecutiveContours, 0.05357142857142857, 0.027857142857142858, 0.35673758865248223)
                // The region is anchored at the first marker of the first column. For example,
                // meanWidth 700 gives a width of 200 and a marker spacing of 30 gives a height of
                // 180.
                val rollNumberListSection = filterContoursWithinRect(
                    getCentroid(firstVerticalContours[0]), (40 * meanWidth) / 140.0, 6 * meanDistanceOfConsecutiveContours, contoursWithArea
                )
                // One list per roll number position collects every digit whose bubble falls inside
                // a filtered contour.
                val detectedRollNumberDigits = ArrayList<ArrayList<String>>(7)
                repeat(7) { detectedRollNumberDigits.add(ArrayList(0)) }
                for (i in 0..6) {
                    for (j in 0..9) {
                        for (contour in rollNumberListSection) {
                            // Each containing contour adds the digit again, so a bubble lying
                            // inside two overlapping filtered contours adds its digit twice and
                            // fails the single-hit check below.
                            if (isPointInsideContour(sevenDigitRollNumberPoints[i][j], contour)) {
                                rollNumberBubbles[i] = sevenDigitRollNumberPoints[i][j]
                                detectedRollNumberDigits[i].add(j.toString())
                            }
                        }
                    }
                    // A position with no hit or several hits becomes "X" and its bubble is reset
                    // to the origin. For example, marks on 3 and 8 give ["3","8"], which becomes
                    // ["X"]. After this every position holds exactly one string.
                    if (detectedRollNumberDigits[i].size != 1) {
                        detectedRollNumberDigits[i].clear()
                        detectedRollNumberDigits[i].add("X")
                        rollNumberBubbles[i] = Point(0.0, 0.0)
                    }
                }
                // Because each of the seven lists holds exactly one string, the flattened roll
                // number always has seven entries.
                answers[0] = detectedRollNumberDigits.flatten() as ArrayList<String>

                val subjectList = listOf("MATHS", "PHYSICS", "CHEMISTRY")
                for (subjectIndex in 0..2) {
                    // Every branch passes the same geometry and differs only in the subject name.
                    // The result is indexed as [question 0..3][option 0..3].
                    val adv23P2SectionOnePoints: ArrayList<ArrayList<Point>> = when (subjectList[subjectIndex]) {
                        "MATHS" -> getAdv23P2SectionOnePoints(
                            firstVerticalContours,
                            secondVerticalContours,
                            meanWidth,
                            0.043478260869565216,
                            0.021739130434782608,
                            0.2826086956521739,
                            "MATHS"
                        )

                        "PHYSICS" -> getAdv23P2SectionOnePoints(
                            firstVerticalContours,
                            secondVerticalContours,
                            meanWidth,
                            0.043478260869565216,
                            0.021739130434782608,
                            0.2826086956521739,
                            "PHYSICS"
                        )

                        else -> getAdv23P2SectionOnePoints(
                            firstVerticalContours,
                            secondVerticalContours,
                            meanWidth,
                            0.043478260869565216,
                            0.021739130434782608,
                            0.2826086956521739,
                            "CHEMISTRY"
                        )
                    }
                    // The search region is anchored at marker 9, 16 or 23 of the first column, one
                    // per subject. The width 35 * meanWidth / 230 gives 70 when meanWidth is 460,
                    // and the height spans three marker spacings.
                    val filteredContours = when (subjectList[subjectIndex]) {
                        "MATHS" -> filterContoursWithinRect(
                            getCentroid(firstVerticalContours[9]), 35 * meanWidth / 230, 3 * meanDistanceOfConsecutiveContours, contoursWithArea
                        )
                        "PHYSICS" -> filterContoursWithinRect(
                            getCentroid(firstVerticalContours[16]),
                            35 * meanWidth / 230, 3 * meanDistanceOfConsecutiveContours, contoursWithArea
                        )
                        else -> filterContoursWithinRect(
                            getCentroid(firstVerticalContours[23]),
                            35 * meanWidth / 230, 3 * meanDistanceOfConsecutiveContours, contoursWithArea
                        )
                    }
                    val questionOffset = when (subjectList[subjectIndex]) {
                        "MATHS" -> 1
                        "PHYSICS" -> 18
                        else -> 35
                    }
                    for (i in 0..3) {
                        for (j in 0..3) {
                            for (contour in filteredContours) {
                                if (isPointInsideContour(adv23P2SectionOnePoints[i][j], contour)) {
                                    // Every hit is added, so several filled options void the
                                    // answer below. When nothing is filled the entry keeps
                                    // whatever it already held, because it is not cleared before
                                    // the scan.
                                    answers[questionOffset + i].add(j.toString())
                                    omrBubbles[questionOffset + i][0] = adv23P2SectionOnePoints[i][j]
                                }
                            }
                        }
                        // After the scan, size 0 means no mark was found and size 1 is kept as the
                        // chosen option.
                        if (answers[questionOffset + i].size > 1) {
                            answers[questionOffset + i].clear()
                            omrBubbles[questionOffset + i][0] = Point(0.0, 0.0)
                        }
                    }
                }
                for (subjectIndex in 0..2) {
                    // The section II grid is indexed as [question 0..2][option 0..3] and uses a
                    // different first offset from section I.
                    val adv23P2SectionTwoPoints: ArrayList<ArrayList<Point>> = when (subjectList[subjectIndex]) {
                        "MATHS" -> getAdv23P2SectionTwoPoints(
                            firstVerticalContours,
                            secondVerticalContours,
                            meanWidth,
                            0.17391304347826086,
                            0.021739130434782608,
                            0.2826086956521739,
                            "MATHS"
                        )

                        "PHYSICS" -> getAdv23P2SectionTwoPoints(
                            firstVerticalContours,
                            secondVerticalContours,
                            meanWidth,
                            0.17391304347826086,
                            0.021739130434782608,
                            0.2826086956521739,
                            "PHYSICS"
                        )

                        else -> getAdv23P2SectionTwoPoints(
                            firstVerticalContours,
                            secondVerticalContours,
                            meanWidth,
                            0.17391304347826086,
                            0.021739130434782608,
                            0.2826086956521739,
                            "CHEMISTRY"
                        )
                    }
                    val filteredContours = when (subjectList[subjectIndex]) {
                        "MATHS" -> filterContoursWithinRect(
                            getCentroid(firstVerticalContours[9]),
                            (65 * meanWidth / 230.0), 3 * meanDistanceOfConsecutiveContours, contoursWithArea
                        )

                        "PHYSICS" -> filterContoursWithinRect(
                            getCentroid(firstVerticalContours[16]),
                            (65 * meanWidth / 230.0), 3 * meanDistanceOfConsecutiveContours, contoursWithArea
                        )
                        else -> filterContoursWithinRect(
                            getCentroid(firstVerticalContours[23]), (65 * meanWidth / 230.0),
                            3 * meanDistanceOfConsecutiveContours, contoursWithArea
                        )
                    }
                    // Section II questions sit at offset to offset + 2: 5 to 7, 22 to 24, or 39 to
                    // 41.
                    val questionOffset = when (subjectList[subjectIndex]) {
                        "MATHS" -> 5
                        "PHYSICS" -> 22
                        else -> 39
                    }
                    for (i in 0..2) {
                        for (j in 0..3) {
                            for (contour in filteredContours) {
                                if (isPointInsideContour(adv23P2SectionTwoPoints[i][j], contour)) {
                                    // Every filled option is kept, in ascending option order, with
                                    // no limit and no voiding. Each option's bubble goes in its
                                    // own slot j.
                                    answers[questionOffset + i].add(j.toString())
                                    omrBubbles[questionOffset + i][j] = adv23P2SectionTwoPoints[i][j]
                                }
                            }
                        }
                    }
                }
                for (subjectIndex in 0..2) {
                    // Each subject's section III sits between a different adv23P2Points of adjacent marker
                    // columns: second–third, third–fourth, fourth–last.
                    val adv23P2SectionThreePoints: ArrayList<ArrayList<ArrayList<Point>>> = when (subjectList[subjectIndex]) {
                        "MATHS" -> getAdv23P2SectionThreePoints(
                            secondVerticalContours, thirdVerticalContours, meanWidth, 0.04782608695652174, 0.013043478260869565, 0.030434782608695653,
                            0.2826086956521739, "MATHS"
                        )
                        "PHYSICS" -> getAdv23P2SectionThreePoints(
                            thirdVerticalContours, fourthVerticalContours, meanWidth, 0.04782608695652174, 0.013043478260869565, 0.030434782608695653,
                            0.2826086956521739, "PHYSICS"
                        )
                        else -> getAdv23P2SectionThreePoints(
                            fourthVerticalContours, lastVerticalContours, meanWidth, 0.04782608695652174, 0.013043478260869565, 0.030434782608695653,
                            0.2826086956521739, "CHEMISTRY"
                        )
                    }
                    // The region is anchored at marker 0 of the left column of the subject's
                    // column pair and is 24 marker spacings tall, for example 720 when the spacing
                    // is 30.
                    val filteredContours = when (subjectList[subjectIndex]) {
                        "MATHS" -> filterContoursWithinRect(
                            getCentroid(secondVerticalContours[0]), (65 * meanWidth) / 230,
                            meanDistanceOfConsecutiveContours * 24, contoursWithArea
                        )
                        "PHYSICS" -> filterContoursWithinRect(
                            getCentroid(thirdVerticalContours[0]), (65 * meanWidth) / 230,
                            meanDistanceOfConsecutiveContours * 24, contoursWithArea
                        )
                        else -> filterContoursWithinRect(
                            getCentroid(fourthVerticalContours[0]), (65 * meanWidth) / 230,
                            meanDistanceOfConsecutiveContours * 24, contoursWithArea
                        )
                    }
                    // Section III questions sit at offset to offset + 5: 8 to 13, 25 to 30, or 42
                    // to 47.
                    val questionOffset = when (subjectList[subjectIndex]) {
                        "MATHS" -> 8
                        "PHYSICS" -> 25
                        else -> 42
                    }
                    // The grid is indexed as [question 0..5][digit column 0..3][digit value 0..9].
                    for (i in 0..5) {
                        for (j in 0..3) {
                            for (k in 0..9) {
                                for (contour in filteredContours) {
                                    if (isPointInsideContour(adv23P2SectionThreePoints[i][j][k], contour)) {
                                        // The first hit lays out four "0" slots, so columns left
                                        // unmarked read as 0, while a question with no mark at all
                                        // stays empty. For example, marks 4 in column 1 and 2 in
                                        // column 3 give ["0","4","0","2"].
                                        if (answers[questionOffset + i].size == 0) repeat(4) { answers[questionOffset + i].add("0") }
                                        // If a column has several marked digits, the last one in
                                        // scan order, the highest k, overwrites the others.
                                        answers[questionOffset + i][j] = k.toString()
                                        omrBubbles[questionOffset + i][j] = adv23P2SectionThreePoints[i][j][k]
                                    }
                                }
                            }
                        }
                    }
                }
                for (subjectIndex in 0..2) {
                    // The section IV grid is indexed as [question 0..3][digit column 0..5][digit
                    // value 0..9] and is built from the same column pairs as section III.
                    val adv23P2SectionFourPoints: ArrayList<ArrayList<ArrayList<Point>>> = when (subjectList[subjectIndex]) {
                        "MATHS" -> getAdv23P2SectionFourPoints(
                            secondVerticalContours, thirdVerticalContours, meanWidth, 0.04782608695652174, 0.06956521739130435,
                            0.013043478260869565, 0.030434782608695653, 0.2826086956521739, "MATHS"
                        )
                        "PHYSICS" -> getAdv23P2SectionFourPoints(
                            thirdVerticalContours, fourthVerticalContours, meanWidth, 0.04782608695652174, 0.06956521739130435,
                            0.013043478260869565, 0.030434782608695653, 0.2826086956521739, "PHYSICS"
                        )
                        else -> getAdv23P2SectionFourPoints(
                            fourthVerticalContours, lastVerticalContours, meanWidth, 0.04782608695652174, 0.06956521739130435,
                            0.013043478260869565, 0.030434782608695653, 0.2826086956521739, "CHEMISTRY"
                        )
                    }
                    // The region is anchored at marker 25 of the pair's left column and is 14
                    // marker spacings tall.
                    val filteredContours = when (subjectList[subjectIndex]) {
                        "MATHS" -> filterContoursWithinRect(
                            getCentroid(secondVerticalContours[25]), (65 * meanWidth) / 230,
                            meanDistanceOfConsecutiveContours * 14, contoursWithArea
                        )
                        "PHYSICS" -> filterContoursWithinRect(
                            getCentroid(thirdVerticalContours[25]), (65 * meanWidth) / 230,
                            meanDistanceOfConsecutiveContours * 14, contoursWithArea
                        )
                        else -> filterContoursWithinRect(
                            getCentroid(fourthVerticalContours[25]), (65 * meanWidth) / 230,
                            meanDistanceOfConsecutiveContours * 14, contoursWithArea
                        )
                    }
                    // Section IV questions sit at offset to offset + 3, so Chemistry ends at index
                    // 51, the highest answers index written.
                    val questionOffset = when (subjectList[subjectIndex]) {
                        "MATHS" -> 14
                        "PHYSICS" -> 31
                        else -> 48
                    }
                    for (i in 0..3) {
                        for (j in 0..5) {
                            for (k in 0..9) {
                                for (contour in filteredContours) {
                                    if (isPointInsideContour(adv23P2SectionFourPoints[i][j][k], contour)) {
                                        // The same lazy fill as section III is used, with six
                                        // slots. For example, marks 1, 0 and 5 in columns 0 to 2
                                        // give ["1","0","5","0","0","0"].
                                        if (answers[questionOffset + i].size == 0) repeat(6) { answers[questionOffset + i].add("0") }
                                        answers[questionOffset + i][j] = k.toString()
                                        omrBubbles[questionOffset + i][j] = adv23P2SectionFourPoints[i][j][k]
                                    }
                                }
                            }
                        }
                    }
                }
                // This is reached only when all five columns were complete, after every section
                // has been written.
                isSuccess = true
            }
            isSuccess
        }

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
        // Nothing happens until an analysis pass has stored a marker set.
        if (mainData.size < 1) return
        val firstVerticalContours = mainData[0].firstVerticalContours
        val lastVerticalContours = mainData[0].lastVerticalContours
        val thirdVerticalContours = mainData[0].thirdVerticalContours
        val secondVerticalContours = mainData[0].secondVerticalContours
        val fourthVerticalContours = mainData[0].fourthVerticalContours
        // This repeats the completeness check from analysis, because indexes such as marker 25 are
        // used below.
        if (!(firstVerticalContours.size == 40 && secondVerticalContours.size == 40 && thirdVerticalContours.size == 40 && fourthVerticalContours.size == 40 && lastVerticalContours.size == 40)) {
            return
        }
        // Recomputing both scales from the stored markers keeps every grid here identical to the
        // one used during detection.
        val meanWidth = meanWidth(firstVerticalContours, lastVerticalContours)
        val meanDistanceOfConsecutiveContours = meanDistanceOfConsecutiveContours(firstVerticalContours)
        // Map the touch position from screen coordinates to bitmap coordinates
        val touchX = bitmap.value.width * (xTouch / screenWidth.toDouble())
        val touchY = bitmap.value.height * (yTouch / screenWidth.toDouble())
        // By the way it is used, first is the subject, or "ROLL" for the roll number block, and
        // second is the section label.
        val bubbleTouched = getAdv2023P2TouchedRegion(
            touchX,
            touchY,
            mainData[0], meanWidth, meanDistanceOfConsecutiveContours
        )
        val subject = bubbleTouched.first
        // The roll number test comes first and looks at the subject; every other branch is chosen
        // by the section label.
        when {
            subject == "ROLL" -> {
                val sevenDigitRollNumberPoints = getSevenDigitRollNumberPoints(
                    firstVerticalContours.subList(0, 6),
                    secondVerticalContours.subList(0, 6),
                    meanWidth, meanDistanceOfConsecutiveContours, 0.05357142857142857, 0.027857142857142858, 0.35673758865248223)
                for (i in 0..6) {
                    for (j in 0..9) {
                        // A bubble counts as touched within 0.30 marker spacings of the tap, for
                        // example 12 pixels for a spacing of 40. Roll edits are skipped while
                        // answers[0] is empty.
                        if (distance(sevenDigitRollNumberPoints[i][j], Point(touchX, touchY)) < meanDistanceOfConsecutiveContours * 0.30 && answers[0].size > 0) {
                            // Tapping the digit already chosen clears that position to "X";
                            // tapping any other digit replaces it.
                            if (answers[0].size > 0 && answers[0][i] == j.toString()) {
                                answers[0][i] = "X"
                                rollNumberBubbles[i] = Point(0.0, 0.0)
                            } else {
                                answers[0][i] = j.toString()
                                rollNumberBubbles[i] = sevenDigitRollNumberPoints[i][j]
                            }
                        }
                    }
                }
            }

            bubbleTouched.second == "I" -> {
                val adv23P2SectionOnePoints: ArrayList<ArrayList<Point>> = when (subject) {
                    "MATHS" -> getAdv23P2SectionOnePoints(
                        firstVerticalContours,
                        secondVerticalContours,
                        meanWidth,
                        0.043478260869565216,
                        0.021739130434782608,
                        0.2826086956521739,
                        "MATHS"
                    )

                    "PHYSICS" -> getAdv23P2SectionOnePoints(
                        firstVerticalContours,
                        secondVerticalContours,
                        meanWidth,
                        0.043478260869565216,
                        0.021739130434782608,
                        0.2826086956521739,
                        "PHYSICS"
                    )

                    else -> getAdv23P2SectionOnePoints(
                        firstVerticalContours,
                        secondVerticalContours,
                        meanWidth,
                        0.043478260869565216,
                        0.021739130434782608,
                        0.2826086956521739,
                        "CHEMISTRY"
                    )
                }
                val questionOffset = when (subject) {
                    "MATHS" -> 1
                    "PHYSICS" -> 18
                    else -> 35
                }
                for (i in 0..3) {
                    for (j in 0..3) {
                        if (distance(
                                adv23P2SectionOnePoints[i][j],
                                Point(touchX, touchY)
                            ) < meanDistanceOfConsecutiveContours * 0.30
                        ) {
                            // Tapping the current option leaves a single empty string rather than
                            // an empty list. Any other tap replaces the entry with just the tapped
                            // option.
                            if (answers[questionOffset + i].size > 0 && answers[questionOffset + i][0] == j.toString()) {
                                answers[questionOffset + i][0] = ""
                                omrBubbles[questionOffset + i][0] = Point(0.0, 0.0)
                            } else {
                                answers[questionOffset + i].clear()
                                answers[questionOffset + i].add(j.toString())
                                omrBubbles[questionOffset + i][0] = adv23P2SectionOnePoints[i][j]
                            }
                        }
                    }
                }
            }

            // Section II taps toggle membership, so options are added or removed one at a time.
            bubbleTouched.second == "II" -> {
                val adv23P2SectionTwoPoints: ArrayList<ArrayList<Point>> = when (subject) {
                    "MATHS" -> getAdv23P2SectionTwoPoints(
                        firstVerticalContours,
                        secondVerticalContours,
                        meanWidth,
                        0.17391304347826086,
                        0.021739130434782608,
                        0.2826086956521739,
                        "MATHS"
                    )

                    "PHYSICS" -> getAdv23P2SectionTwoPoints(
                        firstVerticalContours,
                        secondVerticalContours,
                        meanWidth,
                        0.17391304347826086,
                        0.021739130434782608,
                        0.2826086956521739,
                        "PHYSICS"
                    )

                    else -> getAdv23P2SectionTwoPoints(
                        firstVerticalContours,
                        secondVerticalContours,
                        meanWidth,
                        0.17391304347826086,
                        0.021739130434782608,
                        0.2826086956521739,
                        "CHEMISTRY"
                    )
                }
                val questionOffset = when (subject) {
                    "MATHS" -> 5
                    "PHYSICS" -> 22
                    else -> 39
                }
                for (i in 0..2) {
                    for (j in 0..3) {
                        if (distance(
                                adv23P2SectionTwoPoints[i][j],
                                Point(touchX, touchY)
                            ) < meanDistanceOfConsecutiveContours * 0.30
                        ) {
                            // A tapped option that is present is removed and its bubble reset. One
                            // that is absent is appended at the end, so the list follows tap order
                            // rather than option order.
                            val index = answers[questionOffset + i].indexOf(j.toString())
                            if (index != -1) {
                                answers[questionOffset + i].removeAt(index)
                                omrBubbles[questionOffset + i][j] = Point(0.0, 0.0)
                            } else {
                                answers[questionOffset + i].add(j.toString())
                                omrBubbles[questionOffset + i][j] = adv23P2SectionTwoPoints[i][j]
                            }
                        }
                    }
                }
            }

            // Section III taps only set digits and never clear them: tapping the chosen digit
            // again rewrites the same value.
            bubbleTouched.second == "III" -> {
                val adv23P2SectionThreePoints: ArrayList<ArrayList<ArrayList<Point>>> = when (subject) {
                    "MATHS" -> getAdv23P2SectionThreePoints(
                        secondVerticalContours,
                        thirdVerticalContours,
                        meanWidth,
                        0.04782608695652174,
                        0.013043478260869565,
                        0.030434782608695653,
                        0.2826086956521739,
                        "MATHS"
                    )

                    "PHYSICS" -> getAdv23P2SectionThreePoints(
                        thirdVerticalContours,
                        fourthVerticalContours,
                        meanWidth,
                        0.04782608695652174,
                        0.013043478260869565,
                        0.030434782608695653,
                        0.2826086956521739,
                        "PHYSICS"
                    )

                    else -> getAdv23P2SectionThreePoints(
                        fourthVerticalContours,
                        lastVerticalContours,
                        meanWidth,
                        0.04782608695652174,
                        0.013043478260869565,
                        0.030434782608695653,
                        0.2826086956521739,
                        "CHEMISTRY"
                    )
                }
                val questionOffset = when (subject) {
                    "MATHS" -> 8
                    "PHYSICS" -> 25
                    else -> 42
                }
                for (i in 0..5) {
                    for (j in 0..3) {
                        for (k in 0..9) {
                            if (distance(adv23P2SectionThreePoints[i][j][k], Point(touchX, touchY)) < meanDistanceOfConsecutiveContours * 0.30) {
                                // The entry is lazily filled with four "0" slots exactly as during
                                // analysis, so a tap on an unread question creates all four
                                // columns.
                                if (answers[questionOffset + i].size == 0) repeat(4) { answers[questionOffset + i].add("0") }
                                answers[questionOffset + i][j] = k.toString()
                                omrBubbles[questionOffset + i][j] = adv23P2SectionThreePoints[i][j][k]
                            }
                        }
                    }
                }
            }

            else -> {
                // Every section label other than I, II and III reaches this branch, so a tap in
                // any other area changes state only if it lands within the radius of a section IV
                // bubble.
                val adv23P2SectionFourPoints: ArrayList<ArrayList<ArrayList<Point>>> = when (subject) {
                    "MATHS" -> getAdv23P2SectionFourPoints(
                        secondVerticalContours,
                        thirdVerticalContours,
                        meanWidth,
                        0.04782608695652174,
                        0.06956521739130435,
                        0.013043478260869565,
                        0.030434782608695653,
                        0.2826086956521739,
                        "MATHS"
                    )
                    "PHYSICS" -> getAdv23P2SectionFourPoints(
                        thirdVerticalContours,
                        fourthVerticalContours,
                        meanWidth,
                        0.04782608695652174,
                        0.06956521739130435,
                        0.013043478260869565,
                        0.030434782608695653,
                        0.2826086956521739,
                        "PHYSICS"
                    )
                    else -> getAdv23P2SectionFourPoints(
                        fourthVerticalContours,
                        lastVerticalContours,
                        meanWidth,
                        0.04782608695652174,
                        0.06956521739130435,
                        0.013043478260869565,
                        0.030434782608695653,
                        0.2826086956521739,
                        "CHEMISTRY"
                    )
                }
                val questionOffset = when (subject) {
                    "MATHS" -> 14
                    "PHYSICS" -> 31
                    else -> 48
                }
                for (i in 0..3) {
                    for (j in 0..5) {
                        for (k in 0..9) {
                            if (distance(
                                    adv23P2SectionFourPoints[i][j][k],
                                    Point(touchX, touchY)
                                ) < meanDistanceOfConsecutiveContours * 0.30
                            ) {
                                // Six "0" slots are laid out on first use, and then only the
                                // tapped column is overwritten.
                                if (answers[questionOffset + i].size == 0) repeat(6) { answers[questionOffset + i].add("0") }
                                answers[questionOffset + i][j] = k.toString()
                                omrBubbles[questionOffset + i][j] = adv23P2SectionFourPoints[i][j][k]
                            }
                        }
                    }
                }
            }
        }
        // The callback gets the same list that was changed in place, and it runs even when the tap
        // matched no bubble.
        onAnswerSelected.invoke(answers)
    }
}
