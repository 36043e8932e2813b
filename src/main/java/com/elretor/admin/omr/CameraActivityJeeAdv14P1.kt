/*
 * Reads one OMR sheet layout from a camera frame and lets the user correct the result by touch.
 * The analysis lambda finds four columns of 21 timing marks and derives a column width and a row
 * pitch from them. From these it predicts where each roll-number and answer bubble should sit. A
 * bubble counts as filled when a detected contour encloses its predicted point. The lambda stores
 * the detected marks in mainData, and markSelectedOption later reads them to rebuild the same
 * bubble grids and toggle the bubble nearest a tap. answers[0] holds the seven roll-number digits
 * and entries 1 to 60 hold the questions. Bubble centres go into omrBubbles and rollNumberBubbles,
 * with (0,0) marking no bubble.
 */
package com.elretor.admin.omr

import android.graphics.Bitmap
import android.util.MutableBoolean
import androidx.compose.runtime.MutableState
import com.elretor.admin.PrimePoints
import com.elretor.admin.distance
import com.elretor.admin.meanDistanceOfConsecutiveContours
import com.elretor.admin.meanWidth
import com.elretor.admin.filterContoursWithinRect
import com.elretor.admin.getCentroid
import com.elretor.admin.isPointInsideContour
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc

class CameraActivityJeeAdv14P1 : OmrReaderActivity("2k14_paper_1") {
    /**
     * Returns true only when all four mark columns hold exactly 21 markers. With any other count
     * it draws the contours it found and returns false, leaving answers, bubbles and mainData
     * untouched.
     */
    override val analysisHelper: ((src: Mat, transformed: Mat, answers: List<ArrayList<String>>, omrBubbles: List<ArrayList<Point>>, rollNumberBubbles: List<Point>, cameraBitmap: MutableState<Bitmap>, freezeCamera: MutableBoolean, mainData: List<PrimePoints>, flag: MutableState<Int>) -> Boolean) =
    analysisHelper@{ src, transformed, answers, omrBubbles, rollNumberBubbles, cameraBitmap, freezeCamera, mainData, flag ->
        val answers = answers as MutableList<ArrayList<String>>; val rollNumberBubbles = rollNumberBubbles as MutableList<Point>; val mainData = mainData as MutableList<PrimePoints>
        // All later geometry comes from these columns: columns 1 and 2 bound section one, columns
        // 2 and 3 bound section two, and columns 3 and 4 bound the roll-number block.
        val primePoints = detectAdv14Points(transformed)
        val verticalContours1 = primePoints.firstVerticalContours
        val verticalContours2 = primePoints.secondVerticalContours
        val verticalContours3 = primePoints.thirdVerticalContours
        val verticalContours4 = primePoints.lastVerticalContours
        val allContours = primePoints.allContours

        // drawing all contours
        verticalContours1.indices.forEach { i ->
            Imgproc.drawContours(src, verticalContours1, i, Scalar(0.0, 255.0, 0.0), 2)
        }
        verticalContours4.indices.forEach { i ->
            Imgproc.drawContours(src, verticalContours4, i, Scalar(0.0, 255.0, 0.0), 2)
        }
        verticalContours2.indices.forEach { i ->
            Imgproc.drawContours(src, verticalContours2, i, Scalar(0.0, 255.0, 0.0), 2)
        }
        verticalContours3.indices.forEach { i ->
            Imgproc.drawContours(src, verticalContours3, i, Scalar(0.0, 255.0, 0.0), 2)
        }
        // Exactly 21 marks per column is the precondition for the fixed sublist and index
        // positions below, which reach index 20.
        if (verticalContours1.size == 21 && verticalContours2.size == 21 && verticalContours3.size == 21 && verticalContours4.size == 21) {
            // This area-filtered set is the one searched for filled bubbles in every region below.
            val contours = filterContoursWithArea(allContours, 40, null)
            // Every offset below is a fraction or multiple of verticalMeanWidth (measured from
            // columns 1 and 4) and verticalMeanHeight (row pitch along column 1), so the grid
            // scales with the sheet's size in the frame.
            val verticalMeanWidth = meanWidth(verticalContours1, verticalContours4)
            val verticalMeanHeight = meanDistanceOfConsecutiveContours(verticalContours1)
            // mainData keeps only the latest complete detection, which markSelectedOption reads as
            // mainData[0].
            mainData.clear()
            mainData.add(primePoints)
            // Builds a grid of 7 digits by 10 values, anchored on the first six marks of columns 3
            // and 4. markSelectedOption repeats this call with the same constants, so a change
            // must be made in both places.
            val rollNumberBubblePoints = getSevenDigitRollNumberPoints(
                verticalContours3.subList(0, 6),
                verticalContours4.subList(0, 6),
                verticalMeanWidth,
                verticalMeanHeight,
                startUnits = 0.05071428571428571,
                raiseUnits = 10.0 / 400.0,
                regionUnits = 1.0 / 4.0,
            )
            val rollNumberStartPoint = getCentroid(verticalContours3[0])
            // The search rectangle starts at the centroid of the top mark in column 3. With
            // verticalMeanWidth 700 px and verticalMeanHeight 40 px it is 37*700/140 = 185 px wide
            // and 6*40 = 240 px tall.
            val rollNumberRectWidth = 37.0 * verticalMeanWidth / 140.0
            val rollNumberRectHeight = 6 * verticalMeanHeight
            val rollNumberContours = filterContoursWithinRect(rollNumberStartPoint, rollNumberRectWidth, rollNumberRectHeight, contours)
            val rollNumberArray = Array(7) { arrayListOf<String>() }
            for (i in 0 until 7) {
                for (j in 0 until 10) {
                    // A value is added once for each enclosing contour, so a bubble inside two
                    // overlapping contours is also counted twice.
                    rollNumberContours.forEach { rollNumberContour ->
                        if (isPointInsideContour(rollNumberBubblePoints[i][j], rollNumberContour)) {
                            rollNumberBubbles[i] = rollNumberBubblePoints[i][j]
                            rollNumberArray[i].add(j.toString())
                        }
                    }
                }
                // A digit with no mark, several marks or a doubly counted mark becomes "X", and
                // its bubble is reset to the origin.
                if (rollNumberArray[i].size != 1) {
                    rollNumberArray[i].clear()
                    rollNumberArray[i].add("X")
                    rollNumberBubbles[i] = Point(0.0, 0.0)
                }
            }
            // The seven single-entry lists flatten into seven strings, which markSelectedOption
            // later indexes by digit position.
            answers[0] = rollNumberArray.asList().flatten() as ArrayList<String>
            // Each subject uses a block of marks at indices 0–5, 7–12 and 14–19 (the subList end
            // is exclusive). Marks 6, 13 and 20 therefore sit between blocks and are never used as
            // anchors.
            val sections = listOf("PHYSICS", "CHEMISTRY", "MATHS")
            // These ratios are scaled by the mean width and height inside
            // getAdv14P1SectionOnePoints. markSelectedOption repeats them as literals.
            val sectionOneHorizontalMeanGap = 0.07857142857142857
            val sectionOneVerticalMeanGap = 0.027142857142857142
            val sectionOneLeftXDiffRatio = 0.37142857142857144
            sections.forEachIndexed { index, section ->

                val leftContoursSectionOneSubject = when(section) {
                    "PHYSICS" -> verticalContours1.subList(0, 6)
                    "CHEMISTRY" -> verticalContours1.subList(7, 13)
                    else -> verticalContours1.subList(14, 20)
                }
                val rightContoursSectionOneSubject = when(section) {
                    "PHYSICS" -> verticalContours2.subList(0, 6)
                    "CHEMISTRY" -> verticalContours2.subList(7, 13)
                    else -> verticalContours2.subList(14, 20)
                }
                val sectionOneOmrBubblePoints = getAdv14P1SectionOnePoints(leftContoursSectionOneSubject, rightContoursSectionOneSubject, verticalMeanWidth, verticalMeanHeight, sectionOneHorizontalMeanGap, sectionOneVerticalMeanGap, sectionOneLeftXDiffRatio)
                // Bubbles are searched only inside a rectangle starting at the subject's first
                // mark in column 1. It is 51.5/140 of the mean width wide (257.5 px for a width of
                // 700) and six row pitches tall.
                val subjectContours = when(section) {
                    "PHYSICS" -> filterContoursWithinRect(getCentroid(verticalContours1[0]), 51.5*verticalMeanWidth/140.0, 6*verticalMeanHeight, contours)
                    "CHEMISTRY" -> filterContoursWithinRect(getCentroid(verticalContours1[7]), 51.5*verticalMeanWidth/140.0, 6*verticalMeanHeight, contours)
                    else -> filterContoursWithinRect(getCentroid(verticalContours1[14]), 51.5*verticalMeanWidth/140.0, 6*verticalMeanHeight, contours)
                }
                // Section one questions map to answers 1–10, 21–30 and 41–50.
                val offset = when(section) {
                    "PHYSICS" -> 1
                    "CHEMISTRY" -> 21
                    else -> 41
                }
                // Covers ten questions of four options each. Several options can be recorded for
                // one question, and each marked option keeps its own slot j in omrBubbles.
                for (i in 0 until 10) {
                    for (j in 0 until 4) {
                        val containingContours = arrayListOf<MatOfPoint>()
                        subjectContours.forEach { contour ->
                            if (isPointInsideContour(sectionOneOmrBubblePoints[i][j], contour)) {
                                containingContours.add(contour)
                            }
                        }
                        // An option counts only when exactly one contour encloses its point, so
                        // overlapping detections are dropped rather than doubled.
                        if (containingContours.size == 1) {
                            answers[i+offset].add(j.toString())
                            omrBubbles[i+offset][j] = sectionOneOmrBubblePoints[i][j]
                        }
                    }
                }
            }
            val sectionTwoHorizontalMeanGap = 0.07857142857142857
            val sectionTwoVerticalMeanGap = 0.026571428571428572
            // Section two uses a slightly smaller vertical gap and left ratio than section one,
            // and is anchored between columns 2 and 3.
            val sectionTwoLeftXDiffRatio = 0.36879432624113473
            sections.forEachIndexed { index, section ->

                val leftContoursSectionTwoSubject = when(section) {
                    "PHYSICS" -> verticalContours2.subList(0, 6)
                    "CHEMISTRY" -> verticalContours2.subList(7, 13)
                    else -> verticalContours2.subList(14, 20)
                }
                val rightContoursSectionTwoSubject = when(section) {
                    "PHYSICS" -> verticalContours3.subList(0, 6)
                    "CHEMISTRY" -> verticalContours3.subList(7, 13)
                    else -> verticalContours3.subList(14, 20)
                }
                val sectionTwoOmrBubblePoints = getAdv14P1SectionTwoPoints(leftContoursSectionTwoSubject, rightContoursSectionTwoSubject, verticalMeanWidth, verticalMeanHeight, sectionTwoHorizontalMeanGap, sectionTwoVerticalMeanGap, sectionTwoLeftXDiffRatio)
                val subjectContours = when(section) {
                    "PHYSICS" -> filterContoursWithinRect(getCentroid(verticalContours2[0]), 51.5*verticalMeanWidth/140.0, 6*verticalMeanHeight, contours)
                    "CHEMISTRY" -> filterContoursWithinRect(getCentroid(verticalContours2[7]), 51.5*verticalMeanWidth/140.0, 6*verticalMeanHeight, contours)
                    else -> filterContoursWithinRect(getCentroid(verticalContours2[14]), 51.5*verticalMeanWidth/140.0, 6*verticalMeanHeight, contours)
                }
                // Section two questions fill answers 11–20, 31–40 and 51–60, so the two sections
                // alternate in blocks of ten per subject.
                val offset = when(section) {
                    "PHYSICS" -> 11
                    "CHEMISTRY" -> 31
                    else -> 51
                }
                // Each section-two question is one digit chosen from ten bubbles, and only slot 0
                // of omrBubbles is used for it.
                for (i in 0 until 10) {
                    for (j in 0 until 10) {
                        subjectContours.forEach { contour ->
                            if (isPointInsideContour(sectionTwoOmrBubblePoints[i][j], contour)) {
                                answers[i+offset].add(j.toString())
                                omrBubbles[i+offset][0] = sectionTwoOmrBubblePoints[i][j]
                            }
                        }
                    }
                    // more than one marked digit makes the answer invalid
                    if (answers[i+offset].size > 1) {
                        answers[i+offset].clear()
                        omrBubbles[i+offset][0] = Point(0.0, 0.0)
                    }
                }
            }
            // True is returned even when some bubbles were unreadable; those appear as "X" digits
            // or empty answer lists.
            return@analysisHelper true
        } else return@analysisHelper false
    }

