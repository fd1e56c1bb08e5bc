/*
 * Exercises the sensor, location and motor tools through the tool registry, on the host that
 * Host.install sets up before each test. The sensor test checks listing, filtered reads and the
 * location fix against HostSensors' constants. The motor test opens a serial board, drives it
 * through motor_pwm_init, motor_pid_drive and raw MicroPython, and reads the PWM duties back to
 * confirm the board stopped.
 */
package jp.dordenex.methings.device

import android.Manifest
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import jp.dordenex.methings.MethingsApp
import jp.dordenex.methings.agent.ToolCall
import jp.dordenex.methings.start.Host
import jp.dordenex.methings.start.HostSensors
import jp.dordenex.methings.usb.UsbSerialTest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorBuilder

/** The phone's sensors and location, and the board's motors steering on its heading, through the tools on the host. */
@RunWith(RobolectricTestRunner::class)
class SensorsAndMotorsTest {
    private val app = RuntimeEnvironment.getApplication() as MethingsApp

    /**
     * Runs one tool inside Host.serve, fails on an error result with its text as the message, and
     * parses the text as JSON.
     */
    private fun json(name: String, args: String = "{}"): JSONObject =
        Host.serve(app) { app.toolRegistry.execute(ToolCall("c1", name, JSONObject(args))) }
            .also { assertFalse(it.text, it.isError) }.text.let(::JSONObject)

    @Before
    fun install() = Host.install(app)

    @Test
    fun sensorsAndLocationGiveThePhonesValues() {
        val listed = json("sensor_list").getJSONArray("sensors")
        assertEquals(listOf("accelerometer", "gyroscope", "magnetometer", "light", "pressure", "rotation_vector"),
            List(listed.length()) { listed.getJSONObject(it).getString("key") })
        assertEquals("Accelerometer", listed.getJSONObject(0).getString("name"))

        // Unknown keys are dropped; a sensor that never reports is left out when the read times out.
        val sensors = shadowOf(app.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        // A proximity sensor is registered but never reports, and "sonar" matches no sensor, so
        // only accelerometer and light of the four names give readings.
        sensors.addSensor(SensorBuilder.newBuilder().setType(Sensor.TYPE_PROXIMITY).build())
        val read = json("sensor_read", """{"sensors":"accelerometer, light, proximity, sonar"}""")
        assertEquals(2, read.getInt("count"))
        val readings = read.getJSONObject("readings")
        // About 9.81 on the accelerometer's third axis and about 320 on light; after the read no
        // listener may stay registered.
        assertEquals(9.81, readings.getJSONObject("accelerometer").getJSONArray("values").getDouble(2), 0.05)
        assertEquals(320.0, readings.getJSONObject("light").getJSONArray("values").getDouble(0), 5.0)
        assertTrue(sensors.listeners.isEmpty())
        // A request that matches nothing returns a note instead of readings.
        assertEquals("No matching sensors available", json("sensor_read", """{"sensors":"sonar"}""").getString("note"))

        // location_get needs both location permissions granted.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val fix = json("location_get")
        assertEquals(HostSensors.LATITUDE, fix.getDouble("latitude"), 1e-6)
        assertEquals(HostSensors.LONGITUDE, fix.getDouble("longitude"), 1e-6)
        assertEquals("gps", fix.getString("provider"))
        assertTrue(fix.toString(), fix.getLong("age_ms") < 10_000)
    }

    @Test
    fun motorsSteerOnTheHeadingAndStopTheBoard() {
        UsbSerialTest.attachBoard(app)
        json("serial_open")
        // MicroPython that prints each motor's duty_u16 and the first motor's PWM frequency.
        val duties = """{"code":"print([m.duty_u16() for m in _M], _M[0].freq())"}"""
        try {
            // Pins 25 and 26 drive the left motor forward and back, 32 and 33 the right, at 1000
            // Hz.
            val init = json("motor_pwm_init", """{"left_fwd":25,"left_rev":26,"right_fwd":32,"right_rev":33,"freq_hz":1000}""")
            assertEquals("motors ready\n", init.getString("stdout"))

            // 90 degrees left of the target: the integral trim saturates, the time ends the drive, the board stops.
            val drive = json("motor_pid_drive", """{"target_yaw_deg":${HostSensors.HEADING_DEG + 90},"duration_ms":1000}""")
            assertEquals("duration_elapsed", drive.getString("stop_reason"))
            // The host heading stays at HEADING_DEG throughout, so the 90 degree error holds the
            // trim at 0.25 until the one-second duration ends.
            assertEquals(HostSensors.HEADING_DEG, drive.getDouble("yaw_deg"), 1.0)
            assertEquals(0.25, drive.getDouble("trim"), 1e-9)
            // All four duties are zero once the drive has ended.
            assertEquals("[0, 0, 0, 0] 1000\n", json("mpy_exec", duties).getString("stdout"))

            // A drive that no new drv() follows is stopped by the board's watchdog timer.
            assertEquals("[32767, 0, 0, 32767] 1000\n",
                json("mpy_exec", """{"code":"drv(0.5, -0.5, 100); print([m.duty_u16() for m in _M], _M[0].freq())"}""").getString("stdout"))
            // Wait well past the 100 ms so the watchdog has stopped the motors.
            Thread.sleep(400)
            assertEquals("[0, 0, 0, 0] 1000\n", json("mpy_exec", duties).getString("stdout"))
        } finally {
            // Close the port even when an assertion fails.
            json("serial_close")
        }
    }
}
