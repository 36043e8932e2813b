package com.elretor.admin

import com.elretor.admin.CameraActivityJeeMains2023.OMRPoint

/**
 * Orders points by ascending y, which runs top to bottom in image coordinates.
 */
class OMRPointYComparator : Comparator<OMRPoint> {
    override fun compare(point1: OMRPoint, point2: OMRPoint) = compareValues(point1.y, point2.y)
}
