/*
 * Hosts a college's web portal inside a WebView and connects that page to native features.
 * onCreate picks the college from the "college" intent extra or, failing that, from values stored
 * through DataStoreManager, then loads its sign-in page. With no college at all, it opens
 * GetCollegeActivity. The page reaches native code through WebAppInterface, exposed to JavaScript
 * as "Android": OMR camera scans, FCM token registration and phone calls. The interface shares
 * this activity's permission launcher and checkPermission.
 */
package com.elretor.admin

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.elretor.admin.omr.CameraActivityJeeAdv14P1
import com.elretor.admin.omr.CameraActivityJeeAdv14P2
import com.elretor.admin.omr.CameraActivityJeeAdv15P1
import com.elretor.admin.omr.CameraActivityJeeAdv23P1
import com.elretor.admin.omr.CameraActivityJeeAdv23P2
import com.elretor.admin.omr.CameraActivityJeeAdv24P1
import com.elretor.admin.omr.CameraActivityJeeAdv24P2

import java.lang.reflect.Type

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.opencv.android.OpenCVLoader

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class MainActivity : AppCompatActivity() {
    var logoChange = false
    var image: ImageView? = null
    lateinit var webInterface: WebAppInterface
    var webView: WebView? = null
    var progressBar: ProgressBar? = null
    /**
     * Set by showCollegeWebview and passed to the no-network dialog so Retry reloads the same
     * address.
     */
    var currentUrl:String = ""
    /**
     * Read in onCreate only when no "college" extra is given, to recover the saved sub-domain and
     * college name.
     */
    val dataStoreManager = DataStoreManager(this)

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Keeps the WebView's back/forward history across recreation, such as a rotation.
        webView?.saveState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // onRestoreInstanceState runs after onCreate, so this restore follows the load that
        // showCollegeWebview has already started.
        webView?.restoreState(savedInstanceState)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Loads OpenCV's native code once here, before any OMR camera activity can be started from
        // the page.
        OpenCVLoader.initDebug()

        setContentView(R.layout.activity_main)

        // WebView setup
        setUpWebView()
        // The page stays hidden behind the progress bar and logo until onPageFinished reveals it.
        webView?.visibility = View.INVISIBLE

        progressBar = findViewById(R.id.progressBar)
        image = findViewById(R.id.collegeLogo)
        // The extra is used as a drawable name. getIdentifier returns 0 when no drawable has that
        // name, which selects the default logo.
        val selectedCollegeEnv = intent.getStringExtra("college")

        if(selectedCollegeEnv != null) {
            val resourceId = applicationContext.resources
                .getIdentifier(
                    selectedCollegeEnv,
                    "drawable",
                    applicationContext.packageName
                )
            if (resourceId > 0) {
                image?.setImageResource(resourceId)
            } else {
                image?.setImageResource(R.drawable.elretor)
            }
        }

        logoChange = intent.getBooleanExtra("logoChange", false)

        if(selectedCollegeEnv == null) {
            // Runs on the main dispatcher, so the loads and image updates below happen on the UI
            // thread.
            GlobalScope.launch(Dispatchers.Main) {
                val subDomain = dataStoreManager.getFromDataStoreVal(DataStoreManager.SUB_DOMAIN)
                val collegeName = dataStoreManager.getFromDataStoreVal(DataStoreManager.COLLEGE_NAME)

                if(subDomain != null) {
                    showCollegeWebview(subDomain)
                    // The stored name is turned into a drawable name by removing spaces and
                    // lowercasing it, e.g. "St Marks" becomes "stmarks". A null name gives a null
                    // lookup and the default logo.
                    val resourceId = applicationContext.resources
                        .getIdentifier(
                            collegeName?.replace(" ","")?.lowercase(),
                            "drawable",
                            applicationContext.packageName
                        )
                    if (resourceId > 0) {
                        image?.setImageResource(resourceId)
                    } else {
                        image?.setImageResource(R.drawable.elretor)
                    }
                } else {
                    // MainActivity is not finished here, so it stays on the back stack under
                    // GetCollegeActivity.
                    startActivity(Intent(this@MainActivity, GetCollegeActivity::class.java))
                }
            }
        } else {
            showCollegeWebview(selectedCollegeEnv)
        }
        // Runs on every onCreate; it asks for notification permission only when it is not granted
        // and no rationale is due.
        requestPermission()

    }

    override fun onBackPressed() {
        // Back first walks the WebView's own history and closes the activity only when there is
        // none left.
        if(webView?.canGoBack() == true) {
            webView?.goBack()
        } else {
            finish()
        }
    }

    /**
     * Registered as a field initializer because launchers must exist before the activity starts.
     * The same launcher also serves CALL_PHONE requests from WebAppInterface, and the result is
     * only logged.
     */
    private val requestPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ){
        isGranted: Boolean ->
        if(isGranted){
            Log.i("Permission", "Granted")
        } else {
            Log.i("Permission", "Denied")
        }
    }

    private fun requestPermission(){
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED){
            Log.i("Permission", "Permission granted")
        }
        else if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)){
            // A rationale is expected here; the permission is not requested again
        } else {
            requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    // Returns "YES" when granted, "TROUBLE" when a rationale should be shown, otherwise "NO"
    private fun checkPermission(flag: String): String {
        if(ContextCompat.checkSelfPermission(this, flag) == PackageManager.PERMISSION_GRANTED){
            return "YES"
        }
        else if(ActivityCompat.shouldShowRequestPermissionRationale(this, flag)){
            return "TROUBLE"
        } else {
            return "NO"
        }
    }

    private fun setUpWebView() {
        webView = findViewById(R.id.webview)
        webView?.settings?.javaScriptEnabled = true
        webView?.settings?.domStorageEnabled = true
        webView?.settings?.databaseEnabled = true
        // checkPermission is passed as a function reference, so the interface checks permissions
        // against this activity without holding the outer class.
        webInterface = WebAppInterface(this, findViewById(R.id.webview), requestPermissionLauncher, :: checkPermission)
        webView?.addJavascriptInterface(
            webInterface, "Android"
        )
        // Returning false lets the WebView load the link; returning true cancels it.
        webView?.webViewClient = object : WebViewClient() {

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // Only the app's own hosts load in the WebView; other URLs are blocked.
                val host = request?.url?.host?.lowercase() ?: return true
                // "admin.examdesk.example" matches the suffix and loads, while "other.org" or a
                // URL with no host, such as "tel:", is blocked.
                return !(host == "examdesk.example" || host.endsWith(".examdesk.example"))
            }

            // Fires after every page load, not just the first; the repeated visibility changes
            // have no further effect.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                progressBar?.visibility = View.INVISIBLE
                image?.visibility = View.INVISIBLE
                webView?.visibility = View.VISIBLE
            }
        }
    }

    class WebAppInterface(
        private val mContext: Activity, private val webView: WebView,
        private val requestPermissionLauncher: ActivityResultLauncher<String>,
        private val checkPermission: (String) -> String
        ) {

        /**
         * The base URL comes from the "elretor.api.url" system property and falls back to the
         * fixed admin host when it is unset.
         */
        private val retrofit = Retrofit.Builder()
            .baseUrl(System.getProperty("elretor.api.url", "https://admin.examdesk.example/"))
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        fun sendDataToWebView(result: String) {
            // Calls the page's updateFromNative with the result inside a string literal padded by
            // one space on each side, e.g. "ok" arrives as " ok ".
            webView.evaluateJavascript("javascript: updateFromNative(\" " + result + " \")", null)
        }

        @JavascriptInterface
        fun navigateFromWebView(result: String) {
            // An empty string is ignored; anything else is loaded on the UI thread.
            if (result.isNotEmpty()) {
                webView.post { webView.loadUrl(result) }
            }
        }

        class CourseTypeDeserializer : JsonDeserializer<CourseType> {
            override fun deserialize(
                json: JsonElement,
                typeOfT: Type,
                context: JsonDeserializationContext
            ): CourseType {
                // Expects a JSON string; any value CourseType.fromString does not know throws
                // JsonParseException, which escapes from gson.fromJson in startOMRScan.
                val courseTypeStr = json.asString
                return CourseType.fromString(courseTypeStr)
                    ?: throw JsonParseException("Unknown course type: $courseTypeStr")
            }
        }

        @JavascriptInterface
        fun startOMRScan(url: String){
            val gson = GsonBuilder()
                .registerTypeAdapter(CourseType::class.java, CourseTypeDeserializer())
                .create()
            // Despite its name, the argument is the JSON text describing the scan. The same text
            // is forwarded unchanged to the camera activity as "queryparams".
            val omrDetails: OMRDetails = gson.fromJson(url, OMRDetails::class.java)
            val courseType = omrDetails.course_type
            val activityClass = when (courseType) {
                CourseType.NEET, CourseType.EAMCET_MPC, CourseType.CUSTOM -> CameraActivity200Questions::class.java
                CourseType.BIOP -> CameraActivityBIOP::class.java
                CourseType.JEEMAIN_2021, CourseType.JEEMAIN_2022, CourseType.JEEMAIN_2025 -> CameraActivityJeeMains2020::class.java
                CourseType.NEET_2021 -> CameraActivityNeet::class.java
                // ADVANCE exams also need the paper field, e.g. "2k23_paper_2" selects
                // CameraActivityJeeAdv23P2. An unlisted paper returns without starting any
                // activity.
                CourseType.ADVANCE -> when(omrDetails.paper){
                        "2k20_paper_1" -> CameraActivityJeeAdv20P1::class.java
                        "2k20_paper_2" -> CameraActivityJeeAdv20P2::class.java
                        "2k22_paper_2" -> CameraActivityJeeAdv22P2::class.java
                        "2k24_paper_1" -> CameraActivityJeeAdv24P1::class.java
                        "2k24_paper_2" -> CameraActivityJeeAdv24P2::class.java
                        "2k14_paper_1" -> CameraActivityJeeAdv14P1::class.java
                        "2k14_paper_2" -> CameraActivityJeeAdv14P2::class.java
                        "2k15_paper_1" -> CameraActivityJeeAdv15P1::class.java
                        "2k23_paper_1" -> CameraActivityJeeAdv23P1::class.java
                        "2k23_paper_2" -> CameraActivityJeeAdv23P2::class.java
                        else -> return
                    }
            }
            mContext.startActivity(
                Intent(mContext, activityClass).apply{
                    this.putExtra("queryparams", url)
                }
            )
        }

        @JavascriptInterface
        fun postFCMToken(empId: String) {
            // The token is fetched asynchronously, so the POST is only sent once Firebase supplies
            // it. If fetching fails, nothing is sent.
            FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
                val body = FCMTokenBody(FCM = token)
                val service = retrofit.create(postFCMTokenService::class.java)
                // The call is enqueued, so it runs off the calling thread. Both success and
                // failure are only logged, and the page is not told the outcome.
                service.postFcmToken(empId, body).enqueue(object : Callback<Void> {
                    override fun onResponse(call: Call<Void>, response: Response<Void?>) {
                        if (response.isSuccessful) {
                            Log.i("POST FCM", "Successful")
                        } else {
                            Log.e("POST FCM", "Error: ${response.code()}")
                        }
                    }

                    override fun onFailure(call: Call<Void>, t: Throwable) {
                        Log.e("POST FCM", "Failure: ${t.message}")
                    }
                })
            }
        }

        @JavascriptInterface
        fun clearFCMToken(empId: String) {
            // Mirrors postFCMToken but sends the current token to the clear endpoint for the same
            // employee id.
            FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
                val body = FCMTokenBody(FCM = token)
                val service = retrofit.create(clearFCMTokenService::class.java)
                service.clearFcmToken(empId, body).enqueue(object : Callback<Void> {
                    override fun onResponse(call: Call<Void>, response: Response<Void?>) {
                        if (response.isSuccessful) {
                            Log.i("CLEAR FCM", "Successful")
                        } else {
                            Log.e("CLEAR FCM", "Error: ${response.code()}")
                        }
                    }

                    override fun onFailure(call: Call<Void>, t: Throwable) {
                        Log.e("CLEAR FCM", "Failure: ${t.message}")
                    }
                })
            }
        }

        @JavascriptInterface
        fun makePhoneCall(phoneNumber: String) {
            // "YES" places the call at once; "NO" asks for permission; "TROUBLE" does nothing. A
            // later grant only reaches the launcher's log, so the page must call again to dial.
            var flag = checkPermission(Manifest.permission.CALL_PHONE)
            if(flag == "YES"){
                val intent = Intent(Intent.ACTION_CALL)
                intent.data = Uri.parse("tel:$phoneNumber")
                mContext.startActivity(intent)
            }
            if(flag == "NO"){
                requestPermissionLauncher.launch(Manifest.permission.CALL_PHONE)
            }
        }
    }

    /**
     * True only when there is an active network and it reports itself connected.
     */
    private fun isNetworkConnectionAvailable(): Boolean {
        val connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.activeNetworkInfo
        return networkInfo != null && networkInfo.isConnected
    }

    private fun showNoNetworkAlertDialog(context: Context, url: String) {
        val alertDialogBuilder = AlertDialog.Builder(context)
        alertDialogBuilder.setTitle("No internet connection!")
        alertDialogBuilder.setMessage("Please check your internet and retry again!")
        // Retry re-checks the connection. If it is still down, a fresh dialog opens, so the user
        // stays prompted until a connection returns.
        alertDialogBuilder.setPositiveButton("Retry") { _, _ ->
            if (isNetworkConnectionAvailable()) {
                webView?.loadUrl(url)
            } else {
                showNoNetworkAlertDialog(context, url)
            }
        }
        val alertDialog = alertDialogBuilder.create()
        alertDialog.show()
    }

    private fun showCollegeWebview(subDomain: String?) {
        currentUrl = intent.getStringExtra("url") ?: "https://$subDomain.examdesk.example/sign-in"
        // This is false only when the "url" extra is present but empty, in which case nothing is
        // loaded.
        if (currentUrl.isNotEmpty()) {
            if (isNetworkConnectionAvailable()) {
                webView?.loadUrl(currentUrl)
            } else {
                showNoNetworkAlertDialog(this, currentUrl)
            }
        }
    }
}
