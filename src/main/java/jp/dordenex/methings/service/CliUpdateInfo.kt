package jp.dordenex.methings.service

/**
 * Version information for an individual CLI tool.
 */
data class CliUpdateInfo(
    val cli: CliHarness,
    val currentVersion: String,
    val latestVersion: String,
    val hasUpdate: Boolean,
)
