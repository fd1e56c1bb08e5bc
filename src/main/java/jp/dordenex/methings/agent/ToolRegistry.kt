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
import android.speech.tts.TextToSpeech

import java.io.File
import jp.dordenex.methings.device.AiCoreController
import jp.dordenex.methings.device.ArCoreSlamEngine
import jp.dordenex.methings.device.CameraController
import jp.dordenex.methings.device.LocalAdbController
import jp.dordenex.methings.device.MiniSlamEngine
import jp.dordenex.methings.device.SensorController
import jp.dordenex.methings.script.ScriptEngine
import jp.dordenex.methings.update.AppUpdater
import jp.dordenex.methings.usb.MicroPythonClient
import jp.dordenex.methings.usb.UsbSerialManager
import jp.dordenex.methings.usb.UsbSerialRfc2217Bridge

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
    private val scriptEngine: ScriptEngine
) {
    @Volatile
    private var capabilitiesProvider: (() -> JSONObject)? = null

    /**
     * Optional suspending function taking two strings and returning a string or null. Being
     * suspend, it can only be invoked from a coroutine or another suspend function. Null in this
     * field means no fallback has been assigned, while a null result from the function itself is a
     * different case. A single safe-call chain such as fastVisionFallback?.invoke(a, b) collapses
     * both into the same null, so keep them apart where the difference matters.
     */
    @Volatile
    private var fastVisionFallback: (suspend (String, String) -> String?)? = null

    /**
     * Heading in degrees for the most recent capture, or null when nothing has been stored yet.
     * The camera_capture description promises yaw_delta_deg relative to the previous capture, and
     * the slam_record_move description falls back to the latest yaw. Deltas therefore need a prior
     * value, and with null there is nothing to subtract from. The delta is described in the range
     * -180..+180, so a move from 350 to 10 degrees is +20, not -340.
     */
    @Volatile
    private var lastCaptureYawDeg: Double? = null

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
    private val slamEngine = MiniSlamEngine(0.12, File(context.filesDir, "slam_map_state.json"))
    /**
     * Receives the slamEngine built on the line above, which is why it must stay declared after
     * it. Kotlin runs property initializers in source order, so moving this line higher would
     * reference a property that has not yet been assigned. The Context is passed along too, so
     * this helper lives as long as the registry does.
     */
    private val arCoreSlam = ArCoreSlamEngine(context, slamEngine)
    /**
     * Built from the Context, one instance per registry. The adb_status and adb_exec entries below
     * describe a built-in wireless ADB shell. Per their text, it runs commands with a timeout
     * defaulting to 15 seconds, capped at 120, and requires pairing to be enabled first.
     */
    private val localAdbController = LocalAdbController(context)
    /**
     * Wraps the same usbSerial manager that came in through the constructor, so the bridge and the
     * serial tools operate on one manager object rather than separate ones. RFC 2217 carries
     * serial-port control such as baud rate and DTR/RTS lines over a TCP connection. That matches
     * the usb_serial_bridge_start description, which lets host tools reach the attached board
     * through a loopback address.
     */
    private val usbSerialBridge = UsbSerialRfc2217Bridge(usbSerial)

    /**
     * Built with no arguments, unlike the neighbouring helpers that take the Context; one instance
     * exists per registry. The aicore_status and aicore_prompt entries describe an on-device model
     * whose status can be queried and, when downloadable, fetched.
     */
    private val aiCoreController = AiCoreController()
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
    private val specs: List<ToolSpec> = listOf(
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

}
