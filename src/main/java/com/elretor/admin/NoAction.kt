/*
 * A shared callback that does nothing, for places that need a no-argument handler.
 */
package com.elretor.admin

object NoAction : () -> Unit {
    override fun invoke() {
        /* no-op */
    }
}
