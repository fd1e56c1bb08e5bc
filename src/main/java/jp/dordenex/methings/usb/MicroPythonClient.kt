package jp.dordenex.methings.usb

import kotlinx.coroutines.delay

/**
 * MicroPython Raw REPL client over a [SerialTransport].
 *
 * Implements the Raw REPL protocol:
 *
 *   1. Trigger prompt with Ctrl-C then enter raw REPL with Ctrl-A.
 *   2. Send code bytes, terminate with Ctrl-D.
 *   3. Receive the acknowledgement, then [stdout] [stdout-eot] [stderr] [stderr-eot].
 *   4. Exit raw REPL with Ctrl-B.
 */
class MicroPythonClient(private val transport: SerialTransport) {

    private companion object {
        val CTRL_A = byteArrayOf(0x01)
        val CTRL_B = byteArrayOf(0x02)
        val CTRL_C = byteArrayOf(0x03)
        val CTRL_D = byteArrayOf(0x04)

        val RAW_REPL_PROMPT = "raw REPL; CTRL-B to exit\r\n>".toByteArray()
        val EOT = byteArrayOf(0x04)
        val OK_PREFIX = "OK".toByteArray()
        const val WRITE_CHUNK_SIZE = 256
    }

    /**
     * Execute [code] in the MicroPython Raw REPL.
     *
     * Steps:
     *  - Send Ctrl-C (interrupt any running program), clear stale bytes.
     *  - Enter raw REPL via Ctrl-A, wait for the raw REPL banner.
     *  - Write the code in chunks, terminate with Ctrl-D.
     *  - Read back: acknowledgement + stdout + Ctrl-D + stderr + Ctrl-D.
     *  - Exit raw REPL with Ctrl-B.
     */
    suspend fun exec(code: String, timeoutMs: Long = 10_000): MicroPythonResult {
        if (!transport.isOpen()) {
            return MicroPythonResult(false, "", "", "Serial port is not open. Call serial_open first.")
        }
        return try {
            enterRawRepl(3_000)
        try {
            // Write code in chunks to avoid overrunning the MicroPython receive buffer.
            val bytes = code.toByteArray(Charsets.UTF_8)
            var offset = 0
            while (offset < bytes.size) {
                val end = (offset + WRITE_CHUNK_SIZE).coerceAtMost(bytes.size)
                transport.writeBytes(bytes.copyOfRange(offset, end))
                offset = end
                if (offset < bytes.size) delay(10)   // brief pause between chunks
            }
            // Commit with Ctrl-D.
            transport.writeBytes(CTRL_D)

            // Wait for the acknowledgement.
            val ackBytes = transport.readBytes(2_000, OK_PREFIX)
            val ack = ackBytes.toString(Charsets.UTF_8)
            if (!ack.endsWith("OK")) {
                return MicroPythonResult(
                    ok = false, stdout = "", stderr = "",
                    error = "Did not receive Raw REPL OK acknowledgement (got: ${ack.take(120)})"
                )
            }

            // stdout terminated by EOT.
            // No byte cap short of the EOT, so output over 64 KiB (a large getFile) is read whole.
            val stdoutBytes = transport.readBytes(timeoutMs, EOT, Int.MAX_VALUE)
            val stdoutHasEot = stdoutBytes.isNotEmpty() && stdoutBytes.last() == 0x04.toByte()
            val stdoutClean = if (stdoutHasEot) stdoutBytes.copyOf(stdoutBytes.size - 1) else stdoutBytes
            val stdout = stdoutClean.toString(Charsets.UTF_8)

            if (!stdoutHasEot) {
                return MicroPythonResult(
                    ok = false, stdout = stdout, stderr = "",
                    error = "Timed out waiting for MicroPython execution to finish (${timeoutMs} ms)"
                )
            }

            // stderr terminated by EOT.
            val stderrBytes = transport.readBytes(2_000, EOT)
            val stderrHasEot = stderrBytes.isNotEmpty() && stderrBytes.last() == 0x04.toByte()
            val stderrClean = if (stderrHasEot) stderrBytes.copyOf(stderrBytes.size - 1) else stderrBytes
            val stderr = stderrClean.toString(Charsets.UTF_8)

            // Drain the trailing '>' prompt (best-effort).
            transport.readBytes(100, ">".toByteArray())

        MicroPythonResult(
            ok = stderr.isBlank(),
            stdout = stdout,
            stderr = stderr,
            )
        } finally {
            runCatching { exitRawRepl() }
        }
        } catch (e: Exception) {
            MicroPythonResult(ok = false, stdout = "", stderr = "", error = e.message ?: e.javaClass.simpleName)
        }
    }

