/*
 * Two comparators order points by ascending y. Because of the import, the bare OMRPoint refers to
 * the JeeMains2023 type, and the first class names the 200-question type in full.
 */
package com.elretor.admin

import com.elretor.admin.CameraActivityJeeMains2023.OMRPoint

internal class OMRPointYComparator : Comparator<CameraActivity200Questions.OMRPoint> {
    override fun compare(a: CameraActivity200Questions.OMRPoint, b: CameraActivity200Questions.OMRPoint): Int = compareValues(a.y, b.y)
}

class OMRPointYComparatorJeeMains2023 : Comparator<OMRPoint> {
    override fun compare(point1: OMRPoint, point2: OMRPoint) = compareValues(point1.y, point2.y)
}
