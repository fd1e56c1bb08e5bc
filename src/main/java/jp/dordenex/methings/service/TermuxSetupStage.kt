/*
 * Declares the Termux setup stages in order, from NEED_TERMUX to READY.
 */
package jp.dordenex.methings.service

enum class TermuxSetupStage {
    NEED_TERMUX,
    NEED_RUN_COMMAND_PERMISSION,
    NEED_EXTERNAL_APPS,
    NEED_BASE_UBUNTU,
    BOOTSTRAPPING,
    READY,
}
