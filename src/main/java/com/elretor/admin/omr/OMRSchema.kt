/*
 * Holds a total question count, ordered question ranges and a roll-number digit count.
 */
package com.elretor.admin.omr

data class OMRSchema(val totalQuestions:Int,val questions:ArrayList<QuestionsSchema>,val rollNumberDigits:Int)
