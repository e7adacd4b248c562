/*
 * Tests the Compass plugin end to end through the bridge. Robolectric's shadow SensorManager
 * registers fake sensors before the app starts and pushes readings to whatever listener the plugin
 * registered. The first test runs availability, start with a location, a heading event, a location
 * change and stop in that order, because each step relies on the listener or declination set by
 * the one before. The second test shows that start is refused when only an accelerometer exists.
 */
package com.obvilio.muslim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class CompassPluginTest {

    /**
     * Fetches the application's sensor service on every call, so both helpers below act on the
     * same shadow manager.
     */
    private static SensorManager sensors() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Creates a sensor of the given type and adds it to the shadow manager's sensor list. The
     * tests call this before AppHarness.start, so the sensors are present from launch.
     */
    private static Sensor addSensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        shadowOf(sensors()).addSensor(sensor);
        return sensor;
    }

    /**
     * Delivers one reading to every registered listener of that sensor, stamped with high accuracy
     * and the current elapsed-realtime nanoseconds.
     */
    private static void send(Sensor sensor, float... values) {
        shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(values).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH)
                .setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
    }

    /**
     * Fails with the whole result JSON as the message when success is false, so a refused call
     * shows its error; otherwise returns the data payload.
     */
    private static JSONObject data(JSONObject result) throws Exception {
        assertTrue(result.toString(), result.getBoolean("success"));
        return result.getJSONObject("data");
    }

    @Test
    public void headingsReachTheWebLayerWithTheDeclinationOfTheLocation() throws Exception {
        Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = addSensor(Sensor.TYPE_MAGNETIC_FIELD);
        AppHarness app = AppHarness.start();

        JSONObject available = data(app.call("Compass", "isAvailable"));
        assertTrue(available.getBoolean("available"));
        assertTrue(available.getBoolean("magnetometerAvailable"));
        assertFalse(available.getBoolean("gyroscopeAvailable"));
        assertEquals("accel_mag", available.getString("fusionSource"));

        JSONObject started = data(app.call("Compass", "start",
                new JSONObject().put("lat", 48.8566).put("lng", 2.3522)));
        // For Paris the test accepts only a declination strictly between 0 and 5 degrees.
        double parisDeclination = started.getDouble("declination");
        assertTrue(parisDeclination > 0 && parisDeclination < 5);
        // The plugin instance itself is the SensorEventListener, so finding it registered on the
        // magnetometer proves that start subscribed.
        assertTrue(shadowOf(sensors()).hasListener((android.hardware.SensorEventListener) app.bridge.getPlugin("Compass").getInstance(), magnetometer));

        // The listener is posted so its callback id can be awaited again for heading events; the
        // first awaitResult runs before any reading is sent, and its value is not used.
        String headings = app.post("Compass", "addListener", new JSONObject().put("eventName", "heading"));
        app.awaitResult(headings);
        // Lying flat, the top of the device pointing to magnetic north.
        send(accelerometer, 0f, 0f, 9.81f);
        // Gravity along +z with a field of y 20 and z -42 puts the horizontal field along the
        // device's top edge, so the magnetic heading is about 0. The true heading is then 0 plus
        // the declination, checked to within one degree.
        send(magnetometer, 0f, 20f, -42f);
        JSONObject heading = data(app.awaitResult(headings));
        assertEquals(0, heading.getDouble("magneticHeading"), 1.0);
        assertEquals(parisDeclination, heading.getDouble("declination"), 1e-6);
        assertEquals(parisDeclination, heading.getDouble("trueHeading"), 1.0);
        assertTrue(heading.has("compassState"));
        assertTrue(heading.getBoolean("magFieldInWindow"));

        JSONObject moved = data(app.call("Compass", "setLocation",
                new JSONObject().put("lat", 21.4225).put("lng", 39.8262)));
        // Moving to the second location must shift the declination by more than half a degree, the
        // delta given to assertNotEquals.
        assertNotEquals(parisDeclination, moved.getDouble("declination"), 0.5);
        // Latitude 91 is outside -90..90, so it is refused with INVALID_LOCATION instead of
        // returning a declination.
        assertEquals("INVALID_LOCATION", app.call("Compass", "setLocation",
                new JSONObject().put("lat", 91).put("lng", 0)).getJSONObject("error").getString("message"));

        app.call("Compass", "stop");
        // After stop the plugin must no longer be registered for the magnetometer.
        assertFalse(shadowOf(sensors()).hasListener((android.hardware.SensorEventListener) app.bridge.getPlugin("Compass").getInstance(), magnetometer));
    }

    @Test
    public void withoutAMagnetometerThereIsNoCompass() throws Exception {
        addSensor(Sensor.TYPE_ACCELEROMETER);
        AppHarness app = AppHarness.start();
        // With no magnetometer, isAvailable reports false, and start fails with NO_MAGNETOMETER
        // even though a valid location is given.
        assertFalse(data(app.call("Compass", "isAvailable")).getBoolean("available"));
        assertEquals("NO_MAGNETOMETER", app.call("Compass", "start",
                new JSONObject().put("lat", 48.8566).put("lng", 2.3522)).getJSONObject("error").getString("message"));
    }
}
