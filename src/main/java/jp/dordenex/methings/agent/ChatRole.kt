/*
 * Roles that tag the source of each chat entry.
 */
package jp.dordenex.methings.agent

enum class ChatRole { USER, ASSISTANT, TOOL, ERROR }
