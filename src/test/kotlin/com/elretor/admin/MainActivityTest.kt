package com.elretor.admin

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun launcherOpensTheCollegePickerWhenNothingIsSaved() {
        val start = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val main = launch(start)
        assertEquals(GetCollegeActivity::class.java.name, nextStarted(main)!!.component!!.className)
    }
}
