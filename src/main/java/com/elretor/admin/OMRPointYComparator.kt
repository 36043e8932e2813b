package com.elretor.admin

/**
 * Orders points by y, smallest first; points with equal y compare as equal.
 */
internal class OMRPointYComparator : Comparator<CameraActivity200Questions.OMRPoint> {
    override fun compare(a: CameraActivity200Questions.OMRPoint, b: CameraActivity200Questions.OMRPoint): Int = compareValues(a.y, b.y)
}
