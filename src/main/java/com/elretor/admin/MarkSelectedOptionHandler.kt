/*
 * Passes a tap position and the fixed screen width to the activity's option marking, with an
 * AnswersDrawingCallback that redraws the frame and reports the answers.
 */
package com.elretor.admin

import kotlin.jvm.internal.Ref

class MarkSelectedOptionHandler(private val neet: CameraActivityNeet, private val screenWidth: Float, private val webInterface : Ref.ObjectRef<CameraActivityNeet.WebAppInterface>) :
    Function2<Float, Float, Unit> {
    override fun invoke(x: Float, y: Float) {
        neet.markSelectedOption(
            neet.cameraBitmap,
            x, y,
            screenWidth,
            AnswersDrawingCallback(neet, webInterface)
        )
    }
}
