/*
 * Suspends until the deferred receives OCR text boxes, then returns that list.
 */
package jp.dordenex.methings.device

import kotlinx.coroutines.CompletableDeferred

suspend fun awaitOcrResult(deferred: CompletableDeferred<List<OcrTextBox>>): List<OcrTextBox> =
    deferred.await()
