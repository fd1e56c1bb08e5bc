package com.google.android.gms.internal.mlkit_genai_prompt

/**
 * Returns the model's token limit.
 */
internal suspend fun tokenLimit(model: GenerativeModelImpl): Any? = model.getTokenLimit()
