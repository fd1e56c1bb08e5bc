/*
 * Reads device sensors and location and returns them as JSON for callers running in coroutines. A
 * heading listener is registered once, the first time a heading is requested, and then keeps
 * publishing a yaw angle into a shared atomic value that later reads poll. readSensors works
 * differently: it registers temporary listeners, keeps the first event from each sensor, and
 * removes every listener before it returns. getLocation asks for permission, tries for a fresh fix
 * from the best enabled provider, and falls back to the newest last-known fix.
 */
package jp.dordenex.methings.device

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.CancellationSignal
import org.json.JSONArray
import org.json.JSONObject
import java.util.ArrayList
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.atan2
import kotlin.math.hypot
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * System services are looked up lazily, so building the controller does not touch them until a
 * method needs them.
 */
class SensorController(private val context: Context) {
    private val sensorManager: SensorManager by lazy {
        context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    }

    private val locationManager: LocationManager by lazy {
        context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    }

    /**
     * Becomes true once the heading listener is registered, and no code here sets it back, so the
     * registration lasts as long as this object.
     */
    private val headingRegistered = AtomicBoolean(false)
    /**
     * Stays null until the first rotation event arrives, and it is shared between the sensor
     * callback thread and readHeadingYawDeg.
     */
    private val latestHeadingYawDeg = AtomicReference<Double?>(null)
    private val headingListener =
        object : SensorEventListener {
            // The rotation matrix is a row-major 3x3 array, so r[2] and r[5] are the horizontal
            // components of the matrix's third column. atan2(x, y) then measures the angle from
            // the y axis toward the x axis. For example, fx=1 and fy=0 give 90 degrees.
            override fun onSensorChanged(event: SensorEvent) {
                val r = FloatArray(9)
                SensorManager.getRotationMatrixFromVector(r, event.values)
                var fx = -r[2].toDouble()
                var fy = -r[5].toDouble()
                // Fall back to another matrix axis when the first one is nearly vertical.
                if (hypot(fx, fy) < 0.25) {
                    fx = r[1].toDouble()
                    fy = r[4].toDouble()
                }
                val yaw = Math.toDegrees(atan2(fx, fy))
                // Maps any angle into [0, 360). For example, -90 becomes ((-90)+360)%360 = 270.
                val yawDeg = ((yaw % 360.0) + 360.0) % 360.0
                // Rounds to one decimal place: 123.456 becomes round(1234.56)/10 = 123.5.
                latestHeadingYawDeg.set(kotlin.math.round(yawDeg * 10.0) / 10.0)
            }

            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
        }

    // Key -> (sensor type, unit description)
    private val namedTypes: Map<String, Pair<Int, String>> =
        mapOf(
            "accelerometer" to (Sensor.TYPE_ACCELEROMETER to "m/s^2 [x,y,z]"),
            "gyroscope" to (Sensor.TYPE_GYROSCOPE to "rad/s [x,y,z]"),
            "magnetometer" to (Sensor.TYPE_MAGNETIC_FIELD to "uT [x,y,z]"),
            "light" to (Sensor.TYPE_LIGHT to "lux"),
            "pressure" to (Sensor.TYPE_PRESSURE to "hPa"),
            "proximity" to (Sensor.TYPE_PROXIMITY to "cm"),
            "gravity" to (Sensor.TYPE_GRAVITY to "m/s^2 [x,y,z]"),
            "linear_acceleration" to (Sensor.TYPE_LINEAR_ACCELERATION to "m/s^2 [x,y,z]"),
            "rotation_vector" to (Sensor.TYPE_ROTATION_VECTOR to "unitless [x,y,z,w]"),
            "step_counter" to (Sensor.TYPE_STEP_COUNTER to "steps"),
            "ambient_temperature" to (Sensor.TYPE_AMBIENT_TEMPERATURE to "C"),
            "relative_humidity" to (Sensor.TYPE_RELATIVE_HUMIDITY to "%"),
        )

