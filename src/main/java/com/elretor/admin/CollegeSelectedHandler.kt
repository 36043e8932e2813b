/*
 * Reacts to a college name being picked by clearing the error flag, storing the chosen name and
 * making the list visible, all through shared Compose state.
 */
package com.elretor.admin

import androidx.compose.runtime.MutableState

class CollegeSelectedHandler(
    private val collegeName: MutableState<String>,
    private val listVisibility: MutableState<Boolean>,
    private val showAlert: MutableState<Boolean>
) : (String) -> Unit {
    override fun invoke(name: String) {
        CollegeNameError.setError(showAlert, false)
        collegeName.value = name
        listVisibility.value = true
    }
}

internal object CollegeNameError {
    fun setError(state: MutableState<Boolean>, value: Boolean) {
        state.value = value
    }
}
