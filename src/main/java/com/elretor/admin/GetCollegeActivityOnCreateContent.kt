/*
 * Wraps the college screen's content for Compose: calling an instance draws
 * GetCollegeActivityContent for the held activity on a white Surface that fills all available
 * space.
 */
package com.elretor.admin

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

class GetCollegeActivityOnCreateContent(private val activity: GetCollegeActivity) {

    @Composable
    operator fun invoke() {
        Surface(
            color = Color.White,
            modifier = Modifier.fillMaxSize()
        ) {
            GetCollegeActivityContent(activity)
        }
    }
}
