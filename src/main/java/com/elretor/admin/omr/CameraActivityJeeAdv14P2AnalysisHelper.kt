/*
 * Reads answers from the transformed image. detectAdv14Points finds four vertical columns of
 * marker contours plus all contours, and the markers are outlined on src for display. Only when
 * each column holds exactly 21 markers does it store the layout in mainData and decode a
 * seven-digit roll number into answers[0]. It then reads sections I, II and III for Physics,
 * Chemistry and Maths, in that order, into answers and omrBubbles. Bubble positions come from grid
 * helpers scaled by marker spacing, and a bubble counts as filled when it lies inside a contour
 * from the matching region; the Boolean result reports whether the frame was read.
 */
package com.elretor.admin.omr

import android.graphics.Bitmap
import android.util.Log
import android.util.MutableBoolean
import androidx.compose.runtime.MutableState
import com.elretor.admin.PrimePoints
import com.elretor.admin.getCentroid
import com.elretor.admin.isPointInsideContour
import com.elretor.admin.filterContoursWithinRect
import com.elretor.admin.meanDistanceOfConsecutiveContours
import com.elretor.admin.meanWidth
import kotlin.jvm.functions.Function9
import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc

/**
 * Implemented as a Function9 object so it can be passed where a nine-argument function is
 * expected. It keeps no state, and all results go through the mutable arguments and the return
 * value.
 */
