/*
 * Reads a photographed answer sheet laid out around four columns of black marker dots, turns its
 * filled bubbles into answer strings, and lets the user correct them by tapping. analysisHelper
 * finds the dots and outlines them. When every column holds 21 dots, it takes a horizontal scale
 * from the box width and a vertical one from the dot spacing, and stores the dot set in mainData.
 * It then scans a seven-digit roll number and three sections for each of three subjects, writing
 * the values to answers and the bubble centres to omrBubbles and rollNumberBubbles.
 * markSelectedOption rebuilds the same bubble grids from the stored dot set, finds the bubble
 * nearest a tap and toggles it in those same lists, so taps only take effect once mainData holds a
 * detection. Both methods share one slot layout in answers: slot 0 for the roll number, then 20
 * slots per subject starting at 1, 21 and 41.
 */
package com.elretor.admin.omr

import android.graphics.Bitmap
import android.util.MutableBoolean
import androidx.compose.runtime.MutableState
import com.google.gson.Gson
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
 * The string passed to OmrReaderActivity identifies this sheet layout; the two overrides below
 * supply the detection and tap editing specific to it.
 */
class CameraActivityJeeAdv15P1 : OmrReaderActivity(
    "2k15_paper_1"
) {
    /**
     * Returns true only when all four marker columns are complete. The read-only list parameters
     * are cast to mutable types on the next line, so callers must pass lists that really support
     * set, clear and add. answers and omrBubbles need at least 61 entries because slot 60 is the
     * highest one written. Each section-three entry of omrBubbles needs 20 points and each
     * section-two entry needs 4. rollNumberBubbles needs 7.
     */
    override val analysisHelper: (Mat, Mat, List<ArrayList<String>>, List<ArrayList<Point>>, List<Point>, MutableState<Bitmap>, MutableBoolean, List<PrimePoints>, MutableState<Int>) -> Boolean =
        { src, transformed, answers, omrBubbles, rollNumberBubbles, cameraBitmap, freezeCamera, mainData, flag ->
            val answers = answers as MutableList<ArrayList<String>>; val rollNumberBubbles = rollNumberBubbles as MutableList<Point>; val mainData = mainData as MutableList<PrimePoints>
            var found = false

            val adv15PaperPoints = detectAdv15Points(transformed, 0.2801418439716312, 0.6428571428571429)
            val firstVerticalContours = adv15PaperPoints.firstVerticalContours
            val secondVerticalContours = adv15PaperPoints.secondVerticalContours
            val thirdVerticalContours = adv15PaperPoints.thirdVerticalContours
            val lastVerticalContours = adv15PaperPoints.lastVerticalContours

            val allContours = adv15PaperPoints.allContours

            val size = firstVerticalContours.size
                var i = 0
                while (i < size) {
                    // Every detected dot of each column is outlined on src, even when detection is
                    // incomplete, so the preview shows what was found; the four loops differ only
                    // in the list they draw.
                    Imgproc.drawContours(
                        src,
                        firstVerticalContours,
                        i,
                        Scalar(0.0, 255.0, 0.0),
                        2
                    )
                    i++
                }
            val size1 = lastVerticalContours.size
                var i1 = 0
                while (i1 < size1) {
                    Imgproc.drawContours(
                        src,
                        lastVerticalContours,
                        i1,
                        Scalar(0.0, 255.0, 0.0),
                        2
                    )
                    i1++
                }
            val size2 = secondVerticalContours.size
                var i2 = 0
                while (i2 < size2) {
                    Imgproc.drawContours(
                        src,
                        secondVerticalContours,
                        i2,
                        Scalar(0.0, 255.0, 0.0),
                        2
                    )
                    i2++
                }
            val size3 = thirdVerticalContours.size
                var i3 = 0
                while (i3 < size3) {
                    Imgproc.drawContours(
                        src,
                        thirdVerticalContours,
                        i3,
                        Scalar(0.0, 255.0, 0.0),
                        2
                    )
                    i3++
                }


            if (firstVerticalContours.size == 21 && secondVerticalContours.size == 21 && thirdVerticalContours.size == 21 && lastVerticalContours.size == 21) {
                // Found all contours
                found = true
                // The 21-dot check guards the grids below, which pick dots by fixed index (0, 7,
                // 14 and the first six), so a partial column would misplace every bubble. All
                // later bubble tests search only this area-filtered contour list.
                val allFilteredContours = filterContoursWithArea(allContours, 40, null)
                // Horizontal unit for the whole sheet: every window width below is a fraction of
                // it. For example, a box width of 140 px gives a roll-number window 140 * 50.5 /
                // 140 = 50.5 px wide.
                val widthOfBlackBox = meanWidth(firstVerticalContours, lastVerticalContours)
                // Vertical unit: the mean gap between neighbouring dots of the first column. It
                // sets window heights as six or seven gaps and, in markSelectedOption, the 0.3-gap
                // tap radius.
                val spacingBetweenFirstVerticalContours =
                    meanDistanceOfConsecutiveContours(firstVerticalContours)

                // markSelectedOption reads only element 0 of mainData, so clearing before adding
                // makes taps use the latest complete detection rather than an older frame.
                mainData.clear()
                mainData.add(             adv15PaperPoints)

                // Builds a 7 by 10 grid of bubble centres from the first six dots of the third and
                // last columns, indexed as [digit position][digit value].
                val rollNumberPoints = getSevenDigitRollNumberPoints(
                    thirdVerticalContours.subList(0, 6),
                    lastVerticalContours.subList(0, 6),
                    widthOfBlackBox,
                    spacingBetweenFirstVerticalContours,
                    0.1542857142857143,
                    0.025,
                    0.35673758865248223
                )
                val centroid =
                    getCentroid(thirdVerticalContours[0]) // Centroid of first Dot
                // Only contours inside a window taken from the centroid of the third column's
                // first dot are considered. The window is 50.5/140 of the box width wide and six
                // dot gaps tall, so marks in other sections are not read as roll digits.
                val filteredContours = filterContoursWithinRect(
                    centroid,
                    (widthOfBlackBox * 50.5) / 140.0,
                    (spacingBetweenFirstVerticalContours * 6).toDouble(),
                    allFilteredContours
                )
                // Holds, for each of the seven positions, every value found filled before the
                // validation below.
                val subQno = buildList<ArrayList<String>>(7) { repeat(7) { add(ArrayList()) } }
                for (index2 in 0..6) {
                    for (digit in 0..9) {
                        Imgproc.circle(
                            src,
                            rollNumberPoints[index2][digit],
                            1,
                            Scalar(
                                255.0,
                                0.0,
                                0.0
                            ),
                            1
                        )
                        // Each point is tested against every candidate contour, so a value is
                        // appended once per contour that contains it. Two overlapping contours on
                        // one bubble therefore also make the position invalid.
                        for (contour in filteredContours) {
                            if (isPointInsideContour(rollNumberPoints[index2][digit], contour)) {
                                rollNumberBubbles[index2] = rollNumberPoints[index2][digit]
                                subQno[index2].add(digit.toString())
                            }
                        }
                    }
                    // A digit needs exactly one marked bubble, otherwise it is invalid
                    if (subQno[index2].size != 1) {
                        // Because the test is != 1, an empty position becomes "X" as well as a
                        // doubly marked one. For example, values 3 and 5 found at position 2 give
                        // ["3", "5"], which becomes ["X"] with point (0, 0). After this, every
                        // position holds exactly one string.
                        subQno[index2].clear()
                        subQno[index2].add("X")
                        rollNumberBubbles[index2] = Point(0.0, 0.0)
                    }
                }
                // answers[0] ends up with exactly seven entries, each a digit or "X".
                // markSelectedOption relies on this when it indexes positions 0 to 6.
                answers[0] = subQno.flatten() as ArrayList<String>

                // The subject strings choose both the grid builder's branch and the slot offsets.
                // Each subject's block of 20 slots holds 8 section-one, 10 section-two and 2
                // section-three questions.
                val s = listOf<String>("PHYSICS", "CHEMISTRY", "MATHS")
                for (i in s.indices) {
                    // Section one grid: 8 questions by 10 digit values, placed between the first
                    // and second columns and indexed [question][value].
                    val sectionOnePoints = getAdv15P1SectionOnePoints(
                        firstVerticalContours,
                        secondVerticalContours,
                        widthOfBlackBox,
                        0.0498220640569395,
                        0.025714285714285714,
                        0.28113879003558717,
                        s[i]
                    )
                    // The window is anchored at dot 0, 7 or 14 of the first column and is
                    // 39.5/140.5 of the box width wide. The maths window is seven gaps tall
                    // instead of six.
                    val sectionOneContours = when(s[i]){
                        "PHYSICS" -> {
                            val centroid =
                                getCentroid(firstVerticalContours[0]) // Centroid of first Dot
                            filterContoursWithinRect(
                                centroid,
                                (widthOfBlackBox * 39.5) / 140.5,
                                (spacingBetweenFirstVerticalContours * 6).toDouble(),
                                allFilteredContours
                            )
                        }
                        "CHEMISTRY" -> {
                            val centroid =
                                getCentroid(firstVerticalContours[7]) // Centroid of 8th Dot
                            filterContoursWithinRect(
                                centroid,
                                (widthOfBlackBox * 39.5) / 140.5,
                                (spacingBetweenFirstVerticalContours * 6).toDouble(),
                                allFilteredContours
                            )
                        }
                        else -> {
                            val centroid =
                                getCentroid(firstVerticalContours[14]) // Centroid of 15th Dot
                            filterContoursWithinRect(
                                centroid,
                                (widthOfBlackBox * 39.5) / 140.5,
                                (spacingBetweenFirstVerticalContours * 7).toDouble(),
                                allFilteredContours
                            )
                        }
                    }

                    // Physics questions land in slots 1 to 8, chemistry in 21 to 28 and maths in
                    // 41 to 48.
                    val elementIndex = when(s[i]) {
                        "PHYSICS" -> 1
                        "CHEMISTRY" -> 21
                        else -> 41
                    }

                    for (index2 in 0..7) {
                        for (index3 in 0..9) {
                            Imgproc.circle(
                                src, sectionOnePoints[index2][index3], 1, Scalar(
                                    255.0,
                                    0.0,
                                    0.0
                                ), 1
                            )
                             for (contour in sectionOneContours) {
                                if (isPointInsideContour(sectionOnePoints[index2][index3], contour)) {
                                    // Each filled value is appended, and its centre goes to
                                    // element 0 of the question's omrBubbles entry, so a later
                                    // value overwrites an earlier one there.
                                    answers[index2+ elementIndex].add(index3.toString())
                                    omrBubbles[index2+ elementIndex][0] = sectionOnePoints[index2][index3]
                                }
                             }
                        }

                        // More than one value leaves the question blank: the list is emptied and
                        // the point reset to (0, 0). Unlike the roll number, a question with no
                        // mark stays an empty list rather than becoming "X".
                        if (answers[index2+ elementIndex].size > 1) {
                            answers[index2+ elementIndex].clear()
                            omrBubbles[index2+ elementIndex][0] =
                                Point(0.0, 0.0) // Clear the points if invalid
                        }
                    }
                }

                for (i in s.indices) {
                    // Section two grid: 10 questions by 4 options, between the second and third
                    // columns, indexed [row][option].
                    val sectionTwoPoints = getAdv15P1SectionTwoPoints(
                        secondVerticalContours,
                        thirdVerticalContours,
                        widthOfBlackBox,
                        0.0498220640569395,
                        0.025714285714285714,
                        0.35673758865248223,
                        s[i]
                    )

                    // The window is anchored at dot 0, 7 or 14 of the second column and is
                    // 25.3/141 of the box width wide; again maths spans seven gaps.
                    val sectionTwoContours = when(s[i]) {
                        "PHYSICS" -> {
                            val centroid =
                                getCentroid(secondVerticalContours[0]) // Centroid of first Dot
                            filterContoursWithinRect(
                                centroid,
                                (widthOfBlackBox * 25.3) / 141,
                                (spacingBetweenFirstVerticalContours * 6).toDouble(),
                                allFilteredContours
                            )
                        }
                        "CHEMISTRY" -> {
                            val centroid =
                                getCentroid(secondVerticalContours[7]) // Centroid of 8th Dot
                            filterContoursWithinRect(
                                centroid,
                                (widthOfBlackBox * 25.3) / 141,
                                (spacingBetweenFirstVerticalContours * 6).toDouble(),
                                allFilteredContours
                            )
                        }
                        else -> {
                            val centroid =
                                getCentroid(secondVerticalContours[14]) // Centroid of 15th Dot
                            filterContoursWithinRect(
                                centroid,
                                (widthOfBlackBox * 25.3) / 141,
                                (spacingBetweenFirstVerticalContours * 7).toDouble(),
                                allFilteredContours
                            )
                        }
                    }

                    // Physics questions land in slots 9 to 18, chemistry in 29 to 38 and maths in
                    // 49 to 58.
                    val elementIndex = when(s[i]) {
                        "PHYSICS" -> 9
                        "CHEMISTRY" -> 29
                        else -> 49
                    }

                    for (rowIndex in 0..9) {
                        var extractedContours: ArrayList<MatOfPoint>
                        for (colIndex in 0..3) {
                            Imgproc.circle(
                                src,
                                sectionTwoPoints[rowIndex][colIndex],
                                1,
                                Scalar(255.0, 0.0, 0.0),
                                1
                            )

                            // A bubble counts as filled only when exactly one candidate contour
                            // contains it. Several options in a row may be filled, each stored at
                            // its own option index in omrBubbles, and no row is cleared for
                            // multiple marks.
                            extractedContours = ArrayList()
                            for (contour in sectionTwoContours) {
                                if (isPointInsideContour(
                                        sectionTwoPoints[rowIndex][colIndex],
                                        contour
                                    )
                                ) {
                                    extractedContours.add(contour)
                                }
                            }
                            if (extractedContours.size == 1) {
                                answers[rowIndex + elementIndex].add(colIndex.toString())
                                omrBubbles[rowIndex + elementIndex][colIndex] =
                                    sectionTwoPoints[rowIndex][colIndex]
                            }
                        }
                    }
                }

                // Maps the column index to its option letter
                val optionLetters: Map<String, String> =  mapOf("0" to "P", "1" to "Q", "2" to "R", "3" to "S", "4" to "T")

                // Section three: each subject has two matching questions, each with 4 left-hand
                // items by 5 options lettered P to T through optionLetters.
                for (i in s.indices) {
                    val paramsSectionThree = getAdv15P1SectionThreePoints(
                        secondVerticalContours,
                        thirdVerticalContours,
                        widthOfBlackBox,
                        0.20640569395017794,
                        0.025714285714285714,
                        0.35673758865248223,
                        s[i]
                    )

                    // Uses the same anchors as section two but a wider window, 50.3/141 of the box
                    // width.
                    val sectionThreeContours = when(s[i]) {
                        "PHYSICS" -> {
                            val centroid =
                                getCentroid(secondVerticalContours[0]) // Centroid of first Dot
                            filterContoursWithinRect(
                                centroid,
                                (widthOfBlackBox * 50.3) / 141,
                                (spacingBetweenFirstVerticalContours * 6).toDouble(),
                                allFilteredContours
                            )
                        }
                        "CHEMISTRY" -> {
                            val centroid =
                                getCentroid(secondVerticalContours[7]) // Centroid of 8th Dot
                            filterContoursWithinRect(
                                centroid,
                                (widthOfBlackBox * 50.3) / 141,
                                (spacingBetweenFirstVerticalContours * 6).toDouble(),
                                allFilteredContours
                            )
                        }
                        else -> {
                            val centroid =
                                getCentroid(secondVerticalContours[14]) // Centroid of 15th Dot
                            filterContoursWithinRect(
                                centroid,
                                (widthOfBlackBox * 50.3) / 141,
                                (spacingBetweenFirstVerticalContours * 7).toDouble(),
                                allFilteredContours
                            )
                        }
                    }

                    // Physics questions land in slots 19 and 20, chemistry in 39 and 40 and maths
                    // in 59 and 60.
                    val elementIndex = when(s[i]) {
                        "PHYSICS" -> 19
                        "CHEMISTRY" -> 39
                        else -> 59
                    }

                    for (rowIndex in 0..1) {
                        // Collects the letters chosen for each of this question's four items.
                        val tempo = ArrayList<ArrayList<String>>()
                        repeat(4) { tempo.add(ArrayList()) }
                        for (colIndex in 0..3) {
                            for (elemIndex in 0..4) {
                                Imgproc.circle(
                                    src,
                                    paramsSectionThree.get(rowIndex)[colIndex][elemIndex],
                                    1,
                                    Scalar(255.0, 0.0, 0.0),
                                    1
                                )

                                var extractedContours: ArrayList<MatOfPoint> =  ArrayList<MatOfPoint>()
                                for (contour in sectionThreeContours) {
                                    if (isPointInsideContour(
                                            paramsSectionThree.get(rowIndex)[colIndex][elemIndex],
                                            contour
                                        )
                                    ) {
                                        extractedContours.add(contour)
                                    }
                                }
                                // Uses the same one-contour rule as section two. The omrBubbles
                                // entry flattens item and option into index colIndex * 5 +
                                // elemIndex, from 0 to 19. For example, item 2 with option 4 (T)
                                // is stored at index 14.
                                if (extractedContours.size == 1) {
                                    omrBubbles[rowIndex + elementIndex][colIndex * 5 + elemIndex] =
                                        paramsSectionThree.get(rowIndex)[colIndex][elemIndex]
                                    optionLetters[elemIndex.toString()]?.let { tempo[colIndex].add(it) }
                                }
                            }
                        }

                        // The whole question is kept as one JSON string encoding the four letter
                        // lists, which markSelectedOption decodes with the same class. For
                        // example, item 1 marked Q and S gives a second list of ["Q", "S"].
                        val serialized = Gson().toJson(
                            MatchingColumnsAnswer(
                                tempo[0],
                                tempo[1],
                                tempo[2],
                                tempo[3]
                            )
                        )
                        if (serialized != null) {
                            // The JSON is appended to whatever the slot already holds, while
                            // markSelectedOption reads and rewrites only element 0.
                            answers[rowIndex + elementIndex].add(serialized)
                        }
                    }
                }
            }
            found
        }

    /**
     * Maps a tap to a bubble using the dot set stored in mainData rather than a fresh detection.
     * It toggles that bubble in answers and the bubble lists, then hands the same answers list to
     * onAnswerSelected.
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
        onAnswerSelected: (MutableList<ArrayList<String>>) -> Unit,
    ) {
        // There is nothing to edit until a complete detection has been stored.
        if (mainData.size < 1) {
            return
        }

        val firstContours = mainData[0].firstVerticalContours
        val lastContours = mainData[0].lastVerticalContours
        val thirdContours = mainData[0].thirdVerticalContours
        val secondContours = mainData[0].secondVerticalContours

        // Repeats the 21-dot check, so an incomplete stored set ignores the tap and skips the
        // callback.
        if (firstContours.size == 21 && secondContours.size == 21 && thirdContours.size == 21 && lastContours.size == 21) {
            // Recomputes the same two scale values as analysisHelper, so the rebuilt grids
            // coincide with those used when reading the sheet.
            val widthOfBlackBox = meanWidth(firstContours, lastContours)
            val spacingBetweenFirstVerticalContours = meanDistanceOfConsecutiveContours(firstContours)
            // Both coordinates are divided by screenWidth; x is then scaled by the bitmap width
            // and y by the bitmap height. For example, screenWidth 1080, a bitmap 720 wide and
            // xTouch 540 give x = 360.
            val x = xTouch / screenWidth.toDouble() * bitmap.value.width
            val y = bitmap.value.height * (yTouch / screenWidth.toDouble())

            // Yields the subject name, or "ROLL", together with a section label "I", "II" or
            // "III"; the branches below select on both.
            val (subject, sections) = getAdv2015P1TouchedRegion(x, y, mainData[0], widthOfBlackBox, spacingBetweenFirstVerticalContours)

            if (subject == "ROLL") {
                // Uses the same arguments as analysisHelper so the digit centres match the ones
                // stored in rollNumberBubbles.
                val rollNumberPoints = getSevenDigitRollNumberPoints(
                    thirdContours.subList(0, 6),
                    lastContours.subList(0, 6),
                    widthOfBlackBox,
                    spacingBetweenFirstVerticalContours,
                    0.1542857142857143,
                    0.025, 0.35673758865248223
                )

                for (index1 in 0..6) {
                    for (index2 in 0..9) {
                        // A bubble is hit when it lies within 0.3 dot gaps of the tap; with 40 px
                        // gaps that is 12 px. Nothing changes unless answers[0] already has
                        // entries, because it is indexed by position.
                        if (distance(
                                rollNumberPoints[index1][index2],
                                Point(x, y)
                            ) < 0.3 * spacingBetweenFirstVerticalContours && answers[0].isNotEmpty()) {
                            // Tapping the value already selected at a position reverts it to "X"
                            // and zeroes its point; tapping any other value replaces it.
                            if (answers[0].isNotEmpty() && answers[0][index1] == index2.toString()) {
                                answers[0][index1] = "X" // Remove the selection
                                rollNumberBubbles[index1] = Point(0.0, 0.0)
                            } else {
                                answers[0][index1] = index2.toString()
                                rollNumberBubbles[index1] = rollNumberPoints[index1][index2]
                            }
                        }
                    }
                }
            } else if (sections == "I") {
                // Uses the same slot offsets as analysisHelper's section one.
                val elementIndex = when(subject) {
                    "PHYSICS" -> 1
                    "CHEMISTRY" -> 21
                    else -> 41
                }

                // The three branches differ only in the subject string; any subject other than
                // physics or chemistry is treated as maths.
                val sectionOnePoints = when(subject) {
                    "PHYSICS" -> getAdv15P1SectionOnePoints(
                        firstContours,
                        secondContours,
                        widthOfBlackBox,
                        0.0498220640569395,
                        0.025714285714285714,
                        0.28113879003558717,
                        subject
                    )
                    "CHEMISTRY" -> getAdv15P1SectionOnePoints(
                        firstContours,
                        secondContours,
                        widthOfBlackBox,
                        0.0498220640569395,
                        0.025714285714285714,
                        0.28113879003558717,
                        subject
                    )
                    else -> getAdv15P1SectionOnePoints(
                        firstContours,
                        secondContours,
                        widthOfBlackBox,
                        0.0498220640569395,
                        0.025714285714285714,
                        0.28113879003558717,
                        "MATHS"
                    )
                }
                for (index2 in 0..7) {
                    for (index3 in 0..9) {
                        if (distance(sectionOnePoints[index2][index3], Point(x, y)) < 0.3 * spacingBetweenFirstVerticalContours) {
                            // Only element 0 is compared. Tapping the selected digit sets it to an
                            // empty string and zeroes the point, so the list keeps one entry.
                            // Tapping another digit replaces the whole list with that single
                            // digit.
                            if (answers[index2+ elementIndex].isNotEmpty() && answers[index2+ elementIndex][0] == index3.toString()) {
                                answers[index2+elementIndex][0] = ""
                                omrBubbles[index2+ elementIndex][0] = Point(0.0, 0.0)
                            } else {
                                answers[index2+ elementIndex].clear()
                                answers[index2+ elementIndex].add(index3.toString())
                                omrBubbles[index2+ elementIndex][0] = sectionOnePoints[index2][index3]
                            }
                        }
                    }
                }
            } else if (sections == "II") {
                // As in section one, the branches differ only in the subject string passed on.
                val sectionTwoPoints = when(subject) {
                    "PHYSICS" -> getAdv15P1SectionTwoPoints(
                        secondContours,
                        thirdContours,
                        widthOfBlackBox,
                        0.0498220640569395,
                        0.025714285714285714,
                        0.35673758865248223,
                        subject
                    )
                    "CHEMISTRY" -> getAdv15P1SectionTwoPoints(
                        secondContours,
                        thirdContours,
                        widthOfBlackBox,
                        0.0498220640569395,
                        0.025714285714285714,
                        0.35673758865248223,
                        subject
                    )
                    else -> getAdv15P1SectionTwoPoints(
                        secondContours,
                        thirdContours,
                        widthOfBlackBox,
                        0.0498220640569395,
                        0.025714285714285714,
                        0.35673758865248223,
                        "MATHS"
                    )
                }

                // Uses the same slot offsets as analysisHelper's section two.
                val elementIndex = when(subject) {
                    "PHYSICS" -> 9
                    "CHEMISTRY" -> 29
                    else -> 49
                }

                for (index2 in 0..9) {
                    for (index3 in 0..3) {
                        // Each option toggles independently: a value already present is removed
                        // and its point zeroed, otherwise it is appended, so a row may hold
                        // several options in tap order.
                        if (distance(sectionTwoPoints[index2][index3], Point(x, y)) < 0.3 * spacingBetweenFirstVerticalContours) {
                            // if already marked, unmark it and remove the value
                            val removeIndex = answers[index2 + elementIndex].indexOf(index3.toString())
                            if (removeIndex != -1) {
                                answers[index2 + elementIndex].removeAt(removeIndex)
                                omrBubbles[index2 + elementIndex][index3] = Point(0.0, 0.0)
                            } else {
                                answers[index2 + elementIndex].add(index3.toString())
                                omrBubbles[index2 + elementIndex][index3] =
                                    sectionTwoPoints[index2][index3]
                            }
                        }
                    }
                }
            } else if (sections == "III") {
                // The branches differ only in the subject string, and the arguments match
                // analysisHelper's section three so the points line up.
                val sectionThreePoints = when(subject) {
                    "PHYSICS" -> getAdv15P1SectionThreePoints(
                        secondContours,
                        thirdContours,
                        widthOfBlackBox,
                        0.20640569395017794,
                        0.025714285714285714,
                        0.35673758865248223,
                        subject
                    )
                    "CHEMISTRY" -> getAdv15P1SectionThreePoints(
                        secondContours,
                        thirdContours,
                        widthOfBlackBox,
                        0.20640569395017794,
                        0.025714285714285714,
                        0.35673758865248223,
                        subject
                    )
                    else -> getAdv15P1SectionThreePoints(
                        secondContours,
                        thirdContours,
                        widthOfBlackBox,
                        0.20640569395017794,
                        0.025714285714285714,
                        0.35673758865248223,
                        "MATHS"
                    )
                }

                val elementIndex = when(subject) {
                    "PHYSICS" -> 19
                    "CHEMISTRY" -> 39
                    else -> 59
                }

                // This map matches the one in analysisHelper; both must agree, because the stored
                // JSON holds the letters rather than the indices.
                val optionLetters: Map<String, String> =  mapOf("0" to "P", "1" to "Q", "2" to "R", "3" to "S", "4" to "T")
                for (index2 in 0..1) {
                    val tempo = ArrayList<ArrayList<String>>()
                    repeat(4) { tempo.add(ArrayList()) }

                    // Element 0 of the slot holds the JSON written by analysisHelper or by an
                    // earlier tap. An empty slot starts from four empty lists.
                    val sectionThreeAnswers = if (answers[index2 + elementIndex].isEmpty()) {
                        null
                    } else {
                        Gson().fromJson(
                            answers[index2 + elementIndex].get(0),
                            MatchingColumnsAnswer::class.java
                        )
                    }

                    if (sectionThreeAnswers != null) {
                        tempo[0].addAll(sectionThreeAnswers.a)
                        tempo[1].addAll(sectionThreeAnswers.b)
                        tempo[2].addAll(sectionThreeAnswers.c)
                        tempo[3].addAll(sectionThreeAnswers.d)
                    }

                    for (index3 in 0..3)  {
                        for (index4 in 0..4) {
                            // Every one of the 40 option centres of this question is tested, so
                            // one tap toggles at most the options that lie within the 0.3-gap
                            // radius.
                            if (distance(sectionThreePoints[index2][index3][index4], Point(x, y))
                                < spacingBetweenFirstVerticalContours * 0.3) {
                                // Toggles the letter for this item. If present, it is removed and
                                // its flattened point index3 * 5 + index4 is reset. If absent, it
                                // is appended and the point is stored at that index.
                                val removeIndex = tempo[index3].indexOf(optionLetters[index4.toString()])
                                if (removeIndex != -1) {
                                    // Unmark
                                    tempo[index3].removeAt(removeIndex)
                                    omrBubbles[index2 + elementIndex][index3*5 + index4] = Point(0.0, 0.0) // Remove the stored point too
                                } else {
                                    optionLetters[index4.toString()]?.let { tempo[index3].add(it) }
                                    omrBubbles[index2+elementIndex][index3*5+index4] = sectionThreePoints[index2][index3][index4]
                                }
                            }
                        }
                    }
                    // Re-encodes the edited lists. The result replaces element 0, or becomes it
                    // when the slot was empty, so the slot keeps a single JSON string.
                    val serialized = Gson().toJson(
                        MatchingColumnsAnswer(
                            tempo[0],
                            tempo[1],
                            tempo[2],
                            tempo[3]
                        )
                    )

                    if (serialized != null) {
                        if (answers[index2+elementIndex].isEmpty()) {
                            answers[index2+elementIndex].add(serialized)
                        } else {
                            answers[index2+elementIndex][0] = serialized
                        }
                    }
                }
            }
            // Runs after every tap on a complete dot set, even when no bubble was within reach,
            // and passes the same list instance that was edited in place.
            return onAnswerSelected(answers)
        }
    }
}
