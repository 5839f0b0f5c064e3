/*
 * Builds and runs an in-game quick-settings overlay: a FrameLayout holding a Veil that dims the
 * game or shows the paused card, and a card with a title, a TabStrip and a scrolling list of Row
 * views. A poll Runnable on the main-thread Handler reads the native pad, open requests and
 * pending screenshots, and drives navigation through padTick. Key presses arrive through handleKey
 * and touches through dispatchTouchEvent. Each tab is rebuilt by buildTab, which clears the rows
 * and calls one builder; builders add Rows whose Getter and Setter go either to SharedPreferences
 * or to native settings parsed by Setting.read. The focus index, the page, the capture row and the
 * open and paused flags are shared by all of these paths.
 */
package io.github.soltavan.vcsrecomp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.libsdl.app.SDLControllerManager;

/** The quick menu: a card that slides in from the right over the running game, with tabs of
 * settings driven by touch, keyboard or controller. While the game is paused and the card is
 * closed, it also draws the paused veil and catches the tap that resumes.
 *
 * <p>Most rows are native settings: {@link Setting} reads one, {@link Row} draws one. */
final class SidePanel extends FrameLayout {

    /**
     * Tab titles, in the order the switch in buildTab expects: index 3 is TAB_INPUT and anything
     * past it builds Audio. TabStrip sizes its cell boundaries from this length.
     */
    static final String[] TABS = {"Game", "Perf", "Screen", "Input", "Audio"};

    /** Panel labels that replace the native setting's own label. */
    private static final Map<String, String> LABEL = new HashMap<>();
    static {
        // Keyed by the native setting key; setting() uses the entry in place of the label the
        // native record carries.
        LABEL.put("enhance.reduce_postfx", "Lighter effects");
        LABEL.put("mouse.camera", "Drag camera");
        LABEL.put("mouse.sensitivity", "Drag sensitivity");
        LABEL.put("mouse.invert_y", "Invert drag up / down");
        LABEL.put("mouse.car_sensitivity", "Drag in vehicles");
        LABEL.put("pad.vibration", "Controller vibration");
        LABEL.put("pad.free_aim", "Free aim (controller / touch)");
        LABEL.put("mouse.free_aim", "Free aim (mouse)");
    }

    /** Short help texts that replace the native setting's own help. */
    private static final Map<String, String> SHORT = new HashMap<>();
    static {
        // Read by helpFor before the native help. For choice settings under "pad." an entry here
        // is the only way any help is shown.
        SHORT.put("display.skip_intro", "Logos and intro at start-up");
        SHORT.put("display.fps", "30 as on the PS2; higher is smoother, hotter");
        SHORT.put("display.timing", "Independent: right speed at any frame rate");
        SHORT.put("display.scale", "Higher is sharper, costs GPU");
        SHORT.put("presets.balanced", "Screen's shape, 2x, 60 fps");
        SHORT.put("presets.authentic", "4:3, 1x, 30 fps, as on the PS2");
        SHORT.put("display.fps_counter", "The game's fps in a corner");
        SHORT.put("graphics.perf_overlay", "Frame times in a corner");
        SHORT.put("display.aspect", "Match window fills the screen");
        SHORT.put("display.hud", "Where the HUD sits in widescreen");
        SHORT.put("display.cutscene_bars", "Off: cutscenes fill the screen");
        SHORT.put("display.msaa", "Smoother edges, costs GPU");
        SHORT.put("display.aniso", "Sharper roads and walls at a slant");
        SHORT.put("display.lcs_filter_res", "Original is the PS2's softer colour filter");
        SHORT.put("enhance.reduce_postfx", "Trails, smoke, rain lighter above 30 fps");
        SHORT.put("enhance.draw_distance", "How far the city is drawn; higher costs CPU / GPU");
        SHORT.put("enhance.far_fog", "Fog follows the draw distance; + haze blends the far city");
        SHORT.put("enhance.stream_fast", "Loads models faster when moving quickly");
        SHORT.put("enhance.traffic", "Cars on the roads");
        SHORT.put("enhance.peds", "People on the streets");
        SHORT.put("mouse.camera", "A drag on the right half turns the camera");
        SHORT.put("mouse.sensitivity", "How far a drag turns");
        SHORT.put("mouse.invert_y", "Drag up looks down");
        // Both maps are filled here in class initialisation, before any row is built; this block
        // also adds the LABEL entries for the pad shortcut and stick inversion rows.
        LABEL.put("pad.shortcut_panel", "Quick menu (hold)");
        LABEL.put("pad.shortcut_touch", "Touch controls");
        LABEL.put("pad.shortcut_ff", "Fast forward");
        LABEL.put("pad.invert_x", "Invert stick left / right");
        LABEL.put("pad.invert_y", "Invert stick up / down");
        SHORT.put("pad.invert_x", "Right stick, touch or pad");
        SHORT.put("pad.invert_y", "Right stick, touch or pad");
        SHORT.put("mouse.car_sensitivity", "On top of drag sensitivity");
        SHORT.put("pad.vibration", "0 % is off");
        SHORT.put("pad.free_aim", "R1 aims with the right stick, no lock-on");
        SHORT.put("mouse.free_aim", "The right mouse button aims, no lock-on");
        SHORT.put("enhance.prompts", "Which buttons the game's text shows");
        SHORT.put("audio.volume", "Everything, movies too");
        SHORT.put("audio.output", "Mono or swapped left / right");
    }

    /**
     * Used for the panel's own files, "side_panel" (the last tab and pause_open) and "lsfg" (frame
     * generation on, multiplier, flow), as well as by the builders that name them.
     */
    static SharedPreferences prefs(Context ctx, String name) {
        return ctx.getSharedPreferences(name, Context.MODE_MULTI_PROCESS);
    }

    /**
     * Packs an alpha fraction and an RGB colour into ARGB: the fraction is scaled to 0..255,
     * rounded and clamped, and the top byte of rgb is dropped. Example: col(0.5f, 0x112233) rounds
     * 127.5 to 128 and gives 0x80112233.
     */
    private static int col(float alpha, int rgb) {
        int a = Math.max(0, Math.min(255, Math.round(alpha * 255f)));
        return (a << 24) | (rgb & 0xffffff);
    }

    /**
     * The capture is requested here; its file path comes back later through nativeTakeScreenshot,
     * which is why screenshot() counts shotsPending.
     */
    private static native void nativeScreenshot(String path);
    /**
     * takeShots reads null as nothing waiting and an empty path as a failed shot, and drains it in
     * a loop.
     */
    private static native String nativeTakeScreenshot();

    // 0: the game's save menu, 1: quick save to slot 8, 2: quick load from slot 8.
    static native void nativeSaveAnywhere(int slot);

    /** Why a save can't be made now; null or empty when it can. */
    private static native String nativeSaveWhyNot();

    /** The navigation pad's buttons (the bits below); fills axes with the left stick. */
    private static native int nativeNavPad(float[] axes);

    /** Every pad binding's key, one per line. */
    private static native String nativePadBindings();

    /** The buttons held on the real controller, one bit per source. */
    private static native int nativeRealPad();

    /**
     * Takes one of the REQ_ codes below.
     */
    private static native void nativeRequest(int request);
    /**
     * Given the path of the private copy of the frame generation library before each
     * nativeFrameGen call made by applyLsfg.
     */
    private static native void nativeFrameGenDll(String path);
    /**
     * Receives the stored lsfg preferences: on, the multiplier (2, 3 or 4 from the choice row) and
     * the flow scale percentage (25 to 100 in steps of 25 from the slider).
     */
    private static native void nativeFrameGen(boolean on, int multiplier, int flowScale);
    /**
     * Only applyPause calls this, passing the combined state of an explicit pause or an open panel
     * with pause_open set.
     */
    private static native void nativeSetPaused(boolean paused);

    /**
     * Codes for nativeRequest, as the Game and Perf tabs use them: toggle the free camera, open
     * the game's pause menu, start or stop perf CSV recording.
     */
    private static final int REQ_FREE_CAMERA = 1;
    private static final int REQ_PAUSE_MENU = 2;
    private static final int REQ_PERF_CSV = 3;

    // Bits of nativeNavPad.
    private static final int CROSS = 1 << 0;
    /**
     * Bit positions not listed here are not read by this class.
     */
    private static final int CIRCLE = 1 << 1;
    private static final int START = 1 << 5;
    private static final int L1 = 1 << 8;
    private static final int R1 = 1 << 9;
    private static final int UP = 1 << 10;
    private static final int DOWN = 1 << 11;
    private static final int LEFT = 1 << 12;
    private static final int RIGHT = 1 << 13;
    private static final int L2 = 1 << 14;
    private static final int R2 = 1 << 15;

    /**
     * Polled on every poll tick; a true answer is acted on at once, opening or closing the panel
     * or toggling the touch controls.
     */
    private static native boolean nativeTakeOpenRequest();
    private static native boolean nativeTakeTouchToggle();

    /**
     * open() sends the refresh only when nativeReady is true, and the poll rebuilds the tab the
     * first time it turns true.
     */
    private static native boolean nativeReady();
    private static native void nativeRefresh();

    /**
     * nativeSettingInfo returns the newline-separated record parsed in Setting.read;
     * nativeSettingSet writes a value, nativeSettingPress runs an ACTION setting, and
     * nativeSetOpen tells the native side whether the panel is up.
     */
    private static native String nativeSettingInfo(String key);
    private static native void nativeSettingSet(String key, int value);
    private static native void nativeSettingPress(String key);
    private static native void nativeSetOpen(boolean open);

    /**
     * page picks what the Input tab shows. Only TAB_INPUT has sub-pages, and open() and switchTab
     * both reset page to PAGE_MAIN.
     */
    private static final int PAGE_MAIN = 0;
    private static final int PAGE_REMAP_PAD = 1;
    private static final int PAGE_REMAP_TOUCH = 2;
    /**
     * Index of "Input" in TABS.
     */
    private static final int TAB_INPUT = 3;

    private final Activity activity;
    private final TouchControls controls;
    private final StatsOverlay stats;
    private final Gyro gyro;
    private final Rumble rumble;
    /**
     * Display density; every size written in dp below is multiplied by it.
     */
    private final float dp;

    /**
     * Index into TABS, clamped from the stored "tab" preference at construction and saved again on
     * each switchTab.
     */
    private int tab;
    private int page = PAGE_MAIN;

    /**
     * open means the card is shown and owns input; paused is an explicit pause, kept apart from
     * open so the game can stay frozen under the veil after the panel closes; ready caches
     * nativeReady.
     */
    private boolean open;
    private boolean paused;
    private boolean ready;
    /**
     * Two-press confirmations: the first activation sets the flag and relabels the row, the second
     * performs the action. close() clears every flag, and the Row references let it restore the
     * quick save and quick load labels.
     */
    private boolean confirmReset;
    private boolean confirmQuit;
    private boolean confirmQuickSave;
    private Row quickSaveRow;
    private boolean confirmQuickLoad;
    private Row quickLoadRow;
    /** Where the current touch began outside the card: over an on-screen control (the whole
     * gesture is forwarded to it) or elsewhere (a tap there closes the panel). */
    private boolean forwarding;
    private boolean outside;
    /** Screenshots asked for whose path the native side hasn't handed back yet. */
    private int shotsPending;

    /**
     * Main-looper handler, so the poll, the delayed rebuilds and refreshValues all run on the UI
     * thread alongside touch and key handling.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Count of poll runs. While open, every 30th tick refreshes values, about every 480 ms at the
     * 16 ms rate.
     */
    private int ticks;

    /**
     * Child views, created once in the constructor; list is refilled by buildTab.
     */
    private final Veil veil;
    private final LinearLayout card;
    private final TabStrip tabStrip;
    private final ScrollView scroll;
    private final LinearLayout list;

