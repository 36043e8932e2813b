/*
 * Maps a sheet-type key to a fixed table of question ranges, and turns a camera Image into a
 * square, rotated OpenCV Mat marked with the detected corners. initialProcessing converts the
 * frame to a bitmap, crops the centred square, copies it into a Mat and rotates it 90° clockwise.
 * It then calls detectOMR on that Mat, so the returned points are in the rotated square's
 * coordinates. The Mat and the points are returned together, so a caller gets both the annotated
 * image and the geometry from one call.
 */
package com.elretor.admin.omr

import android.graphics.Bitmap
import android.media.Image
import android.util.MutableBoolean

import androidx.compose.runtime.MutableState

import com.elretor.admin.PrimePoints
import com.elretor.admin.detectOMR
import com.elretor.admin.toBitmap

import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc

/**
 * Each branch builds a new OMRSchema, so callers can change the result without affecting later
 * calls. In every branch totalQuestions equals the end of the last range, and the ranges run on
 * from 1 with no gaps. For example, key 2k24_paper_1 places question 10 in range 8..13, which has
 * 4 options and type SINGLE_DIGIT_INTEGER. Type labels are plain strings, so MULTI_CHOICE,
 * MULTIPLE_CHOICE, SINGLE_CHOICE and SINGLE_SELECT are all distinct values to any code that
 * compares them.
 */
