package com.elretor.admin.omr

/**
 * One matching-columns answer as Gson stores it: the letters marked in rows a, b, c and d.
 */
data class MatchingColumnsAnswer(val a: List<String>, val b: List<String>, val c: List<String>, val d: List<String>)
