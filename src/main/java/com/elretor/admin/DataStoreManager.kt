/*
 * Wraps a Preferences DataStore named settings, storing strings under keys built from plain names;
 * values can be written, observed as a flow, or read once.
 */
package com.elretor.admin

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

class DataStoreManager(private val context: Context) {

    companion object {
        val SUB_DOMAIN = "subDomain"
        val COLLEGE_NAME = "collegeName"
        val TOKEN = "Token"
    }

    suspend fun saveToDataStore(key: String, value: String) {
        context.dataStore.edit {
            it[stringPreferencesKey(key)] = value
        }
    }

    // Emits the current value and again after each change to the store; null while the key is
    // unset.
    fun getFromDataStore(key: String): Flow<String?> {
        return context.dataStore.data
            .map {
                it[stringPreferencesKey(key)]
            }
    }

    // Suspends only for the first snapshot, so later writes are not seen; null if the key is
    // absent.
    suspend fun getFromDataStoreVal(key: String): String? {
        val preferences = context.dataStore.data.first()
        return preferences[stringPreferencesKey(key)]
    }
}
