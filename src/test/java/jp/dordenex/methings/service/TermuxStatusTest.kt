/*
 * Checks how TermuxStatus derives its stage from its flags. Each copy satisfies one requirement,
 * so the stage walks from NEED_TERMUX to READY, and a running job label turns NEED_BASE_UBUNTU
 * into BOOTSTRAPPING. The LINUX_TERMINAL backend ignores the Termux flags and waits on
 * linuxTerminalReady.
 */
package jp.dordenex.methings.service

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TermuxStatusTest {
    @Test
    fun termuxStagesFollowTheSetupOrder() {
        // termuxInstalled keeps its default here, and the stage is NEED_TERMUX although every
        // later flag is true, so the earliest missing step decides the stage.
        var status = TermuxStatus(runCommandGranted = true, externalAppsReady = true, baseUbuntuReady = true)
        assertEquals(TermuxSetupStage.NEED_TERMUX, status.stage)
        status = status.copy(termuxInstalled = true, runCommandGranted = false)
        assertEquals(TermuxSetupStage.NEED_RUN_COMMAND_PERMISSION, status.stage)
        status = status.copy(runCommandGranted = true, externalAppsReady = false)
        assertEquals(TermuxSetupStage.NEED_EXTERNAL_APPS, status.stage)
        status = status.copy(externalAppsReady = true, baseUbuntuReady = false)
        assertEquals(TermuxSetupStage.NEED_BASE_UBUNTU, status.stage)
        assertEquals(TermuxSetupStage.BOOTSTRAPPING, status.copy(runningJobLabel = "Installing Ubuntu").stage)
        status = status.copy(baseUbuntuReady = true)
        assertEquals(TermuxSetupStage.READY, status.stage)
        assertTrue(status.linuxReady)
    }

    @Test
    fun linuxTerminalBackendSkipsTheTermuxChecks() {
        val terminal = TermuxStatus(backend = LinuxBackend.LINUX_TERMINAL, baseUbuntuReady = true)
        // With this backend, baseUbuntuReady alone is not enough; the stage holds at
        // NEED_BASE_UBUNTU until linuxTerminalReady is set.
        assertEquals(TermuxSetupStage.NEED_BASE_UBUNTU, terminal.stage)
        assertFalse(terminal.linuxReady)
        val ready = terminal.copy(linuxTerminalReady = true)
        assertEquals(TermuxSetupStage.READY, ready.stage)
        assertTrue(ready.linuxReady)
    }
}
