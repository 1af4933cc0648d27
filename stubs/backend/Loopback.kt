// Stands in for the network between the app and its outside servers (the app's backend, the
// market-data APIs): one HTTPS server on 127.0.0.1:443, where the JVM's jdk.net.hosts.file maps
// the servers' names (src/test/resources/hosts), with a certificate for those names that this JVM
// is made to trust. The backend and market-data stand-ins add their paths to it.
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection

object Loopback {
    val hosts = listOf("www.appbackend.example", "staging.appbackend.example", "node1.appbackend.example",
        "min-api.cryptocompare.com", "cryptopanic.com", "api.coingecko.com")
    private val cert by lazy { HeldCertificate.Builder().apply { hosts.forEach { addSubjectAlternativeName(it) } }.build() }
    private var server: HttpsServer? = null
    private val paths = mutableSetOf<String>()

    /** Serves [path] (a prefix) with [handler], which returns status, content type and body. */
    @Synchronized fun add(path: String, handler: (HttpExchange) -> Triple<Int, String, ByteArray>) {
        val s = server ?: bind().also {
            it.httpsConfigurator = HttpsConfigurator(HandshakeCertificates.Builder().heldCertificate(cert).build().sslContext())
            it.start(); server = it; trust()
        }
        // Contexts match by path prefix alone, so a path added here answers under every one of the
        // host names above alike, unlike the real services, which are separate servers.
        s.createContext(path) { ex ->
            val (code, type, body) = try { handler(ex) } catch (e: Exception) { e.printStackTrace(); Triple(500, "text/plain", "$e".toByteArray()) }
            ex.responseHeaders.add("Content-Type", type)
            ex.sendResponseHeaders(code, body.size.toLong()); ex.responseBody.use { it.write(body) }
        }
        paths += path
    }

    /** Port 443 may still be held by another run on this machine: waits for it up to 2 minutes. */
    private fun bind(): HttpsServer {
        for (i in 1..120) try { return HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0) } catch (e: java.net.BindException) { Thread.sleep(1000) }
        return HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
    }

    @Synchronized fun remove(path: String) {
        if (paths.remove(path)) server?.removeContext(path)
        if (paths.isEmpty()) { server?.stop(0); server = null }
    }

    /** HttpURLConnection takes the default socket factory; OkHttp builds its trust from the JVM's trust store. */
    private fun trust() {
        HttpsURLConnection.setDefaultSSLSocketFactory(HandshakeCertificates.Builder().addTrustedCertificate(cert.certificate).build().sslSocketFactory())
        val ks = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("loopback", cert.certificate) }
        val f = File.createTempFile("loopback", ".p12").apply { deleteOnExit() }
        f.outputStream().use { ks.store(it, "loopback".toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", f.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "loopback")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
    }

    /** Decodes "a=1&b=x+y" (a form body or a query). */
    fun fields(s: String?): Map<String, String> = (s ?: "").split("&").filter { it.isNotEmpty() }.associate {
        val i = it.indexOf('=')
        if (i < 0) URLDecoder.decode(it, "UTF-8") to "" else URLDecoder.decode(it.substring(0, i), "UTF-8") to URLDecoder.decode(it.substring(i + 1), "UTF-8")
    }

    fun json(body: Any, code: Int = 200) = Triple(code, "application/json", body.toString().toByteArray())
}
