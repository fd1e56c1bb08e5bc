/*
 * Holds an immutable snapshot of the Linux backend setup and CLI harness state, with defaults
 * describing a fresh, not-ready Termux setup. Two computed properties read only the backend choice
 * and its readiness flags: one says whether the selected backend is usable, the other picks the
 * next setup stage to show.
 */
package jp.dordenex.methings.service

data class TermuxStatus(
    val backend: LinuxBackend = LinuxBackend.TERMUX,
    val linuxTerminalInstalled: Boolean = false,
    val linuxTerminalReady: Boolean = false,
    val linuxTerminalInfo: String? = null,
    val avfConfigured: Boolean = false,
    val termuxInstalled: Boolean = false,
    val termuxVersion: String? = null,
    val runCommandGranted: Boolean = false,
    val externalAppsReady: Boolean = false,
    val baseUbuntuReady: Boolean = false,
    val installedClis: Set<CliHarness> = emptySet(),
    val authenticatedClis: Set<CliHarness> = emptySet(),
    val selectedCli: CliHarness = CliHarness.CLAUDE,
    val selectedModels: Map<CliHarness, String> = emptyMap(),
    val availableAgyModels: List<Pair<String, String>> = emptyList(),
    val authenticatingCli: CliHarness? = null,
    val installingCli: CliHarness? = null,
    val checkingCli: CliHarness? = null,
    val checkingUpdates: Boolean = false,
    val cliVersions: Map<CliHarness, String> = emptyMap(),
    val cliUpdates: Map<CliHarness, CliUpdateInfo> = emptyMap(),
    val updatingQueue: List<CliHarness> = emptyList(),
    val healthResults: Map<CliHarness, Pair<Boolean, String>> = emptyMap(),  // (isHealthy, details)
    val pendingAuthUrl: String? = null,
    val pendingDeviceCode: String? = null,  // Device code for the auth flow
    val authCodeSubmitted: Boolean = false,  // true if auth code was just submitted, waiting for completion
    val runningJobLabel: String? = null,
    val jobProgress: Int = 0,
    val busy: Boolean = false,
    val statusText: String = "",
    val errorText: String? = null,
    val downloadProgress: Int? = null  // Download progress, null if not downloading
) {
    // Whether the Linux environment of the selected backend is ready
    val linuxReady: Boolean
        get() = when (backend) {
            // Only this flag decides readiness here; linuxTerminalInstalled and avfConfigured have
            // no effect on it.
            LinuxBackend.LINUX_TERMINAL -> linuxTerminalReady
            LinuxBackend.TERMUX -> baseUbuntuReady
        }

    // Returns the first unmet requirement in a fixed order, so later flags are ignored until
    // earlier ones pass.
    val stage: TermuxSetupStage
        get() = when (backend) {
            LinuxBackend.LINUX_TERMINAL -> {
                when {
                    // The terminal backend skips every Termux check and reuses NEED_BASE_UBUNTU as
                    // its single not-ready stage.
                    !linuxTerminalReady -> TermuxSetupStage.NEED_BASE_UBUNTU
                    else -> TermuxSetupStage.READY
                }
            }
            LinuxBackend.TERMUX -> {
                when {
                    // Termux order is install, RUN_COMMAND permission, external apps, then base
                    // Ubuntu.
                    !termuxInstalled -> TermuxSetupStage.NEED_TERMUX
                    !runCommandGranted -> TermuxSetupStage.NEED_RUN_COMMAND_PERMISSION
                    !externalAppsReady -> TermuxSetupStage.NEED_EXTERNAL_APPS
                    // Must come before the next branch. For example, with base Ubuntu not ready
                    // and runningJobLabel set, this gives BOOTSTRAPPING; with the label null it
                    // falls through to NEED_BASE_UBUNTU.
                    !baseUbuntuReady && runningJobLabel != null -> TermuxSetupStage.BOOTSTRAPPING
                    !baseUbuntuReady -> TermuxSetupStage.NEED_BASE_UBUNTU
                    else -> TermuxSetupStage.READY
                }
            }
        }

}
