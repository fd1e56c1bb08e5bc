/*
 * Describes a tool by its name, its description and a JSON object holding its parameter schema.
 */
package jp.dordenex.methings.agent

import org.json.JSONObject

data class ToolSpec(
    val name: String,
    val description: String,
    val parametersSchema: JSONObject,
)
