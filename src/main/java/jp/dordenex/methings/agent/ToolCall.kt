/*
 * One tool invocation, with its id, name, JSON arguments and optional extra content.
 */
package jp.dordenex.methings.agent

import org.json.JSONObject

data class ToolCall(
    val id: String,
    val name: String,
    val arguments: JSONObject,
    val extraContent: JSONObject? = null,
)
