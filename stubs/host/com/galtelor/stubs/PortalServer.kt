/*
 * Stand-in for the media portal (https://media-portal.example): a small working HTTPS server on
 * 127.0.0.1:443 inside the private network, with the self-signed certificate that
 * stubs/private-network/bin/java makes. login.php checks the posted pair against its data file
 * (stubs/portal/portal.json), check_update.php answers from the same file, and /media/ serves the
 * files under stubs/portal/media.
 */
package com.galtelor.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONObject
import java.io.Closeable
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class PortalServer(private val dataDir: File = File("stubs/portal")) : Closeable {
    /** The data file as read; a test may change an account here. */
    val data = JSONObject(File(dataDir, "portal.json").readText())

    /** What check_update.php answers; a run or a test may offer a newer version here. */
    @Volatile var update: JSONObject = data.getJSONObject("update")

    /** While set, every page answers an HTML maintenance page instead of JSON. */
    @Volatile var maintenance = false

    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)

    init {
        val password = "galtelor".toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        File("target/portal-key.p12").inputStream().use { keys.load(it, password) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keyManagers.keyManagers, null, null) })
        server.createContext("/app/login.php") { exchange -> answer(exchange, login(exchange)) }
        server.createContext("/app/check_update.php") { exchange -> answer(exchange, update.toString()) }
        server.createContext("/media/") { exchange -> serveMedia(exchange) }
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    private fun login(exchange: HttpExchange): String {
        val request = JSONObject(exchange.requestBody.readBytes().decodeToString())
        val accounts = data.getJSONArray("accounts")
        for (i in 0 until accounts.length()) {
            val account = accounts.getJSONObject(i)
            if (account.getString("username") == request.optString("username") &&
                account.getString("password") == request.optString("password")) {
                val reply = JSONObject(account.toString()).put("status", "success")
                reply.remove("password")
                return reply.toString()
            }
        }
        return JSONObject().put("status", "error").put("message", "Invalid username or password").toString()
    }

    private fun answer(exchange: HttpExchange, json: String) {
        val (status, type, body) = if (maintenance) {
            Triple(503, "text/html", "<html><body>Down for maintenance</body></html>")
        } else {
            Triple(200, "application/json", json)
        }
        send(exchange, status, type, body.toByteArray())
    }

    private fun serveMedia(exchange: HttpExchange) {
        val root = File(dataDir, "media").canonicalFile
        val file = File(root, exchange.requestURI.path.removePrefix("/media/")).canonicalFile
        if (maintenance || !file.isFile || !file.path.startsWith(root.path)) {
            send(exchange, 404, "text/plain", "Not found".toByteArray())
            return
        }
        val type = when (file.extension) {
            "mp4" -> "video/mp4"
            "m3u8" -> "application/vnd.apple.mpegurl"
            "ts" -> "video/mp2t"
            else -> "image/png"
        }
        send(exchange, 200, type, file.readBytes())
    }

    private fun send(exchange: HttpExchange, status: Int, type: String, body: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    override fun close() = server.stop(0)
}
