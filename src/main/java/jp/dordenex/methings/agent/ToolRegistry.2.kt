/*
 * Bundles the device controllers an agent works with (USB serial, MicroPython, camera, sensors,
 * two SLAM engines, ADB, AI core) with a fixed list of tool specs. The setters keep the latest
 * reference image or attachment text in volatile fields that other code reads.
 * emergencyStopHardware cancels the running script, optionally stops ARCore, then runs a guarded
 * stop() on the MicroPython board with a bounded wait. captureInstantSnapshot takes a photo, adds
 * pose or compass heading, records a SLAM keyframe when the photo was saved, and returns rounded
 * values plus a one-line summary.
 */
package jp.dordenex.methings.agent

import android.content.Context
import jp.dordenex.methings.device.AiCoreController
import jp.dordenex.methings.device.ArCoreSlamEngine
import jp.dordenex.methings.device.CameraController
import jp.dordenex.methings.device.LocalAdbController
import jp.dordenex.methings.device.MiniSlamEngine
import jp.dordenex.methings.device.SensorController
import jp.dordenex.methings.script.ScriptEngine
import jp.dordenex.methings.usb.MicroPythonClient
import jp.dordenex.methings.usb.UsbSerialManager
import jp.dordenex.methings.usb.UsbSerialRfc2217Bridge
import kotlin.math.round
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

