package com.elretor.admin

import androidx.compose.runtime.MutableState

class CollegeSelectedHandler(
    private val collegeName: MutableState<String>,
    private val listVisibility: MutableState<Boolean>,
    private val errorDelegate: MutableState<Boolean>
) : (String) -> Unit {
    /**
     * Clears the error flag before storing the chosen name, then sets listVisibility to true.
     */
    override fun invoke(name: String) {
        OnCreateScope.setError(errorDelegate, false)
        collegeName.value = name
        listVisibility.value = true
    }
}

internal object OnCreateScope {
    fun setError(state: MutableState<Boolean>, value: Boolean) {
        state.value = value
    }
}
