/*
 * The phone's system server as its shell reaches it: the adbd stand-in's shell commands (pm,
 * settings, am, appops, cmd, dumpsys, device_config; stubs/phone) leave each call in PhoneShell's
 * system folder, and on each turn the host does it on the running app with Robolectric's API and
 * writes back the output and exit code. Permissions, settings, app ops, the battery whitelist and
 * packages live in Robolectric, so the app sees what the shell did and the shell sees the host's
 * packages.
 */
package jp.dordenex.methings.start

import android.app.Application
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.PowerManager
import android.provider.Settings
import java.io.File
import java.util.zip.ZipFile
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import standin.PhoneShell
import standin.TermuxStandIn

/**
 * The calls are handled one at a time on the host's turn, so the shell and the app never change
 * settings, permissions or packages at the same moment; install must run first so that each run
 * starts with empty app-op and device-config tables.
 */
object HostShell : HostPart {
    /** A call that fails: its message goes to stderr. */
    private class Failure(message: String, val rc: Int = 255) : Exception(message)

    /**
     * Keys are "package op" joined by one space, and values are the mode strings as the shell gave
     * them, for example "jp.dordenex.methings SYSTEM_ALERT_WINDOW" to "allow"; appops get reads
     * them back in the order they were first set.
     */
    private val appOps = mutableMapOf<String, String>()
    /**
     * Keys are "namespace/key"; set_sync_disabled_for_tests stores its value under the bare key
     * sync_disabled_for_tests, which has no slash and so never collides with a put.
     */
    private val deviceConfig = mutableMapOf<String, String>()
    /**
     * Bucket names map to UsageStatsManager's bucket numbers; set-standby-bucket parses any other
     * name as an integer, and a non-number fails with 255 through turn's general catch.
     */
    private val buckets = mapOf("active" to 10, "working_set" to 20, "frequent" to 30, "rare" to 40, "restricted" to 45)

    override fun install(app: Application) {
        appOps.clear()
        deviceConfig.clear()
    }

    /**
     * Every .call file waiting in the folder is answered on this turn, and each one gets its own
     * .out, .err and .rc files under the same id.
     */
    override fun turn(app: Application) {
        val dir = PhoneShell.system
        val up = File(dir, "up")
        // The marker is created only when it is absent, and is removed when the JVM exits.
        if (!up.exists()) up.apply { createNewFile() }.deleteOnExit()
        // listFiles gives null when the folder is missing, and then nothing runs; the order in
        // which several pending calls run is the order listFiles returns.
        dir.listFiles { f -> f.name.endsWith(".call") }?.forEach { file ->
            val id = file.name.removeSuffix(".call")
            val args = file.readText().split('\u0000').dropLast(1)
            // The request is removed before it runs, so a later turn cannot pick it up a second
            // time.
            file.delete()
            val out = StringBuilder()
            // A Failure supplies its own code and message; any other exception, such as a missing
            // argument index, gives 255 and names args[1], the subcommand.
            val (rc, err) = try {
                call(app, args.firstOrNull().orEmpty(), args.drop(1), out) to ""
            } catch (e: Failure) {
                e.rc to e.message + "\n"
            } catch (e: Exception) {
                255 to "Exception occurred while executing '${args.getOrNull(1)}':\n$e\n"
            }
            // Output and error are written before the exit code.
            File(dir, "$id.out").writeText(out.toString())
            File(dir, "$id.err").writeText(err)
            // The code goes to a .part file that is then renamed, so when the .rc name appears,
            // the .out and .err files are already complete and the code is whole.
            File(dir, "$id.rc.part").apply { writeText("$rc") }.renameTo(File(dir, "$id.rc"))
        }
    }

    /**
     * The first argument chooses the service, and the value returned is the exit code written to
     * .rc.
     */
    private fun call(app: Application, service: String, args: List<String>, out: StringBuilder): Int = when (service) {
        "package" -> pm(app, args, out)
        "settings" -> settings(app, args, out)
        "activity" -> am(app, args, out)
        "appops" -> appops(app, args, out)
        "deviceidle" -> deviceIdle(app, args, out)
        "device_config" -> deviceConfig(args, out)
        // No status bar here to collapse or expand.
        "statusbar" -> 0
        else -> throw Failure("cmd: Can't find service: $service", 20)
    }

    /**
     * Any exception from the lookup, such as an unknown package, turns into null.
     */
    private fun info(app: Application, pkg: String): PackageInfo? =
        runCatching { app.packageManager.getPackageInfo(pkg, PackageManager.GET_PERMISSIONS) }.getOrNull()

    private fun installed(app: Application, pkg: String): PackageInfo =
        info(app, pkg) ?: throw Failure("java.lang.IllegalArgumentException: Unknown package: $pkg")

