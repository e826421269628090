/*
 * Implements the Compose disposal step for a presence effect: it detaches the lifecycle observer,
 * stops and clears the heartbeat job, then launches presenceSetOffline for userId in the given
 * scope.
 */
package com.zenmevo

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class PresenceDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val scope: CoroutineScope,
    private val heartbeatJob: MutableState<Job?>,
    private val userId: String
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        heartbeatJob.value?.cancel()
        // Nulling the shared state after cancel keeps later readers from seeing a finished Job.
        heartbeatJob.value = null
        scope.launch {
            presenceSetOffline(userId)
        }
    }
}
