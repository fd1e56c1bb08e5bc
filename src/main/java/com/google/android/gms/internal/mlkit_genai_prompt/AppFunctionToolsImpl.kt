/*
 * Exposes the app functions found through an App Functions client as tool declarations for the
 * model, and runs the model's tool calls against them. getAppFunctions runs discovery under a
 * mutex. It checks platform support and the package filter, searches for functions, drops disabled
 * ones and those returning a PendingIntent, gives each survivor a unique model name, and caches
 * both the declarations and a name-to-function map. executeAppFunction goes through invokeCall,
 * which starts discovery if it has not run, looks up the called name, converts the arguments,
 * executes the function and turns the outcome into a "result" or "error" map. Every discovery and
 * every call records an outcome, an error category and the elapsed clock time to the metrics
 * logger.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import android.os.Build
import android.util.Log
import androidx.appfunctions.AppFunctionException
import androidx.appfunctions.AppFunctionSearchSpec
import androidx.appfunctions.ExecuteAppFunctionRequest
import androidx.appfunctions.ExecuteAppFunctionResponse
import androidx.appfunctions.metadata.AppFunctionParcelableTypeMetadata
import androidx.appfunctions.metadata.AppFunctionMetadata
import com.google.mlkit.genai.common.FunctionCall
import com.google.mlkit.genai.prompt.AppFunctionTools
import com.google.mlkit.genai.prompt.FunctionResponsePart
import com.google.mlkit.genai.schema.tools.FunctionDeclaration
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

private const val TAG = "AppFunctionTools"

/**
 * Offers the device's app functions to the model as tools, through App Functions.
 *
 * Each exposed function becomes a [FunctionDeclaration]. Discovery runs once and is cached;
 * functions the user has disabled and functions whose return type is an
 * `android.app.PendingIntent` are left out.
 */
