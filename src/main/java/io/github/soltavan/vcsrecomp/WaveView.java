package io.github.soltavan.vcsrecomp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.View;

import java.util.Calendar;

/**
 * Animated background: a sky gradient tinted by the time of day from the Palette, with four
 * drifting translucent wave bands.
 */
final class WaveView extends View {

    private final PowerManager power;

    private final Paint sky = new Paint();
    private final Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint band = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    private final long start = SystemClock.uptimeMillis();
    /**
     * This is a placeholder. The first onDraw always rebuilds the tint, because tintAt starts at
     * 0.
     */
    private int[] tint = Palette.sky()[3];
    private long tintAt;
    private int paletteGen = -1;
    private boolean running, visible;

    /** Starts or stops the animation loop. */
    void setRunning(boolean running) {
        this.running = running;
        schedule();
    }

    /** The loop only runs while the window is visible. */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        visible = visibility == View.VISIBLE;
        schedule();
    }

    /** Replaces any pending tick with one on the next animation frame, when running and visible. */
    private void schedule() {
        // Removing any pending tick first keeps a single loop alive when both callers schedule.
        removeCallbacks(tick);
        if (running && visible) postOnAnimation(tick);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        tintAt = 0;   // the gradient is sized to the view; rebuild it rather than stretch it.
    }

    /** Linear blend of two 0xRRGGBB colours; 't' runs 0 -> 'b'. */
    private static int mix(int a, int b, float t) {
        int r = Math.round(Color.red(a) + (Color.red(b) - Color.red(a)) * t);
        int g = Math.round(Color.green(a) + (Color.green(b) - Color.green(a)) * t);
        int bl = Math.round(Color.blue(a) + (Color.blue(b) - Color.blue(a)) * t);
        // The result carries no alpha byte; alpha() adds one. Mixing 0x000000 with 0xFFFFFF at 0.5
        // gives 0x808080, since 127.5 rounds to 128.
        return (r << 16) | (g << 8) | bl;
    }

    private static int alpha(float a, int rgb) {
        // The alpha is clamped to 0..255. The crest's 0.20 * 2.2 = 0.44 becomes 112.
        return (Math.max(0, Math.min(255, Math.round(a * 255))) << 24) | (rgb & 0xffffff);
    }

    // Hours of the day at which each Palette.sky() entry applies; between them the tint is
    // smooth-stepped rather than blended linearly.
    private static final float[] HOURS = {0f, 6f, 9f, 17f, 20f, 24f};

    /** Rebuilds the sky shaders at most once a minute, or when the palette changes. */
    private void updateTint(int w, int h) {
        long now = System.currentTimeMillis();
        if (tintAt != 0 && now - tintAt < 60000 && paletteGen == Palette.generation()) return;
        tintAt = now;
        paletteGen = Palette.generation();
        int[][] shades = Palette.sky();
        int base = Palette.GLASS;

        Calendar calendar = Calendar.getInstance();
        float hour = calendar.get(Calendar.HOUR_OF_DAY) + calendar.get(Calendar.MINUTE) / 60f;
        int i = 0;
        while (i < HOURS.length - 2 && hour >= HOURS[i + 1]) i++;
        float t = (hour - HOURS[i]) / (HOURS[i + 1] - HOURS[i]);
        // The smoothstep has zero slope at both ends, so the tint shows no visible kink at each
        // listed hour.
        t = t * t * (3 - 2 * t);
        tint = new int[4];
        for (int c = 0; c < 4; c++) tint[c] = mix(shades[i][c], shades[i + 1][c], t);

        sky.setShader(new LinearGradient(0, 0, 0, h,
            new int[]{ alpha(1, tint[0]), alpha(1, tint[1]), alpha(1, base) },
            new float[]{ 0, 0.62f, 1 }, Shader.TileMode.CLAMP));

        float cx = w * 0.72f, cy = h * 0.62f, r = Math.max(w, h) * 0.7f;
        // A faint radial glow in tint[2] behind the bands.
        glow.setShader(new RadialGradient(cx, cy, r, alpha(0.22f, tint[2]), 0, Shader.TileMode.CLAMP));
    }

    /** Three layered sines: enough ripple to read as surface, little enough to stay calm. */
    private static float wave(float x, float t, float phase, float amp, float h) {
        // The weights sum to 1, so the offset stays within ±amp·h. With amp 0.075 and h 2000, that
        // is ±150 px.
        return h * amp * (0.55f * (float)Math.sin(2.1f * x + 0.35f * t + phase)
            + 0.30f * (float)Math.sin(4.7f * x - 0.52f * t + 1.7f * phase)
            + 0.15f * (float)Math.sin(9.3f * x + 0.81f * t + phase * 0.6f));
    }

    private static final int STEPS = 48;

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        // This returns before any shader is built from a zero size.
        if (w == 0 || h == 0) return;
        updateTint(w, h);

        canvas.drawRect(0, 0, w, h, sky);
        canvas.drawRect(0, 0, w, h, glow);

        // The time comes from uptime since construction, not since the last start, so the wave
        // resumes further along after a pause.
        float t = (SystemClock.uptimeMillis() - start) / 1000f;

        float[][] bands = {   // horizon, amplitude, thickness, phase, shade index, strength
            { 0.58f,  0.06f,  0.070f, 0.0f, 2f, 0.16f },
            { 0.63f,  0.075f, 0.045f, 1.9f, 3f, 0.18f },
            { 0.67f,  0.05f,  0.090f, 3.7f, 2f, 0.10f },
            { 0.72f,  0.065f, 0.030f, 5.1f, 3f, 0.20f },
        };

        // On a view whose shorter side is 1080 px, the stroke is 1.8 px. It is never thinner than
        // 1.5 px.
        float stroke = Math.max(1.5f, Math.min(w, h) / 600f);

        for (float[] b: bands) {
            int shade = tint[(int)b[4]];
            float top = b[0] * h;
            float thickness = b[2] * h;

            // band fill
            path.rewind();
            for (int i = 0; i <= STEPS; i++) {
                float x = (float)i / STEPS;
                // lift ranges from 0.2 to 1.0, so the top edge sits between 0.2 and 1.0
                // thicknesses above the wave.
                float lift = 0.40f * (float)Math.sin(3.0f * x + 0.30f * t + b[3]) + 0.60f;
                float y = top + wave(x, t, b[3], b[1], h) - lift * thickness;
                if (i == 0) path.moveTo(0, y); else path.lineTo(x * w, y);
            }
            // The lower edge runs right to left so that the two edges close into one polygon. Its
            // time and phase terms must match the crest line below, or the crest drifts off the
            // fill.
            for (int i = STEPS; i >= 0; i--) {
                float x = (float)i / STEPS;
                float y = top + wave(x, t * 1.07f, b[3] + 0.4f, b[1], h) + thickness * 0.5f;
                path.lineTo(x * w, y);
            }
            path.close();
            band.setColor(alpha(b[5], shade));
            canvas.drawPath(path, band);

            // crest line along the band's lower edge
            path.rewind();
            for (int i = 0; i <= STEPS; i++) {
                float x = (float)i / STEPS;
                float y = top + wave(x, t * 1.07f, b[3] + 0.4f, b[1], h) + thickness * 0.5f;
                if (i == 0) path.moveTo(0, y); else path.lineTo(x * w, y);
            }
            line.setStrokeWidth(stroke);
            // Blended toward Palette.INK and stronger than the band fill.
            line.setColor(alpha(b[5] * 2.2f, mix(shade, Palette.INK, 0.35f)));
            canvas.drawPath(path, line);
        }

        // Power save halves the frame rate (about 15 fps instead of 30) rather than stopping the wave.
        if (running && visible) {
            boolean saver = power != null && power.isPowerSaveMode();
            removeCallbacks(tick);
            // Each frame posts the next one, so the loop continues only while onDraw runs.
            postOnAnimationDelayed(tick, saver ? 66 : 33);
        }
    }

    private final Runnable tick;

    WaveView(Context context) {
        super(context);
        power = context.getSystemService(PowerManager.class);
        // The tick only invalidates; it is onDraw that posts the next tick.
        tick = () -> invalidate();
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeCap(Paint.Cap.ROUND);
    }
}
