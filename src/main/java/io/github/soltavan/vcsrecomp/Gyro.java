/*
 * Turns gyroscope rotation rates into look deltas passed to TouchControls.nativeLook. loadPrefs
 * reads and clamps the saved settings, then calls update, which registers or unregisters the
 * sensor listener from the resumed flag, the mode and whether a gyroscope exists; setResumed feeds
 * the lifecycle state into the same check. Each sensor event is scaled by the time since the
 * previous one, kept in lastNs. Resetting lastNs to 0 whenever listening toggles or blocking
 * changes makes the next event only record a timestamp instead of applying a large stale interval.
 */
package io.github.soltavan.vcsrecomp;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;

final class Gyro implements SensorEventListener {
    /**
     * Look units per radian at sensitivity 1.0, so a 0.5 rad turn moves the view by 200 units.
     */
    private static final float COUNTS_PER_RADIAN = 400;
    /**
     * These values index MODE_NAMES, and loadPrefs clamps the stored mode into this range.
     */
    static final int OFF = 0, AIMING = 1, ALWAYS = 2;
    static final String[] MODE_NAMES = {"Off", "While aiming", "Always"};
    static final String[] AXIS_NAMES = {"Turn the phone", "Lean it (wheel)"};

    private final View host;
    private final SensorManager sensors;
    private final Sensor gyro;
    private int mode, axis;
    private float sens;
    private boolean invertX, invertY;
    private boolean resumed, listening, blocked;
    /**
     * Timestamp in nanoseconds of the previous event; 0 means none has been seen yet.
     */
    private long lastNs;

    Gyro(View host) {
        this.host = host;
        sensors = host.getContext().getSystemService(SensorManager.class);
        gyro = sensors != null ? sensors.getDefaultSensor(Sensor.TYPE_GYROSCOPE) : null;
        loadPrefs();
    }

    /**
     * Static so the gyroscope can be checked for without building a Gyro or touching preferences.
     */
    static boolean available(Context context) {
        SensorManager s = context.getSystemService(SensorManager.class);
        return s != null && s.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null;
    }

    void loadPrefs() {
        SharedPreferences p = TouchControls.prefs(host.getContext());
        mode = Math.max(OFF, Math.min(ALWAYS, p.getInt("gyro", OFF)));
        // The setting is a percentage clamped to 10..400, so a stored 250 gives 2.5 and a stored
        // 1000 gives 4.0.
        sens = Math.max(10, Math.min(400, p.getInt("gyro_sens", 100))) / 100f;
        // Any stored value other than 1 falls back to axis 0.
        axis = p.getInt("gyro_axis", 0) == 1 ? 1 : 0;
        invertX = p.getBoolean("gyro_invert_x", false);
        invertY = p.getBoolean("gyro_invert_y", false);
        update();
    }

    void setResumed(boolean r) { resumed = r; update(); }
    /**
     * Clearing lastNs means the first event after the flag changes sets a fresh time base and
     * moves nothing.
     */
    void setBlocked(boolean b) { blocked = b; lastNs = 0; }

    private void update() {
        boolean want = resumed && mode != OFF && gyro != null;
        // Returning when nothing changed keeps the listener from being registered twice or logged
        // again.
        if (want == listening) return;
        listening = want;
        lastNs = 0;
        if (want) sensors.registerListener(this, gyro, SensorManager.SENSOR_DELAY_GAME);
        else sensors.unregisterListener(this);
        Log.i("vcs", "[gyro] " + (want ? "on (" + MODE_NAMES[mode] + ")" : "off")
                + (gyro == null ? ": no gyroscope" : ""));
    }

    @Override
    public void onSensorChanged(SensorEvent e) {
        long prev = lastNs;
        // Timestamps 20,000,000 ns apart give dt = 0.02 s; with no previous timestamp dt is 0 and
        // the event is skipped.
        float dt = prev != 0 ? (e.timestamp - prev) * 1e-9f : 0;
        lastNs = e.timestamp;
        // lastNs is already updated, so a gap longer than 0.1 s, such as after blocking ends, is
        // dropped and the next event measures from here.
        if (dt <= 0 || dt > 0.1f || blocked || !TouchControls.nativeLookWanted()) return;
        if (mode == AIMING && (TouchControls.nativeGameState() & TouchControls.STATE_AIMING) == 0) return;

        Display disp = host.getDisplay();
        // With no display attached, the code assumes landscape rotation 90.
        int rot = disp != null ? disp.getRotation() : Surface.ROTATION_90;
        float sx = e.values[0], sy = e.values[1], sz = e.values[2], x, y;
        // remap the sensor axes to the current screen rotation
        switch (rot) {
            case Surface.ROTATION_90: x = sx; y = -sy; break;
            case Surface.ROTATION_180: x = -sy; y = -sx; break;
            case Surface.ROTATION_270: x = -sx; y = sy; break;
            default: x = sy; y = sx;
        }
        // Axis 1 takes the horizontal rate from the sensor's z value whatever the rotation; axis 0
        // uses the remapped x.
        float yaw = axis == 1 ? sz : x;
        // At sens 1.0 and dt 0.02, s is 8, so a yaw of 0.5 rad/s gives dx = -4.
        float s = sens * COUNTS_PER_RADIAN * dt;
        float dx = -yaw * s * (invertX ? -1 : 1);
        float dy = -y * s * (invertY ? -1 : 1);
        if (dx != 0 || dy != 0) TouchControls.nativeLook(dx, dy);
    }

    @Override public void onAccuracyChanged(Sensor s, int a) {}
}
