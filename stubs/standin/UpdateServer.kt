// Stand-in for the app's update server: serves latest.json and the APK file it names over plain
// HTTP on 127.0.0.1, with the file's real size and SHA-256, so AppUpdater's check and download run
// on this machine. Point the update_server_url setting at its url.
package standin

import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONObject

class UpdateServer(
    private val versionCode: Int,
    private val versionName: String,
    private val apk: ByteArray = sampleApk(versionName, versionCode),
    port: Int = 0,
) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { ex ->
            val body = when (ex.requestURI.path) {
                "/latest.json" -> manifest().toString().toByteArray()
                "/app.apk" -> apk
                else -> null
            }
            if (body == null) {
                ex.sendResponseHeaders(404, -1)
            } else {
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            ex.close()
        }
    }

    fun start(): UpdateServer = apply { server.start() }

    fun stop() = server.stop(0)

    private fun manifest() = JSONObject()
        .put("versionCode", versionCode)
        .put("versionName", versionName)
        .put("apkUrl", "app.apk")
        .put("sha256", MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) })
        .put("sizeBytes", apk.size)
        .put("notes", "Stand-in build $versionName")
        .put("publishedAt", java.time.Instant.now().toString())

    companion object {
        /**
         * A small zip (an APK is one) holding the app's manifest, in text, and a note padded past the
         * 1 KB the self-installer wants.
         */
        fun sampleApk(versionName: String, versionCode: Int = 2): ByteArray = standInApk("jp.dordenex.methings", versionCode,
            versionName, "stand-in.txt", "me.things stand-in build $versionName\n".repeat(64).toByteArray())

        /** A stand-in APK: a stored zip of the package's manifest, in text, as the phone shell's pm reads it, and one filler entry. */
        fun standInApk(packageName: String, versionCode: Int, versionName: String, fillerName: String, filler: ByteArray): ByteArray {
            val out = ByteArrayOutputStream()
            ZipOutputStream(out).use { zip ->
                zip.setLevel(0)
                // A fixed time keeps the bytes, and so the checksum, the same for the same version.
                zip.putNextEntry(ZipEntry("AndroidManifest.xml").apply { time = 0L })
                zip.write("<manifest package=\"$packageName\" android:versionCode=\"$versionCode\" android:versionName=\"$versionName\"/>\n".toByteArray())
                zip.closeEntry()
                zip.putNextEntry(ZipEntry(fillerName).apply { time = 0L })
                zip.write(filler)
                zip.closeEntry()
            }
            return out.toByteArray()
        }

        /** Usage: UpdateServer <port> <versionCode> <versionName>; serves until stopped. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = UpdateServer(
                versionCode = args.getOrNull(1)?.toInt() ?: 2,
                versionName = args.getOrNull(2) ?: "0.2",
                port = args.getOrNull(0)?.toInt() ?: 33398,
            ).start()
            println("Update server stand-in at ${server.url}")
        }
    }
}
