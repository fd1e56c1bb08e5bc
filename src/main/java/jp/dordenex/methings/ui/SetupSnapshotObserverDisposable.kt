/*
 * Removes the given lifecycle observer when Compose disposes this effect result, on leaving
 * composition or a key change, so events stop reaching it.
 */
package jp.dordenex.methings.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class SetupSnapshotObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
