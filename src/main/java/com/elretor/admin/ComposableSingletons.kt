package com.elretor.admin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Each lambda is held in this object, so it is built once and reused by every composition instead
 * of being recreated.
 */
internal object `ComposableSingletons$GetCollegeActivityKt` {

    internal val `lambda-1`: @Composable () -> Unit = composableLambdaInstance(-985545755, false, @Composable {
        Text("Enter college name")
    }) as @Composable () -> Unit

    /**
     * The RowScope receiver fits a content slot that expects RowScope; the scope itself is
     * ignored.
     */
    internal val `lambda-2`: @Composable RowScope.() -> Unit = {
        Text("Continue", color = Color.White, fontWeight = FontWeight.ExtraBold)
    }

    /**
     * Unlike Continue, no colour is set, so the surrounding default text colour applies.
     */
    internal val `lambda-3`: @Composable RowScope.() -> Unit = {
        Text("Retry", fontWeight = FontWeight.ExtraBold)
    }

    internal val `lambda-4`: @Composable () -> Unit = composableLambdaInstance(-985548504, false, @Composable {
        Text("No internet!", fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
    }) as @Composable () -> Unit

    internal val `lambda-5`: @Composable () -> Unit = composableLambdaInstance(-985548563, false, @Composable {
        Text(
            "Please check your internet connection and try again!",
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold
        )
    }) as @Composable () -> Unit
}
