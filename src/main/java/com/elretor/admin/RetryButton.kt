/*
 * Draws a colored retry button whose click asks the activity whether a network is available, and
 * sets the shared connection flag to true only when one is.
 */
package com.elretor.admin

import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

/**
 * Retry button; internetConnection is the state shared with the caller.
 */
internal class RetryButton(
    private val activity: GetCollegeActivity,
    private val internetConnection: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        Button(
            onClick = {
                if (activity.isNetworkConnectionAvailable()) {
                    // Nothing here sets it back to false, so a failed retry leaves the flag as it
                    // was.
                    internetConnection.value = true
                }
            },
            colors = ButtonDefaults.buttonColors(backgroundColor = Color(android.graphics.Color.parseColor("#08C5A7"))),
            content = GetCollegeActivityTexts.retryButtonText
        )
    }
}
