package jp.dordenex.methings.device

import android.content.Context
import android.os.Build
import io.github.muntashirakon.adb.AbsAdbConnectionManager
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.math.BigInteger
import java.nio.charset.StandardCharsets
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.security.spec.PKCS8EncodedKeySpec
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicInteger
import kotlin.collections.ArrayDeque
import org.json.JSONArray
import org.json.JSONObject

/**
 * On-device ADB controller.
 */
class LocalAdbController(private val context: Context) {

    private val keyDir = File(context.filesDir, "adb")
    private val auditLogFile = File(keyDir, "adb_audit.log")

    @Volatile private var lastError: String? = null
    @Volatile private var autoSetupRunning: Boolean = false
    @Volatile private var autoSetupDone: Boolean = false
    @Volatile private var autoSetupProgress: Int = 0
    @Volatile private var autoSetupLabel: String? = null
    @Volatile private var autoSetupError: String? = null

    private val discoveredPairingPort = AtomicInteger()
    private val setupLogLock = Any()
    private val autoSetupLogs = ArrayDeque<String>()

    fun getStatusJson(): JSONObject {
        return JSONObject().apply {
            val paired = isPaired()
            val connected = isConnected()
            val enabled = isEnabled()
            put("paired", paired)
            put("connected", connected)
            put("enabled", enabled)
            // Convenience for UI: pairing is optional if a connection already exists.
            put("ready", enabled && connected)
            put("discovered_pairing_port", discoveredPairingPort.get())
            put("last_error", lastError ?: JSONObject.NULL)
            put("auto_setup_running", autoSetupRunning)
            put("auto_setup_done", autoSetupDone)
            put("auto_setup_progress", autoSetupProgress)
            put("auto_setup_label", autoSetupLabel ?: JSONObject.NULL)
            put("auto_setup_error", autoSetupError ?: JSONObject.NULL)
            val arr = JSONArray()
            synchronized(setupLogLock) {
                for (ln in autoSetupLogs) arr.put(ln)
            }
            put("auto_setup_logs", arr)
        }
    }

    private fun appendAudit(line: String) {
        runCatching {
            val ts = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
            auditLogFile.appendText("[$ts] $line\n")
            if (auditLogFile.length() > 128 * 1024) {
                val tail = auditLogFile.readText().takeLast(64 * 1024)
                auditLogFile.writeText(tail)
            }
        }
    }

    private fun loadOrCreateKeyPair(): Pair<PrivateKey, Certificate> {
        val privFile = File(keyDir, "")
        val certFile = File(keyDir, "")
        if (privFile.exists() && certFile.exists()) {
            runCatching {
                val kf = KeyFactory.getInstance("RSA")
                val priv = kf.generatePrivate(PKCS8EncodedKeySpec(privFile.readBytes()))
                val cf = CertificateFactory.getInstance("")
                val cert = cf.generateCertificate(ByteArrayInputStream(certFile.readBytes()))
                return priv to cert
            }
        }

        val kpg = KeyPairGenerator.getInstance("RSA")
        kpg.initialize(2048, SecureRandom())
        val kp = kpg.generateKeyPair()

        val certDer = buildSelfSignedX509Der(kp.private, kp.public.encoded)
        privFile.writeBytes(kp.private.encoded)
        certFile.writeBytes(certDer)

        val cf = CertificateFactory.getInstance("")
        val cert = cf.generateCertificate(ByteArrayInputStream(certDer))
        return kp.private to cert
    }

    // --- Minimal DER/X509 generator (self-signed) ---

    private fun derLen(len: Int): ByteArray {
        return when {
            len < 128 -> byteArrayOf(len.toByte())
            len < 256 -> byteArrayOf(0x81.toByte(), len.toByte())
            len < 65536 -> byteArrayOf(0x82.toByte(), (len shr 8).toByte(), len.toByte())
            else -> byteArrayOf()
        }
    }

    private fun derTlv(tag: Int, vararg parts: ByteArray): ByteArray {
        val valueLen = parts.sumOf { it.size }
        val out = ByteArrayOutputStream(valueLen + 4)
        out.write(tag)
        out.write(derLen(valueLen))
        parts.forEach { out.write(it) }
        return out.toByteArray()
    }

    private fun derInt(v: BigInteger): ByteArray {
        return derTlv(0x02, v.toByteArray())
    }

    private fun derUtcTime(date: Date): ByteArray {
        val fmt = SimpleDateFormat("", Locale.US)
        fmt.timeZone = TimeZone.getTimeZone("UTC")
        val s = fmt.format(date)
        return derTlv(0x17, s.toByteArray(StandardCharsets.US_ASCII))
    }

    private fun buildSelfSignedX509Der(privateKey: PrivateKey, publicKeySpkiDer: ByteArray): ByteArray {
        val sigAlg = derTlv(0x30, derTlv(0x06), byteArrayOf())

        // Name: me.things
        val atv = derTlv(
            0x30,
            derTlv(0x06),
            derTlv(0x0C, "me.things".toByteArray(StandardCharsets.UTF_8))
        )
        val rdn = derTlv(0x31, atv)
        val name = derTlv(0x30, rdn)

        val serial = BigInteger(63, SecureRandom()).abs().add(BigInteger.ONE)
        val now = System.currentTimeMillis()
        val notBefore = Date(now - 24L * 60L * 60L * 1000L)
        val notAfter = Date(now + 3650L * 24L * 60L * 60L * 1000L)
        val validity = derTlv(0x30, derUtcTime(notBefore), derUtcTime(notAfter))

        // version [0] EXPLICIT INTEGER (2) => v3
        val version = derTlv(0xA0, derInt(BigInteger.valueOf(2)))

        val tbs = derTlv(
            0x30,
            version,
            derInt(serial),
            sigAlg,
            name,
            validity,
            name,
            publicKeySpkiDer
        )

        val sig = Signature.getInstance("")
        sig.initSign(privateKey)
        sig.update(tbs)
        val signature = sig.sign()

        val sigBits = derTlv(0x03, byteArrayOf(0x00), signature)
        return derTlv(0x30, tbs, sigAlg, sigBits)
    }

    companion object

    private class MethingsAdbManager(
        private val privKey: PrivateKey,
        private val cert: Certificate,
    ) : AbsAdbConnectionManager() {
        override fun getPrivateKey(): PrivateKey = privKey
        override fun getCertificate(): Certificate = cert
        override fun getDeviceName(): String = "me.things@" + Build.MODEL
    }

    data class ShellResult(
        val ok: Boolean,
        val exitCode: Int,
        val stdout: String,
        val stderr: String,
        val error: String? = null,
    )
}
