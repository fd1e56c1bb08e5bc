/*
 * Decides whether an app function's data type metadata can carry a PendingIntent parcelable
 * anywhere in its tree. hasPendingIntent resolves the top-level type, then walks arrays, object
 * properties and allOf compositions through containsPendingIntent. Each allOf is first merged into
 * one object by flattenAllOf, and resolveReference follows reference chains through
 * components.dataTypes. A one-element IntArray budget is shared by the walk and by flattening, so
 * both draw from the same 1024-visit allowance. Running out of depth or budget answers true.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import androidx.appfunctions.metadata.AppFunctionAllOfTypeMetadata
import androidx.appfunctions.metadata.AppFunctionArrayTypeMetadata
import androidx.appfunctions.metadata.AppFunctionComponentsMetadata
import androidx.appfunctions.metadata.AppFunctionDataTypeMetadata
import androidx.appfunctions.metadata.AppFunctionObjectTypeMetadata
import androidx.appfunctions.metadata.AppFunctionParcelableTypeMetadata
import androidx.appfunctions.metadata.AppFunctionReferenceTypeMetadata

internal object FunctionTypeValidator {

  /**
   * Resolve a possibly-nested reference chain to its final concrete type metadata.
   *
   * Cycle-guarded: a `$ref` pointing back at an already-visited name returns null rather than
   * looping forever.
   */
  fun resolveReference(
    type: AppFunctionDataTypeMetadata,
    components: AppFunctionComponentsMetadata,
  ): AppFunctionDataTypeMetadata? {
    var current = type
    val visited = mutableSetOf<String>()
    while (current is AppFunctionReferenceTypeMetadata) {
      // add returns false for a name already seen, so a chain A to B to A yields null.
      if (!visited.add(current.referenceDataType)) return null
      // A name missing from components also yields null, the same result as a cycle.
      current = components.dataTypes[current.referenceDataType] ?: return null
    }
    // A type that is not a reference comes back unchanged.
    return current
  }

  /**
   * Returns true if any element nested in the type is a PendingIntent parcelable, or if part of
   * the type tree can't be checked within the depth and node limits.
   */
  fun hasPendingIntent(
    type: AppFunctionDataTypeMetadata,
    components: AppFunctionComponentsMetadata,
  ): Boolean {
    // Single-element array so every recursive call decrements one shared counter rather than a
    // copy.
    val nodeBudget = intArrayOf(MAX_VISITED_NODES)
    return when (val resolved = resolveReference(type, components)) {
      null -> false
      is AppFunctionParcelableTypeMetadata -> resolved.qualifiedName == PENDING_INTENT_CLASS_NAME
      is AppFunctionArrayTypeMetadata -> {
        // Children of the top-level type start at depth 0, so the top level itself does not count
        // toward the depth limit.
        containsPendingIntent(resolved.itemType, components, nodeBudget, depth = 0)
      }
      is AppFunctionObjectTypeMetadata -> {
        resolved.properties.values.any {
          containsPendingIntent(it, components, nodeBudget, depth = 0)
        }
      }
      is AppFunctionAllOfTypeMetadata -> {
        // A composition that cannot be merged is answered conservatively with true.
        val merged = flattenAllOf(resolved, components, nodeBudget, depth = 0) ?: return true
        merged.properties.values.any {
          containsPendingIntent(it, components, nodeBudget, depth = 0)
        }
      }
      else -> false
    }
  }

  /**
   * Merge an allOf composition into a single object metadata by unioning each conjunct's
   * properties and required lists, resolving reference entries against [components].
   * Conjuncts that aren't objects are skipped.
   *
   * Returns null if a referenced type is missing, a nested allOf can't be flattened, or the node
   * budget or depth limit is exhausted.
   */
  fun flattenAllOf(
    type: AppFunctionAllOfTypeMetadata,
    components: AppFunctionComponentsMetadata,
    remaining: IntArray,
    depth: Int,
  ): AppFunctionObjectTypeMetadata? {
    if (depth >= MAX_NESTING_DEPTH) return null
    val mergedProperties = LinkedHashMap<String, AppFunctionDataTypeMetadata>()
    val mergedRequired = LinkedHashSet<String>()
    for (entry in type.matchAll) {
      // Each conjunct costs one unit of the budget shared with containsPendingIntent.
      if (remaining[0] <= 0) return null
      remaining[0]--
      val asObject: AppFunctionObjectTypeMetadata? = when (entry) {
        is AppFunctionReferenceTypeMetadata -> {
          // A missing name aborts the whole merge. Only one lookup is done, so a target that is
          // itself a reference, or any non-object, becomes null and is skipped.
          val target = components.dataTypes[entry.referenceDataType] ?: return null
          target as? AppFunctionObjectTypeMetadata
        }
        is AppFunctionObjectTypeMetadata -> entry
        is AppFunctionAllOfTypeMetadata -> {
          // Failure of a nested merge fails the outer merge too.
          flattenAllOf(entry, components, remaining, depth + 1) ?: return null
        }
        else -> null
      }
      if (asObject == null) continue
      // A later conjunct's property replaces an earlier one of the same name. Required names are
      // deduplicated in first-seen order.
      mergedProperties.putAll(asObject.properties)
      mergedRequired.addAll(asObject.required)
    }
    return AppFunctionObjectTypeMetadata(
      mergedProperties,
      mergedRequired.toList(),
      type.qualifiedName,
      false,
      "",
    )
  }

  private fun containsPendingIntent(
    type: AppFunctionDataTypeMetadata,
    components: AppFunctionComponentsMetadata,
    nodeBudget: IntArray,
    depth: Int,
  ): Boolean {
    // Depth guard: a deeply nested but non-cyclic chain must not overflow the stack; a tree too
    // deep to check is treated as containing a PendingIntent.
    if (depth >= MAX_NESTING_DEPTH) return true
    // Overall visit budget across the entire walk, so a branchy tree that stays under the depth
    // cap is still bounded; running out is treated the same way.
    if (nodeBudget[0] <= 0) return true
    // Charged before resolving, so every node visited costs one unit, including ones that later
    // resolve to null.
    nodeBudget[0]--
    val resolved = resolveReference(type, components) ?: return false
    return when (resolved) {
      is AppFunctionParcelableTypeMetadata -> {
        // Matches only on the exact qualified class name.
        resolved.qualifiedName == PENDING_INTENT_CLASS_NAME
      }
      is AppFunctionArrayTypeMetadata -> {
        containsPendingIntent(resolved.itemType, components, nodeBudget, depth + 1)
      }
      is AppFunctionObjectTypeMetadata -> {
        resolved.properties.values.any {
          containsPendingIntent(it, components, nodeBudget, depth + 1)
        }
      }
      is AppFunctionAllOfTypeMetadata -> {
        val merged = flattenAllOf(resolved, components, nodeBudget, depth + 1) ?: return true
        merged.properties.values.any {
          containsPendingIntent(it, components, nodeBudget, depth + 1)
        }
      }
      else -> false
    }
  }

  // Maximum nesting depth walked; deeper type trees are treated conservatively.
  private const val MAX_NESTING_DEPTH = 32
  // Wide (non-cyclic) trees can be branchy yet never exceed the depth cap — an array of N model
  // fields each `$ref`ing the same `Model`, for instance, is expanded once per field — so total
  // visits are capped as well.
  private const val MAX_VISITED_NODES = 1024
  private const val PENDING_INTENT_CLASS_NAME = "android.app.PendingIntent"
}
