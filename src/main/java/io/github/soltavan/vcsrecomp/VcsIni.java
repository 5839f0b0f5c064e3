/*
 * Keeps the launcher's view of vcs.ini, a key=value text file in the app's files directory. A
 * static table of Setting entries gives each key its default, allowed values and labels, and that
 * table drives both parsing and display. read() loads the raw strings, value() turns each into an
 * allowed number or the default, and presetName() compares the results against two preset maps.
 * set() and write() merge changes into the existing lines and swap in a temporary file. Helpers
 * also read the game's locked-settings file and check whether the game process is up.
 */
package io.github.soltavan.vcsrecomp;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The launcher's view of vcs.ini on disk.
 *
 * Every write goes through write(), which merges into the current file instead of replacing it --
 * keys the launcher does not know are preserved.
 */
final class VcsIni {

    /**
     * One configurable key; values and names are parallel arrays, so names[i] labels values[i],
     * and every entry below gives both arrays the same length.
     */
    static final class Setting {
        final String key;
        final String label;
        /** The value used when the key is absent from the file or not one of the values. */
        final int def;
        final int[] values;
        final String[] names;
        final String help;

        Setting(String key, String label, int def, int[] values, String[] names, String help) {
            this.key = key; this.label = label; this.def = def;
            this.values = values; this.names = names; this.help = help;
        }

        /**
         * Linear search returning the first matching position or -1; value() uses it to reject
         * numbers that aren't listed.
         */
        int index(int value) {
            for (int i = 0; i < values.length; i++) if (values[i] == value) return i;
            return -1;
        }

        /**
         * Unlisted numbers get a generic label: PAD_VIBRATION set to 55, which value() accepts,
         * shows as "Other (55)".
         */
        String name(int value) {
            int i = index(value);
            return i >= 0 ? names[i] : "Other (" + value + ")";
        }
    }

    /**
     * Shared by every two-state setting so each is stored as 0 or 1.
     */
    private static final int[] OFF_ON = {0, 1};
    private static final String[] OFF_ON_NAMES = {"Off", "On"};

