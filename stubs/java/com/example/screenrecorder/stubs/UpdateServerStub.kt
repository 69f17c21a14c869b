/*
 * Answers every request to a path the same way, whatever its method or query, with JSON whose
 * changelog and minSupportedVersionCode are fixed; a status other than 200 sends headers only,
 * with no body or Content-Type.
 */
package com.example.screenrecorder.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/**
 * STAND-IN for the app's update server, which cannot be had here (test scope only).
 *
 * A real HTTPS server on localhost (JDK HttpsServer, free port) with its own self-signed
 * certificate for "localhost", made at start by the JDK's keytool. It serves
 *   /version.json  the update JSON AppUpdateManager.checkForUpdate reads, built from the fields below;
 *   /app.apk       the given bytes as an APK download (with Content-Length).
 * A run or test points the app at it with `AppUpdateManager.updateJsonUrl = server.versionUrl`
 * and calls [trustItsCertificate] so HttpsURLConnection accepts the certificate.
 */
class UpdateServerStub(private val apk: ByteArray) : AutoCloseable {
    var latestVersionCode = 4
    var latestVersionName = "1.2.0"
    var isForceUpdate = false
    /** HTTP status for every request, e.g. 500 to play a failing server; 200 serves normally. */
    var status = 200

    private val password = "stubpass".toCharArray()
    private val keyStore: KeyStore = makeSelfSignedKeyStore()
    private val sslContext = SSLContext.getInstance("TLS").apply {
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(keyStore, password)
        val trusted = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            load(null, null)
            setCertificateEntry("stub", keyStore.getCertificate("stub"))
        }
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        tmf.init(trusted)
        init(kmf.keyManagers, tmf.trustManagers, null)
    }
    private val server: HttpsServer = HttpsServer.create(InetSocketAddress("localhost", 0), 0).apply {
        httpsConfigurator = HttpsConfigurator(sslContext)
        createContext("/version.json") { send(it, versionJson().toByteArray(), "application/json") }
        createContext("/app.apk") { send(it, apk, "application/vnd.android.package-archive") }
        start()
    }

    private val base get() = "https://localhost:${server.address.port}"
    val versionUrl get() = "$base/version.json"
    /** The apkUrl the JSON names; a test may set another (e.g. an http:// one). */
    var apkUrl = "$base/app.apk"

    private fun versionJson() = """
        {"latestVersionCode": $latestVersionCode, "latestVersionName": "$latestVersionName",
         "apkUrl": "$apkUrl", "changelog": "- Faster export\n- Fixes",
         "isForceUpdate": $isForceUpdate, "minSupportedVersionCode": 1, "fileSizeBytes": ${apk.size}}
    """.trimIndent()

    private fun send(exchange: HttpExchange, body: ByteArray, type: String) = exchange.use {
        if (status != 200) {
            it.sendResponseHeaders(status, -1)
            return@use
        }
        it.responseHeaders.add("Content-Type", type)
        it.sendResponseHeaders(200, body.size.toLong())
        it.responseBody.write(body)
    }

    /** Makes every HttpsURLConnection of this JVM trust (only) this server's certificate. */
    fun trustItsCertificate() {
        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.socketFactory)
    }

    override fun close() = server.stop(0)

    private fun makeSelfSignedKeyStore(): KeyStore {
        val file = File.createTempFile("update-stub", ".p12").apply { delete(); deleteOnExit() }
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val process = ProcessBuilder(
            keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048",
            "-validity", "2", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
            "-storetype", "PKCS12", "-keystore", file.path,
            "-storepass", String(password), "-keypass", String(password)
        ).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { "keytool failed: $output" }
        return KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, password) } }
    }
}