    /**
     * Write [content] to [remotePath] on the MicroPython filesystem.
     * Uses a Python script + base64 to avoid binary/encoding issues.
     */
    suspend fun putFile(remotePath: String, content: ByteArray, timeoutMs: Long = 15_000): MicroPythonResult {
        val b64 = android.util.Base64.encodeToString(
            content, android.util.Base64.NO_WRAP
        )
        val escapedPath = remotePath.replace("\\", "\\\\").replace("'", "\\'")
        val script = buildString {
            appendLine("import ubinascii")
            appendLine("with open('$escapedPath', 'wb') as _f:")
            // Write in 512-char base64 chunks to keep each line manageable.
            for (i in 0 until b64.length step 512) {
                val chunk = b64.substring(i, (i + 512).coerceAtMost(b64.length))
                appendLine("    _f.write(ubinascii.a2b_base64('$chunk'))")
            }
            // Keeps the block valid when there is nothing to write (an empty file).
            appendLine("    pass")
            appendLine("print('WROTE', ${content.size})")
        }
        return exec(script, timeoutMs)
    }

    /**
     * Read the file at [remotePath] from the MicroPython filesystem.
     * Returns the file content in [MicroPythonResult.stdout].
     */
    suspend fun getFile(remotePath: String, timeoutMs: Long = 10_000): MicroPythonResult {
        val escapedPath = remotePath.replace("\\", "\\\\").replace("'", "\\'")
        val script = """
            import ubinascii
            with open('$escapedPath', 'rb') as _f:
                print(ubinascii.b2a_base64(_f.read()).decode('ascii').strip())
        """.trimIndent()
        val res = exec(script, timeoutMs)
        if (!res.ok) return res
        return try {
            val data = android.util.Base64.decode(res.stdout.trim(), android.util.Base64.DEFAULT)
            res.copy(stdout = data.toString(Charsets.UTF_8))
        } catch (e: Exception) {
            res.copy(ok = false, error = "Failed to decode file base64: ${e.message}")
        }
    }

    /**
     * List the contents of [dir] on the MicroPython filesystem.
     */
    suspend fun listFiles(dir: String = ".", timeoutMs: Long = 5_000): MicroPythonResult {
        val escapedDir = dir.replace("\\", "\\\\").replace("'", "\\'")
        val script = """
            import os, json
            print(json.dumps(os.listdir('$escapedDir')))""".trimIndent()
        return exec(script, timeoutMs)
    }

    /**
     * Soft-reset the MicroPython interpreter (Ctrl-D outside raw REPL).
     * Returns any banner text received before the timeout.
     */
    suspend fun softReset(timeoutMs: Long = 3_000): String {
        if (!transport.isOpen()) throw IllegalStateException("Serial port is not open")
        transport.writeBytes(CTRL_C)
        delay(100)
        transport.clearReadBuffer()
        transport.writeBytes(CTRL_D)
        return transport.readBytes(timeoutMs, ">>> ".toByteArray()).toString(Charsets.UTF_8)
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Raw REPL helpers
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Interrupt any running program with Ctrl-C, then enter raw REPL with Ctrl-A.
     * Returns when the raw-REPL banner is seen, throws otherwise.
     */
    private suspend fun enterRawRepl(timeoutMs: Long) {
        // Write an empty frame first, then Ctrl-C to interrupt any running program.
        transport.writeBytes(byteArrayOf())
        delay(80)
        transport.writeBytes(CTRL_C)
        delay(120)
        transport.clearReadBuffer()

        transport.writeBytes(CTRL_A)
        val banner = transport.readBytes(timeoutMs, RAW_REPL_PROMPT).toString(Charsets.UTF_8)
        if (!banner.contains("raw REPL")) {
            throw IllegalStateException(
                "Device did not enter MicroPython Raw REPL " +
                "(got: '${banner.take(120)}'). " +
                "Make sure MicroPython / UIFlow2 is running on the board and baud rate is 115200."
            )
        }
    }

    private fun exitRawRepl() {
        transport.writeBytes(CTRL_B)
    }
}
