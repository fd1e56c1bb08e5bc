/*
 * Short-lived activity that shows the system permission dialog for the id and permissions sent by
 * PermissionHelper, reports one all-or-nothing result and finishes. The completed flag records
 * whether a result was sent, so onDestroy can report denial when the activity closes without a
 * dialog result.
 */
package jp.dordenex.methings.device

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.core.app.ActivityCompat

class PermissionRequestActivity : Activity() {
    private var reqId: Int = -1
    private var completed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        reqId = intent.getIntExtra(EXTRA_REQ_ID, -1)
        val perms = intent.getStringArrayExtra(EXTRA_PERMISSIONS)
        if (reqId < 0 || perms.isNullOrEmpty()) {
            finish()
            return
        }
        ActivityCompat.requestPermissions(this, perms, reqId)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        completed = true
        // An empty grantResults, as when the request is interrupted, counts as denied.
        val allGranted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        PermissionHelper.onResult(reqId, allGranted)
        finish()
    }

    override fun onDestroy() {
        // Covers closing before any dialog result; a valid id with no permissions also ends here
        // as false.
        if (!completed && reqId >= 0) {
            PermissionHelper.onResult(reqId, false)
        }
        super.onDestroy()
    }

    companion object {
        const val EXTRA_REQ_ID = "req_id"
        const val EXTRA_PERMISSIONS = "permissions"
    }
}