fun getOmrSchema(omrType:String):OMRSchema {
    // Keys must match exactly, including case; any other value falls through to the one-question
    // else layout.
    when (omrType) {
        "2k15_paper_1" -> {
            // Sixty questions in three identical blocks of 20: 8 integer questions with 10
            // options, then 10 single-choice with 4 options, then 2 matching with 20 options.
            return OMRSchema(
                rollNumberDigits = 7,
                totalQuestions = 60,
                questions = arrayListOf(
                    QuestionsSchema(1, 8, 10, "SINGLE_DIGIT_INTEGER"),
                    QuestionsSchema(9, 18, 4, "SINGLE_CHOICE"),
                    QuestionsSchema(19, 20, 20, "MATCHING_COLUMNS"),
                    QuestionsSchema(21, 28, 10, "SINGLE_DIGIT_INTEGER"),
                    QuestionsSchema(29, 38, 4, "SINGLE_CHOICE"),
                    QuestionsSchema(39, 40, 20, "MATCHING_COLUMNS"),
                    QuestionsSchema(41, 48, 10, "SINGLE_DIGIT_INTEGER"),
                    QuestionsSchema(49, 58, 4, "SINGLE_CHOICE"),
                    QuestionsSchema(59, 60, 20, "MATCHING_COLUMNS")
                )
            )
        }
        "2k24_paper_1" -> {
            // Fifty-one questions in three blocks of 17 (4 single, 3 multiple, 6 integer, 4
            // multi), all with 4 options.
            return OMRSchema(
                rollNumberDigits = 7,
                totalQuestions = 51,
                questions = arrayListOf(
                    QuestionsSchema(1, 4, 4, "SINGLE_CHOICE"),
                    QuestionsSchema(5, 7, 4, "MULTIPLE_CHOICE"),
                    QuestionsSchema(8, 13, 4, "SINGLE_DIGIT_INTEGER"),
                    QuestionsSchema(14, 17, 4, "MULTI_CHOICE"),
                    QuestionsSchema(18, 21, 4, "SINGLE_CHOICE"),
                    QuestionsSchema(22, 24, 4, "MULTIPLE_CHOICE"),
                    QuestionsSchema(25, 30, 4, "SINGLE_DIGIT_INTEGER"),
                    QuestionsSchema(31, 34, 4, "MULTI_CHOICE"),
                    QuestionsSchema(35, 38, 4, "SINGLE_CHOICE"),
                    QuestionsSchema(39, 41, 4, "MULTIPLE_CHOICE"),
                    QuestionsSchema(42, 47, 4, "SINGLE_DIGIT_INTEGER"),
                    QuestionsSchema(48, 51, 4, "MULTI_CHOICE")
                )
            )

        }
        "2k24_paper_2" -> {
            // Same 17-question blocks, ordered multi, single, integer and then decimal; only the
            // decimal ranges use 6 options.
            return OMRSchema(
                rollNumberDigits = 7,
                totalQuestions = 51,
                questions = arrayListOf(
                    QuestionsSchema(1, 4, 4, "MULTI_CHOICE"),
                    QuestionsSchema(5, 7, 4, "SINGLE_CHOICE"),
                    QuestionsSchema(8, 13, 4, "SINGLE_DIGIT_INTEGER"),
                    QuestionsSchema(14, 17, 6, "DECIMAL_NUMBER"),
                    QuestionsSchema(18, 21, 4, "MULTI_CHOICE"),
                    QuestionsSchema(22, 24, 4, "SINGLE_CHOICE"),
                    QuestionsSchema(25, 30, 4, "SINGLE_DIGIT_INTEGER"),
                    QuestionsSchema(31, 34, 6, "DECIMAL_NUMBER"),
                    QuestionsSchema(35, 38, 4, "MULTI_CHOICE"),
                    QuestionsSchema(39, 41, 4, "SINGLE_CHOICE"),
                    QuestionsSchema(42, 47, 4, "SINGLE_DIGIT_INTEGER"),
                    QuestionsSchema(48, 51, 6, "DECIMAL_NUMBER")
                )
            )
        }
        "2k14_paper_1"->{
            // Sixty questions alternating in groups of 10 between multi-choice and integer, all
            // with 4 options.
            return OMRSchema(
                rollNumberDigits = 7,
                totalQuestions = 60,
                questions = arrayListOf(
                    QuestionsSchema(1, 10, 4, "MULTI_CHOICE"),
                    QuestionsSchema(11, 20, 4, "SINGLE_DIGIT_INTEGER"),
                    QuestionsSchema(21, 30, 4, "MULTI_CHOICE"),
                    QuestionsSchema(31, 40, 4, "SINGLE_DIGIT_INTEGER"),
                    QuestionsSchema(41, 50, 4, "MULTI_CHOICE"),
                    QuestionsSchema(51, 60, 4, "SINGLE_DIGIT_INTEGER")
                )
            )
        }
        "2k14_paper_2"->{
            // One range covers all 60 questions, so every question shares the same type and option
            // count.
            return OMRSchema(
                rollNumberDigits = 7,
                totalQuestions = 60,
                questions = arrayListOf(
                    QuestionsSchema(start=1, end=60, optionsCount=4, questionsType= "SINGLE_SELECT")
                )
            )
        }
        "2k23_paper_1"->{
            // Three 17-question blocks of 3 multi, 4 single, 6 integer and 4 multi; adjacent multi
            // ranges such as 14..17 and 18..20 stay separate because they belong to different
            // blocks.
            return OMRSchema(
                rollNumberDigits = 7,
                totalQuestions = 51,
                questions = arrayListOf(
                    QuestionsSchema(1, 3, 4, "MULTI_CHOICE"),
                    QuestionsSchema(4, 7, 4, "SINGLE_CHOICE"),
                    QuestionsSchema(8, 13, 4, "SINGLE_DIGIT_INTEGER"),
                    QuestionsSchema(14, 17, 4, "MULTI_CHOICE"),
                    QuestionsSchema(18, 20, 4, "MULTI_CHOICE"),
                    QuestionsSchema(21, 24, 4, "SINGLE_CHOICE"),
                    QuestionsSchema(25, 30, 4, "SINGLE_DIGIT_INTEGER"),
                    QuestionsSchema(31, 34, 4, "MULTI_CHOICE"),
                    QuestionsSchema(35, 37, 4, "MULTI_CHOICE"),
                    QuestionsSchema(38, 41, 4, "SINGLE_CHOICE"),
                    QuestionsSchema(42, 47, 4, "SINGLE_DIGIT_INTEGER"),
                    QuestionsSchema(48, 51, 4, "MULTI_CHOICE")
                )
            )
        }
        "2k23_paper_2"->{
            // Same shape as 2k24_paper_2, except that each block starts with 4 single-choice
            // questions followed by 3 multi-choice.
            return OMRSchema(
                rollNumberDigits = 7,
                totalQuestions = 51,
                questions = arrayListOf(
                    QuestionsSchema(1, 4, 4, "SINGLE_CHOICE"),
                    QuestionsSchema(5, 7, 4, "MULTI_CHOICE"),
                    QuestionsSchema(8, 13, 4, "SINGLE_DIGIT_INTEGER"),
                    QuestionsSchema(14, 17, 6, "DECIMAL_NUMBER"),
                    QuestionsSchema(18, 21, 4, "SINGLE_CHOICE"),
                    QuestionsSchema(22, 24, 4, "MULTI_CHOICE"),
                    QuestionsSchema(25, 30, 4, "SINGLE_DIGIT_INTEGER"),
                    QuestionsSchema(31, 34, 6, "DECIMAL_NUMBER"),
                    QuestionsSchema(35, 38, 4, "SINGLE_CHOICE"),
                    QuestionsSchema(39, 41, 4, "MULTI_CHOICE"),
                    QuestionsSchema(42, 47, 4, "SINGLE_DIGIT_INTEGER"),
                    QuestionsSchema(48, 51, 6, "DECIMAL_NUMBER")
                )
            )
        }
        else->{
            // This fallback keeps the question list non-empty for unknown keys: one question with
            // 4 options.
            return OMRSchema(
                rollNumberDigits = 7,
                totalQuestions = 1,
                questions = arrayListOf(
                    QuestionsSchema(start=1, end=1, optionsCount=4, questionsType= "SINGLE_SELECT")
                )
            )
        }
    }
}
/**
 * Returns the processed square Mat and the detected corner points; the points are null when
 * detection finds nothing.
 */