    private fun pm(app: Application, args: List<String>, out: StringBuilder): Int {
        when (args.firstOrNull()) {
            "grant" -> {
                val (pkg, perm) = args[1] to args[2]
                // A package that declares no permissions has a null list, which becomes empty, so
                // every grant to it is refused.
                if (perm !in installed(app, pkg).requestedPermissions.orEmpty()) {
                    throw Failure("java.lang.SecurityException: Package $pkg has not requested permission $perm")
                }
                // Only the app itself runs here, so only its grants have anyone to see them.
                if (pkg == app.packageName) shadowOf(app).grantPermissions(perm)
            }
            "list" -> {
                // drop(2) skips "list packages", and the last argument that is not a flag is the
                // filter: [list, packages, -f, termux] filters on "termux". With no filter the
                // empty string matches every name.
                val filter = args.drop(2).lastOrNull { !it.startsWith("-") }.orEmpty()
                app.packageManager.getInstalledPackages(0).map { it.packageName }.filter { filter in it }.sorted()
                    .forEach { out.append("package:").append(it).append('\n') }
            }
            "path" -> {
                // An unknown package gives exit code 1 and prints nothing.
                info(app, args[1]) ?: return 1
                out.append("package:/data/app/${args[1]}/base.apk\n")
            }
            "install" -> return install(app, args.drop(1), out)
            else -> throw Failure("Unknown command: ${args.firstOrNull()}")
        }
        return 0
    }

