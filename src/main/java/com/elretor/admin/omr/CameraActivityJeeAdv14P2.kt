/*
 * Handles taps on the sheet preview and turns each tap into an edit of the stored answers. It
 * inherits the camera reader flow from OmrReaderActivity and supplies
 * CameraActivityJeeAdv14P2AnalysisHelper as the frame analyser. That analyser fills mainData,
 * answers, omrBubbles and rollNumberBubbles. markSelectedOption reads the marker columns saved in
 * mainData[0] and rebuilds the same bubble grids the analyser used. It then toggles the bubble
 * nearest the tap and passes the edited answers to onAnswerSelected, so taps do nothing until a
 * frame has been analysed successfully.
 */
package com.elretor.admin.omr

import android.graphics.Bitmap
import android.util.MutableBoolean
import androidx.compose.runtime.MutableState
import com.elretor.admin.PrimePoints
import com.elretor.admin.distance
import com.elretor.admin.meanDistanceOfConsecutiveContours
import com.elretor.admin.meanWidth
import org.opencv.core.Mat
import org.opencv.core.Point

internal class CameraActivityJeeAdv14P2 : OmrReaderActivity("2k14_paper_2") {
    /**
     * The helper object implements Function9 over MutableList parameters. The cast presents it as
     * the List-typed nine-argument function the base class declares, and calling analysisHelper
     * runs the helper's invoke.
     */
    override val analysisHelper = CameraActivityJeeAdv14P2AnalysisHelper as (Mat, Mat, List<ArrayList<String>>, List<ArrayList<Point>>, List<Point>, MutableState<Bitmap>, MutableBoolean, List<PrimePoints>, MutableState<Int>) -> Boolean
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

        // mainData is filled only by a successful analysis. With no stored layout the tap is
        // ignored and onAnswerSelected is not called.
        if(mainData.size<1) return
        var firstVerticalContours = mainData[0].firstVerticalContours
        var lastVerticalContours = mainData[0].lastVerticalContours
        var thirdVerticalContours = mainData[0].thirdVerticalContours
        var secondVerticalContours = mainData[0].secondVerticalContours

