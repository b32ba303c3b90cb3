/*
 * Runs the sign-in flow against a local SignInServer over HTTPS. signIn gets the callback link
 * that the login page redirects to, startMain opens MainActivity with that link, and agree starts
 * the token exchange. The tests cover success, refused, reused and forged tokens, a service that
 * does not answer, the Play services retry, and MyHostnameVerifier's matching of hosts against
 * certificate CNs. Each test starts signed out with a new server, which @After stops.
 */
package com.mivirio.mystampbox

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.mivirio.mystampbox.activity.MainActivity
import com.mivirio.mystampbox.client.MyHostnameVerifier
import com.mivirio.mystampbox.util.Me
import com.mivirio.mystampbox.util.NotificationDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import signin.SignInServer
import java.io.File
import java.lang.reflect.Proxy
import java.net.URL
import java.security.KeyStore
import java.security.cert.Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSession

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private lateinit var server: SignInServer

    @Before
    fun startServer() {
        signOut()
        server = SignInServer().start()
    }

    @After
    fun stopServer() = server.stop()

    /** What the user's browser does on the sign-in page: the link that it is sent back with. */
    private fun signIn(user: String): Intent {
        val conn = URL("https://www.partner.example/login?user=$user").openConnection() as HttpsURLConnection
        // Redirects are not followed, so that the 302 and its Location header, a custom-scheme
        // link, can be read directly.
        conn.instanceFollowRedirects = false
        assertEquals(302, conn.responseCode)
        return Intent(Intent.ACTION_VIEW, Uri.parse(conn.getHeaderField("Location")))
    }

    @Test
    fun agreeWithoutCallbackStoresPolicyAndOpensSignInPage() {
        val main = startMain()
        // With no callback data, agree stores show_policy as 0 and opens the login page in the
        // browser.
        main.bridge().agree()
        waitFor { shadowOf(main).peekNextStartedActivity() != null }
        val browser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://www.partner.example/login", browser.dataString)
        assertEquals(0, main.getSharedPreferences(main.packageName, 0).getInt("show_policy", -1))
    }

    @Test
    fun callbackWithIssuedTokenSignsInAndShowsFirstPopup() {
        val callback = signIn("hanako")
        val app = RuntimeEnvironment.getApplication()
        // The callback link must resolve to MainActivity through the manifest's intent filter, as
        // it would when the browser hands it back.
        assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(callback, 0)!!.activityInfo.name)
        val main = startMain(callback)
        main.bridge().agree()
        // The token exchange runs on a background thread, so this waits until the loaded page
        // carries the returned id.
        waitFor { Uri.parse(main.webView().lastLoadedUrl).getQueryParameter("userId") == "hanako" }
        assertTrue(main.webView().lastLoadedUrl.startsWith("https://app.example/app/?"))
        assertEquals("hanako", main.getSharedPreferences(main.packageName, 0).getString("userId", null))
        assertTrue(Me.tokenId.isNotEmpty())
        // A first login ends with the notification popup showing.
        val popup = ShadowDialog.getLatestDialog()
        assertTrue(popup is NotificationDialog && popup.isShowing)
    }

    @Test
    fun refusedCallbacksShowLoginError() {
        val title = "ログインエラー"
        // An empty user makes the login page return a DetailCode and no token; that code reaches
        // the alert in brackets.
        startMain(signIn("")).bridge().agree()
        assertEquals("エラーコード：[no_user]", alertMessage(title))

        val callback = signIn("taro")
        val main = startMain(callback)
        main.bridge().agree()
        waitFor { Me.userId == "taro" }
        // Agreeing again on the same screen ends in a login error whose code is not one the server
        // sends.
        main.bridge().agree()
        assertEquals("エラーコード：不明", alertMessage(title))

        // A token that the service did not issue, or one already used.
        startMain(callback.setData(Uri.parse(callback.dataString!!.replace(Regex("onetimetoken=.*"), "onetimetoken=forged"))))
            .bridge().agree()
        assertEquals("エラーコード：invalid_token", alertMessage(title))
    }

    @Test
    fun noAnswerFromServiceShowsNetworkAlert() {
        val callback = signIn("jiro")
        // The server is stopped before the exchange, so the read fails and the network alert shows
        // instead of a login error.
        server.stop()
        startMain(callback).bridge().agree()
        assertEquals("ネットワークに接続できません。通信環境を確認してください。", alertMessage("通信エラー"))
        // A new server is started so that the @After stop has a running server to stop.
        server = SignInServer().start()
    }

    @Test
    fun playServicesResolutionWithoutResultRetriesSignIn() {
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW)).setup()
        // Request code 1 comes back cancelled with no data; after the pause and resume the sign-in
        // is tried again and the login page opens.
        shadowOf(controller.get()).callOnActivityResult(1, Activity.RESULT_CANCELED, null)
        controller.pause().resume()
        waitFor { shadowOf(controller.get()).peekNextStartedActivity() != null }
        assertEquals("https://www.partner.example/login", shadowOf(controller.get()).nextStartedActivity.dataString)
    }

    @Test
    fun hostnameVerifierAcceptsOnlyPartnerAndVendorHostsThatTheCnNames() {
        val verifier = MyHostnameVerifier()
        // A wildcard CN is accepted for a host one label below it.
        val vendor = session(certificate("*.vendor.example"))
        assertTrue(verifier.verify("api.vendor.example", vendor))
        assertTrue(verifier.verify("www.partner.example", session(certificate("www.partner.example"))))
        // A certificate issued for the vendor host is refused for the partner host.
        assertFalse(verifier.verify("www.partner.example", vendor))
        // A shorter tail of the host, or a bare wildcard, was not issued for it.
        assertFalse(verifier.verify("api.vendor.example", session(certificate("vendor.example"))))
        assertFalse(verifier.verify("api.vendor.example", session(certificate("*"))))
        // A host outside the partner and vendor domains is refused even when the CN matches it
        // exactly.
        assertFalse(verifier.verify("app.example", session(certificate("app.example"))))
    }

    /**
     * The proxy answers getPeerCertificates with the single given certificate, so that is all the
     * session offers the verifier.
     */
    private fun session(certificate: Certificate) =
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SSLSession::class.java)) { _, method, _ ->
            if (method.name == "getPeerCertificates") arrayOf(certificate) else null
        } as SSLSession

    /**
     * Makes a self-signed EC key pair with the JDK's keytool and returns its certificate, whose
     * subject is only the given CN.
     */
    private fun certificate(cn: String): Certificate {
        // The empty temporary file is deleted so that keytool creates a new key store at that path
        // instead of trying to read an empty file.
        val file = File.createTempFile("cert", ".p12").apply { delete() }
        val keytool = "${System.getProperty("java.home")}/bin/keytool"
        ProcessBuilder(keytool, "-genkeypair", "-keystore", file.path, "-storepass", "changeit",
            "-alias", "a", "-keyalg", "EC", "-dname", "CN=$cn").start().waitFor()
        val store = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, "changeit".toCharArray()) } }
        // The key store file is needed only to load the certificate and is removed once it has
        // been read.
        file.delete()
        return store.getCertificate("a")
    }
}
