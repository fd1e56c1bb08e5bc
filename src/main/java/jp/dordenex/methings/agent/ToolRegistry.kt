/*
 * Holds the catalog of tools an agent can call on the device, and the helpers those tools rely on.
 * Each catalog entry gives a tool name, a prose description and its arguments as JSON-schema style
 * properties, plus a list of required keys. Construction runs top to bottom, as Kotlin runs
 * property initializers and init blocks in declaration order. It takes the injected controllers,
 * stores and clients, then builds the SLAM, wireless-ADB, serial-bridge, on-device model and
 * updater helpers. Next it creates and seeds the script module directory, and only then builds the
 * specification list. Several nullable volatile fields hold values other threads may read: a
 * capabilities provider, a vision fallback, the last capture heading, the latest chat attachment
 * and a reference image.
 */
package jp.dordenex.methings.agent

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.AudioManager
import android.media.ToneGenerator
import android.net.Uri
import android.os.Build
import android.speech.tts.TextToSpeech

import java.io.File
import java.util.Locale
import jp.dordenex.methings.accessibility.AgentAccessibilityService
import jp.dordenex.methings.device.AiCoreController
import jp.dordenex.methings.device.ArCoreSlamEngine
import jp.dordenex.methings.device.ArSlamSnapshot
import jp.dordenex.methings.device.CameraController
import jp.dordenex.methings.device.CapturedPhoto
import jp.dordenex.methings.device.LocalAdbController
import jp.dordenex.methings.device.MiniSlamEngine
import jp.dordenex.methings.device.SensorController
import jp.dordenex.methings.script.ScriptEngine
import jp.dordenex.methings.update.AppUpdater
import jp.dordenex.methings.notification.AgentNotificationListener
import jp.dordenex.methings.usb.MicroPythonClient
import jp.dordenex.methings.usb.MicroPythonResult
import jp.dordenex.methings.usb.UsbSerialManager
import jp.dordenex.methings.usb.UsbSerialRfc2217Bridge
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.round
import kotlin.math.sqrt
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

import org.json.JSONArray
import org.json.JSONObject

/**
 * Every collaborator arrives as a private constructor value, so one registry stays bound to one
 * set of device controllers, stores and clients for its whole life; nothing in the class replaces
 * them later. The Context is read during construction for filesDir paths and is handed to several
 * helpers, so the registry keeps a reference to it as long as it lives. The later initializers
 * depend on these values being present before the body runs: the serial bridge uses usbSerial and
 * the SLAM state file uses context. That is why they come in through the constructor rather than
 * being assigned afterwards.
 */
