/*
 * As a DisposableEffect result, dispose() detaches the observer from the owner's lifecycle when
 * the effect leaves composition or its keys change.
 */
package jp.dordenex.methings.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class TermuxCliObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
