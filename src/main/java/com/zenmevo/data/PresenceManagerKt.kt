@file:JvmName("PresenceManagerKt")

package com.zenmevo.data

/** Ventana en ms para dar por vivo el estado online. */
const val ONLINE_FRESHNESS_MS = 60_000L