class ToolRegistry(
  context: Context,
  private val usbSerial: UsbSerialManager,
  private val microPython: MicroPythonClient,
  private val cameraController: CameraController,
  private val sensorController: SensorController,
  private val memoryStore: MemoryStore,
  private val settingsStore: SettingsStore,
  private val llmClient: LlmClient,
  val scriptEngine: ScriptEngine = ScriptEngine(),
) {
  /**
   * appContext holds the application context; the engines below receive the caller's context
   * exactly as passed.
   */
  private val appContext = context.applicationContext

  val slamEngine = MiniSlamEngine(context, sensorController)
  val arCoreSlam = ArCoreSlamEngine(context, sensorController)
  val localAdbController = LocalAdbController(context)
  val usbSerialBridge = UsbSerialRfc2217Bridge(usbSerial)
  val aiCoreController = AiCoreController(context)
  /** Returns the current capabilities. */
  @Volatile var capabilitiesProvider: (() -> JSONObject)? = null
  /** Optional fast vision fallback taking two strings and returning description text. */
  @Volatile var fastVisionFallback: (suspend (String, String) -> String)? = null
  /**
   * Each of these four fields is volatile on its own, but the setters write them one after another
   * without a lock, so a reader may see a mix of two calls.
   */
  @Volatile private var latestAttachmentName: String? = null
  @Volatile private var latestAttachmentText: String? = null
  @Volatile private var referenceImageBase64: String? = null
  @Volatile private var referenceImageName: String? = null

  /**
   * A null or blank image leaves every field unchanged. A real image also becomes the latest
   * attachment: its name replaces the attachment name and any earlier attachment text is cleared.
   */
  fun setReferenceImage(base64Jpeg: String?, name: String? = null) {
    if (!base64Jpeg.isNullOrBlank()) {
      referenceImageBase64 = base64Jpeg
      referenceImageName = name
      latestAttachmentName = name
      latestAttachmentText = null
    }
  }

  /**
   * Only non-blank text is stored, replacing both the text and the name; the reference image
   * fields are left as they are.
   */
  fun setLatestAttachmentText(text: String?, name: String? = null) {
    if (!text.isNullOrBlank()) {
      latestAttachmentText = text
      latestAttachmentName = name
    }
  }

  suspend fun emergencyStopHardware(stopSlam: Boolean = true) {
    scriptEngine.cancelActiveScript()
    if (stopSlam) {
      // runCatching keeps an ARCore failure from preventing the board stop below.
      runCatching { arCoreSlam.stop() }
    }
    // The board is only contacted when the serial link is open; otherwise only the script cancel
    // and the optional SLAM stop happen.
    if (usbSerial.isOpen()) {
      runCatching {
        // The outer 1200 ms limit wraps the 1000 ms exec timeout, so this step gives up after
        // about 1.2 s even if exec overruns; errors are swallowed by runCatching.
        withTimeoutOrNull(1200L) {
          // The Python snippet calls stop() and ignores any exception it raises, for example when
          // no stop function is defined on the board.
          microPython.exec("try:\n stop()\nexcept:\n pass\n", timeoutMs = 1000L)
        }
      }
    }
  }

  /**
   * Returns null only when no photo could be obtained; a missing pose or heading just leaves those
   * fields null.
   */
  suspend fun captureInstantSnapshot(tag: String = "user_now"): InstantSnapshot? {
    val photo = if (arCoreSlam.isRunning()) {
      // Use the live ARCore frame while ARCore is running; fall back to the camera if it fails.
      arCoreSlam.captureLiveBitmap().getOrNull()?.let {
        cameraController.processExternalBitmap(
          bitmap = it,
          lens = "back",
          source = "arcore",
          maxWidth = 1024,
          unsafeSkipSave = false,
        )
      } ?: cameraController.capturePhoto(lens = "back", maxWidth = 1024, flash = false, unsafeSkipSave = false)
    } else {
      cameraController.capturePhoto(lens = "back", maxWidth = 1024, flash = false, unsafeSkipSave = false)
    }.getOrNull() ?: return null

    // The pose is read after the photo, so it reflects the moment just after capture.
    val ar = if (arCoreSlam.isRunning()) arCoreSlam.getCurrentPose() else null
    // Yaw prefers the ARCore pose while it is TRACKING, else the sensor heading, rounded to 0.1
    // degree: 123.456 becomes round(1234.56) / 10 = 123.5. It stays null if neither source has a
    // value.
    val yawDeg = ar?.takeIf { it.trackingState == "TRACKING" }?.yawDeg
      ?.let { round(it * 10.0) / 10.0 }
      ?: sensorController.readHeadingYawDeg()?.let { round(it * 10.0) / 10.0 }
    var keyframeId: String? = null
    // A keyframe needs a file on disk, so a photo without a saved path gets no keyframe.
    if (!photo.savedPath.isNullOrBlank()) {
      // With tracking, the full 6-DoF pose is recorded and centerMinM is passed as the keyframe
      // quality.
      if (ar != null && ar.trackingState == "TRACKING") {
        keyframeId = slamEngine.recordPhotoKeyframe(
          imagePath = photo.savedPath,
          x = ar.x,
          y = ar.y,
          z = ar.z,
          yawDeg = ar.yawDeg,
          pitchDeg = ar.pitchDeg,
          quality = ar.centerMinM,
          tag = tag,
        )
      } else {
        // Without tracking only the heading is recorded, with 0.0 standing in when no heading
        // exists either.
        keyframeId = slamEngine.recordPhotoKeyframe(
          imagePath = photo.savedPath,
          yawDeg = yawDeg ?: 0.0,
          tag = tag,
        )
      }
    }

    // Position is rounded to centimetres and only reported while tracking: x = 1.2345 becomes
    // round(123.45) / 100 = 1.23.
    val xRounded = if (ar != null && ar.trackingState == "TRACKING") round(ar.x * 100.0) / 100.0 else null
    val yRounded = if (ar != null && ar.trackingState == "TRACKING") round(ar.y * 100.0) / 100.0 else null
    val pitchRounded = if (ar != null && ar.trackingState == "TRACKING") round(ar.pitchDeg * 10.0) / 10.0 else null
    // Example: "keyframe=#7 SLAM=(x=1.23m, y=-0.50m, yaw=123.5deg) path=/p.jpg", or "yaw=123.5deg"
    // without tracking. trim drops the trailing space left when only a keyframe is written.
    // String.format uses the default locale, so the decimal mark may be a comma.
    val summary = buildString {
      if (keyframeId != null) append("keyframe=#$keyframeId ")
      if (xRounded != null && yRounded != null) {
        append(
          "SLAM=(x=${String.format("%.2f", xRounded)}m, y=${String.format("%.2f", yRounded)}m, yaw=${String.format("%.1f", yawDeg ?: 0.0)}deg)",
        )
      } else if (yawDeg != null) {
        append("yaw=${String.format("%.1f", yawDeg)}deg")
      }
      if (!photo.savedPath.isNullOrBlank()) append(" path=${photo.savedPath}")
    }.trim()

    // The JPEG base64 is passed through as the camera produced it; only the pose values are
    // rounded.
    return InstantSnapshot(
      jpegBase64 = photo.jpegBase64,
      savedPath = photo.savedPath,
      keyframeId = keyframeId,
      xM = xRounded,
      yM = yRounded,
      yawDeg = yawDeg,
      pitchDeg = pitchRounded,
      summary = summary,
    )
  }

  /**
   * Built once at construction. Each entry pairs a tool name and description with a JSON
   * Schema-style object that gives type, properties and, where arguments are mandatory, a required
   * list. Tools without arguments omit required. duration_ms for emergency stop and count for
   * sensor_read are optional. JSONObject wraps the nested maps and lists into JSON values.
   */
  val specs: List<ToolSpec> = listOf(
    ToolSpec(
      name = "robot_balance",
      description = "Set two-leg balance target angle (deg). Tier 1 (~50Hz).",
      parameters = JSONObject(
        mapOf(
          "type" to "object",
          "properties" to mapOf("target_deg" to mapOf("type" to "number")),
          "required" to listOf("target_deg"),
        )
      ),
    ),
    ToolSpec(
      name = "robot_stand",
      description = "Transition to STANDING mode. Tier 1 wave effectors.",
      parameters = JSONObject(
        mapOf(
          "type" to "object",
          "properties" to emptyMap<String, Any>(),
        )
      ),
    ),
    ToolSpec(
      name = "robot_squat",
      description = "Transition to SQUATTING mode. Tier 1 wave effectors.",
      parameters = JSONObject(
        mapOf(
          "type" to "object",
          "properties" to emptyMap<String, Any>(),
        )
      ),
    ),
    ToolSpec(
      name = "robot_walk",
      description = "Set walking cadence (Hz). Tier 3 recruits effectors for walking.",
      parameters = JSONObject(
        mapOf(
          "type" to "object",
          "properties" to mapOf("hz" to mapOf("type" to "number")),
          "required" to listOf("hz"),
        )
      ),
    ),
    ToolSpec(
      name = "robot_gpio_write",
      description = "Set GPIO pin high or low.",
      parameters = JSONObject(
        mapOf(
          "type" to "object",
          "properties" to mapOf(
            "pin" to mapOf("type" to "integer"),
            "value" to mapOf("type" to "integer"),
          ),
          "required" to listOf("pin", "value"),
        )
      ),
    ),
    ToolSpec(
      name = "robot_pwm_set",
      description = "Configure PWM on a pin.",
      parameters = JSONObject(
        mapOf(
          "type" to "object",
          "properties" to mapOf(
            "pin" to mapOf("type" to "integer"),
            "freq" to mapOf("type" to "integer"),
            "duty" to mapOf("type" to "integer"),
          ),
          "required" to listOf("pin", "freq", "duty"),
        )
      ),
    ),
    ToolSpec(
      name = "rpi_i2c_scan",
      description = "Scan I2C bus on Raspberry Pi. Returns list of addresses in range 0x03-0x77.",
      parameters = JSONObject(
        mapOf(
          "type" to "object",
          "properties" to mapOf(
            "bus_id" to mapOf("type" to "integer"),
          ),
          "required" to listOf("bus_id"),
        )
      ),
    ),
    ToolSpec(
      name = "robot_emergency_stop",
      description = "Enter EMERGENCY mode — disable all outputs. Duration is milliseconds.",
      parameters = JSONObject(
        mapOf(
          "type" to "object",
          "properties" to mapOf(
            "reason" to mapOf("type" to "string"),
            "duration_ms" to mapOf("type" to "integer"),
          ),
          "required" to listOf("reason"),
        )
      ),
    ),
    ToolSpec(
      name = "sensor_start",
      description = "Enable a sensor. type: imu, accelerometer, gyroscope, magnetometer, barometer, infrared_array.",
      parameters = JSONObject(
        mapOf(
          "type" to "object",
          "properties" to mapOf(
            "type" to mapOf("type" to "string"),
          ),
          "required" to listOf("type"),
        )
      ),
    ),
    ToolSpec(
      name = "sensor_read",
      description = "Read buffered sensor data (up to 256 samples). Sensor must be started first with sensor_start.",
      parameters = JSONObject(
        mapOf(
          "type" to "object",
          "properties" to mapOf(
            "type" to mapOf("type" to "string"),
            "count" to mapOf("type" to "integer"),
          ),
          "required" to listOf("type"),
        )
      ),
    ),
    ToolSpec(
      name = "sensor_stop",
      description = "Disable a sensor.",
      parameters = JSONObject(
        mapOf(
          "type" to "object",
          "properties" to mapOf(
            "type" to mapOf("type" to "string"),
          ),
          "required" to listOf("type"),
        )
      ),
    ),
    ToolSpec(
      name = "microros_orient_read",
      description = "Read ROS2 orientation (stub for Phase 1).",
      parameters = JSONObject(mapOf("type" to "object", "properties" to emptyMap<String, Any>())),
    ),
  )

}
