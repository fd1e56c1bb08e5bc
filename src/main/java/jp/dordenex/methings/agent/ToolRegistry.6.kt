/*
 * Builds the agent's tool results and JSON-schema tool specs, and holds executor delegates and
 * shared manager singletons that all receive the application context. The ok and err helpers copy
 * a ToolCall's id and name into a ToolResult, while prop, obj and tool nest field schemas into the
 * object schema that a ToolSpec carries.
 */
package jp.dordenex.methings.agent

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

class ToolRegistry(
  private val context: Context,
) {
  /**
   * The delegates and singletons below receive this application context rather than the context
   * passed in.
   */
  private val appContext = context.applicationContext
  private val logsToolExecutorDelegate = AgentLogsToolExecutor(appContext)
  private val embodimentToolExecutorDelegate = AgentEmbodimentToolExecutor(appContext)
  private val networkToolExecutorDelegate = AgentNetworkToolExecutor(appContext)

  private val embodiment = EmbodimentStore(appContext)
  private val embeddings = EmbeddingsManager.getInstance(appContext)
  private val bleOpManager = BleOperationManager.getInstance(appContext)
  private val sensorManager = SensorManager.getInstance(appContext)
  private val hardwareManager = HardwareManager.getInstance(appContext)
  private val machineTunerManager = MachineTunerManager.getInstance(appContext)

  data class InstantSnapshot(
    val base64Jpeg: String,
    val savedPath: String,
    val keyframeId: String?,
    val x: Double?,
    val y: Double?,
    val yawDeg: Double?,
    val pitchDeg: Double?,
    val poseSummary: String,
  )

  private fun ok(call: ToolCall, text: String): ToolResult = ToolResult(call.id, call.name, content = text, isError = false)

  /**
   * The error content is a one-key JSON object, e.g. err(call, "bad") gives {"error":"bad"}, and
   * JSONObject escapes any quotes in msg.
   */
  private fun err(call: ToolCall, msg: String): ToolResult =
    ToolResult(call.id, call.name, content = JSONObject().put("error", msg).toString(), isError = true)

  private fun tool(name: String, description: String, properties: JSONObject, required: List<String> = emptyList()): ToolSpec {
    val schema = JSONObject().apply {
      put("type", "object")
      put("properties", properties)
      // When nothing is required, the "required" key is left out rather than written as an empty
      // array.
      if (required.isNotEmpty()) put("required", JSONArray(required))
    }
    return ToolSpec(name = name, description = description, inputSchemaJson = schema)
  }

  private fun obj(vararg pairs: Pair<String, JSONObject>): JSONObject {
    val o = JSONObject()
    // A repeated key keeps only its last schema, because put replaces the earlier value.
    for ((k, v) in pairs) o.put(k, v)
    return o
  }

  /**
   * For example, prop("string", "Path") yields {"type":"string","description":"Path"}.
   */
  private fun prop(type: String, description: String): JSONObject =
    JSONObject().put("type", type).put("description", description)
}
