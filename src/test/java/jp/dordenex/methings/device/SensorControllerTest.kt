package jp.dordenex.methings.device

import android.app.Application
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SensorControllerTest {
    @Test
    fun sensorsAreListedAndReadAsJson() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        val sm = shadowOf(context.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        // A phone's sensors carry a name and a vendor; Robolectric's leave them null.
        fun sensor(type: Int) = ShadowSensor.newInstance(type).also {
            ReflectionHelpers.setField(it, "mName", "sensor $type")
            ReflectionHelpers.setField(it, "mVendor", "test")
            sm.addSensor(it)
        }
        val accel = sensor(Sensor.TYPE_ACCELEROMETER)
        sensor(Sensor.TYPE_LIGHT)
        val sensors = SensorController(context)
        assertEquals(listOf("accelerometer", "light"), sensors.listSensors().map { it.key })

        // Unknown keys are dropped; the light sensor never reports, so only the accelerometer is read.
        val reading = async(Dispatchers.IO) { sensors.readSensors(listOf(" Accelerometer ", "light", "sonar"), 1000L) }
        while (sm.listeners.size < 2) delay(10)
        sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, floatArrayOf(0.12345f, 9.81f, -1f)).build(), accel)
        val json = reading.await()
        assertEquals(1, json.getInt("count"))
        assertEquals("[0.123,9.81,-1]", json.getJSONObject("readings").getJSONObject("accelerometer").getJSONArray("values").toString())
        assertEquals(0, sm.listeners.size)
        assertEquals("No matching sensors available", sensors.readSensors(listOf("sonar")).getString("note"))
    }
}