    /**
     * Values are the ratio's digits run together (43 for 4:3, 1610 for 16:10), with 0 for matching
     * the window.
     */
    static final Setting ASPECT = new Setting("display.aspect", "Aspect ratio", 43,
            new int[]{0, 43, 1610, 169, 219, 329, 54, 11, 34},
            new String[]{"Match window", "4:3 (original)", "16:10", "16:9", "21:9",
                "32:9", "5:4", "1:1", "3:4"},
            "Match window follows the screen's shape (folded or unfolded). 16:9 and wider show more"
            + " to the sides, 5:4, 1:1 and 3:4 more above and below; 4:3 is the original picture.");
    /**
     * Values are listed out of numeric order so the menu reads Keep, Screen edges, Stretch; stored
     * 2 means screen edges.
     */
    static final Setting HUD = new Setting("display.hud", "HUD", 0, new int[]{0, 2, 1},
            new String[]{"Keep 4:3", "Screen edges", "Stretch"},
            "Away from 4:3: keep the HUD in a 4:3 box in the middle, move each part to the screen"
            + " edge it is near, or stretch it.");
    static final Setting CUTSCENE_BARS = new Setting("display.cutscene_bars", "Cutscene black bars", 1,
            OFF_ON, OFF_ON_NAMES,
            "The black bars above and below cutscenes, as on the PS2 (always on at 4:3).");
    /**
     * 0 means match the window and is listed last so the multiples stay in order.
     */
    static final Setting SCALE = new Setting("display.scale", "Internal resolution", 1,
            new int[]{1, 2, 3, 4, 6, 8, 0},
            new String[]{"1x (original)", "2x", "3x", "4x", "6x", "8x", "Match window"},
            "Renders at a multiple of 640x448, or at the screen's own resolution. Sharper"
            + " costs GPU time and heat: 2x is a good start on a phone.");
    static final Setting TIMING = new Setting("display.timing", "Game timing", 1, new int[]{1, 0},
            new String[]{"Frame-rate independent", "Original (PS2)"},
            "Frame-rate independent runs the game up to the frame rate cap; Original paces it on the"
            + " PS2's VBlank (30 fps, 60 with a cap of 60 or more).");
    /**
     * -1 selects the display's refresh rate and 0 the unlimited mode.
     */
    static final Setting FPS = new Setting("display.fps", "Frame rate cap", 60,
            new int[]{30, 60, 100, 120, 144, 165, 240, -1, 0},
            new String[]{"30 (original)", "60", "100", "120", "144", "165", "240", "Display refresh",
            "Unlimited (up to 240)"},
            "60 is the default, 30 the original. Above 60 only with frame-rate independent"
            + " timing and a fast display.");
    static final Setting VSYNC = new Setting("display.vsync", "Vertical sync", 0, new int[]{0, 1, 2},
            new String[]{"Off", "On", "Off, allow tearing"},
            "On waits for the display's refresh (smoother, a little more delay).");
    static final Setting MSAA = new Setting("display.msaa", "Anti-aliasing (MSAA)", 1, new int[]{1, 2, 4, 8},
            new String[]{"Off (original)", "2x", "4x", "8x"},
            "Smooths the edges of the 3D picture. Costs GPU time.");
    static final Setting ANISO = new Setting("display.aniso", "Texture filtering", 0, new int[]{0, 2, 4, 8, 16},
            new String[]{"Bilinear (original)", "Anisotropic 2x", "Anisotropic 4x",
                "Anisotropic 8x", "Anisotropic 16x"},
            "Keeps textures sharp at a slant (roads, walls into the distance).");
    static final Setting REDUCE_POSTFX = new Setting("enhance.reduce_postfx", "Reduce post processing", 0,
            OFF_ON, OFF_ON_NAMES,
            "Lighter, shorter trails, smoke, sprays and shakes above 30 fps. Off: as on the PS2.");
    static final Setting SKIP_INTRO = new Setting("display.skip_intro", "Skip intro movies", 0,
            OFF_ON, OFF_ON_NAMES, "Straight to the game at start-up.");
    static final Setting FPS_COUNTER = new Setting("display.fps_counter", "Show frame rate", 0,
            new int[]{0, 1, 2, 3, 4},
            new String[]{"Off", "Top left", "Top right", "Bottom left", "Bottom right"},
            "The game's own frames-per-second counter in a corner (the stats overlay below has more).");
    static final Setting PAD_VIBRATION = new Setting("pad.vibration", "Controller vibration", 100,
            new int[]{0, 25, 50, 75, 100, 125, 150, 200},
            new String[]{"Off", "25%", "50%", "75%", "100% (as on the PS2)", "125%", "150%", "200%"},
            "The game's rumble on a connected gamepad.");

    /**
     * setting() searches only this array, so any key used by a preset must appear here or
     * setting() throws.
     */
    static final Setting[] SETTINGS = {
        ASPECT, HUD, CUTSCENE_BARS, SCALE, TIMING, FPS, VSYNC, MSAA, ANISO, REDUCE_POSTFX, SKIP_INTRO,
        FPS_COUNTER, PAD_VIBRATION
    };

    static final String[] PRESET_KEYS = {
        "display.aspect", "display.hud", "display.cutscene_bars", "display.scale",
        "display.msaa", "display.aniso", "display.timing", "display.fps", "display.vsync"
    };

    // The recommended preset, and the authentic one: the defaults with original timing and a 30 fps cap.
    static Map<String, Integer> balanced() {
        // LinkedHashMap keeps insertion order, so keys missing from the file are appended in this
        // order; display.cutscene_bars is left out, so Balanced is reported whatever that setting
        // holds.
        Map<String, Integer> m = new LinkedHashMap<>();
        m.put("display.aspect", 0);
        m.put("display.hud", 2);
        m.put("display.scale", 2);
        m.put("display.msaa", 1);
        m.put("display.aniso", 4);
        m.put("display.timing", 1);
        m.put("display.fps", 60);
        m.put("display.vsync", 0);
        return m;
    }

