package com.zenmevo.donate

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * A [DisposableEffectResult] that removes the lifecycle observer once the
 * effect's disposal is requested.
 */
internal class LifecycleObserverDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Without this removal, the lifecycle keeps notifying the observer after the effect is
     * disposed.
     */
    override fun dispose() = owner.lifecycle.removeObserver(observer)
}
