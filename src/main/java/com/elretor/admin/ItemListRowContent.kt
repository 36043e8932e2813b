/*
 * Renders one row of the filtered college list by reading the name and logo at the given index. It
 * passes them, with a click listener remembered per index and state, to the activity's item
 * composable.
 */
package com.elretor.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class ItemListRowContent(
    private val activity: GetCollegeActivity,
    private val state: MutableState<String>,
    private val filteredItems: MutableState<List<GetCollegeActivity.CollegeNameAndLogo>>,
    private val listVisibility: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        // A null college name shows as empty text, and the index must lie within the current
        // filtered list.
        val itemText = filteredItems.value[index].collegeName.orEmpty()
        val logo = filteredItems.value[index].logo

        val onClick = remember(
            state, filteredItems, index, listVisibility
        ) { CollegeItemClickListener(state, index, listVisibility, filteredItems) }
        activity.ItemListItem(
            itemText,
            logo,
            onClick
        )
    }
}
