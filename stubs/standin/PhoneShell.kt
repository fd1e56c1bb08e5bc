// Stand-in for the phone's shell behind adbd (the shell user's sh): runs a command with this
// machine's sh, the phone's paths at the start of a word mapped to folders here:
// /data/data/com.termux/files to the Termux stand-in's files folder (methings.termux.root), /data
// and /sdcard to those under the phone folder in the system property methings.phone.root (default
// <java.io.tmpdir>/methings-phone), which is also the shell's working folder. The stand-ins of the
// phone's commands (pm, settings, am, appops, cmd, dumpsys, device_config, run-as, in the folder of
// methings.phone.stubs, default stubs/phone) come first in PATH; as on a phone they are clients of
// the system server, and their calls go through the folder `system` to the host, which does them
// on the running app (the start's HostShell).
package standin

import java.io.File
import java.nio.file.Files

object PhoneShell {
    /** The phone's folder here. */
    val root: File get() = File(System.getProperty("methings.phone.root") ?: File(System.getProperty("java.io.tmpdir"), "methings-phone").path).absoluteFile

    /** Calls from the phone's commands to the system server: one folder for each run here. */
    val system: File by lazy { Files.createTempDirectory("methings-system").toFile().apply { deleteOnExit() } }

    private val phonePath = Regex("""(?<![^\s'"=:;<>(|&])(/data/data/com\.termux/files|/data|/sdcard)(?=[/\s'"):;<>|&]|$)""")

    /** Starts command in the phone's shell; its output and errors are one stream, as adbd's shell gives them. */
    @JvmStatic
    fun start(command: String): Process {
        val root = root
        val termux = TermuxStandIn.root
        listOf("data/local/tmp", "data/data", "sdcard").forEach { File(root, it).mkdirs() }
        val mapped = phonePath.replace(command) { m ->
            if (m.value == "/data/data/com.termux/files") termux.path else root.path + m.value
        }
        val stubs = File(System.getProperty("methings.phone.stubs") ?: "stubs/phone").absoluteFile
        val pb = ProcessBuilder("sh", "-c", mapped).directory(root).redirectErrorStream(true)
        pb.environment().apply {
            put("PATH", "$stubs/bin:" + (System.getenv("PATH") ?: "/usr/bin:/bin"))
            put("METHINGS_PHONE_ROOT", root.path)
            put("METHINGS_TERMUX_ROOT", termux.path)
            put("METHINGS_SYSTEM", system.path)
            put("METHINGS_SYSTEM_CALL", File(stubs, "call").path)
        }
        return pb.start().also { it.outputStream.close() }
    }
}