    /** Installs the APK file last in args, whose package the APK's AndroidManifest.xml names; replacing is the default. */
    private fun install(app: Application, args: List<String>, out: StringBuilder): Int {
        // A file that cannot be opened as a zip, or that has no AndroidManifest.xml entry, leaves
        // manifest null.
        val manifest = runCatching {
            ZipFile(args.last()).use { zip -> zip.getEntry("AndroidManifest.xml")?.let { zip.getInputStream(it).readBytes().decodeToString() } }
        }.getOrNull()
        // The first name="value" in the manifest text gives the value: package="a.b" gives "a.b".
        fun attr(name: String) = manifest?.let { Regex("""$name="([^"]*)"""").find(it)?.groupValues?.get(1) }
        val pkg = attr("package") ?: return 1.also { out.append("Failure [INSTALL_PARSE_FAILED_NOT_APK: Failed to parse ${args.last()}]\n") }
        // A missing or non-numeric versionCode counts as 0.
        val code = attr("android:versionCode")?.toLongOrNull() ?: 0L
        val old = info(app, pkg)
        // An installed code of 5 against a new code of 3 fails unless -d is given; equal codes are
        // allowed.
        if (old != null && old.longVersionCode > code && "-d" !in args) {
            return 1.also { out.append("Failure [INSTALL_FAILED_VERSION_DOWNGRADE]\n") }
        }
        // The app's own live PackageInfo is changed in place, so it keeps its requested
        // permissions; any other package is replaced by a fresh PackageInfo that holds only a name
        // and a version.
        val info = if (pkg == app.packageName) shadowOf(app.packageManager).getInternalMutablePackageInfo(pkg) else PackageInfo()
        info.packageName = pkg
        info.versionName = attr("android:versionName")
        info.longVersionCode = code
        if (pkg != app.packageName) shadowOf(app.packageManager).installPackage(info)
        // -g grants everything the app requests, and it does so only for the app's own package.
        if ("-g" in args && pkg == app.packageName) shadowOf(app).grantPermissions(*info.requestedPermissions.orEmpty())
        out.append("Success\n")
        return 0
    }

    private fun settings(app: Application, args: List<String>, out: StringBuilder): Int {
        val cr = app.contentResolver
        // Every verb needs three arguments, and put also reads a fourth, the value; if any is
        // missing, the call fails with 255.
        val (verb, ns, key) = Triple(args[0], args[1], args[2])
        // The namespace is checked before the verb, so a bad namespace is reported first.
        if (ns !in listOf("secure", "global", "system")) throw Failure("Invalid namespace '$ns'")
        when (verb) {
            "get" -> out.append(
                when (ns) {
                    "secure" -> Settings.Secure.getString(cr, key)
                    "global" -> Settings.Global.getString(cr, key)
                    else -> Settings.System.getString(cr, key)
                } ?: "null",
            ).append('\n')
            "put" -> when (ns) {
                "secure" -> Settings.Secure.putString(cr, key, args[3])
                "global" -> Settings.Global.putString(cr, key, args[3])
                else -> Settings.System.putString(cr, key, args[3])
            }
            else -> throw Failure("Invalid command: $verb")
        }
        return 0
    }

    private fun am(app: Application, args: List<String>, out: StringBuilder): Int {
        when (args.firstOrNull()) {
            "start" -> {
                // Without -n, indexOf gives -1 and getOrNull(0) reads "start", which has no slash,
                // so unflattenFromString gives null and the call fails with 1; the same happens
                // when -n comes last.
                val cn = args.getOrNull(args.indexOf("-n") + 1)?.let(ComponentName::unflattenFromString)
                    ?: throw Failure("Error: no component given (-n)", 1)
                // This error is built ahead of time but is thrown only by the branches below.
                val missing = Failure("Error: Activity class {${cn.flattenToShortString()}} does not exist.", 1)
                // The Starting line is written before any check, so a failed start still leaves it
                // in .out.
                out.append("Starting: Intent { cmp=${cn.flattenToShortString()} }\n")
                when (cn.packageName) {
                    app.packageName -> {
                        // An unknown activity class makes getActivityInfo throw, and that is
                        // reported as missing.
                        runCatching { app.packageManager.getActivityInfo(cn, 0) }.getOrNull() ?: throw missing
                        // As on a phone, an activity already running comes to the front.
                        if (Host.running(cn) != null) out.append("Warning: Activity not started, its current task has been brought to the front\n")
                        // The launch happens whether or not the activity was already running.
                        Host.launch(app, Intent().setComponent(cn).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }
                    // Termux's first start unpacks its bootstrap; other apps do not run here.
                    "com.termux" -> {
                        installed(app, cn.packageName)
                        TermuxStandIn.open()
                    }
                    else -> info(app, cn.packageName) ?: throw missing
                }
            }
            // The stand-in Termux keeps no process running, and no other app runs here.
            "force-stop" -> installed(app, args[1])
            "set-standby-bucket" -> {
                installed(app, args[1])
                val usage = app.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
                // "rare" gives 40, and "25" gives 25.
                shadowOf(usage).setAppStandbyBucket(args[1], buckets[args[2]] ?: args[2].toInt())
            }
            else -> throw Failure("Unknown command: ${args.firstOrNull()}")
        }
        return 0
    }

    private fun appops(app: Application, args: List<String>, out: StringBuilder): Int {
        val pkg = args[1]
        // The package must exist for both set and get, or the call fails with 255.
        installed(app, pkg)
        when (args[0]) {
            "set" -> {
                val (op, mode) = args[2] to args[3]
                // Modes are recorded for every package, but only the app's own two ops below reach
                // Robolectric.
                appOps["$pkg $op"] = mode
                if (pkg == app.packageName) when (op) {
                    "SYSTEM_ALERT_WINDOW" -> ShadowSettings.setCanDrawOverlays(mode == "allow")
                    "REQUEST_INSTALL_PACKAGES" -> shadowOf(app.packageManager).setCanRequestPackageInstalls(mode == "allow")
                }
            }
            "get" -> {
                // The trailing space in the prefix keeps "com.a" from matching "com.ab" keys.
                // Without an op, every op of the package is listed; with one, only that op is
                // listed.
                val ops = appOps.filterKeys { it.startsWith("$pkg ") && (args.size < 3 || it == "$pkg ${args[2]}") }
                if (ops.isEmpty()) out.append("No operations.\n")
                // The key "com.a SYSTEM_ALERT_WINDOW" with mode allow prints "SYSTEM_ALERT_WINDOW:
                // allow".
                ops.forEach { (k, mode) -> out.append(k.substringAfter(' ')).append(": ").append(mode).append('\n') }
            }
            else -> throw Failure("Unknown command: ${args[0]}")
        }
        return 0
    }

    private fun deviceIdle(app: Application, args: List<String>, out: StringBuilder): Int {
        if (args.firstOrNull() != "whitelist") throw Failure("Unknown command: ${args.firstOrNull()}")
        val power = shadowOf(app.getSystemService(Context.POWER_SERVICE) as PowerManager)
        for (arg in args.drop(1)) {
            // Each argument's first character is the sign and is dropped: "+com.a" adds com.a, and
            // any other first character removes the package.
            val pkg = arg.drop(1)
            // An unknown package is reported in the output and skipped; the call still ends with
            // 0.
            if (info(app, pkg) == null) {
                out.append("Package not found: $pkg\n")
                continue
            }
            power.setIgnoringBatteryOptimizations(pkg, arg.startsWith("+"))
            out.append(if (arg.startsWith("+")) "Added: " else "Removed: ").append(pkg).append('\n')
        }
        return 0
    }

    private fun deviceConfig(args: List<String>, out: StringBuilder): Int {
        when (args.firstOrNull()) {
            "put" -> deviceConfig["${args[1]}/${args[2]}"] = args[3]
            "get" -> out.append(deviceConfig["${args[1]}/${args[2]}"] ?: "null").append('\n')
            "set_sync_disabled_for_tests" -> deviceConfig["sync_disabled_for_tests"] = args[1]
            else -> throw Failure("Invalid command: ${args.firstOrNull()}")
        }
        return 0
    }
}
