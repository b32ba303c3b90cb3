// Stand-in for the partner's sign-in page and the vendor's status service, which can't be had here:
// one HTTPS server on 127.0.0.1:443 that answers for www.partner.example and api.vendor.example.
// Its key is the JVM's default key store (javax.net.ssl.keyStore).
package signin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.SSLContext

class SignInServer {
    private val users = ConcurrentHashMap<String, String>()
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0)

    fun start(): SignInServer {
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getDefault())
        // What the browser sends once the user typed their id on the sign-in page.
        server.createContext("/login") { exchange ->
            val user = query(exchange)["user"]
            val answer = if (user.isNullOrEmpty()) {
                "DetailCode=no_user"
            } else {
                val token = UUID.randomUUID().toString()
                users[token] = user
                "onetimetoken=$token"
            }
            exchange.responseHeaders.add("Location", "$CALLBACK?$answer")
            exchange.sendResponseHeaders(302, -1)
            exchange.close()
        }
        // A token is good once.
        server.createContext("/status") { exchange ->
            val user = query(exchange)["onetimetoken"]?.let { users.remove(it) }
            val json = if (user != null) JSONObject().put("userId", user) else JSONObject().put("DetailCode", "invalid_token")
            val body = json.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun query(exchange: HttpExchange): Map<String, String> =
        (exchange.requestURI.rawQuery ?: "").split("&").filter { "=" in it }.associate {
            val (name, value) = it.split("=", limit = 2)
            URLDecoder.decode(name, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }

    companion object {
        // MainActivity's callback link (CS_APP_ID), as the manifest's intent filter gives it.
        const val CALLBACK = "mystampbox://login/CS_APP_ID_PLACEHOLDER"
    }
}
