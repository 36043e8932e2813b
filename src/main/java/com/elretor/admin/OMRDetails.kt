/*
 * Immutable record of a test sheet's fields; only hostName may be null.
 */
package com.elretor.admin

data class OMRDetails(
    val testName: String,
    val branch: String,
    val level: String,
    val course_type: CourseType,
    val paper: String,
    val hostName: String?
)
