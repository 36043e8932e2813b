/*
 * Handles a tap on a college row by copying the name at its fixed index into state, then hiding
 * the list.
 */
package com.elretor.admin

import androidx.compose.runtime.MutableState

internal class CollegeItemClickListener(
    private val state: MutableState<String>,
    private val index: Int,
    private val listVisibility: MutableState<Boolean>,
    private val filteredItems: MutableState<List<GetCollegeActivity.CollegeNameAndLogo>>
) : (String) -> Unit {
    override fun invoke(itemText: String) {
        // itemText is ignored, and the list is read at tap time, so the row's current entry wins;
        // a null name becomes "".
        state.value = filteredItems.value[index].collegeName ?: ""
        listVisibility.value = false
    }
}
