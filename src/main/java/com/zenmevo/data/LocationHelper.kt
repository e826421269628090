/*
 * Gets a one-off device position. It checks for a location permission, prefers the freshest cached
 * fix, asks a provider for a new fix only when none is cached, and converts the result to
 * GeoLocation.
 */
package com.zenmevo.data

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.CancellationSignal
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume

/**
 * Reads the device location through Android's LocationManager.
 */
object LocationHelper {

    /**
     * Either the fine or the coarse permission alone is enough to pass this check.
     */
    fun hasLocationPermission(context: Context): Boolean =
        listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION).any {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }

    /**
     * The newest last known fix of the GPS, network and fused providers; failing that, one current
     * fix from an enabled provider, waiting at most 10 seconds. Null without permission or fix.
     */
    @SuppressLint("MissingPermission")
    suspend fun fetchCurrentLocation(context: Context): GeoLocation? {
        if (!hasLocationPermission(context)) return null
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        // Each provider is queried inside runCatching, so a provider that throws is skipped. Among
        // the fixes found, the one with the latest time wins.
        val last = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, "fused")
            .mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
            .maxByOrNull { it.time }
        val loc = last ?: run {
            // GPS is tried before network. With neither enabled, the method returns null at once.
            val provider = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
                .firstOrNull { runCatching { lm.isProviderEnabled(it) }.getOrDefault(false) } ?: return null
            // On timeout the coroutine is cancelled, which cancels the signal and the pending
            // request. A null fix from the provider also ends in null.
            withTimeoutOrNull(10_000) {
                suspendCancellableCoroutine<Location?> { cont ->
                    val signal = CancellationSignal()
                    cont.invokeOnCancellation { signal.cancel() }
                    LocationManagerCompat.getCurrentLocation(lm, provider, signal, ContextCompat.getMainExecutor(context)) {
                        cont.resume(it)
                    }
                }
            }
        } ?: return null
        return GeoLocation(latitude = loc.latitude, longitude = loc.longitude)
    }
}