    /**
     * Prefers the game rotation vector and uses the plain rotation vector only when it is absent.
     * Returns false only when neither sensor exists. compareAndSet makes sure that two callers
     * racing past the first check register the listener just once.
     */
    private fun ensureHeadingListenerStarted(): Boolean {
        if (headingRegistered.get()) return true
        val sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR)
            ?: sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
            ?: return false
        if (headingRegistered.compareAndSet(false, true)) {
            sensorManager.registerListener(headingListener, sensor, SensorManager.SENSOR_DELAY_UI)
        }
        return true
    }

    /**
     * Lists only the keys whose default sensor exists on the device, in the map's insertion order.
     */
    fun listSensors(): List<SensorSummary> {
        val out = ArrayList<SensorSummary>()
        for ((key, info) in namedTypes) {
            val (type, _) = info
            val s = sensorManager.getDefaultSensor(type) ?: continue
            out.add(
                SensorSummary(
                    key,
                    s.name,
                    s.vendor,
                    s.type,
                ),
            )
        }
        return out
    }

    suspend fun readSensors(
        requestedKeys: List<String>? = null,
        timeoutMs: Long = 1500L,
    ): JSONObject =
        withContext(Dispatchers.IO) {
            // A null or empty list selects a fixed default set. Otherwise keys are trimmed and
            // lowercased, so " Light " matches "light".
            val keys =
                if (requestedKeys.isNullOrEmpty()) {
                    listOf(
                        "accelerometer",
                        "gyroscope",
                        "magnetometer",
                        "light",
                        "proximity",
                        "pressure",
                        "rotation_vector",
                    )
                } else {
                    requestedKeys.map { it.trim().lowercase() }.distinct()
                }

            // Keys missing from namedTypes, and sensors the device lacks, are dropped without any
            // error.
            val sensorsToRead =
                keys.mapNotNull { k ->
                    val (type, unit) = namedTypes[k] ?: return@mapNotNull null
                    val sensor = sensorManager.getDefaultSensor(type) ?: return@mapNotNull null
                    Triple(k, sensor, unit)
                }
            // This result has a note instead of a count field.
            if (sensorsToRead.isEmpty()) {
                return@withContext JSONObject().put("readings", JSONObject()).put(
                    "note",
                    "No matching sensors available",
                )
            }

            // The map is concurrent because listener callbacks run on the sensor delivery thread,
            // while the result is assembled on the IO coroutine.
            val readings = ConcurrentHashMap<String, JSONObject>()
            val done = CompletableDeferred<Unit>()
            val listeners = ArrayList<SensorEventListener>()

            try {
                for ((key, sensor, unit) in sensorsToRead) {
                    val listener =
                        object : SensorEventListener {
                            override fun onSensorChanged(event: SensorEvent) {
                                // Only the first event from each sensor is kept; later events are
                                // ignored.
                                if (readings.containsKey(key)) return
                                val vals = JSONArray()
                                for (v in event.values) {
                                    // Round to three decimals.
                                    vals.put(kotlin.math.round(v * 1000.0) / 1000.0)
                                }
                                readings[key] =
                                    JSONObject()
                                        .put("values", vals)
                                        .put("unit", unit)
                                        .put("accuracy", event.accuracy)
                                // Completes once every selected sensor has reported at least once,
                                // which ends the wait early.
                                if (readings.size >= sensorsToRead.size) {
                                    done.complete(Unit)
                                }
                            }

                            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
                        }
                    listeners.add(listener)
                    sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_GAME)
                }

                // The timeout is clamped, so 50 becomes 200 and 30000 becomes 10000. If it
                // expires, the wait yields null and whatever readings have arrived are still
                // returned.
                val tm = timeoutMs.coerceIn(200L, 10_000L)
                withTimeoutOrNull(tm) { done.await() }
            } finally {
                for (l in listeners) {
                    runCatching { sensorManager.unregisterListener(l) }
                }
            }

            val out = JSONObject()
            val obj = JSONObject()
            for ((k, v) in readings) obj.put(k, v)
            // count can be smaller than the number of sensors requested when some of them did not
            // report before the timeout.
            out.put("count", readings.size).put("readings", obj)
            out
        }

    /**
     * Polls the shared yaw every 25 ms until the deadline; the timeout is not clamped. The first
     * call usually has to wait, because the listener was only just registered. Returns null if no
     * event arrives in time; the default of 350 ms allows about 14 polls.
     */
    suspend fun readHeadingYawDeg(timeoutMs: Long = 350L): Double? =
        withContext(Dispatchers.IO) {
            if (!ensureHeadingListenerStarted()) {
                return@withContext null
            }
            latestHeadingYawDeg.get()?.let { return@withContext it }
            val deadlineMs = System.currentTimeMillis() + timeoutMs
            while (System.currentTimeMillis() < deadlineMs) {
                val v = latestHeadingYawDeg.get()
                if (v != null) return@withContext v
                delay(25)
            }
            latestHeadingYawDeg.get()
        }

    @SuppressLint("MissingPermission")
    suspend fun getLocation(timeoutMs: Long = 6000L): Result<JSONObject> =
        withContext(Dispatchers.IO) {
            val need = listOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            )
            // Both fine and coarse location permissions are passed to the helper, and a false
            // result stops the call before any provider is used.
            val granted = PermissionHelper.ensurePermissions(context, need)
            if (!granted) {
                return@withContext Result.failure(
                    IllegalStateException("Location permission was denied. Grant Location permission in Setup."),
                )
            }

            // Providers are tried in the order fused, GPS, network, and only enabled ones count.
            // If none is enabled, the method goes straight to last-known fixes.
            val provider =
                when {
                    locationManager.isProviderEnabled("fused") -> "fused"
                    locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) -> LocationManager.GPS_PROVIDER
                    locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) -> LocationManager.NETWORK_PROVIDER
                    else -> null
                }

            var loc: Location? = null
            if (provider != null) {
                val deferred = CompletableDeferred<Location?>()
                val cancellationSignal = CancellationSignal()
                val executor = Executors.newSingleThreadExecutor()
                try {
                    // The callback runs on the single-thread executor and may deliver null, which
                    // simply completes the deferred with no fix.
                    locationManager.getCurrentLocation(provider, cancellationSignal, executor) { l ->
                        deferred.complete(l)
                    }
                    // The timeout is clamped to between 1 and 15 seconds, so the default of 6000
                    // stays 6000.
                    val tm = timeoutMs.coerceIn(1_000L, 15_000L)
                    loc = withTimeoutOrNull(tm) { deferred.await() }
                } catch (_: Exception) {
                    // fall back below
                } finally {
                    // Cancelling stops the pending request so the callback cannot arrive after
                    // this method returns. Shutting down the executor lets its thread end.
                    cancellationSignal.cancel()
                    executor.shutdown()
                }
            }

            // Also queries the passive provider. A provider that throws is skipped, and the newest
            // fix by time wins.
            if (loc == null) {
                // Fall back to last known.
                val candidates = listOf("fused", LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER)
                loc =
                    candidates.mapNotNull { p -> runCatching { locationManager.getLastKnownLocation(p) }.getOrNull() }
                        .maxByOrNull { it.time }
            }

            if (loc == null) {
                return@withContext Result.failure(
                    IllegalStateException("Unable to acquire location. Ensure GPS/Location is turned on."),
                )
            }

            val now = System.currentTimeMillis()
            Result.success(
                JSONObject().apply {
                    put("latitude", loc.latitude)
                    put("longitude", loc.longitude)
                    put("accuracy_m", loc.accuracy)
                    put("altitude_m", loc.altitude)
                    put("speed_mps", loc.speed)
                    put("provider", loc.provider ?: "unknown")
                    // Age is clamped to 0 in case the fix time is ahead of the current clock.
                    put("age_ms", (now - loc.time).coerceAtLeast(0))
                },
            )
        }

}
