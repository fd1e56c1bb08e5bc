package com.google.android.gms.internal.mlkit_genai_prompt

/**
 * Runs the given suspending block and returns its result.
 */
internal suspend fun invokeBlock(block: suspend () -> Any?): Any? = block()
