/*
 * Orders OMR points by their y value, smallest first, for sorting.
 */
package com.elretor.admin

import kotlin.comparisons.compareValues

class OMRPointYComparatorNeet : Comparator<CameraActivityNeet.OMRPoint> {

    override fun compare(a: CameraActivityNeet.OMRPoint, b: CameraActivityNeet.OMRPoint): Int =
        compareValues(a.y,b.y)
}
