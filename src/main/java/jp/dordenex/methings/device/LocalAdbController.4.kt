/*
 * Copies a local file to a path reached through the ADB shell by first staging it in the app's
 * external files directory and then running a shell `cp` into place. The byte count is checked
 * three times: the local length, the staged copy, and the remote file as reported by the shell.
 * Every outcome is returned as a Result, never thrown.
 */
package jp.dordenex.methings.device

import android.content.Context
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

class LocalAdbController private constructor(private val context: Context) {

    companion object

    /**
     * On success the Result holds the remote byte count, which then equals the local length.
     */
    private suspend fun stageFileViaAdb(localFile: File, remotePath: String): Result<Long> {
        val expectedBytes = localFile.length()
        // length() gives 0 for a missing file too, so both cases stop here.
        if (expectedBytes <= 0L) {
            return Result.failure(IllegalStateException("Local file is empty: ${localFile.name}"))
        }

        // Stage via the external files dir, then `cp` into the remote path over the ADB shell.
        val extDir = context.getExternalFilesDir(null)
            ?: return Result.failure(IllegalStateException("External files directory unavailable"))
        extDir.mkdirs()
        val extFile = File(extDir, "adb_stage_${System.currentTimeMillis()}.apk")
        // Escape single quotes so the paths stay inside their single-quoted shell arguments.
        val quotedExtPath = extFile.absolutePath.replace("'", "'\\''")
        // For example, a'b becomes a'\''b, which the shell joins back into a'b.
        val quotedRemotePath = remotePath.replace("'", "'\\''")

        return try {
            FileInputStream(localFile).use { input ->
                FileOutputStream(extFile).use { output ->
                    input.copyTo(output, bufferSize = 64 * 1024)
                }
            }
            if (extFile.length() != expectedBytes) {
                // Early returns inside try still pass through finally, so the staged file is
                // removed.
                return Result.failure(
                    IllegalStateException(
                        "Temp stage copy size mismatch: expected=$expectedBytes got=${extFile.length()}"
                    )
                )
            }

            val cpRes = execShell("cp '$quotedExtPath' '$quotedRemotePath' && chmod 644 '$quotedRemotePath'", timeoutMs = 60000)
            if (!cpRes.ok) {
                return Result.failure(IllegalStateException("ADB cp failed: ${cpRes.error ?: cpRes.stdout}"))
            }

            val verify = execShell("stat -c %s '$quotedRemotePath' 2>/dev/null || wc -c < '$quotedRemotePath'", timeoutMs = 8000)
            // Output that is not a number becomes -1, which can never match the positive expected
            // size.
            val stagedBytes = verify.stdout.trim().toLongOrNull() ?: -1L
            if (stagedBytes != expectedBytes) {
                // Removes the remote file whose size did not match.
                execShell("rm -f '$quotedRemotePath'", timeoutMs = 5000)
                return Result.failure(
                    IllegalStateException("Staged file size mismatch: expected=$expectedBytes got=$stagedBytes")
                )
            }
            Result.success(stagedBytes)
        } catch (e: Exception) {
            Result.failure(IllegalStateException("Failed to stage file via ADB: ${e.message}", e))
        } finally {
            // runCatching keeps a failed delete from replacing the returned result.
            runCatching { extFile.delete() }
        }
    }

}
