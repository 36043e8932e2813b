/*
 * Covers the portal screen that hosts the college's web page. It tests how the launcher and saved
 * or passed college details choose the page and the logo, the offline dialog and its retry, back
 * navigation through web history, and which hosts stay in the WebView. It also tests the calls the
 * page makes through webInterface: opening the scanning screen for each course and paper, posting
 * and clearing the messaging token at a local API, and placing a phone call once the permission is
 * held. The data store is cleared before each test so no saved college carries over.
 */
package com.elretor.admin

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.datastore.preferences.core.edit
import com.elretor.admin.omr.CameraActivityJeeAdv14P1
import com.elretor.admin.omr.CameraActivityJeeAdv14P2
import com.elretor.admin.omr.CameraActivityJeeAdv15P1
import com.elretor.admin.omr.CameraActivityJeeAdv23P1
import com.elretor.admin.omr.CameraActivityJeeAdv23P2
import com.elretor.admin.omr.CameraActivityJeeAdv24P1
import com.elretor.admin.omr.CameraActivityJeeAdv24P2
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.JsonParseException
import examdesk.ExamdeskApi
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * With nothing saved, a launcher start goes to the picker, as the first test checks.
     */
    @Before
    fun nothingSaved() = runBlocking<Unit> { app.dataStore.edit { it.clear() } }

    /**
     * Each pair becomes a string extra on the intent; the tests pass college and url.
     */
    private fun portal(vararg extras: Pair<String, String>): MainActivity {
        val intent = Intent(app, MainActivity::class.java)
        extras.forEach { intent.putExtra(it.first, it.second) }
        return launch(intent) as MainActivity
    }

    private val MainActivity.web get() = shadowOf(findViewById<WebView>(R.id.webview))

    /**
     * Compares the shown logo's pixels with the decoded drawable, so only the same image passes.
     */
    private fun MainActivity.showsLogo(id: Int) = (findViewById<ImageView>(R.id.collegeLogo).drawable as BitmapDrawable)
        .bitmap.sameAs(BitmapFactory.decodeResource(resources, id))

    /**
     * Drains every queued started intent until the shadow returns null. Called on its own, it
     * discards earlier starts so the next call sees only new ones.
     */
    private fun Activity.started() = generateSequence { shadowOf(this).nextStartedActivity }.toList()

    @Test
    fun launcherOpensTheCollegePickerWhenNothingIsSaved() {
        val start = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val main = launch(start)
        assertEquals(GetCollegeActivity::class.java.name, nextStarted(main)!!.component!!.className)
    }

    @Test
    fun aSavedCollegeOpensItsPortalWithItsLogoAndExtrasOverrideIt() {
        runBlocking {
            DataStoreManager(app).saveToDataStore(DataStoreManager.COLLEGE_NAME, "Bhashyam")
            DataStoreManager(app).saveToDataStore(DataStoreManager.SUB_DOMAIN, "bhashyamadmin")
        }
        val saved = portal()
        // The saved subdomain becomes the host and sign-in the path. The load is waited for rather
        // than checked at once.
        assertTrue(idleUntil { saved.web.lastLoadedUrl == "https://bhashyamadmin.examdesk.example/sign-in" })
        assertTrue(saved.showsLogo(R.drawable.bhashyam))

        // Extras win over the saved college: the url extra is loaded as given, and the college
        // extra picks the logo.
        val chosen = portal("college" to "kle", "url" to "https://kleadmin.examdesk.example/results")
        assertEquals("https://kleadmin.examdesk.example/results", chosen.web.lastLoadedUrl)
        assertTrue(chosen.showsLogo(R.drawable.kle))
    }

    @Test
    fun withoutNetworkRetryLoadsThePortalOnceOnline() {
        val connectivity = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        val online = (app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED))
        val main = portal("college" to "kle")
        assertNull(main.web.lastLoadedUrl)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("No internet connection!", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)

        connectivity.setActiveNetworkInfo(online)
        // Pressing the dialog's positive button after connectivity returns loads the page.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil(1) { false }
        assertEquals("https://kle.examdesk.example/sign-in", main.web.lastLoadedUrl)
    }

    @Test
    fun backWalksTheWebViewHistoryAndOnlyExamdeskHostsLoadInIt() {
        val main = portal("college" to "kle")
        main.web.pushEntryToHistory(main.web.lastLoadedUrl) // the engine adds each page it loads
        main.webInterface.navigateFromWebView("https://kle.examdesk.example/page-b")
        // An empty URL changes nothing: page-b stays the last one loaded.
        main.webInterface.navigateFromWebView("")
        idleUntil(1) { false }
        assertEquals("https://kle.examdesk.example/page-b", main.web.lastLoadedUrl)
        main.web.pushEntryToHistory(main.web.lastLoadedUrl)

        // The first back press steps one history entry back to sign-in and keeps the activity.
        // With no history left, the second press finishes it.
        main.onBackPressed()
        assertEquals("https://kle.examdesk.example/sign-in", main.findViewById<WebView>(R.id.webview).url)
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)

        val client = main.web.webViewClient
        fun request(url: String) = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val webView = main.findViewById<WebView>(R.id.webview)
        // false keeps the load in the WebView and true keeps it out. Only the college's own
        // examdesk host stays in, so a host that merely begins with examdesk.example is kept out.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://kle.examdesk.example/x")))
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://elsewhere.example/x")))
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://examdesk.example.evil.example/x")))
    }

    @Test
    fun startOMRScanOpensTheScreenOfEachCourseAndPaper() {
        val main = portal("college" to "kle")
        main.started()
        // Pairs each course_type and paper with the screen it should open; paper is blank for
        // every course except JEE ADVANCED.
        val table = listOf(
            "NEET" to "" to CameraActivity200Questions::class.java,
            "EAMCET_MPC" to "" to CameraActivity200Questions::class.java,
            "CUSTOM" to "" to CameraActivity200Questions::class.java,
            "BIOP" to "" to CameraActivityBIOP::class.java,
            "JEEMAIN_2021" to "" to CameraActivityJeeMains2020::class.java,
            "JEEMAIN_2022" to "" to CameraActivityJeeMains2020::class.java,
            "JEEMAIN_2025" to "" to CameraActivityJeeMains2020::class.java,
            "NEET_2021" to "" to CameraActivityNeet::class.java,
            "JEE ADVANCED" to "2k20_paper_1" to CameraActivityJeeAdv20P1::class.java,
            "JEE ADVANCED" to "2k20_paper_2" to CameraActivityJeeAdv20P2::class.java,
            "JEE ADVANCED" to "2k22_paper_2" to CameraActivityJeeAdv22P2::class.java,
            "JEE ADVANCED" to "2k14_paper_1" to CameraActivityJeeAdv14P1::class.java,
            "JEE ADVANCED" to "2k14_paper_2" to CameraActivityJeeAdv14P2::class.java,
            "JEE ADVANCED" to "2k15_paper_1" to CameraActivityJeeAdv15P1::class.java,
            "JEE ADVANCED" to "2k23_paper_1" to CameraActivityJeeAdv23P1::class.java,
            "JEE ADVANCED" to "2k23_paper_2" to CameraActivityJeeAdv23P2::class.java,
            "JEE ADVANCED" to "2k24_paper_1" to CameraActivityJeeAdv24P1::class.java,
            "JEE ADVANCED" to "2k24_paper_2" to CameraActivityJeeAdv24P2::class.java,
        )
        for ((sheet, screen) in table) {
            val json = """{"testName":"T1","branch":"B1","level":"L1","course_type":"${sheet.first}","paper":"${sheet.second}"}"""
            main.webInterface.startOMRScan(json)
            // single fails unless exactly one activity started for this query.
            val intent = main.started().single()
            assertEquals(screen.name, intent.component!!.className)
            // The query is handed on unchanged as the queryparams extra.
            assertEquals(json, intent.getStringExtra("queryparams"))
        }
        // A JEE ADVANCED paper missing from the table opens nothing.
        main.webInterface.startOMRScan("""{"course_type":"JEE ADVANCED","paper":"2k22_paper_1"}""")
        assertTrue(main.started().isEmpty())
        // An unknown course_type is refused with JsonParseException rather than ignored.
        val unknown = runCatching { main.webInterface.startOMRScan("""{"course_type":"GRE","paper":""}""") }
        assertTrue(unknown.exceptionOrNull() is JsonParseException)
    }

    @Test
    fun fcmTokenIsPostedAndClearedAtTheApi() {
        // The app is pointed at the local API through a system property. use closes the API, and
        // the finally block clears the property so it does not reach later tests.
        ExamdeskApi().use { api ->
            System.setProperty("elretor.api.url", api.url)
            try {
                val main = portal("college" to "kle")
                val token = FirebaseMessaging.getInstance().token.result
                main.webInterface.postFCMToken("E42")
                // The API's token map is polled until E42 maps to the app's own messaging token.
                assertTrue(idleUntil { api.tokens["E42"] == token })
                main.webInterface.clearFCMToken("E42")
                assertTrue(idleUntil { !api.tokens.containsKey("E42") })
            } finally {
                System.clearProperty("elretor.api.url")
            }
        }
    }

    @Test
    fun makePhoneCallCallsWithThePermissionAndAsksForItWithout() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS) // answered at an earlier start
        val main = portal("college" to "kle")
        main.started()
        // Without CALL_PHONE, the call turns into a permission request. Because POST_NOTIFICATIONS
        // is already granted, that request is the only start.
        main.webInterface.makePhoneCall("9000000001")
        idleUntil(1) { false }
        val asked = main.started().single()
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", asked.action)
        assertTrue(Manifest.permission.CALL_PHONE in asked.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!)

        // Once the permission is granted, the same call starts ACTION_CALL with a tel: URI of the
        // number.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        main.webInterface.makePhoneCall("9000000001")
        val call = main.started().single()
        assertEquals(Intent.ACTION_CALL, call.action)
        assertEquals(Uri.parse("tel:9000000001"), call.data)
    }
}
