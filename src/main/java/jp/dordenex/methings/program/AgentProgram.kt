/*
 * Holds one agent program's prompt, trigger, interval and last-run state as an immutable value.
 */
package jp.dordenex.methings.program

import java.util.UUID

data class AgentProgram(
    val id: String = UUID.randomUUID().toString().take(8),
    val name: String,
    val prompt: String,
    val trigger: ProgramTrigger = ProgramTrigger.MANUAL,
    val intervalSec: Int = 60,
    val enabled: Boolean = false,
    val lastRunAt: String = "",
    val lastOutput: String = "",
    val isRunning: Boolean = false
)
