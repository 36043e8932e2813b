/*
 * Binds one item's text to a callback, so the click handler needs no arguments.
 */
package com.elretor.admin

internal class ItemListItemClick(private val onItemClick: (String) -> Unit, private val itemText: String) : () -> Unit {
    override fun invoke() {
        onItemClick(itemText)
    }
}