class ToolRegistry(
    private val context: Context,
    private val usbSerial: UsbSerialManager,
    private val microPython: MicroPythonClient,
    private val cameraController: CameraController,
    private val sensorController: SensorController,
    private val memoryStore: MemoryStore,
    private val settingsStore: SettingsStore,
    private val llmClient: LlmClient,
    val scriptEngine: ScriptEngine = ScriptEngine(),
) {
    @Volatile
    var capabilitiesProvider: (() -> JSONObject)? = null

    /**
     * Optional suspending function taking the prompt and an optional image and returning the
     * answer text. Being suspend, it can only be invoked from a coroutine or another suspend
     * function. Null in this field means no fallback has been assigned.
     */
    @Volatile
    var fastVisionFallback: (suspend (String, String?) -> String)? = null

    /**
     * Heading in degrees for the most recent capture, or null when nothing has been stored yet.
     * The camera_capture description promises yaw_delta_deg relative to the previous capture, and
     * the slam_record_move description falls back to the latest yaw. Deltas therefore need a prior
     * value, and with null there is nothing to subtract from. The delta is described in the range
     * -180..+180, so a move from 350 to 10 degrees is +20, not -340.
     */
    @Volatile
    private var lastCaptureYawDeg: Double? = null

    /** Map position at the previous ar_slam_state call, for its moved_since_last_m. */
    @Volatile
    private var lastArStatePose: Pair<Double, Double>? = null

    /**
     * Name of the file the user most recently attached in chat, paired with latestAttachmentText
     * below. The attachment_get entry describes returning such a latest image or text attachment.
     * Null means nothing is held. Storing a new value replaces the previous one outright, so only
     * one attachment is remembered at a time.
     */
    @Volatile
    private var latestAttachmentName: String? = null

    @Volatile
    private var latestAttachmentText: String? = null

    /**
     * Reference picture held as a Base64 string. The run_script description's
     * includeReferenceImage argument speaks of comparing a target reference against the live
     * camera side by side. Base64 uses four characters for every three bytes, so a 3 MB image
     * occupies about 4 MB of characters. That string stays in memory as long as this field points
     * at it. Null means no reference is held.
     */
    @Volatile
    private var referenceImageBase64: String? = null

    /**
     * Label for referenceImageBase64. As with the attachment pair, the two fields are volatile
     * separately and are not written as a unit, so a reader can briefly see a name that belongs to
     * a different image.
     */
    @Volatile
    private var referenceImageName: String? = null

    /**
     * Android TextToSpeech engine, null until created. Unlike the fields above it is not volatile.
     * If it is created on one thread and used on another, the field itself gives no visibility
     * guarantee. The platform engine finishes initializing asynchronously through its
     * OnInitListener, so speaking before that callback reports success does not produce audio. It
     * holds system resources until shutdown() is called.
     */
    private var tts: TextToSpeech? = null

    // Directory holding reusable CommonJS modules for run_script; created on startup
    private val jsLibDir: File = File(context.filesDir, "js_lib").also { it.mkdirs() }

    /**
     * One SLAM engine per registry, constructed with a numeric setting and a state file named
     * under the app's private files directory. Creating a File object does not touch the disk;
     * when that file is read or written is decided inside the engine. The same object reference is
     * passed to arCoreSlam on the next line, so both fields refer to one engine.
     */
    val slamEngine = MiniSlamEngine(0.12, File(context.filesDir, "slam_map_state.json"))
    /**
     * Receives the slamEngine built on the line above, which is why it must stay declared after
     * it. Kotlin runs property initializers in source order, so moving this line higher would
     * reference a property that has not yet been assigned. The Context is passed along too, so
     * this helper lives as long as the registry does.
     */
    val arCoreSlam = ArCoreSlamEngine(context, slamEngine)
    /**
     * Built from the Context, one instance per registry. The adb_status and adb_exec entries below
     * describe a built-in wireless ADB shell. Per their text, it runs commands with a timeout
     * defaulting to 15 seconds, capped at 120, and requires pairing to be enabled first.
     */
    val localAdbController = LocalAdbController(context)
    /**
     * Wraps the same usbSerial manager that came in through the constructor, so the bridge and the
     * serial tools operate on one manager object rather than separate ones. RFC 2217 carries
     * serial-port control such as baud rate and DTR/RTS lines over a TCP connection. That matches
     * the usb_serial_bridge_start description, which lets host tools reach the attached board
     * through a loopback address.
     */
    val usbSerialBridge = UsbSerialRfc2217Bridge(usbSerial)

    /**
     * Built with no arguments, unlike the neighbouring helpers that take the Context; one instance
     * exists per registry. The aicore_status and aicore_prompt entries describe an on-device model
     * whose status can be queried and, when downloadable, fetched.
     */
    val aiCoreController = AiCoreController()
    /**
     * Built from the Context, one instance per registry. The app_self_update entry describes
     * checking version information, downloading, verifying a SHA-256 digest and installing.
     * check_only limits the call to the version check, and force allows reinstalling when the
     * version code is not newer.
     */
    private val appUpdater = AppUpdater(context)

    /**
     * The position of this block matters. Kotlin executes property initializers and init blocks in
     * the order they appear, so jsLibDir and its mkdirs call above have already run when seeding
     * starts. The helper fields are also ready by then. specs below is still unassigned at this
     * point.
     */
    init {
        // Runs during construction, so an exception thrown here propagates out of the ToolRegistry
        // constructor and no instance is created. Anything it reads must be declared above this
        // block. A property declared further down, such as specs, has not been initialized yet and
        // reads as null at runtime despite its non-null type.
        seedDefaultJsLibs()
    }

    /**
     * Read-only list built once per registry. Each entry gives a snake_case name, a prose
     * description, a properties object mapping argument names to a type and description, and
     * optionally a required list. Every required name also appears among its entry's properties:
     * ui_swipe requires x1, y1, x2 and y2 and declares all four, leaving duration_ms optional.
     * Keep that true when editing. Defaults and limits, such as alert_sound's repeat max 6 or
     * sleep's 30000 ms, exist only as description text, not schema keywords.
     */
    val specs: List<ToolSpec> = listOf(
        tool(
            "alert_sound",
            description = "Play an immediate audible alert sound on Android STREAM_ALARM (works even if silent/vibrate). Use for emergency/tip-over alerts, target-found chimes, or status beeps.",
            properties = obj(
                "kind" to prop("string", "Sound preset: 'tip_over', 'emergency', 'found', or 'beep' (default 'emergency')."),
                "repeat" to prop("integer", "Repeat count (default 2, max 6)."),
                "volume" to prop("integer", "Volume 10..100 (default 90).")
            )
        ),
        tool(
            "motor_pwm_init",
            description = "Generic 4-pin H-bridge GPIO PWM initializer over MicroPython (defines stop() and drv(l, r, wd_ms) with hardware watchdog). No hardcoded robot assumptions.",
            properties = obj(
                "left_fwd" to prop("integer", "GPIO pin for left motor forward."),
                "left_rev" to prop("integer", "GPIO pin for left motor reverse."),
                "right_fwd" to prop("integer", "GPIO pin for right motor forward."),
                "right_rev" to prop("integer", "GPIO pin for right motor reverse."),
                "freq_hz" to prop("integer", "PWM frequency in Hz (default 500)."),
                "watchdog_ms" to prop("integer", "Default watchdog timeout in ms (default 950).")
            ),
            required = listOf("left_fwd", "left_rev", "right_fwd", "right_rev")
        ),
        tool(
            "motor_pid_drive",
            description = "Generic 20Hz closed-loop PID heading drive primitive with real-time sensor safety stops (obstacle clearance, IMU bump, tip-over, pitch warning, silent stall). Use inside JS control scripts (require('robot')) for smooth straight-line cruising and turning.",
            properties = obj(
                "target_yaw_deg" to prop("number", "Desired heading in degrees [0..360)."),
                "duration_ms" to prop("integer", "Max drive duration in ms (default 3000, max 15000)."),
                "distance_m" to prop("number", "Optional target travel distance in meters (default 3.0)."),
                "base_pwm" to prop("number", "Base cruise PWM duty 0.4..0.9 (default 0.70)."),
                "kp" to prop("number", "Proportional gain per degree (default 0.028)."),
                "ki" to prop("number", "Integral trim gain per degree-tick to auto-compensate motor imbalance (default 0.0055)."),
                "kd" to prop("number", "Derivative damping gain (default 0.008)."),
                "initial_trim" to prop("number", "Optional initial L/R trim offset carried over from previous segment (default 0.0)."),
                "stop_on_obstacle_m" to prop("number", "Stop immediately if center clearance < this meters (default 0.48; 0 to disable)."),
                "stop_on_side_m" to prop("number", "Stop immediately if left/right clearance < this meters (default 0.34; 0 to disable)."),
                "stop_on_bump" to prop("boolean", "Stop on 50-100Hz IMU bump detection (default true)."),
                "stop_on_tip" to prop("boolean", "Stop on tip-over or >22 deg pitch warning (default true)."),
                "reverse" to prop("boolean", "Drive in reverse using negative PWM (default false).")
            ),
            required = listOf("target_yaw_deg")
        ),
        tool(
            "script_lib_list",
            description = "List reusable CommonJS modules stored in js_lib/ that can be imported via require('name') inside run_script.",
            properties = obj()
        ),
        tool(
            "script_lib_read",
            description = "Read the JS source code of a reusable module in js_lib/ (e.g. 'robot').",
            properties = obj("name" to prop("string", "Module name without .js (e.g. 'robot').")),
            required = listOf("name")
        ),
        tool(
            "script_lib_save",
            description = "Create or update a reusable CommonJS module in js_lib/ (0-second iteration, immediately loadable via require('name') inside run_script).",
            properties = obj(
                "name" to prop("string", "Module name without .js (e.g. 'robot')."),
                "code" to prop("string", "JavaScript module source (assign exports to module.exports).")
            ),
            required = listOf("name", "code")
        ),
        tool(
            "adb_status",
            description = "Check built-in standalone Wireless ADB status (paired, connected, enabled, ready, discovered_pairing_port).",
            properties = obj()
        ),
        tool(
            "adb_exec",
            description = "Execute a standalone on-device ADB-shell (UID 2000) command via built-in Wireless ADB (e.g. input tap, screencap, settings put, pm grant, dumpsys, logcat). Requires Wireless Debugging paired & enabled in me.things Settings. All calls are audit-logged.",
            properties = obj(
                "command" to prop("string", "Shell command to run in ADB shell (sh -c)."),
                "timeout_sec" to prop("integer", "Timeout in seconds (default 15, max 120).")
            ),
            required = listOf("command")
        ),
        tool(
            "app_self_update",
            description = "Check https://methings.example/ (configured update_server_url) for a new me.things APK and optionally download, verify SHA-256, and self-install + auto-relaunch via built-in Wireless ADB (detached pm install -r -d ; am start) at your own safe idle timing without interrupting ongoing tasks. Set check_only=true to only check version info.",
            properties = obj(
                "check_only" to prop("boolean", "If true, only check latest.json without downloading or installing (default false)."),
                "force" to prop("boolean", "If true, download and reinstall even if versionCode is not newer (default false).")
            )
        ),
        tool(
            "aicore_status",
            description = "Check on-device Android AICore (Gemini Nano) availability via ML Kit GenAI Prompt API (AVAILABLE, DOWNLOADABLE, DOWNLOADING, UNAVAILABLE). Set download=true to start downloading Gemini Nano when DOWNLOADABLE.",
            properties = obj(
                "download" to prop("boolean", "If true and status is DOWNLOADABLE, start downloading the on-device Gemini Nano model (default false).")
            )
        ),
        tool(
            "device_capabilities_status",
            description = "Inspect the current ON/OFF status of all Android permissions (accessibility, notifications, camera, location, battery, post_notifications, overlay, install_packages) and me.things Settings features (remote_lan, remote_relay, wireless_adb, aicore, linux_backend).",
            properties = obj()
        ),
        tool(
            "request_user_action",
            description = "Show a zero-friction inline 1-tap action badge directly in the chat asking the user to enable a permission or Settings feature without navigating to Settings. Use this whenever a required permission or feature is OFF.",
            properties = obj(
                "target" to prop("string", "Target capability key: accessibility, notifications, camera, location, battery, post_notifications, overlay, install_packages, remote_lan, remote_relay, wireless_adb, aicore, auto_blocker, or easy_setup."),
                "reason" to prop("string", "Short user-friendly explanation of why this permission or feature is needed.")
            ),
            required = listOf("target")
        ),
        tool(
            "aicore_prompt",
            description = "Run fast, offline, zero-cost on-device inference on Android AICore (Gemini Nano) via ML Kit GenAI Prompt API. Supports text-only or multimodal (image_path + text) prompts — ideal for quick photo labeling, scene summaries, and lightweight classification from MCP or run_script.",
            properties = obj(
                "prompt" to prop("string", "Prompt text to send to on-device Gemini Nano."),
                "image_path" to prop("string", "Optional local image file path (e.g. from camera_capture saved_path or slam_query_photos) for multimodal vision inference."),
                "temperature" to prop("number", "Optional sampling temperature [0.0..1.0]."),
                "max_output_tokens" to prop("integer", "Optional max output tokens [16..1024].")
            ),
            required = listOf("prompt")
        ),
        tool(
            "serial_list",
            description = "List connected USB devices and detected USB-Serial drivers (CP210x, CH34x/CH9102, FTDI, ESP32 CDC-ACM).",
            properties = obj()
        ),
        tool(
            "serial_open",
            description = "Open a USB-Serial connection to a connected microcontroller (e.g. M5Stack, ESP32, Arduino). Requests Android USB permission if needed.",
            properties = obj(
                "device_id" to prop("integer", "Optional USB device_id from serial_list. Omit to auto-select the first serial device."),
                "baud_rate" to prop("integer", "Baud rate (default 115200)."),
                "dtr" to prop("boolean", "Initial DTR state (default false so ESP32 does not reset)."),
                "rts" to prop("boolean", "Initial RTS state (default false).")
            )
        ),
        tool(
            "serial_write",
            description = "Write raw data or commands to the open USB-Serial port.",
            properties = obj(
                "data" to prop("string", "Data to send."),
                "encoding" to prop("string", "utf8 (default), hex, or base64."),
                "append_newline" to prop("boolean", "Append \\r\\n when encoding is utf8 (default false).")
            ),
            required = listOf("data")
        ),
        tool(
            "serial_read",
            description = "Read buffered or incoming bytes from the open USB-Serial port.",
            properties = obj(
                "timeout_ms" to prop("integer", "Max time to wait in milliseconds (default 1000)."),
                "until" to prop("string", "Optional UTF-8 delimiter string to stop reading at."),
                "max_bytes" to prop("integer", "Max bytes to read (default 16384).")
            )
        ),
        tool(
            "serial_set_signals",
            description = "Set DTR and/or RTS modem control lines on the open USB-Serial port.",
            properties = obj(
                "dtr" to prop("boolean", "DTR line state."),
                "rts" to prop("boolean", "RTS line state.")
            )
        ),
        tool(
            "serial_reset",
            description = "Reset an ESP32 / M5Stack board using the standard DTR/RTS auto-reset sequence.",
            properties = obj("mode" to prop("string", "normal (default) or bootloader."))
        ),
        tool(
            "serial_close",
            description = "Close the active USB-Serial connection.",
            properties = obj()
        ),
        tool(
            "usb_serial_bridge_start",
            description = "Start a local loopback RFC2217 TCP-to-USB-Serial bridge (rfc2217://127.0.0.1:33396) with full DTR/RTS bootloader reset and dynamic baud rate control, so esptool.py, arduino-cli, and mpremote inside Termux Ubuntu can flash/access the attached M5Stack/ESP32 directly.",
            properties = obj(
                "device_id" to prop("integer", "Optional USB deviceId from usb_list_devices (defaults to first serial device)."),
                "baud_rate" to prop("integer", "Initial baud rate (default 115200).")
            )
        ),
        tool(
            "usb_serial_bridge_stop",
            description = "Stop the local RFC2217 TCP-to-USB-Serial bridge.",
            properties = obj()
        ),
        tool(
            "mpy_exec",
            description = "Execute Python code directly on a connected MicroPython / UIFlow2 board (e.g. M5Stack) via Raw REPL and return stdout/stderr.",
            properties = obj(
                "code" to prop("string", "MicroPython code to execute."),
                "timeout_ms" to prop("integer", "Execution timeout in ms (default 10000).")
            ),
            required = listOf("code")
        ),
        tool(
            "mpy_put_file",
            description = "Write a file to the connected MicroPython board's flash filesystem (e.g. main.py or a helper module).",
            properties = obj(
                "path" to prop("string", "Destination path on the board (e.g. main.py)."),
                "content" to prop("string", "UTF-8 file content.")
            ),
            required = listOf("path", "content")
        ),
        tool(
            "mpy_get_file",
            description = "Read a UTF-8 file from the connected MicroPython board's flash filesystem.",
            properties = obj("path" to prop("string", "File path on the board.")),
            required = listOf("path")
        ),
        tool(
            "mpy_list_files",
            description = "List files in a directory on the connected MicroPython board.",
            properties = obj("dir" to prop("string", "Directory path (default '.')."))
        ),
        tool(
            "mpy_soft_reset",
            description = "Soft-reboot the connected MicroPython board (Ctrl-D in friendly REPL) and return its boot banner.",
            properties = obj()
        ),
        tool(
            "screen_tree",
            description = "Read the current Android screen's interactive UI elements (indices, labels, bounds, clickable/editable flags).",
            properties = obj("max_nodes" to prop("integer", "Maximum UI nodes to return (default 120)."))
        ),
        tool(
            "screen_capture",
            description = "Capture a screenshot of the current Android screen and return it as a vision image.",
            properties = obj("max_edge" to prop("integer", "Max image edge in pixels (default 1080)."))
        ),
        tool(
            "ui_tap",
            description = "Tap a UI element by index from the latest screen_tree, or by explicit (x, y) screen coordinates.",
            properties = obj(
                "index" to prop("integer", "Element index from the last screen_tree call."),
                "x" to prop("number", "X coordinate in pixels."),
                "y" to prop("number", "Y coordinate in pixels."),
                "long_press" to prop("boolean", "Hold for 600ms instead of a short tap (default false).")
            )
        ),
        tool(
            "ui_swipe",
            description = "Swipe from (x1, y1) to (x2, y2) on the Android screen.",
            properties = obj(
                "x1" to prop("number", "Start X"),
                "y1" to prop("number", "Start Y"),
                "x2" to prop("number", "End X"),
                "y2" to prop("number", "End Y"),
                "duration_ms" to prop("integer", "Swipe duration in ms (default 300).")
            ),
            required = listOf("x1", "y1", "x2", "y2")
        ),
        tool(
            "ui_scroll",
            description = "Scroll the current screen in a direction (down, up, left, right).",
            properties = obj("direction" to prop("string", "Scroll direction: down (default), up, left, or right."))
        ),
        tool(
            "open_url",
            description = "Open a URL or Android deep link in the default browser or handling app.",
            properties = obj("url" to prop("string", "URL or URI to open (e.g. https://example.com).")),
            required = listOf("url")
        ),
        tool(
            "camera_list",
            description = "List available Android cameras (back, front, external), flash availability, and max resolutions.",
            properties = obj()
        ),
        tool(
            "camera_capture",
            description = "Take a photo with the Android camera, run fast on-device ML Kit OCR on the full-resolution frame, and return the vision image plus: ocr_texts (text, cx, cy, w, h, zone), motion_score (0.0..1.0 visual change vs previous capture; <0.035 after a move means stuck/blocked!), continuous IMU heading yaw_deg (0..360) & yaw_delta_deg (-180..+180 vs previous capture), and visual place recognition revisit_similarity (0.0..1.0 NCC vs earlier keyframes; >=0.78 means you've already seen this view/dead-end before!) + matched_keyframe_id.",
            properties = obj(
                "lens" to prop("string", "back (default) or front."),
                "max_edge" to prop("integer", "Max image edge in pixels (default 1024)."),
                "flash" to prop("boolean", "Use flash if available (default false)."),
                "annotate_ocr" to prop("boolean", "Draw detected OCR bounding boxes and labels onto the returned image (default false).")
            )
        ),
        tool(
            "image_annotate",
            description = "Draw labeled bounding boxes onto the latest captured photo and show it to the user so they can visually verify where a detected object/label is located.",
            properties = obj(
                "x" to prop("number", "Normalized left edge 0.0..1.0."),
                "y" to prop("number", "Normalized top edge 0.0..1.0."),
                "w" to prop("number", "Normalized width 0.01..1.0."),
                "h" to prop("number", "Normalized height 0.01..1.0."),
                "label" to prop("string", "Label text to draw on the box (e.g. '2169').")
            ),
            required = listOf("x", "y", "w", "h", "label")
        ),
        tool(
            "camera_crop",
            description = "Zoom into a normalized region [x, y, w, h] (0.0..1.0) of the last full-resolution camera_capture photo and run OCR on the zoomed crop to verify small text/numbers.",
            properties = obj(
                "x" to prop("number", "Left edge normalized 0.0..0.95."),
                "y" to prop("number", "Top edge normalized 0.0..0.95."),
                "w" to prop("number", "Width normalized 0.05..1.0."),
                "h" to prop("number", "Height normalized 0.05..1.0.")
            ),
            required = listOf("x", "y", "w", "h")
        ),
        tool(
            "camera_torch",
            description = "Turn the Android rear camera LED flashlight (torch) on or off.",
            properties = obj("enabled" to prop("boolean", "true to turn torch on, false to turn off.")),
            required = listOf("enabled")
        ),
        tool(
            "camera_stitch",
            description = "Stitch 2..12 captured photo paths (from camera_capture's saved_path) into a single labeled contact-sheet grid JPEG (#1, #2, ...) so you can inspect a full 360-degree sweep in ONE vision call instead of 8 slow ones! Also updates lastImage for ask_ai(..., true) inside run_script.",
            properties = obj(
                "paths" to JSONObject().apply {
                    // paths is written as a raw JSONObject instead of a prop(...) call. Every prop
                    // call in this list takes only a type and a description, and an array schema
                    // also needs an items entry. apply returns the object it configured, so the
                    // finished schema becomes the value paired with "paths".
                    put("type", "array")
                    // Declares each array element as a string; per the description they are
                    // saved_path values from camera_capture. org.json's put returns the object it
                    // was called on, so JSONObject().put("type", "string") evaluates to the
                    // complete {"type":"string"} object and can be nested directly.
                    put("items", JSONObject().put("type", "string"))
                    // The 2..12 bound is stated only in this text. There are no minItems or
                    // maxItems keys, so an array with one path, or with twenty, still matches the
                    // declared schema. paths is the only required argument of camera_stitch.
                    put("description", "Array of saved_path strings returned by camera_capture (2..12 items).")
                },
                "labels" to JSONObject().apply {
                    // Same hand-built array shape as paths, but labels is missing from the
                    // required list, so callers may leave it out entirely.
                    put("type", "array")
                    // Elements are plain strings. The schema declares no relation between the two
                    // arrays, so nothing here makes labels as long as paths or matches them up by
                    // position.
                    put("items", JSONObject().put("type", "string"))
                    // When labels are omitted, the description promises tiles numbered #1, #2 and
                    // so on. The columns description below picks 2 columns for up to 4 paths, 3
                    // for up to 6 and 4 for 7..12. With 9 paths, for example, that gives 4
                    // columns, and 4 columns need ceil(9 / 4) = 3 rows.
                    put("description", "Optional short labels per tile (e.g. ['0deg','45deg',...]). Defaults to #1, #2, ...")
                },
                "columns" to prop("integer", "Optional grid columns (default auto: 2 for <=4, 3 for <=6, 4 for 7..12)."),
                "max_edge" to prop("integer", "Max output edge in pixels (default 1440).")
            ),
            required = listOf("paths")
        ),
        tool(
            "camera_memory_reset",
            description = "Clear the on-device visual keyframe memory (used for revisit_similarity) at the start of a new room exploration mission.",
            properties = obj()
        ),
        tool(
            "slam_reset",
            description = "Reset the built-in 2D SLAM occupancy grid, robot pose (0, 0), and visual keyframe memory at the start of a new room exploration mission.",
            properties = obj()
        ),
        tool(
            "slam_record_move",
            description = "Update the 2D SLAM occupancy grid after a robot move and automatically classify collision_type ('none', 'head_on', 'offset_left', 'offset_right') + recommended_action ('continue', 'rev_and_turn_90', 'nudge_rev_and_dodge_right', 'nudge_rev_and_dodge_left') + wheel_slip_warning! Pass motion_score and yaw_delta_deg directly from camera_capture.",
            properties = obj(
                "distance_m" to prop("number", "Estimated move distance in meters (e.g. 0.25 for ~500ms fwd, -0.25 for rev)."),
                "motion_score" to prop("number", "Optional motion_score from camera_capture (0.0..1.0) for head-on collision detection."),
                "yaw_delta_deg" to prop("number", "Optional yaw_delta_deg from camera_capture (-180..+180) for offset left/right collision & wheel-slip detection."),
                "blocked" to prop("boolean", "Optional manual override: true if move was blocked."),
                "yaw_deg" to prop("number", "Optional heading in degrees; omits to use latest IMU yaw_deg.")
            ),
            required = listOf("distance_m")
        ),
        tool(
            "slam_mark_observation",
            description = "Mark a visually observed ray (from a 360-degree scan) on the 2D SLAM grid as 'free' (open corridor) or 'obstacle' (wall/furniture) at distance_m.",
            properties = obj(
                "yaw_deg" to prop("number", "Direction in degrees (0..360)."),
                "kind" to prop("string", "'free' or 'obstacle'."),
                "distance_m" to prop("number", "Observed distance in meters (default 0.5).")
            ),
            required = listOf("yaw_deg", "kind")
        ),
        tool(
            "slam_add_landmark",
            description = "Pin a named landmark (e.g. '2169 box', 'toy kitchen', 'sofa', 'dead end') onto the 2D SLAM map at the current pose/heading.",
            properties = obj(
                "label" to prop("string", "Short descriptive landmark label."),
                "distance_m" to prop("number", "Estimated distance ahead in meters (default 0.35)."),
                "yaw_deg" to prop("number", "Optional heading override in degrees.")
            ),
            required = listOf("label")
        ),
        tool(
            "slam_next_frontier",
            description = "Query the built-in SLAM engine for a global Far-Goal unexplored waypoint (with BFS obstacle avoidance). Locks a distant unvisited goal until reached or timed out so the robot roams the whole room instead of oscillating locally. Returns target_x/y (far goal), waypoint_x/y (BFS lookahead), target_yaw_deg, turn_delta_deg, distance_m, goal_reached, sector_clearance, and ascii_map.",
            properties = obj(
                "mode" to prop("string", "'far' (default: sticky distant unvisited goal + BFS) or 'local' (nearest frontier)."),
                "force_new" to prop("boolean", "Force picking a new distant unvisited goal immediately (e.g. if current goal is blocked).")
            )
        ),
        tool(
            "slam_query_photos",
            description = "Query geo-tagged photos captured during SLAM by location (x, y, radius_m), viewing angle (yaw_deg ± yaw_tolerance_deg), or tag/OCR text.",
            properties = obj(
                "x" to prop("number", "Optional target X coordinate in meters (defaults to current robot X if radius_m is given)."),
                "y" to prop("number", "Optional target Y coordinate in meters (defaults to current robot Y if radius_m is given)."),
                "radius_m" to prop("number", "Optional search radius in meters."),
                "yaw_deg" to prop("number", "Optional viewing heading angle filter (0..360 deg)."),
                "yaw_tolerance_deg" to prop("number", "Heading angle tolerance in degrees (default 45)."),
                "query" to prop("string", "Optional substring filter matching photo tag or OCR text."),
                "limit" to prop("integer", "Max results to return (default 12).")
            )
        ),
        tool(
            "slam_tag_photo",
            description = "Attach a semantic label/tag (e.g. 'mickey_plush', 'sofa_corridor') to a geo-tagged SLAM photo keyframe ID (e.g. 'pkf_3') for later spatial recall.",
            properties = obj(
                "keyframe_id" to prop("string", "Photo keyframe ID returned by camera_capture (photo_keyframe_id) or slam_query_photos."),
                "tag" to prop("string", "Short descriptive tag.")
            ),
            required = listOf("keyframe_id", "tag")
        ),
        tool(
            "slam_navigate_to",
            description = "BFS obstacle-avoiding path guidance on the 2D SLAM occupancy map to return to a target coordinate (target_x, target_y), landmark_name, or photo_keyframe_id — works even around corners out of camera sight!",
            properties = obj(
                "target_x" to prop("number", "Target X coordinate in meters (optional if landmark_name or photo_keyframe_id is provided)."),
                "target_y" to prop("number", "Target Y coordinate in meters (optional if landmark_name or photo_keyframe_id is provided)."),
                "target_yaw_deg" to prop("number", "Optional desired final heading in degrees at the destination."),
                "landmark_name" to prop("string", "Optional landmark label or photo tag to navigate to (e.g. 'mickey_toy')."),
                "photo_keyframe_id" to prop("string", "Optional photo keyframe ID (e.g. 'pkf_3') to return to its exact shooting position and angle."),
                "tolerance_m" to prop("number", "Arrival distance tolerance in meters (default 0.25).")
            )
        ),
        tool(
            "slam_relocalize",
            description = "Re-anchor ARCore-to-Map pose `(x, y, yaw_deg)` and clear `localization_lost` / `was_tipped`. Default mode is 2D Correlative Scan Matching (`mode='scan_match'`) matching live Depth/LiDAR beams against the existing 2D occupancy map around `lost_pose` (fast & accurate, prevents false lookalike-furniture warps). Also supports explicit `(x, y, yaw_deg)`, `keyframe_id`, or `mode='visual'`.",
            properties = obj(
                "mode" to prop("string", "Relocalization mode: 'scan_match' (default, 2D occupancy-grid scan matching) or 'visual' (photo keyframe matching)."),
                "search_radius_m" to prop("number", "For scan_match: search radius around lost_pose/current pose in meters (default 0.65, max 2.5)."),
                "hint_x" to prop("number", "Optional search center X in meters (defaults to lost_pose.x or current pose.x)."),
                "hint_y" to prop("number", "Optional search center Y in meters (defaults to lost_pose.y or current pose.y)."),
                "keyframe_id" to prop("string", "Optional keyframe ID to snap map pose to directly."),
                "x" to prop("number", "Optional explicit map X in meters (use with y and yaw_deg)."),
                "y" to prop("number", "Optional explicit map Y in meters."),
                "yaw_deg" to prop("number", "Optional explicit map heading in degrees."),
                "apply" to prop("boolean", "Whether to apply the re-aligned pose immediately (default true)."),
                "min_score" to prop("number", "Minimum match score [0.3..0.99] required to apply (default 0.60 for scan_match, 0.74 for visual)."),
                "min_margin" to prop("number", "For scan_match: minimum score margin above 2nd distinct pose hypothesis (default 0.03, range 0.0..0.5).")
            )
        ),
        tool(
            "slam_start_submap",
            description = "Freeze the current main map (preserving it safely on disk) and start a fresh temporary local submap at (0, 0, 0), clearing localization_lost / was_tipped so exploration can continue immediately when instant scan_match fails. Later merge back via slam_merge_submap.",
            properties = obj(
                "hint_x" to prop("number", "Optional expected main-map X near where localization was lost (defaults to lost_pose.x or main robot X)."),
                "hint_y" to prop("number", "Optional expected main-map Y near where localization was lost (defaults to lost_pose.y or main robot Y).")
            )
        ),
        tool(
            "slam_merge_submap",
            description = "Align the active temporary submap against the frozen main map using 2D SE(2) correlative map-to-map matching (dx, dy, dyaw_deg) with obstacle/free-space overlap checks and optional photo keyframe visual cross-check. Defaults are stricter for global=true (min_score=0.74, min_margin=0.07) vs local (0.65 / 0.05). Saves a 1-step pre-merge backup so slam_undo_merge can roll back if needed.",
            properties = obj(
                "search_radius_m" to prop("number", "Search radius around hint in meters (default 2.0, range 0.4..5.0). Ignored if global=true."),
                "global" to prop("boolean", "If true, search across the entire main map bounding box instead of around hint (default false)."),
                "min_score" to prop("number", "Minimum alignment score [0.3..0.99] required to apply merge (default 0.65 local, 0.74 global)."),
                "min_margin" to prop("number", "Minimum score margin above 2nd distinct SE(2) alignment (default 0.05 local, 0.07 global)."),
                "visual_verify" to prop("boolean", "Cross-check overlapping submap/main photo keyframes visually before applying merge (default true)."),
                "min_visual_score" to prop("number", "Minimum visual similarity [0.2..0.95] required when overlapping photo keyframes exist (default 0.55)."),
                "apply" to prop("boolean", "Whether to apply the merge into the main map immediately when thresholds pass (default true).")
            )
        ),
        tool(
            "slam_discard_submap",
            description = "Discard the active temporary submap without merging and restore the untouched frozen main map.",
            properties = obj()
        ),
        tool(
            "slam_undo_merge",
            description = "Roll back the most recently applied submap merge, restoring the exact pre-merge main map and pose.",
            properties = obj()
        ),
        tool(
            "slam_map",
            description = "Render the current 2D top-down SLAM occupancy map (visited cells, red obstacles, robot trail, frontier ring, landmarks) as a JPEG image for the user and AI.",
            properties = obj("size_px" to prop("integer", "Output square image size in pixels (default 640)."))
        ),
        tool(
            "ar_slam_start",
            description = "Start headless 20fps Google ARCore Visual-Inertial Odometry (6-DoF metric SLAM) + Depth/PointCloud obstacle sensing! Automatically feeds true metric (x, y, yaw) and obstacle rays into MiniSlamEngine AND makes camera_capture ~20x faster (~40ms) using ARCore's live stream. Call ar_slam_stop when finished.",
            properties = obj("reset_map" to prop("boolean", "Reset 2D SLAM map on start (default true)."))
        ),
        tool(
            "ar_slam_state",
            description = "Instant (<5ms) non-blocking snapshot of ARCore 6-DoF SLAM: tracking_state, true metric pose (x, y, z, yaw_deg, pitch_deg, roll_deg), tipped_over (instant tip-over detection!), moved_since_last_m, and real-time obstacle clearance (left_m, center_m, right_m) BEFORE colliding!",
            properties = obj()
        ),
        tool(
            "ar_slam_stop",
            description = "Stop ARCore VIO SLAM and release the rear camera.",
            properties = obj()
        ),
        tool(
            "ar_slam_config",
            description = "Get or dynamically tune ARCore SLAM depth band, overhang clearance, tip-over threshold, rollback window, and relocalization thresholds at runtime from JS/agent scripts (no hardcoded robot geometry).",
            properties = obj(
                "depth_top_frac" to prop("number", "Top of portrait depth band [0.02..0.45] (lower catches higher overhangs, default 0.12)."),
                "depth_bottom_frac" to prop("number", "Bottom of portrait depth band [0.25..0.88] (excludes chassis/floor, default 0.56)."),
                "depth_upper_min_m" to prop("number", "Min valid obstacle distance in upper depth band in meters (default 0.24)."),
                "depth_mid_min_m" to prop("number", "Min valid obstacle distance in mid depth band in meters (default 0.32)."),
                "tip_obstacle_dist_m" to prop("number", "Distance ahead of tip-over spot to mark as OBSTACLE in meters (0 to disable, default 0.24)."),
                "lost_rollback_ms" to prop("integer", "Map rollback duration in ms on tip/tracking-loss [0..4000] (default 2000)."),
                "tip_angle_deg" to prop("number", "Pitch/roll angle threshold for tip-over detection [20..80] (default 45)."),
                "tip_debounce_frames" to prop("integer", "Consecutive frames required to latch tip-over [1..10] (default 3)."),
                "relocalize_low_kf_min_score" to prop("number", "Min visual match score when <4 keyframes exist [0.5..0.98] (default 0.84).")
            )
        ),
        tool(
            "sensor_list",
            description = "List available hardware sensors on this Android device (accelerometer, gyroscope, light, pressure, etc.).",
            properties = obj()
        ),
        tool(
            "sensor_read",
            description = "Read current values from Android hardware sensors (accelerometer, gyroscope, magnetometer, light, proximity, pressure, rotation_vector).",
            properties = obj("sensors" to prop("string", "Optional comma-separated sensor names (e.g. 'accelerometer,light,pressure'). Omit to read all common sensors."))
        ),
        tool(
            "location_get",
            description = "Get the device's current GPS/network location (latitude, longitude, accuracy, altitude). Requests Location permission automatically if needed.",
            properties = obj()
        ),
        tool(
            "ui_type",
            description = "Set text on the currently focused (or first visible) editable text field.",
            properties = obj("text" to prop("string", "Text to enter.")),
            required = listOf("text")
        ),
        tool(
            "ui_global_action",
            description = "Perform a global Android navigation action.",
            properties = obj("action" to prop("string", "One of: back, home, recents, notifications, quick_settings.")),
            required = listOf("action")
        ),
        tool(
            "app_launch",
            description = "Launch an installed Android app by package name.",
            properties = obj("package_name" to prop("string", "Android package name (e.g. com.android.settings).")),
            required = listOf("package_name")
        ),
        tool(
            "app_list",
            description = "List launchable apps installed on this Android device, optionally filtered by keyword.",
            properties = obj("query" to prop("string", "Optional case-insensitive filter on app label or package name."))
        ),
        tool(
            "notifications_list",
            description = "Read current/recent Android notifications (requires Notification Listener permission).",
            properties = obj()
        ),
        tool(
            "run_script",
            description = "Execute a JavaScript (QuickJS ES2023+ with native async/await & Promises) control program on-device! Code runs inside an async function so top-level `await` and `return value;` work naturally. Available globals: tool(name, argsObj) -> calls any device/camera/serial/UI tool and returns parsed JSON object (works with or without await); ask_ai(prompt, includeLastImage, includeReferenceImage?) -> ASYNC (returns Promise<string>; uses fast model like gemini-flash-latest automatically). Snapshots latest photo immediately and runs in parallel on a background thread so you can turn/move the robot WHILE recognition is running! Set 3rd arg includeReferenceImage=true when searching for a user-attached photo target to compare [TARGET REFERENCE] vs [LIVE CAMERA] side-by-side!; sleep(ms) / delay(ms) -> async non-blocking delay (use `await sleep(ms)`); img -> fast native Android Bitmap CV primitives: img.info(path) (width/height/brightness/sharpness/mean_rgb), img.crop(path, {x,y,w,h,out?,show?}), img.resize(path, {max_edge,out?,show?}), img.find_color(path, {h_min,h_max,s_min?,v_min?,min_pixels?}) (HSV blob centroid cx/cy/zone/bbox), img.diff(pathA, pathB, {threshold?}) (motion/stall changed_ratio/cx/cy), img.histogram_sim(pathA, pathB) (HSV cosine similarity 0..1), img.draw(pathOrEmpty, shapes[{type:'rect'|'circle'|'line'|'text',...}], {width?,height?,bg?,out?,show?}); log(msg) / console.log(msg) -> append output log.",
            properties = obj(
                "code" to prop("string", "JavaScript (ES2023+ with top-level await) body to execute."),
                "timeout_ms" to prop("integer", "Max execution time in ms (default 120000, max 300000).")
            ),
            required = listOf("code")
        ),
        tool(
            "attachment_get",
            description = "Retrieve the latest image or text file attached by the user in chat directly via MCP (returns the image as an MCP image content block or text content — no local filesystem path needed).",
            properties = obj()
        ),
        tool(
            "memory_save",
            description = "Save a persistent long-term memory note (key/value) that survives app restarts and is available in all future sessions and programs.",
            properties = obj(
                "key" to prop("string", "Short descriptive key (e.g. 'user_name', 'm5stack_model', 'home_wifi_note')."),
                "value" to prop("string", "Fact or preference to remember.")
            ),
            required = listOf("key", "value")
        ),
        tool(
            "memory_delete",
            description = "Delete a previously saved long-term memory note by key.",
            properties = obj("key" to prop("string", "Memory key to delete.")),
            required = listOf("key")
        ),
        tool(
            "memory_list",
            description = "List all currently saved persistent long-term memory notes.",
            properties = obj()
        ),
        tool(
            "device_info",
            description = "Return basic Android device info and status of Accessibility, Notifications, and USB-Serial.",
            properties = obj()
        ),
        tool(
            "tts_speak",
            description = "Speak text aloud through the Android device speaker using Text-To-Speech.",
            properties = obj("text" to prop("string", "Text to speak.")),
            required = listOf("text")
        ),
        tool(
            "sleep",
            description = "Pause execution for a given number of milliseconds (e.g. while waiting for an app or microcontroller to settle).",
            properties = obj("ms" to prop("integer", "Milliseconds to sleep (max 30000).")),
            required = listOf("ms")
        ),
    )

    /**
     * Runs one catalogue tool and answers with its result; a failure of any kind becomes an error
     * result instead of an exception, so callers can hand every call straight back to the model.
     * Only a coroutine cancellation passes through, so a stopped run stops here too.
     */
    suspend fun execute(call: ToolCall): ToolResult {
        val a = call.arguments
        return try {
            when (call.name) {
                "alert_sound" -> {
                    val kind = a.optString("kind", "emergency").ifBlank { "emergency" }
                    playAlertTone(kind, a.optInt("repeat", 2), a.optInt("volume", 90))
                    ok(call, JSONObject().put("ok", true).put("kind", kind).toString())
                }
                "motor_pwm_init" -> motorPwmInit(call)
                "motor_pid_drive" -> motorPidDrive(call)
                "script_lib_list" -> {
                    val libs = JSONArray()
                    jsLibDir.listFiles()?.filter(::isJsFile)?.sortedWith(FileNameComparator())?.forEach {
                        libs.put(JSONObject().put("name", it.name.removeSuffix(".js")).put("bytes", it.length()))
                    }
                    ok(call, JSONObject().put("libs", libs).toString())
                }
                "script_lib_read" -> {
                    val file = libFile(a.optString("name"))
                    if (!file.exists()) err(call, "Module not found: ${file.nameWithoutExtension}")
                    else ok(call, JSONObject().put("name", file.nameWithoutExtension).put("code", file.readText()).toString())
                }
                "script_lib_save" -> {
                    val file = libFile(a.optString("name"))
                    file.writeText(a.getString("code"))
                    ok(call, JSONObject().put("ok", true).put("name", file.nameWithoutExtension).put("bytes", file.length()).toString())
                }
                "serial_list" -> {
                    ok(call, JSONObject().put("devices", JSONArray(usbSerial.refreshDevices().map { it.toJson() })).toString())
                }
                "serial_open" -> {
                    usbSerial.open(
                        deviceId = if (a.has("device_id")) a.getInt("device_id") else null,
                        baudRate = a.optInt("baud_rate", 115_200),
                        dtr = a.optBoolean("dtr", false),
                        rts = a.optBoolean("rts", false),
                    ).fold(
                        onSuccess = { d ->
                            ok(call, JSONObject().put("ok", true).put("device_id", d.deviceId).put("device_name", d.deviceName)
                                .put("product_name", d.productName).put("driver", d.driverName)
                                .put("baud_rate", a.optInt("baud_rate", 115_200)).toString())
                        },
                        onFailure = { e -> err(call, e.message ?: "serial_open failed") },
                    )
                }
                "serial_write" -> {
                    val encoding = a.optString("encoding", "utf8").ifBlank { "utf8" }
                    var data = a.getString("data")
                    if (a.optBoolean("append_newline", false) && encoding.lowercase() in setOf("utf8", "text", "ascii")) data += "\r\n"
                    val n = usbSerial.writeEncoded(data, encoding)
                    ok(call, JSONObject().put("ok", true).put("bytes_written", n).toString())
                }
                "serial_read" -> {
                    if (!usbSerial.isOpen()) return err(call, "Serial port is not open")
                    val until = a.optString("until").ifEmpty { null }?.toByteArray(Charsets.UTF_8)
                    val bytes = usbSerial.readBytes(a.optLong("timeout_ms", 1000L), until, a.optInt("max_bytes", 16_384))
                    ok(call, JSONObject().put("bytes", bytes.size).put("text", String(bytes, Charsets.UTF_8))
                        .put("base64", android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP)).toString())
                }
                "serial_set_signals" -> {
                    val dtr = if (a.has("dtr")) a.getBoolean("dtr") else null
                    val rts = if (a.has("rts")) a.getBoolean("rts") else null
                    usbSerial.setSignals(dtr, rts)
                    ok(call, JSONObject().put("ok", true).put("dtr", dtr ?: JSONObject.NULL).put("rts", rts ?: JSONObject.NULL).toString())
                }
                "serial_reset" -> {
                    val mode = a.optString("mode", "normal").ifBlank { "normal" }
                    usbSerial.resetEsp32(bootloader = mode == "bootloader")
                    ok(call, JSONObject().put("ok", true).put("mode", mode).toString())
                }
                "serial_close" -> {
                    usbSerial.close()
                    ok(call, JSONObject().put("ok", true).toString())
                }
                "usb_serial_bridge_start" -> {
                    if (!usbSerial.isOpen()) {
                        usbSerial.open(
                            deviceId = if (a.has("device_id")) a.getInt("device_id") else null,
                            baudRate = a.optInt("baud_rate", 115_200),
                        ).onFailure { e -> return err(call, e.message ?: "serial_open failed") }
                    }
                    usbSerialBridge.start().fold(
                        onSuccess = { url -> ok(call, JSONObject().put("ok", true).put("url", url).put("port", usbSerialBridge.port).toString()) },
                        onFailure = { e -> err(call, e.message ?: "bridge start failed") },
                    )
                }
                "usb_serial_bridge_stop" -> {
                    usbSerialBridge.stop()
                    ok(call, JSONObject().put("ok", true).toString())
                }
                "mpy_exec" -> mpyResult(call, microPython.exec(a.getString("code"), a.optLong("timeout_ms", 10_000L)))
                "mpy_put_file" -> mpyResult(call, microPython.putFile(a.getString("path"), a.getString("content").toByteArray(Charsets.UTF_8)))
                "mpy_get_file" -> {
                    val res = microPython.getFile(a.getString("path"))
                    if (!res.ok) mpyResult(call, res)
                    else ok(call, JSONObject().put("ok", true).put("path", a.getString("path")).put("content", res.stdout).toString())
                }
                "mpy_list_files" -> {
                    val res = microPython.listFiles(a.optString("dir", ".").ifBlank { "." })
                    if (!res.ok) mpyResult(call, res)
                    else ok(call, JSONObject().put("ok", true).put("files", JSONArray(res.stdout.trim())).toString())
                }
                "mpy_soft_reset" -> {
                    val banner = microPython.softReset()
                    ok(call, JSONObject().put("ok", true).put("banner", banner).toString())
                }
                "open_url" -> {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(a.getString("url"))).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                    ok(call, JSONObject().put("ok", true).put("url", a.getString("url")).toString())
                }
                "app_launch" -> {
                    val pkg = a.getString("package_name")
                    val intent = context.packageManager.getLaunchIntentForPackage(pkg)
                        ?: return err(call, "No launchable activity for $pkg")
                    context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    ok(call, JSONObject().put("ok", true).put("package_name", pkg).toString())
                }
                "app_list" -> {
                    val query = a.optString("query").trim()
                    val pm = context.packageManager
                    val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    val apps = JSONArray()
                    pm.queryIntentActivities(launcher, 0)
                        .map { it.loadLabel(pm).toString() to it.activityInfo.packageName }
                        .distinctBy { it.second }
                        .filter { (label, pkg) -> query.isEmpty() || label.contains(query, true) || pkg.contains(query, true) }
                        .sortedBy { it.first.lowercase() }
                        .forEach { (label, pkg) -> apps.put(JSONObject().put("label", label).put("package_name", pkg)) }
                    ok(call, JSONObject().put("apps", apps).toString())
                }
                "run_script" -> {
                    val result = scriptEngine.execute(
                        code = a.getString("code"),
                        timeoutMs = a.optLong("timeout_ms", 120_000L),
                        cacheDir = context.cacheDir,
                        libDir = jsLibDir,
                        onToolCall = { inner -> execute(inner) },
                        onAskAi = { prompt, image, includeRef -> askFastVision(prompt, image, includeRef) },
                    )
                    val json = JSONObject().put("ok", result.success).put("return_value", result.output)
                        .put("logs", JSONArray(result.logs)).put("tool_calls", result.toolCallCount)
                        .put("ai_callbacks", result.aiCallCount)
                    result.errorMessage?.let { json.put("error", it) }
                    ToolResult(call.id, call.name, json.toString(), result.lastImageBase64Jpeg, isError = !result.success)
                }
                "attachment_get" -> {
                    val image = referenceImageBase64
                    val text = latestAttachmentText
                    when {
                        text != null -> ok(call, JSONObject().put("name", latestAttachmentName).put("text", text).toString())
                        image != null -> ToolResult(call.id, call.name, JSONObject().put("name", referenceImageName).put("mime_type", "image/jpeg").toString(), image)
                        else -> err(call, "No attachment in this chat yet")
                    }
                }
                "memory_save" -> {
                    val item = memoryStore.save(a.getString("key"), a.getString("value"))
                    ok(call, JSONObject().put("ok", true).put("key", item.key).put("value", item.value).toString())
                }
                "memory_delete" -> ok(call, JSONObject().put("ok", memoryStore.delete(a.getString("key"))).toString())
                "memory_list" -> {
                    val items = JSONArray()
                    memoryStore.items.value.forEach {
                        items.put(JSONObject().put("key", it.key).put("value", it.value).put("updated_at_ms", it.updatedAtMs))
                    }
                    ok(call, JSONObject().put("items", items).toString())
                }
                "tts_speak" -> {
                    speakText(a.getString("text"))
                    ok(call, JSONObject().put("ok", true).toString())
                }
                "sleep" -> {
                    val ms = a.getLong("ms").coerceIn(0L, 30_000L)
                    delay(ms)
                    ok(call, JSONObject().put("ok", true).put("slept_ms", ms).toString())
                }
                "camera_list" -> {
                    val cams = JSONArray()
                    cameraController.listCameras().forEach {
                        cams.put(JSONObject().put("id", it.id).put("lens", it.lens).put("has_flash", it.hasFlash)
                            .put("sensor_orientation", it.sensorOrientation).put("max_width", it.maxWidth).put("max_height", it.maxHeight))
                    }
                    ok(call, JSONObject().put("cameras", cams).toString())
                }
                "camera_capture" -> cameraCapture(call)
                "image_annotate" -> photoResult(call, cameraController.annotateLastPhoto(listOf(
                    CameraController.AnnotationBox(a.getDouble("x").toFloat(), a.getDouble("y").toFloat(),
                        a.getDouble("w").toFloat(), a.getDouble("h").toFloat(), a.getString("label")),
                )))
                "camera_crop" -> photoResult(call, cameraController.cropLastPhoto(
                    a.getDouble("x").toFloat(), a.getDouble("y").toFloat(), a.getDouble("w").toFloat(), a.getDouble("h").toFloat(),
                ))
                "camera_torch" -> cameraController.setTorch(a.getBoolean("enabled")).fold(
                    onSuccess = { msg -> ok(call, JSONObject().put("ok", true).put("enabled", a.getBoolean("enabled")).put("message", msg).toString()) },
                    onFailure = { e -> err(call, e.message ?: "camera_torch failed") },
                )
                "camera_stitch" -> {
                    val paths = a.getJSONArray("paths").let { arr -> List(arr.length()) { arr.getString(it) } }
                    val labels = a.optJSONArray("labels")?.let { arr -> List(arr.length()) { arr.getString(it) } } ?: emptyList()
                    photoResult(call, cameraController.stitchPhotos(paths, labels, a.optInt("columns", 0), a.optInt("max_edge", 1440)))
                }
                "camera_memory_reset" -> ok(call, JSONObject().put("ok", true).put("cleared_keyframes", cameraController.resetVisualMemory()).toString())
                "sensor_list" -> {
                    val sensors = JSONArray()
                    sensorController.listSensors().forEach {
                        sensors.put(JSONObject().put("key", it.key).put("name", it.name).put("vendor", it.vendor).put("type", it.type))
                    }
                    ok(call, JSONObject().put("sensors", sensors).toString())
                }
                "sensor_read" -> {
                    val keys = a.optString("sensors").split(',').map { it.trim() }.filter { it.isNotEmpty() }
                    ok(call, sensorController.readSensors(keys.ifEmpty { null }).toString())
                }
                "location_get" -> sensorController.getLocation().fold(
                    onSuccess = { ok(call, it.toString()) },
                    onFailure = { e -> err(call, e.message ?: "location_get failed") },
                )
                "device_info" -> {
                    val caps = capabilitiesProvider?.invoke()
                    val serial = usbSerial.state.value
                    ok(call, JSONObject().put("manufacturer", Build.MANUFACTURER).put("model", Build.MODEL)
                        .put("android_version", Build.VERSION.RELEASE).put("sdk_int", Build.VERSION.SDK_INT)
                        .put("accessibility", caps?.optBoolean("accessibility") ?: false)
                        .put("notifications", caps?.optBoolean("notifications") ?: false)
                        .put("usb_serial", JSONObject().put("connected", serial.connected).put("device_name", serial.deviceName)
                            .put("driver", serial.driverName).put("baud_rate", serial.baudRate))
                        .toString())
                }
                "device_capabilities_status" -> {
                    val caps = capabilitiesProvider ?: return err(call, "Capabilities are not available yet")
                    ok(call, caps().toString())
                }
                "request_user_action" -> {
                    val target = a.getString("target")
                    ok(call, JSONObject().put("ok", true).put("action_badge", true).put("target", target)
                        .put("reason", a.optString("reason")).toString())
                }
                "slam_reset" -> {
                    slamEngine.reset()
                    cameraController.resetVisualMemory()
                    lastCaptureYawDeg = null
                    ok(call, JSONObject().put("ok", true).put("pose", JSONObject().put("x", 0.0).put("y", 0.0).put("yaw_deg", 0.0)).toString())
                }
                "slam_record_move" -> ok(call, slamEngine.recordMove(
                    distanceM = a.getDouble("distance_m"),
                    motionScore = a.optDoubleOrNull("motion_score"),
                    yawDeltaDeg = a.optDoubleOrNull("yaw_delta_deg"),
                    blocked = if (a.has("blocked")) a.getBoolean("blocked") else null,
                    yawDeg = a.optDoubleOrNull("yaw_deg") ?: lastCaptureYawDeg,
                ).toString())
                "slam_mark_observation" -> ok(call, slamEngine.markObservation(a.getDouble("yaw_deg"), a.getString("kind"), a.optDouble("distance_m", 0.5)).toString())
                "slam_add_landmark" -> ok(call, slamEngine.addLandmark(a.getString("label"), a.optDouble("distance_m", 0.35), a.optDoubleOrNull("yaw_deg")).toString())
                "slam_next_frontier" -> ok(call, slamEngine.nextFrontier(a.optString("mode", "far"), a.optBoolean("force_new", false)).toString())
                "slam_query_photos" -> ok(call, slamEngine.queryPhotos(
                    x = a.optDoubleOrNull("x"), y = a.optDoubleOrNull("y"), radiusM = a.optDoubleOrNull("radius_m"),
                    yawDeg = a.optDoubleOrNull("yaw_deg"), yawToleranceDeg = a.optDouble("yaw_tolerance_deg", 45.0),
                    query = a.optString("query").ifBlank { null }, limit = a.optInt("limit", 12),
                ).toString())
                "slam_tag_photo" -> ok(call, slamEngine.tagPhoto(a.getString("keyframe_id"), a.getString("tag")).toString())
                "slam_navigate_to" -> ok(call, slamEngine.navigateTo(
                    targetX = a.optDoubleOrNull("target_x"), targetY = a.optDoubleOrNull("target_y"),
                    targetYawDeg = a.optDoubleOrNull("target_yaw_deg"), landmarkName = a.optString("landmark_name").ifBlank { null },
                    photoKeyframeId = a.optString("photo_keyframe_id").ifBlank { null }, toleranceM = a.optDouble("tolerance_m", 0.25),
                ).toString())
                "slam_relocalize" -> slamRelocalize(call)
                "slam_start_submap" -> {
                    val lost = arCoreSlam.getCurrentPose()
                    ok(call, slamEngine.startSubmap(a.optDoubleOrNull("hint_x") ?: lost.lostX, a.optDoubleOrNull("hint_y") ?: lost.lostY).toString())
                }
                "slam_merge_submap" -> ok(call, slamEngine.mergeSubmap(
                    searchRadiusM = a.optDouble("search_radius_m", 2.0), global = a.optBoolean("global", false),
                    minScore = a.optDoubleOrNull("min_score"), minMargin = a.optDoubleOrNull("min_margin"),
                    visualVerify = a.optBoolean("visual_verify", true), minVisualScore = a.optDouble("min_visual_score", 0.55),
                    apply = a.optBoolean("apply", true),
                    visualSimilarity = { pathA, pathB ->
                        BitmapFactory.decodeFile(pathA)?.let { computeVisualSimilarity(it, pathB) } ?: -1.0
                    },
                ).toString())
                "slam_discard_submap" -> ok(call, slamEngine.discardSubmap().toString())
                "slam_undo_merge" -> ok(call, slamEngine.undoMerge().toString())
                "slam_map" -> {
                    val jpeg = slamEngine.renderMapJpeg(a.optInt("size_px", 640))
                    val map = slamEngine.liveMap.value
                    ToolResult(call.id, call.name,
                        JSONObject().put("ok", true).put("robot_x", map.robotX).put("robot_y", map.robotY).put("robot_yaw_deg", map.robotYawDeg).toString(),
                        android.util.Base64.encodeToString(jpeg, android.util.Base64.NO_WRAP))
                }
                "ar_slam_start" -> arCoreSlam.start(a.optBoolean("reset_map", true)).fold(
                    onSuccess = { ok(call, arCoreSlam.getCurrentPose().toJson().put("ok", true).put("running", true).toString()) },
                    onFailure = { e -> err(call, e.message ?: "ARCore could not start") },
                )
                "ar_slam_state" -> {
                    val snap = arCoreSlam.getCurrentPose()
                    val moved = lastArStatePose?.let { (x, y) -> hypot(snap.x - x, snap.y - y) }
                    lastArStatePose = snap.x to snap.y
                    ok(call, snap.toJson(moved).toString())
                }
                "ar_slam_stop" -> {
                    arCoreSlam.stop()
                    ok(call, JSONObject().put("ok", true).put("running", false).toString())
                }
                "ar_slam_config" -> ok(call, arCoreSlam.configure(a).toString())
                "adb_status" -> ok(call, localAdbController.getStatusJson().toString())
                "adb_exec" -> {
                    val timeoutSec = a.optLong("timeout_sec", 15L).coerceIn(1L, 120L)
                    val res = localAdbController.execShell(a.getString("command"), timeoutSec * 1000L)
                    val json = JSONObject().put("ok", res.ok).put("rc", res.rc).put("stdout", res.stdout).put("stderr", res.stderr)
                    res.error?.let { json.put("error", it) }
                    ToolResult(call.id, call.name, json.toString(), isError = !res.ok)
                }
                "app_self_update" -> {
                    val check = appUpdater.checkForUpdate(settingsStore.settings.value.updateServerUrl)
                        .getOrElse { return err(call, "Update check failed: ${it.message}") }
                    val json = JSONObject().put("current_version_code", check.currentVersionCode)
                        .put("current_version_name", check.currentVersionName)
                        .put("latest_version_code", check.manifest.versionCode).put("latest_version_name", check.manifest.versionName)
                        .put("has_update", check.hasUpdate).put("notes", check.manifest.notes)
                    if (a.optBoolean("check_only", false) || (!check.hasUpdate && !a.optBoolean("force", false))) {
                        return ok(call, json.put("ok", true).put("installed", false).toString())
                    }
                    val apk = appUpdater.downloadApk(check.manifest) {}.getOrElse { return err(call, "Download failed: ${it.message}") }
                    localAdbController.selfInstallApkAndRelaunch(apk).fold(
                        onSuccess = { ok(call, json.put("ok", true).put("installed", true).put("detail", it).toString()) },
                        onFailure = { e -> err(call, "Self-install failed: ${e.message}") },
                    )
                }
                "aicore_status" -> {
                    val status = aiCoreController.refreshStatus()
                    if (a.optBoolean("download", false) && status.optBoolean("downloadable")) {
                        ok(call, aiCoreController.startDownload().toString())
                    } else {
                        ok(call, status.toString())
                    }
                }
                "aicore_prompt" -> {
                    val res = aiCoreController.generate(
                        a.getString("prompt"),
                        a.optString("image_path").ifBlank { null },
                        a.optDoubleOrNull("temperature")?.toFloat(),
                        if (a.has("max_output_tokens")) a.getInt("max_output_tokens") else null,
                    )
                    ToolResult(call.id, call.name, res.toString(), isError = !res.optBoolean("ok"))
                }
                "screen_tree" -> {
                    val svc = AgentAccessibilityService.instance ?: return err(call, ACCESSIBILITY_OFF)
                    ok(call, svc.snapshot(a.optInt("max_nodes", 120)).toCompactText())
                }
                "screen_capture" -> {
                    val svc = AgentAccessibilityService.instance ?: return err(call, ACCESSIBILITY_OFF)
                    svc.captureScreen(a.optInt("max_edge", 1080)).fold(
                        onSuccess = { ToolResult(call.id, call.name, JSONObject().put("ok", true).toString(), it) },
                        onFailure = { e -> err(call, e.message ?: "screen_capture failed") },
                    )
                }
                "ui_tap" -> {
                    val svc = AgentAccessibilityService.instance ?: return err(call, ACCESSIBILITY_OFF)
                    val longPress = a.optBoolean("long_press", false)
                    val done = when {
                        a.has("index") -> svc.tapElement(a.getInt("index"), longPress)
                        a.has("x") && a.has("y") -> svc.tap(a.getDouble("x").toFloat(), a.getDouble("y").toFloat(), longPress)
                        else -> return err(call, "ui_tap needs index, or x and y")
                    }
                    gestureResult(call, done)
                }
                "ui_swipe" -> {
                    val svc = AgentAccessibilityService.instance ?: return err(call, ACCESSIBILITY_OFF)
                    gestureResult(call, svc.swipe(a.getDouble("x1").toFloat(), a.getDouble("y1").toFloat(),
                        a.getDouble("x2").toFloat(), a.getDouble("y2").toFloat(), a.optLong("duration_ms", 300L)))
                }
                "ui_scroll" -> {
                    val svc = AgentAccessibilityService.instance ?: return err(call, ACCESSIBILITY_OFF)
                    gestureResult(call, svc.scroll(a.optString("direction", "down").ifBlank { "down" }))
                }
                "ui_type" -> {
                    val svc = AgentAccessibilityService.instance ?: return err(call, ACCESSIBILITY_OFF)
                    gestureResult(call, svc.typeText(a.getString("text")))
                }
                "ui_global_action" -> {
                    val svc = AgentAccessibilityService.instance ?: return err(call, ACCESSIBILITY_OFF)
                    gestureResult(call, svc.globalAction(a.getString("action")))
                }
                "notifications_list" -> {
                    val listener = AgentNotificationListener.instance
                        ?: return err(call, "Notification access is not enabled for me.things (enable it in Settings)")
                    ok(call, JSONObject().put("notifications", listener.listNotifications()).toString())
                }
                else -> err(call, "Unknown tool: ${call.name}")
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            err(call, e.message ?: e.javaClass.simpleName)
        }
    }

    private fun libFile(name: String): File {
        require(name.matches(Regex("^[A-Za-z0-9_.-]{1,48}$")) && !name.contains("..")) { "Invalid module name: $name" }
        return File(jsLibDir, "$name.js")
    }

    private fun mpyResult(call: ToolCall, res: MicroPythonResult): ToolResult {
        val json = JSONObject().put("ok", res.ok).put("stdout", res.stdout).put("stderr", res.stderr)
        res.error?.let { json.put("error", it) }
        return ToolResult(call.id, call.name, json.toString(), isError = !res.ok)
    }

    private fun photoResult(call: ToolCall, result: Result<CapturedPhoto>): ToolResult = result.fold(
        onSuccess = { photo -> ToolResult(call.id, call.name, formatPhotoResultJson(photo).toString(), photo.jpegBase64) },
        onFailure = { e -> err(call, e.message ?: "${call.name} failed") },
    )

    /**
     * Takes the photo from ARCore's live frame while it runs on the back camera, else from the
     * camera. The heading comes from the tracked pose or the IMU; the photo becomes a SLAM keyframe
     * at the pose it was taken from, and a live frame may close a loop against older keyframes.
     */
    private suspend fun cameraCapture(call: ToolCall): ToolResult {
        val a = call.arguments
        val lens = a.optString("lens", "back").ifBlank { "back" }
        val maxEdge = a.optInt("max_edge", 1024)
        val annotate = a.optBoolean("annotate_ocr", false)
        val live = if (lens == "back" && arCoreSlam.isRunning()) arCoreSlam.captureLiveBitmap().getOrNull() else null
        val photo = (if (live != null) {
            // A copy, since processExternalBitmap recycles its input and the loop closure below reads live.
            cameraController.processExternalBitmap(live.copy(Bitmap.Config.ARGB_8888, false), lens = lens, maxEdge = maxEdge, annotateOcr = annotate)
        } else {
            cameraController.capturePhoto(lens = lens, maxEdge = maxEdge, flash = a.optBoolean("flash", false), annotateOcr = annotate)
        }).getOrElse { return err(call, it.message ?: "camera_capture failed") }
        val json = formatPhotoResultJson(photo)
        val ar = if (live != null) arCoreSlam.getCurrentPose().takeIf { it.trackingState == "TRACKING" } else null
        val yaw = ar?.yawDeg ?: sensorController.readHeadingYawDeg()
        if (yaw != null) {
            json.put("yaw_deg", round(yaw * 10.0) / 10.0)
            lastCaptureYawDeg?.let { json.put("yaw_delta_deg", round(angDelta(it, yaw) * 10.0) / 10.0) }
            lastCaptureYawDeg = yaw
        }
        val keyframeId = if (ar != null) {
            json.put("ar_pose", JSONObject().put("x", round(ar.x * 100.0) / 100.0).put("y", round(ar.y * 100.0) / 100.0)
                .put("yaw_deg", round(ar.yawDeg * 10.0) / 10.0).put("pitch_deg", round(ar.pitchDeg * 10.0) / 10.0))
            slamEngine.recordPhotoKeyframe(photo.savedPath, ar.x, ar.y, ar.z, ar.yawDeg, ar.pitchDeg, ar.centerMinM,
                ocrText = photo.ocrTexts.joinToString(" ") { it.text }.ifBlank { null })
        } else {
            slamEngine.recordPhotoKeyframe(photo.savedPath, yawDeg = yaw ?: 0.0,
                ocrText = photo.ocrTexts.joinToString(" ") { it.text }.ifBlank { null })
        }
        json.put("photo_keyframe_id", keyframeId)
        if (live != null && ar != null) tryAutoLoopClosure(live, ar)?.let { json.put("loop_closure", it) }
        return ToolResult(call.id, call.name, json.toString(), photo.jpegBase64)
    }

    /**
     * Defines stop() and drv(l, r, wd_ms) on the board: two H-bridge sides of a forward and a
     * reverse PWM pin each, duty -1.0..1.0, and a one-shot hardware timer that stops both sides
     * when no new drv() arrives within the watchdog time.
     */
    private suspend fun motorPwmInit(call: ToolCall): ToolResult {
        val a = call.arguments
        val pins = listOf("left_fwd", "left_rev", "right_fwd", "right_rev").map { a.getInt(it) }
        val code = """
            from machine import Pin, PWM, Timer
            _M = [PWM(Pin(p), freq=${a.optInt("freq_hz", 500)}, duty_u16=0) for p in (${pins.joinToString(",")})]
            _WD = ${a.optInt("watchdog_ms", 950)}
            _T = Timer(0)
            def stop():
                for m in _M: m.duty_u16(0)
            def _side(f, r, v):
                v = max(-1.0, min(1.0, v))
                f.duty_u16(int(65535 * v) if v > 0 else 0)
                r.duty_u16(int(-65535 * v) if v < 0 else 0)
            def drv(l, r, wd_ms=None):
                _side(_M[0], _M[1], l)
                _side(_M[2], _M[3], r)
                _T.init(mode=Timer.ONE_SHOT, period=wd_ms or _WD, callback=lambda t: stop())
            stop()
            print('motors ready')
        """.trimIndent()
        val res = microPython.exec(code, 5_000L)
        val json = JSONObject().put("ok", res.ok).put("stdout", res.stdout).put("stderr", res.stderr)
            .put("pins", JSONObject().put("left_fwd", pins[0]).put("left_rev", pins[1]).put("right_fwd", pins[2]).put("right_rev", pins[3]))
        res.error?.let { json.put("error", it) }
        return ToolResult(call.id, call.name, json.toString(), isError = !res.ok)
    }

    /**
     * Drives toward target_yaw_deg at 20 Hz: a PID on the heading error steers drv(l, r) on the
     * board around the base duty, and the integral term carries over as trim. ARCore's live state
     * gives the pose, clearance, bump and tip-over for the safety stops; without it the IMU heading
     * steers and only time ends the drive. The board is always told stop() at the end.
     */
    private suspend fun motorPidDrive(call: ToolCall): ToolResult {
        val a = call.arguments
        val targetYaw = a.getDouble("target_yaw_deg")
        val durationMs = a.optLong("duration_ms", 3000L).coerceIn(50L, 15_000L)
        val distanceM = a.optDouble("distance_m", 3.0)
        val basePwm = a.optDouble("base_pwm", 0.70).coerceIn(0.4, 0.9)
        val kp = a.optDouble("kp", 0.028)
        val ki = a.optDouble("ki", 0.0055)
        val kd = a.optDouble("kd", 0.008)
        var trim = a.optDouble("initial_trim", 0.0)
        val stopCenterM = a.optDouble("stop_on_obstacle_m", 0.48)
        val stopSideM = a.optDouble("stop_on_side_m", 0.34)
        val stopOnBump = a.optBoolean("stop_on_bump", true)
        val stopOnTip = a.optBoolean("stop_on_tip", true)
        val direction = if (a.optBoolean("reverse", false)) -1.0 else 1.0
        val start = if (arCoreSlam.isRunning()) arCoreSlam.getCurrentPose() else null
        val t0 = System.currentTimeMillis()
        var lastError: Double? = null
        var travelled = 0.0
        var yaw: Double? = null
        var state: ArSlamSnapshot? = null
        var turnCheckAt = t0
        var turnCheckYaw: Double? = null
        var stopReason: String
        while (true) {
            val now = System.currentTimeMillis()
            state = if (start != null) arCoreSlam.getCurrentPose() else null
            yaw = state?.yawDeg ?: sensorController.readHeadingYawDeg(100L)
                ?: run { mpy("stop()"); return err(call, "No heading: start ar_slam_start or check the rotation sensor") }
            if (state != null && start != null) travelled = hypot(state.x - start.x, state.y - start.y)
            val error = angDelta(yaw, targetYaw)
            stopReason = when {
                stopOnTip && state?.tippedOver == true -> "tipped_over"
                stopOnTip && state != null && abs(state.pitchDeg) > 22.0 -> "pitch_warning"
                stopOnBump && state?.bumpDetected == true -> "bump"
                direction > 0 && stopCenterM > 0 && (state?.centerMinM ?: Double.MAX_VALUE) < stopCenterM -> "obstacle"
                direction > 0 && stopSideM > 0 && minOf(state?.leftMinM ?: Double.MAX_VALUE, state?.rightMinM ?: Double.MAX_VALUE) < stopSideM -> "side_obstacle"
                travelled >= distanceM -> "distance_reached"
                now - t0 >= durationMs -> "duration_elapsed"
                state != null && now - t0 > 1200 && travelled < 0.03 && abs(error) < 30.0 -> "silent_stall"
                else -> ""
            }
            if (now - turnCheckAt >= 1500) {
                if (abs(error) > 45.0 && turnCheckYaw != null && abs(angDelta(turnCheckYaw, yaw)) < 3.0) stopReason = "turn_stall"
                turnCheckAt = now
                turnCheckYaw = yaw
            } else if (turnCheckYaw == null) {
                turnCheckYaw = yaw
            }
            if (stopReason.isNotEmpty()) break
            trim = (trim + ki * error).coerceIn(-0.25, 0.25)
            val derivative = lastError?.let { error - it } ?: 0.0
            val steer = (kp * error + trim + kd * derivative).coerceIn(-0.6, 0.6)
            mpy(String.format(Locale.US, "drv(%.3f,%.3f,300)", direction * basePwm + steer, direction * basePwm - steer))
            lastError = error
            delay(50L)
        }
        mpy("stop()")
        val json = JSONObject().put("ok", true).put("stop_reason", stopReason)
            .put("distance_m", round(travelled * 100.0) / 100.0).put("trim", round(trim * 10_000.0) / 10_000.0)
            .put("yaw_deg", round(yaw * 10.0) / 10.0).put("heading_error_deg", round(angDelta(yaw, targetYaw) * 10.0) / 10.0)
            .put("duration_ms", System.currentTimeMillis() - t0)
        state?.toJson()?.let { json.put("pose", it.getJSONObject("pose")).put("clearance", it.getJSONObject("clearance")) }
        return ok(call, json.toString())
    }

    private fun JSONObject.optDoubleOrNull(key: String): Double? =
        if (has(key) && !isNull(key)) optDouble(key).takeIf { !it.isNaN() } else null

    /**
     * scan_match (default) matches the live scan against the map around the lost pose; an explicit
     * pose or a keyframe's pose is applied as given; visual picks the keyframe whose photo looks
     * most like ARCore's live frame.
     */
    private suspend fun slamRelocalize(call: ToolCall): ToolResult {
        val a = call.arguments
        val lost = arCoreSlam.getCurrentPose()
        val x = a.optDoubleOrNull("x")
        val y = a.optDoubleOrNull("y")
        val yaw = a.optDoubleOrNull("yaw_deg")
        val keyframeId = a.optString("keyframe_id").ifBlank { null }
        val apply = a.optBoolean("apply", true)
        if (x != null && y != null && yaw != null) {
            if (apply) arCoreSlam.reanchorMapPose(x, y, yaw)
            return ok(call, JSONObject().put("ok", true).put("mode", "explicit").put("applied", apply)
                .put("pose", JSONObject().put("x", x).put("y", y).put("yaw_deg", yaw)).toString())
        }
        if (keyframeId != null) {
            val kf = slamEngine.photoKeyframes.firstOrNull { it.id == keyframeId } ?: return err(call, "unknown keyframe_id: $keyframeId")
            if (apply) arCoreSlam.reanchorMapPose(kf.x, kf.y, kf.yawDeg)
            return ok(call, JSONObject().put("ok", true).put("mode", "keyframe").put("keyframe_id", kf.id).put("applied", apply)
                .put("pose", JSONObject().put("x", kf.x).put("y", kf.y).put("yaw_deg", kf.yawDeg)).toString())
        }
        if (a.optString("mode", "scan_match") == "visual") {
            val live = arCoreSlam.captureLiveBitmap().getOrElse { return err(call, it.message ?: "no live frame") }
            val kfs = slamEngine.photoKeyframes
            val minScore = a.optDoubleOrNull("min_score") ?: if (kfs.size < 4) arCoreSlam.relocalizeLowKfMinScore else 0.74
            val best = kfs.map { it to computeVisualSimilarity(live, it.path) }
                .sortedWith(PairSecondDescendingComparator()).firstOrNull()
                ?: return err(call, "no photo keyframes to match")
            val (kf, score) = best
            val applied = apply && score >= minScore
            if (applied) arCoreSlam.reanchorMapPose(kf.x, kf.y, kf.yawDeg)
            return ok(call, JSONObject().put("ok", score >= minScore).put("mode", "visual").put("keyframe_id", kf.id)
                .put("score", round(score * 1000.0) / 1000.0).put("min_score", minScore).put("applied", applied)
                .put("pose", JSONObject().put("x", kf.x).put("y", kf.y).put("yaw_deg", kf.yawDeg)).toString())
        }
        return ok(call, slamEngine.relocalize(
            hintX = a.optDoubleOrNull("hint_x") ?: lost.lostX,
            hintY = a.optDoubleOrNull("hint_y") ?: lost.lostY,
            searchRadiusM = a.optDouble("search_radius_m", 0.65).coerceAtMost(2.5),
            minScore = a.optDouble("min_score", 0.60),
            minMargin = a.optDouble("min_margin", 0.03),
            apply = apply,
        ).toString())
    }

    private fun gestureResult(call: ToolCall, done: Boolean): ToolResult =
        if (done) ok(call, JSONObject().put("ok", true).toString()) else err(call, "${call.name} could not be performed on this screen")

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
                    cameraId = "arcore",
                    maxEdge = 1024,
                )
            } ?: cameraController.capturePhoto(lens = "back", maxEdge = 1024, flash = false)
        } else {
            cameraController.capturePhoto(lens = "back", maxEdge = 1024, flash = false)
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
            base64Jpeg = photo.jpegBase64,
            savedPath = photo.savedPath,
            keyframeId = keyframeId,
            x = xRounded,
            y = yRounded,
            yawDeg = yawDeg,
            pitchDeg = pitchRounded,
            poseSummary = summary,
        )
    }

    private fun isJsFile(f: File): Boolean = f.isFile && f.name.endsWith(".js")

    private fun speakText(text: String) {
            // Reads the field once, so the null check and the speak call act on the same instance.
            val engine = tts
            if (engine != null) {
                engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, "methings_tts")
            } else {
                // The engine can't speak until its init callback runs, so the first text is spoken
                // from that callback, and only on SUCCESS; otherwise that text is dropped.
                // QUEUE_FLUSH discards anything still queued.
                tts = TextToSpeech(context) { status ->
                    if (status == TextToSpeech.SUCCESS) {
                        tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "methings_tts")
                    }
                }
            }
    }

    private fun formatPhotoResultJson(photo: CapturedPhoto): JSONObject {
        val ocrArr = JSONArray()
        for (item in photo.ocrTexts) {
            ocrArr.put(JSONObject()
                .put("text", item.text)
                .put("cx", item.cx)
                .put("cy", item.cy)
                .put("w", item.w)
                .put("h", item.h)
                .put("zone", item.zone))
        }
        // width and height describe the returned image, while full_resolution is a "WxH" string of
        // the sensor frame, such as "4000x3000".
        val pj = JSONObject()
            .put("lens", photo.lens)
            .put("camera_id", photo.cameraId)
            .put("width", photo.width)
            .put("height", photo.height)
            .put("full_resolution", "${photo.fullWidth}x${photo.fullHeight}")
            .put("ocr_count", photo.ocrTexts.size)
            .put("ocr_texts", ocrArr)
            .put("saved_path", photo.savedPath)
        // These optional keys are only added when non-null, so consumers must treat a missing key
        // as absent.
        photo.motionScore?.let { pj.put("motion_score", it) }
        photo.keyframeId?.let { pj.put("keyframe_id", it) }
        photo.revisitSimilarity?.let { pj.put("revisit_similarity", it) }
        photo.matchedKeyframeId?.let { pj.put("matched_keyframe_id", it) }
        return pj
    }

    /**
     * Fast vision: answer a prompt with optional image, using the fast model,
     * or the fast vision fallback when no API key is set.
     * Returns the answer text, or an empty string when neither is available.
     */
    private suspend fun askFastVision(prompt: String, imgBase64: String?, includeRef: Boolean = false): String {
        val base = settingsStore.settings.value
        val refB64 = if (includeRef) referenceImageBase64 else null
        // With both images, the composite is used, falling back to the live image if composition
        // returns null. With only the reference, it is sent alone. Otherwise the live image is
        // sent, which may be null and gives a text-only prompt.
        val finalImageBase64 = if (refB64 != null && imgBase64 != null) {
            cameraController.composeSideBySideComparison(refB64, imgBase64) ?: imgBase64
        } else if (refB64 != null) {
            refB64
        } else {
            imgBase64
        }
        if (base.apiKey.isNotBlank()) {
            // copy keeps every other setting but swaps in the fast model and a terse system
            // prompt. The empty tool list on the complete call keeps the model from calling tools.
            val callbackSettings = base.copy(
                model = base.resolvedFastModel(),
                systemPrompt = "You are a fast, concise vision/decision helper called from inside an autonomous robot/device script. " +
                    "Answer directly and concisely (follow JSON format if requested). " +
                    "If the image shows [TARGET REFERENCE] on the left and [LIVE CAMERA] on the right, compare them carefully. " +
                    "Do not call tools.",
            )
            val messages = listOf(ConversationMessage.User(prompt, finalImageBase64))
            val resp = llmClient.complete(callbackSettings, messages, emptyList())
            return resp.text
        }
        // No LLM API key: use the fast vision fallback, if one is set
        val fallback = fastVisionFallback
        if (fallback != null) {
            return fallback(prompt, finalImageBase64)
        }
        // An empty string is returned both here and for an empty model reply, so callers can't
        // tell the two apart.
        return ""
    }

    // Sends a MicroPython command; failures and timeouts are ignored.
    private suspend fun mpy(cmd: String) {
        // Any exception from exec is caught and discarded, so a dropped connection or a bad command
        // never reaches the caller.
        runCatching {
            // The outer 900 ms limit sits just above the 800 passed to exec. A timeout yields null,
            // which is thrown away like any other result.
            withTimeoutOrNull(900L) { microPython.exec(cmd, 800L) }
        }
    }

    // Signed shortest angle from `from` to `to`, in degrees.
    private fun angDelta(from: Double, to: Double): Double = (to - from + 540.0) % 360.0 - 180.0

    /**
     * Writes a default robot.js into jsLibDir only when that file is missing, and reports neither
     * success nor failure. The script expects its host to supply tool(name, args), sleep(ms) and
     * ask_ai(...). It exports its helpers through module.exports so that run_script code can require
     * them.
     */
    private fun seedDefaultJsLibs() {
        // The file name fixes the module name: the header line in the content expects require("robot")
        // to resolve to this file.
        val robotJs = File(jsLibDir, "robot.js")
        // Returning when the file exists keeps user edits. Once robot.js exists, even if it is empty
        // or altered, it is never rewritten, so changes to the default text below reach only
        // directories that lack the file.
        if (robotJs.exists()) return
        // Write errors are swallowed and leave no file, so a later call tries again. One such error is
        // jsLibDir not existing, because writeText does not create parent folders.
        runCatching {
            // Each ${'$'} evaluates to a literal $, so the JS template literals keep their ${...}
            // placeholders. autoCalibrate pulses each candidate pin and sorts it by the sign of the yaw
            // change, then by forward motion. Positive-yaw pins become left_fwd then right_rev, the rest
            // become right_fwd then left_rev, and the result is applied only on an exact 2/2 split.
            // waitUpright needs three upright polls in a row, at least 1.2 s at 400 ms each. dodge backs
            // off and turns toward the wider side: at yaw 350, with more room on the right and no goal,
            // it returns (350+75)%360 = 65. driveLeg repeats 2.5 s segments until the distance, time or
            // dodge limit ends it.
            robotJs.writeText(
                "// Editable robot control library (load via `const robot = require(\"robot\");` inside run_script)\n" +
                    "const DEFAULT_PINS = { left_fwd: 22, left_rev: 19, right_fwd: 33, right_rev: 23 };\n" +
                    "function angDelta(a, b) { return ((b - a + 540) % 360) - 180; }\n" +
                    "function normYaw(y) { return ((y % 360) + 360) % 360; }\n\n" +
                    "async function init(opts = {}) {\n" +
                    "  const pins = Object.assign({}, DEFAULT_PINS, opts.pins || {});\n" +
                    "  tool(\"serial_open\", { baud_rate: opts.baud_rate || 115200 });\n" +
                    "  const pwm = tool(\"motor_pwm_init\", pins);\n" +
                    "  const slam = tool(\"ar_slam_start\", { reset_map: Boolean(opts.reset_map) });\n" +
                    "  return { ok: Boolean(pwm.ok && slam.running), pins, slam };\n" +
                    "}\n\n" +
                    "async function autoCalibrate(candPins = [33, 23, 19, 22]) {\n" +
                    "  tool(\"serial_open\", { baud_rate: 115200 });\n" +
                    "  tool(\"ar_slam_start\", { reset_map: false });\n" +
                    "  const tup = candPins.join(\",\");\n" +
                    "  tool(\"mpy_exec\", {\n" +
                    "    code: `from machine import Pin, PWM\\nimport time\\n_CP={p:PWM(Pin(p),freq=500,duty_u16=0) for p in (${'$'}{tup})}\\ndef _cs():\\n for x in _CP.values(): x.duty_u16(0)\\ndef _cp(p):\\n _cs(); _CP[p].duty_u16(55000); time.sleep_ms(300); _cs()\\n_cs()`\n" +
                    "  });\n" +
                    "  const probes = [];\n" +
                    "  for (const p of candPins) {\n" +
                    "    const s0 = tool(\"ar_slam_state\");\n" +
                    "    tool(\"mpy_exec\", { code: `_cp(${'$'}{p})` });\n" +
                    "    await sleep(240);\n" +
                    "    const s1 = tool(\"ar_slam_state\");\n" +
                    "    const dyaw = angDelta(s0.pose.yaw_deg, s1.pose.yaw_deg);\n" +
                    "    const rad = s0.pose.yaw_deg * Math.PI / 180;\n" +
                    "    const fwd = (s1.pose.x - s0.pose.x) * Math.sin(rad) + (s1.pose.y - s0.pose.y) * Math.cos(rad);\n" +
                    "    probes.push({ pin: p, dyaw, fwd });\n" +
                    "  }\n" +
                    "  const pos = probes.filter(x => x.dyaw > 0).sort((a, b) => b.fwd - a.fwd);\n" +
                    "  const neg = probes.filter(x => x.dyaw <= 0).sort((a, b) => b.fwd - a.fwd);\n" +
                    "  if (pos.length === 2 && neg.length === 2) {\n" +
                    "    const pins = { left_fwd: pos[0].pin, right_rev: pos[1].pin, right_fwd: neg[0].pin, left_rev: neg[1].pin };\n" +
                    "    tool(\"motor_pwm_init\", pins);\n" +
                    "    return { ok: true, pins, probes };\n" +
                    "  }\n" +
                    "  return { ok: false, probes };\n" +
                    "}\n\n" +
                    "async function waitUpright(maxSec = 90) {\n" +
                    "  tool(\"mpy_exec\", { code: \"stop()\" });\n" +
                    "  tool(\"alert_sound\", { kind: \"tip_over\", repeat: 3, volume: 95 });\n" +
                    "  tool(\"tts_speak\", { text: \"倒れました。起こしてください。\" });\n" +
                    "  let streak = 0;\n" +
                    "  const end = Date.now() + maxSec * 1000;\n" +
                    "  while (Date.now() < end) {\n" +
                    "    await sleep(400);\n" +
                    "    const st = tool(\"ar_slam_state\");\n" +
                    "    if (!st.tipped_over) {\n" +
                    "      if (++streak >= 3) {\n" +
                    "        tool(\"alert_sound\", { kind: \"found\", repeat: 1, volume: 85 });\n" +
                    "        tool(\"tts_speak\", { text: \"ありがとうございます。再開します。\" });\n" +
                    "        await sleep(300);\n" +
                    "        return true;\n" +
                    "      }\n" +
                    "    } else streak = 0;\n" +
                    "  }\n" +
                    "  return false;\n" +
                    "}\n\n" +
                    "async function dodge(st, hasGoal) {\n" +
                    "  tool(\"mpy_exec\", { code: \"stop()\" }); await sleep(160);\n" +
                    "  tool(\"mpy_exec\", { code: \"drv(-0.55,-0.55)\" }); await sleep(180);\n" +
                    "  tool(\"mpy_exec\", { code: \"drv(-0.66,-0.66)\" }); await sleep(240);\n" +
                    "  tool(\"mpy_exec\", { code: \"stop()\" }); await sleep(140);\n" +
                    "  const l = (st.clearance && st.clearance.left_m) || 1.0;\n" +
                    "  const r = (st.clearance && st.clearance.right_m) || 1.0;\n" +
                    "  const openSign = r >= l ? 1 : -1;\n" +
                    "  return normYaw((st.pose ? st.pose.yaw_deg : 0) + openSign * (hasGoal ? 65 : 75));\n" +
                    "}\n\n" +
                    "async function driveLeg(opts = {}) {\n" +
                    "  const maxMs = (opts.max_duration_s || 25) * 1000;\n" +
                    "  const targetDist = opts.distance_m || 4.0;\n" +
                    "  const hasGoal = Boolean(opts.photo_keyframe_id || opts.landmark_name || (opts.target_x !== undefined && opts.target_y !== undefined));\n" +
                    "  let trim = 0.0, dist = 0.0, dodges = 0;\n" +
                    "  const t0 = Date.now();\n" +
                    "  let desiredYaw = opts.target_yaw_deg;\n" +
                    "  let detourUntil = 0;\n" +
                    "  while (Date.now() - t0 < maxMs && dist < targetDist) {\n" +
                    "    if (hasGoal && Date.now() >= detourUntil) {\n" +
                    "      const nav = tool(\"slam_navigate_to\", {\n" +
                    "        target_x: opts.target_x, target_y: opts.target_y,\n" +
                    "        landmark_name: opts.landmark_name, photo_keyframe_id: opts.photo_keyframe_id\n" +
                    "      });\n" +
                    "      if (nav.goal_reached) return { ok: true, goal_reached: true, dist, dodges, pose: nav.pose };\n" +
                    "      desiredYaw = nav.target_heading_deg;\n" +
                    "    } else if (desiredYaw === undefined) {\n" +
                    "      const fr = tool(\"slam_next_frontier\", { mode: \"far\", force_new: false });\n" +
                    "      desiredYaw = fr.target_yaw_deg;\n" +
                    "    }\n" +
                    "    const seg = tool(\"motor_pid_drive\", {\n" +
                    "      target_yaw_deg: desiredYaw, duration_ms: 2500, distance_m: Math.max(0.3, targetDist - dist),\n" +
                    "      initial_trim: trim, reverse: Boolean(opts.reverse_cruise)\n" +
                    "    });\n" +
                    "    dist += seg.distance_m || 0;\n" +
                    "    trim = seg.trim || trim;\n" +
                    "    tool(\"camera_capture\", { max_edge: 640 });\n" +
                    "    if (seg.stop_reason === \"tipped_over\") {\n" +
                    "      if (!(await waitUpright(90))) return { ok: false, stop_reason: \"tipped_over\", dist, dodges };\n" +
                    "      continue;\n" +
                    "    }\n" +
                    "    if ([\"obstacle\", \"side_obstacle\", \"bump\", \"pitch_warning\", \"silent_stall\", \"turn_stall\"].includes(seg.stop_reason)) {\n" +
                    "      dodges++;\n" +
                    "      desiredYaw = await dodge(seg, hasGoal);\n" +
                    "      if (hasGoal) detourUntil = Date.now() + 1600;\n" +
                    "      if (dodges >= (opts.max_dodges || 10)) return { ok: true, stop_reason: \"obstacles\", dist, dodges, pose: seg.pose };\n" +
                    "    }\n" +
                    "  }\n" +
                    "  return { ok: true, stop_reason: \"done\", dist: Math.round(dist * 100) / 100, dodges, pose: tool(\"ar_slam_state\").pose };\n" +
                    "}\n\n" +
                    "async function autoLabelPhotos(maxPhotos = 6) {\n" +
                    "  const q = tool(\"slam_query_photos\", { limit: 30 });\n" +
                    "  const untagged = (q.photos || []).filter(p => !p.tag).slice(-maxPhotos);\n" +
                    "  if (!untagged.length) return { ok: true, labeled: 0 };\n" +
                    "  tool(\"camera_stitch\", {\n" +
                    "    paths: untagged.map(p => p.path),\n" +
                    "    labels: untagged.map((p, i) => `#${'$'}{i + 1} ${'$'}{p.id}`),\n" +
                    "    columns: untagged.length <= 4 ? 2 : 3, max_edge: 1280\n" +
                    "  });\n" +
                    "  const ans = await ask_ai(`Contact sheet of #1..#${'$'}{untagged.length}. Reply ONLY JSON mapping \"#N\" to short Japanese furniture/place label (2-6 chars, e.g. ソファ, 棚, イス).`, true, false);\n" +
                    "  const m = ans.match(/\\{[\\s\\S]*\\}/);\n" +
                    "  const out = [];\n" +
                    "  if (m) {\n" +
                    "    const obj = JSON.parse(m[0]);\n" +
                    "    untagged.forEach((p, i) => {\n" +
                    "      const lbl = (obj[`#${'$'}{i + 1}`] || obj[`${'$'}{i + 1}`] || \"\").trim().slice(0, 16);\n" +
                    "      if (lbl) { tool(\"slam_tag_photo\", { keyframe_id: p.id, tag: lbl }); out.push({ id: p.id, tag: lbl }); }\n" +
                    "    });\n" +
                    "  }\n" +
                    "  return { ok: out.length > 0, labeled: out };\n" +
                    "}\n\n" +
                    "module.exports = { DEFAULT_PINS, init, autoCalibrate, waitUpright, dodge, driveLeg, autoLabelPhotos };",
                Charsets.UTF_8,
            )
        }
    }

    // Plays a repeated alert tone pattern on the alarm stream; failures are swallowed.
    private suspend fun playAlertTone(
        kind: String = "emergency",
        repeat: Int = 2,
        volume: Int = 90,
    ) {
        runCatching {
            // The volume is clamped to 10..100, so a request of 150 plays at 100 and one of 0
            // plays at 10.
            val generator = ToneGenerator(AudioManager.STREAM_ALARM, volume.coerceIn(10, 100))
            try {
                // Any unrecognised kind uses the else pattern, the same one as the default
                // "emergency". In each branch the delay is longer than the tone, so every tone
                // ends before the next one starts.
                when (kind) {
                    "tip_over" -> kotlin.repeat(repeat.coerceIn(1, 6)) {
                        generator.startTone(93, 220)
                        delay(300L)
                    }
                    "beep" -> kotlin.repeat(repeat.coerceIn(1, 6)) {
                        generator.startTone(24, 120)
                        delay(200L)
                    }
                    "found" -> kotlin.repeat(repeat.coerceIn(1, 4)) {
                        generator.startTone(25, 140)
                        delay(220L)
                    }
                    else -> kotlin.repeat(repeat.coerceIn(1, 6)) {
                        generator.startTone(92, 350)
                        delay(420L)
                    }
                }
            } finally {
                // Releasing in finally frees the generator even when a tone call throws partway
                // through the loop.
                generator.release()
            }
        }
    }

    private fun tryAutoLoopClosure(
        liveBmp: Bitmap,
        snap: ArSlamSnapshot,
        minScore: Double = 0.85,
    ): JSONObject? {
        val now = System.currentTimeMillis()
        // Exclude the 3 most recently added keyframes, and keyframes younger than 15 s or without a file.
        val kfs = slamEngine.photoKeyframes
            .dropLast(3)
            .filter { now - it.timestampMs >= 15_000L && File(it.path).exists() }
        // Returns null when there are three or fewer keyframes, or when all of them are filtered
        // out.
        if (kfs.isEmpty()) return null

        var bestKf: MiniSlamEngine.SpatialPhotoKeyframe? = null
        var bestScore = -1.0
        for (kf in kfs) {
            // Skip keyframes whose heading differs by more than 65 degrees.
            if (abs((kf.yawDeg - snap.yawDeg + 540.0) % 360.0 - 180.0) > 65.0) continue
            // Every surviving candidate is decoded from disk, so the cost grows with the number of
            // keyframes.
            val sc = computeVisualSimilarity(liveBmp, kf.path)
            // A strict comparison keeps the earlier keyframe on ties. An undecodable keyframe
            // scores -1 and can never replace the initial -1.0.
            if (sc > bestScore) { bestScore = sc; bestKf = kf }
        }

        val matched = bestKf ?: return null
        if (bestScore < minScore) return null

        // Drift is the planar distance between the matched keyframe's stored position and the
        // current estimate.
        val driftM = hypot(matched.x - snap.x, matched.y - snap.y)
        // With a reliable pose, drift under 0.35 is left alone. An unreliable pose is re-anchored
        // at any drift up to 1.5.
        if (!snap.poseUnreliable && driftM < 0.35) return null
        if (driftM > 1.5) return null

        arCoreSlam.reanchorMapPose(matched.x, matched.y, matched.yawDeg)

        // The score is rounded to 3 decimals and the drift to 2, so 0.87654 becomes 0.877.
        return JSONObject()
            .put("loop_closed", true)
            .put("matched_keyframe_id", matched.id)
            .put("score", round(bestScore * 1000.0) / 1000.0)
            .put("drift_corrected_m", round(driftM * 100.0) / 100.0)
            .put("x", matched.x)
            .put("y", matched.y)
            .put("yaw_deg", matched.yawDeg)
    }

    /**
     * Combined similarity of color-histogram similarity and luminance NCC.
     * Score is in [0, 1], or -1 if the keyframe image can't be decoded;
     * tryAutoLoopClosure takes the candidate with the highest score.
     */
    private fun computeVisualSimilarity(liveBmp: Bitmap, kfPath: String): Double {
        val kfBmp = runCatching { BitmapFactory.decodeFile(kfPath) }.getOrNull() ?: return -1.0
        // Both images are reduced to the same 32x24 grid (768 pixels), so pixel i in one lines up
        // with pixel i in the other.
        val w = 32; val h = 24
        val liveScaled = Bitmap.createScaledBitmap(liveBmp, w, h, true)
        val kfScaled = Bitmap.createScaledBitmap(kfBmp, w, h, true)
        try {
            val n = w * h
            val pxA = IntArray(n); val pxB = IntArray(n)
            liveScaled.getPixels(pxA, 0, w, 0, 0, w, h)
            kfScaled.getPixels(pxB, 0, w, 0, 0, w, h)

            // RGB 4-bit-bin histograms (16 bins x 3 channels = 48 bins).
            val histA = DoubleArray(48); val histB = DoubleArray(48)
            // Luminance for NCC.
            val lumA = DoubleArray(n); val lumB = DoubleArray(n)
            var meanA = 0.0; var meanB = 0.0

            for (i in 0 until n) {
                val ca = pxA[i]; val ra = Color.red(ca); val ga = Color.green(ca); val ba = Color.blue(ca)
                // Shifting right by 4 maps 0..255 to 0..15. Red 200 falls in bin 12, and green and
                // blue use offsets 16 and 32.
                histA[ra ushr 4] += 1; histA[16 + (ga ushr 4)] += 1; histA[32 + (ba ushr 4)] += 1
                val la = 0.299 * ra + 0.587 * ga + 0.114 * ba; lumA[i] = la; meanA += la

                val cb = pxB[i]; val rb = Color.red(cb); val gb = Color.green(cb); val bb = Color.blue(cb)
                histB[rb ushr 4] += 1; histB[16 + (gb ushr 4)] += 1; histB[32 + (bb ushr 4)] += 1
                val lb = 0.299 * rb + 0.587 * gb + 0.114 * bb; lumB[i] = lb; meanB += lb
            }
            meanA /= n; meanB /= n

            // Cosine similarity for histograms.
            var dotH = 0.0; var normHA = 0.0; var normHB = 0.0
            for (i in 0 until 48) { dotH += histA[i] * histB[i]; normHA += histA[i] * histA[i]; normHB += histB[i] * histB[i] }
            val histSim = if (normHA > 1e-6 && normHB > 1e-6) dotH / (sqrt(normHA) * sqrt(normHB)) else 0.0

            // Normalized cross-correlation of luminance.
            var cov = 0.0; var varA = 0.0; var varB = 0.0
            for (i in 0 until n) { val da = lumA[i]-meanA; val db = lumB[i]-meanB; cov += da*db; varA += da*da; varB += db*db }
            // An image with no luminance variance gets ncc 0, which becomes a neutral 0.5 after
            // rescaling.
            val ncc = if (varA > 1e-6 && varB > 1e-6) cov / (sqrt(varA) * sqrt(varB)) else 0.0
            // This maps -1..1 onto 0..1, so an ncc of 0.6 becomes 0.8.
            val ncc01 = ((ncc + 1.0) * 0.5).coerceIn(0.0, 1.0)

            // Final score: weighted combination of histogram similarity and NCC.
            return (0.5 * histSim + 0.5 * ncc01).coerceIn(0.0, 1.0)
        } finally {
            // createScaledBitmap can return its source unchanged when the size already matches, so
            // the identity check keeps the caller's liveBmp from being recycled.
            if (liveScaled !== liveBmp && !liveScaled.isRecycled) liveScaled.recycle()
            if (kfScaled !== kfBmp && !kfScaled.isRecycled) kfScaled.recycle()
            // kfBmp is decoded and owned here, so it is always recycled. liveBmp itself is never
            // recycled here.
            if (!kfBmp.isRecycled) kfBmp.recycle()
        }
    }

    data class InstantSnapshot(
        val base64Jpeg: String,
        val savedPath: String,
        val keyframeId: String?,
        val x: Double?,
        val y: Double?,
        val yawDeg: Double?,
        val pitchDeg: Double?,
        val poseSummary: String,
    )

    private fun ok(call: ToolCall, text: String): ToolResult = ToolResult(call.id, call.name, text = text, isError = false)

    /**
     * The error content is a one-key JSON object, e.g. err(call, "bad") gives {"error":"bad"}, and
     * JSONObject escapes any quotes in msg.
     */
    private fun err(call: ToolCall, msg: String): ToolResult =
        ToolResult(call.id, call.name, text = JSONObject().put("error", msg).toString(), isError = true)

    private fun tool(name: String, description: String, properties: JSONObject, required: List<String> = emptyList()): ToolSpec {
        val schema = JSONObject().apply {
            put("type", "object")
            put("properties", properties)
            // When nothing is required, the "required" key is left out rather than written as an empty
            // array.
            if (required.isNotEmpty()) put("required", JSONArray(required))
        }
        return ToolSpec(name = name, description = description, parametersSchema = schema)
    }

    private fun obj(vararg pairs: Pair<String, JSONObject>): JSONObject {
        val o = JSONObject()
        // A repeated key keeps only its last schema, because put replaces the earlier value.
        for ((k, v) in pairs) o.put(k, v)
        return o
    }

    /**
     * For example, prop("string", "Path") yields {"type":"string","description":"Path"}.
     */
    private fun prop(type: String, description: String): JSONObject =
        JSONObject().put("type", type).put("description", description)

    private companion object {
        const val ACCESSIBILITY_OFF = "Accessibility service is not enabled for me.things (enable it in Settings)"
    }
}
