package com.zenmevo.data

/**
 * A stored position; either coordinate may be null when the stored map lacks it.
 */
data class GeoLocation(val latitude: Double?, val longitude: Double?) {
    fun toMap(): Map<String, Any?> = mapOf("latitude" to latitude, "longitude" to longitude)
}
