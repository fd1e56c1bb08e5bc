/*
 * Builds the app's shared service objects once per process in onCreate and exposes them as
 * lateinit properties that only this class can assign. The order of construction matters: stores
 * and LlmClient come first, the USB manager comes before the client that wraps it, and
 * ToolRegistry receives the device controllers and stores. TermuxBootstrapManager is wired in as
 * the vision fallback and handed to AgentRunner and ProgramEngine. Reading any property before
 * onCreate has run throws UninitializedPropertyAccessException.
 */
package jp.dordenex.methings

import android.app.Application

import jp.dordenex.methings.agent.AgentRunner
import jp.dordenex.methings.agent.LlmClient
import jp.dordenex.methings.agent.MemoryStore
import jp.dordenex.methings.agent.SessionStore
import jp.dordenex.methings.agent.SettingsStore
import jp.dordenex.methings.agent.ToolRegistry
import jp.dordenex.methings.device.CameraController
import jp.dordenex.methings.device.RemoteRelayController
import jp.dordenex.methings.device.SensorController
import jp.dordenex.methings.program.ProgramEngine
import jp.dordenex.methings.service.TermuxBootstrapManager
import jp.dordenex.methings.ui.SetupSnapshot
import jp.dordenex.methings.update.AppUpdater
import jp.dordenex.methings.usb.MicroPythonClient
import jp.dordenex.methings.usb.UsbSerialManager
import org.json.JSONObject

class MethingsApp : Application() {
    /**
     * Each property below is assigned only in onCreate, and the private setter keeps other code
     * from replacing these shared instances.
     */
    lateinit var settingsStore: SettingsStore
        private set

    lateinit var agentRunner: AgentRunner
        private set

    lateinit var microPython: MicroPythonClient
        private set

    lateinit var usbSerial: UsbSerialManager
        private set

    lateinit var cameraController: CameraController
        private set

    lateinit var sensorController: SensorController
        private set

    lateinit var sessionStore: SessionStore
        private set

    lateinit var toolRegistry: ToolRegistry
        private set

    lateinit var programEngine: ProgramEngine
        private set

    lateinit var appUpdater: AppUpdater
        private set

    lateinit var termuxBootstrap: TermuxBootstrapManager
        private set

    lateinit var memoryStore: MemoryStore
        private set

    lateinit var llmClient: LlmClient
        private set

    lateinit var remoteRelayController: RemoteRelayController
        private set

    override fun onCreate() {
        super.onCreate()
        settingsStore = SettingsStore(this)
        memoryStore = MemoryStore(this)
        sessionStore = SessionStore(this)
        llmClient = LlmClient()
        usbSerial = UsbSerialManager(this)
        // MicroPythonClient takes usbSerial, so UsbSerialManager must be created on the line
        // before it.
        microPython = MicroPythonClient(usbSerial)
        cameraController = CameraController(this)
        sensorController = SensorController(this)
        toolRegistry = ToolRegistry(
            this,
            usbSerial,
            microPython,
            cameraController,
            sensorController,
            memoryStore,
            settingsStore,
            llmClient,
        )
        termuxBootstrap = TermuxBootstrapManager(this)
        remoteRelayController = RemoteRelayController(this)
        // The lambda reads termuxBootstrap when it is called, so that field must be assigned
        // first; a null result from runFastVisionCheck becomes an empty string.
        toolRegistry.fastVisionFallback = { prompt, imgB64 ->
            termuxBootstrap.runFastVisionCheck(prompt, imgB64) ?: ""
        }
        // device_capabilities_status reports the setup flags and the features' states as they are
        // when it is called.
        toolRegistry.capabilitiesProvider = {
            val setup = SetupSnapshot.read(this, settingsStore.settings.value.apiKey.isNotBlank())
            JSONObject()
                .put("accessibility", setup.accessibilityReady)
                .put("notifications", setup.notificationsReady)
                .put("camera", setup.cameraGranted)
                .put("location", setup.locationGranted)
                .put("battery", setup.batteryUnrestricted)
                .put("post_notifications", setup.postNotificationsGranted)
                .put("overlay", setup.overlayGranted)
                .put("install_packages", packageManager.canRequestPackageInstalls())
                .put("api_key", setup.apiKeyConfigured)
                .put("remote_relay", remoteRelayController.isConnected())
                .put("wireless_adb", toolRegistry.localAdbController.isReady())
                .put("aicore", toolRegistry.aiCoreController.getStatusJson().optBoolean("available"))
                .put("linux_backend", termuxBootstrap.status.value.linuxReady)
        }
        // AgentRunner and ProgramEngine get the same registry, client and stores, so any state in
        // them is shared by both.
        agentRunner = AgentRunner(settingsStore, llmClient, toolRegistry, sessionStore, memoryStore, termuxBootstrap)
        programEngine = ProgramEngine(this, settingsStore, llmClient, toolRegistry, memoryStore, termuxBootstrap)
        appUpdater = AppUpdater(this)
    }
}
