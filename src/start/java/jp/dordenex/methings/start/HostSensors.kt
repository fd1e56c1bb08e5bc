/*
 * The phone's sensors and location: the host stands in for the sensor hub and the GPS of a phone
 * lying face up on a table. Robolectric's ShadowSensorManager keeps sensors and listeners but never
 * delivers events, and ShadowLocationManager gives a fix only once one is simulated; this part adds
 * the sensors, sends each listener an event on every turn of the loop, and simulates a fresh GPS fix
 * every second.
 */
package jp.dordenex.methings.start

import android.app.Application
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorBuilder
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensorManager
import org.robolectric.util.ReflectionHelpers

object HostSensors : HostPart {
    /** Where the phone lies: Tokyo Station, 40 m above sea level. */
    const val LATITUDE = 35.681236
    const val LONGITUDE = 139.767125

    /** The compass heading of the phone's top edge, degrees clockwise from magnetic north. */
    const val HEADING_DEG = 123.0

    private val types = listOf(
        Sensor.TYPE_ACCELEROMETER to "Accelerometer", Sensor.TYPE_GYROSCOPE to "Gyroscope",
        Sensor.TYPE_MAGNETIC_FIELD to "Magnetic Field", Sensor.TYPE_LIGHT to "Ambient Light",
        Sensor.TYPE_PRESSURE to "Barometer", Sensor.TYPE_ROTATION_VECTOR to "Rotation Vector",
        Sensor.TYPE_GAME_ROTATION_VECTOR to "Game Rotation Vector",
    )
    private var sensors = listOf<Sensor>()
    private var lastFixMs = 0L

    override fun install(app: Application) {
        val manager = shadowOf(app.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        // A phone's sensors carry a name and a vendor; Robolectric's leave them null.
        sensors = types.map { (type, name) ->
            SensorBuilder.newBuilder().setType(type).setName(name).build().also {
                ReflectionHelpers.setField(it, "mVendor", "me.things host")
                manager.addSensor(it)
            }
        }
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        lastFixMs = -1000
    }

    override fun turn(app: Application) {
        val manager = shadowOf(app.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        val nanos = SystemClock.elapsedRealtimeNanos()
        // Listeners come and go on the app's threads: hold the shadow's own lock while sending.
        synchronized(ReflectionHelpers.getStaticField<Any>(ShadowSensorManager::class.java, "listeners")) {
            for (sensor in sensors) {
                val event = SensorEventBuilder.newBuilder(sensor, values(sensor.type, nanos / 1e9))
                    .setTimestamp(nanos).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).build()
                manager.sendSensorEventToListeners(event, sensor)
            }
        }
        val now = SystemClock.elapsedRealtime()
        if (abs(now - lastFixMs) >= 1000) {
            lastFixMs = now
            shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(
                Location(LocationManager.GPS_PROVIDER).apply {
                    latitude = LATITUDE
                    longitude = LONGITUDE
                    altitude = 40.0
                    accuracy = 4.5f
                    time = System.currentTimeMillis()
                    elapsedRealtimeNanos = nanos
                },
            )
        }
    }

    /** The heading at time s (seconds): the table is still, the compass wanders by a few tenths of a degree. */
    private fun headingDeg(s: Double) = HEADING_DEG + 0.4 * sin(2 * PI * s / 20)

    private fun values(type: Int, s: Double): FloatArray {
        val h = Math.toRadians(headingDeg(s))
        val noise = 0.01 * sin(s * 7.3) + 0.005 * cos(s * 13.1)
        return when (type) {
            // Gravity on the screen's normal.
            Sensor.TYPE_ACCELEROMETER -> floats(0.02 * sin(s * 1.3) + noise, 0.03 * cos(s * 1.7) - noise, 9.806 + noise)
            // The slow wander of the heading, a turn about -z, plus the gyro's noise.
            Sensor.TYPE_GYROSCOPE -> floats(0.001 * noise, -0.001 * noise, -Math.toRadians(0.4 * 2 * PI / 20 * cos(2 * PI * s / 20)) + 0.001 * noise)
            // Tokyo's field: 30 uT toward magnetic north, 35 uT down.
            Sensor.TYPE_MAGNETIC_FIELD -> floats(-30 * sin(h) + noise * 20, 30 * cos(h) - noise * 20, -35.0 + noise * 20)
            Sensor.TYPE_LIGHT -> floats(320.0 + 4 * sin(s * 0.7))
            Sensor.TYPE_PRESSURE -> floats(1008.4 + 0.05 * sin(s / 30) + noise)
            // A turn of -heading about z as a unit quaternion (x, y, z, w), then the heading's accuracy in radians.
            Sensor.TYPE_ROTATION_VECTOR -> floats(0.0, 0.0, -sin(h / 2), cos(h / 2), 0.05)
            else -> floats(0.0, 0.0, -sin(h / 2), cos(h / 2))
        }
    }

    private fun floats(vararg v: Double) = FloatArray(v.size) { v[it].toFloat() }
}
