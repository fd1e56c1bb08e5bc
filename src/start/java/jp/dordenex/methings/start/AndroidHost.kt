/*
 * The start: the host's part of running the app on this machine, with Robolectric as Android. It
 * creates MethingsApp from the manifest, attaches the stand-in MicroPython board as a USB device,
 * shows Termux as installed with RUN_COMMAND allowed, launches MainActivity, and keeps the host
 * (Host.kt: the services and activities the app starts, the phone's dialogs, devices, services and
 * shell) turning until stopped. The web UI is then at http://127.0.0.1:33390/ in a browser.
 * Run it with the README's start command.
 */
package jp.dordenex.methings.start

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import com.google.mlkit.common.internal.MlKitInitProvider
import jp.dordenex.methings.ui.MainActivity
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowImageReader

fun main() {
    val result = JUnitCore.runClasses(AndroidHost::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HostCameraSession::class, ShadowImageReader::class, HostCameraImage::class, HostAccessibilityShadow::class, HostBitmapShadow::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AndroidHost {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // Android creates the manifest's content providers at start; Robolectric leaves that to us.
        Robolectric.setupContentProvider(MlKitInitProvider::class.java)
        attachBoard(app)
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.termux"; versionName = "0.118.1" })
        shadowOf(app).grantPermissions("com.termux.permission.RUN_COMMAND")
        Host.install(app)
        Host.launch(app, Intent(app, MainActivity::class.java))
        println("me.things is up: http://127.0.0.1:33390/")
        while (true) {
            Host.turn(app)
            Thread.sleep(10)
        }
    }

    /** The board on the USB cable, with its permission granted as the user would in Android's dialog. */
    private fun attachBoard(app: Context) {
        val board = UsbDevice.Builder("/dev/bus/usb/001/002", 0x303A, 0x1001, 0, 0, 0, "Espressif", "ESP32-S3 (MicroPython)",
            "1.0", arrayOf(), null, false, false, false, false, false).build(object : IUsbSerialReader.Stub() {
            override fun getSerial(packageName: String?) = "0001"
        })
        shadowOf(app.getSystemService(Context.USB_SERVICE) as UsbManager).addOrUpdateUsbDevice(board, true)
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).setPackage(app.packageName))
    }
}