    static Map<String, Integer> authentic() {
        // Starts from every preset key's default (aspect 43, hud 0, bars 1, scale 1, msaa 1, aniso
        // 0, vsync 0) and then overrides timing and the cap.
        Map<String, Integer> m = new LinkedHashMap<>();
        for (String key: PRESET_KEYS) m.put(key, setting(key).def);
        m.put("display.timing", 0);
        m.put("display.fps", 30);
        return m;
    }

    /**
     * Throws IllegalArgumentException for an unknown key rather than returning null.
     */
    static Setting setting(String key) {
        for (Setting s: SETTINGS) if (s.key.equals(key)) return s;
        throw new IllegalArgumentException(key);
    }

    /** Raw values of the keys present in the file. */
    private final Map<String, String> found = new HashMap<>();

    static File file(Context context) {
        return new File(context.getFilesDir(), "vcs.ini");
    }

    /**
     * A missing file yields an empty map, so every value() is the default; with a key repeated,
     * the last line wins because put overwrites.
     */
    static VcsIni read(Context context) {
        VcsIni ini = new VcsIni();
        for (String line: lines(file(context))) {
            String key = keyOf(line);
            if (key == null) continue;
            String raw = line.trim();
            // Keeps everything after the first '=', trimmed: "display.fps = 60 " stores "60".
            ini.found.put(key, raw.substring(raw.indexOf('=') + 1).trim());
        }
        return ini;
    }

    /** The value parsed like atoi(); anything absent or not one of the setting's values means the default. */
    int value(Setting setting) {
        // Absent means default; e.g. "45" for display.fps gives atoi 45, which isn't listed, so 60
        // is returned.
        String raw = found.get(setting.key);
        if (raw == null) return setting.def;
        // Reads the leading integer and stops: "30fps" is 30, not the default.
        int number = atoi(raw);
        // pad.vibration also accepts any percentage from 0 to 200, not only its labelled stops.
        return setting.index(number) >= 0
            || (setting == PAD_VIBRATION && number >= 0 && number <= 200) ? number : setting.def;
    }

    String presetName() {
        // Balanced is tested first; the two presets differ on aspect (0 against 43), so at most
        // one can match.
        if (matches(balanced())) return "Balanced";
        if (matches(authentic())) return "Authentic (PS2)";
        return "Custom";
    }

    /**
     * Only the preset's own keys are compared and others are ignored; absent keys count as their
     * defaults, so an empty file is Custom because default timing 1 fails Authentic's 0.
     */
    private boolean matches(Map<String, Integer> preset) {
        for (Map.Entry<String, Integer> e: preset.entrySet()) {
            if (value(setting(e.getKey())) != e.getValue()) return false;
        }
        return true;
    }

    /** Returns false when the file cannot be written. */
    static boolean set(Context context, Setting setting, int value) {
        // Wraps one pair so a single change goes through the same merge as a preset.
        Map<String, Integer> one = new LinkedHashMap<>();
        one.put(setting.key, value);
        return write(context, one);
    }