fun initialProcessing(image:Image):Pair<Mat,MatOfPoint2f?>{
    val bitmap=toBitmap(image)
    val mat=Mat()
    // A landscape frame is cut to a centred square with the height as its side. For example,
    // 1920x1080 starts at x=420 and keeps 1080x1080. A frame with equal width and height takes the
    // else branch with a zero offset.
    if(bitmap.width>bitmap.height){

        // The copy makes an ARGB_8888 bitmap, which is a format Utils.bitmapToMat accepts; the
        // resulting Mat is 4-channel RGBA.
        val smallBitmap=Bitmap.createBitmap(bitmap,(bitmap.width-bitmap.height)/2,0,bitmap.height,bitmap.height)
        //crop the image to make it a square and then rotate it
        Utils.bitmapToMat(smallBitmap.copy(Bitmap.Config.ARGB_8888,true),mat)
        // The rotation writes back into the same Mat, so the returned image and the detection
        // input are both in rotated orientation.
        Core.rotate(mat,mat,Core.ROTATE_90_CLOCKWISE)
    }else{
        // A portrait frame is cut vertically to a centred square; for example, 1080x1920 starts at
        // y=420 and keeps 1080x1080.
        val smallBitmap=Bitmap.createBitmap(bitmap,0,(bitmap.height-bitmap.width)/2,bitmap.width,bitmap.width)
        //crop the image to make it a square and then rotate it
        Utils.bitmapToMat(smallBitmap.copy(Bitmap.Config.ARGB_8888,true),mat)
        Core.rotate(mat,mat,Core.ROTATE_90_CLOCKWISE)

    }
    // Detection runs before any circles are drawn, so the markers cannot affect which points are
    // found.
    val srcPoints=detectOMR(mat)
    if(srcPoints!=null){
        // Expects at least four points; only indices 0 to 3 are drawn.
        val points=srcPoints.toArray()
        for(i in 0..3){
        // The circles have radius 14 and thickness 5, and the Scalar is read in the Mat's RGBA
        // channel order.
        Imgproc.circle(mat, points[i],  14, Scalar(57.0, 208.0, 184.0),5)
        }
    }
    // The returned Mat is the same one that was drawn on, so the corner markers are part of the
    // image the caller receives.
    return Pair(mat,srcPoints)
}


fun analyzeImage(src: Mat, transformed:Mat, answers: List<ArrayList<String>>,  omrBubbles: List<ArrayList<Point>>, rollNumberBubbles: List<Point>,  cameraBitmap:MutableState<Bitmap>, freezeCamera: MutableBoolean, mainData:List<PrimePoints>, flag:MutableState<Int>):Boolean{
        return false
}
