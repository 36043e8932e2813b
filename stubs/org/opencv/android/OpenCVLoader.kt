// OpenCV's Android loader, for the JVM: loads the natives of the OpenCV jar.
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
