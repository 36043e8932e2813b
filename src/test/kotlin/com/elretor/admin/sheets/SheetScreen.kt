package com.elretor.admin.sheets

import android.app.Activity
import android.content.Intent
import com.elretor.admin.launch
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.nio.file.Files

/** The portal's details and page for the sheet screens, their frames, and the screens no course type routes to. */
object SheetScreen {
    fun details(courseType: String) =
        """{"testName":"UnitTest3","branch":"MPC","level":"1","course_type":"$courseType","paper":"paper_1","hostName":""}"""

    /** The result page a screen loads, at its default [host] (the details name none). */
    fun pageUrl(courseType: String, host: String = "scanner-portal.example") =
        "https://$host/OMRScannerApp?testName=UnitTest3&branch=MPC&course_type=$courseType&paper=paper_1"

    fun tempPng(name: String): File = Files.createTempFile(name, ".png").toFile().apply { deleteOnExit() }

    /** A white frame: no sheet in view. */
    fun blank(): File {
        org.opencv.android.OpenCVLoader.initDebug()
        val m = org.opencv.core.Mat(1200, 1200, org.opencv.core.CvType.CV_8UC3, org.opencv.core.Scalar(255.0, 255.0, 255.0))
        return tempPng("blank").also { org.opencv.imgcodecs.Imgcodecs.imwrite(it.path, m) }
    }

    /** A screen no course type routes to, started with its queryparams. */
    fun startWithIntent(type: Class<out Activity>, json: String): Activity =
        launch(Intent(RuntimeEnvironment.getApplication(), type).putExtra("queryparams", json))
}
