package io.github.soltavan.vcsrecomp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.Log;

/**
 * Game rumble through the phone's vibration motor. The native level is polled
 * every 33ms, scaled by the user's strength, and sent as 500ms one-shots; the
 * amplitude is re-sent only after a change of more than 12 or after 400ms.
 */
final class Rumble {

    private final Context context;
    private final Vibrator vibrator;
    /** FALSE on a vibrator without amplitude control: any nonzero level then buzzes
     *  at full. */
    private final boolean amplitude;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean on;
    private boolean resumed;
    private boolean paused;
    private float strength = 1f;
    private boolean running;

    /** What the motor is currently set to, so a steady level is not re-stamped. */
    private int sentAmp;
    private long sentMs;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running) return;
            poll();
            handler.postDelayed(this, 33);
        }
    };

    Rumble(Context context) {
        this.context = context;
        VibratorManager vm = context.getSystemService(VibratorManager.class);
        vibrator = vm == null ? null : vm.getDefaultVibrator();
        amplitude = vibrator != null && vibrator.hasAmplitudeControl();
        loadPrefs();
    }

    /** Is there a vibrator worth showing the toggle for? */
    static boolean available(Context context) {
        VibratorManager vm = context.getSystemService(VibratorManager.class);
        return vm != null && vm.getDefaultVibrator().hasVibrator();
    }

    void loadPrefs() {
        SharedPreferences p = TouchControls.prefs(context);
        on = p.getBoolean("rumble", true);
        // Out-of-range values are clamped: 150 reads as 1.0, -5 as 0.
        strength = Math.max(0, Math.min(100, p.getInt("rumble_strength", 100))) / 100f;
        update();
    }

    void setResumed(boolean resumed) {
        this.resumed = resumed;
        update();
    }

    void setPaused(boolean paused) {
        // Does not stop polling; poll() sends zero while paused, which cancels the motor.
        this.paused = paused;
    }

    /** Polls only while enabled, resumed and a vibrator is present. */
    private void update() {
        boolean want = on && resumed && vibrator != null && vibrator.hasVibrator();
        // Returns when nothing changed, so tick is never posted twice, which would double the poll
        // rate.
        if (want == running) return;
        running = want;
        if (want) {
            handler.post(tick);
        } else {
            handler.removeCallbacks(tick);
            stop();
        }
        Log.i("vcs", "[rumble] phone vibration " + (want ? "on" : "off")
                + (vibrator != null && !amplitude ? " (no amplitude control)" : ""));
    }

    private void stop() {
        // cancel() is issued only when something was sent.
        if (sentAmp != 0 && vibrator != null) vibrator.cancel();
        sentAmp = 0;
    }

    private void poll() {
        int packed = nativeLevel();
        // Two 16-bit levels are packed and the stronger wins: 0x80000000 gives 32768 / 65535 ≈
        // 0.5, so at full strength amp = round(127.5) = 128.
        float gta = Math.max(packed >>> 16, packed & 0xFFFF) / 65535f * strength;
        // No phone rumble while paused or while a real gamepad is in use.
        if (paused || TouchControls.nativeRealGamepad()) gta = 0f;
        // What the motor gets, 0..255. Zero is OFF.
        int amp = gta < 0.04f ? 0
                : amplitude ? Math.max(1, Math.min(255, Math.round(gta * 255f))) : 255;
        long now = SystemClock.uptimeMillis();
        if (amp == 0) {
            stop();
        } else if (Math.abs(amp - sentAmp) > 12 || now - sentMs > 400) {
            // vibrator is non-null here, since running requires it.
            vibrator.vibrate(VibrationEffect.createOneShot(500, amp));
            sentAmp = amp;
            sentMs = now;
        }
    }

    private static native int nativeLevel();
}
