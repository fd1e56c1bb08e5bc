/*
 * Wraps the platform AppFunctionManager behind AppFunctionBridge. The manager is looked up once,
 * on first use. When it cannot be obtained, every search or state call returns an empty list and
 * execution returns null.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import android.content.Context
import android.util.Log
import androidx.appfunctions.AppFunctionManager
import androidx.appfunctions.AppFunctionSearchSpec
import androidx.appfunctions.ExecuteAppFunctionRequest
import androidx.appfunctions.ExecuteAppFunctionResponse

class AppFunctionTools(private val context: Context) : AppFunctionBridge {
    /**
     * Built on first access only. If getInstance throws, the exception is logged and null is
     * cached, so later calls never retry the lookup.
     */
    private val managerLazy = lazy {
        try {
            AppFunctionManager.getInstance(context)
        } catch (e: Exception) {
            Log.w("AppFunctionTools", "AppFunctionManager unavailable", e)
            null
        }
    }

    private val appFunctionManager: AppFunctionManager? by managerLazy

    override fun isAvailable(): Boolean {
        // Reading the delegate here may run the lazy lookup, so the first call can log the
        // warning.
        return appFunctionManager != null
    }

    override suspend fun searchFunctions(spec: AppFunctionSearchSpec): List<AppFunctionMetadata> {
        return appFunctionManager?.searchAppFunctions(spec) ?: emptyList()
    }

    override suspend fun getFunctionStates(
        targetFunctions: List<FunctionVersionKey>
    ): List<AppFunctionState> {
        return appFunctionManager?.getAppFunctionStates(targetFunctions) ?: emptyList()
    }

    override suspend fun executeFunction(
        request: ExecuteAppFunctionRequest
    ): ExecuteAppFunctionResponse? {
        // Yields null rather than a response when no manager exists.
        return appFunctionManager?.executeAppFunction(request)
    }
}
