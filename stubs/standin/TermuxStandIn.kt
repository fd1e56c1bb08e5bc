// Stand-in for Termux's RUN_COMMAND service (com.termux/.app.RunCommandService): runs the command a
// service intent carries with this machine's programs, Termux's files folder mapped to the folder
// in the system property methings.termux.root (default <java.io.tmpdir>/methings-termux), its
// programs (bash, pkg, and what pkg installs) in <root>/usr/bin, and the stand-ins of what the
// app's scripts call in the folder of methings.termux.stubs (default stubs/termux). Each command
// runs on its own thread with the intent's stdin and working folder; when the intent carries a
// PendingIntent, the result Bundle (stdout, stderr, exitCode, err, errmsg) goes back through it on
// the main looper, err -1 when the command ran. Opening Termux's activity unpacks the bootstrap
// (usr/bin/bash), as Termux's first start does.
package standin

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import java.io.File
import java.nio.file.Files

object TermuxStandIn {
    private const val FILES = "/data/data/com.termux/files"

    /** Termux's files folder here. */
    val root: File get() = File(System.getProperty("methings.termux.root") ?: File(System.getProperty("java.io.tmpdir"), "methings-termux").path).absoluteFile

    private val stubs: File get() = File(System.getProperty("methings.termux.stubs") ?: "stubs/termux").absoluteFile

    /** Termux's activity (TermuxActivity): on its first start it unpacks the bootstrap. */
    @JvmStatic
    fun open() = setUp(root, stubs)

    /** Runs one RUN_COMMAND service intent in the background; returns at once. */
    @JvmStatic
    fun handle(context: Context, intent: Intent) {
        val root = root
        val stubs = stubs
        val map = { s: String -> if (s.startsWith(FILES)) root.path + s.removePrefix(FILES) else s }
        val path = map(intent.getStringExtra("com.termux.RUN_COMMAND_PATH").orEmpty())
        val args = intent.getStringArrayExtra("com.termux.RUN_COMMAND_ARGUMENTS")?.map(map).orEmpty()
        val workdir = File(map(intent.getStringExtra("com.termux.RUN_COMMAND_WORKDIR") ?: "$FILES/home"))
        val stdin = intent.getStringExtra("com.termux.RUN_COMMAND_STDIN")
        val reply = intent.getParcelableExtra<PendingIntent>("com.termux.RUN_COMMAND_PENDING_INTENT")
        Thread({
            val result = Bundle()
            try {
                setUp(root, stubs)
                if (!File(path).canExecute()) throw IllegalStateException("No executable at $path")
                if (!workdir.isDirectory) throw IllegalStateException("No working folder at ${workdir.path}")
                val pb = ProcessBuilder(listOf(path) + args).directory(workdir)
                pb.environment().apply {
                    put("HOME", "$root/home")
                    put("PREFIX", "$root/usr")
                    put("TMPDIR", "$root/usr/tmp")
                    put("PATH", "$root/usr/bin:" + (System.getenv("PATH") ?: "/usr/bin:/bin"))
                    put("TERMUX_STANDIN_DIR", stubs.path)
                }
                val process = pb.start()
                val err = StringBuilder()
                val errReader = Thread { err.append(process.errorStream.readBytes().decodeToString()) }.apply { start() }
                runCatching { process.outputStream.use { if (stdin != null) it.write(stdin.toByteArray()) } }
                val out = process.inputStream.readBytes().decodeToString()
                val code = process.waitFor()
                errReader.join()
                result.putString("stdout", out)
                result.putString("stderr", err.toString())
                result.putInt("exitCode", code)
                result.putInt("err", -1)
                result.putString("errmsg", "")
            } catch (e: Exception) {
                result.putInt("err", 1)
                result.putString("errmsg", e.message ?: e.javaClass.simpleName)
            }
            if (reply != null) Handler(Looper.getMainLooper()).post {
                reply.send(context, 0, Intent().putExtra("result", result))
            }
        }, "termux-standin").apply { isDaemon = true }.start()
    }

    /** Termux's folders, its bash, and its pkg (a stand-in in <stubs>/bin). */
    @Synchronized
    private fun setUp(root: File, stubs: File) {
        listOf("home", "usr/bin", "usr/tmp").forEach { File(root, it).mkdirs() }
        val bash = File(root, "usr/bin/bash")
        if (!bash.exists()) Files.createSymbolicLink(bash.toPath(), File(listOf("/bin/bash", "/usr/bin/bash").first { File(it).exists() }).toPath())
        val pkg = File(root, "usr/bin/pkg")
        if (!pkg.exists()) {
            pkg.writeText("#!/bin/sh\nexec \"\$TERMUX_STANDIN_DIR/bin/pkg\" \"\$@\"\n")
            pkg.setExecutable(true)
        }
        if (!stubs.isDirectory) throw IllegalStateException("No Termux stand-ins at ${stubs.path}")
    }
}
