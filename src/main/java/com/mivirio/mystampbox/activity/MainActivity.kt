/*
 * Hosts the app's single WebView screen. onCreate sets up the WebView, attaches its clients and a
 * JavaScript bridge, and loads the start page through startContent, which adds the stored location
 * id and the user id as query parameters. Login runs through checkAuth. If the launching intent
 * carries the callback path with a one-time token, the token goes to CPAuthentication. Otherwise
 * the security provider is installed first and a token is then requested. Preferences private to
 * this activity hold the last token, the location id and a first-popup flag, and the class also
 * handles back navigation, immersive mode and permission results.
 */
package com.mivirio.mystampbox.activity

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.webkit.WebView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.mivirio.mystampbox.MyContextWrapper
import com.mivirio.mystampbox.R
import com.mivirio.mystampbox.activity.SplashActivity.Companion.errorAlert
import com.mivirio.mystampbox.client.MiviRioWebChromeClient
import com.mivirio.mystampbox.client.MiviRioWebViewClient
import com.mivirio.mystampbox.client.DownloadImageAsync
import com.mivirio.mystampbox.client.HttpJScript
import com.mivirio.mystampbox.util.CPAuthentication
import com.mivirio.mystampbox.util.DebugLog
import com.mivirio.mystampbox.util.Me
import com.mivirio.mystampbox.util.NotificationDialog
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.security.ProviderInstaller
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Request code to use when launching the resolution activity
 */
private const val ERROR_DIALOG_REQUEST_CODE = 1

/**
 * Implements ProviderInstallListener so that installIfNeededAsync reports back through
 * onProviderInstalled or onProviderInstallFailed on this activity.
 */
class MainActivity : Activity(),ProviderInstaller.ProviderInstallListener {
    /**
     * Set in onActivityResult after the Play services resolution dialog returns, then read and
     * cleared in onPostResume.
     */
    private var retryProviderInstall: Boolean = false
    /**
     * True only after onBackPressed has reloaded the top page, so that the next back press
     * finishes the activity; startContent sets it back to false.
     */
    private var isTop = false
    /**
     * Assigned only inside showNotifPopup's UI-thread block, so reading it before that block runs
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var notificationDialog: NotificationDialog
    companion object {
        val TAG = MainActivity::class.java.simpleName
        /**
         * checkAuth compares this with the whole path of the intent's data Uri, and only an exact
         * match is handled as a login callback.
         */
        private const val CS_APP_ID = "/CS_APP_ID_PLACEHOLDER"
        const val SHOW_POLICY = "show_policy"
        const val LOCATION_ID = "location_id"
        /**
         * Passed with the storage permission request in checkPermission and matched again in
         * onRequestPermissionsResult.
         */
        const val REQUEST_PERMISSION_ANDROID6 = 101

