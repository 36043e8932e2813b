/*
 * Orders 200-question OMRPoint values by x, from smallest to largest.
 */
package com.elretor.admin

internal class OMRPointXComparator : Comparator<CameraActivity200Questions.OMRPoint> {
    override fun compare(a: CameraActivity200Questions.OMRPoint, b: CameraActivity200Questions.OMRPoint): Int =
        compareValues(a.x, b.x)
}