    /**
     * Toggles the bubble nearest a tap, using the marks stored by the last complete analysis. It
     * does nothing when nothing is stored. It also does nothing when the stored columns lack 21
     * marks.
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
        if (mainData.size < 1) return
        val verticalContours1 = mainData[0].firstVerticalContours
        val verticalContours4 = mainData[0].lastVerticalContours
        val verticalContours3 = mainData[0].thirdVerticalContours
        val verticalContours2 = mainData[0].secondVerticalContours
        // The 21-mark check repeats the analysis precondition, because the stored detection is
        // reused with the same fixed indices.
        if (verticalContours1.size == 21 && verticalContours2.size == 21 && verticalContours3.size == 21 && verticalContours4.size == 21) {
            val verticalMeanWidth = meanWidth(verticalContours1, verticalContours4)
            val verticalMeanHeight = meanDistanceOfConsecutiveContours(verticalContours1)
            // touch position scaled to bitmap pixels
            val xPixels = bitmap.value.width * (xTouch / screenWidth.toDouble())
            val yPixels = bitmap.value.height * (yTouch / screenWidth.toDouble())
            // The touched region decides which grid is rebuilt, and a subject of "ROLL" is checked
            // before the section name.
            val (subject, sectionNumber) = getAdv2014P1TouchedRegion(xPixels, yPixels, mainData[0], verticalMeanWidth, verticalMeanHeight)
            if (subject == "ROLL") {
                val rollNumberBubblePoints = getSevenDigitRollNumberPoints(
                    verticalContours3.subList(0, 6),
                    verticalContours4.subList(0, 6),
                    verticalMeanWidth,
                    verticalMeanHeight,
                    startUnits = 0.05071428571428571,
                    raiseUnits = 10.0 / 400.0,
                    regionUnits = 1.0 / 4.0,
                )
                for (i in 0 until 7) {
                    for (j in 0 until 10) {
                        // A tap selects a bubble when it lies within 0.3 row pitch of the bubble's
                        // predicted centre; with a pitch of 40 px that is 12 px. Roll edits are
                        // skipped while answers[0] is empty.
                        if (distance(rollNumberBubblePoints[i][j], Point(xPixels, yPixels)) < verticalMeanHeight*0.3
                            && answers[0].size > 0) {
                            // Tapping the value already chosen for a digit clears it to "X";
                            // tapping another value replaces it.
                            if (answers[0].size > 0 && answers[0][i] == j.toString()) {
                                answers[0][i] = "X"
                                rollNumberBubbles[i] = Point(0.0, 0.0)
                            } else {
                                answers[0][i] = j.toString()
                                rollNumberBubbles[i] = rollNumberBubblePoints[i][j]
                            }
                        }
                    }
                }
            } else if (sectionNumber == "I") {
                // These calls use the same sublists and constants as analysisHelper, so the tap
                // grid lines up with the bubbles found during scanning.
                val omrBubblePoints = when(subject) {
                    "PHYSICS" -> {
                        getAdv14P1SectionOnePoints(verticalContours1.subList(0, 6), verticalContours2.subList(0, 6), verticalMeanWidth, verticalMeanHeight, 0.07857142857142857, 0.027142857142857142, 0.37142857142857144)
                    }
                    "CHEMISTRY" ->  {
                        getAdv14P1SectionOnePoints(verticalContours1.subList(7, 13), verticalContours2.subList(7, 13), verticalMeanWidth, verticalMeanHeight, 0.07857142857142857, 0.027142857142857142, 0.37142857142857144)
                    }
                    else -> {
                        getAdv14P1SectionOnePoints(verticalContours1.subList(14, 20), verticalContours2.subList(14, 20), verticalMeanWidth, verticalMeanHeight, 0.07857142857142857, 0.027142857142857142, 0.37142857142857144)
                    }
                }
                val offset = when(subject) {
                    "PHYSICS" -> 1
                    "CHEMISTRY" -> 21
                    else -> 41
                }
                for (i in 0 until 10) {
                    for (j in 0 until 4) {
                        if (distance(omrBubblePoints[i][j], Point(xPixels, yPixels)) < verticalMeanHeight*0.3) {
                            // Section one options toggle independently: a listed option is removed
                            // and its bubble reset, otherwise it is appended with its centre.
                            val pos = answers[i+offset].indexOf(j.toString())
                            if (pos != -1) {
                                answers[i+offset].removeAt(pos)
                                omrBubbles[i+offset][j] = Point(0.0, 0.0)
                            } else {
                                answers[i + offset].add(j.toString())
                                omrBubbles[i+offset][j] = omrBubblePoints[i][j]
                            }
                        }
                    }
                }
            } else if (sectionNumber == "II") {
                val sectionTwoBubblePoints = when(subject) {
                    "PHYSICS" -> {
                        getAdv14P1SectionTwoPoints(verticalContours2.subList(0, 6), verticalContours3.subList(0, 6), verticalMeanWidth, verticalMeanHeight, 0.07857142857142857, 0.026571428571428572, 0.36879432624113473)
                    }
                    "CHEMISTRY" ->  {
                        getAdv14P1SectionTwoPoints(verticalContours2.subList(7, 13), verticalContours3.subList(7, 13), verticalMeanWidth, verticalMeanHeight, 0.07857142857142857, 0.026571428571428572, 0.36879432624113473)
                    }
                    else -> {
                        getAdv14P1SectionTwoPoints(verticalContours2.subList(14, 20), verticalContours3.subList(14, 20), verticalMeanWidth, verticalMeanHeight, 0.07857142857142857, 0.026571428571428572, 0.36879432624113473)
                    }
                }
                val offset = when(subject) {
                    "PHYSICS" -> 11
                    "CHEMISTRY" -> 31
                    else -> 51
                }
                for (i in 0 until 10) {
                    for (j in 0 until 10) {
                        if (distance(sectionTwoBubblePoints[i][j], Point(xPixels, yPixels)) < verticalMeanHeight*0.3) {
                            // Tapping the recorded digit blanks it to an empty string but keeps
                            // the entry, whereas scanning clears the list. Tapping any other digit
                            // replaces whatever was there.
                            if (answers[i+offset].size > 0 && answers[i+offset][0] == j.toString()) {
                                answers[i+offset][0] = ""
                                omrBubbles[i+offset][0] = Point(0.0, 0.0)
                            } else {
                                answers[i+offset].clear()
                                answers[i+offset].add(j.toString())
                                omrBubbles[i+offset][0] = sectionTwoBubblePoints[i][j]
                            }
                        }
                    }
                }
            }
            // Runs whenever the 21-mark check passes, even if the tap hit no bubble. It receives
            // the same list that was edited in place.
            onAnswerSelected(answers)
        }
    }
}