        /**
         * Shows a cancelable dialog that closes itself after 2000 ms. The work starts on a new
         * thread, but every dialog call is posted to the activity's UI thread, so any thread may
         * call this.
         */
        fun showDialog(title: String, message: String, activity: Activity) {
            val thread: Thread = object : Thread() {
                override fun run() {
                    try {
                        synchronized(this) {
                            activity.runOnUiThread {
                                DebugLog.d(DownloadImageAsync.TAG, "runOnUiThread loading")
                                DebugLog.d(DownloadImageAsync.TAG, message)
                                val builder =
                                    AlertDialog.Builder(activity)
                                builder.setTitle(title)
                                builder.setMessage(message)
                                builder.setCancelable(true)
                                val dialog = builder.create()
                                // The window is added while it cannot take focus, and only made
                                // focusable after show() returns.
                                dialog.window?.setFlags(
                                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                )
                                dialog.show()
                                dialog.window?.clearFlags(
                                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                )
                                // The dialog is dismissed after two seconds on the main looper,
                                // whether or not the user has already closed it.
                                Handler(Looper.getMainLooper()).postDelayed({
                                    dialog.dismiss()
                                }, 2000)
                            }
                        }
                    } catch (e: InterruptedException) {
                        DebugLog.e(TAG, e.toString())
                    }
                }
            }
            thread.start()
        }
    }

    private lateinit var firebaseAnalytics: FirebaseAnalytics

    private lateinit var webview: WebView

    /**
     * webview must be assigned before setContent runs, because setContent configures it and loads
     * the first page.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DebugLog.d(TAG, "onCreate")
        setContentView(R.layout.activity_main)
        webview = findViewById(R.id.web_view)
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        setContent()
        handleShowKeyboard()
        // WebView content debugging is switched on only when the app is built debuggable, as read
        // from FLAG_DEBUGGABLE.
        WebView.setWebContentsDebuggingEnabled(
            (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        )
    }

    /**
     * There are three outcomes: a callback without a token shows an error listing the DetailCode
     * values, a new token starts a status request, and a token equal to the stored one shows an
     * error instead. Any intent without the callback path falls through to loginCP.
     */
    fun checkAuth(){
        val uri = intent.data
        if (uri != null && CS_APP_ID == uri.path) {
            val apiToken = uri.getQueryParameter("onetimetoken")
            if (apiToken == null) {
                // All DetailCode values are collected as a list, so the message shows them in list
                // form, for example "[E01]".
                val detailCode = uri.getQueryParameters("DetailCode")
                DebugLog.d(TAG, "checkAuth: $detailCode")
                val errorText = resources.getString(R.string.login_error_title)
                errorAlert(this,
                    errorText,
                    "エラーコード：$detailCode")
            } else {
                // The new token is stored before requestStatus runs, so if the same token arrives
                // again later it takes the error branch.
                val pref = getPreferences(MODE_PRIVATE)
                val recentToken = pref.getString("onetimetoken", "")
                if (apiToken != recentToken) {
                    pref.edit().putString("onetimetoken", apiToken).apply()
                    DebugLog.d(TAG, "checkAuth: get token")
                    CPAuthentication.requestStatus(this, apiToken)
                } else {
                    val errorText = resources.getString(R.string.login_error_title)
                    errorAlert(this,
                        errorText,
                        "エラーコード：不明")
                }
            }
        } else {
            DebugLog.d(TAG, "checkAuth: not get intent data")
            loginCP()
        }
    }

    fun startContent(url: String) {
        val baseUrl = Uri.parse(url)
        val location = checkLocation()
        val uri = baseUrl.buildUpon()
            .appendQueryParameter("privacy", "0")
            .appendQueryParameter("userId", Me.userId)
            .appendQueryParameter("location",location)
            .appendQueryParameter("version","1.0")
            .build()
        webview.loadUrl(uri.toString())
        isTop = false
    }

    /**
     * The flag is written before the popup and the permission request, so both happen only while
     * no true value is stored in this activity's preferences.
     */
    fun checkFirstLogin(){
        val pref = getPreferences(Context.MODE_PRIVATE)
        val firstPopup: Boolean = pref.getBoolean("firstPopup", false)
        if(!firstPopup){
            pref.edit().putBoolean("firstPopup", true).apply()
            showNotifPopup()
            checkPermission()
        }
    }
    
    /**
     * Returns "0" when no location id has been stored.
     */
    private fun checkLocation():String{
        val pref = getPreferences(Context.MODE_PRIVATE)
        return pref.getString(LOCATION_ID,"0").toString()
    }

    /**
     * Only stores the id; it takes effect the next time startContent builds a URL.
     */
    fun setLocation(id: String) {
        getPreferences(MODE_PRIVATE).edit().putString(LOCATION_ID, id).apply()
    }

    /**
     * Posts startContent to the UI thread, so callers running on other threads can load a page.
     */
    fun webViewLoadUrl(url: String){
        runOnUiThread{
            startContent(url)
        }
    }

    /**
     * The provider install is started on the UI thread, and its outcome comes back through the
     * listener methods below.
     */
    private fun loginCP() {
        // Ensure security provider is updated before making network connections
        runOnUiThread{
            ProviderInstaller.installIfNeededAsync(this,this)
        }
    }

    /**
     * Both this method and onProviderInstallerNotAvailable end in requestToken, so login goes on
     * whether or not the provider update succeeded.
     */
    override fun onProviderInstalled() {
        CPAuthentication.requestToken(this)
    }

    private fun onProviderInstallerNotAvailable() {
        CPAuthentication.requestToken(this)
    }

    /**
     * For a resolvable error, the Play services dialog is shown with ERROR_DIALOG_REQUEST_CODE,
     * and its result later arrives in onActivityResult; cancelling the dialog goes on without the
     * provider update.
     */
    override fun onProviderInstallFailed(errorCode: Int, intent: Intent?) {
        val googleApiAvailability = GoogleApiAvailability.getInstance()
        if (googleApiAvailability.isUserResolvableError(errorCode)) {
            // Recoverable error. Show a dialog prompting the user to
            // install/update/enable Google Play services.
            googleApiAvailability.showErrorDialogFragment(
                this,
                errorCode,
                ERROR_DIALOG_REQUEST_CODE
            ) { // The user chose not to take the recovery action
                onProviderInstallerNotAvailable()
            }
        } else {
            // Google Play services is not available.
            onProviderInstallerNotAvailable()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == ERROR_DIALOG_REQUEST_CODE) {
            // Retry the provider install in onPostResume.
            retryProviderInstall = true
        }
    }

    /**
     * The retry waits until the activity has fully resumed. The flag is cleared in every case, so
     * one dialog result triggers at most one retry.
     */
    override fun onPostResume() {
        super.onPostResume()
        if (retryProviderInstall) {
            ProviderInstaller.installIfNeededAsync(this, this)
        }
        retryProviderInstall = false
    }

    override fun onResume() {
        super.onResume()
        hideNavBar()
    }


    /**
     * The top-page special case applies only when there is an earlier history entry and the
     * current page is not privacy_full.html; every other case uses normal WebView history and
     * finishes when there is none left.
     */
    @Suppress("DEPRECATION")
    public override fun onBackPressed() {
        if (isTop) {
            finish()
            return
        }
        val history = webview.copyBackForwardList()
        if (history.currentIndex > 0) {
            val currentUrl = history.getItemAtIndex(history.currentIndex).url
            if (!currentUrl.contains("privacy_full.html")) {
                //通常画面
                val beforeUrl = history.getItemAtIndex(history.currentIndex - 1).url
                DebugLog.d(TAG, "onBackPressed: $beforeUrl")
                // Going back to the privacy=1 entry loads the top page without that parameter
                // instead of using goBack(). isTop then makes the next back press finish,
                // until startContent() loads another page.
                if(beforeUrl == "https://app.example/app/index.php?privacy=1"){
                    //トップページ戻った場合
                    webview.loadUrl("https://app.example/app/index.php")
                    isTop = true
                    return
                }
            }
        }
        if (webview.canGoBack()) {
            webview.goBack()
        } else {
            finish()
        }
    }


    /**
     * The result is checked only below Android Q. grantResults[0] refers to WRITE_EXTERNAL_STORAGE
     * because of the array order in checkPermission, and an empty result is ignored.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        //Android10未満の場合メディア、ファイルへのアクセスだけチェックする
        if(REQUEST_PERMISSION_ANDROID6 == requestCode
            && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if(grantResults.isNotEmpty() && grantResults[0] != PackageManager.PERMISSION_GRANTED){
                Toast.makeText(this,"「メディア、ファイルへのアクセス」を許可しないで、スタンプをダウンロード出来ないよ。",Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(MyContextWrapper.wrap(newBase))
    }

    /**
     * The request is made when any one of the three permissions is missing, and the requested
     * array contains the two storage permissions.
     */
    fun checkPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE
                    ) != PackageManager.PERMISSION_GRANTED
        ||ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ) != PackageManager.PERMISSION_GRANTED
        ||ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE),REQUEST_PERMISSION_ANDROID6)
        }
    }
    
    /**
     * Software layer rendering is used on KitKat only, and clearCache(true) also deletes the
     * WebView's disk cache each time the activity is created.
     */
    private fun setContent(){
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }

        webview.clearCache(true)

        val webSettings = webview.settings

        webSettings.javaScriptEnabled = true // 使用許可
        webSettings.databaseEnabled = true
        webSettings.domStorageEnabled = true
        webSettings.defaultTextEncodingName = "UTF-8" // 文字エンコーディング

        webview.webViewClient = MiviRioWebViewClient(this)
        webview.webChromeClient = MiviRioWebChromeClient(this)
        // Page scripts see the bridge as the global HttpJScript. It is added before the first
        // loadUrl because injected objects only appear on pages loaded after the call.
        webview.addJavascriptInterface(HttpJScript(this), "HttpJScript")
        webview.requestFocus()
        startContent("https://app.example/app/")
    }

    /**
     * Each call creates a new dialog and replaces the field, and the transparent background leaves
     * only the dialog's own layout visible.
     */
    fun showNotifPopup(){
        runOnUiThread{
            notificationDialog = NotificationDialog(this)
            notificationDialog.window?.setBackgroundDrawable(
                ColorDrawable(
                    Color.TRANSPARENT))
            notificationDialog.show()
        }
    }

    /**
     * For example, with a root height of 2000 and a visible frame bottom of 1200, keypadHeight is
     * 800, which is above 300 (15%), so the bars are hidden. A bottom of 1900 gives 100 and is
     * ignored.
     */
    private fun handleShowKeyboard() {
        this.window.decorView.viewTreeObserver.addOnGlobalLayoutListener {
            val r = Rect()
            this.window.decorView.getWindowVisibleDisplayFrame(r)
            val screenHeight: Int = this.window.decorView.rootView.height
            // r.bottom is the position above soft keypad or device button.
            // if keypad is shown, the r.bottom is smaller than that before.
            val keypadHeight: Int = screenHeight - r.bottom
            if (keypadHeight > screenHeight * 0.15) {
                //キーボード表示時にナビゲーションバーの表示を抑止する
                hideNavBar()
            }
        }
    }

    /**
     * Only logs the value and changes no view.
     */
    fun visibleLoading(visible: Int){
        DebugLog.d(TAG, "Loading $visible")
    }

    fun loading(newProgress: Int){
        DebugLog.d(TAG, "Loading $newProgress")
    }

    /**
     * Bars are hidden on every focus change, both when focus is gained and when it is lost.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        hideNavBar()
        super.onWindowFocusChanged(hasFocus)
    }

    /**
     * From Android R on, the decor view's insets controller is used and asserted non-null. Older
     * versions use immersive sticky flags, where bars swiped into view hide again by themselves.
     */
    fun hideNavBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.decorView.windowInsetsController!!.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
        } else {
            this.window.decorView.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LOW_PROFILE)
        }
    }



}
