/*
 * Unregisters the given observer from its owner's lifecycle when Compose disposes the effect that
 * returned this object, so the observer stops receiving lifecycle events.
 */
package com.zalvolio.notificationassistant.ui.screens.settings

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class ObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