    /**
     * rows mirrors the children of list in order, so an index into rows is also a visual position.
     * focus is an index into rows, or -1 when nothing is focused.
     */
    private final List<Row> rows = new ArrayList<>();
    private int focus = -1;
    /**
     * dirHeld holds the direction bits seen on the last tick, and dirNextMs the uptime at which a
     * held direction fires again.
     */
    private int dirHeld;
    private long dirNextMs;
    /** Left stick axes, filled by nativeNavPad. */
    private final float[] axes = new float[4];
    /**
     * Buttons held at the previous nav-pad read; pad & ~padPrev keeps only fresh presses. Example:
     * held 0b01, then 0b11 gives pressed 0b10.
     */
    private int padPrev;

    /** Polls the native side: every 16 ms while open, every 33 ms while paused, otherwise every
     * 100 ms. A controller's open request is caught here even while the panel is closed. */
    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            // Detached from the window: the loop ends; onAttachedToWindow starts it again.
            // ticks > 0 lets the very first run go ahead even before the view is attached.
            if (!isAttachedToWindow() && ticks > 0) return;
            ticks++;
            // Screenshots finish asynchronously, so finished ones are collected on every tick,
            // whether or not the panel is open.
            if (shotsPending > 0) takeShots();
            // The touch-control toggle is honoured even while the panel is closed.
            if (nativeTakeTouchToggle() && controls != null) controls.toggle();