class AppFunctionToolsImpl(

  /** The client through which app functions are found and invoked. */
  private val client: AppFunctionBridge,

  /**
   * Restricts which app functions are exposed based on their package name.
   *
   *  - `null`: No restriction (all packages are allowed).
   *  - `emptySet()`: Block all packages.
   */
  private val packageFilter: Set<String>?,

  private val logger: AppFunctionMetricsLogger = GenAiPromptMetricsLogger("genai-prompt"),

  private val clock: () -> Long = SystemClockProvider,
) : AppFunctionTools {

  /** True once [getAppFunctions] has run and its result is in [functionDeclarations]. */
  @Volatile
  private var discovered = false

  /**
   * Serializes getAppFunctions so that concurrent callers cannot run discovery twice. The volatile
   * fields let isAppFunction and invokeCall read the results without taking the lock.
   */
  private val mutex = Mutex()

  /** Each exposed model function name mapped to the app function it invokes. */
  @Volatile
  private var functionsByName: Map<String, FunctionEntry> = emptyMap()

  /** The declarations offered to the model. */
  @Volatile
  private var functionDeclarations: List<FunctionDeclaration> = emptyList()

  /** The package scope captured when this instance was created. */
  private val scope: PackageScope =
    when {
      // A null filter maps to all packages, an empty set to none, one name to single and two or
      // more to multiple. For example, a set of two package names gives
      // PACKAGE_SCOPE_MULTIPLE_PACKAGES.
      packageFilter == null -> PackageScope.PACKAGE_SCOPE_ALL_PACKAGES
      packageFilter.isEmpty() -> PackageScope.PACKAGE_SCOPE_NONE
      packageFilter.size == 1 -> PackageScope.PACKAGE_SCOPE_SINGLE_PACKAGE
      else -> PackageScope.PACKAGE_SCOPE_MULTIPLE_PACKAGES
    }

  /**
   * Records one discovery attempt, with the duration taken as the clock difference from
   * startNanos. Early exits leave toolCount and skippedCount at zero.
   */
  private fun logOutcome(
    outcome: CallOutcome,
    startNanos: Long,
    toolCount: Int = 0,
    skippedCount: Int = 0,
    error: ErrorCategory = ErrorCategory.ERROR_CATEGORY_UNSPECIFIED,
  ) {
    logger.record(
      outcome = outcome,
      error = error,
      discoveryDurationNanos = clock() - startNanos,
      packageScope = scope,
      appFunctionCount = toolCount,
      skippedCount = skippedCount,
    )
  }

  override suspend fun executeAppFunction(functionCall: FunctionCall): FunctionResponsePart {
    // Timing starts before invokeCall, so the recorded duration includes any discovery that the
    // call triggers.
    val startNanos = clock()
    val result: ExecutionResult = invokeCall(functionCall)
    logger.recordCall(result.outcome, result.error, clock() - startNanos)
    return result.response
  }

  override suspend fun getAppFunctions(): List<FunctionDeclaration> =
    mutex.withLock {
      // A cached result is returned even when it is empty. A caller that waited on the mutex
      // therefore gets the first caller's result without searching again.
      if (discovered) return functionDeclarations
      val startNanos = clock()

      // This case is cached through storeDeclarations, so later calls return the empty list
      // without checking availability again.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || !client.isAvailable()) {
        Log.w(TAG, "App functions are not available on this device; offering no tools.")
        logOutcome(CallOutcome.OUTCOME_UNAVAILABLE, startNanos)
        return storeDeclarations(emptyList())
      }
      // An explicitly empty filter skips the search entirely and is logged as a success with zero
      // tools.
      if (packageFilter != null && packageFilter.isEmpty()) {
        Log.w(TAG, "The package name filter is empty; offering no tools.")
        logOutcome(CallOutcome.OUTCOME_SUCCESS, startNanos)
        return storeDeclarations(emptyList())
      }
      val functions =
        try {
          client.searchFunctions(AppFunctionSearchSpec(packageNames = packageFilter))
        } catch (exception: CancellationException) {
          // Rethrow cancellation rather than treating it as a failed discovery.
          throw exception
        } catch (exception: Exception) {
          val error: ErrorCategory
          if (exception is AppFunctionException) {
            Log.w(TAG, "Discovery failed: ${exception.messageOf()}.")
            error = exception.category()
          } else {
            Log.w(TAG, "Could not read the device's app functions.", exception)
            error = ErrorCategory.ERROR_CATEGORY_UNSPECIFIED
          }
          logOutcome(
            CallOutcome.OUTCOME_DISCOVERY_FAILED,
            startNanos,
            error = error,
          )
          // Not cached, so a later call runs discovery again.
          return emptyList()
        }
      // The set of disabled function names. If reading the states fails it is empty, and then no
      // function is excluded as disabled.
      val disabled = fetchStates(functions)
      // Sorting by package and then by id fixes the order in which candidate names enter the names
      // set, so each run of discovery sees the functions in the same order.
      val ordered = functions.sortedWith(compareBy(ToolSortKeyPackage, ToolSortKeyId))
      // Qualification is on whenever functions may come from more than one package, that is with
      // no filter or with two or more names. A single-package filter turns it off.
      val qualify = packageFilter == null || packageFilter.size > 1

      // Turn each app function into a declaration the model can call, with a name built to be
      // unique.
      val names = LinkedHashSet<String>()
      val declarations = mutableListOf<FunctionDeclaration>()
      val byName = LinkedHashMap<String, FunctionEntry>()
      for (function in ordered) {
        // Disabled functions are matched by their name against the functionName values collected
        // in fetchStates.
        if (function.name in disabled) continue
        val responseType = function.response.valueType
        val components = function.packageMetadata.components
        // The response type may be a reference into the package's components, so it is resolved
        // before the PendingIntent check.
        val resolvedType = FunctionTypeValidator.resolveReference(responseType, components)
        val returnsPendingIntent =
          resolvedType is AppFunctionParcelableTypeMetadata &&
            resolvedType.qualifiedName == "android.app.PendingIntent"
        if (!returnsPendingIntent) {
          // The names set holds only the names of accepted declarations, because a name is added
          // only after the mapper returns non-null.
          val modelName = FunctionSchemaHelper.uniqueName(function.packageName, function.id, names, qualify)
          val declaration = FunctionDeclarationMapper.toDeclaration(function, modelName)
          // A function the mapper cannot describe is dropped and counted among the skipped.
          if (declaration != null) {
            names.add(modelName)
            declarations.add(declaration)
            byName[modelName] = FunctionEntry(function, declaration)
          }
        }
      }

      // The map is written before storeDeclarations sets discovered. A reader that sees discovered
      // as true therefore also sees this map.
      functionsByName = byName
      logOutcome(
        outcome = CallOutcome.OUTCOME_SUCCESS,
        startNanos = startNanos,
        toolCount = declarations.size,
        skippedCount = functions.size - declarations.size,
      )
      return storeDeclarations(declarations)
    }

  /**
   * Before discovery the map is empty, so this returns false for every name.
   */
  override fun isAppFunction(name: String): Boolean = name in functionsByName

  /** Routes a model tool-call to a guarded App Functions invocation. */
  private suspend fun invokeCall(functionCall: FunctionCall): ExecutionResult {
    // Availability is checked on every call, whatever discovery has cached.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || !client.isAvailable()) {
      return errorResponse(
        functionCall,
        "App functions are unavailable on this device",
        CallOutcome.OUTCOME_UNAVAILABLE,
        ErrorCategory.ERROR_CATEGORY_UNSPECIFIED,
      )
    }
    // Runs discovery on first use. If the search fails, nothing is cached, the map stays empty and
    // the lookup below reports the function as not found.
    if (!discovered) getAppFunctions()

    val entry =
      functionsByName[functionCall.name]
        ?: return errorResponse(
          functionCall,
          "The app function could not be found",
          CallOutcome.OUTCOME_FUNCTION_NOT_FOUND,
          ErrorCategory.ERROR_CATEGORY_UNSPECIFIED,
        )

    return invokeFunction(entry.metadata, functionCall)
  }

  /** Runs one resolved app function and shapes its outcome into the information the model sees. */
  private suspend fun invokeFunction(
    metadata: AppFunctionMetadata,
    functionCall: FunctionCall,
  ): ExecutionResult {
    // The label that names this function in log messages.
    val label = FunctionDeclarationMapper.appFunctionLabel(metadata.id)
    // Each argument value is converted by toPlainValue, and the argument names are kept as keys.
    val arguments = functionCall.arguments.mapValues { (_, value) -> value.toPlainValue() }
    val data =
      try {
        // Arguments that do not fit the function's parameters surface as IllegalArgumentException.
        // Its message, when present, is passed to the model as the error text.
        AppFunctionDataConverter.toAppFunctionData(metadata, arguments)
      } catch (exception: IllegalArgumentException) {
        return errorResponse(
          functionCall,
          exception.message ?: "The arguments did not fit the function",
          CallOutcome.OUTCOME_INVALID_ARGUMENTS,
          ErrorCategory.ERROR_CATEGORY_UNSPECIFIED,
        )
      }
    val response =
      try {
        // The request targets the package and id recorded in the discovered metadata, not names
        // supplied by the model.
        client.execute(
          ExecuteAppFunctionRequest(functionIdentifier = metadata.id, functionParameters = data, targetPackageName = metadata.packageName),
        )
      } catch (exception: CancellationException) {
        // Cancellation is rethrown so that the coroutine stops instead of the call being reported
        // as failed.
        throw exception
      } catch (exception: Exception) {
        return invocationFailure(label, functionCall, exception)
      } ?: return errorResponse(
        functionCall,
        "App functions are unavailable on this device",
        CallOutcome.OUTCOME_UNAVAILABLE,
        ErrorCategory.ERROR_CATEGORY_UNSPECIFIED,
      )

    return when (response) {
      is ExecuteAppFunctionResponse.Success -> successResponse(metadata, label, functionCall, response)
      is ExecuteAppFunctionResponse.Error -> {
        // Errors returned by the app are logged, and the text from appError is what the model
        // sees.
        Log.w(TAG, "App function $label failed with ${response.error.messageOf()}.")
        errorResponse(
          functionCall,
          appError(response.error),
          CallOutcome.OUTCOME_APP_ERROR,
          response.error.category(),
        )
      }
    }
  }

  /** Reports an invocation that threw instead of returning a result. */
  private fun invocationFailure(
    label: String,
    functionCall: FunctionCall,
    exception: Exception,
  ): ExecutionResult {
    // The exception is classified the same way as in discovery: an AppFunctionException supplies
    // its own category, and anything else is unspecified.
    val error: ErrorCategory
    if (exception is AppFunctionException) {
      Log.w(TAG, "App function $label failed: ${exception.messageOf()}.")
      error = exception.category()
    } else {
      Log.w(TAG, "App function $label could not be invoked.", exception)
      error = ErrorCategory.ERROR_CATEGORY_UNSPECIFIED
    }
    return errorResponse(
      functionCall,
      "The app function could not be invoked",
      CallOutcome.OUTCOME_INVOCATION_FAILED,
      error,
    )
  }

  /**
   * Reads which of [functions] the user has disabled.
   *
   * On failure it logs and returns the empty set.
   */
  private suspend fun fetchStates(functions: List<AppFunctionMetadata>): Set<String> {
    // Skips the client call when there is nothing to look up.
    if (functions.isEmpty()) return emptySet()
    return try {
      val states = client.getFunctionStates(functions.map { it.name })
      val disabled = mutableSetOf<String>()
      for (state in states) {
        if (!state.isEnabled) {
          disabled.add(state.functionName)
        }
      }
      disabled
    } catch (exception: CancellationException) {
      throw exception
    } catch (exception: Exception) {
      if (exception is AppFunctionException) {
        Log.w(TAG, "Reading states failed: ${exception.messageOf()}.")
      } else {
        Log.w(TAG, "Could not read the app functions' states.", exception)
      }
      // On failure, every function is treated as enabled.
      emptySet()
    }
  }

  /**
   * Shapes a successful invocation's return value for the model.
   *
   * A value that cannot be read, or an empty one from a function whose return type holds screens,
   * becomes an error.
   */
  private fun successResponse(
    metadata: AppFunctionMetadata,
    label: String,
    functionCall: FunctionCall,
    success: ExecuteAppFunctionResponse.Success,
  ): ExecutionResult {
    val responseType = metadata.response.valueType
    val content: Any? =
      try {
        // A RuntimeException while reading means the returned data does not fit the metadata, and
        // it is reported as an unreadable result.
        AppFunctionDataConverter.readReturnValue(metadata, success.returnValue)
      } catch (exception: RuntimeException) {
        Log.w(TAG, "App function $label returned a value that does not match its metadata.", exception)
        return errorResponse(
          functionCall,
          "The app function returned a value that could not be read",
          CallOutcome.OUTCOME_UNREADABLE_RESULT,
          ErrorCategory.ERROR_CATEGORY_UNSPECIFIED,
        )
      }
    // A null value or an empty map counts as nothing to show. Such a result is an error only when
    // the return type holds a PendingIntent. With any other type, a null value is still a success
    // whose result is null.
    val nothingToShow = content == null || content is Map<*, *> && content.isEmpty()
    if (nothingToShow && FunctionTypeValidator.hasPendingIntent(responseType, metadata.packageMetadata.components)) {
      Log.w(TAG, "App function $label returned only screens, which are not values to read.")
      return errorResponse(
        functionCall,
        "The app function returned screens rather than a value",
        CallOutcome.OUTCOME_UNDELIVERABLE_RESULT,
        ErrorCategory.ERROR_CATEGORY_UNSPECIFIED,
      )
    }
    // The value is sent under the key "result", with the call's id and name echoed back so the
    // model can match the reply to its request.
    return ExecutionResult(
      FunctionResponsePart(
        functionCall.id,
        functionCall.name,
        mapOf("result" to content),
      ),
      CallOutcome.OUTCOME_SUCCESS,
      ErrorCategory.ERROR_CATEGORY_UNSPECIFIED,
    )
  }

  /** Builds a [FunctionResponsePart] carrying a single human-readable `error` string. */
  private fun errorResponse(
    functionCall: FunctionCall,
    errorMessage: String,
    outcome: CallOutcome,
    error: ErrorCategory,
  ): ExecutionResult =
    ExecutionResult(
      FunctionResponsePart(
        functionCall.id,
        functionCall.name,
        mapOf("error" to errorMessage),
      ),
      outcome,
      error,
    )

  /** Records the discovery [declarations] and flips the one-shot guard, then returns them. */
  private fun storeDeclarations(declarations: List<FunctionDeclaration>): List<FunctionDeclaration> {
    // Declarations are stored before the flag is set, so the fast path in getAppFunctions never
    // returns a list older than the flag.
    functionDeclarations = declarations
    discovered = true
    return declarations
  }
}
