/*
 * Drives the main screen's WebView and its JavaScript bridge directly under Robolectric, covering
 * downloads, browser hand-off, the notification opt-in popup, link routing, load and SSL error
 * alerts, JavaScript alerts and back navigation. Before each test, signOut runs and a fresh main
 * screen from startMain is stored in main. Bridge methods and client callbacks are called directly
 * rather than from a page. Results are read from started intents, shared preferences, alert
 * dialogs and the WebView's recorded URLs and history. Where the outcome comes from background
 * work, waitFor polls until the expected state appears.
 */
package com.mivirio.mystampbox

import android.content.Intent
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Environment
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import com.mivirio.mystampbox.activity.MainActivity
import com.mivirio.mystampbox.util.Me
import com.mivirio.mystampbox.util.NotificationDialog
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class WebPageTest {
    /**
     * Set by start before every test, so each test gets its own activity with fresh history and
     * finishing state.
     */
    private lateinit var main: MainActivity

    @Before
    fun start() {
        signOut()
        main = startMain()
    }

    @Test
    fun stampDownloadSavesTheImageOrReportsFailure() {
        val stamp = byteArrayOf(1, 2, 3, 4)
        // Binds a JDK HTTP server to the loopback address on port 0, so the system picks a free
        // port that is read back below; a backlog of 0 uses the default.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // Contexts match by path prefix, and only this path is served, so missing.png gets the
        // server's default 404 and exercises the failure branch.
        server.createContext("/stamps/cat.png") { exchange ->
            exchange.sendResponseHeaders(200, stamp.size.toLong())
            exchange.responseBody.use { it.write(stamp) }
        }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}/stamps"
            // The appended query checks that the saved file is named from the URL path alone:
            // cat.png, not cat.png?v=2.
            main.bridge().startDownload("$base/cat.png?v=2")
            assertEquals("スタンプは「MyStampBox」フォルダに保存されています。", alertMessage("ダウンロード完了しました"))
            // Expected location is the public Pictures directory plus MyStampBox/cat.png, and the
            // bytes must equal the four served bytes.
            val saved = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MyStampBox/cat.png")
            assertTrue(saved.readBytes().contentEquals(stamp))

            main.bridge().startDownload("$base/missing.png")
            // A failed download shows the failure title with an empty message.
            assertEquals("", alertMessage("ダウンロードが失敗しました。"))
        } finally {
            // Stopping with delay 0 closes the server at once, even when an assertion above
            // failed.
            server.stop(0)
        }
    }

    @Test
    fun callBrowserOpensTheUrl() {
        main.bridge().callBrowser("https://shop.example/stamp?id=3")
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://shop.example/stamp?id=3", intent.dataString)
    }

    @Test
    fun disagreeClosesTheScreen() {
        main.bridge().disagree()
        assertTrue(main.isFinishing)
    }

    /**
     * The popup appears only after setNotif's work runs, so this waits until the latest dialog is
     * a showing NotificationDialog before returning it.
     */
    private fun popup(): NotificationDialog {
        main.bridge().setNotif()
        waitFor { (ShadowDialog.getLatestDialog() as? NotificationDialog)?.isShowing == true }
        return ShadowDialog.getLatestDialog() as NotificationDialog
    }

    /**
     * Returns the drawable resource the popup's background image was created from, which tells the
     * off and on variants apart.
     */
    private fun NotificationDialog.shows() =
        shadowOf(findViewById<ImageView>(R.id.img_bg).drawable).createdFromResId

    @Test
    fun notificationPopupJoinsAndLeavesATopicWithAToken() {
        // With a token set, opting in goes on to store isNotif and a groupId; the test without a
        // token shows that only isPush is stored then.
        Me.tokenId = "token"
        val prefs = main.getSharedPreferences(main.packageName, 0)
        var dialog = popup()
        assertEquals(R.drawable.notif_off_popup, dialog.shows())
        dialog.findViewById<Button>(R.id.btn_yes).performClick()
        assertFalse(dialog.isShowing)
        // The preference is written after background work, so it is polled rather than read once.
        waitFor { prefs.getBoolean("isNotif", false) }
        // The joined group is a number from 0 to 9, and Me.groupId mirrors the stored value.
        assertTrue(prefs.getInt("groupId", -1) in 0..9)
        assertEquals(prefs.getInt("groupId", -1), Me.groupId)
        // Opting in again keeps the joined topic, so opting out leaves that one.
        val joined = Me.groupId
        // Three more opt-ins while already on must each leave the same stored groupId.
        repeat(3) {
            popup().findViewById<Button>(R.id.btn_yes).performClick()
            ShadowLooper.idleMainLooper()
            assertEquals(joined, prefs.getInt("groupId", -1))
        }

        dialog = popup()
        // Once opted in, the popup shows the on image, and declining clears isNotif, resets
        // groupId to -1 and sets isPush to false.
        assertEquals(R.drawable.notif_on_popup, dialog.shows())
        dialog.findViewById<Button>(R.id.btn_no).performClick()
        // Defaulting to true makes the wait end only once isNotif has actually been written as
        // false.
        waitFor { !prefs.getBoolean("isNotif", true) }
        // The default of 0 makes this fail if the key were missing rather than set to -1.
        assertEquals(-1, prefs.getInt("groupId", 0))
        assertFalse(prefs.getBoolean("isPush", true))
    }

    @Test
    fun notificationPopupWithoutTokenStoresOnlyIsPush() {
        val prefs = main.getSharedPreferences(main.packageName, 0)
        // No token is set in this test, so opting in writes isPush alone.
        popup().findViewById<Button>(R.id.btn_yes).performClick()
        assertTrue(prefs.getBoolean("isPush", false))
        assertFalse(prefs.contains("isNotif"))
        assertFalse(prefs.contains("groupId"))
    }

    @Test
    fun setLocationLoadsWeatherForThatLocation() {
        // The location code is passed as a string, and the weather page loads after background
        // work with it as the location parameter, hence the wait.
        main.bridge().setLocation("13")
        waitFor { main.webView().lastLoadedUrl.startsWith("https://content.example/app/weather.php?") }
        assertEquals("13", Uri.parse(main.webView().lastLoadedUrl).getQueryParameter("location"))
    }

    @Test
    fun linksLoadInAppOrInTheBrowser() {
        val client = main.webView().webViewClient
        val webView = main.findViewById<WebView>(R.id.web_view)
        // A content-host link returns true and is loaded by the client itself, keeping cat=2 and
        // adding privacy=0, and a mystamp_renewal analytics event is logged with the visited URL.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://content.example/app/list.php?cat=2"))
        val loaded = Uri.parse(main.webView().lastLoadedUrl)
        assertEquals("2", loaded.getQueryParameter("cat"))
        assertEquals("0", loaded.getQueryParameter("privacy"))
        val event = ShadowLog.getLogsForTag("FirebaseAnalytics").last().msg
        assertTrue(event.startsWith("mystamp_renewal") && "access_page=https://content.example/app/list.php?cat=2" in event)

        // A link on another host also returns true but opens in the browser through a view intent.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://news.example/today"))
        assertEquals("https://news.example/today", shadowOf(main).nextStartedActivity.dataString)
    }

    @Test
    fun loadErrorsShowAlertsOrCancel() {
        val client = main.webView().webViewClient
        val webView = main.findViewById<WebView>(R.id.web_view)
        // Builds a WebResourceError carrying only a code; -1, -2 and -6 are WebViewClient's
        // ERROR_UNKNOWN, ERROR_HOST_LOOKUP and ERROR_CONNECT.
        fun error(code: Int) = object : WebResourceError() {
            override fun getErrorCode() = code
            override fun getDescription() = ""
        }
        // Code -1 shows no alert, while -2 and -6 both show the communication error alert; for -6
        // only the title is checked.
        client.onReceivedError(webView, null, error(-1))
        assertNull(latestAlert())
        client.onReceivedError(webView, null, error(-2))
        assertEquals("ネットワークに接続できません。通信環境を確認してください。", alertMessage("通信エラー"))
        client.onReceivedError(webView, null, error(-6))
        alertMessage("通信エラー")

        var cancelled = false
        // Records whether cancel was called, so the test can tell which SSL errors are cancelled
        // outright.
        val handler = object : SslErrorHandler() {
            override fun cancel() { cancelled = true }
        }
        val certificate = SslCertificate("app.example", "ca.example", "", "")
        // An untrusted certificate asks whether to continue and leaves the handler uncancelled,
        // while an expired certificate is cancelled at once.
        client.onReceivedSslError(webView, handler, SslError(SslError.SSL_UNTRUSTED, certificate))
        assertEquals("アクセスを続けますか？", alertMessage("SSL通信エラー！"))
        assertFalse(cancelled)
        client.onReceivedSslError(webView, handler, SslError(SslError.SSL_EXPIRED, certificate))
        assertTrue(cancelled)
    }

    @Test
    fun javaScriptAlertShowsItsMessage() {
        val chrome = main.webView().webChromeClient
        val webView = main.findViewById<WebView>(R.id.web_view)
        // An empty message is not handled and shows no alert; a non-empty one is handled and shown
        // under the title From JavaScript.
        assertFalse(chrome.onJsAlert(webView, "https://app.example/app/", "", null))
        assertNull(latestAlert())
        assertTrue(chrome.onJsAlert(webView, "https://app.example/app/", "hello", null))
        assertEquals("hello", alertMessage("From JavaScript"))
    }

    /** Back from the page after the policy page, which loads the top page, as the WebView records it. */
    private fun backToTheTopPage() {
        // The index page with privacy=1 precedes info.php in history, so the back press leaves
        // info.php; the plain index.php pushed after it stands for the top page that then loads.
        main.webView().pushEntryToHistory("https://app.example/app/index.php?privacy=1")
        main.webView().pushEntryToHistory("https://app.example/app/info.php")
        main.onBackPressed()
        main.webView().pushEntryToHistory("https://app.example/app/index.php")
    }

    @Test
    fun backFromThePolicyPageLoadsTheTopThenCloses() {
        backToTheTopPage()
        // Back from info.php loaded the plain index.php instead of going back, and a second press
        // on that top page finishes the screen without calling goBack.
        assertEquals("https://app.example/app/index.php", main.webView().lastLoadedUrl)
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)
        assertEquals(0, main.webView().goBackInvocations)
    }

    @Test
    fun backAfterLeavingTheTopPageGoesBack() {
        backToTheTopPage()
        // Following a content link after reaching the top page makes the next back press go back
        // in history again instead of closing.
        main.webView().webViewClient.shouldOverrideUrlLoading(main.findViewById<WebView>(R.id.web_view), "https://content.example/app/list.php")
        main.webView().pushEntryToHistory("https://content.example/app/list.php")
        main.onBackPressed()
        assertEquals(1, main.webView().goBackInvocations)
        assertFalse(main.isFinishing)
    }

    @Test
    fun backGoesBackOrClosesWithoutHistory() {
        // With two history entries, the first press calls goBack once and the next one finishes
        // the screen.
        main.webView().pushEntryToHistory("https://app.example/app/")
        main.webView().pushEntryToHistory("https://content.example/app/list.php")
        main.onBackPressed()
        assertEquals(1, main.webView().goBackInvocations)
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }
}
