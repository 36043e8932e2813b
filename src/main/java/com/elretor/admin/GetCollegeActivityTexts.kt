/*
 * Holds composable lambdas for the fixed texts of the college-entry screen, so callers can pass
 * them directly as slots for field labels, dialog titles, messages and button contents.
 */
package com.elretor.admin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal object GetCollegeActivityTexts {

    internal val enterCollegeNameLabel: @Composable () -> Unit = {
        Text("Enter college name")
    }

    /**
     * The RowScope receiver matches a Material Button's content slot, so this can be passed as is.
     */
    internal val continueButtonText: @Composable RowScope.() -> Unit = {
        Text("Continue", color = Color.White, fontWeight = FontWeight.ExtraBold)
    }

    /**
     * Unlike the continue label, no color is set, so the button's content color applies.
     */
    internal val retryButtonText: @Composable RowScope.() -> Unit = {
        Text("Retry", fontWeight = FontWeight.ExtraBold)
    }

    internal val noInternetTitle: @Composable () -> Unit = {
        Text("No internet!", fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
    }

    internal val noInternetMessage: @Composable () -> Unit = {
        Text(
            "Please check your internet connection and try again!",
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