            if (!open) {
                // A controller's Home, or Select + Start, opens the panel without leaving the game.
                if (nativeTakeOpenRequest()) {
                    Log.i("vcs", "[panel] a controller's Home / Select + Start");
                    open();
                } else if (paused) {
                    // Cross or Start, freshly pressed, resumes the paused game
                    int pad = nativeNavPad(axes);
                    // padPrev is updated while paused too, so only a press made after the previous
                    // read can resume.
                    int pressed = pad & ~padPrev;
                    padPrev = pad;
                    if ((pressed & (CROSS | START)) != 0) setPaused(false);
                }
                handler.postDelayed(this, paused ? 33 : 100);
                return;
            }
            if (nativeTakeOpenRequest()) {
                // The same request again closes the panel
                close();
            }
            // Navigation runs only while open, and it reads the pad, so padPrev stays in step with
            // the closed-state reads.
            padTick();
            // Values are re-read from their sources and the tab strip is redrawn, so its L1 / R1
            // hints follow whether a controller is connected.
            if (ticks % 30 == 0) {
                refreshValues();
                tabStrip.invalidate();
                // A controller plugged in or dropped while the Input tab is up redraws the tab
                if (tab == TAB_INPUT && page == PAGE_MAIN && capturing == null
                        && !padsSignature().equals(shownPads)) {
                    buildTab(false);
                }
            }
            // A tab built before nativeReady turned true is rebuilt once when it does, with focus
            // and scroll kept through buildTab(false).
            if (!ready && nativeReady()) {
                ready = true;
                buildTab(false);
            }
            handler.postDelayed(this, 16);
        }
    };

    /** The Input tab's pad list when it was last built (names, states, devices). */
    private String shownPads = "";

    /**
     * One line per connected pad with its name, state and devices; comparing two such strings
     * detects a plug, an unplug or a state change without diffing lists.
     */
    private String padsSignature() {
        StringBuilder s = new StringBuilder();
        for (Gamepads.Pad p : Gamepads.connected()) {
            s.append(p.name).append('|').append(p.state).append('|')
                    .append(p.devices).append('\n');
        }
        return s.toString();
    }

    /**
     * Builds the view tree once, with the veil below and the card on top anchored to the end edge;
     * both start GONE, and the poll is posted right away.
     */
    SidePanel(Activity activity, TouchControls controls, StatsOverlay stats, Gyro gyro, Rumble rumble) {
        super(activity);
        this.activity = activity;
        this.controls = controls;
        this.stats = stats;
        this.gyro = gyro;
        this.rumble = rumble;
        this.dp = getResources().getDisplayMetrics().density;
        // The clamp lands an out-of-range stored value on a real tab.
        this.tab = Math.max(0, Math.min(TABS.length - 1,
                prefs(activity, "side_panel").getInt("tab", 0)));

        veil = new Veil(activity);
        addView(veil, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        // Glass fill at 94 % opacity, with an ink stroke at least one pixel wide.
        bg.setColor(col(0.94f, Palette.GLASS));
        bg.setStroke(Math.max(1, Math.round(dp)), col(0.25f, Palette.INK));
        float r = 14 * dp;
        // Radii come in x/y pairs for top-left, top-right, bottom-right and bottom-left, so only
        // the left corners are rounded and the card's edge against the screen stays square.
        bg.setCornerRadii(new float[]{r, r, 0, 0, 0, 0, r, r});
        card.setBackground(bg);
        card.setPadding(Math.round(14 * dp), Math.round(10 * dp), Math.round(10 * dp), Math.round(8 * dp));
        card.setClickable(true); // swallow taps so they don't fall through to the game
        LinearLayout head = new LinearLayout(activity);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = new TextView(activity);
        title.setText("Quick menu");
        title.setTextColor(col(1f, Palette.INK));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setLetterSpacing(0.04f);
        // Zero width with weight 1 lets the title take all the room left of the close button.
        head.addView(title, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        TextView close = new TextView(activity);
        close.setText("\u2715");
        close.setTextColor(col(0.9f, Palette.PINK));
        close.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        close.setGravity(Gravity.CENTER);
        close.setOnClickListener(v -> close());
        // A 44 dp touch target with the glyph centred
        head.addView(close, new LinearLayout.LayoutParams(Math.round(44 * dp), Math.round(44 * dp)));
        card.addView(head);

        tabStrip = new TabStrip(activity);
        card.addView(tabStrip, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                Math.round(40 * dp)));

        scroll = new ScrollView(activity);
        // Fade the list where it meets the top and bottom of the card
        scroll.setVerticalFadingEdgeEnabled(true);
        scroll.setFadingEdgeLength(Math.round(16 * dp));
        list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list);
        // Zero height with weight 1: the list fills whatever the header and the tab strip leave.
        card.addView(scroll, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        // 380 dp is only the starting width; open() replaces it with cardWidth() each time.
        FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(
                Math.round(380 * dp), LayoutParams.MATCH_PARENT, Gravity.END);
        addView(card, cp);

        // Hidden until open() or a pause; setPaused can show the whole view without the card.
        card.setVisibility(GONE);
        setVisibility(GONE);

        handler.post(poll);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A poll that ended while detached starts again; one that still runs is not doubled.
        handler.removeCallbacks(poll);
        handler.post(poll);
    }

    boolean isOpen() {
        return open;
    }

    void toggle() {
        if (open) close(); else open();
    }

    /**
     * Order matters here: input is handed over (touch controls released, native side told, gyro
     * blocked) before the pause is applied, and the pad is sampled before the first build, so a
     * held button or direction doesn't act on the new rows.
     */
    void open() {
        if (open) return;
        open = true;
        page = PAGE_MAIN;
        // ready is re-read on each opening; the refresh is sent only when it is true.
        ready = nativeReady();
        if (ready) nativeRefresh();
        controls.releaseAll();
        nativeSetOpen(true);
        gyro.setBlocked(true);
        // open is already true, so a set pause_open freezes the game now.
        applyPause();
        setVisibility(VISIBLE);
        card.setVisibility(VISIBLE);
        // Slide in from the right
        int w = cardWidth();
        // Recomputed on each opening, so a change of screen width between openings is picked up.
        card.getLayoutParams().width = w;
        card.requestLayout();
        // Starts one full card width to the right and slides to 0 over 170 ms.
        card.setTranslationX(w);
        card.animate().translationX(0).setDuration(170).start();
        veil.invalidate();
        // A direction already held from the game does not fire at once
        padPrev = nativeNavPad(axes);
        // Counting held directions as already seen keeps padTick's change check from firing them;
        // if still held they repeat only once REPEAT_INITIAL_MS has passed.
        dirHeld = padPrev & (UP | DOWN | LEFT | RIGHT);
        dirNextMs = SystemClock.uptimeMillis() + REPEAT_INITIAL_MS;
        // Build now, and again shortly after, once the native side has answered the refresh
        handler.postDelayed(() -> { if (open) buildTab(true); }, ready ? 50 : 0);
        buildTab(true);
        Log.i("vcs", "[panel] open (" + TABS[tab] + ")");
    }

    /**
     * Drops confirmations and any capture, gives input back to the native side and the gyro, and
     * re-applies the pause with open now false, so only an explicit pause keeps the game frozen.
     */
    void close() {
        if (!open) return;
        open = false;
        confirmReset = confirmQuit = false;
        if (confirmQuickSave && quickSaveRow != null) {
            confirmQuickSave = false;
            quickSaveRow.label = "Quick save";
        }
        if (confirmQuickLoad && quickLoadRow != null) {
            confirmQuickLoad = false;
            quickLoadRow.label = "Quick load";
        }
        cancelCapture();
        nativeSetOpen(false);
        gyro.setBlocked(false);
        applyPause();
        // The end action re-checks open because the panel may have been reopened during the 150 ms
        // slide; without the check a quick reopen would hide the card.
        card.animate().translationX(card.getWidth()).setDuration(150)
                .withEndAction(() -> {
                    if (!open) {
                        card.setVisibility(GONE);
                        // A paused panel stays visible so the veil can draw the paused card and
                        // catch the resuming tap.
                        if (!paused) setVisibility(GONE);
                        veil.invalidate();
                    }
                }).start();
        veil.invalidate();
    }

    /**
     * The card gets 42 % of the width, held between 320 and 440 dp but never more than 92 % of the
     * width. Example at density 2: on 2400 px, 1008 is capped at 880 (440 dp); on 600 px, 252 is
     * raised to 640, then cut to 552 (92 %).
     */
    private int cardWidth() {
        // Before the first layout getWidth() is 0, so the screen width stands in.
        int avail = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        return Math.round(Math.min(avail * 0.92f, Math.max(320 * dp, Math.min(440 * dp, avail * 0.42f))));
    }

    /**
     * Read from the preferences on each call, so a change made on the Game tab is seen at once.
     */
    private boolean pauseWhileOpen() {
        return prefs(getContext(), "side_panel").getBoolean("pause_open", false);
    }

    /**
     * The only writer of paused. Besides freezing the game it decides the panel's visibility while
     * closed.
     */
    private void setPaused(boolean on) {
        paused = on;
        applyPause();
        // While closed, the panel stays visible only to draw the paused veil and catch taps
        if (!open) setVisibility(paused ? VISIBLE : GONE);
        veil.invalidate();
    }

    /**
     * Freezes the game and the rumble together. Example: paused false, open true and pause_open
     * true give freeze true; closing then gives false.
     */
    private void applyPause() {
        boolean freeze = paused || (open && pauseWhileOpen());
        nativeSetPaused(freeze);
        rumble.setPaused(freeze);
    }

    /** Reloads everything the preferences feed and rebuilds the open tab. */
    void prefsChanged() {
        controls.loadPrefs();
        gyro.loadPrefs();
        rumble.loadPrefs();
        if (stats != null) stats.refresh();
        if (open) buildTab(false);
    }

    // --- Gesture dispatch (see forwarding / outside) ---------------------------------------

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Routes a whole gesture by where its ACTION_DOWN landed; later events follow the flags
        // set then, so a drag that starts off the card doesn't end in a row.
        int action = ev.getActionMasked();
        if (!open) {
            // Paused and closed: a tap anywhere resumes, and the touch goes no further.
            if (paused && action == MotionEvent.ACTION_UP) {
                setPaused(false);
                Log.i("vcs", "[panel] resumed by a tap");
            }
            // While not paused the touch is left unconsumed; during the close slide the view is
            // still visible, and returning false lets those touches reach the views beneath.
            return paused;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            // A new touch ends any pending controller capture.
            cancelCapture();
            float x = ev.getX(), y = ev.getY();
            // The card's left edge includes its slide offset, so during the opening slide only the
            // part already on screen counts as the card.
            boolean onCard = card.getVisibility() == VISIBLE
                    && x >= card.getLeft() + card.getTranslationX();
            // Over the card the rows win, even where an on-screen control lies underneath.
            boolean overStick = !onCard && controls.hitsControl(x, y);
            forwarding = overStick;
            outside = !onCard && !overStick;
        }
        if (forwarding) {
            // A touch that began on an on-screen control outside the card goes to the controls
            controls.dispatchTouchEvent(ev);
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) forwarding = false;
            return true;
        }
        if (outside) {
            // A tap outside the card closes it; the rest of the gesture is swallowed
            if (action == MotionEvent.ACTION_UP) {
                outside = false;
                close();
            }
            return true;
        }
        // Touches on the card reach the rows and the scroll view normally.
        return super.dispatchTouchEvent(ev);
    }

    // --- Navigation ------------------------------------------------------------------------

    boolean handleKey(KeyEvent e) {
        // Returns true when the key is consumed. Back is handled whether or not the panel is open;
        // other keys only while open, where every key except volume keys and SDL joystick keys is
        // eaten.
        int key = e.getKeyCode();
        boolean down = e.getAction() == KeyEvent.ACTION_DOWN;
        // Back is always consumed. With the panel closed and the game running, it first closes
        // the settings menu or the trainer, or opens the game's pause menu.
        if (key == KeyEvent.KEYCODE_BACK) {
            // Only the first down event acts; repeats and the up event are still consumed.
            if (down && e.getRepeatCount() == 0) {
                int state = TouchControls.nativeGameState();
                // 4: settings menu open, 8: trainer open, 0x40: the game's pause menu reachable
                if (!open && !paused && (state & TouchControls.STATE_SETTINGS_MENU) != 0) {
                    Log.i("vcs", "[panel] Back: the settings menu closes");
                    TouchControls.nativeToggleMenu();
                } else if (!open && !paused && (state & TouchControls.STATE_TRAINER) != 0) {
                    Log.i("vcs", "[panel] Back: the trainer closes");
                    TouchControls.nativeToggleTrainer();
                } else if (!open && !paused && (state & TouchControls.STATE_PAUSE_MENU) != 0) {
                    Log.i("vcs", "[panel] Back: Escape for the game's pause menu");
                    nativeRequest(REQ_PAUSE_MENU);
                } else if (open && (capturing != null || page != PAGE_MAIN)) {
                    // Back cancels a capture or leaves a sub-page before it closes the panel
                    back();
                } else {
                    Log.i("vcs", "[panel] Back");
                    toggle();
                }
            }
            return true;
        }
        // Closed: the key goes back to the caller.
        if (!open) return false;
        // SDL controllers are read by polling in padTick
        if (SDLControllerManager.isDeviceSDLJoystick(e.getDeviceId())) return false;
        // Volume keys stay with the system
        if (key == KeyEvent.KEYCODE_VOLUME_UP || key == KeyEvent.KEYCODE_VOLUME_DOWN
                || key == KeyEvent.KEYCODE_VOLUME_MUTE) {
            return false;
        }
        // Key-up events of the remaining keys are eaten too, so the game sees neither half of a
        // press made in the panel.
        if (!down) return true;
        switch (key) {
            case KeyEvent.KEYCODE_DPAD_UP:
            // W, A, S and D mirror the D-pad; Q / E, Page Up / Down and Tab mirror the shoulder
            // buttons in padTick.
            case KeyEvent.KEYCODE_W: moveFocus(-1); return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_S: moveFocus(1); return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_A: adjust(-1); return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_D: adjust(1); return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
            case KeyEvent.KEYCODE_SPACE: activate(); return true;
            case KeyEvent.KEYCODE_ESCAPE: back(); return true;
            case KeyEvent.KEYCODE_Q:
            case KeyEvent.KEYCODE_PAGE_UP: switchTab(-1); return true;
            case KeyEvent.KEYCODE_E:
            case KeyEvent.KEYCODE_PAGE_DOWN: switchTab(1); return true;
            case KeyEvent.KEYCODE_TAB:
                // Shift + Tab goes back a tab
                switchTab(e.isShiftPressed() ? -1 : 1);
                return true;
            default: return true; // the panel owns the keyboard while open
        }
    }

    /**
     * Turns one nav-pad read per open tick into panel actions. Capture mode short-circuits
     * everything; buttons act only on a fresh press; a direction fires once when it changes, then
     * repeats every 110 ms after REPEAT_INITIAL_MS. Example: DOWN held from t = 0 moves focus at
     * 0, then at about 380, 490 and 600 ms.
     */
    private void padTick() {
        int pad = nativeNavPad(axes);
        int pressed = pad & ~padPrev;
        padPrev = pad;

        // A capture owns the pad: any button binds itself, so none of them may navigate
        if (capturing != null) {
            captureTick();
            return;
        }
        // Start closes, Circle backs out, Cross activates
        if ((pressed & START) != 0) { close(); return; }
        // Start and Circle return at once, so nothing below acts on a panel that has just closed
        // or changed page.
        if ((pressed & CIRCLE) != 0) { back(); return; }
        if ((pressed & CROSS) != 0) activate();
        // L1 / L2 and R1 / R2 switch tabs
        if ((pressed & (L1 | L2)) != 0) switchTab(-1);
        if ((pressed & (R1 | R2)) != 0) switchTab(1);

        int dirs = pad & (UP | DOWN | LEFT | RIGHT);
        // Example: axes (0.3, -0.8) give UP, since |y| 0.8 is at least |x| 0.3 and y is below
        // -0.55; axes (0.9, 0.6) give RIGHT, the x axis being stronger.
        if (dirs == 0) {
            // No D-pad held: the left stick past 0.55 stands in for it, along its stronger axis
            dirs = (axes[1] < -0.55f && Math.abs(axes[1]) >= Math.abs(axes[0])) ? UP : (axes[1] > 0.55f && Math.abs(axes[1]) >= Math.abs(axes[0])) ? DOWN : (axes[0] < -0.55f ? LEFT : (axes[0] > 0.55f ? RIGHT : 0));
        }
        long now = SystemClock.uptimeMillis();
        // Any change, a release to 0 included, restarts the first delay; fire(0) does nothing.
        if (dirs != dirHeld) {
            dirHeld = dirs;
            dirNextMs = now + REPEAT_INITIAL_MS; // initial delay before a held direction repeats
            fire(dirs);
        } else if (dirs != 0 && now >= dirNextMs) {
            // 110 ms between repeats once the first delay has passed.
            dirNextMs = now + 110;
            fire(dirs);
        }
    }

    /**
     * open(), padTick and captureTick all set this same first-repeat delay.
     */
    private static final int REPEAT_INITIAL_MS = 380;

    /**
     * Only one direction acts per call, in the order up, down, left, right, so a diagonal moves
     * focus rather than changing a value.
     */
    private void fire(int dirs) {
        if ((dirs & UP) != 0) moveFocus(-1);
        else if ((dirs & DOWN) != 0) moveFocus(1);
        else if ((dirs & LEFT) != 0) adjust(-1);
        else if ((dirs & RIGHT) != 0) adjust(1);
    }

    /**
     * Steps through rows in direction dir with wraparound and lands on the first focusable row;
     * from no focus it starts at the first row going down or the last going up. After one full lap
     * with no focusable row, focus is cleared. Example with 5 rows, focus 4 and dir 1: index 0 is
     * tried next, then 1.
     */
    private void moveFocus(int dir) {
        if (rows.isEmpty()) return;
        int start = focus;
        int idx = start;
        for (int i = 0; i < rows.size(); i++) {
            idx = (idx < 0) ? (dir > 0 ? 0 : rows.size() - 1)
                    : (idx + dir + rows.size()) % rows.size();
            if (rows.get(idx).focusable()) {
                setFocusRow(idx, true);
                return;
            }
        }
        setFocusRow(-1, true);
    }

    /**
     * Both the old and the new row relayout, because a focused row shows its help and changes
     * height. An out-of-range index, or one on an unfocusable row, clears focus.
     */
    private void setFocusRow(int idx, boolean scrollIntoView) {
        int before = focus;
        focus = (idx < 0 || idx >= rows.size() || !rows.get(idx).focusable()) ? -1 : idx;
        if (before >= 0 && before < rows.size() && before != focus) rows.get(before).focusChanged();
        if (focus >= 0) {
            Row r = rows.get(focus);
            r.focusChanged();
            if (scrollIntoView) {
                // Posted so the row's top and bottom reflect its height after the relayout
                // requested by focusChanged; a 24 dp margin is kept above and below.
                r.post(() -> {
                    int top = r.getTop() - Math.round(24 * dp);
                    int bottom = r.getBottom() + Math.round(24 * dp);
                    // Scrolls only as far as needed: up until the top margin shows, or down until
                    // the bottom margin meets the bottom edge.
                    if (top < scroll.getScrollY()) scroll.smoothScrollTo(0, Math.max(0, top));
                    else if (bottom > scroll.getScrollY() + scroll.getHeight())
                        scroll.smoothScrollTo(0, bottom - scroll.getHeight());
                });
            }
        }
    }

    private void activate() {
        if (focus >= 0) rows.get(focus).activate();
    }

    private void adjust(int dir) {
        if (focus >= 0) rows.get(focus).step(dir);
    }

    /**
     * Moves d tabs with wraparound; from tab 0 with d = -1 it lands on tab 4. TabStrip passes any
     * offset (target - tab), not just ±1.
     */
    private void switchTab(int d) {
        cancelCapture();
        page = PAGE_MAIN; // a tab switch always lands on the tabs, not on a remap page
        tab = (tab + d + TABS.length) % TABS.length;
        // Saved so the next opening, also after a restart, starts on this tab; apply writes in the
        // background.
        prefs(getContext(), "side_panel").edit().putInt("tab", tab).apply();
        tabStrip.invalidate();
        buildTab(true);
    }

    // --- Screenshots -----------------------------------------------------------------------

    private void screenshot() {
        // The capture goes to the app's cache; takeShots later copies each file into the public
        // Pictures folder.
        nativeScreenshot(new java.io.File(getContext().getCacheDir(), "screenshots").getAbsolutePath());
        shotsPending++;
        Log.i("vcs", "[panel] screenshot asked");
    }

    /**
     * Drains every finished capture: each path lowers shotsPending, never below 0; an empty path
     * reports a failure; each real file is exported on its own thread, and the toast is posted
     * back to the UI thread.
     */
    private void takeShots() {
        String path;
        while ((path = nativeTakeScreenshot()) != null) {
            shotsPending = Math.max(0, shotsPending - 1);
            if (path.isEmpty()) {
                toast("Screenshot failed");
                continue;
            }
            java.io.File file = new java.io.File(path);
            new Thread(() -> {
                String saved = export(file);
                post(() -> toast(saved != null ? "Screenshot saved: Pictures/VCS Recomp/" + saved
                        : "Screenshot failed: couldn't save it"));
            }, "vcs-shot").start();
        }
    }

    /** Copies the PNG into Pictures/VCS Recomp through the MediaStore and returns its name, or
     * null on failure. The cached file is deleted either way. */
    private String export(java.io.File png) {
        android.content.ContentResolver cr = getContext().getContentResolver();
        android.content.ContentValues v = new android.content.ContentValues();
        v.put(android.provider.MediaStore.Images.Media.DISPLAY_NAME, png.getName());
        v.put(android.provider.MediaStore.Images.Media.MIME_TYPE, "image/png");
        v.put(android.provider.MediaStore.Images.Media.RELATIVE_PATH,
                android.os.Environment.DIRECTORY_PICTURES + "/VCS Recomp");
        // IS_PENDING 1 keeps the entry hidden from other apps until the copy is done; it is
        // cleared to 0 afterwards to publish it.
        v.put(android.provider.MediaStore.Images.Media.IS_PENDING, 1);
        android.net.Uri uri = null;
        try {
            uri = cr.insert(android.provider.MediaStore.Images.Media.getContentUri(
                    android.provider.MediaStore.VOLUME_EXTERNAL_PRIMARY), v);
            // A failed insert leaves nothing in the MediaStore; the finally block still removes
            // the cache file.
            if (uri == null) return null;
            try (java.io.FileInputStream in = new java.io.FileInputStream(png);
                 java.io.OutputStream out = cr.openOutputStream(uri)) {
                // openOutputStream may return null; throwing here reaches the catch, which deletes
                // the half-made entry.
                if (out == null) throw new java.io.IOException("no output stream");
                byte[] buf = new byte[65536];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            }
            v.clear();
            v.put(android.provider.MediaStore.Images.Media.IS_PENDING, 0);
            cr.update(uri, v, null, null);
            Log.i("vcs", "[panel] screenshot " + png.getName() + " -> " + uri);
            return png.getName();
        } catch (Exception e) {
            Log.e("vcs", "[panel] screenshot export: " + e);
            // Deletes the pending entry so no empty image is left behind.
            if (uri != null) cr.delete(uri, null, null);
            return null;
        } finally {
            png.delete(); // nothing lingers in the cache
        }
    }

    private void toast(String text) {
        Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
    }

    /**
     * True when the library game id equals DiscCheck.LCS.id; buildGame offers Quick load only
     * then.
     */
    private boolean lcsGame() {
        return DiscCheck.LCS.id.equals(GameFiles.libraryGame(getContext()));
    }

    // --- Rebuilding the tabs --------------------------------------------------------------

    private void buildTab(boolean fromTop) {
        // fromTop false keeps the focused index and the scroll position across the rebuild, which
        // is how the poll's and the choices' rebuilds avoid jumping. An index past the new row
        // count falls back to the first focusable row.
        int keepIdx = fromTop ? -1 : focus;
        int keepY = fromTop ? 0 : scroll.getScrollY();
        list.removeAllViews();
        rows.clear();
        focus = -1;
        switch (tab) {
            case 0: buildGame(); break;
            case 1: buildPerformance(); break;
            case 2: buildDisplay(); break;
            case TAB_INPUT:
                if (page == PAGE_REMAP_PAD) buildRemapPad();
                else if (page == PAGE_REMAP_TOUCH) buildRemapTouch();
                else buildControls();
                break;
            default: buildAudio();
        }
        if (keepIdx >= 0 && keepIdx < rows.size()) setFocusRow(keepIdx, false);
        else moveFocus(1);
        // Posted so the scroll applies after the new rows are laid out; before that the content
        // may be too short to scroll.
        scroll.post(() -> scroll.scrollTo(0, keepY));
    }

    /**
     * Shared by Back, Escape and Circle, so all three unwind one step at a time in the same order.
     */
    private void back() {
        if (capturing != null) cancelCapture();
        else if (page != PAGE_MAIN) {
            page = PAGE_MAIN;
            buildTab(true);
        } else {
            close();
        }
    }

    private void openPage(int p) {
        page = p;
        buildTab(true);
    }

    // --- Tab: Game -------------------------------------------------------------------------

    private void buildGame() {
        // Row order here is the focus order; after a build from the top, Resume is the first
        // focusable row and takes focus.
        header("Game");
        action("Resume", null, this::close);
        // The getter reads paused, so the row shows the live state. Turning it on also closes the
        // panel so the paused veil shows.
        toggle("Pause", "Tap, Cross or Start resumes", () -> paused ? 1 : 0, v -> {
            setPaused(v != 0);
            if (v != 0) close();
        });
        // Applied at once through applyPause, so turning it on while open freezes the game
        // immediately.
        toggle("Pause while open", null, () -> pauseWhileOpen() ? 1 : 0, v -> {
            prefs(getContext(), "side_panel").edit().putBoolean("pause_open", v != 0).apply();
            applyPause();
        });
        action("Pause menu", "Map, stats, save", () -> {
            close();
            nativeRequest(REQ_PAUSE_MENU);
        });
        action("Screenshot", "To Pictures/VCS Recomp", this::screenshot);
        // Why saving is blocked right now, if it is
        String saveWhyNot = nativeReady() ? nativeSaveWhyNot() : null;
        // Appended to the help of both save rows when the native side reports a reason; an empty
        // or null reason adds nothing.
        String saveNote = (saveWhyNot == null || saveWhyNot.isEmpty()) ? "" : " \u00b7 Not now: " + saveWhyNot;
        action("Save game here", "The game's save menu, wherever you are" + saveNote, () -> {
            close();
            nativeSaveAnywhere(0);
        });
        // Quick save and quick load ask for a second press first
        Row qs = action("Quick save", "Slot 8, no menu" + saveNote, null);
        quickSaveRow = qs;
        // The handler is attached after action() returns so the lambda can refer to qs itself; a
        // Row draws its own text, so the relabel needs only invalidate.
        qs.onActivate = () -> {
            if (!confirmQuickSave) {
                confirmQuickSave = true;
                qs.label = "Press again to save to slot 8";
                qs.invalidate();
                return;
            }
            confirmQuickSave = false;
            qs.label = "Quick save";
            qs.invalidate();
            close();
            nativeSaveAnywhere(1);
        };
        if (lcsGame()) {
            // No saveNote here: the help only warns about the progress that is lost.
            Row ql = action("Quick load", "Slot 8: progress since that save is lost", null);
            quickLoadRow = ql;
            ql.onActivate = () -> {
                if (!confirmQuickLoad) {
                    confirmQuickLoad = true;
                    ql.label = "Press again to load slot 8";
                    ql.invalidate();
                    return;
                }
                confirmQuickLoad = false;
                ql.label = "Quick load";
                ql.invalidate();
                close();
                nativeSaveAnywhere(2);
            };
        }
        header("Tools");
        action("Settings menu", "Every setting, by page", () -> {
            close();
            TouchControls.nativeToggleMenu();
        });
        action("Trainer", null, () -> {
            close();
            TouchControls.nativeToggleTrainer();
        });
        // Game state bit 0x10: the free camera is on
        toggle("Free camera", "Stick moves, drag looks, L2 / R2 down / up", () ->
                ((TouchControls.nativeGameState() & TouchControls.STATE_FREE_CAMERA) != 0) ? 1 : 0, v -> {
            // The request toggles; the row re-reads the game's state 120 ms later rather than
            // assuming the flip.
            nativeRequest(REQ_FREE_CAMERA);
            handler.postDelayed(this::refreshValues, 120);
        });
        setting("display.skip_intro");
        // Shown only when mods/active.txt lists at least one active mod.
        String modsLine = modsLine();
        if (modsLine != null) note(modsLine);
        header("Leave");
        // close() clears confirmQuit, and the row is rebuilt on the next opening, so its label
        // starts over.
        Row r = action("Quit to launcher", "Unsaved progress is lost", null);
        r.onActivate = () -> {
            if (!confirmQuit) {
                confirmQuit = true;
                r.label = "Press again to quit";
                r.invalidate();
                return;
            }
            Log.i("vcs", "[panel] quit to the launcher");
            activity.finish();
        };
    }

    // --- Tab: Performance ------------------------------------------------------------------

    private void buildPerformance() {
        // This tab mixes three stores: the touch-control preferences for fast forward, native
        // settings, and the stats overlay and "lsfg" preference files, each with its own apply
        // hook.
        header("Fast forward");
        SharedPreferences tp = TouchControls.prefs(getContext());
        // A stored value not among the choices shows as its number and steps to the first choice.
        prefChoice(tp, "ff_speed", 2, "Speed", new int[]{2, 3, 4}, new String[]{"2x", "3x", "4x"}, controls::loadPrefs);
        prefToggle(tp, "ff_hold", false, "Hold the button", "Off: a tap turns it on and off", controls::loadPrefs, false);

        header("Frame rate");
        setting("display.fps");
        setting("display.timing");
        setting("display.scale");
        setting("android.hot");
        setting("android.adpf");
        setting("presets.balanced");
        setting("presets.authentic");

        header("Counters");
        setting("display.fps_counter");
        setting("graphics.perf_overlay");
        action("Record perf CSV", "Starts or stops", () -> nativeRequest(REQ_PERF_CSV));

        header("Stats overlay");
        SharedPreferences op = StatsOverlay.prefs(getContext());
        Runnable applyOverlay = () -> { if (stats != null) stats.refresh(); };
        // The only toggle on this tab that rebuilds the tab when changed.
        prefToggle(op, "on", false, "Stats overlay", "FPS, GPU, CPU, heat", applyOverlay, true);
        prefToggle(op, "compact", true, "Compact", "One short line", applyOverlay, false);
        // One toggle per overlay item: it[0] is the key suffix and it[1] the label; each defaults
        // to on.
        for (String[] it : StatsOverlay.ITEMS) {
            prefToggle(op, "item_" + it[0], true, it[1], null, applyOverlay, false);
        }

        header("Frame generation");
        if (!Lsfg.installed(getContext())) note("Needs Lossless.dll: add it in the launcher.");
        SharedPreferences lp = prefs(getContext(), "lsfg");
        // Sends the library path, when installed, then the current lsfg values; each of the three
        // rows below runs it after writing its own key.
        Runnable applyLsfg = () -> {
            if (Lsfg.installed(getContext())) nativeFrameGenDll(Lsfg.privateCopy(getContext()).getAbsolutePath());
            nativeFrameGen(lp.getBoolean("on", false),
                    lp.getInt("mult", 2), lp.getInt("flow", 50));
        };
        // The tag only marks the rows while the library is missing; it doesn't disable them.
        String off = Lsfg.installed(getContext()) ? null : "needs Lossless.dll";
        prefToggle(lp, "on", false, "Frame generation", null, applyLsfg, false).tag = off;
        prefChoice(lp, "mult", 2, "Multiplier", new int[]{2, 3, 4},
                new String[]{"2x", "3x", "4x"}, applyLsfg).tag = off;
        // Steps of 25 give 25, 50, 75 and 100; "%d %%" renders, for example, "50 %".
        prefSlider(lp, "flow", 50, 25, 100, 25, "Flow scale", "%d %%", applyLsfg).tag = off;
    }

    // --- Tab: Screen -----------------------------------------------------------------------

    private void buildDisplay() {
        // Only native settings; a key the native side doesn't know adds no row, since setting()
        // returns null.
        header("Picture");
        setting("display.aspect");
        setting("display.hud");
        setting("display.cutscene_bars");

        header("Quality");
        setting("display.msaa");
        setting("display.aniso");
        setting("display.lcs_filter_res");
        setting("enhance.reduce_postfx");

        header("World");
        setting("enhance.draw_distance");
        setting("enhance.far_fog");
        setting("enhance.stream_fast");
        setting("enhance.traffic");
        setting("enhance.peds");
    }

    // --- Tab: Input --------------------------------------------------------------------------

    private void buildControls() {
        // The Input tab's main page: the controller choice first, then the touch, camera, gyro,
        // rumble, driving and aim rows.
        Context ctx = getContext();
        SharedPreferences tp = TouchControls.prefs(ctx);
        Runnable apply = controls::loadPrefs;

        buildController();

        header("On-screen controls");
        Row mode = prefChoice(tp, "mode", TouchControls.MODE_AUTO, "Show", new int[]{TouchControls.MODE_AUTO, TouchControls.MODE_ON, TouchControls.MODE_OFF}, TouchControls.MODE_NAMES, apply);
        // Set after the builder returns; it shows once the row is focused and measured again.
        mode.help = "Auto: hidden while a controller is in use";
        // Opacity and scale are stored as float fractions and shown as whole percentages: 0.6
        // shows as 60 %, and 65 % is saved as 0.65.
        slider("Opacity", "%d %%", 10, 100, 5,
                () -> Math.round(tp.getFloat("opacity", 0.6f) * 100),
                v -> { tp.edit().putFloat("opacity", v / 100f).apply(); controls.loadPrefs(); })
                .liveOnly = true;
        slider("Size", "%d %%", 60, 150, 5,
                () -> Math.round(tp.getFloat("scale", 1.0f) * 100),
                v -> { tp.edit().putFloat("scale", v / 100f).apply(); controls.loadPrefs(); });
        prefToggle(tp, "haptics", true, "Vibrate on press", null, apply, false);
        // The panel closes before the editor starts, leaving the screen to the touch controls.
        action("Edit layout\u2026", "Move or resize each button or group, per screen", () -> {
            close();
            controls.startEditLayout();
        });
        Row reset = action("Reset layout", "This screen's layout back to the default", null);
        // Two presses, as with quitting; after the reset the label reads "Layout reset" until the
        // tab is rebuilt.
        reset.onActivate = () -> {
            if (!confirmReset) {
                confirmReset = true;
                reset.label = "Press again to reset";
                reset.invalidate();
                return;
            }
            confirmReset = false;
            controls.resetLayout();
            reset.label = "Layout reset";
            reset.invalidate();
        };
        // The orientation is applied at once
        prefToggle(tp, "portrait_outer", false, "Portrait mode",
                "Outer screen upright: picture on top, controls below", () -> {
            // Only a VCSActivity applies the orientation; with any other activity the preference
            // is just stored.
            if (activity instanceof VCSActivity) ((VCSActivity) activity).applyOrientation();
        }, false);
        action("Remap buttons\u2026", "What each on-screen button presses", () -> openPage(PAGE_REMAP_TOUCH));
        action("More settings\u2026", "Also: hold the hide button", () -> {
            close();
            controls.openSettings();
        });
        header("Camera");
        prefChoice(tp, "camera", TouchControls.CAMERA_STICK, "Camera", new int[]{TouchControls.CAMERA_DRAG, TouchControls.CAMERA_STICK}, TouchControls.CAMERA_NAMES, apply).help
                = "Right half: a stick under the thumb, or a drag";
        setting("mouse.camera");
        setting("mouse.sensitivity");
        setting("mouse.invert_y");
        setting("pad.invert_x");
        setting("pad.invert_y");
        setting("mouse.car_sensitivity");

        header("Gyro");
        // Without a gyroscope the gyro rows are replaced by a note.
        if (!Gyro.available(ctx)) {
            note("No gyroscope on this phone.");
        } else {
            Runnable applyGyro = gyro::loadPrefs;
            prefChoice(tp, "gyro", Gyro.OFF, "Gyro aiming", new int[]{Gyro.OFF, Gyro.AIMING, Gyro.ALWAYS}, Gyro.MODE_NAMES, applyGyro).help
                    = "While aiming: free aim or R1 held";
            prefSlider(tp, "gyro_sens", 100, 10, 400, 10, "Sensitivity", "%d %%", applyGyro);
            prefChoice(tp, "gyro_axis", 0, "Left / right", new int[]{0, 1}, Gyro.AXIS_NAMES, applyGyro);
            prefToggle(tp, "gyro_invert_x", false, "Invert left / right", null, applyGyro, false);
            prefToggle(tp, "gyro_invert_y", false, "Invert up / down", null, applyGyro, false);
        }

        header("Rumble");
        // The phone rumble rows appear only when Rumble.available is true; pad.vibration is
        // offered either way.
        if (Rumble.available(ctx)) {
            Runnable applyRumble = rumble::loadPrefs;
            prefToggle(tp, "rumble", true, "Phone vibration",
                    "When no controller is in use", applyRumble, false);
            prefSlider(tp, "rumble_strength", 100, 10, 100, 10, "Strength", "%d %%", applyRumble);
        }
        setting("pad.vibration");

        header("Driving and running");
        prefToggle(tp, "context_layouts", true, "Vehicle layout", "Gas and Brake pedals in vehicles", apply, false);
        prefToggle(tp, "cruise_button", true, "Accelerator lock", "Holds Gas until Brake", apply, false);
        prefToggle(tp, "look_latch", true, "Look latch", "Tap L2 / R2 to keep looking (drive-by), tap again to stop", apply, false);
        prefToggle(tp, "sprint_toggle", false, "Sprint toggle", "Tap Cross to sprint, tap again to stop", apply, false);

        header("Aim and prompts");
        setting("pad.free_aim");
        // Only offered while a mouse is plugged in
        if (mouseConnected()) setting("mouse.free_aim");
        setting("enhance.prompts");
    }

    /** A real, external mouse is connected. */
    private static boolean mouseConnected() {
        // Skips virtual and built-in devices. The whole SOURCE_MOUSE mask must match, because that
        // constant includes the pointer class bit that touchscreens also carry.
        for (int id : android.view.InputDevice.getDeviceIds()) {
            android.view.InputDevice d = android.view.InputDevice.getDevice(id);
            if (d == null || d.isVirtual() || !d.isExternal()) continue;
            int s = d.getSources();
            if ((s & android.view.InputDevice.SOURCE_MOUSE) == android.view.InputDevice.SOURCE_MOUSE) return true;
        }
        return false;
    }

    // --- Tab: Audio ----------------------------------------------------------------------------

    private void buildAudio() {
        header("Volume");
        setting("audio.volume");
        setting("audio.music_volume");
        setting("audio.sfx_volume");
        setting("audio.movie_volume");
        setting("audio.output");
        // Only when the native side knows the setting
        if (Setting.read("audio.user_tracks") != null) {
            header("Your music");
            setting("audio.user_tracks");
        }
    }

    // --- Controller ----------------------------------------------------------------------------

    private void buildController() {
        // Builds a choice whose values are positions in labels: 0 is Auto, then the usable pads,
        // then an away entry for a chosen pad no longer connected, then Touch only last. byPick
        // holds the pad for each position, null for Auto and Touch only. Example with two usable
        // pads and the chosen one away: Auto 0, pads 1 and 2, away 3, Touch only 4.
        Context ctx = getContext();
        List<Gamepads.Pad> pads = Gamepads.connected();
        // Recorded so the poll can tell when the connected pads change and rebuild this tab.
        shownPads = padsSignature();
        // Pads in state 2 can't be picked
        List<Gamepads.Pad> usable = new ArrayList<>();
        for (Gamepads.Pad p : pads) {
            if (p.state != 2) usable.add(p);
        }
        int cv = Gamepads.chosenVendor(ctx);
        int cp = Gamepads.chosenProduct(ctx);
        String cn = Gamepads.chosenName(ctx);
        boolean stillHere = false;
        // Matched by vendor, product and name through Pad.same.
        for (Gamepads.Pad p : usable) stillHere |= p.same(cv, cp, cn);

        List<String> labels = new ArrayList<>();
        List<Gamepads.Pad> byPick = new ArrayList<>();
        labels.add("Auto");
        byPick.add(null);
        for (Gamepads.Pad p : usable) {
            labels.add(p.name);
            byPick.add(p);
        }
        // The chosen controller stays in the list, marked away, while it is not connected
        if (Gamepads.choice(ctx) == Gamepads.CHOSEN && !stillHere && !cn.isEmpty()) {
            Gamepads.Pad away = new Gamepads.Pad();
            away.name = cn;
            away.vendor = cv;
            away.product = cp;
            labels.add(cn + " (away)");
            byPick.add(away);
        }
        labels.add("Touch only");
        byPick.add(null);
        int touchOnly = labels.size() - 1;
        int[] picks = new int[labels.size()];
        for (int i = 0; i < picks.length; i++) picks[i] = i;

        header("Controller");
        // Choice 0: auto, 1: one chosen controller, 2: touch only
        Row pick = choice("Controller", picks, labels.toArray(new String[0]),
                () -> {
                    // Maps the stored choice back to a position; a chosen pad that matches no
                    // entry falls back to Auto at 0.
                    int c = Gamepads.choice(ctx);
                    if (c == Gamepads.TOUCH_ONLY) return touchOnly;
                    if (c != Gamepads.CHOSEN) return 0;
                    for (int i = 1; i < touchOnly; i++) {
                        if (byPick.get(i).same(cv, cp, cn)) return i;
                    }
                    return 0;
                },
                v -> {
                    if (v == touchOnly) Gamepads.choose(ctx, Gamepads.TOUCH_ONLY, null);
                    else if (v <= 0) Gamepads.choose(ctx, Gamepads.AUTO, null);
                    else Gamepads.choose(ctx, Gamepads.CHOSEN, byPick.get(v));
                    // Redraw once the choice has taken effect
                    handler.postDelayed(() -> buildTab(false), 150);
                });
        pick.help = "Auto: the one pressed last. Touch only ignores controllers";
        // Every connected pad is listed with its status below, including the ones that can't be
        // picked.
        if (pads.isEmpty()) note("No controller connected.");
        for (Gamepads.Pad p : pads) note(p.name + " \u00b7 " + p.status());
        action("Remap controller\u2026", "Press a button to bind it", () -> openPage(PAGE_REMAP_PAD));

        header("Shortcuts: hold Back +");
        // Each shortcut row appears only when the native side knows its key.
        setting("pad.shortcut_panel");
        setting("pad.shortcut_menu");
        setting("pad.shortcut_trainer");
        setting("pad.shortcut_touch");
        setting("pad.shortcut_freecam");
        setting("pad.shortcut_ff");
    }

    // --- Remapping ---------------------------------------------------------------------------

    /** The keys of the controller bindings, as the native side lists them. */
    private List<String> padBindingKeys() {
        // A missing native method or a null answer gives an empty list; empty lines are skipped,
        // so a trailing newline adds nothing.
        List<String> out = new ArrayList<>();
        String bk;
        try { bk = nativePadBindings(); } catch (UnsatisfiedLinkError e) { bk = null; }
        if (bk != null) {
            for (String k : bk.split("\n")) {
                if (!k.isEmpty()) out.add(k);
            }
        }
        return out;
    }

    private void buildRemapPad() {
        // Back comes first, so it takes focus after the build.
        action("\u2039 Back", null, () -> openPage(PAGE_MAIN));
        header("Controller buttons");
        if (!TouchControls.nativeRealGamepad()) {
            note("Connect a controller to bind by pressing; \u25c0 \u25b6 also picks.");
        }
        for (String key : padBindingKeys()) {
            Row r = setting(key);
            // Only rows the native side knows become capture rows; activating one listens for a
            // button instead of stepping.
            if (r != null) r.capture = true;
        }
        action("Reset to defaults", null, () -> {
            for (Row r : rows) {
                // Only capture rows, the bindings, are reset to their native defaults;
                // refreshValues re-reads them 150 ms later.
                if (r.capture && r.setting != null) nativeSettingSet(r.key, r.setting.def);
            }
            handler.postDelayed(this::refreshValues, 150);
            toast("Controller buttons reset");
        });
    }

    /**
     * Without a real controller the row steps instead. Otherwise it becomes the capture row with a
     * six-second deadline, and padTick hands every tick to captureTick until the capture ends.
     */
    private void startCapture(Row row) {
        if (!TouchControls.nativeRealGamepad()) {
            // No controller to listen to: step to the next value instead
            row.step(1);
            return;
        }
        cancelCapture();
        capturing = row;
        // A button held while starting must be let go before it may bind something
        captureArmed = false;
        captureUntilMs = SystemClock.uptimeMillis() + 6000;
        row.invalidate();
    }

    /**
     * Does nothing when no capture runs; the old row is redrawn so its "Press a button" text goes
     * away.
     */
    private void cancelCapture() {
        Row r = capturing;
        capturing = null;
        if (r != null) r.invalidate();
    }

    private Row capturing;
    private boolean captureArmed;
    private long captureUntilMs;

    /** The polled half of capture mode: the first button pressed after all were released
     * becomes the binding; six seconds without one cancel the capture. */
    private void captureTick() {
        if (capturing == null) return;
        if (SystemClock.uptimeMillis() > captureUntilMs) {
            cancelCapture();
            return;
        }
        int real = nativeRealPad();
        if (!captureArmed) {
            // Arms only after a tick with no button held, so the press that started the capture
            // can't bind itself.
            captureArmed = real == 0;
            return;
        }
        if (real == 0) return;
        // The lowest set bit wins when several are held. Example: real = 0b1100 binds source 2.
        int e = Integer.numberOfTrailingZeros(real); // 0..13 buttons, 14/15 triggers
        if (e >= 14) e = (e == 14) ? 20 : 21; // the triggers' sources are 20 and 21
        // A swap takes the other key's old value, or one of them could no longer be reached
        final int oldValue = capturing.setting != null ? capturing.setting.value : e;
        // One button cannot guard two commands: binding it moves whatever owned it before there
        for (Row r : rows) {
            // Example: A on source 0 and B on source 1; binding A to 1 moves B to 0.
            if (r != capturing && r.capture && r.setting != null
                    && r.setting.value == e) {
                nativeSettingSet(r.key, oldValue);
                r.setting.value = oldValue;
                r.invalidate();
            }
        }
        // Goes through the row's setter, so the native write, the cached value and the delayed
        // refresh follow the same path as any change.
        capturing.setter.set(e);
        Log.i("vcs", "[panel] " + capturing.key + " bound to source " + e);
        cancelCapture();
        // The press that bound the button must not navigate either
        padPrev = real;
        // The same reset as in open(): a direction held through the binding press repeats only
        // after the first delay.
        dirHeld = padPrev & (UP | DOWN | LEFT | RIGHT);
        dirNextMs = SystemClock.uptimeMillis() + REPEAT_INITIAL_MS;
    }

    /**
     * One choice per remappable on-screen button, keyed "map_<bit>" and defaulting to the button's
     * own bit; every row offers the same bits and names, so any button can take any other's
     * function.
     */
    private void buildRemapTouch() {
        action("\u2039 Back", null, () -> openPage(PAGE_MAIN));
        header("On-screen buttons");
        SharedPreferences tp = TouchControls.prefs(getContext());
        // The choice values are a copy of REMAP_BITS.
        int[] bits = new int[TouchControls.REMAP_BITS.length];
        for (int i = 0; i < bits.length; i++) bits[i] = TouchControls.REMAP_BITS[i];
        for (int i = 0; i < TouchControls.REMAP_BITS.length; i++) {
            int bit = TouchControls.REMAP_BITS[i];
            prefChoice(tp, "map_" + bit, bit, TouchControls.REMAP_NAMES[i],
                    bits, TouchControls.REMAP_NAMES, controls::loadPrefs);
        }
        action("Reset to defaults", null, () -> {
            android.content.SharedPreferences.Editor ed = tp.edit();
            for (int bit : TouchControls.REMAP_BITS) ed.remove("map_" + bit);
            // commit finishes the write before loadPrefs and the rebuild below run.
            ed.commit();
            controls.loadPrefs();
            buildTab(false);
            toast("On-screen buttons reset");
        });
    }

    // --- Add-ons ---------------------------------------------------------------------------

    /** A line counting the active mods, or null when there are none (or no list). */
    private String modsLine() {
        // Counts the "mod " lines of mods/active.txt in the game's data dir
        java.io.File manifest = new java.io.File(GameFiles.dataDir(getContext()), "mods/active.txt");
        // No file, a read error or zero "mod " lines all give null, and buildGame then shows no
        // note.
        if (!manifest.isFile()) return null;
        int active = 0;
        try {
            for (String l : java.nio.file.Files.readAllLines(manifest.toPath(), java.nio.charset.StandardCharsets.UTF_8)) {
                if (l.startsWith("mod ")) active++;
            }
        } catch (java.io.IOException e) {
            return null;
        }
        if (active == 0) return null;
        return "Mods: " + active + " on, applied at start (launcher > Mods)";
    }

    // --- Rows and builders --------------------------------------------------------------------

    private Row add(Row r) {
        // Every builder goes through here, which keeps rows and the list's children in the same
        // order.
        rows.add(r);
        list.addView(r, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return r;
    }

    private void header(String title) {
        Row r = new Row(getContext(), Row.HEADER);
        // Upper-cased with Locale.ROOT so the result doesn't depend on the device language.
        r.label = title.toUpperCase(Locale.ROOT);
        add(r);
    }

    private void note(String text) {
        Row r = new Row(getContext(), Row.NOTE);
        r.label = text;
        add(r);
    }

    private Row action(String label, String help, Runnable onActivate) {
        Row r = new Row(getContext(), Row.ACTION);
        r.label = label;
        r.help = help;
        r.onActivate = onActivate;
        return add(r);
    }

    private Row toggle(String label, String help, Getter get, Setter set) {
        Row r = new Row(getContext(), Row.TOGGLE);
        r.label = label;
        r.help = help;
        r.getter = get;
        r.setter = set;
        return add(r);
    }

    private Row choice(String label, int[] values, String[] names, Getter get, Setter set) {
        Row r = new Row(getContext(), Row.CHOICE);
        r.label = label;
        r.values = values;
        r.names = names;
        r.getter = get;
        r.setter = set;
        return add(r);
    }

    private Row slider(String label, String fmt, int min, int max, int step, Getter get, Setter set) {
        Row r = new Row(getContext(), Row.SLIDER);
        r.label = label;
        r.format = fmt;
        r.min = min;
        r.max = max;
        r.stepSize = step;
        r.getter = get;
        r.setter = set;
        return add(r);
    }

    /** Binds row getter/setter to a SharedPreferences key. apply runs after a change. */
    private Row prefToggle(SharedPreferences p, String key, boolean def, String label, String help,
                           Runnable apply, boolean rebuildOnChange) {
        // commit writes synchronously before the hook runs, so a hook that reads the preferences
        // sees the new value.
        return toggle(label, help,
                () -> p.getBoolean(key, def) ? 1 : 0,
                v -> { p.edit().putBoolean(key, v != 0).commit(); if (apply != null) apply.run(); if (rebuildOnChange) buildTab(false); });
    }

    private Row prefChoice(SharedPreferences p, String key, int def, String label,
                           int[] values, String[] names, Runnable apply) {
        // Written with commit before the hook, as in prefToggle.
        return choice(label, values, names,
                () -> p.getInt(key, def),
                v -> { p.edit().putInt(key, v).commit(); if (apply != null) apply.run(); });
    }

    private Row prefSlider(SharedPreferences p, String key, int def, int min, int max, int step,
                           String label, String fmt, Runnable apply) {
        // Slider changes are written with apply, in the background; the in-memory value is updated
        // at once, so the hook still reads the new value.
        return slider(label, fmt, min, max, step,
                () -> p.getInt(key, def),
                v -> { p.edit().putInt(key, v).apply(); if (apply != null) apply.run(); });
    }

    /** Builds the row for a native setting, or null when the native side doesn't know the key
     * or the setting's type gets no row. */
    private Row setting(String key) {
        // Maps the native type to a row: TOGGLE, CHOICE with the native value/name pairs, INTEGER
        // as a slider, ACTION as a press. KEY and any other type give null and add no row.
        Setting s = Setting.read(key);
        if (s == null) return null;
        Row r;
        switch (s.type) {
            case Setting.TOGGLE:
                r = new Row(getContext(), Row.TOGGLE);
                break;
            case Setting.CHOICE:
                r = new Row(getContext(), Row.CHOICE);
                r.values = s.values;
                r.names = s.names;
                break;
            case Setting.INTEGER:
                r = new Row(getContext(), Row.SLIDER);
                r.min = s.min;
                r.max = s.max;
                r.format = s.format;
                // About 20 steps across the range, at least 1. Example: 0..100 gives 5; 0..10
                // gives 1, since 10 / 20 is 0.
                r.stepSize = Math.max(1, (s.max - s.min) / 20);
                break;
            case Setting.ACTION:
                r = new Row(getContext(), Row.ACTION);
                r.onActivate = () -> {
                    nativeSettingPress(key);
                    // A press may change values, so they are re-read 150 ms later.
                    handler.postDelayed(this::refreshValues, 150);
                };
                break;
            default:
                return null;
        }
        r.key = key;
        r.setting = s;
        // The panel's own label, where LABEL has one
        String own = LABEL.get(key);
        r.label = own != null ? own : s.label;
        r.help = helpFor(key, s);
        // An action shows its native button name on the right
        if (s.type == Setting.ACTION && !s.button.isEmpty()) r.detailRight = s.button;
        // A locked setting shows its locked value
        r.getter = () -> r.setting.locked() ? r.setting.lockedValue : r.setting.value;
        // The cached value is updated at once so the row draws the new value before the native
        // side is read again.
        r.setter = v -> {
            nativeSettingSet(key, v);
            r.setting.value = v;
            handler.postDelayed(SidePanel.this::refreshValues, 150);
        };
        // Sets disabled, the tag and the help from the flags before the row is first drawn.
        r.applyTags();
        return add(r);
    }

    /** Re-reads every setting row from the native side and redraws all rows. */
    private void refreshValues() {
        // Runs only while open. Each keyed row gets a freshly read Setting; a key that now reads
        // null keeps its previous one.
        if (!open) return;
        for (Row r : rows) {
            if (r.key != null) {
                Setting s = Setting.read(r.key);
                if (s != null) {
                    r.setting = s;
                    r.applyTags();
                }
            }
            r.invalidate();
        }
    }

    private static String helpFor(String key, Setting s) {
        // SHORT wins; the native help is used only when not empty. Example: a "pad." choice
        // without a SHORT entry gets null even when the native record has help, while a "pad."
        // toggle keeps the native help.
        String help = key != null ? SHORT.get(key) : null;
        if (help == null && s != null && !s.help.isEmpty()) help = s.help;
        // Choice settings under "pad." show only a SHORT text, never the native help
        if (key != null && key.startsWith("pad.") && s != null && s.type == Setting.CHOICE
                && SHORT.get(key) == null) {
            return null;
        }
        return help;
    }

    // --- Hand-drawn pieces ------------------------------------------------------------------

    private static String ellipsize(String s, TextPaint p, float width) {
        return TextUtils.ellipsize(s, p, width, TextUtils.TruncateAt.END).toString();
    }

    /**
     * Rows read and write plain ints; toggles use 0 and 1.
     */
    private interface Getter { int get(); }
    private interface Setter { void set(int v); }

    /** One settings row: header, note, action, toggle, choice or slider. */
    final class Row extends View {
        /**
         * HEADER and NOTE rows are never focusable; the other types can be focused, activated and
         * stepped unless disabled.
         */
        static final int HEADER = 0, NOTE = 1, ACTION = 2, TOGGLE = 3, CHOICE = 4, SLIDER = 5;

        final int type;
        /** The native setting's key, for rows built from one. */
        String key;
        /** The native setting as last read (null for rows not built from one). */
        Setting setting;
        String label;
        /** Right-aligned text in place of a value: an action's native button name */
        String detailRight;
        String help;
        /**
         * tag is a small outlined label after the text, such as "next start"; tagWarn tints it
         * pink.
         */
        String tag;
        boolean tagWarn;
        boolean liveOnly;

        String format = "%d";
        /**
         * Slider range and step; the defaults make a 0..1 slider.
         */
        int min, max = 1, stepSize = 1;
        Setter setter;
        /** A disabled row can't be focused or changed. */
        boolean disabled;
        Runnable onActivate;
        Getter getter;
        String[] names;
        int[] values;

        /** A controller binding row: activating waits for a controller button to bind. */
        boolean capture;
        /**
         * Drives the press highlight; cleared when the finger moves far enough vertically to be a
         * scroll.
         */
        private boolean pressedDown;

        private float downX, downY;
        private boolean dragging;

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final TextPaint labelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final TextPaint smallPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        /**
         * The wrapped help or note text, cached by wrap width and text, so onMeasure rebuilds it
         * only when either changes.
         */
        private StaticLayout helpLayout;
        private int helpWidth = -1;
        private String helpText;

        Row(Context ctx, int type) {
            super(ctx);
            this.type = type;
            labelPaint.setColor(col(1f, Palette.INK));
            labelPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                    type == HEADER ? 11 : 15, getResources().getDisplayMetrics()));
            if (type == HEADER) {
                labelPaint.setFakeBoldText(true);
                labelPaint.setLetterSpacing(0.14f);
            }
            smallPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                    type == NOTE ? 12 : 11.5f, getResources().getDisplayMetrics()));
            paint.setStrokeCap(Paint.Cap.ROUND);
        }

        boolean focusable() {
            return type != HEADER && type != NOTE && !disabled;
        }

        /**
         * Checked against the panel's current rows, so a detached row from an earlier build
         * reports false.
         */
        boolean focused() {
            return focus >= 0 && focus < rows.size() && rows.get(focus) == this;
        }

        /**
         * Tag priority: overridden ("set by its variable"), then changed with restart ("restart to
         * apply"), then restart alone ("next start"). While locked, a non-empty locked note
         * replaces the help; a relayout is asked for only when the help text changes, since it can
         * change the row's height.
         */
        void applyTags() {
            String t = null;
            boolean warn = false;
            Setting s = this.setting;
            if (s != null) {
                // Overridden or locked settings can't be changed from the panel
                disabled = s.overridden() || s.locked();
                if (s.overridden()) {
                    t = "set by its variable";
                } else if (s.changed() && s.restart) {
                    t = "restart to apply";
                } else if (s.restart) {
                    t = "next start";
                }
                warn = s.changed() && s.restart;
                tag = t;
                tagWarn = warn;
                String help = s.locked() && !s.lockedNote.isEmpty()
                        ? s.lockedNote : helpFor(key, s);
                if (!java.util.Objects.equals(help, this.help)) {
                    this.help = help;
                    requestLayout();
                }
            }
        }

        /** Focus changes whether the row shows its description, so it resizes: relayout the
         * row and let the list follow. */
        void focusChanged() {
            requestLayout();
            invalidate();
        }

        private int value() {
            return getter != null ? getter.get() : 0;
        }

        /**
         * Position of the current value in values, or -1 when it isn't listed or there are no
         * values.
         */
        private int index() {
            int v = value();
            for (int i = 0; values != null && i < values.length; i++) if (values[i] == v) return i;
            return -1;
        }

        String valueText() {
            switch (type) {
                case TOGGLE:
                    return value() != 0 ? "On" : "Off";
                case CHOICE: {
                    // While this row is capturing, its value reads as a prompt instead.
                    if (capture && SidePanel.this.capturing == this) return "Press a button\u2026";
                    int i = index();
                    return (i >= 0 && i < names.length) ? names[i] : String.valueOf(value());
                }
                case SLIDER:
                    try {
                        // Locale.ROOT keeps the digits ASCII; a format the value doesn't fit falls
                        // back to the plain number.
                        return String.format(Locale.ROOT, format, value());
                    } catch (RuntimeException e) {
                        return String.valueOf(value());
                    }
                case ACTION:
                    // an action's native button name, if it has one
                    return detailRight;
            }
            return detailRight;
        }

        /**
         * Capture rows start listening instead of changing; a toggle flips, a choice or slider
         * steps forward, an action runs its Runnable. Headers, notes and disabled rows do nothing.
         */
        void activate() {
            if (!focusable()) return;
            if (capture) {
                startCapture(this);
                return;
            }
            switch (type) {
                case ACTION:
                    if (onActivate != null) onActivate.run();
                    break;
                case TOGGLE:
                    setter.set(value() != 0 ? 0 : 1);
                    break;
                case CHOICE:
                case SLIDER:
                    // activating picks the next value
                    step(1);
                    return;
            }
            invalidate();
        }

        /**
         * Toggles turn on for dir > 0 and off otherwise; choices wrap around; sliders clamp.
         * Example: a 10..100 slider with step 5 at 98 stepping up gives 100, not 103.
         */
        void step(int dir) {
            if (!focusable() || setter == null) return;
            if (type == TOGGLE) {
                setter.set(dir > 0 ? 1 : 0);
            } else if (type == CHOICE && values != null && values.length > 0) {
                int i = index();
                // An unknown value lands on the first choice
                int ni = i < 0 ? 0 : (i + dir + values.length) % values.length;
                setter.set(values[ni]);
            } else if (type == SLIDER) {
                int v = Math.max(min, Math.min(max, value() + dir * stepSize));
                setter.set(v);
            }
            invalidate();
        }

        private float pad() { return 10 * dp; }

        private boolean showsHelp() {
            // Notes carry only their description; other rows show it on the focused row, so the
            // list stays scannable instead of every row growing a caption.
            return type == NOTE || (help != null && focused());
        }

        /**
         * Fixed heights per type plus, when help shows, the help layout's height (at most two
         * lines) and a gap; a NOTE has no base height, only its text. Example at density 2: a
         * focused toggle with one 30 px help line is 92 + 30 + 12 = 134 px.
         */
        @Override
        protected void onMeasure(int wSpec, int hSpec) {
            int w = MeasureSpec.getSize(wSpec);
            float h;
            switch (type) {
                case HEADER: h = 34 * dp; break;
                case NOTE: h = 0; break;
                case SLIDER: h = 58 * dp; break;
                default: h = 46 * dp; break;
            }
            if (showsHelp()) {
                String text = (type == NOTE) ? label : help;
                // The help wraps inside the row's padding on both sides, at least 1 px wide.
                int wrap = Math.max(1, Math.round(w - 2 * pad()));
                if (helpLayout == null || wrap != helpWidth || !text.equals(helpText)) {
                    smallPaint.setColor(col(type == NOTE ? 0.6f : 0.62f, Palette.INK));
                    helpLayout = StaticLayout.Builder.obtain(text, 0, text.length(), smallPaint, wrap)
                            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                            .setLineSpacing(0, 1.05f)
                            .setMaxLines(2)
                            .setEllipsize(TextUtils.TruncateAt.END)
                            .build();
                    helpWidth = wrap;
                    helpText = text;
                }
                h += helpLayout.getHeight() + (type == NOTE ? 10 : 6) * dp;
            }
            setMeasuredDimension(w, Math.round(h));
        }

        /**
         * Draws from right to left: the toggle or value at the right edge first, shrinking right
         * for the label and tag that follow; sliders add a track beneath and push the help down to
         * 58 dp.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight();
            float pad = pad();
            if (type == HEADER) {
                labelPaint.setColor(col(0.9f, Palette.TEAL));
                canvas.drawText(label, pad * 0.4f, h - 9 * dp, labelPaint);
                paint.setColor(col(0.2f, Palette.INK));
                paint.setStrokeWidth(Math.max(1, dp));
                // line after the title
                canvas.drawLine(pad * 0.4f + labelPaint.measureText(label) + 8 * dp, h - 13 * dp, w, h - 13 * dp, paint);
                return;
            }
            if (type == NOTE) {
                canvas.save();
                // A note is just its wrapped text, 4 dp below the top.
                canvas.translate(pad, 4 * dp);
                helpLayout.draw(canvas);
                canvas.restore();
                return;
            }

            // Whether this row is the focused one, not the panel's index.
            boolean focused = focused();
            // Disabled rows draw at 45 % opacity.
            float a = disabled ? 0.45f : 1f;
            // Row background: pressed flash, then a quiet focus wash.
            rect.set(2 * dp, 2 * dp, w - 2 * dp, h - 2 * dp);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(col(pressedDown ? 0.22f : (focused ? 0.12f : 0.04f),
                    pressedDown ? Palette.TEAL : Palette.INK));
            canvas.drawRoundRect(rect, 9 * dp, 9 * dp, paint);
            if (focused) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(2 * dp);
                paint.setColor(col(0.95f, Palette.TEAL));
                canvas.drawRoundRect(rect, 9 * dp, 9 * dp, paint);
                paint.setStyle(Paint.Style.FILL);
                // Focus bar
                canvas.drawRect(rect.left, rect.top + 10 * dp, rect.left + 3 * dp, rect.top + 36 * dp, paint);
            }

            // Baseline of the label and the value; the toggle and the tag are placed from it.
            float cy = 29 * dp;
            labelPaint.setColor(col(a, Palette.INK));
            float right = w - pad;

            // Controls right-aligned: toggle, choice, slider.
            String txt = valueText();
            if (type == TOGGLE) {
                boolean on = value() != 0;
                float tw = 34 * dp, th = 18 * dp;
                float tx = right - tw, ty = cy - 12 * dp;
                // The track's top is ty - th / 2 + 6 dp. Example at density 1: cy 29 gives ty 17,
                // a top at 14 and a bottom at 32.
                rect.set(tx, ty - th / 2 + 6 * dp, tx + tw, ty - th / 2 + 6 * dp + th);
                paint.setColor(on ? col(0.85f * a, Palette.TEAL) : col(0.25f * a, Palette.INK));
                canvas.drawRoundRect(rect, th / 2, th / 2, paint);
                paint.setColor(on ? col(a, Palette.GLASS) : col(0.9f * a, Palette.INK));
                float kx = on ? (tx + tw - th / 2) : (tx + th / 2);
                canvas.drawCircle(kx, ty - th / 2 + 6 * dp + th / 2, th * 0.36f, paint);
                right -= tw + 10 * dp;
            } else if (txt != null && type != SLIDER) {
                smallPaint.setColor(col(0.95f * a, type == ACTION ? Palette.PINK : Palette.TEAL));
                String s = (type == CHOICE) ? "\u2039  " + txt + "  \u203a" : txt;
                float sw = smallPaint.measureText(s);
                // Long values are clipped instead of eating the label's row.
                if (sw > (w - 2 * pad) * 0.48f) {
                    s = ellipsize(s, smallPaint, (w - 2 * pad) * 0.48f);
                    sw = smallPaint.measureText(s);
                }
                canvas.drawText(s, right - sw, cy, smallPaint);
                right -= sw + 10 * dp;
            } else if (type == SLIDER) {
                smallPaint.setColor(col(0.95f * a, Palette.TEAL));
                float sw = smallPaint.measureText(txt);
                canvas.drawText(txt, right - sw, cy, smallPaint);
                right -= sw + 10 * dp;
            }

            // Label, after the focus bar, ending at the control's left edge. long labels clip
            // rather than overlap the value.
            // 60 dp is kept for the tag when there is one. The label still gets at least 10 dp.
            String shown = ellipsize(label, labelPaint,
                    Math.max(10 * dp, right - pad - (tag != null ? 60 * dp : 0)));
            // Focused rows shift the label 4 dp right, clear of the focus bar.
            canvas.drawText(shown, pad + (focused ? 4 * dp : 0), cy, labelPaint);

            // The tag: a small outlined label, drawn only where it fits.
            if (tag != null) {
                float tx = pad + (focused ? 4 * dp : 0) + labelPaint.measureText(shown) + 8 * dp;
                smallPaint.setColor(col(0.85f * a, tagWarn ? Palette.PINK : Palette.INK));
                float tw = smallPaint.measureText(tag);
                rect.set(tx - 4 * dp, cy - 12 * dp, tx + tw + 4 * dp, cy + 4 * dp);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(Math.max(1, dp));
                paint.setColor(col(0.5f * a, tagWarn ? Palette.PINK : Palette.INK));
                // The tag is drawn only if it ends before the value; the style is reset to FILL
                // either way for the next draw.
                if (tx + tw < right) {
                    canvas.drawRoundRect(rect, 5 * dp, 5 * dp, paint);
                    canvas.drawText(tag, tx, cy, smallPaint);
                }
                paint.setStyle(Paint.Style.FILL);
            }

            float helpY = 46 * dp;
            if (type == SLIDER) {
                // The track spans the row, from past the padding to the right padding
                float x0 = pad + 4 * dp, x1 = w - pad - 4 * dp, sy = 46 * dp;
                // frac is the value's position in min..max; an empty range puts the knob at the
                // start.
                float frac = max > min ? (float) (value() - min) / (max - min) : 0f;
                paint.setStrokeWidth(4 * dp);
                paint.setColor(col(0.2f * a, Palette.INK));
                canvas.drawLine(x0, sy, x1, sy, paint);
                paint.setColor(col(0.9f * a, Palette.TEAL));
                float kx = x0 + (x1 - x0) * frac;
                canvas.drawLine(x0, sy, kx, sy, paint);
                paint.setColor(col(a, Palette.INK));
                canvas.drawCircle(kx, sy, 7 * dp, paint);
                helpY = 58 * dp;
            }
            if (showsHelp()) {
                canvas.save();
                canvas.translate(pad + (focused ? 4 * dp : 0), helpY - 4 * dp);
                helpLayout.draw(canvas);
                canvas.restore();
            }
        }

        /**
         * Press, drag and tap handling for one row; returning true keeps the rest of the gesture
         * coming to this row.
         */
        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            if (!focusable()) {
                // Headers and notes let the touch through; a disabled row swallows it.
                return type != HEADER && type != NOTE;
            }
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    pressedDown = true;
                    dragging = false;
                    downX = ev.getX();
                    downY = ev.getY();
                    // A touch on a slider's track keeps the list from scrolling.
                    getParent().requestDisallowInterceptTouchEvent(type == SLIDER &&
                            ev.getY() > 36 * dp);
                    invalidate();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // Sliders track the finger once dragged sideways; taps are handled in UP.
                    if (type == SLIDER && (dragging || Math.abs(ev.getX() - downX) > 8 * dp
                            && Math.abs(ev.getX() - downX) > Math.abs(ev.getY() - downY))) {
                        // A drag starts once the finger moves more than 8 dp sideways, and more
                        // sideways than vertically; after that it keeps tracking.
                        dragging = true;
                        getParent().requestDisallowInterceptTouchEvent(true);
                        float x0 = pad() + 4 * dp, x1 = getWidth() - pad() - 4 * dp;
                        float frac = Math.max(0, Math.min(1, (ev.getX() - x0) / (x1 - x0)));
                        // Snaps to the step grid counted from min. Example: min 10, max 100, step
                        // 5, frac 0.5 give 10 + round(45 / 5) × 5 = 55.
                        int v = min + Math.round(frac * (max - min) / stepSize) * stepSize;
                        v = Math.max(min, Math.min(max, v));
                        // Only a real change reaches the setter, so moves within one step don't
                        // write again.
                        if (v != value()) setter.set(v);
                        invalidate();
                    } else if (Math.abs(ev.getY() - downY) > 10 * dp && pressedDown) {
                        pressedDown = false; // scrolling the list, drop the press highlight
                        invalidate();
                    }
                    return true;
                case MotionEvent.ACTION_UP: {
                    boolean tap = pressedDown && !dragging;
                    pressedDown = false;
                    dragging = false;
                    // Every lift focuses the row, after a drag too.
                    int i = rows.indexOf(this);
                    setFocusRow(i, false);
                    if (tap) {
                        // A tap on the left part of a choice or slider steps back, elsewhere
                        // forward.
                        if (capture && TouchControls.nativeRealGamepad()) {
                            startCapture(this);
                        } else if (type == CHOICE) {
                            // Example on a 300 px row: a tap left of 105 px steps back.
                            step(ev.getX() < getWidth() * 0.35f ? -1 : 1);
                        } else if (type == SLIDER) {
                            // Sliders split at the middle instead.
                            step(ev.getX() < getWidth() * 0.5f ? -1 : 1);
                        } else {
                            activate();
                        }
                    }
                    invalidate();
                    return true;
                }
                case MotionEvent.ACTION_CANCEL:
                    pressedDown = false;
                    dragging = false;
                    invalidate();
                    return true;
            }
            return true;
        }
    }

    /** Dims the game while the panel is open, or shows the paused card over a lighter tint. */
    private final class Veil extends View {
        private final TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();

        Veil(Context ctx) {
            super(ctx);
            tp.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15,
                    getResources().getDisplayMetrics()));
            tp.setTextAlign(Paint.Align.CENTER);
            tp.setFakeBoldText(true);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // While open only the dim wash is drawn; the paused card appears only with the panel
            // closed.
            if (open) {
                canvas.drawColor(col(0.32f, 0));
                return;
            }
            // Neither open nor paused, as during the close slide: nothing is drawn.
            if (!paused) return;
            // A light tint and a small card keep the scene visible.
            canvas.drawColor(col(0.38f, 0));
            float cx = getWidth() / 2f, cy = getHeight() / 2f;
            // The card is the larger of 80 % of the hint's width and 200 dp, plus 32 dp; the hint
            // is measured at the full 15 sp bold size, though drawn at 72 % of it.
            float cardWidth = Math.max(tp.measureText("Tap, Cross or Start to resume \u00b7 Back for the panel") * 0.8f, 200 * dp) + 32 * dp;
            rect.set(cx - cardWidth / 2, cy - 38 * dp, cx + cardWidth / 2, cy + 30 * dp);
            paint.setColor(col(0.85f, Palette.GLASS));
            canvas.drawRoundRect(rect, 14 * dp, 14 * dp, paint);
            paint.setColor(col(0.9f, Palette.PINK));
            canvas.drawRect(rect.left + 14 * dp, rect.bottom - 3 * dp, rect.right - 14 * dp, rect.bottom, paint);
            tp.setColor(col(1f, Palette.INK));
            tp.setLetterSpacing(0.3f);
            canvas.drawText("PAUSED", cx, cy - 8 * dp, tp);
            tp.setLetterSpacing(0);
            float s = tp.getTextSize();
            tp.setTextSize(s * 0.72f);
            tp.setFakeBoldText(false);
            tp.setColor(col(0.7f, Palette.INK));
            canvas.drawText("Tap, Cross or Start to resume \u00b7 Back for the panel", cx, cy + 16 * dp, tp);
            // The paint is restored so the next frame measures and draws from the same size and
            // weight.
            tp.setTextSize(s);
            tp.setFakeBoldText(true);
        }
    }

    /** The row of tab labels under the title, underlined in the accent. */
    private final class TabStrip extends View {
        private final TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        /**
         * left[i] is cell i's left edge and left[TABS.length] the right end of the last cell;
         * onDraw fills it and onTouchEvent reads it.
         */
        private final float[] left = new float[TABS.length + 1];
        /** Room for the L1 / R1 hints at both ends while a controller is connected, else 0. */
        private float edge;

        TabStrip(Context ctx) {
            super(ctx);
            tp.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12.5f,
                    getResources().getDisplayMetrics()));
            tp.setFakeBoldText(true);
            tp.setTextAlign(Paint.Align.CENTER);
        }

        /** Lays the tab cells out across the width, shrinking the text (down to 9 sp) when they
         * don't fit and sharing out the spare room when they do. Drawing and hit-testing both
         * read these boundaries. */
        private void layoutTabs(float w) {
            edge = TouchControls.nativeRealGamepad() ? 22 * dp : 0;
            float sp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12.5f,
                    getResources().getDisplayMetrics());
            float floor = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 9f,
                    getResources().getDisplayMetrics());
            float avail = w - 2 * edge;
            float gutter = 14 * dp;
            tp.setTextSize(sp);
            float natural = 0;
            for (String t : TABS) natural += tp.measureText(t) + gutter;
            if (natural > avail) tp.setTextSize(Math.max(floor, sp * avail / natural));
            float total = 0;
            for (String t : TABS) total += tp.measureText(t) + gutter;
            // Leftover width is split evenly among the cells, so together they stretch across
            // avail.
            float extra = Math.max(0, avail - total) / TABS.length;
            float x = edge;
            for (int i = 0; i < TABS.length; i++) {
                left[i] = x;
                x += tp.measureText(TABS[i]) + gutter + extra;
            }
            left[TABS.length] = x;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight();
            // Laid out on each draw, so the L1 / R1 room follows controller connection; the poll's
            // redraw every 30 ticks picks that up.
            layoutTabs(w);
            if (edge > 0) {
                smallHint(canvas, "L1", edge / 2, h);
                smallHint(canvas, "R1", w - edge / 2, h);
            }
            for (int i = 0; i < TABS.length; i++) {
                float cx = (left[i] + left[i + 1]) / 2;
                boolean active = i == tab;
                tp.setColor(col(active ? 1f : 0.55f, Palette.INK));
                canvas.drawText(TABS[i], cx, h / 2 + 4 * dp, tp);
                if (active) {
                    paint.setColor(col(0.95f, Palette.PINK));
                    float tw = tp.measureText(TABS[i]) + 8 * dp;
                    canvas.drawRoundRect(cx - tw / 2, h - 6 * dp, cx + tw / 2, h - 3 * dp, 2 * dp, 2 * dp, paint);
                }
            }
            paint.setColor(col(0.15f, Palette.INK));
            canvas.drawRect(0, h - 1 * dp, w, h, paint);
        }

        private void smallHint(Canvas canvas, String text, float x, float h) {
            float size = tp.getTextSize();
            tp.setTextSize(size * 0.75f);
            tp.setColor(col(0.4f, Palette.TEAL));
            canvas.drawText(text, x, h / 2 + 3 * dp, tp);
            tp.setTextSize(size);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            // Acts on lift only. The hint edges step one tab; elsewhere the first cell whose right
            // edge lies past x is chosen, and the last cell also takes anything beyond. Example:
            // tapping cell 4 from tab 1 passes an offset of 3 to switchTab.
            if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
                float x = ev.getX();
                if (edge > 0 && x < edge) {
                    switchTab(-1);
                } else if (edge > 0 && x > getWidth() - edge) {
                    switchTab(1);
                } else {
                    int target = TABS.length - 1;
                    for (int i = 0; i < TABS.length; i++) {
                        if (x < left[i + 1]) { target = i; break; }
                    }
                    if (target != tab) switchTab(target - tab);
                }
            }
            return true;
        }
    }

    /** One native setting, read whole: its type, value, range, flags and texts. */
    static final class Setting {
        /**
         * Native type codes; setting() builds no row for KEY.
         */
        static final int TOGGLE = 0, CHOICE = 1, INTEGER = 2, KEY = 3, ACTION = 4;
        /**
         * Bits of the flags field.
         */
        static final int OVERRIDDEN = 1, CHANGED = 2, LOCKED = 4;

        int type;
        String help;
        boolean restart;
        int value, def, min, max, flags, lockedValue;
        String format;
        String label;
        int[] values;
        String[] names;
        /** Shown as the help while the setting is locked, when not empty. */
        String lockedNote;
        /** An action's native button name. */
        String button;

        boolean overridden() { return (flags & OVERRIDDEN) != 0; }
        boolean changed() { return (flags & CHANGED) != 0; }
        boolean locked() { return (flags & LOCKED) != 0; }

        /** The record as the native side lays it out: 13 fixed lines first, then the
         * (value, name) pairs of a choice, tab separated. Null when the key is unknown or the
         * record can't be parsed. */
        static Setting read(String key) {
            String info;
            try {
                // A missing native method reads as an unknown key.
                info = nativeSettingInfo(key);
            } catch (UnsatisfiedLinkError e) {
                return null;
            }
            if (info == null) return null;
            // Limit -1 keeps trailing empty fields, so empty texts at the end still count toward
            // the 13.
            String[] f = info.split("\n", -1);
            if (f.length < 13) return null;
            try {
                Setting s = new Setting();
                s.type = Integer.parseInt(f[0]);
                s.restart = f[1].equals("1");
                s.value = Integer.parseInt(f[2]);
                s.def = Integer.parseInt(f[3]);
                s.min = Integer.parseInt(f[4]);
                s.max = Integer.parseInt(f[5]);
                s.flags = Integer.parseInt(f[6]);
                s.lockedValue = Integer.parseInt(f[7]);
                s.format = f[8];
                s.label = f[9];
                s.help = f[10];
                s.button = f[11];
                s.lockedNote = f[12];
                List<Integer> vs = new ArrayList<>();
                List<String> ns = new ArrayList<>();
                for (int i = 13; i < f.length; i++) {
                    int tab = f[i].indexOf('\t');
                    // Lines without a tab, or starting with one, are skipped; a non-number before
                    // the tab throws, and the whole record then reads as null.
                    if (tab <= 0) continue;
                    vs.add(Integer.parseInt(f[i].substring(0, tab)));
                    ns.add(f[i].substring(tab + 1));
                }
                s.values = new int[vs.size()];
                for (int i = 0; i < s.values.length; i++) s.values[i] = vs.get(i);
                s.names = ns.toArray(new String[0]);
                return s;
            } catch (RuntimeException e) {
                Log.e("vcs", "[panel] setting " + key + ": " + e);
                return null;
            }
        }
    }
}
