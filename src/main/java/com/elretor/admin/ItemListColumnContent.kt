/*
 * Builds the search-result rows of a lazy list by filtering the full college list with the trimmed
 * search text. It stores the matches in a shared state before declaring one item per match,
 * because each row reads its college from that state by index.
 */
package com.elretor.admin

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import java.util.Locale

class ItemListColumnContent(
    private val state: MutableState<String>,
    private val collegeNames: MutableState<List<GetCollegeActivity.CollegeNameAndLogo>>,
    private val filteredItems: MutableState<List<GetCollegeActivity.CollegeNameAndLogo>>,
    private val activity: GetCollegeActivity,
    private val listVisibility: MutableState<Boolean>
) : (LazyListScope) -> Unit {
    override fun invoke(lazyListScope: LazyListScope) {
        val filteredList = run {
            val searchText = state.value.trim()
            if (searchText.isNotEmpty()) {
                // Matching is a case-insensitive substring test, and a college with a null name
                // never matches.
                collegeNames.value.filter { college ->
                    college.collegeName?.lowercase(Locale.getDefault())
                        ?.contains(searchText.lowercase(Locale.getDefault())) ?: false
                }
            } else {
                // Blank or whitespace-only search text yields no rows at all.
                emptyList()
            }
        }

        // Update our separate filtered list
        filteredItems.value = filteredList

        // Use the filtered list for the LazyColumn items
        lazyListScope.items(
            count = filteredItems.value.size,
            itemContent = { ItemListRowContent(activity, state, filteredItems, listVisibility)(this, it) }
        )
    }
}
