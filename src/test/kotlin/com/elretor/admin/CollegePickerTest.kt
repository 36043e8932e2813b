/*
 * Exercises the college picker that the launcher opens when no college is saved. Typing narrows
 * the suggestions, tapping one fills the field, and Search saves the name and subdomain and then
 * starts MainActivity. An unmatched name shows an error and starts nothing. With no network, a
 * dialog stays up until Retry finds one. Compose screens are read and driven through the nodes,
 * node, click and type helpers.
 */
package com.elretor.admin

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class CollegePickerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val connectivity = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)

    /**
     * Clearing the data store before each test makes the launcher route to the picker rather than
     * to a saved portal.
     */
    @Before
    fun nothingSaved() = runBlocking<Unit> { app.dataStore.edit { it.clear() } }

    /**
     * The launcher intent starts one activity, which in turn starts another; the picker is the
     * activity launched from that second intent.
     */
    private fun picker() = launch(nextStarted(launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!))!!)

    @Test
    fun typingFiltersTappingFillsAndSearchSavesAndOpensThePortal() {
        val picker = picker()
        val screen = picker.window.decorView
        screen.node("School/College/Institute Name").type("bha")
        idleUntil { nodes(screen).any { "Bhashyam" in it.texts } }
        // Suggestions are the clickable nodes that are not text fields, minus the Search button.
        // Each must contain the typed text, ignoring case.
        val listed = nodes(screen).filter { it.config.contains(SemanticsActions.OnClick) && !it.config.contains(SemanticsActions.SetText) }
            .flatMap { it.texts } - "Search"
        assertTrue(listed.isNotEmpty() && listed.all { it.contains("bha", ignoreCase = true) })

        screen.node("Bhashyam").click()
        // The pick counts once a node's editable text, not just a list entry, carries the picked
        // name.
        assertTrue(idleUntil { nodes(screen).any { "Bhashyam" in it.texts && it.config.contains(SemanticsProperties.EditableText) } })

        screen.node("Search").click()
        assertEquals(MainActivity::class.java.name, nextStarted(picker)!!.component!!.className)
        val saved = DataStoreManager(app)
        runBlocking {
            assertEquals("Bhashyam", saved.getFromDataStoreVal(DataStoreManager.COLLEGE_NAME))
            assertEquals("bhashyamadmin", saved.getFromDataStoreVal(DataStoreManager.SUB_DOMAIN))
        }
    }

    @Test
    fun aNameThatMatchesNoneIsRefused() {
        val picker = picker()
        val screen = picker.window.decorView
        screen.node("School/College/Institute Name").type("Nowhere College")
        screen.node("Search").click()
        assertTrue(idleUntil { nodes(screen).any { "Please check the college name!" in it.texts } })
        // No activity may start after a refused name.
        assertEquals(null, nextStarted(picker, 1))
    }

    @Test
    fun withoutNetworkTheDialogStaysUntilRetryFindsOne() {
        // Kept so the test can restore connectivity before the second Retry.
        val online = (app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED))
        picker()
        // A condition that is never true turns idleUntil into a plain wait, giving the dialog time
        // to appear.
        idleUntil(2) { false }
        val dialog = ShadowDialog.getLatestDialog().window!!.decorView
        assertTrue(nodes(dialog).any { "No internet!" in it.texts })

        dialog.node("Retry").click()
        idleUntil(1) { false }
        // Retry while still offline leaves the dialog showing.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)

        connectivity.setActiveNetworkInfo(online)
        dialog.node("Retry").click()
        assertTrue(idleUntil { !ShadowDialog.getLatestDialog().isShowing })
        assertFalse(nodes(dialog).any { "No internet!" in it.texts })
    }
}
