// Stand-in for OpenCV's Android loader: loads the natives of the OpenCV jar on this machine.
package org.opencv.android

import org.bytedeco.javacpp.Loader
import org.bytedeco.opencv.opencv_java

object OpenCVLoader {
    @JvmStatic
    fun initDebug(): Boolean {
        Loader.load(opencv_java::class.java)
        return true
    }
}
