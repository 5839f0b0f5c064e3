/*
 * Draws one or more rows of small labelled chips over the game, showing frame, GPU, CPU, thermal,
 * battery, memory and build figures. A preferences file records which of them are wanted, and the
 * static helpers and addSettings edit it. refresh copies those settings into volatile flags, tells
 * the native side what to collect, and calls update, which runs a background HandlerThread only
 * while the overlay is on, attached and its window visible. Each tick, the worker's ticker calls
 * read to build a fresh Chips set from native frame stats, sysfs, /proc, PowerManager and the
 * battery broadcast, then posts it to the UI thread. show lays the chips out in centred rows, and
 * onDraw paints them unless stopped or suppressed.
 */
package io.github.soltavan.vcsrecomp;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stats overlay drawn over the game at the top centre: frame rate, GPU time,
 * CPU clock caps, thermals, battery, memory and the build tag.
 */
final class StatsOverlay extends View {

    /**
     * Matches the most chips read can add in one pass: FPS, MS/FRAME, GPU, CPU, HEAT, battery,
     * memory and BUILD. Chips.add silently drops any chip past this count.
     */
    private static final int MAX_CHIPS = 8;
    /**
     * Shown as plain text directly under the enable box in addSettings.
     */
    static final String HELP =
            "Over the game, twice a second, at the top centre. "
            + "The game's own Display > Show frame rate is a separate single "
            + "number (the game's frames a second) and can stay off.";

    /**
     * Each row is {key, label for the settings list}. The key is what the
     * preferences store.
     */
    static final String[][] ITEMS = {
            { "fps", "Frame rate (shown / the game's) and frame time" },
            { "gpu", "GPU time a frame" },
            { "cpu", "CPU clock caps (now / top, GHz)" },
            { "thermal", "Thermal status and headroom" },
            { "battery", "Battery temperature, level, charging, power draw" },
            { "memory", "Memory: the game's and the phone's" },
            { "tag", "Build tag" },
    };