    /**
     * Merge values into vcs.ini: existing keys get their line replaced, new keys are appended.
     * Written atomically through a temp file.
     */
    static synchronized boolean write(Context context, Map<String, Integer> values) {
        // Synchronized on the class so two writes in this process can't read the same old lines
        // and lose each other's change.
        File target = file(context);
        List<String> lines = lines(target);
        Map<String, Boolean> done = new HashMap<>();

        // Every line holding a given key is rewritten, duplicates included, as plain key=value;
        // comments and unknown keys keep their lines untouched.
        for (int i = 0; i < lines.size(); i++) {
            String key = keyOf(lines.get(i));
            if (key == null || !values.containsKey(key)) continue;
            lines.set(i, key + "=" + values.get(key));
            done.put(key, true);
        }
        // Keys with no existing line are appended in the map's iteration order.
        for (Map.Entry<String, Integer> e: values.entrySet()) {
            if (!done.containsKey(e.getKey())) lines.add(e.getKey() + "=" + e.getValue());
        }

        // The temp file sits beside the target so renameTo replaces it within one directory.
        File temp = new File(target.getPath() + ".launcher.tmp");
        try (Writer w = new OutputStreamWriter(new FileOutputStream(temp), StandardCharsets.UTF_8)) {
            // Each line is given a '\n', so a file that ended without one gains it.
            for (String line: lines) w.write(line + "\n");
        } catch (IOException e) {
            Log.e("vcs", "[launcher] can't write " + target + ": " + e);
            temp.delete();
            return false;
        }
        // If the rename fails the old file stays as it was and the temp file is removed.
        if (!temp.renameTo(target)) {
            temp.delete();
            return false;
        }
        Log.i("vcs", "[launcher] vcs.ini: " + values);
        return true;
    }

    /**
     * A missing or non-regular file gives an empty list; a read error is logged and the lines read
     * so far are returned.
     */
    private static List<String> lines(File f) {
        List<String> out = new ArrayList<>();
        if (!f.isFile()) return out;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                new FileInputStream(f), StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null;) out.add(line);
        } catch (IOException e) {
            Log.e("vcs", "[launcher] can't read " + f + ": " + e);
        }
        return out;
    }

    /**
     * Blank lines, lines starting with '#' or ';', and lines without '=' have no key; "  fps = 3"
     * gives "fps".
     */
    private static String keyOf(String line) {
        String s = line.trim();
        int eq = s.indexOf('=');
        if (s.isEmpty() || s.charAt(0) == '#' || s.charAt(0) == ';' || eq < 0) return null;
        return s.substring(0, eq).trim();
    }

    // Like C's atoi(): an optional sign, then digits up to the first non-digit.
    private static int atoi(String text) {
        // "-12abc" gives -12, "+7" gives 7 and "abc" gives 0; the MAX_VALUE bound stops the digit
        // loop once that size is reached.
        int i = 0, n = text.length();
        boolean negative = false;
        if (i < n && (text.charAt(i) == '-' || text.charAt(i) == '+')) negative = text.charAt(i++) == '-';
        long result = 0;
        while (i < n && Character.isDigit(text.charAt(i)) && result < Integer.MAX_VALUE) {
            result = result * 10 + (text.charAt(i++) - '0');
        }
        return (int)(negative ? -result : result);
    }

    /**
     * Lives in GameFiles.dataDir, not beside vcs.ini.
     */
    static final String LOCKED_FILE = "locked_settings.txt";

    /**
     * The settings the game won't accept, key -> value (the line is "key\tvalue"; a line without a
     * tab is a key with an empty value). A missing file means nothing is locked.
     */
    static Map<String, String> lockedForGame(Context context) {
        // Empty keys are skipped and a repeated key keeps its last value: "display.fps\t60" maps
        // display.fps to "60".
        Map<String, String> out = new HashMap<>();
        for (String line: lines(new File(GameFiles.dataDir(context), LOCKED_FILE))) {
            int tab = line.indexOf('\t');
            String key = (tab < 0 ? line : line.substring(0, tab)).trim();
            if (!key.isEmpty()) out.put(key, tab < 0 ? "" : line.substring(tab + 1).trim());
        }
        return out;
    }

    /** True while a process of this app whose name ends in ":game" is running. */
    static boolean gameRunning(Context context) {
        // A missing service or a null process list is treated as the game not running.
        ActivityManager am = context.getSystemService(ActivityManager.class);
        List<ActivityManager.RunningAppProcessInfo> procs = am != null ? am.getRunningAppProcesses() : null;
        if (procs == null) return false;
        for (ActivityManager.RunningAppProcessInfo p: procs) {
            if (p.processName != null && p.processName.endsWith(":game")) return true;
        }
        return false;
    }

    /**
     * Instances come only from read(), so found always reflects one parse of the file.
     */
    private VcsIni() {}
}
