package jp.dordenex.methings.device

import android.app.Application
import java.io.File
import java.security.cert.CertificateFactory
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LocalAdbControllerTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun pairConnectAndExecOnTheStandInAdbd() = runBlocking {
        val adb = LocalAdbController(context)
        assertFalse(adb.getStatusJson().getBoolean("paired"))

        assertTrue(adb.pair(37123, "123-456", null).isSuccess)
        // Disconnecting after pairing makes the following connect call build a connection of its
        // own.
        adb.disconnect()
        assertEquals("Connected to Wireless ADB (127.0.0.1)", adb.connect(40001).getOrThrow())
        val status = adb.getStatusJson()
        // After pairing and connecting, the status shows both paired and ready.
        assertTrue(status.getBoolean("paired") && status.getBoolean("ready"))

        val hi = adb.execShell("echo hi")
        assertEquals(listOf(true, 0, "hi"), listOf(hi.ok, hi.rc, hi.stdout))
        // A non-zero exit status turns ok false and is returned as rc, while stdout still holds
        // the output.
        val failed = adb.execShell("echo oops; exit 3")
        assertEquals(listOf(false, 3, "oops"), listOf(failed.ok, failed.rc, failed.stdout))
        // A trailing shell comment must not hide the exit status, so this gives the same result as
        // the line above.
        val commented = adb.execShell("echo oops; exit 3 # the last line ends in a comment")
        assertEquals(listOf(false, 3, "oops"), listOf(commented.ok, commented.rc, commented.stdout))
    }

    @Test
    fun malformedPairingCodeIsRefusedAndAnUnpairedKeyCannotConnect() = runBlocking {
        val adb = LocalAdbController(context)
        // "12345" has 5 digits and is refused with this message.
        val res = adb.pair(37123, "12345", null)
        assertEquals("6-digit pairing code required", res.exceptionOrNull()?.message)
        assertFalse(adb.isPaired())
        // With no paired key, connect fails and execShell returns an error message instead of
        // throwing.
        assertTrue(adb.connect(40001).isFailure)
        assertEquals("Wireless ADB not connected. Pair/Connect in Settings (requires Wi-Fi & Wireless Debugging ON).",
            adb.execShell("echo hi").error)
    }

    @Test
    fun keyPairIsMadeOnceAndReused() = runBlocking {
        assertTrue(LocalAdbController(context).pair(37123, "654321", null).isSuccess)
        val keyDir = File(context.filesDir, "local_adb")
        val certBytes = File(keyDir, "adbkey.crt").readBytes()
        val cert = CertificateFactory.getInstance("X.509").generateCertificate(certBytes.inputStream())
        // Pairing writes a self-signed X.509 certificate, so it verifies with its own public key.
        cert.verify(cert.publicKey)

        // A new controller loads the same key, which the stand-in adbd still knows from pairing.
        val again = LocalAdbController(context)
        assertTrue(again.connect(40001).isSuccess)
        // The key is loaded, not made again: the certificate bytes are unchanged after the second
        // controller connects.
        assertArrayEquals(certBytes, File(keyDir, "adbkey.crt").readBytes())
    }
}
