// Stand-in for Termux's release server (the code host's releases API and download pages): serves
// the latest-release JSON at /repos/termux/termux-app/releases/latest, with one arm64-v8a APK
// asset, and that APK at its release download path, over plain HTTP on 127.0.0.1. The APK is a zip
// built at start: a plain-text AndroidManifest.xml naming com.termux and filler past the 1 MB the
// one-tap setup checks. It stands in for Termux's APK and is no real Android package. Point
// methings.github.url, methings.github.api.url and methings.termux_apk_url at its url.
package standin

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject

class ReleaseServer(port: Int = 0, private val apk: ByteArray = termuxApk()) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    /** The APK's url, as methings.termux_apk_url takes it. */
    val apkUrl: String get() = url + APK_PATH

    init {
        server.createContext("/") { ex ->
            val (type, body) = when (ex.requestURI.path) {
                LATEST_PATH -> "application/json" to latest().toString().toByteArray()
                APK_PATH -> "application/vnd.android.package-archive" to apk
                else -> null to null
            }
            if (body == null) {
                ex.sendResponseHeaders(404, -1)
            } else {
                ex.responseHeaders.add("Content-Type", type)
                ex.sendResponseHeaders(200, body.size.toLong())
                if (ex.requestMethod != "HEAD") ex.responseBody.use { it.write(body) }
            }
            ex.close()
        }
    }

    fun start(): ReleaseServer = apply { server.start() }

    fun stop() = server.stop(0)

    private fun latest() = JSONObject()
        .put("tag_name", TAG)
        .put("name", TAG)
        .put("html_url", "$url/termux/termux-app/releases/tag/$TAG")
        .put("assets", JSONArray().put(JSONObject()
            .put("name", APK_NAME)
            .put("content_type", "application/vnd.android.package-archive")
            .put("size", apk.size)
            .put("browser_download_url", apkUrl)))

    companion object {
        const val TAG = "v0.118.1"
        const val APK_NAME = "termux-app_v0.118.1+github-debug_arm64-v8a.apk"
        const val LATEST_PATH = "/repos/termux/termux-app/releases/latest"
        const val APK_PATH = "/termux/termux-app/releases/download/$TAG/$APK_NAME"

        /** A zip of a manifest placeholder and 1.1 MB of stored filler; the same bytes each time. */
        fun termuxApk(): ByteArray =
            UpdateServer.standInApk("com.termux", 118, "0.118.1", "assets/filler.bin", ByteArray(1_100_000) { (it % 251).toByte() })

        /** Usage: ReleaseServer [port]; serves until stopped. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = ReleaseServer(args.getOrNull(0)?.toInt() ?: 33393).start()
            println("Termux release server stand-in at ${server.url} (APK at ${server.apkUrl})")
        }
    }
}