        // The grids below take markers 0–5, 7–12 and 14–19 of each column. With any count other
        // than 21 in any column the tap is dropped without calling onAnswerSelected.
        if(firstVerticalContours.size==21 && secondVerticalContours.size==21 &&
            thirdVerticalContours.size==21 && lastVerticalContours.size==21){

            val meanWidth = meanWidth(firstVerticalContours, lastVerticalContours)
            // meanDist sets the hit radius used below. A tap counts only within 0.3 × meanDist of
            // a bubble centre, e.g. 15 px when consecutive markers are 50 px apart.
            val meanDist = meanDistanceOfConsecutiveContours(firstVerticalContours)


            // Map the touch position from screen space into bitmap space
            val xTouchTransformed = bitmap.value.width*(xTouch / screenWidth.toDouble())
            val yTouchTransformed = bitmap.value.height*(yTouch / screenWidth.toDouble())

            // The pair holds the subject name (or "ROLL") and the section label. A pair matching
            // none of the branches below leaves every list unchanged but still reaches
            // onAnswerSelected.
            var regionInfo = getAdv2014P2TouchedRegion(xTouchTransformed,yTouchTransformed,mainData[0],meanWidth,meanDist)
            var subject = regionInfo.first
            var section = regionInfo.second

            if(subject == "ROLL"){
                // Built from the first six markers of the third and last columns with the same
                // arguments the analyser uses, so tap targets line up with the detected roll
                // bubbles in a 7 × 10 grid.
                val rollNumberPoints = getSevenDigitRollNumberPoints(thirdVerticalContours.subList(0,6),lastVerticalContours.subList(0,6),meanWidth,meanDist,0.05071428571428571,0.025,0.25)

                // The scan does not stop at the first hit. If a tap lies within range of two
                // bubbles, the later one in scan order decides the result.
                for(i in 0 until 7){
                    for(j in 0 until 10){
                        var digitPoint = rollNumberPoints[i][j]!!
                        if(distance(digitPoint,Point(xTouchTransformed,yTouchTransformed))<0.3*meanDist){
                            // After analysis answers[0] holds one entry per digit column, and
                            // while it is empty the roll number cannot be edited. Tapping the
                            // digit already recorded resets that column to "X" and hides its
                            // bubble with (0,0); any other digit replaces it.
                            if(answers[0].size>0){
                                if(answers[0][i].toString()==j.toString()){
                                    answers[0][i] = "X"
                                    rollNumberBubbles[i] = Point(0.0,0.0)
                                }else{
                                    answers[0][i] = j.toString()
                                    rollNumberBubbles[i] = rollNumberPoints[i][j]!!
                                }
                            }
                        }
                    }
                }

            }else if(section=="I"){
                var points = if(subject=="PHYSICS"){
                    getAdv14P1SectionOnePoints(firstVerticalContours.subList(0,6),secondVerticalContours.subList(0,6),meanWidth,meanDist,0.07857142857142857,0.027142857142857142,0.37142857142857144)
                }else if(subject=="CHEMISTRY"){
                    getAdv14P1SectionOnePoints(firstVerticalContours.subList(7,13),secondVerticalContours.subList(7,13),meanWidth,meanDist,0.07857142857142857,0.027142857142857142,0.37142857142857144)
                }else{
                    getAdv14P1SectionOnePoints(firstVerticalContours.subList(14,20),secondVerticalContours.subList(14,20),meanWidth,meanDist,0.07857142857142857,0.027142857142857142,0.37142857142857144)
                }
                var omrQuestionNumberOffset = if(subject=="PHYSICS") 1 else if(subject=="CHEMISTRY") 21 else 41

                for(i in 0 until 10){
                    for(j in 0 until 4){
                        var option = points[i][j]!!

                        if(distance(option,Point(xTouchTransformed,yTouchTransformed)) < meanDist*0.3){
                            // Tapping the option already stored clears it to an empty string,
                            // which keeps the list at size one, and hides its bubble with (0,0).
                            if(answers[i+omrQuestionNumberOffset].size>0 && answers[i+omrQuestionNumberOffset][0] == j.toString()){
                                    answers[i+omrQuestionNumberOffset][0] = ""
                                    omrBubbles[i+omrQuestionNumberOffset][0] = Point(0.0,0.0)
                            }else{
                                // Clearing before adding leaves exactly one option per question
                                // after the tap, replacing whatever the analyser stored there.
                                answers[i+omrQuestionNumberOffset].clear()
                                answers[i+omrQuestionNumberOffset].add("$j")
                                omrBubbles[i+omrQuestionNumberOffset][0] = points[i][j]!!
                            }
                        }
                    }
                }
            }else if (section=="II"){
                val points = if(subject=="PHYSICS"){
                    getAdv14P2SectionTwoPoints(firstVerticalContours.subList(0,6),secondVerticalContours.subList(0,6),meanWidth,meanDist,0.23857142857142857,0.027142857142857142,0.37142857142857144)
                }else if(subject=="CHEMISTRY"){
                    getAdv14P2SectionTwoPoints(firstVerticalContours.subList(7,13),secondVerticalContours.subList(7,13),meanWidth,meanDist,0.23857142857142857,0.027142857142857142,0.37142857142857144)
                }else{
                    getAdv14P2SectionTwoPoints(firstVerticalContours.subList(14,20),secondVerticalContours.subList(14,20),meanWidth,meanDist,0.23857142857142857,0.027142857142857142,0.37142857142857144)
                }
                val omrQuestionNumberOffset = if(subject=="PHYSICS") 11 else if(subject=="CHEMISTRY") 31 else 51
                for(i in 0 until 6){
                    for(j in 0 until 4){
                        var option = points[i][j]!!
                        if(distance(option,Point(xTouchTransformed,yTouchTransformed)) < meanDist*0.3){
                            if(answers[i+omrQuestionNumberOffset].size>0 && answers[i+omrQuestionNumberOffset][0] == j.toString()){
                                    answers[i+omrQuestionNumberOffset][0] = ""
                                    omrBubbles[i+omrQuestionNumberOffset][0] = Point(0.0,0.0)
                            }else{
                                answers[i+omrQuestionNumberOffset].clear()
                                answers[i+omrQuestionNumberOffset].add("$j")
                                omrBubbles[i+omrQuestionNumberOffset][0] =  points[i][j]!!
                            }

                        }
                    }
                }
            }else if (section=="III"){
                // Unlike the other sections, section III is built between the second and third
                // columns, with 4 questions per subject starting at offsets 17, 37 and 57.
                val points = if(subject=="PHYSICS"){
                    getAdv14P2SectionThreePoints(secondVerticalContours.subList(0,6),thirdVerticalContours.subList(0,6),meanWidth,meanDist,0.10571428571428572,0.026571428571428572,0.36879432624113473)
                }else if(subject=="CHEMISTRY"){
                    getAdv14P2SectionThreePoints(secondVerticalContours.subList(7,13),thirdVerticalContours.subList(7,13),meanWidth,meanDist,0.10571428571428572,0.026571428571428572,0.36879432624113473)
                }else{
                    getAdv14P2SectionThreePoints(secondVerticalContours.subList(14,20),thirdVerticalContours.subList(14,20),meanWidth,meanDist,0.10571428571428572,0.026571428571428572,0.36879432624113473)
                }
                val omrQuestionNumberOffset = if(subject=="PHYSICS") 17 else if(subject=="CHEMISTRY") 37 else 57

                for(i in 0 until 4){
                    for(j in 0 until 4){
                        var option = points[i][j]!!
                        if(distance(option,Point(xTouchTransformed,yTouchTransformed)) < meanDist*0.3){
                            if(answers[i+omrQuestionNumberOffset].size>0 && answers[i+omrQuestionNumberOffset][0] == j.toString()){
                                answers[i+omrQuestionNumberOffset][0] = ""
                                omrBubbles[i+omrQuestionNumberOffset][0] = Point(0.0,0.0)
                            }else{
                                answers[i+omrQuestionNumberOffset].clear()
                                answers[i+omrQuestionNumberOffset].add("$j")
                                omrBubbles[i+omrQuestionNumberOffset][0] =  points[i][j]!!
                            }
                        }
                    }
                }

            }
            // Called on every tap that passes the 21-marker check, whether or not a bubble was
            // hit, with the same list instance that was edited in place.
            onAnswerSelected(answers)
        }
    }


}
