/*
 * Converts function-call argument values into plain Kotlin values, turns an AppFunctionException
 * into a message string, and builds identifier-style names. toSafeName swaps disallowed characters
 * one for one, and buildBoundedName keeps the tail of each input, so the end of a long name
 * survives the 64-character cap.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import androidx.appfunctions.AppFunctionException
import com.google.mlkit.genai.common.FunctionArgValue

/**
 * Recursive, so nesting is kept: a ListValue holding an IntValue 3 and a MapValue with key "k" and
 * StringValue "v" becomes listOf(3, mapOf("k" to "v")).
 */
internal fun FunctionArgValue.toPlainValue(): Any =
  when (this) {
    is FunctionArgValue.StringValue -> value
    is FunctionArgValue.BoolValue -> value
    is FunctionArgValue.IntValue -> value
    is FunctionArgValue.DoubleValue -> value
    is FunctionArgValue.LongValue -> value
    is FunctionArgValue.ListValue -> values.map { it.toPlainValue() }
    is FunctionArgValue.MapValue -> map.mapValues { it.value.toPlainValue() }
  }

internal fun AppFunctionException.describeError(): String {
  // A blank message such as "  " counts as missing, so the result comes from defaultErrorMessage
  // instead.
  val message = errorMessage?.takeUnless { it.isBlank() }
  if (message != null) return message
  return defaultErrorMessage(this)
}

/**
 * Length is preserved because each character maps to exactly one output character, e.g. "a.b c"
 * becomes "a_b_c".
 */
internal fun String.toSafeName(): String =
  this.map { if (it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' || it == '_' || it == '-') it else '_' }
    .joinToString("")

/** Builds a name of at most 64 characters that starts with a letter or an underscore. */
internal fun buildBoundedName(primary: String, secondary: String, index: Int = 0): String {
  // With no secondary, the result is the last 64 characters of primary. If that starts with a
  // digit or '-', or is empty, "_" is prepended to only the last 63, so "9abc" becomes "_9abc" and
  // the total still fits in 64.
  if (secondary.isEmpty()) {
    val trimmed: String = primary.takeLast(64)
    val firstChar = trimmed.firstOrNull()
    return if (firstChar == null || !(firstChar in 'a'..'z' || firstChar in 'A'..'Z' || firstChar == '_')) {
      "_${primary.takeLast(63)}"
    } else {
      trimmed
    }
  }

  // Same rule as above, applied to secondary when primary is empty.
  if (primary.isEmpty()) {
    val trimmed: String = secondary.takeLast(64)
    val firstChar = trimmed.firstOrNull()
    return if (firstChar == null || !(firstChar in 'a'..'z' || firstChar in 'A'..'Z' || firstChar == '_')) {
      "_${secondary.takeLast(63)}"
    } else {
      trimmed
    }
  }

  // Both parts present: primary keeps its last 31 characters, leaving room for the joining
  // underscore and the secondary tail.
  val primaryTrimmed = primary.takeLast(31)
  val primaryPrefix =
    if (
      primaryTrimmed.firstOrNull() != null &&
        (primaryTrimmed.first() in 'a'..'z' ||
          primaryTrimmed.first() in 'A'..'Z' ||
          primaryTrimmed.first() == '_')
    ) {
      ""
    } else {
      "_"
    }
  // 32 covers the 31 primary characters plus the separator. Without a prefix, secondary gets 32
  // characters (31 + 1 + 32 = 64). With the "_" prefix it gets 31 (1 + 31 + 1 + 31 = 64).
  val secondaryBudget = 64 - primaryPrefix.length - 32
  val secondaryTrimmed = secondary.takeLast(secondaryBudget.coerceAtLeast(0))
  return "${primaryPrefix}${primaryTrimmed}_${secondaryTrimmed}"
}