    /**
     * Every helper below goes through this one file. Multi-process mode makes each
     * getSharedPreferences call recheck the file, so values written from another process can be
     * picked up.
     */
    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("stats_overlay", Context.MODE_MULTI_PROCESS);
    }

    /**
     * The overlay stays off until the user turns it on.
     */
    static boolean enabled(Context c) {
        return prefs(c).getBoolean("on", false);
    }

    /**
     * commit writes synchronously, so a refresh run straight afterwards reads the new value.
     */
    static void setEnabled(Context c, boolean on) {
        prefs(c).edit().putBoolean("on", on).commit();
    }

    /**
     * Per-item keys are "item_" plus the ITEMS key, e.g. "item_gpu". An item never stored counts
     * as ticked.
     */
    static boolean item(Context c, String key) {
        return prefs(c).getBoolean("item_" + key, true);
    }

    /* Compact (one line) is the default. */
    static boolean compact(Context c) {
        return prefs(c).getBoolean("compact", true);
    }

    /**
     * Adds the overlay's settings to a layout; applyNow runs after every
     * change.
     */
    static void addSettings(Context c, LinearLayout into, Runnable applyNow) {
        // Master switch. Its listener is attached only after every dependent box exists, so it can
        // enable or disable all of them.
        CheckBox enable = new CheckBox(c);
        enable.setText("Stats overlay");
        enable.setChecked(enabled(c));
        into.addView(enable);
        TextView why = new TextView(c);
        why.setText(HELP);
        into.addView(why);
        // 24 dp in pixels, e.g. 72 px at density 3, used as the left indent of the dependent
        // boxes.
        int pad = Math.round(24 * c.getResources().getDisplayMetrics().density);
        /* The dependent boxes are enabled only while the overlay is on. */
        java.util.List<CheckBox> dependants = new java.util.ArrayList<>();

        CheckBox full = new CheckBox(c);
        full.setText("Full details (several rows) instead of one compact line");
        full.setChecked(!compact(c));
        full.setEnabled(enable.isChecked());
        // The box means "full details", so it stores the inverse: ticking it writes compact=false.
        full.setOnCheckedChangeListener((b, on) -> {
            prefs(c).edit().putBoolean("compact", !on).commit();
            if (applyNow != null) applyNow.run();
        });
        LinearLayout.LayoutParams indent = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        indent.leftMargin = pad;
        into.addView(full, indent);
        dependants.add(full);

        // One box per ITEMS row, in ITEMS order. The lambda captures row, so each box writes only
        // its own "item_" key.
        for (String[] row : ITEMS) {
            CheckBox box = new CheckBox(c);
            box.setText(row[1]);
            box.setChecked(item(c, row[0]));
            box.setEnabled(enable.isChecked());
            box.setOnCheckedChangeListener((b, on) -> {
                prefs(c).edit().putBoolean("item_" + row[0], on).commit();
                if (applyNow != null) applyNow.run();
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.leftMargin = pad;
            into.addView(box, lp);
            dependants.add(box);
        }
        // Turning the master off only greys the other boxes out and keeps their stored ticks, so
        // turning it back on restores the earlier choice.
        enable.setOnCheckedChangeListener((b, on) -> {
            setEnabled(c, on);
            for (CheckBox box : dependants) {
                box.setEnabled(on);
            }
            // With a null applyNow, changes are stored but nothing is reapplied.
            if (applyNow != null) {
                applyNow.run();
            }
        });
    }

    /** One line for the menu: which items are on. */
    static String summary(Context c) {
        if (!enabled(c)) {
            return "Off";
        }
        StringBuilder on = new StringBuilder();
        // Must stay index-parallel with ITEMS: names[i] describes ITEMS[i]. A row added to ITEMS
        // without a name here throws ArrayIndexOutOfBoundsException.
        String[] names = { "frame rate", "GPU", "CPU", "thermals", "battery",
                "memory", "build tag" };
        for (int i = 0; i < ITEMS.length; i++) {
            if (item(c, ITEMS[i][0])) {
                on.append(on.length() > 0 ? ", " : "").append(names[i]);
            }
        }
        // e.g. with only fps and battery ticked this returns "On: frame rate, battery".
        return on.length() > 0 ? "On: " + on : "On (every item off)";
    }

    /**
     * Indexed by the PowerManager thermal status, 0 (none) to 6 (shutdown). read shows "?" for a
     * status outside this range.
     */
    private static final String[] THERMAL = {
            "none", "light", "moderate", "severe", "critical", "emergency", "shutdown" };

    /**
     * Application context, used on the worker thread for the battery broadcast and service
     * lookups.
     */
    private final Context app;
    private final PowerManager power;
    private final ActivityManager am;
    private final float dp;

    /**
     * on, running and thread are touched only on the UI thread. on is the stored setting; running
     * is the worker state update last applied.
     */
    private boolean on;
    private boolean running;
    private HandlerThread thread;
    /**
     * The ticker on the worker compares itself against this handler to learn whether it is still
     * the current one.
     */
    private volatile Handler worker;

    /* Which items are ticked. Volatile: the worker reads what the UI thread
     * writes. */
    private volatile boolean wantFps;
    private volatile boolean wantGpu;
    private volatile boolean wantCpu;
    private volatile boolean wantThermal;
    private volatile boolean wantBattery;
    private volatile boolean wantMemory;
    private volatile boolean wantTag;
    private volatile boolean compactMode;

    /* --- worker-thread state --- */
    private BatteryManager battery;
    /**
     * Counts ticks. Ticks 0, 4, 8, … are slow ones, i.e. every 2 s at 500 ms a tick.
     */
    private int ticks;

    /* --- worker-thread cached slow reads --- */
    private final ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
    /**
     * Filled by nativeFrameStats. As read uses it: [0] shown fps, [1] game fps or negative when
     * unknown, [2] average frame ms, [3] max frame ms, [4] GPU ms or negative, [5] positive when
     * held at 30 fps.
     */
    private final float[] frame = new float[6];
    /**
     * -1 and NaN mean not read yet. Between slow ticks these keep the last slow reading.
     */
    private int thermal = -1;
    private int batLevel = -1;
    private float headroom = Float.NaN;
    private float batTemp = Float.NaN;
    private float batWatts = Float.NaN;
    private boolean charging;
    private long rss = -1;
    private long memTotal, memAvail;
    private boolean memLow;

    /* --- worker-thread scratch --- */
    private static final class Chips {
        /**
         * Built fresh by read on the worker for each tick, then handed to the UI thread, which
         * only reads it except that show may lower n.
         */
        int n;
        final String[] label = new String[MAX_CHIPS];
        final String[] value = new String[MAX_CHIPS];
        final boolean[] warn = new boolean[MAX_CHIPS];

        void add(String l, String v, boolean w) {
            if (n < MAX_CHIPS) {
                label[n] = l;
                value[n] = v;
                warn[n] = w;
                n++;
            }
        }
    }

    /**
     * scaling_max_freq (the cap) is re-read each tick. The top clock is read once, in
     * findClusters.
     */
    private static final class Cluster {
        File cap;
        long maxKHz;
        int cores;
    }

    /**
     * Built lazily on the first tick that wants CPU, then kept. It stays empty if sysfs could not
     * be listed.
     */
    private List<Cluster> clusters;

    /* --- UI-thread state: layout and paint --- */
    private Chips shown;
    /**
     * Rectangles and label widths written by show and read by onDraw, one slot per chip index.
     */
    private final RectF[] chip = new RectF[MAX_CHIPS];
    private final float[] labelW = new float[MAX_CHIPS];
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private boolean suppressed;

    StatsOverlay(Context context) {
        super(context);
        app = context.getApplicationContext();
        power = context.getSystemService(PowerManager.class);
        am = context.getSystemService(ActivityManager.class);

        dp = getResources().getDisplayMetrics().density;

        for (int i = 0; i < MAX_CHIPS; i++) {
            chip[i] = new RectF();
        }

        line.setStyle(Paint.Style.STROKE);
        // At least 1 px so the border never vanishes at low density.
        line.setStrokeWidth(Math.max(1f, dp));
        labelPaint.setTextSize(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, 9,
                getResources().getDisplayMetrics()));
        labelPaint.setFakeBoldText(true);
        labelPaint.setLetterSpacing(0.12f);
        valuePaint.setTextSize(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, 11,
                getResources().getDisplayMetrics()));

        /* Touches go through to the game. */
        setClickable(false);
        setFocusable(false);

        // The view is not attached yet, so update does not start the worker here.
        // onAttachedToWindow starts it.
        refresh();
    }

    /**
     * Reads the stats on the worker thread every 500 ms and hands them to the
     * UI thread for layout.
     */
    private Runnable ticker(Handler h) {
        return new Runnable() {
            @Override
            public void run() {
                // Each ticker is bound to the handler it was created with. Once update clears or
                // replaces worker, this loop stops reposting, even if its looper still runs queued
                // messages.
                if (worker != h) {
                    return; /* This worker has been stopped. */
                }
                Chips c = read();
                // read runs here on the worker. show touches layout arrays and calls invalidate,
                // so post moves it onto the UI thread.
                post(() -> show(c));
                // Rescheduled after the work, so the period is 500 ms plus the time read takes.
                h.postDelayed(this, 500);
            }
        };
    }

    /**
     * Re-reads the settings, tells the native side what is wanted and starts
     * or stops the worker.
     */
    void refresh() {
        Context c = getContext();
        on = enabled(c);
        compactMode = compact(c);
        /* Compact uses slightly smaller text. */
        float s = compactMode ? 0.85f : 1f;
        // e.g. compact gives 9 × 0.85 = 7.65 sp labels and 11 × 0.85 = 9.35 sp values.
        labelPaint.setTextSize(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, 9 * s, getResources().getDisplayMetrics()));
        valuePaint.setTextSize(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, 11 * s, getResources().getDisplayMetrics()));
        wantFps = item(c, "fps");
        wantGpu = item(c, "gpu");
        wantCpu = item(c, "cpu");
        wantThermal = item(c, "thermal");
        wantBattery = item(c, "battery");
        wantMemory = item(c, "memory");
        wantTag = item(c, "tag");
        // GPU timing is requested only while the overlay is on and the GPU item is ticked.
        nativeSetWanted(on, on && wantGpu);
        Log.i("vcs", "[stats] overlay " + (on ? "on" : "off"));
        update();
    }

    /** Hides the chips without stopping the worker. */
    void setSuppressed(boolean suppressed) {
        // No-op when unchanged, avoiding a needless redraw.
        if (suppressed == this.suppressed) {
            return;
        }
        this.suppressed = suppressed;
        invalidate();
    }

    /**
     * Runs the worker only while the overlay is on, attached and its window
     * visible.
     */
    private void update() {
        boolean want = on && getWindowVisibility() == VISIBLE && isAttachedToWindow();
        if (want == running) {
            return;
        }
        running = want;
        if (want) {
            // A new thread on each start, because the previous one was quit on stop.
            thread = new HandlerThread("vcs-stats");
            thread.start();
            Handler h = new Handler(thread.getLooper());
            worker = h;
            h.post(ticker(h));
        } else {
            worker = null; /* The ticker stops once worker no longer matches it. */
            HandlerThread t = thread;
            if (t != null) {
                // quitSafely lets messages already due run and then ends the looper. The ticker's
                // worker check keeps it from reposting meanwhile.
                t.quitSafely();
            }
            thread = null;
            // With shown cleared, onDraw draws nothing. A show already posted is ignored because
            // running is now false.
            shown = null;
            invalidate();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        update();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        update();
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        /* Lay the last chips out again for the new width. */
        if (shown != null) {
            show(shown);
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        update();
    }

    /**
     * Returns -1 for a missing, empty or unparsable file, e.g. "1804800\n" gives 1804800.
     */
    private static long readLong(File f) {
        try (BufferedReader r = new BufferedReader(new FileReader(f))) {
            String s = r.readLine();
            return s != null ? Long.parseLong(s.trim()) : -1;
        } catch (IOException | RuntimeException e) {
            return -1;
        }
    }

    /**
     * Each cpufreq policy is a cluster. Sorted by core count, most cores
     * first, then by top clock.
     */
    private void findClusters() {
        clusters = new ArrayList<>();
        File cpufreq = new File("/sys/devices/system/cpu/cpufreq");
        // listFiles returns null when the directory cannot be read. clusters then stays empty and
        // the CPU chip shows "?".
        File[] p = cpufreq.listFiles((dir, name) -> name.startsWith("policy"));
        if (p == null) {
            return;
        }
        for (File d : p) {
            Cluster c = new Cluster();
            c.cap = new File(d, "scaling_max_freq");
            c.maxKHz = readLong(new File(d, "cpuinfo_max_freq"));
            try (BufferedReader r = new BufferedReader(
                    new FileReader(new File(d, "related_cpus")))) {
                String s = r.readLine();
                // related_cpus lists CPU numbers separated by spaces, e.g. "4 5 6 7" counts as 4
                // cores.
                c.cores = s != null ? s.trim().split("\\s+").length : 1;
            } catch (IOException | RuntimeException e) {
                c.cores = 1;
            }
            // Policies whose top clock cannot be read are left out.
            if (c.maxKHz > 0) {
                clusters.add(c);
            }
        }
        // e.g. 4 cores at 1.8 GHz, 3 at 2.4 and 1 at 3.0 sort in that order. Equal core counts put
        // the lower top clock first.
        clusters.sort((a, b) -> a.cores != b.cores
                ? b.cores - a.cores : Long.compare(a.maxKHz, b.maxKHz));
    }

    private static long vmRss() {
        try (BufferedReader r = new BufferedReader(new FileReader("/proc/self/status"))) {
            String line;
            while ((line = r.readLine()) != null) {
                if (line.startsWith("VmRSS:")) {
                    // e.g. "VmRSS:   524288 kB" gives 524288 × 1024 = 536870912 bytes. With no
                    // such line, or on a parse error, it returns -1.
                    return Long.parseLong(line.substring(6).replace("kB", "").trim()) * 1024L;
                }
            }
        } catch (IOException | RuntimeException ignored) {
        }
        return -1;
    }

    /** Battery state from the sticky broadcast and the battery service. */
    private void readBattery() {
        // A null receiver returns the current sticky intent without registering anything.
        Intent b = app.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (b == null) {
            return;
        }
        int level = b.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = b.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        int temp = b.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Integer.MIN_VALUE);
        int status = b.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // e.g. level 45 on scale 50 gives 90. A missing level gives -1, which makes read retry on
        // the next tick.
        batLevel = level >= 0 && scale > 0 ? level * 100 / scale : -1;
        // Reported in tenths of a degree: 385 becomes 38.5.
        batTemp = temp != Integer.MIN_VALUE ? temp / 10f : Float.NaN;
        /* Power draw: current (µA) times voltage (mV). Stays NaN when either
         * is not reported. */
        int volts = b.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
        // Long.MIN_VALUE is also what getLongProperty returns when the property is unsupported, so
        // both cases leave batWatts NaN.
        long uA = Long.MIN_VALUE;
        if (battery == null) {
            battery = (BatteryManager) app.getSystemService(Context.BATTERY_SERVICE);
        }
        if (battery != null) {
            uA = battery.getLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
        }
        // e.g. -1,500,000 µA at 4000 mV gives 1.5 × 4.0 = 6.0 W. abs makes charge and discharge
        // both positive.
        batWatts = volts > 0 && uA != Long.MIN_VALUE && uA != 0
                ? Math.abs(uA) / 1_000_000f * (volts / 1000f) : Float.NaN;
        // Also counts as charging whenever a power source is plugged in, whatever the status says.
        charging = status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL
                || b.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
    }

    /* Bytes as GiB with one decimal. */
    private static String gib(long bytes) {
        // e.g. 1610612736 bytes gives "1.5". Locale.ROOT keeps a dot as the decimal mark.
        return String.format(Locale.ROOT, "%.1f", bytes / (1024.0 * 1024.0 * 1024.0));
    }

    private Chips read() {
        boolean slow = ticks++ % 4 == 0; /* The slow sources every fourth tick. */

        Chips chips = new Chips();
        // Read once so every chip in this pass uses the same format, even if refresh flips the
        // mode mid-pass.
        boolean compactLayout = compactMode; /* one volatile read for the pass */

        if (wantFps || wantGpu) {
            boolean have = nativeFrameStats(frame);
            if (wantFps) {
                if (!have) {
                    chips.add("FPS", "--", false);
                } else {
                    /* The shown frame rate and, when known, the game's. */
                    String fps = frame[1] >= 0
                            ? String.format(Locale.ROOT,
                            compactLayout ? "%.0f/%.0f" : "%.0f \u00b7 game %.0f",
                            frame[0], frame[1])
                            : String.format(Locale.ROOT, "%.0f", frame[0]);
                    chips.add("FPS", fps, false);
                    /* Warn on a spike: the max more than twice the average and
                     * above 40 ms. */
                    boolean warn = frame[3] > frame[2] * 2 && frame[3] > 40;
                    chips.add(compactLayout ? "MS" : "FRAME",
                            compactLayout ? (warn
                            ? String.format(Locale.ROOT, "%.1f \u2191%.0f", frame[2], frame[3])
                            : String.format(Locale.ROOT, "%.1f", frame[2]))
                            : String.format(Locale.ROOT, "%.1f ms \u00b7 max %.0f",
                            frame[2], frame[3]),
                            warn);
                }
            }
            if (wantGpu) {
                // "--" when the native side has no stats or no GPU time (negative frame[4]).
                chips.add("GPU", have && frame[4] >= 0
                        ? String.format(Locale.ROOT, compactLayout ? "%.1f" : "%.1f ms", frame[4]) : "--", false);
            }
        }

        if (wantCpu) {
            if (clusters == null) {
                findClusters();
            }
            StringBuilder sb = new StringBuilder();
            boolean warn = false;
            for (int i = 0; i < clusters.size(); i++) {
                Cluster c = clusters.get(i);
                long cap = readLong(c.cap);
                if (cap <= 0) {
                    continue;
                }
                /* Compact shows only the first cluster. */
                if (compactLayout && i > 0) {
                    break;
                }
                // kHz divided by 1e6 is GHz, e.g. a cap of 1804800 and a top of 2400000 give
                // "1.8/2.4".
                sb.append(sb.length() > 0 ? " \u00b7 " : "")
                        .append(String.format(Locale.ROOT, "%.1f/%.1f",
                                cap / 1e6, c.maxKHz / 1e6));
                /* Warn only when the first cluster is capped below 85% of its
                 * top clock. */
                if (i == 0 && cap < c.maxKHz * 0.85) {
                    warn = true;
                }
            }
            // Compact omits the " GHz" suffix. "?" appears when no cluster gave a readable cap.
            chips.add("CPU", sb.length() > 0
                    ? (compactLayout ? sb : sb.append(" GHz")).toString() : "?", warn);
        }

        if (wantThermal && power != null) {
            thermal = power.getCurrentThermalStatus();
            /* Headroom only on slow ticks. */
            if (slow) {
                // Forecast 10 s ahead. The value is kept between slow ticks and may be NaN when
                // unavailable.
                headroom = power.getThermalHeadroom(10);
            }
            String state = thermal >= 0 && thermal < THERMAL.length
                    ? THERMAL[thermal] : "?";
            /* Read the frame stats here when neither fps nor GPU did. */
            if (!wantFps && !wantGpu) {
                // Needed only for frame[5], the 30 fps flag.
                nativeFrameStats(frame);
            }
            /* A positive frame[5] is shown as the 30 fps mark. */
            boolean pinned = frame[5] > 0;
            chips.add("HEAT", (!Float.isNaN(headroom) && !compactLayout
                    ? String.format(Locale.ROOT, "%s \u00b7 %.2f", state, headroom)
                    : state)
                            + (pinned ? (compactLayout ? " 30" : " \u00b7 30 fps") : ""),
                    pinned || thermal >= PowerManager.THERMAL_STATUS_MODERATE
                            || headroom >= 0.85f);
        }

        if (wantBattery) {
            // Also reads whenever no level has been obtained yet, so the first tick fills it.
            if (slow || batLevel < 0) {
                readBattery();
            }
            if (batLevel >= 0) {
                chips.add(compactLayout ? "BAT" : "BATTERY",
                        (Float.isNaN(batTemp) ? ""
                        : String.format(Locale.ROOT,
                                compactLayout ? "%.0f\u00b0 " : "%.0f\u00b0C \u00b7 ", batTemp))
                                + batLevel + "%"
                                + (charging
                                ? (compactLayout ? "+" : " \u00b7 charging") : "")
                                + (Float.isNaN(batWatts) ? ""
                                : String.format(Locale.ROOT,
                                        compactLayout ? " %.1fW" : " \u00b7 %.1f W", batWatts)),
                        !Float.isNaN(batTemp) && batTemp >= 42);
            }
        }

        if (wantMemory) {
            // A memTotal of zero means ActivityManager has not been read yet.
            if (slow || memTotal == 0) {
                rss = vmRss();
                if (am != null) {
                    am.getMemoryInfo(memInfo);
                    memTotal = memInfo.totalMem;
                    memAvail = memInfo.availMem;
                    memLow = memInfo.lowMemory;
                }
            }
            /* "app" is this process's resident size, "RAM" the phone's used
             * and total memory. */
            String self = rss >= 0 ? "app " + gib(rss) : "app ?";
            String sys = memTotal > 0
                    ? " \u00b7 RAM " + gib(Math.max(0, memTotal - memAvail))
                            + "/" + gib(memTotal) + " GiB" : "";
            if (compactLayout) {
                // Compact shows only this process's size, e.g. "0.5G low".
                chips.add("MEM", (rss >= 0
                                ? gib(rss) + "G" : "?") + (memLow ? " low" : ""),
                        memLow);
            } else {
                chips.add("MEMORY", self + sys + (memLow ? " \u00b7 low" : ""), memLow);
            }
        }

        if (wantTag) {
            // Fixed text, the same on every tick.
            chips.add("BUILD", "android@5e4616039a", false);
        }
        return chips;
    }

    private void show(Chips c) {
        if (!running) {
            return; /* A result posted after the worker stopped. */
        }
        shown = c;

        // The width budget is a share of the view width, e.g. 1080 px gives 756 px for full rows
        // or 972 px in compact.
        float padX = dp * (compactMode ? 5 : 7), gap = dp * (compactMode ? 3 : 5);
        float height = dp * (compactMode ? 15 : 20);
        float labelToValue = dp * (compactMode ? 3 : 5);
        float budget = getWidth() * (compactMode ? 0.90f : 0.70f);
        // Rows start 44 dp below the top edge and step down by height plus gap.
        float top = dp * 44;

        for (int i = 0; i < c.n; ) {
            /* Compact is a single row: chips that do not fit are dropped. */
            if (compactMode && i > 0) {
                // Cutting n makes onDraw skip the chips that did not fit on the single compact
                // row.
                c.n = i;
                break;
            }
            int rowStart = i;
            float rowW = 0;
            for (; i < c.n; i++) {
                labelW[i] = labelPaint.measureText(c.label[i]);
                float w = padX * 2 + labelW[i] + labelToValue
                        + valuePaint.measureText(c.value[i]);
                // The first chip of a row is always placed, even when it alone is wider than the
                // budget, so the loop always advances.
                if (i > rowStart && rowW + gap + w > budget) {
                    break;
                }
                rowW += (i > rowStart ? gap : 0) + w;
                chip[i].set(0, 0, w, height);
            }
            /* Each row is centred. */
            float x = (getWidth() - rowW) / 2f;
            for (int j = rowStart; j < i; j++) {
                float w = chip[j].width();
                chip[j].set(x, top, x + w, top + height);
                x += w + gap;
            }
            top += height + gap;
        }
        invalidate();
    }

    private static int col(float a, int rgb) {
        // Turns an alpha from 0 to 1 into the top byte, e.g. 0.72 gives 184 (0xB8), with
        // out-of-range values clamped.
        return (Math.max(0, Math.min(255, Math.round(255 * a))) << 24) | (rgb & 0x00ffffff);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Chips c = shown;
        // Without chips, while stopped or while suppressed, nothing is painted and the game shows
        // through.
        if (c == null || !running || suppressed) {
            return;
        }
        float padX = dp * (compactMode ? 5 : 7), gap = dp * (compactMode ? 3 : 5);
        float radius = dp * (compactMode ? 4 : 6);
        for (int i = 0; i < c.n; i++) {
            RectF r = chip[i];
            fill.setColor(col(0.72f, Palette.GLASS));
            canvas.drawRoundRect(r, radius, radius, fill);
            /* Border: pink when the chip warns. */
            line.setColor(col(c.warn[i] ? 0.80f : 0.28f,
                    c.warn[i] ? Palette.PINK : Palette.INK));
            canvas.drawRoundRect(r, radius, radius, line);
            /* Accent bar at the left edge. */
            fill.setColor(col(0.9f, c.warn[i] ? Palette.PINK : Palette.TEAL));
            canvas.drawRect(r.left + dp * 2, r.top + dp * (compactMode ? 4 : 5),
                    r.left + dp * 3.5f, r.bottom - dp * (compactMode ? 4 : 5), fill);
            // Centres the value text vertically: centerY minus half of (ascent + descent), since
            // ascent is negative.
            float baseline = r.centerY() - (valuePaint.descent() + valuePaint.ascent()) / 2f;
            labelPaint.setColor(col(0.95f, Palette.TEAL));
            canvas.drawText(c.label[i], r.left + padX, baseline, labelPaint);
            valuePaint.setColor(col(1f, c.warn[i] ? Palette.PINK : Palette.INK));
            // gap here equals labelToValue in show, so the value lands where its width was
            // measured.
            canvas.drawText(c.value[i], r.left + padX + labelW[i] + gap, baseline, valuePaint);
        }
    }

    /**
     * Fills out as described at the frame field and returns whether stats were available.
     */
    private static native boolean nativeFrameStats(float[] out);

    private static native void nativeSetWanted(boolean overlay, boolean gpu);

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Together with setClickable and setFocusable in the constructor, this keeps the overlay
        // from taking any input.
        return false; /* Touches pass through to the game. */
    }
}
