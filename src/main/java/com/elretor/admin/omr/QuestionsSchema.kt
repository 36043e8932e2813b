/*
 * One inclusive range of question numbers with its option count and type label.
 */
package com.elretor.admin.omr

data class QuestionsSchema(val start:Int,val end:Int,val optionsCount:Int,val questionsType:String)
