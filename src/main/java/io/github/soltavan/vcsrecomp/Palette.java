package io.github.soltavan.vcsrecomp;

import android.animation.ValueAnimator;
import android.view.animation.DecelerateInterpolator;

/**
 * The colour table for the UI. The live values are plain statics; {@link #fadeTo}
 * blends them from the current colours to another game's scheme.
 */
final class Palette {

    /** A colour scheme. Sky holds rows of four 24-bit 0xRRGGBB colours. */
    static final class Set {
        final int glass, teal, pink, ink, bad, edit;
        final int[][] sky;

        Set(int glass, int teal, int pink, int ink, int bad, int edit, int[][] sky) {
            this.glass = glass; this.teal = teal; this.pink = pink;
            this.ink = ink; this.bad = bad; this.edit = edit; this.sky = sky;
        }
    }

    /** Vice City Stories. */
    static final Set VCS = new Set(
            0x1a1430,   // glass
            0x3fe0cf,   // teal
            0xff5aae,   // pink
            0xf4f0ff,   // ink
            0xff7a86,   // bad
            0xff9a3c,   // edit
            new int[][] {
                    { 0x07051a, 0x150c33, 0x3fe0cf, 0x6a5cff },
                    { 0x1c0f38, 0x5a2350, 0xff8a9a, 0xff5aae },
                    { 0x16123e, 0x2e2a6e, 0x3fe0cf, 0x8fa8ff },
                    { 0x1a1430, 0x4a1a4e, 0xff5aae, 0x3fe0cf },
                    { 0x0e0a24, 0x2a1240, 0xff5aae, 0x3fe0cf },
                    { 0x07051a, 0x150c33, 0x3fe0cf, 0x6a5cff }
            });

    /** Liberty City Stories. */
    static final Set LCS = new Set(
            0x0f0f22,   // glass
            0x74aeda,   // teal
            0xf9b035,   // pink
            0xf4f4f8,   // ink
            0xff6f6f,   // bad
            0xe5484d,   // edit
            new int[][] {
                    { 0x04040e, 0x0f0f22, 0x74aeda, 0x446680 },
                    { 0x0f0f22, 0x3a1218, 0xf9b035, 0xac0000 },
                    { 0x0b1430, 0x1e2a4a, 0x74aeda, 0xf9b035 },
                    { 0x0f0f22, 0x3a0e14, 0xf9b035, 0x74aeda },
                    { 0x06061e, 0x1a0a16, 0xf9b035, 0xac0000 },
                    { 0x04040e, 0x0f0f22, 0x74aeda, 0x446680 }
            });

    // The live colours, rewritten in place by apply().
    static int GLASS = VCS.glass, TEAL = VCS.teal, PINK = VCS.pink;
    static int INK = VCS.ink, BAD = VCS.bad, EDIT = VCS.edit;
    private static int[][] sky = VCS.sky;

    private static Set current = VCS;
    private static ValueAnimator fade;
    /** Bumped on every apply, so readers can tell the colours changed. */
    private static int generation;

    private Palette() {}

    /** The palette for a game; anything but LCS reads as VCS. */
    static Set of(String game) {
        return DiscCheck.LCS.id.equals(game) ? LCS : VCS;
    }

    static int[][] sky() { return sky; }
    static int generation() { return generation; }

    /** Switches at once, cancelling any running fade. */
    static void select(String game) {
        if (fade != null) fade.cancel();
        fade = null;
        // The same set on both sides with t = 1 writes its exact colours and makes it current.
        apply(of(game), of(game), 1f);
    }

    /**
     * Fades to a game's colours over 350ms, calling {@code done} on every step;
     * calls it once right away when there is nothing to fade.
     */
    static void fadeTo(String game, Runnable done) {
        // Already on the target with no fade running, so nothing changes; done still runs once so
        // the caller redraws.
        Set to = of(game);
        if (to == current && fade == null) {
            done.run();
            return;
        }
        if (fade != null) fade.cancel();
        // Start from the colours on screen now, so a fade that cuts into a running one carries on
        // from where that one stopped.
        Set from = snapshot();
        fade = ValueAnimator.ofFloat(0f, 1f);
        fade.setDuration(350);
        fade.setInterpolator(new DecelerateInterpolator());
        fade.addUpdateListener(v -> {
            // ofFloat animators deliver Float values; with DecelerateInterpolator t stays within
            // 0..1.
            apply(from, to, (Float) v.getAnimatedValue());
            // The last step ends the fade, so a later call for the game shown takes the shortcut.
            if (v.getAnimatedFraction() >= 1f) fade = null;
            done.run();
        });
        fade.start();
    }

    private static Set snapshot() {
        return new Set(GLASS, TEAL, PINK, INK, BAD, EDIT, sky);
    }

    private static void apply(Set a, Set b, float t) {
        GLASS = mix(a.glass, b.glass, t);
        TEAL = mix(a.teal, b.teal, t);
        PINK = mix(a.pink, b.pink, t);
        INK = mix(a.ink, b.ink, t);
        BAD = mix(a.bad, b.bad, t);
        EDIT = mix(a.edit, b.edit, t);
        // Builds a fresh array rather than writing into the old one, because a snapshot and
        // callers of sky() hold the old array. Its shape follows a, so b.sky needs at least as
        // many rows and columns.
        int[][] s = new int[a.sky.length][];
        for (int i = 0; i < s.length; i++) {
            s[i] = new int[a.sky[i].length];
            for (int j = 0; j < s[i].length; j++)
                s[i][j] = mix(a.sky[i][j], b.sky[i][j], t);
        }
        sky = s;
        // current changes only when a step reaches t = 1; mid-fade it still names the set being
        // left.
        if (t >= 1f) current = b;
        generation++;
    }

    static int mix(int a, int b, float t) {
        // Straight per-channel blend, rounded; mix(0x000000, 0xff0000, 0.5f) gives red
        // round(127.5) = 128, so 0x800000. Bits above 0xRRGGBB are dropped.
        int r = Math.round(((a >> 16) & 0xff) + (((b >> 16) & 0xff) - ((a >> 16) & 0xff)) * t);
        int g = Math.round(((a >> 8) & 0xff) + (((b >> 8) & 0xff) - ((a >> 8) & 0xff)) * t);
        int bl = Math.round((a & 0xff) + ((b & 0xff) - (a & 0xff)) * t);
        return (r << 16) | (g << 8) | bl;
    }
}
