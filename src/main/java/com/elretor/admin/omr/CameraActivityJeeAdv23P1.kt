/*
 * Reads one answer-sheet layout from a perspective-corrected camera frame and lets the user
 * correct the result by tapping. analysisHelper finds five columns of reference marks with
 * detectAdv23Points and draws them on src. Only when every column has exactly 33 marks does it
 * freeze the camera, store the marks in mainData and fill answers, omrBubbles and
 * rollNumberBubbles region by region. markSelectedOption later reads mainData[0] to map a tap to
 * the nearest expected bubble and edit the same lists. Both methods share one index layout:
 * answers[0] is the roll number and indices 1 to 51 are questions, grouped by subject and section.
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
 * Plugs this layout's detection and tap handling into OmrReaderActivity, which is built with the
 * key string shown.
 */
class CameraActivityJeeAdv23P1:OmrReaderActivity("2k23_paper_1") {
    /**
     * Returns true only for a frame whose five mark columns all hold 33 contours, and false
     * otherwise. The read-only list parameters are cast to mutable lists because the lambda writes
     * answers, bubble positions and mainData in place. Every question lookup below reuses the same
     * subject-to-column mapping and the same question index offsets as markSelectedOption.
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
    ) -> Boolean
        = { src,transformed,answers,omrBubbles,rollNumberBubbles,cameraBitmap,freezeCamera,mainData,flag ->
            val answers = answers as MutableList<ArrayList<String>>; val rollNumberBubbles = rollNumberBubbles as MutableList<Point>; val mainData = mainData as MutableList<PrimePoints>
            var mainDataReceived = false
            val contours = detectAdv23Points(transformed,0.3592233009708738,0.5728155339805825,0.7766990291262136)

            val firstVerticalContours = contours.firstVerticalContours
            val secondVerticalContours = contours.secondVerticalContours
            val thirdVerticalContours = contours.thirdVerticalContours
            val fourthVerticalContours = contours.fourthVerticalContours
            val lastVerticalContours = contours.lastVerticalContours
            val allContours = contours.allContours

            for(contour in firstVerticalContours.indices){
                // Each contour in each column is outlined in green with thickness 2 before the
                // count check, so even rejected frames show what was detected.
                Imgproc.drawContours(src,firstVerticalContours,contour,Scalar(0.0,255.0,0.0),2)
            }
            for(contour in lastVerticalContours.indices){
                Imgproc.drawContours(src,lastVerticalContours,contour,Scalar(0.0,255.0,0.0),2)
            }
            for(contour in secondVerticalContours.indices){
                Imgproc.drawContours(src,secondVerticalContours,contour,Scalar(0.0,255.0,0.0),2)
            }
            for(contour in thirdVerticalContours.indices){
                Imgproc.drawContours(src,thirdVerticalContours,contour,Scalar(0.0,255.0,0.0),2)
            }
            for(contour in fourthVerticalContours.indices){
                Imgproc.drawContours(src,fourthVerticalContours,contour,Scalar(0.0,255.0,0.0),2)
            }

            if(firstVerticalContours.size==33 && secondVerticalContours.size==33 && thirdVerticalContours.size==33 && fourthVerticalContours.size==33 && lastVerticalContours.size==33){
                // Freezes the preview as soon as a frame passes, so the frame that was read stays
                // on screen.
                freezeCamera.value = true
                // Filled bubbles are looked for only among these area-filtered contours, never
                // among the raw reference marks.
                val contoursWithArea = filterContoursWithArea(allContours, 40, null)
                // meanWidth and the mark spacing set the scale for every region size and for the
                // tap radius, so the layout stays independent of image resolution.
                val meanWidth = meanWidth(firstVerticalContours,lastVerticalContours)
                val distanceBetweenConsecutiveContours = meanDistanceOfConsecutiveContours(firstVerticalContours)
                // Clearing before adding keeps this frame's marks at index 0, the only index
                // markSelectedOption reads.
                mainData.clear()
                mainData.add(contours)
                mainDataReceived = true



                //analyse roll number region
                val rollNumberPoints = getSevenDigitRollNumberPoints(firstVerticalContours.subList(0,6), secondVerticalContours.subList(0,6),meanWidth, distanceBetweenConsecutiveContours,150/2800.0, 78/2800.0, 1006/2820.0)
                // The roll-number region is a rectangle anchored at the centroid of the first mark
                // of the first column. Worked example: with meanWidth 1400 and spacing 30, the
                // width is 40*1400/140 = 400 and the height is 6*30 = 180.
                val centroid = getCentroid(firstVerticalContours[0])
                val rollNumberRegionWidth = 40 * meanWidth / 140.0
                val rollNumberRegionHeight = distanceBetweenConsecutiveContours * 6
                val rollNumberRegionContours = filterContoursWithinRect(centroid,rollNumberRegionWidth,rollNumberRegionHeight,contoursWithArea)
                // Holds one list per roll-number position, seven in all, to gather every digit
                // found there.
                val ans = ArrayList<ArrayList<String>>(7)
                repeat(7) {
                    ans.add(ArrayList())
                }
                // Every contour that contains an expected digit point adds that digit. A position
                // with no digit or with several ends with a size other than 1 and becomes "X".
                // Worked example: with 3 and 5 both filled, the list reads ["3","5"], which
                // becomes ["X"] and resets the bubble to the origin. One digit inside two
                // overlapping contours is also added twice and turns into "X".
                for(rn in 0 until 7){
                    for(digit in 0 until 10){
                        // Draws a one-pixel circle at each expected digit position, filled or not,
                        // so the grid placement can be checked on the preview.
                        Imgproc.circle(src,rollNumberPoints[rn][digit],1,Scalar(255.0,0.0,0.0),1)
                        rollNumberRegionContours.forEach {
                            if(isPointInsideContour(rollNumberPoints[rn][digit],it)){
                                // Uses index assignment rather than add, so rollNumberBubbles must
                                // already hold at least seven entries.
                                rollNumberBubbles[rn] = (rollNumberPoints[rn][digit])
                                ans[rn].add(digit.toString())
                            }
                        }
                    }
                    if(ans[rn].size!=1){
                        ans[rn].clear()
                        ans[rn].add("X")
                        rollNumberBubbles[rn] = (Point(0.0,0.0))
                    }
                }
                //store roll number in answer list
                answers[0] = ans.flatten() as ArrayList<String>


                //analyse section 1
                val subjects = listOf("MATHS","PHYSICS","CHEMISTRY")
                for(subject in 0 until subjects.size){
                    val subjectName =  subjects[subject]
                    val optionPoints:ArrayList<ArrayList<Point>> = when(subjectName){
                        "MATHS" -> {
                            getAdv23P1SectionOnePoints(secondVerticalContours,thirdVerticalContours,meanWidth,80/1124.0,40/1120.0,316/1124.0,subjectName)
                        }
                        "PHYSICS" -> {
                            getAdv23P1SectionOnePoints(thirdVerticalContours,fourthVerticalContours,meanWidth,80/1124.0,40/1120.0,316/1124.0,subjectName)
                        }
                        else -> {
                            getAdv23P1SectionOnePoints(fourthVerticalContours,lastVerticalContours,meanWidth,80/1124.0,40/1120.0,316/1124.0,subjectName)
                        }
                    }

                    // Section one is anchored at the first mark of the subject's left column.
                    val regionContoursCentroidHelper = when(subjectName){
                        "MATHS" -> {
                            secondVerticalContours[0]
                        }
                        "PHYSICS" -> {
                            thirdVerticalContours[0]
                        }
                        else -> {
                            fourthVerticalContours[0]
                        }
                    }
                    val regionContoursCentroid = getCentroid(regionContoursCentroidHelper)
                    // The region is 39.5/140.5 of meanWidth wide and two mark spacings tall. Only
                    // contours inside it are tested against the option points.
                    val regionWidth = 39.5 * meanWidth / 140.5
                    val regionHeight =  distanceBetweenConsecutiveContours * 2
                    val rc = filterContoursWithinRect(regionContoursCentroid,regionWidth,regionHeight,contoursWithArea)
                    // Section one covers questions 1-3 for MATHS, 18-20 for PHYSICS and 35-37 for
                    // CHEMISTRY.
                    val questionStartIdx = when(subjectName){
                        "MATHS" -> 1
                        "PHYSICS" -> 18
                        else -> 35
                    }
                    // Every filled option is appended to whatever answers[qn] already holds, so
                    // multiple marks are all kept, and one bubble inside two contours is appended
                    // twice. omrBubbles is indexed by option, so each of these questions needs at
                    // least four bubble slots.
                    for(question in 0 until 3){
                        for(option in 0 until 4){
                            rc.forEach{
                                if(isPointInsideContour(optionPoints[question][option],it)){
                                    val qn = question + questionStartIdx
                                    answers[qn].add(option.toString())
                                    omrBubbles[qn][option] = optionPoints[question][option]
                                }
                            }
                        }
                    }

                }

                //analyse section 2
                for(subject in 0 until subjects.size){
                    val subjectName =  subjects[subject]
                    val optionPoints:ArrayList<ArrayList<Point>> = when(subjectName){
                        "MATHS" -> {
                            getAdv23P1SectionTwoPoints(secondVerticalContours,thirdVerticalContours,meanWidth,80/1124.0,40/1120.0,316/1124.0,subjectName)
                        }
                        "PHYSICS" -> {
                            getAdv23P1SectionTwoPoints(thirdVerticalContours,fourthVerticalContours,meanWidth,80/1124.0,40/1120.0,316/1124.0,subjectName)
                        }
                        else -> {
                            getAdv23P1SectionTwoPoints(fourthVerticalContours,lastVerticalContours,meanWidth,80/1124.0,40/1120.0,316/1124.0,subjectName)
                        }
                    }

                    // Section two is anchored at mark 3 of the left column. Its region is
                    // meanWidth*39.5/141 wide and as tall as the roll-number region, six spacings.
                    val regionContoursCentroidHelper = when(subjectName){
                        "MATHS" -> {
                            secondVerticalContours[3]
                        }
                        "PHYSICS" -> {
                            thirdVerticalContours[3]
                        }
                        else -> {
                            fourthVerticalContours[3]
                        }
                    }
                    val regionContoursCentroid = getCentroid(regionContoursCentroidHelper)
                    val regionWidth = meanWidth * 39.5 / 141.0
                    val regionHeight =  rollNumberRegionHeight
                    val rc = filterContoursWithinRect(regionContoursCentroid,regionWidth,regionHeight,contoursWithArea)
                    // Section two covers questions 4-7, 21-24 and 38-41.
                    val questionStartIdx = when(subjectName){
                        "MATHS" -> 4
                        "PHYSICS" -> 21
                        else -> 38
                    }
                    for(question in 0 until 4){
                        for(option in 0 until 4){
                            rc.forEach{
                                if(isPointInsideContour(optionPoints[question][option],it)){
                                    val qn = question + questionStartIdx
                                    // Every match is added, so several marked options leave more
                                    // than one entry, which voids the question below.
                                    answers[qn].add(option.toString())
                                    // Section two keeps one bubble per question, always in slot 0,
                                    // so a later match overwrites an earlier one.
                                    omrBubbles[qn][0] = optionPoints[question][option]
                                }
                            }
                        }
                        val qn = question + questionStartIdx
                        // The count is checked only after all four options are tested. A voided
                        // question is left empty, unlike a voided roll-number position, which
                        // holds "X".
                        if(answers[qn].size>1){
                            answers[qn].clear()
                            omrBubbles[qn][0] = Point(0.0,0.0)
                        }

                    }

                }
                //analyse section 3
                for(subject in 0 until subjects.size){
                    val subjectName =  subjects[subject]
                    // Section three points are nested by question, then one of four digit
                    // positions, then digit 0-9. The region is anchored at mark 8, is 30/141 of
                    // meanWidth wide and 21 spacings tall. Worked example: spacing 30 gives a
                    // height of 630.
                    val optionPoints:ArrayList<ArrayList<ArrayList<Point>>> = when(subjectName){
                        "MATHS" -> {
                            getAdv23P1SectionThreePoints(secondVerticalContours,thirdVerticalContours,meanWidth, 220/2800.0, 60/2800.0, 156/2800.0,1006/2820.0,subjectName)
                        }
                        "PHYSICS" -> {
                            getAdv23P1SectionThreePoints(thirdVerticalContours,fourthVerticalContours,meanWidth, 220/2800.0, 60/2800.0, 156/2800.0,1006/2820.0,subjectName)
                        }
                        else -> {
                            getAdv23P1SectionThreePoints(fourthVerticalContours,lastVerticalContours,meanWidth, 220/2800.0, 60/2800.0, 156/2800.0,1006/2820.0,subjectName)
                        }
                    }

                    val regionContoursCentroidHelper = when(subjectName){
                        "MATHS" -> {
                            secondVerticalContours[8]
                        }
                        "PHYSICS" -> {
                            thirdVerticalContours[8]
                        }
                        else -> {
                            fourthVerticalContours[8]
                        }
                    }
                    val regionContoursCentroid = getCentroid(regionContoursCentroidHelper)
                    val regionWidth = 30 * meanWidth / 141.0
                    val regionHeight = distanceBetweenConsecutiveContours * 21
                    val rc = filterContoursWithinRect(regionContoursCentroid,regionWidth,regionHeight,contoursWithArea)
                    // Section three covers questions 8-13, 25-30 and 42-47.
                    val questionStartIdx = when(subjectName){
                        "MATHS" -> 8
                        "PHYSICS" -> 25
                        else -> 42
                    }
                    for(question in 0 until 6){
                        for(integer in 0 until 4){
                            for(digit in 0 until 10){
                                rc.forEach{
                                    if(isPointInsideContour(optionPoints[question][integer][digit],it)){
                                        val qn = question + questionStartIdx
                                        // The first match seeds four "0" entries so a position can
                                        // be set by index, and unmarked positions stay "0". Worked
                                        // example: only digit 5 in position 1 gives
                                        // ["0","5","0","0"]. Digits run upward, so if two digits
                                        // in one position are filled, the higher one wins.
                                        if(answers[qn].size==0){
                                            repeat(4){
                                                answers[qn].add("0")
                                            }
                                        }
                                        answers[qn][integer] = digit.toString()
                                        omrBubbles[qn][integer] = optionPoints[question][integer][digit]
                                    }
                                }
                            }
                        }
                    }

                }

                //analyse section 4
                for(subject in 0 until subjects.size){
                    val subjectName =  subjects[subject]
                    // Section four is anchored at mark 30, with a region 25.3/141 of meanWidth
                    // wide and three spacings tall. It covers questions 14-17, 31-34 and 48-51.
                    val optionPoints:ArrayList<ArrayList<Point>> = when(subjectName){
                        "MATHS" -> {
                            getAdv23P1SectionFourPoints(secondVerticalContours,thirdVerticalContours,meanWidth,80/1124.0,40/1120.0,316/1124.0,subjectName)
                        }
                        "PHYSICS" -> {
                            getAdv23P1SectionFourPoints(thirdVerticalContours,fourthVerticalContours,meanWidth,80/1124.0,40/1120.0,316/1124.0,subjectName)
                        }
                        else -> {
                            getAdv23P1SectionFourPoints(fourthVerticalContours,lastVerticalContours,meanWidth,80/1124.0,40/1120.0,316/1124.0,subjectName)
                        }
                    }

                    val regionContoursCentroidHelper = when(subjectName){
                        "MATHS" -> {
                            secondVerticalContours[30]
                        }
                        "PHYSICS" -> {
                            thirdVerticalContours[30]
                        }
                        else -> {
                            fourthVerticalContours[30]
                        }
                    }
                    val regionContoursCentroid = getCentroid(regionContoursCentroidHelper)
                    val regionWidth = 25.3 * meanWidth / 141.0
                    val regionHeight =  distanceBetweenConsecutiveContours * 3
                    val rc = filterContoursWithinRect(regionContoursCentroid,regionWidth,regionHeight,contoursWithArea)
                    val questionStartIdx = when(subjectName){
                        "MATHS" -> 14
                        "PHYSICS" -> 31
                        else -> 48
                    }
                    for(question in 0 until 4){
                        for(option in 0 until 4){
                            // Collects every region contour that contains the option point, so the
                            // count can be checked before anything is recorded.
                            val tempList = ArrayList<MatOfPoint>()
                            rc.forEach{
                                if(isPointInsideContour(optionPoints[question][option],it)){
                                    tempList.add(it)
                                }
                            }
                            // An option counts only when exactly one contour holds its point.
                            // Section one would record such a point twice, but here a point inside
                            // two overlapping contours is skipped.
                            if(tempList.size==1){
                                val qn = question + questionStartIdx
                                answers[qn].add(option.toString())
                                omrBubbles[qn][option] = optionPoints[question][option]
                            }
                        }
                    }

                }



            }
            mainDataReceived
        }

    /**
     * Maps a tap in screen coordinates to bitmap pixels, finds which region and section it falls
     * in, and edits the nearest expected bubble in place. It returns without calling
     * onAnswerSelected until analysisHelper has stored marks in mainData.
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

        //return if mainData is not initialised
        if(mainData.size<1){
            return
        }
        val contours = mainData[0]
        val firstVerticalContours = contours.firstVerticalContours
        val lastVerticalContours = contours.lastVerticalContours
        val thirdVerticalContours = contours.thirdVerticalContours
        val secondVerticalContours = contours.secondVerticalContours
        val fourthVerticalContours = contours.fourthVerticalContours

        // The stored marks are checked again, since the fixed indices below need 33 marks per
        // column.
        if(firstVerticalContours.size==33 && secondVerticalContours.size==33 && thirdVerticalContours.size==33 && fourthVerticalContours.size==33 && lastVerticalContours.size==33){
            val meanWidth = meanWidth(firstVerticalContours,lastVerticalContours)
            val distanceBetweenConsecutiveContours = meanDistanceOfConsecutiveContours(firstVerticalContours)
            // Worked example: xTouch 540 on a screenWidth of 1080 with a 2000-pixel-wide bitmap
            // gives x = 1000.
            val xRatio = xTouch / screenWidth.toDouble()
            val yRatio = yTouch / screenWidth.toDouble()
            val x =  bitmap.value.width * xRatio
            val y =  bitmap.value.height * yRatio

            // subject is "ROLL" or a subject name, and section is a section number. Any
            // unrecognised subject is treated as chemistry.
            val touchedRegion = getAdv2023P1TouchedRegion(x,y,mainData[0],meanWidth,distanceBetweenConsecutiveContours)
            val subject = touchedRegion.first
            val section = touchedRegion.second
            // A digit reacts when the tap lies within 0.3 mark spacings of it, which is 9 pixels
            // for a spacing of 30. Tapping the stored digit sets that position to "X"; tapping any
            // other digit replaces it. Nothing changes while answers[0] is still empty.
            if(subject == "ROLL"){
                val rollNumberPoints = getSevenDigitRollNumberPoints(firstVerticalContours.subList(0,6), secondVerticalContours.subList(0,6),meanWidth, distanceBetweenConsecutiveContours,150/2800.0, 78/2800.0, 1006/2820.0)
                for(rn in 0 until 7){
                    for(digit in 0 until 10){
                        val p1 = rollNumberPoints[rn][digit]
                        val p2 = Point(x,y)
                        val d = distance(p1,p2)
                        if(d < (0.3 * distanceBetweenConsecutiveContours)){
                            if(answers[0].size>0){
                                if(answers[0][rn] == digit.toString()){
                                    answers[0][rn] = "X"
                                    rollNumberBubbles[rn] = (Point(0.0,0.0))
                                }else{
                                    answers[0][rn] = digit.toString()
                                    rollNumberBubbles[rn] = (rollNumberPoints[rn][digit])
                                }
                            }

                        }
                    }
                }

            }else{
                // Sections "I", "II" and "III" are matched by name, and any other value is handled
                // as section four.
                when(section){
                    "I" ->{

                        // The fallback branch passes "CHEMISTRY" rather than the received subject,
                        // so an unrecognised subject still gets chemistry's point layout.
                        val optionPoints:ArrayList<ArrayList<Point>> =  when(subject){
                            "MATHS" -> {
                                getAdv23P1SectionOnePoints(secondVerticalContours,thirdVerticalContours,meanWidth,80/1124.0,40/1120.0,316/1124.0,subject)
                            }
                            "PHYSICS" -> {
                                getAdv23P1SectionOnePoints(thirdVerticalContours,fourthVerticalContours,meanWidth,80/1124.0,40/1120.0,316/1124.0,subject)
                            }
                            else -> {
                                getAdv23P1SectionOnePoints(fourthVerticalContours,lastVerticalContours,meanWidth,80/1124.0,40/1120.0,316/1124.0,"CHEMISTRY")
                            }
                        }
                        // The offsets must match those used in analysisHelper so the tap edits the
                        // same question the scan filled.
                        val idx = when(subject){
                            "MATHS" -> 1
                            "PHYSICS" -> 18
                            else -> 35
                        }
                        for(question in 0 until 3){
                            for(option in 0 until 4){
                                val p1 = optionPoints[question][option]
                                val p2 = Point(x,y)
                                val d = distance(p1,p2)
                                if(d < (0.3 * distanceBetweenConsecutiveContours)){
                                    val qn = question + idx
                                    // A tap toggles the option in section one. An option already
                                    // present has its first copy removed and its bubble reset, and
                                    // any other option is appended, so several options can be
                                    // selected.
                                    val posToRemove = answers[qn].indexOf(option.toString())
                                    if(posToRemove!=-1){
                                        answers[qn].removeAt(posToRemove)
                                        omrBubbles[qn][option] = (Point(0.0,0.0))
                                    }else{
                                        answers[qn].add(option.toString())
                                        omrBubbles[qn][option] = optionPoints[question][option]
                                    }
                                }
                            }
                        }
                    }
                    "II" ->{

                        val optionPoints:ArrayList<ArrayList<Point>> =  when(subject){
                            "MATHS" -> {
                                getAdv23P1SectionTwoPoints(secondVerticalContours,thirdVerticalContours,meanWidth,80/1124.0,40/1120.0,316/1124.0,subject)
                            }
                            "PHYSICS" -> {
                                getAdv23P1SectionTwoPoints(thirdVerticalContours,fourthVerticalContours,meanWidth,80/1124.0,40/1120.0,316/1124.0,subject)
                            }
                            else -> {
                                getAdv23P1SectionTwoPoints(fourthVerticalContours,lastVerticalContours,meanWidth,80/1124.0,40/1120.0,316/1124.0,"CHEMISTRY")
                            }
                        }
                        val idx = when(subject){
                            "MATHS" -> 4
                            "PHYSICS" -> 21
                            else -> 38
                        }
                        for(question in 0 until 4){
                            for(option in 0 until 4){
                                val p1 = optionPoints[question][option]
                                val p2 = Point(x,y)
                                val d = distance(p1,p2)
                                if(d < (0.3 * distanceBetweenConsecutiveContours)){
                                    val qn = question + idx
                                    // Tapping the recorded option sets the entry to "" and keeps
                                    // the list length at 1. Tapping another option replaces the
                                    // list. Worked example: ["2"] then a tap on 2 gives [""], and
                                    // a tap on 1 then gives ["1"].
                                    if(answers[qn].size>0 && answers[qn][0] == option.toString()){
                                        answers[qn][0] = ""
                                        omrBubbles[qn][0] = Point(0.0,0.0)
                                    }else{
                                        answers[qn].clear()
                                        answers[qn].add(option.toString())
                                        omrBubbles[qn][0] = optionPoints[question][option]
                                    }
                                }
                            }
                        }
                    }
                    "III" -> {
                        val optionPoints:ArrayList<ArrayList<ArrayList<Point>>> =  when(subject){
                            "MATHS" -> {
                                getAdv23P1SectionThreePoints(secondVerticalContours,thirdVerticalContours,meanWidth, 220/2800.0, 60/2800.0, 156/2800.0,1006/2820.0,subject)
                            }
                            "PHYSICS" -> {
                                getAdv23P1SectionThreePoints(thirdVerticalContours,fourthVerticalContours,meanWidth, 220/2800.0, 60/2800.0, 156/2800.0,1006/2820.0,subject)
                            }
                            else -> {
                                getAdv23P1SectionThreePoints(fourthVerticalContours,lastVerticalContours,meanWidth, 220/2800.0, 60/2800.0, 156/2800.0,1006/2820.0,"CHEMISTRY")
                            }
                        }
                        val idx = when(subject){
                            "MATHS" -> 8
                            "PHYSICS" -> 25
                            else -> 42
                        }
                        for(question in 0 until 6){
                            for(integer in 0 until 4){
                                for(digit in 0 until 10){

                                    val p1 = optionPoints[question][integer][digit]
                                    val p2 = Point(x,y)
                                    val d = distance(p1,p2)
                                    if(d < (0.3 * distanceBetweenConsecutiveContours)){
                                        val qn = question + idx
                                        // Section three has no toggle-off. A tap seeds "0"
                                        // placeholders when the question is empty and then sets
                                        // that position's digit, so tapping the current digit
                                        // again leaves it as it is.
                                        if(answers[qn].size==0){
                                            repeat(4){
                                                answers[qn].add("0")
                                            }
                                        }
                                        answers[qn][integer] = digit.toString()
                                        omrBubbles[qn][integer] = optionPoints[question][integer][digit]
                                    }
                                }
                            }
                        }
                    }
                    else -> {

                        // Section four uses the same point constants as the analysis pass, so taps
                        // hit the points the scan tested.
                        val optionPoints:ArrayList<ArrayList<Point>> =  when(subject){
                            "MATHS" -> {
                                getAdv23P1SectionFourPoints(secondVerticalContours,thirdVerticalContours,meanWidth, 80/1124.0, 40/1120.0, 316/1124.0,subject)
                            }
                            "PHYSICS" -> {
                                getAdv23P1SectionFourPoints(thirdVerticalContours,fourthVerticalContours,meanWidth, 80/1124.0, 40/1120.0, 316/1124.0,subject)
                            }
                            else -> {
                                getAdv23P1SectionFourPoints(fourthVerticalContours,lastVerticalContours,meanWidth, 80/1124.0, 40/1120.0, 316/1124.0,"CHEMISTRY")
                            }
                        }
                        val idx = when(subject){
                            "MATHS" -> 14
                            "PHYSICS" -> 31
                            else -> 48
                        }
                        for(question in 0 until 4){
                            for(option in 0 until 4){
                                val p1 = optionPoints[question][option]
                                val p2 = Point(x,y)
                                val d = distance(p1,p2)
                                if(d < (0.3 * distanceBetweenConsecutiveContours)){
                                    val qn = question + idx
                                    // Section four is multi-select like section one, as its
                                    // analysis reads it: a tap toggles the option and its bubble.
                                    val posToRemove = answers[qn].indexOf(option.toString())
                                    if(posToRemove!=-1){
                                        answers[qn].removeAt(posToRemove)
                                        omrBubbles[qn][option] = (Point(0.0,0.0))
                                    }else{
                                        answers[qn].add(option.toString())
                                        omrBubbles[qn][option] = optionPoints[question][option]
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Runs once for every tap that passes the mark-count check, even when no bubble lay
            // within range, and passes the same list that was edited in place.
            onAnswerSelected(answers)
        }

    }
}
