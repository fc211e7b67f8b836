/*
 * Caches the newest fix from the GPS and network providers and reports it only while it is fresh.
 * start registers one listener on each enabled provider, with callbacks on the main looper, and
 * seeds the cache from the last known fix; stop removes the listener. currentGeoPoint reads the
 * cached fix from any thread. Without the permission, start does nothing and currentGeoPoint keeps
 * returning null.
 */
package os.vehicle.bridge.telemetry

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import androidx.core.content.ContextCompat

/**
 * Mantiene la última posición conocida a partir de los proveedores de ubicación del sistema.
 *
 * El listener almacena el resultado y [currentGeoPoint] lo lee. Requiere el permiso
 * `ACCESS_FINE_LOCATION`.
 */
class LocationTracker(private val context: Context) {

    /**
     * heading is the fix's bearing in degrees, or null when the fix carries none.
     */
    data class GeoPoint(val lat: Double, val lon: Double, val heading: Double?)

    /**
     * Volatile because the listener writes it on the main thread while callers of currentGeoPoint
     * read it from other threads.
     */
    @Volatile private var latest: Location? = null
    private var manager: LocationManager? = null

    private val listener = LocationListener { location -> latest = location }

    private fun hasPermission(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED

    fun start() {
        // Returns silently, so start must be called again once permission is granted.
        if (!hasPermission()) return
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return
        manager = lm
        for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            // A provider that throws counts as disabled. Both providers feed one listener, so the
            // cache holds whichever fix arrived last, not the most accurate one.
            if (runCatching { lm.isProviderEnabled(provider) }.getOrDefault(false)) {
                lm.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M,
                    listener, Looper.getMainLooper())
            }
        }
        // Semilla con la última fix conocida.
        if (latest == null) {
            // A last-known fix may be old; currentGeoPoint's age check filters it. Any exception
            // leaves the cache null.
            latest = runCatching {
                lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                    ?: lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            }.getOrNull()
        }
    }

    fun stop() {
        // The cached fix is kept, so after stop currentGeoPoint keeps returning it until it ages
        // out.
        manager?.removeUpdates(listener)
        manager = null
    }

    /** La posición más reciente, o `null` si aún no hay fix o es muy antigua. */
    fun currentGeoPoint(): GeoPoint? {
        val loc = latest ?: return null
        // Example: a fix stamped at 100000 read at 161000 is 61000 ms old, which exceeds 60000, so
        // null is returned; at 160000 the fix is still returned.
        if (System.currentTimeMillis() - loc.time > MAX_FIX_AGE_MS) return null
        return GeoPoint(
            lat = loc.latitude,
            lon = loc.longitude,
            heading = if (loc.hasBearing()) loc.bearing.toDouble() else null,
        )
    }

    private companion object {
        /**
         * Asks for updates at most once per second with no minimum movement.
         */
        const val MIN_TIME_MS = 1000L
        const val MIN_DISTANCE_M = 0f
        /** Una fix más vieja que esto se considera obsoleta. */
        const val MAX_FIX_AGE_MS = 60_000L
    }
}