internal object CameraActivityJeeAdv14P2AnalysisHelper: Function9<Mat, Mat, MutableList<ArrayList<String>>, MutableList<ArrayList<Point>>, MutableList<Point>, MutableState<Bitmap>, MutableBoolean, MutableList<PrimePoints>, MutableState<Int>, Boolean> {
    override fun invoke(
        src: Mat,
        transformed: Mat,
        answers: MutableList<ArrayList<String>>,
        omrBubbles: MutableList<ArrayList<Point>>,
        rollNumberBubbles: MutableList<Point>,
        cameraBitmap: MutableState<Bitmap>,
        freezeCamera: MutableBoolean,
        mainData: MutableList<PrimePoints>,
        flag: MutableState<Int>
    ): Boolean {
        // points is kept whole because it is the object stored in mainData and later read by the
        // tap handler.
        val points = detectAdv14Points(transformed)
        var firstVerticalContours = points.firstVerticalContours
        var secondVerticalContours = points.secondVerticalContours
        var thirdVerticalContours = points.thirdVerticalContours
        var lastVerticalContours = points.lastVerticalContours
        var allContours = points.allContours
        // Outlines are drawn on src before the count check, so markers show in green with
        // thickness 2 even on frames that are rejected.
        for(i in firstVerticalContours.indices){
            Imgproc.drawContours(
                src,
                firstVerticalContours,
                i,
                Scalar(0.0, 255.0, 0.0),
                2
            )
        }
        for(i in lastVerticalContours.indices){
            Imgproc.drawContours(
                src,
                lastVerticalContours,
                i,
                Scalar(0.0, 255.0, 0.0),
                2
            )
        }
        for(i in secondVerticalContours.indices){
            Imgproc.drawContours(
                src,
                secondVerticalContours,
                i,
                Scalar(0.0, 255.0, 0.0),
                2
            )
        }
        for(i in thirdVerticalContours.indices){
            Imgproc.drawContours(
                src,
                thirdVerticalContours,
                i,
                Scalar(0.0, 255.0, 0.0),
                2
            )
        }
        Log.d("count",
            firstVerticalContours.size.toString()+" "+secondVerticalContours.size+" "
                    +thirdVerticalContours.size+" "+lastVerticalContours.size)
        // Every later slice and index assumes 21 markers per column: ranges 0–5, 7–12 and 14–19,
        // plus markers 0, 7 and 14. Otherwise only the drawing and the log happen, and false is
        // returned.
        if(firstVerticalContours.size==21 && secondVerticalContours.size==21 &&
            thirdVerticalContours.size==21 && lastVerticalContours.size==21){

            // allContours is narrowed by area with threshold 40 before any bubble test. The column
            // marker lists keep everything detected.
            allContours = filterContoursWithArea(allContours,40,null)

            val meanWidth = meanWidth(firstVerticalContours, lastVerticalContours)
            val meanDist = meanDistanceOfConsecutiveContours(firstVerticalContours)
            // Replacing rather than appending keeps mainData at one entry, the layout of the
            // latest accepted frame, which markSelectedOption reads as mainData[0].
            mainData.clear()
            mainData.add(
                points
            )
            // Built with the same arguments as in markSelectedOption, so stored bubble points and
            // tap targets coincide.
            val rollNumberPoints = getSevenDigitRollNumberPoints(thirdVerticalContours.subList(0,6),lastVerticalContours.subList(0,6),meanWidth,meanDist,0.05071428571428571,0.025,0.25)
            var firstRollColumnCentroid = getCentroid(thirdVerticalContours[0])
            val rollRegionHeight = 6*meanDist
            // Only contours that filterContoursWithinRect keeps around the first roll marker can
            // mark a digit. The region is 37/140 of meanWidth wide and six marker gaps high.
            var filteredRollNumberContours = filterContoursWithinRect(firstRollColumnCentroid,37.0*meanWidth/140.0,rollRegionHeight,allContours)
            var indices = ArrayList<ArrayList<String>>(7)
            repeat(7){indices.add(ArrayList<String>(0))}
            for(i in 0 until 7){
                for(j in 0 until 10) {
                    for(contour in filteredRollNumberContours){
                        // Each containing contour adds the digit once. A digit inside two contours
                        // therefore yields two entries, and the column falls to "X" below.
                        if (isPointInsideContour(rollNumberPoints[i][j]!!,contour)) {
                            rollNumberBubbles[i] = rollNumberPoints[i][j]!!
                            indices[i].add("$j")
                        }
                    }
                }
                // A digit column counts only when exactly one bubble is filled
                if(indices[i].size!=1){
                    indices[i].clear()
                    indices[i].add("X")
                    rollNumberBubbles[i] = Point(0.0,0.0)
                }
            }

            // Each column list ends with exactly one entry, so answers[0] becomes seven strings,
            // e.g. [4, 0, X, …]. The cast relies on flatten returning an ArrayList at runtime.
            answers[0] = indices.flatten() as ArrayList<String>

            for(s in listOf("PHYSICS","CHEMISTRY","MATHS")){
                val points = if(s=="PHYSICS"){
                    getAdv14P1SectionOnePoints(firstVerticalContours.subList(0,6),secondVerticalContours.subList(0,6),meanWidth,meanDist,0.07857142857142857,0.027142857142857142,0.37142857142857144)
                }else if(s=="CHEMISTRY"){
                    getAdv14P1SectionOnePoints(firstVerticalContours.subList(7,13),secondVerticalContours.subList(7,13),meanWidth,meanDist,0.07857142857142857,0.027142857142857142,0.37142857142857144)
                }else{
                    getAdv14P1SectionOnePoints(firstVerticalContours.subList(14,20),secondVerticalContours.subList(14,20),meanWidth,meanDist,0.07857142857142857,0.027142857142857142,0.37142857142857144)
                }
                var firstVerticalColumnCentroid = if(s=="PHYSICS"){
                    getCentroid(firstVerticalContours[0])
                }else if(s=="CHEMISTRY"){
                    getCentroid(firstVerticalContours[7])
                }else{
                    getCentroid(firstVerticalContours[14])
                }

                var subSectionAnswers =  if(s=="PHYSICS") filterContoursWithinRect(firstVerticalColumnCentroid,meanWidth*51.5/140.0,meanDist*6,allContours)
                else if(s=="CHEMISTRY") filterContoursWithinRect(firstVerticalColumnCentroid,meanWidth*51.5/140.0,meanDist*6,allContours)
                else filterContoursWithinRect(firstVerticalColumnCentroid,meanWidth*51.5/140.0,meanDist*6,allContours)
                val omrQuestionNumberOffset = if(s=="PHYSICS") 1 else if(s=="CHEMISTRY") 21 else 41
                for(i in 0 until 10){
                    for(j in 0 until 4) {
                        for (contour in subSectionAnswers) {
                            if (isPointInsideContour(points[i][j]!!, contour)) {
                                // Options are appended to whatever the list already holds, and
                                // omrBubbles at this index must already have an element 0. With
                                // two filled options the list reaches size 2 and is cleared below.
                                answers[i+omrQuestionNumberOffset].add("$j")
                                omrBubbles[i+omrQuestionNumberOffset][0] =  points[i][j]!!
                            }
                        }
                    }
                    // Multiple marked options invalidate the answer
                    if(answers[i+omrQuestionNumberOffset].size>1){
                        // A question invalidated here ends as an empty list, whereas deselecting
                        // in the tap handler leaves a single empty string.
                        answers[i+omrQuestionNumberOffset].clear()
                        omrBubbles[i+omrQuestionNumberOffset][0] =  Point(0.0,0.0)
                    }
                }
            }

            // Section II reuses section I's column slices and anchors with its own grid
            // parameters, reading 6 questions from offsets 11, 31 and 51.
            for(s in listOf("PHYSICS","CHEMISTRY","MATHS")){
                val points = if(s=="PHYSICS"){
                    getAdv14P2SectionTwoPoints(firstVerticalContours.subList(0,6),secondVerticalContours.subList(0,6),meanWidth,meanDist,0.23857142857142857,0.027142857142857142,0.37142857142857144)
                }else if(s=="CHEMISTRY"){
                    getAdv14P2SectionTwoPoints(firstVerticalContours.subList(7,13),secondVerticalContours.subList(7,13),meanWidth,meanDist,0.23857142857142857,0.027142857142857142,0.37142857142857144)
                }else{
                    getAdv14P2SectionTwoPoints(firstVerticalContours.subList(14,20),secondVerticalContours.subList(14,20),meanWidth,meanDist,0.23857142857142857,0.027142857142857142,0.37142857142857144)
                }
                var firstVerticalColumnCentroid = if(s=="PHYSICS"){
                    getCentroid(firstVerticalContours[0])
                }else if(s=="CHEMISTRY"){
                    getCentroid(firstVerticalContours[7])
                }else{
                    getCentroid(firstVerticalContours[14])
                }


                var subSectionAnswers = if(s=="PHYSICS") filterContoursWithinRect(firstVerticalColumnCentroid,meanWidth*51.5/140.0,meanDist*4,allContours)
                else if(s=="CHEMISTRY") filterContoursWithinRect(firstVerticalColumnCentroid,meanWidth*51.5/140.0,meanDist*4,allContours)
                else filterContoursWithinRect(firstVerticalColumnCentroid,meanWidth*51.5/140.0,meanDist*4,allContours)

                val omrQuestionNumberOffset = if(s=="PHYSICS") 11 else if(s=="CHEMISTRY") 31 else 51
                for(i in 0 until 6){
                    for(j in 0 until 4) {
                        for (contour in subSectionAnswers) {
                            if (isPointInsideContour(points[i][j]!!, contour)) {
                                answers[i+omrQuestionNumberOffset].add("$j")
                                omrBubbles[i+omrQuestionNumberOffset][0] =  points[i][j]!!
                            }
                        }
                    }
                    if(answers[i+omrQuestionNumberOffset].size>1){
                        answers[i+omrQuestionNumberOffset].clear()
                        omrBubbles[i+omrQuestionNumberOffset][0] =  Point(0.0,0.0)
                    }
                }
            }

            // Section III lies between the second and third columns and is anchored on the second
            // column's markers 0, 7 and 14. It fills each subject's last 4 slots from offsets 17,
            // 37 and 57, reaching answers[60], so answers and omrBubbles need at least 61 entries.
            for(s in listOf("PHYSICS","CHEMISTRY","MATHS")){
                val points = if(s=="PHYSICS"){
                    getAdv14P2SectionThreePoints(secondVerticalContours.subList(0,6),thirdVerticalContours.subList(0,6),meanWidth,meanDist,0.10571428571428572,0.026571428571428572,0.36879432624113473)
                }else if(s=="CHEMISTRY"){
                    getAdv14P2SectionThreePoints(secondVerticalContours.subList(7,13),thirdVerticalContours.subList(7,13),meanWidth,meanDist,0.10571428571428572,0.026571428571428572,0.36879432624113473)
                }else{
                    getAdv14P2SectionThreePoints(secondVerticalContours.subList(14,20),thirdVerticalContours.subList(14,20),meanWidth,meanDist,0.10571428571428572,0.026571428571428572,0.36879432624113473)
                }
                var firstVerticalColumnCentroid = if(s=="PHYSICS"){
                    getCentroid(secondVerticalContours[0])
                }else if(s=="CHEMISTRY"){
                    getCentroid(secondVerticalContours[7])
                }else{getCentroid(secondVerticalContours[14])}

                var subSectionAnswers = if(s=="PHYSICS") filterContoursWithinRect(firstVerticalColumnCentroid,meanWidth*51.5/140.0,meanDist*4,allContours)
                else if(s=="CHEMISTRY") filterContoursWithinRect(firstVerticalColumnCentroid,meanWidth*51.5/140.0,meanDist*4,allContours)
                else filterContoursWithinRect(firstVerticalColumnCentroid,meanWidth*51.5/140.0,meanDist*4,allContours)


                val omrQuestionNumberOffset = if(s=="PHYSICS") 17 else if(s=="CHEMISTRY") 37 else 57
                for(i in 0 until 4){
                    for(j in 0 until 4) {
                        for (contour in subSectionAnswers) {
                            if (isPointInsideContour(points[i][j]!!, contour)) {
                                answers[i+omrQuestionNumberOffset].add("$j")
                                omrBubbles[i+omrQuestionNumberOffset][0] =  points[i][j]!!
                            }
                        }
                    }
                    if(answers[i+omrQuestionNumberOffset].size>1){
                        answers[i+omrQuestionNumberOffset].clear()
                        omrBubbles[i+omrQuestionNumberOffset][0] =  Point(0.0,0.0)
                    }
                }
            }
            // true means every list was rewritten from this frame. false leaves answers,
            // omrBubbles, rollNumberBubbles and mainData as they were.
            return true
        }
        return false
    }
}
