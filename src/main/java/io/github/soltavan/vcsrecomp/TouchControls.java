/*
 * Draws an on-screen gamepad over the game view and turns multi-touch input into one button mask
 * plus two stick vectors, which send() passes to native code through nativeSetPad only when they
 * change. place() rebuilds every control for the current screen profile, then separates overlaps,
 * moves groups off the game's HUD and applies the saved group edits and per-button edits, in that
 * order. A runnable posted every 200 ms reads gamepad presence and game state from native code.
 * These readings can hide the controls, drop held input, or queue a relayout that waits until no
 * finger is down. While editing, touches go to editTouch(), which changes the saved offsets and
 * scales, relays out after each change and stores the layout in SharedPreferences under the
 * profile key.
 */
package io.github.soltavan.vcsrecomp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * On-screen controls over the game view. They drive the game's pad through JNI. In Auto mode
 * they are shown only while no gamepad is connected.
 */
final class TouchControls extends View {
  /**
   * These values are stored under the "mode" preference and index MODE_NAMES; mode(Context) turns
   * any stored value outside that range into MODE_AUTO.
   */
  static final int MODE_AUTO = 0, MODE_ON = 1, MODE_OFF = 2;
  static final String[] MODE_NAMES = {"Auto", "On", "Off"};

  // Camera modes. Drag looks around with one finger on the right half of the screen;
  // Floating stick is an extra stick that appears wherever the right half is touched.
  static final int CAMERA_DRAG = 0, CAMERA_STICK = 1, CAMERA_BOTH = 2;
  /**
   * Only CAMERA_DRAG and CAMERA_STICK have names here. loadPrefs turns any other stored value,
   * CAMERA_BOTH included, into CAMERA_STICK, so the camera field only ever holds one of those two.
   */
  static final String[] CAMERA_NAMES = {"Drag", "Floating stick"};

  // Pad button bits.
  static final int CROSS = 1, CIRCLE = 2, SQUARE = 4, TRIANGLE = 8, SELECT = 16, START = 32,
      L3 = 64, R3 = 128, L1 = 256, R1 = 512, UP = 1024, DOWN = 2048, LEFT = 4096, RIGHT = 8192,
      L2 = 16384, R2 = 32768;
  /**
   * 16383 is 2^14 − 1, which covers bits 0 to 13. L2 (16384) and R2 (32768) are cut from the
   * button word here, and send() passes them as the separate l2 and r2 trigger values instead.
   */
  private static final int PAD_BUTTONS = 16383; // everything but the analog triggers

  // Game state bits, as nativeGameState() reports them.
  static final int STATE_IN_VEHICLE = 1, STATE_AIMING = 2, STATE_SETTINGS_MENU = 4,
      STATE_TRAINER = 8, STATE_FREE_CAMERA = 16, STATE_GAME = 32, STATE_PAUSE_MENU = 64;

  /**
   * Capacity of every per-control array; add() returns -1 and places nothing once n reaches it.
   */
  private static final int MAX = 24;
  // Kinds of control.
  private static final int BUTTON = 0, STICK = 1, DPAD = 2;
  // Slot targets besides a control: free, drag-to-look, and a press that does nothing.
  private static final int NONE = -1, CAMERA = -2, IGNORED = -3;

  // Button shapes.
  private static final int ROUND = 0, PILL = 1, PEDAL = 2;

  // Groups. A group moves and resizes as a whole in the editor's group mode.
  private static final int GROUPS = 7;
  /**
   * Indexed by the group number given to add(): 0 left stick and L3, 1 D-pad, 2 face buttons or
   * pedals and lock, 3 R3, 4 L1 L2 Select, 5 R1 R2 Start, 6 right stick.
   */
  private static final String[] GROUP_NAME = {"left stick", "D-pad", "face buttons", "R3",
      "L1 L2 Select", "R1 R2 Start", "right stick"};

  /** Which real buttons the settings page can rebind, in its order. */
  static final int[] REMAP_BITS = {0, 1, 2, 3, 8, 9, 14, 15, 6, 7, 4, 5};
  /**
   * Parallel to REMAP_BITS, where entry i names bit position REMAP_BITS[i]. For example, index 4
   * is "L1" and bit 8 has the value 256, which is L1. The D-pad bits 10 to 13 are not listed, and
   * send() passes them through unmapped.
   */
  static final String[] REMAP_NAMES =
      {"Cross", "Circle", "Square", "Triangle", "L1", "R1", "L2", "R2", "L3", "R3", "Select",
          "Start"};

  /**
   * Keys into the btn map, which also holds the per-control edits. HUD entries are therefore
   * saved, parsed and reset by the same code as button entries.
   */
  private static final String[] HUD_PART = {"HUD0", "HUD1"};  // radar, money/health

  /**
   * The order matches the CH_* constants, which index both chip and chipOn.
   */
  private static final String[] CHIP =
      {"Button", "Group", "Vehicle", "HUD", "Reset", "Reset all", "Done"};
  private static final int CH_BUTTON = 0, CH_GROUP = 1, CH_VEHICLE = 2, CH_HUD = 3, CH_RESET = 4,
      CH_RESET_ALL = 5, CH_DONE = 6;

  /**
   * Stored under the "edit_mode" preference; the constructor maps any other stored value to
   * EDIT_BUTTON.
   */
  static final int EDIT_BUTTON = 0, EDIT_GROUP = 1;

  /**
   * At most 16 fingers are tracked at once; down() swallows a finger without tracking it when
   * every slot is taken.
   */
  private static final int SLOTS = 16;
  /**
   * An L2 or R2 press released within 250 ms counts as a tap for the look latch.
   */
  private static final long LOOK_TAP_MS = 250;
  /**
   * Drag-to-look scale. On a display with density 2.75, an 11 px move is 4 dp, which sends 12 look
   * counts.
   */
  private static final float LOOK_COUNTS_PER_DP = 3f;
  /**
   * With a gamepad connected, the top buttons stay visible for 5 s after each touch.
   */
  private static final long TOP_SHOWN_MS = 5000;

  private StatsOverlay stats;
  private SidePanel panel;
  private int gameState;
  private boolean gamepad;
  // The game's own aspect and HUD settings, last seen.
  private int aspectCode = -1, hudMode = -1;
  private boolean showHud = true;               // editor: show the HUD boxes
  private boolean relayoutPending;              // a relayout waits for all fingers to lift
  /**
   * Counts gamepad polls so the game settings are read on every fifth one.
   */
  private int settingsPoll;
  /** A quick tap on L2 or R2 in a vehicle latches the look to that side. */
  private boolean lookLatch = true;
  /**
   * At most one of L2 or R2 is latched at a time; send() ORs it into the buttons sent.
   */
  private int lookLatched;                      // the latched bit: L2 or R2, or 0
  /**
   * Uptime of the last L2 (index 0) and R2 (index 1) press, used to tell a tap from a hold.
   */
  private final long[] lookDownAt = new long[2];
  /**
   * Marks a press that cleared this side's own latch, so that its release does not latch the side
   * again.
   */
  private final boolean[] lookUnlatching = new boolean[2];
  /** Cross as sprint: a hold by default, a toggle when set. */
  private boolean sprintToggle;
  /**
   * Whether sprint-toggle mode currently holds Cross down; cleared outside that mode and on any
   * vehicle change.
   */
  private boolean sprintLatched;
  /** Remapping: each pad button can press a different one. */
  private final int[] remap = new int[16];
  /**
   * True only when some entry differs from its own index, so send() skips the remapping loop for
   * the identity table.
   */
  private boolean remapped;
  private boolean cruiseOn, cruiseButton;          // the accelerator lock control
  private int cruiseIndex = -1;                    // the accelerator lock control, or -1
  private int crossIndex = -1;                     // the cross (or gas) control, or -1
  private final int[] pressed = new int[MAX];      // what each control showed pressed last
  private boolean contextLayouts;               // separate foot/vehicle layouts
  private boolean vehicleLayout;                // the vehicle layout is placed
  private boolean portraitLayout;               // controls in the band below the game
  /**
   * X where the right-edge press began; a 40 dp move to the left from here opens the panel.
   */
  private float edgeX0;
  private RectF hudRadar, hudMoney;  // the game's two HUD pieces, in screen coordinates
  /**
   * The last values handed to nativeSetHudParts, as a string, so an unchanged HUD edit is not sent
   * again.
   */
  private String hudSent;
  private boolean legacyLayout;                 // a layout taken over from group-only keys
  /**
   * Current profile key, null until the first place() with a positive size. Save, reset and the
   * editor do nothing while it is null.
   */
  private String prof;
  /**
   * Group edits: gdx and gdy are offsets in layout units (multiplied by unit() when applied), gsc
   * is the scale applied about the group's centre.
   */
  private final float[] gdx = new float[GROUPS], gdy = new float[GROUPS];
  private final float[] gsc = new float[GROUPS];
  /** Per-button edits: position offset, size multiplier, opacity. */
  private final HashMap<String, float[]> btn = new HashMap<>();
  /** Where each group is on screen, refreshed on every relayout. */
  private final RectF[] gbox = new RectF[GROUPS];

  /**
   * Global size multiplier from settings, 0.6 to 1.5; it feeds k in both layout builders.
   */
  private float scale;
  private float opacity;
  private boolean haptics;
  private int camera;
  private int mode;
  private boolean shown;
  private boolean toggleLong;
  /**
   * Uptime until which the top bar stays visible with a gamepad; 0 hides it at once.
   */
  private long topUntil;

  /**
   * The number of controls placed. All parallel arrays below are valid for 0..n-1 and are rebuilt
   * from scratch on each place().
   */
  private int n;
  private final int[] kind = new int[MAX];
  private final int[] bits = new int[MAX];
  private final int[] shape = new int[MAX];
  private final int[] group = new int[MAX];
  private final float[] cx = new float[MAX], cy = new float[MAX];
  private final float[] r = new float[MAX];
  private final float[] op = new float[MAX];
  private final String[] label = new String[MAX];
  private final String[] name = new String[MAX];

  /**
   * Index 0 is the left stick's control, index 1 the right stick's, or -1 when the layout has no
   * right stick.
   */
  private final int[] stickIndex = new int[] {-1, -1};
  private int gearId = -1;
  private int trainerId = -1;
  private int panelId = -1;
  private int ffId = -1;
  private int ffSpeed = 2;
  private boolean ffHold;     // fast forward only while the button is held
  /** Right-edge swipe opens the side panel. */
  private int edgeId = -1;
  private int toggleId = -1;

  /**
   * Per-finger slots: slotId holds the pointer id, and the other arrays are valid only while
   * slotTarget is not NONE.
   */
  private final int[] slotId = new int[SLOTS];
  private final int[] slotTarget = new int[SLOTS]; // a control index, CAMERA, IGNORED or NONE
  private final int[] slotBits = new int[SLOTS];
  private final float[] slotX = new float[SLOTS], slotY = new float[SLOTS];
  /**
   * The slot holding each stick, or -1; a stick can be held by only one finger.
   */
  private final int[] stickSlot = new int[] {-1, -1};
  private final float[] stickCx = new float[2], stickCy = new float[2];
  private final float[] stickX = new float[2], stickY = new float[2];

  /** Last state sent to the game, so an unchanged state is not sent again. */
  private int sentButtons = -1;
  /**
   * 2 is outside the -1..1 range a stick reports, so the first send() always differs and goes out.
   */
  private float sentLx = 2f, sentLy = 2f, sentRx = 2f, sentRy = 2f;
  private boolean sentOn;
  /**
   * Buttons from the slots before sprint, lock, latch and remapping; send() compares it with the
   * new value to find presses and releases.
   */
  private int rawPrev;         // raw button bits of the last send, for edges

  // The five buttons along the top: toggle, settings, trainer, fast forward, panel.
  private float tx, ty, gx, gy, kx, ky, fx, fy, px, py, tr;

  /**
   * Posted 600 ms after the toggle button goes down. If it runs first, toggleLong makes the
   * release skip the plain toggle.
   */
  private final Runnable longPress = () -> {
    toggleLong = true;
    performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
    openSettings();
  };

  /**
   * Posted on attach and reposts itself until onDetachedFromWindow removes it.
   */
  private final Runnable gamepadPoll = new Runnable() {
    @Override
    public void run() {
      setGamepad(nativeRealGamepad());
      // The game's settings are re-read once a second, not every poll.
      if (++settingsPoll % 5 == 0) {
        if (readGameSettings())
          relayoutPending = true;
      }
      // Runs after setGamepad, so any relayout pending from the settings read is handled in this
      // same poll.
      setGameState(nativeGameState());
      postDelayed(this, 200);
    }
  };

  private boolean editing;
  private boolean editVehicle;         // editor: the vehicle layout is being edited
  private int editMode;

  private final RectF frame = new RectF();   // where the game's picture is
  /** The selection: a button (by name) or a group (by number). */
  private String selName;
  private int selGroup = -1;
  /** HUD box selected for editing (0 radar, 1 money/health), or -1. */
  private int selHud = -1;
  /**
   * Pointer ids of the editor's drag, pinch and slider fingers, -1 when none.
   */
  private int dragId = -1, pinchId = -1, sliderId = -1;
  private int slider = -1;
  private float downX, downY;
  private float lastX, lastY;
  private boolean tapEmpty;       // this press began off any control: a tap deselects
  private boolean moved;          // the current edit drag actually moved
  /**
   * Pinch scale = pinchS0 × current finger distance / pinchD0; for example 1.0 × 300 / 200 gives
   * 1.5.
   */
  private float pinchD0, pinchS0; // the pinch at its start: finger distance, scale
  /** Two taps to reset everything; the first tap arms this. */
  private long resetAllArmed;

  private final RectF[] chip = new RectF[CHIP.length];
  private final boolean[] chipOn = new boolean[CHIP.length];
  private final RectF toolbar = new RectF();
  private final RectF card = new RectF();
  // Selected element's two sliders: scale and opacity.
  private final RectF[] track = {new RectF(), new RectF()};

  private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Path path = new Path();
  private final Path dpadBar = new Path();
  private final RectF rect = new RectF();

  /**
   * Set on each press to whether the top bar was visible. A press that only revealed the bar
   * cannot trigger a top button.
   */
  private boolean topArmed = true;
  private final Runnable hideTop = () -> invalidate();
  /**
   * The per-control opacity multiplier, set by drawControls for each control and read by alpha().
   */
  private float drawOp = 1f;

  TouchControls(Context context) {
    super(context);
    // The view has no size yet, so the relayout branch in loadPrefs is skipped; place() runs later
    // from onSizeChanged.
    loadPrefs();
    Arrays.fill(gsc, 1f);
    for (int i = 0; i < chip.length; i++)
      chip[i] = new RectF();
    // The editor's button/group mode persists across sessions.
    editMode = prefs(context).getInt("edit_mode", EDIT_BUTTON) == EDIT_GROUP ? EDIT_GROUP
        : EDIT_BUTTON;
    // Every slot starts free.
    Arrays.fill(slotTarget, NONE);
    line.setStyle(Paint.Style.STROKE);
    text.setTextAlign(Paint.Align.CENTER);
    text.setFakeBoldText(true);
    setHapticFeedbackEnabled(true);
    Log.i("vcs", "[touch] on-screen controls: " + MODE_NAMES[mode]);
  }

  static SharedPreferences prefs(Context c) {
    // All readers and writers of the control settings go through this one preferences file.
    return c.getSharedPreferences("touch_controls", Context.MODE_MULTI_PROCESS);
  }

  static int mode(Context c) {
    int m = prefs(c).getInt("mode", MODE_AUTO);
    // Out-of-range stored values fall back to Auto instead of indexing past MODE_NAMES.
    return m < 0 || m >= MODE_NAMES.length ? MODE_AUTO : m;
  }

  /**
   * commit() writes synchronously, so a reader right after this sees the new mode.
   */
  static void setMode(Context c, int m) { prefs(c).edit().putInt("mode", m).commit(); }

  void setStatsOverlay(StatsOverlay s) {
    stats = s;
  }

  void setPanel(SidePanel panel) {
    this.panel = panel;
    // With a panel the top row gets a fifth button, so the row has to be re-centred.
    relayout();
  }

  // ---- the game's HUD ----

  /** A HUD piece's edit: offset (in 640x448 game units) and scale. */
  private float[] hudPart(int part) {
    // A missing entry acts as the identity edit: no offset, scale 1, opacity 1.
    float[] h = btn.get(HUD_PART[part]);
    return h != null ? h : new float[] {0f, 0f, 1f, 1f};
  }

  /** A HUD piece with the player's edit applied, scaled from the corner it hangs from. */
  private RectF userHud(RectF base, int part) {
    if (base == null)
      return null;
    // The radar (part 0) scales about its bottom-left corner, the money/health box about its
    // top-right. For example, with left 100, right 200 and anchor 100, a scale of 1.5 gives left
    // 100 and right 250.
    float[] h = hudPart(part);
    float s = h[2];
    float anchorX, anchorY;
    if (part == 0) {
      anchorX = base.left;
      anchorY = base.bottom;
    } else {
      anchorX = base.right;
      anchorY = base.top;
    }
    // The offsets are stored in 640x448 game units and scaled to the frame. With a frame 1280 px
    // wide, h[0] = 10 moves the box 20 px.
    float sx = h[0] * frame.width() / 640f, sy = h[1] * frame.height() / 448f;
    return new RectF(anchorX + (base.left - anchorX) * s + sx,
        anchorY + (base.top - anchorY) * s + sy, anchorX + (base.right - anchorX) * s + sx,
        anchorY + (base.bottom - anchorY) * s + sy);
  }

  /** Hand the game where each of its HUD pieces should draw, when that changed. */
  private void sendHud() {
    float[] r = hudPart(0), m = hudPart(1);
    // A string signature of both parts' offset and scale, compared with the last one sent.
    String sig = r[0] + "," + r[1] + "," + r[2] + ";" + m[0] + "," + m[1] + "," + m[2];
    if (sig.equals(hudSent))
      return;
    // Without the native library the signature is not stored, so the next place() tries again.
    try {
      nativeSetHudParts(r[0], r[1], r[2], m[0], m[1], m[2]);
      hudSent = sig;
    } catch (UnsatisfiedLinkError ignored) {
    }
  }

  /**
   * Reads every setting into locals first and compares them with the fields, so that a relayout
   * only happens when something changed.
   */
  void loadPrefs() {
    SharedPreferences prefs = prefs(getContext());
    mode = mode(getContext());
    shown = prefs.getBoolean("shown", true);
    haptics = prefs.getBoolean("haptics", true);
    opacity = prefs.getFloat("opacity", 0.6f);
    float s = prefs.getFloat("scale", 1f);
    // The camera value is normalised just below, so only Drag or Floating stick survives.
    int cam = prefs.getInt("camera", CAMERA_STICK);
    if (cam != CAMERA_DRAG)
      cam = CAMERA_STICK; // old BOTH/unknown values
    boolean ctx = prefs.getBoolean("context_layouts", true);
    boolean cruiseb = prefs.getBoolean("cruise_button", true);
    // Fast-forward speed is held between 2x and 4x, whatever is stored.
    ffSpeed = Math.max(2, Math.min(4, prefs.getInt("ff_speed", 2)));
    ffHold = prefs.getBoolean("ff_hold", false);
    try {
      nativeSetFastForwardSpeed(ffSpeed);
    } catch (UnsatisfiedLinkError e) {
    }
    sprintToggle = prefs.getBoolean("sprint_toggle", false);
    lookLatch = prefs.getBoolean("look_latch", true);
    if (!lookLatch)
      lookLatched = 0;
    // Loads the remap table; a stored target outside 0..15 falls back to the button itself.
    boolean r = false;
    for (int i = 0; i < 16; i++) {
      int v = prefs.getInt("map_" + i, i);
      remap[i] = v < 0 || v >= 16 ? i : v;
      r |= remap[i] != i;
    }
    remapped = r;
    if (!sprintToggle)
      sprintLatched = false;
    // Read before the change check, so a new aspect or HUD setting also forces a relayout.
    boolean gameChanged = readGameSettings();
    boolean changed = gameChanged || s != scale || cam != camera || ctx != contextLayouts
        || cruiseb != cruiseButton;
    scale = s;
    camera = cam;
    contextLayouts = ctx;
    cruiseButton = cruiseb;
    if (!cruiseb)
      cruiseOn = false;
    // Held input is released before relaying out, because place() renumbers the controls that
    // slots point at.
    if (changed && getWidth() > 0) {
      releaseAll();
      relayout();
    }
    invalidate();
  }

  int mode() {
    return mode;
  }

  private boolean menuOpen() {
    // True while the settings menu or the trainer is open.
    return (gameState & (STATE_SETTINGS_MENU | STATE_TRAINER)) != 0;
  }

  /** An open menu hides all but the face buttons and the D-pad. */
  private boolean menuHides(int i) {
    // For example, with the trainer open L1 is hidden, while Cross and the D-pad stay. In the
    // editor nothing is hidden.
    return !editing && menuOpen() && kind[i] != DPAD
        && (bits[i] & (CROSS | CIRCLE | SQUARE | TRIANGLE)) == 0;
  }

  private void setGameState(int state) {
    int was = gameState;
    gameState = state;
    // XOR of the old and new state, so each check below reacts only to the bits that flipped.
    int changed = was ^ state;
    // A menu opening or closing drops everything held.
    if ((changed & (STATE_SETTINGS_MENU | STATE_TRAINER)) != 0) {
      if (stats != null)
        stats.setSuppressed(menuOpen());
      releaseAll();
    }
    boolean driving = (state & STATE_IN_VEHICLE) != 0;
    if ((changed & STATE_IN_VEHICLE) != 0) {
      sprintLatched = false;
      cruiseOn = false; // a latch belongs to the ride it was switched on in
      lookLatched = 0;
      Log.i("vcs", "[touch] " + (driving ? "in a vehicle" : "on foot")
          + (contextLayouts ? ": its layout" : ""));
    }
    // Switch layouts once no finger is down.
    if (!editing && (contextLayouts ? driving != vehicleLayout : vehicleLayout))
      relayoutPending = true;
    // A relayout queued here, or by the settings poll, waits for fingersDown() == 0, because
    // place() rebuilds the controls that held slots index. Turning off context layouts while the
    // vehicle layout is placed also queues one.
    if (relayoutPending && fingersDown() == 0) {
      relayoutPending = false;
      relayout();
    }
    // Latches are dropped when the game no longer wants look input.
    if ((sprintLatched || cruiseOn || lookLatched != 0) && !nativeLookWanted()) {
      // send() right away, so the game stops getting the Cross or look bit these latches added.
      cruiseOn = false;
      sprintLatched = false;
      lookLatched = 0;
      send();
    }
  }

  /**
   * CAMERA and IGNORED slots count as down too, so any finger on the screen delays a pending
   * relayout.
   */
  private int fingersDown() {
    int count = 0;
    for (int i = 0; i < SLOTS; i++)
      if (slotTarget[i] != NONE)
        count++;
    return count;
  }

  /** Shown in-game unless the player chose otherwise, or a gamepad is connected. */
  private boolean visible() {
    // With a gamepad in Auto mode the controls are hidden; On always shows them and Off never
    // does.
    return mode == MODE_ON || (mode == MODE_AUTO && !gamepad);
  }

  private boolean topShown() {
    // Without a gamepad the top bar is always shown outside the editor; with one, only until
    // topUntil.
    return !editing && (!gamepad || SystemClock.uptimeMillis() < topUntil);
  }

  private void revealTop() {
    // With a gamepad the top buttons only appear for a while after a touch.
    if (!gamepad)
      return;
    boolean wasShown = topShown();
    // Each touch extends the window. hideTop is posted 50 ms after the expiry, so the redraw it
    // causes already sees topShown() false.
    topUntil = SystemClock.uptimeMillis() + TOP_SHOWN_MS;
    removeCallbacks(hideTop);
    postDelayed(hideTop, TOP_SHOWN_MS + 50);
    if (!wasShown)
      invalidate();
  }

  private boolean active() {
    // The pad only drives the game when it is visible, not hidden by the toggle, and not being
    // edited.
    return visible() && shown && !editing;
  }

  private void setGamepad(boolean nowGamepad) {
    if (nowGamepad == gamepad)
      return;
    gamepad = nowGamepad;
    // Resetting topUntil hides the top bar as soon as a gamepad appears, until the next touch.
    topUntil = 0;
    invalidate();
    Log.i("vcs", "[touch] " + (nowGamepad ? "a gamepad is connected" : "no gamepad")
        + ": on-screen controls " + (active() ? "shown" : "hidden"));
    // Releases held input, since active() may have changed and the game should see a clean pad.
    releaseAll();
  }

  void releaseAll() {
    // Frees every slot and centres both sticks. The following send() then reports no buttons and
    // centred sticks.
    for (int i = 0; i < SLOTS; i++)
      slotTarget[i] = NONE;
    for (int s = 0; s < 2; s++) {
      stickSlot[s] = -1;
      stickX[s] = stickY[s] = 0;
    }
    toggleId = -1;
    // A hold-mode fast forward would otherwise keep running, because its finger's release is no
    // longer matched to ffId.
    if (ffId >= 0 && ffHold)
      setFastForward(false);
    ffId = gearId = trainerId = panelId = edgeId = -1;
    removeCallbacks(longPress);
    // send() after clearing the state, so the game sees the release.
    send();
    invalidate();
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // The poll starts only once the view is attached.
    post(gamepadPoll);
  }

  @Override
  protected void onDetachedFromWindow() {
    removeCallbacks(gamepadPoll);
    removeCallbacks(longPress);
    // Turns the pad off in the game. Clearing sentOn makes the next send() differ and go out after
    // reattaching.
    nativeSetPad(false, 0, 0f, 0f, 0f, 0f, 0f, 0f);
    sentOn = false;
    super.onDetachedFromWindow();
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // Layout runs on every size change, including the first one.
    place(w, h);
  }

  /** The layout unit: the panel's real dpi over 135 when plausible, else the system density. */
  private float unit() {
    DisplayMetrics dm = getResources().getDisplayMetrics();
    // For example, xdpi and ydpi of 405 give u = 3.0. With a density of 2.625 the accepted range
    // is 1.575 to 4.2, so 3.0 is used. A reported 160 dpi would give 1.185, which is rejected in
    // favour of the density.
    float u = (dm.xdpi + dm.ydpi) / 2f / 135f;
    return u > dm.density * 0.6f && u < dm.density * 1.6f ? u : dm.density;
  }

  private int add(int kind, int bits, int shape, int group, float x, float y, float rad,
      String label, String name) {
    // Past MAX the control is silently dropped, and callers get -1 as its index.
    if (n >= MAX)
      return -1;
    this.kind[n] = kind;
    this.bits[n] = bits;
    this.shape[n] = shape;
    this.group[n] = group;
    cx[n] = x;
    cy[n] = y;
    r[n] = rad;
    this.label[n] = label;
    this.name[n] = name;
    op[n] = 1f;
    // The new control's index; per-control opacity starts at 1 until applyButtons sets it.
    return n++;
  }

  /** Layout profile key: the screen in 40-unit steps, from the full display when the view has
   * about its aspect. */
  private String profileKey(int w, int h, float u) {
    // The full display size is used when its aspect is within 15% of the view's, so small inset
    // changes map to the same profile. For example, a 2340x1000 view on a 2400x1080 display uses
    // 2400x1080, and with u = 3 the key is "20x9". Any RuntimeException keeps the view size.
    try {
      Rect b = getContext().getSystemService(WindowManager.class).getMaximumWindowMetrics()
          .getBounds();
      int lo = Math.min(b.width(), b.height()), hi = Math.max(b.width(), b.height());
      float aspect = (float) Math.max(w, h) / Math.min(w, h);
      if (lo > 0 && Math.abs((float) hi / lo - aspect) < aspect * 0.15f) {
        int nw = w > h ? hi : lo;
        // The height is computed from the old w before w is replaced, hence the temporary nw.
        h = w <= h ? hi : lo;
        w = nw;
      }
    } catch (RuntimeException e) {
    }
    return Math.round(w / u / 40f) + "x" + Math.round(h / u / 40f);
  }

  private void place(int w, int h) {
    if (w <= 0 || h <= 0)
      return;

    // Everything below scales with u, so the same physical size appears on displays of different
    // density.
    float u = unit();
    String key = profileKey(w, h, u);
    // A new profile key loads that profile's saved edits and drops the current selection.
    if (!key.equals(prof)) {
      // Switching profiles with unsaved edits of the outgoing one would lose them.
      if (editing && prof != null)
        saveLayout();
      prof = key;
      // This is the key from the view size alone; it differs from prof only when profileKey used
      // the full display, and loadLayout uses it as a second fallback key.
      loadLayout(Math.round(w / u / 40f) + "x" + Math.round(h / u / 40f));
      Log.i("vcs", "[touch] screen " + w + "x" + h + ": layout " + prof
          + (btn.isEmpty() && !customGroups() ? " (default)" : ""));
      selName = null;
      selGroup = -1;
    }

    // The editor shows the context it edits; in play the game's state decides.
    vehicleLayout = contextLayouts
        && (editing ? editVehicle : (gameState & STATE_IN_VEHICLE) != 0);
    // placeFrame has to run first: it sets portraitLayout and frame, which layoutPortrait reads,
    // and the HUD boxes, which avoidHud reads.
    placeFrame(w, h);
    // All controls are re-added from nothing; the indices in stickIndex, crossIndex and
    // cruiseIndex are reassigned by the builder.
    n = 0;
    float k = portraitLayout ? layoutPortrait(w, h, u) : layoutLandscape(w, h, u);

    // Pairwise overlap separation, four passes for the cascades it can create.
    for (int pass = 0; pass < 4; pass++)
      for (int a = 0; a < n; a++)
        for (int b = 0; b < a; b++) {
          // Each later control a is checked against every earlier b, and only a moves.
          float dx = cx[a] - cx[b], dy = cy[a] - cy[b];
          // The required centre distance: both radii plus a gap of 2k.
          float want = r[b] + r[a] + k * 2f;
          if (dx * dx + dy * dy >= want * want)
            continue;
          // push horizontally, toward the centre
          float push =
              (float) Math.sqrt(Math.max(0, want * want - dy * dy)) - Math.abs(dx);
          // a moves sideways until the distance reaches want, toward the screen centre. For
          // example, with want 50, dy 30 and dx 20, sqrt(2500 − 900) = 40, so a moves 20 and ends
          // 50 away. Four passes settle the overlaps that moving one control can create with
          // another.
          cx[a] += cx[a] < w / 2f ? push : -push;
        }

    // Sends the HUD edit to native code, no matter which layout was built.
    sendHud();

    // Keep the controls clear of the game's HUD.
    if (!portraitLayout && !legacyLayout)
      avoidHud(w, h, k * 6f);

    // Group edits apply after the automatic placement, and per-button edits after the groups, so a
    // button's own offset adds to where its group put it.
    applyGroups(w, h, u);
    applyButtons(w, h, u);

    // Group boxes are cached for the editor's group outlines.
    for (int i = 0; i < GROUPS; i++)
      gbox[i] = groupBox(i);

    // Top bar, centred.
    tr = 10 * u;
    // With u = 3: tr = 30 px, the bar margin is 42 px and the button spacing is 147 px.
    float bar = 14 * u;
    float gap = 4.9f * tr;
    // With a panel the five slots sit at −2..2 spacings from the centre; without it the four drawn
    // buttons sit at −1.5..1.5. px is computed either way, but onPanelButton requires a panel.
    float left = (panel != null ? -2f : -1.5f); // the panel puts a fifth button in the row
    ty = fy = py = ky = gy = bar + tr;
    tx = w / 2f + left * gap;
    gx = w / 2f + (left + 1) * gap;
    kx = w / 2f + (left + 2) * gap;
    fx = w / 2f + (left + 3) * gap;
    px = w / 2f + (left + 4) * gap;

    for (int s = 0; s < 2; s++)
      if (stickSlot[s] < 0 && stickIndex[s] >= 0) {
        // Sticks not held go back to their new rest position; a held stick keeps its floating
        // centre.
        stickCx[s] = cx[stickIndex[s]];
        stickCy[s] = cy[stickIndex[s]];
      }
    // Sends the state right away, since the controls that slots refer to may have changed.
    send();
    invalidate();
  }

  private float layoutLandscape(int w, int h, float u) {
    // Layouts are designed for 340 units of height. For example, h = 900 with u = 3 gives 300 /
    // 340, so controls shrink to 88%; taller screens keep fit at 1.
    float fit = Math.min(1f, h / u / 340f);
    float k = scale * u * fit;
    float m = u * 14f;
    // The controls fill a band 380k tall at the bottom of the view; top is where that band starts,
    // or 0 if the view is shorter.
    float top = Math.max(0f, h - 380f * k);
    float band = h - top;
    // The width of each side bar beside a 4:3 picture of height h. For example, 2400x1080 gives
    // (2400 − 1440) / 2 = 480, so the sticks centre at x 240.
    float side = Math.max(0f, (w - h * 4f / 3f) / 2f);
    float stick = k * 60f, dpad = k * 48f, face = k * 26f, shoulder = k * 25f, small = k * 17f;
    float spread = face * 1.65f;
    float shY = top + m + 0.7f * shoulder;
    add(BUTTON, L2, PILL, 4, m + shoulder, shY, shoulder, "L2", "L2");
    float sh3 = 3f * shoulder, sp = k * 10f;
    add(BUTTON, L1, PILL, 4, m + sh3 + sp, shY, shoulder, "L1", "L1");
    float right = w - m;
    add(BUTTON, R2, PILL, 5, right - shoulder, shY, shoulder, "R2", "R2");
    add(BUTTON, R1, PILL, 5, right - sh3 - sp, shY, shoulder, "R1", "R1");
    // Select and Start sit just inside the shoulder pair, past a gap of 24k.
    float sh4 = 4f * shoulder, gap = k * 24f, pill = small * 1.3f;
    add(BUTTON, SELECT, PILL, 4, m + sh4 + gap + pill, shY, pill, "SELECT", "SELECT");
    add(BUTTON, START, PILL, 5, right - sh4 - gap - pill, shY, pill, "START", "START");
    float half = side / 2f;
    float lx = Math.max(m + stick, half);
    // The left stick sits 45% into the band, but never higher than just under the shoulder row.
    float ly = Math.max(top + band * 0.45f, shY + shoulder + sp + stick);
    stickIndex[0] = add(STICK, 0, ROUND, 0, lx, ly, stick, "", "LSTICK");
    float dx = Math.max(m + dpad, half);
    float bottom = h - m;
    add(DPAD, UP | DOWN | LEFT | RIGHT, ROUND, 1, dx, bottom - dpad, dpad, "", "DPAD");
    // 0.7071 is cos 45°: L3 sits diagonally down-right of the stick, its edge 6k beyond the
    // stick's ring.
    float diag = (stick + small + 6f * k) * 0.7071f;
    add(BUTTON, L3, ROUND, 0, lx + diag, ly + diag, small, "L3", "L3");
    // The face cluster is centred in the right side bar, or pushed in from the edge far enough for
    // the circle button to fit.
    float faceX = Math.min(right - face - spread, w - half);
    addFace(faceX, ly, face, spread, small);
    add(BUTTON, R3, ROUND, 3, Math.min(right - small, faceX + spread), bottom - small, small,
        "R3", "R3");
    stickIndex[1] = -1;
    if (camera != CAMERA_DRAG) {
      // Without Drag camera there is a fixed right stick at 0.8 of the left stick's radius, left
      // of the face cluster.
      float rs = stick * 0.8f;
      stickIndex[1] =
          add(STICK, 0, ROUND, 6, faceX - spread - 1.2f * rs, bottom - rs, rs, "", "RSTICK");
    }
    return k;
  }

  /** The face buttons, or in a vehicle the pedals (and the accelerator lock). */
  private void addFace(float x, float y, float rad, float spread, float small) {
    // The lock index is cleared first, so it stays -1 on foot or when the lock button is off.
    cruiseIndex = -1;
    add(BUTTON, TRIANGLE, ROUND, 2, x, y - spread, rad, "\u25b3", "TRIANGLE");
    add(BUTTON, CIRCLE, ROUND, 2, x + spread, y, rad, "\u25cb", "CIRCLE");
    // In the vehicle layout Cross and Square become pedals under the cluster, and crossIndex
    // points at the gas pedal.
    if (vehicleLayout) {
      float pr = rad * 1.25f;
      float pedalY = y + 1.55f * spread;
      // The gas pedal sends the Cross bit and the brake sends Square; send() treats Square as the
      // brake that ends the accelerator lock.
      crossIndex = add(BUTTON, CROSS, PEDAL, 2, x + 0.6f * spread, pedalY, pr, "GAS", "GAS");
      add(BUTTON, SQUARE, PEDAL, 2, x - 1.2f * spread, pedalY + 0.2f * pr, pr, "BRAKE", "BRAKE");
      // The lock button has no bits, so pressing it adds nothing to the buttons; down() toggles
      // cruiseOn instead, and send() turns that into a held Cross.
      if (cruiseButton)
        cruiseIndex =
            add(BUTTON, 0, ROUND, 2, x - 1.1f * spread, y - 0.75f * spread, small, "LOCK", "LOCK");
      return;
    }
    crossIndex = add(BUTTON, CROSS, ROUND, 2, x, y + spread, rad, "\u2715", "CROSS");
    add(BUTTON, SQUARE, ROUND, 2, x - spread, y, rad, "\u25a1", "SQUARE");
  }

  private float layoutPortrait(int w, int h, float u) {
    // In portrait the controls start right below the game picture.
    float top = frame.bottom;
    // Fit is limited by both the band's height (290 units) and the width (340 units).
    float fit = Math.min(1f, Math.min((h - top) / u / 290f, w / u / 340f));
    float k = scale * u * fit;
    // Margins shrink with fit, but only down to 20% less than fit itself.
    float m = 12f * u * Math.min(1f, fit + 0.2f);
    float stick = k * 52f, dpad = k * 46f, face = k * 25f, shoulder = k * 24f, small = k * 16f;
    float spread = face * 1.65f;
    float shH = shoulder * 0.85f;
    float shY = top + m + shH;
    float pill = small * 1.3f;
    add(BUTTON, L2, PILL, 4, m + shoulder, shY, shoulder, "L2", "L2");
    float sh3 = shoulder * 3f, sp = k * 10f;
    add(BUTTON, L1, PILL, 4, m + sh3 + sp, shY, shoulder, "L1", "L1");
    float right = w - m;
    add(BUTTON, R2, PILL, 5, right - shoulder, shY, shoulder, "R2", "R2");
    add(BUTTON, R1, PILL, 5, right - sh3 - sp, shY, shoulder, "R1", "R1");
    float mid = w / 2f, g = k * 4f;
    add(BUTTON, SELECT, PILL, 4, mid - pill - g, shY, pill, "SELECT", "SELECT");
    add(BUTTON, START, PILL, 5, mid + pill + g, shY, pill, "START", "START");
    // The D-pad and face cluster start 8k below the shoulder row.
    float below = shY + shH + 8f * k;
    float dx = m + dpad + g;
    float lx = dx + 1.1f * dpad;
    float bottom = h - m;
    stickIndex[0] = add(STICK, 0, ROUND, 0, lx, bottom - stick, stick, "", "LSTICK");
    add(DPAD, UP | DOWN | LEFT | RIGHT, ROUND, 1, dx, below + dpad, dpad, "", "DPAD");
    float sy = bottom - small;
    add(BUTTON, L3, ROUND, 0, m + small, sy, small, "L3", "L3");
    // The face cluster sits at the right, its top button level with the D-pad's top edge.
    addFace(right - face - spread, below + spread + face, face, spread, small);
    add(BUTTON, R3, ROUND, 3, right - small, sy, small, "R3", "R3");
    stickIndex[1] = -1;
    if (camera == CAMERA_STICK) {
      float rs = stick * 0.9f;
      // In portrait the right stick mirrors the left stick's x and only exists in Floating stick
      // camera mode.
      stickIndex[1] = add(STICK, 0, ROUND, 6, w - lx, bottom - rs, rs, "", "RSTICK");
    }
    return k;
  }

  /** Where the game's picture sits for its aspect setting, and its HUD pieces in it. */
  private void placeFrame(int w, int h) {
    float aspect;
    // Each case label maps to a fixed width-to-height ratio. Code 0 follows the view's own ratio,
    // held to 0.75..3.5555556, and any other value, including -1, gives 4:3.
    switch (aspectCode) {
      case 0:
        aspect = Math.max(0.75f, Math.min(3.5555556f, (float) w / h));
        break;
      case 11:
        aspect = 1f;
        break;
      case 34:
        aspect = 0.75f;
        break;
      case 54:
        aspect = 1.25f;
        break;
      case 169:
        aspect = 1.7777778f;
        break;
      case 219:
        aspect = 2.3333333f;
        break;
      case 329:
        aspect = 3.5555556f;
        break;
      case 1610:
        aspect = 1.6f;
        break;
      default:
        aspect = 1.3333334f;
    }
    // Fits to the width first, then to the height if that is too tall. For example, 2400x1080 at
    // 4:3 gives fh = 1800 > 1080, so the frame is 1440x1080.
    float fw = w, fh = w / aspect;
    if (fh > h) {
      fw = aspect * h;
      fh = h;
    }
    // In portrait the picture sits at the top, leaving the band below for the controls.
    boolean atTop = h > w && fh < h - 0.5f;
    // Centred on both axes, except in portrait with spare height, where the picture is pinned to
    // the top.
    frame.set((w - fw) / 2f, atTop ? 0f : (h - fh) / 2f, (w + fw) / 2f,
        (atTop ? 0f : (h - fh) / 2f) + fh);
    // The portrait control band needs at least 22% of the height. For example, 1080x2400 at 4:3
    // leaves 2400 − 810 = 1590 ≥ 528, so portrait layout is used.
    portraitLayout = atTop && h - fh >= h * 0.22f;
    hudMoney = null;
    hudRadar = null;
    if (hudMode < 0)
      return;
    // Base boxes are in 640x448 game units: the radar near the bottom-left, the money/health near
    // the top-right, each then given the player's edit.
    hudRadar = userHud(hudRect(37f, 336f, 120f, 412f, true, false), 0);
    hudMoney = userHud(hudRect(355f, 14f, 612f, 120f, false, true), 1);
  }

  /** A HUD box given in 640x448 game units, placed the way the game's HUD setting places it. */
  private RectF hudRect(float x0, float y0, float x1, float y1, boolean fromLeft,
      boolean fromTop) {
    // The 4:3 area inside the frame. For example, a 1920x1080 frame gives 1440x1080, sx = 2.25,
    // and an x origin 240 px inside the frame.
    float fw = frame.width(), fh = frame.height();
    float w43, h43;
    if (fw / fh >= 1.3333334f) {
      w43 = 4f * fh / 3f;
      h43 = fh;
    } else {
      h43 = 0.75f * fw;
      w43 = fw;
    }
    float sx = w43 / 640f, sy = h43 / 448f;
    float ox = frame.left + (fw - w43) / 2f, oy = frame.top + (fh - h43) / 2f;
    // Mode 1 spreads game units across the whole frame, mode 2 keeps the 4:3 scale but pins each
    // box to its frame edge, and any other mode uses the centred 4:3 area.
    if (hudMode == 1) // stretch
      return new RectF(frame.left + x0 / 640f * fw, frame.top + y0 / 448f * fh,
          frame.left + x1 / 640f * fw, frame.top + y1 / 448f * fh);
    if (hudMode == 2) { // screen edges
      // A right-anchored box keeps its distance from the right edge. For example, x0 = 355 starts
      // (640 − 355) × sx before frame.right.
      float left = fromLeft ? frame.left + x0 * sx : frame.right - (640f - x0) * sx;
      float top = fromTop ? frame.top + y0 * sy : frame.bottom - (448f - y0) * sy;
      return new RectF(left, top, (x1 - x0) * sx + left, (y1 - y0) * sy + top);
    }
    // keep 4:3
    return new RectF(x0 * sx + ox, y0 * sy + oy, ox + x1 * sx, oy + y1 * sy);
  }

  /** Reads the game's aspect and HUD settings; true when either changed. */
  private boolean readGameSettings() {
    SidePanel.Setting aspect = SidePanel.Setting.read("display.aspect");
    SidePanel.Setting hud = SidePanel.Setting.read("display.hud");
    // A missing setting reads as -1, the same as "unknown" in placeFrame.
    int a = aspect != null ? aspect.value : -1;
    int hm = hud != null ? hud.value : -1;
    if (a == aspectCode && hm == hudMode)
      return false;
    aspectCode = a;
    hudMode = hm;
    return true;
  }

  /**
   * Half-extents of a control's box, used for grouping, HUD avoidance, clamping and the editor:
   * pills are wider than their radius, pedals taller.
   */
  private float extX(int i) {
    if (kind[i] == BUTTON && shape[i] == PILL)
      return r[i] * 1.15f;
    if (kind[i] == BUTTON && shape[i] == PEDAL)
      return r[i] * 0.85f;
    return r[i];
  }

  private float extY(int i) {
    if (kind[i] == BUTTON && shape[i] == PILL)
      return r[i] * 0.85f;
    if (kind[i] == BUTTON && shape[i] == PEDAL)
      return r[i] * 1.2f;
    return r[i];
  }

  /**
   * Null when no control has this group, for example group 6 without a right stick; callers check
   * for this.
   */
  private RectF groupBox(int g) {
    RectF box = null;
    for (int i = 0; i < n; i++) {
      if (group[i] != g)
        continue;
      if (box == null)
        box = new RectF(cx[i] - extX(i), cy[i] - extY(i), cx[i] + extX(i), cy[i] + extY(i));
      else
        box.union(cx[i] - extX(i), cy[i] - extY(i), cx[i] + extX(i), cy[i] + extY(i));
    }
    return box;
  }

  private void shiftGroup(int g, float dx, float dy) {
    for (int i = 0; i < n; i++)
      if (group[i] == g) {
        cx[i] += dx;
        cy[i] += dy;
      }
  }

  /** Moves groups off the HUD boxes by the smallest shove that stays on screen. */
  private void avoidHud(int w, int h, float pad) {
    // Each HUD box is grown by pad on every side before it is tested.
    ArrayList<RectF> blocked = new ArrayList<>();
    for (RectF hud : new RectF[] {hudRadar, hudMoney})
      if (hud != null)
        blocked.add(new RectF(hud.left - pad, hud.top - pad, hud.right + pad, hud.bottom + pad));
    if (blocked.isEmpty())
      return;
    // The order in which groups are moved: right shoulders first, left stick and D-pad last. Later
    // groups also avoid the ones already moved.
    int[] order = {5, 4, 2, 6, 3, 0, 1};
    for (int g : order) {
      RectF box = groupBox(g);
      if (box == null)
        continue;
      boolean shifted = false;
      // At most three shoves per group, in case one shove lands it on another blocked box.
      for (int tries = 0; tries < 3; tries++) {
        RectF hit = null;
        for (RectF b : blocked)
          if (RectF.intersects(b, box)) {
            hit = b;
            break;
          }
        if (hit == null)
          break;
        float[][] moves = {{hit.right - box.left, 0f}, {hit.left - box.right, 0f},
            {0f, hit.bottom - box.top}, {0f, hit.top - box.bottom}};
        float bx = 0, by = 0, best = Float.MAX_VALUE;
        // Candidates clear the hit box to its right, left, below or above. Any candidate that
        // would leave the screen is skipped, and the shortest remaining one wins. For example,
        // with a box spanning 100..200 and a hit spanning 50..150, the right shove is 50 and the
        // left −150, so 50 wins if it fits.
        for (float[] mv : moves) {
          if (box.left + mv[0] < 0 || box.right + mv[0] > w || box.top + mv[1] < 0
              || box.bottom + mv[1] > h)
            continue;
          float cost = Math.abs(mv[0]) + Math.abs(mv[1]);
          if (cost < best) {
            bx = mv[0];
            by = mv[1];
            best = cost;
          }
        }
        // No shove stays on screen: the group is left where it is, overlapping.
        if (best == Float.MAX_VALUE)
          break;
        shiftGroup(g, bx, by);
        box.offset(bx, by);
        shifted = true;
      }
      // A moved group is an obstacle for the ones after it.
      if (shifted)
        blocked.add(new RectF(box.left - pad, box.top - pad, box.right + pad, box.bottom + pad));
    }
  }

  /** Applies the group edits, then keeps each group on screen. */
  private void applyGroups(int w, int h, float u) {
    // Groups scale about the mean of their control centres, and radii scale with them. For
    // example, centres at 100 and 200 with s = 1.2 become 90 and 210.
    for (int g = 0; g < GROUPS; g++) {
      int count = 0;
      float sx = 0, sy = 0;
      for (int i = 0; i < n; i++)
        if (group[i] == g) {
          sx += cx[i];
          sy += cy[i];
          count++;
        }
      if (count == 0)
        continue;
      float mx = sx / count, my = sy / count, s = gsc[g];
      for (int i = 0; i < n; i++)
        if (group[i] == g) {
          cx[i] = (cx[i] - mx) * s + mx + gdx[g] * u;
          cy[i] = (cy[i] - my) * s + my + gdy[g] * u;
          r[i] *= s;
        }
      RectF box = groupBox(g);
      // Pulls a group back fully on screen by the smallest shift on each axis; box is not null
      // because count > 0.
      float dx = box.left < 0 ? -box.left : box.right > w ? w - box.right : 0;
      float dy = box.top < 0 ? -box.top : box.bottom > h ? h - box.bottom : 0;
      if (dx != 0 || dy != 0) {
        shiftGroup(g, dx, dy);
        // In the editor the correction is written back into the group offset, so the saved edit
        // matches what is shown; in play the stored offsets stay as they are.
        if (editing) {
          gdx[g] += dx / u;
          gdy[g] += dy / u;
        }
      }
    }
  }

  /** Applies the per-button edits, then keeps each button on screen. */
  private void applyButtons(int w, int h, float u) {
    for (int i = 0; i < n; i++) {
      float[] e = btn.get(name[i]);
      if (e == null)
        continue;
      // The offset is in layout units. The scale multiplies a radius that already carries the
      // group scale, and opacity replaces the default 1.
      cx[i] += e[0] * u;
      cy[i] += e[1] * u;
      r[i] *= e[2];
      op[i] = e[3];
      float ex = extX(i), ey = extY(i);
      // The same on-screen clamp as for groups, per control, using its own half-extents.
      float dx = cx[i] - ex < 0 ? ex - cx[i] : cx[i] + ex > w ? w - ex - cx[i] : 0;
      float dy = cy[i] - ey < 0 ? ey - cy[i] : cy[i] + ey > h ? h - ey - cy[i] : 0;
      cx[i] += dx;
      cy[i] += dy;
      // The clamp is folded into the button's edit only while editing, as for groups.
      if (editing) {
        e[0] += dx / u;
        e[1] += dy / u;
      }
    }
  }

  /**
   * True when any group has a non-identity offset or scale; used only for the log line.
   */
  private boolean customGroups() {
    for (int i = 0; i < GROUPS; i++)
      if (gdx[i] != 0 || gdy[i] != 0 || gsc[i] != 1f)
        return true;
    return false;
  }

  /**
   * Resets to defaults first, so a profile without saved data starts from the automatic layout.
   */
  private void loadLayout(String rawKey) {
    Arrays.fill(gdx, 0);
    Arrays.fill(gdy, 0);
    Arrays.fill(gsc, 1f);
    btn.clear();
    legacyLayout = false;
    SharedPreferences prefs = prefs(getContext());
    // The v2 string under "layout@<profile>" takes precedence over the per-group keys.
    String saved = prefs.getString("layout@" + prof, null);
    if (saved != null) {
      parseLayout(saved);
      return;
    }
    // Group-only layouts saved under the old keys are taken over once.
    for (String key : new String[] {prof, rawKey}) {
      // Fallback: reads per-group "group<g>@<key>" entries ("dx dy scale", space-separated),
      // trying prof and then the view-size key. The first key with any valid group marks the
      // layout legacy and saves it under layout@prof, so this runs at most once per profile.
      boolean found = false;
      for (int g = 0; g < GROUPS; g++) {
        String v = prefs.getString("group" + g + "@" + key, null);
        if (v == null)
          continue;
        String[] parts = v.split(" ");
        try {
          gdx[g] = Float.parseFloat(parts[0]);
          gdy[g] = Float.parseFloat(parts[1]);
          gsc[g] = clampScale(Float.parseFloat(parts[2]));
          found = true;
        } catch (RuntimeException e) {
          // A malformed entry resets only its own group; other groups from the same key still
          // count.
          gdx[g] = 0;
          gdy[g] = 0;
          gsc[g] = 1f;
        }
      }
      if (found) {
        // A legacy layout skips avoidHud in place(), so the positions it was saved with are not
        // shoved.
        legacyLayout = true;
        Log.i("vcs", "[touch] layout " + prof + ": taken over from the group layout " + key);
        saveLayout();
        return;
      }
    }
  }

  private static float clampScale(float v) {
    // NaN maps to 1; other values are held to 0.5..2, the same range the size slider covers.
    return Float.isNaN(v) ? 1f : Math.max(0.5f, Math.min(2f, v));
  }

  /**
   * Splits the saved string on ';'. The leading "v2" has no colon and is skipped. "g<digit>..."
   * keys set group edits, any other key a button or HUD entry. For example, "g2:1.50,-3.00,1.20"
   * sets group 2.
   */
  private void parseLayout(String raw) {
    for (String part : raw.split(";")) {
      if (part.equals("legacy")) {
        legacyLayout = true;
        continue;
      }
      // Parts without a key before the colon are ignored.
      int c = part.indexOf(':');
      if (c <= 0)
        continue;
      String key = part.substring(0, c);
      String[] nums = part.substring(c + 1).split(",");
      try {
        if (key.length() > 1 && key.charAt(0) == 'g' && Character.isDigit(key.charAt(1))) {
          int gr = Integer.parseInt(key.substring(1));
          if (gr >= GROUPS || nums.length < 3)
            continue;
          gdx[gr] = Float.parseFloat(nums[0]);
          gdy[gr] = Float.parseFloat(nums[1]);
          gsc[gr] = clampScale(Float.parseFloat(nums[2]));
        } else {
          // Entries with too few numbers are skipped; the relative opacity is held to 0.05..10.
          if (nums.length < 4)
            continue;
          btn.put(key, new float[] {Float.parseFloat(nums[0]), Float.parseFloat(nums[1]),
              clampScale(Float.parseFloat(nums[2])),
              Math.max(0.05f, Math.min(10f, Float.parseFloat(nums[3])))});
        }
      } catch (NumberFormatException ignored) {
      }
    }
  }

  /**
   * Locale.ROOT always gives '.' as the decimal mark, which Float.parseFloat reads back and which
   * cannot clash with the ',' separator.
   */
  private static String num(float v) {
    return String.format(Locale.ROOT, "%.2f", v);
  }

  // Saved as "v2;g<i>:dx,dy,scale;...;<name>:dx,dy,scale,opacity".
  private void saveLayout() {
    if (prof == null)
      return;
    // The "v2" tag is written first; parseLayout skips it.
    StringBuilder sb = new StringBuilder("v2");
    if (legacyLayout)
      sb.append(";legacy");
    // Identity group edits are omitted, so a reset group leaves nothing behind.
    for (int i = 0; i < GROUPS; i++)
      if (gdx[i] != 0 || gdy[i] != 0 || gsc[i] != 1f)
        sb.append(';').append('g').append(i).append(':').append(num(gdx[i])).append(',')
            .append(num(gdy[i])).append(',').append(num(gsc[i]));
    for (Map.Entry<String, float[]> e : btn.entrySet()) {
      float[] t = e.getValue();
      // Identity button and HUD entries, for example ones created by selecting without editing,
      // are not written.
      if (t[0] == 0 && t[1] == 0 && t[2] == 1 && t[3] == 1)
        continue;
      sb.append(';').append(e.getKey()).append(':').append(num(t[0])).append(',')
          .append(num(t[1])).append(',').append(num(t[2])).append(',').append(num(t[3]));
    }
    // The string replaces the profile's whole saved layout.
    prefs(getContext()).edit().putString("layout@" + prof, sb.toString()).commit();
  }

  /**
   * Clears every edit for this profile, saves the empty layout and relays out with the automatic
   * placement.
   */
  void resetLayout() {
    if (prof == null)
      return;
    Arrays.fill(gdx, 0);
    Arrays.fill(gdy, 0);
    Arrays.fill(gsc, 1f);
    btn.clear();
    legacyLayout = false;
    saveLayout();
    Log.i("vcs", "[touch] layout " + prof + " reset");
    selName = null;
    selGroup = -1;
    relayout();
  }

  void screenChanged() {
    // Posted to the view's queue instead of run inline.
    post(this::relayout);
  }

  private void relayout() {
    place(getWidth(), getHeight());
  }

  private boolean onGear(float x, float y) {
    // The touch radius is 2.4 tr, wider than the drawn button, whose half-width is 1.3 tr.
    float dx = x - gx, dy = y - gy, hit = tr * 2.4f;
    return topArmed && topShown() && dx * dx + dy * dy <= hit * hit;
  }

  private boolean onTrainer(float x, float y) {
    float dx = x - kx, dy = y - ky, hit = tr * 2.4f;
    return topArmed && topShown() && dx * dx + dy * dy <= hit * hit;
  }

  private boolean onFastForward(float x, float y) {
    float dx = x - fx, dy = y - fy, hit = tr * 2.4f;
    return topArmed && topShown() && dx * dx + dy * dy <= hit * hit;
  }

  private boolean fastForwardOn() {
    try {
      // Any speed up to 1.01 counts as off; no native library also means off.
      return nativeFastForwardNow() > 1.01f;
    } catch (UnsatisfiedLinkError e) {
      return false;
    }
  }

  private void setFastForward(boolean on) {
    try {
      // Off means a speed of 1.
      nativeFastForward(on ? ffSpeed : 1f);
    } catch (UnsatisfiedLinkError ignored) {
    }
    Log.i("vcs", "[touch] fast forward " + (on ? ffSpeed + "x" : "off"));
    invalidate();
  }

  private boolean onPanelButton(float x, float y) {
    float dx = x - px, dy = y - py, hit = tr * 2.4f;
    return panel != null && topArmed && topShown() && dx * dx + dy * dy <= hit * hit;
  }

  /** Whether a point is on a top button or, while the controls are active, on a control. */
  boolean hitsControl(float x, float y) {
    // Top buttons count even when the controls are hidden; pad controls count only while active.
    return onToggle(x, y) || onGear(x, y) || onTrainer(x, y) || onFastForward(x, y)
        || onPanelButton(x, y) || (active() && hit(x, y) >= 0);
  }

  private boolean onToggle(float x, float y) {
    float dx = x - tx, dy = y - ty, hit = tr * 2.4f;
    return topArmed && topShown() && dx * dx + dy * dy <= hit * hit;
  }

  /** The control nearest a point relative to its size, or -1; hidden controls are skipped. */
  private int hit(float x, float y) {
    // Each candidate gets a score relative to its size, and the lowest score wins. For example, a
    // touch 30 px from two round buttons with radii 20 and 40 scores 1.5 for the first, past its
    // 1.2 reach so skipped, and 0.75 for the second.
    int best = -1;
    float bestF = Float.MAX_VALUE;
    for (int i = 0; i < n; i++) {
      if (menuHides(i))
        continue;
      float f, dx = x - cx[i], dy = y - cy[i];
      // Pedals and pills accept any point inside their box; their score then uses only the
      // vertical or horizontal distance.
      if (kind[i] == BUTTON && shape[i] == PEDAL) {
        // Pedal: a tall rounded rectangle.
        if (Math.abs(dx) > r[i] * 0.85f || Math.abs(dy) > r[i] * 1.2f)
          continue;
        f = Math.abs(dy) / r[i] * 0.5f;
      } else if (kind[i] == BUTTON && shape[i] == PILL) {
        if (Math.abs(dx) > r[i] * 1.15f || Math.abs(dy) > r[i] * 0.85f)
          continue;
        f = Math.abs(dx) / r[i];
      } else {
        // Round buttons reach 1.2 radii; sticks and the D-pad reach 1.15.
        float reach = kind[i] == BUTTON ? 1.2f : 1.15f;
        f = (float) Math.hypot(dx, dy) / r[i];
        if (f > reach)
          continue;
      }
      if (f < bestF) {
        bestF = f;
        best = i;
      }
    }
    return best;
  }

  /** A button under a point, or -1: sticks and the D-pad don't count. */
  private int hitButton(float x, float y) {
    // Used by sliding between buttons, so a finger sliding over a stick or the D-pad does not grab
    // it.
    int i = hit(x, y);
    return i >= 0 && kind[i] == BUTTON ? i : -1;
  }

  /**
   * Only live slots match, since a freed slot's id is left behind.
   */
  private int slotOf(int id) {
    for (int s = 0; s < SLOTS; s++)
      if (slotTarget[s] != NONE && slotId[s] == id)
        return s;
    return -1;
  }

  /**
   * The first free slot, or -1 when all 16 are in use.
   */
  private int freeSlot() {
    for (int s = 0; s < SLOTS; s++)
      if (slotTarget[s] == NONE)
        return s;
    return -1;
  }

  /**
   * Updates one finger's slot from its new position; the caller sends the result.
   */
  private void track(int s, float x, float y) {
    int t = slotTarget[s];
    if (t == CAMERA) {
      // Relative drag: the distance moved, in dp, turns the camera.
      float sc = LOOK_COUNTS_PER_DP / getResources().getDisplayMetrics().density;
      // The move is measured from the previous event's position, which is stored at the end of
      // this method.
      float dx = (x - slotX[s]) * sc, dy = (y - slotY[s]) * sc;
      if (dx != 0 || dy != 0)
        nativeLook(dx, dy);
    } else if (t >= 0 && kind[t] == BUTTON) {
      // Slide between buttons without lifting; off every button nothing is pressed.
      int nb = hitButton(x, y);
      // Sliding onto another button retargets the slot. Off all buttons the target is kept with no
      // bits, so the finger still counts and can slide back on.
      if (nb >= 0)
        slotTarget[s] = nb;
      slotBits[s] = nb >= 0 ? bits[nb] : 0;
    } else if (t >= 0 && kind[t] == DPAD) {
      // Eight directions from the angle, with a small dead zone in the middle.
      float dx = x - cx[t], dy = y - cy[t];
      // A dead zone of 25% of the radius sends no direction.
      if (Math.hypot(dx, dy) < r[t] * 0.25f) slotBits[s] = 0; else {
        // atan2 with y pointing down, in steps of 45°. Down-right at 45° rounds to 1, RIGHT|DOWN;
        // straight up is −90°, giving −2 & 7 = 6, UP; −180° gives −4 & 7 = 4, LEFT.
        int a = (int) Math.round(Math.atan2(dy, dx) / (Math.PI / 4)) & 7;
        slotBits[s] = new int[] {RIGHT, RIGHT | DOWN, DOWN, DOWN | LEFT,
            LEFT, LEFT | UP, UP, UP | RIGHT}[a];
      }
    } else if (t >= 0 && kind[t] == STICK) {
      // Which of the two sticks this control is.
      int st = t == stickIndex[1] ? 1 : 0;
      // Past the ring the stick's centre follows the finger.
      float rad = r[t];
      float dx = x - stickCx[st], dy = y - stickCy[st];
      float dist = (float) Math.hypot(dx, dy);
      // Beyond the ring the centre is dragged along. For example, with radius 60 and the finger 90
      // px to the right, the centre moves 30 px right and the output is 1.
      if (dist > rad) {
        dx = dx / dist * rad;
        stickCx[st] = x - dx;
        dy = dy / dist * rad;
        stickCy[st] = y - dy;
      }
      // The output is between -1 and 1, with y positive downward.
      stickX[st] = dx / rad;
      stickY[st] = dy / rad;
    }
    slotX[s] = x;
    slotY[s] = y;
  }

  /**
   * Accepts -1 from slotOf, for a finger that had no slot.
   */
  private void release(int s) {
    if (s < 0)
      return;
    for (int st = 0; st < 2; st++)
      if (s == stickSlot[st]) {
        stickSlot[st] = -1;
        stickX[st] = stickY[st] = 0;
        // A released stick returns to its rest position, ready for the next press.
        if (stickIndex[st] >= 0) {
          stickCx[st] = cx[stickIndex[st]];
          stickCy[st] = cy[stickIndex[st]];
        }
      }
    // Freeing the slot is what makes it count as up for fingersDown() and send().
    slotTarget[s] = NONE;
    slotBits[s] = 0;
  }

  /**
   * Returns false only for the first finger of a gesture landing on no control while the game
   * wants no look input. onTouchEvent then returns false, and this view receives no more of that
   * gesture.
   */
  private boolean down(int id, float x, float y, boolean first) {
    int s = freeSlot();
    // No free slot: the finger is consumed but not tracked.
    if (s < 0)
      return true;
    // Whether the game takes look input right now; this decides what empty space and the lock
    // button do.
    boolean lookFree = nativeLookWanted();
    int hit = hit(x, y);
    int stick = -1;
    if (hit >= 0 && kind[hit] == STICK)
      stick = hit == stickIndex[1] ? 1 : 0;
    // IGNORED by default: a finger that gets no target still takes a slot and sends nothing.
    int t = IGNORED;
    if (stick >= 0 && stickSlot[stick] >= 0)
      hit = IGNORED; // that stick is already held: this finger does nothing
    // A touch on no control: in empty space the left half spawns the left stick, and the right
    // half drags the camera or spawns the floating stick.
    if (hit == NONE) {
      // Later fingers on empty space while look is not wanted keep the IGNORED slot.
      if (!lookFree) {
        if (first)
          return false;
      } else if (x < getWidth() / 2f && !(portraitLayout && y < frame.bottom)) {
        // Left side: the left stick appears under the finger.
        if (stickSlot[0] < 0 && stickIndex[0] >= 0) {
          stickCx[0] = x;
          stickCy[0] = y;
          t = stickIndex[0];
          stick = 0;
        }
      } else if (camera != CAMERA_STICK) {
        // The right half, and in portrait also any touch on the picture, drags the camera unless
        // the camera mode is Floating stick. An already held floating stick leaves this finger
        // IGNORED.
        t = CAMERA;
      } else if (stickSlot[1] < 0 && stickIndex[1] >= 0) {
        // Floating stick on the right side.
        stickCx[1] = x;
        stickCy[1] = y;
        t = stickIndex[1];
        stick = 1;
      }
    } else {
      if (stick >= 0 && hit >= 0) {
        // A press on the drawn stick centres it at its rest position, not under the finger.
        stickCx[stick] = cx[hit];
        stickCy[stick] = cy[hit];
      }
      t = hit;
    }
    // The lock flips on each press, but can only turn on while the game wants look input.
    if (t >= 0 && t == cruiseIndex) {
      cruiseOn = !cruiseOn && lookFree;
      Log.i("vcs", "[touch] accelerator lock " + (cruiseOn ? "on" : "off"));
    }
    slotId[s] = id;
    slotTarget[s] = t;
    // Buttons press their bits at once; sticks and the D-pad get theirs from track().
    slotBits[s] = t >= 0 && kind[t] == BUTTON ? bits[t] : 0;
    slotX[s] = x;
    slotY[s] = y;
    if (stick >= 0 && t >= 0)
      stickSlot[stick] = s;
    // Sticks, the D-pad and camera drags are tracked at the press, so the first touch already has
    // a direction.
    if (t >= 0 && kind[t] != BUTTON)
      track(s, x, y);
    return true;
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    // The editor takes over all touch input, and the pad stays inactive meanwhile.
    if (editing)
      return editTouch(ev);
    int act = ev.getActionMasked();
    // Moves update every tracked pointer, then send once for the whole event.
    if (act == MotionEvent.ACTION_MOVE) {
      for (int i = 0; i < ev.getPointerCount(); i++) {
        if (ev.getPointerId(i) == edgeId) {
          // A leftward swipe of 40 dp opens the side panel; edgeId is only set while a panel
          // exists.
          if (edgeX0 - ev.getX(i) > 40 * getResources().getDisplayMetrics().density) {
            edgeId = -1;
            Log.i("vcs", "[touch] swipe from the right edge: the side panel");
            panel.open();
          }
          continue;
        }
        // Pointers that are not in a slot, such as top-button presses, are skipped.
        int s = slotOf(ev.getPointerId(i));
        if (s >= 0)
          track(s, ev.getX(i), ev.getY(i));
      }
      send();
      return true;
    }
    // A cancelled gesture frees every finger.
    if (act == MotionEvent.ACTION_CANCEL) {
      releaseAll();
      return true;
    }
    if (act == MotionEvent.ACTION_UP || act == MotionEvent.ACTION_POINTER_UP) {
      int i = ev.getActionIndex();
      int id = ev.getPointerId(i);
      // An edge swipe that stopped short does nothing.
      if (id == edgeId) {
        edgeId = -1; // a swipe that stopped short
        return true;
      }
      // Top buttons act on release, and only when the finger is still on the same button.
      if (id == panelId) {
        panelId = -1;
        if (onPanelButton(ev.getX(i), ev.getY(i))) {
          Log.i("vcs", "[touch] panel button: the side panel");
          panel.toggle();
        }
        return true;
      }
      if (id == toggleId) {
        toggleId = -1;
        removeCallbacks(longPress);
        // After the long press opened settings, the release does not also toggle the controls.
        if (!toggleLong && onToggle(ev.getX(i), ev.getY(i)))
          toggle();
        return true;
      }
      if (id == gearId) {
        gearId = -1;
        if (onGear(ev.getX(i), ev.getY(i))) {
          Log.i("vcs", "[touch] settings button: the settings menu opens / closes");
          nativeToggleMenu();
        }
        return true;
      }
      if (id == ffId) {
        ffId = -1;
        // In hold mode, lifting stops fast forward wherever the finger is; in tap mode, releasing
        // on the button flips it.
        if (ffHold)
          setFastForward(false); // letting go always stops holding
        else if (onFastForward(ev.getX(i), ev.getY(i)))
          setFastForward(!fastForwardOn());
        return true;
      }
      if (id == trainerId) {
        trainerId = -1;
        if (onTrainer(ev.getX(i), ev.getY(i))) {
          Log.i("vcs", "[touch] trainer button: the trainer opens / closes");
          nativeToggleTrainer();
        }
        return true;
      }
      // Any other pointer frees its slot, if it had one.
      release(slotOf(id));
      send();
      return true;
    }
    // Only press actions remain below.
    if (act != MotionEvent.ACTION_DOWN && act != MotionEvent.ACTION_POINTER_DOWN)
      return true;
    int i = ev.getActionIndex();
    int id = ev.getPointerId(i);
    float x = ev.getX(i), y = ev.getY(i);
    float dp = getResources().getDisplayMetrics().density;
    // Computed before revealTop, so a press that only revealed the hidden bar cannot trigger a
    // button.
    topArmed = topShown(); // only a press that saw the buttons gets to be a press
    revealTop();
    // An 18 dp strip at the right edge with no control under it starts a possible panel swipe.
    if (panel != null && edgeId < 0 && x >= getWidth() - 18 * dp && !hitsControl(x, y)) {
      // A press at the right edge on no control may be a swipe that opens the side panel.
      edgeId = id;
      edgeX0 = x;
      return true;
    }
    if (panelId < 0 && onPanelButton(x, y)) {
      panelId = id;
      if (haptics)
        performHapticFeedback(HapticFeedbackConstants.KEYBOARD_PRESS);
      return true;
    }
    if (toggleId < 0 && onToggle(x, y)) {
      toggleId = id;
      toggleLong = false;
      // The long press opens settings after 600 ms; the release cancels it.
      postDelayed(longPress, 600);
      if (haptics)
        performHapticFeedback(HapticFeedbackConstants.KEYBOARD_PRESS);
      return true;
    }
    if (gearId < 0 && onGear(x, y)) {
      gearId = id;
      if (haptics)
        performHapticFeedback(HapticFeedbackConstants.KEYBOARD_PRESS);
      return true;
    }
    if (ffId < 0 && onFastForward(x, y)) {
      ffId = id;
      // Hold mode fast forwards for as long as the finger is down.
      if (ffHold)
        setFastForward(true);
      if (haptics)
        performHapticFeedback(HapticFeedbackConstants.KEYBOARD_PRESS);
      return true;
    }
    if (trainerId < 0 && onTrainer(x, y)) {
      trainerId = id;
      if (haptics)
        performHapticFeedback(HapticFeedbackConstants.KEYBOARD_PRESS);
      return true;
    }
    // Inactive controls keep only the top buttons. A first-finger press returns false, so this
    // view gets none of the rest of the gesture.
    if (!active())
      return act != MotionEvent.ACTION_DOWN;
    // Sends only after the slot is set, so the press reaches the game with this event.
    if (!down(id, x, y, act == MotionEvent.ACTION_DOWN))
      return false;
    send();
    return true;
  }

  void toggle() {
    // The choice persists, and releaseAll sends the change at once.
    shown = !shown;
    prefs(getContext()).edit().putBoolean("shown", shown).commit();
    Log.i("vcs", "[touch] on-screen controls " + (shown ? "shown" : "hidden") + " by the player");
    releaseAll();
  }

  /** In a vehicle a quick tap on L2 or R2 latches it; the next press of either lets go.
   * Returns the latched bit. */
  private int lookLatch(boolean active, int raw, int rose, int fell) {
    // The latch only runs while active, with the setting on, in the vehicle layout and actually in
    // a vehicle; otherwise it is cleared.
    if (!active || !lookLatch || !vehicleLayout || (gameState & STATE_IN_VEHICLE) == 0) {
      lookLatched = 0;
      return 0;
    }
    long now = SystemClock.uptimeMillis();
    for (int side = 0; side < 2; side++) {
      int bit = side == 0 ? L2 : R2;
      // A press records its time. Any press of L2 or R2 ends a latch, and if it ends its own
      // side's latch, its release will not latch again.
      if ((rose & bit) != 0) {
        lookDownAt[side] = now;
        // Pressing the other side clears this flag, so a quick tap on R2 while L2 is latched
        // switches the latch to R2.
        lookUnlatching[side] = lookLatched == bit;
        if (lookLatched != 0) {
          Log.i("vcs", "[touch] look latch off");
          lookLatched = 0;
        }
      }
      // A release latches the side when the press lasted under 250 ms, did not just unlatch it,
      // and neither trigger is still held. For example, L2 down at 1000 ms and up at 1180 ms
      // latches L2.
      if ((fell & bit) != 0) {
        if (!lookUnlatching[side] && now - lookDownAt[side] < LOOK_TAP_MS
            && (raw & (L2 | R2)) == 0) {
          lookLatched = bit;
          Log.i("vcs", "[touch] look latch: " + (side == 0 ? "L2 (look left)" : "R2 (look right)"));
        }
        lookUnlatching[side] = false;
      }
    }
    return lookLatched;
  }

  /** Sends the pad state to the game when it changed, and updates what is drawn pressed. */
  private void send() {
    // lit collects what each control shows pressed this time, starting from zero.
    int[] lit = new int[MAX];
    int raw = 0;
    for (int s = 0; s < SLOTS; s++) {
      int t = slotTarget[s];
      // CAMERA, IGNORED and out-of-range targets add no buttons.
      if (t < 0 || t >= n)
        continue;
      raw |= slotBits[s];
      // Sticks and the lock button have no bits, so 1 marks them lit.
      lit[t] |= kind[t] != STICK && t != cruiseIndex ? slotBits[s] : 1;
    }
    boolean active = active();
    // Inactive means nothing pressed and nothing lit; the game is then told the pad is off.
    if (!active) {
      Arrays.fill(lit, 0);
      raw = 0;
    }
    // Press and release edges against the previous raw bits; sprint and the look latch use them.
    int rose = ~rawPrev & raw, fell = rawPrev & ~raw;
    rawPrev = raw;
    int buttons;
    // Sprint toggle applies only on foot and outside the vehicle layout. Elsewhere Cross passes
    // straight through and the latch clears.
    if (active && sprintToggle && !vehicleLayout && (gameState & STATE_IN_VEHICLE) == 0) {
      if ((rose & CROSS) != 0)
        sprintLatched = !sprintLatched;
      // The Cross press edge flips the latch, and held Cross is replaced by the latch. For
      // example, tap Cross and release: Cross stays on until the next tap.
      buttons = raw & ~CROSS | (sprintLatched ? CROSS : 0);
    } else {
      sprintLatched = false;
      buttons = raw;
    }
    // Braking, or leaving the vehicle layout, ends the accelerator lock.
    if (cruiseOn && (!active || (raw & SQUARE) != 0 || !vehicleLayout))
      cruiseOn = false;
    // The accelerator lock holds Cross down, which is the gas pedal's bit.
    if (cruiseOn)
      buttons |= CROSS;
    buttons |= lookLatch(active, raw, rose, fell);
    // The Cross or gas control also lights while sprint or the lock holds Cross, so the player
    // sees it held.
    if (active && crossIndex >= 0 && (buttons & CROSS) != 0)
      lit[crossIndex] |= 1;
    if (active && cruiseIndex >= 0 && cruiseOn)
      lit[cruiseIndex] |= 1;
    // A latched look trigger stays lit on its shoulder button.
    if (active && lookLatched != 0)
      for (int i = 0; i < n; i++)
        if (kind[i] == BUTTON && bits[i] == lookLatched)
          lit[i] |= lookLatched;
    boolean buzz = false, redraw = false;
    // Haptics fire when a button gains a lit bit, or when the D-pad goes from nothing to some
    // direction; changes between directions do not buzz.
    for (int i = 0; i < n; i++) {
      if (kind[i] == BUTTON ? (lit[i] & ~pressed[i]) != 0
          : kind[i] == DPAD && pressed[i] == 0 && lit[i] != 0)
        buzz = true;
      if (lit[i] != pressed[i])
        redraw = true;
      pressed[i] = lit[i];
    }
    // Menus keep the default buttons, so they stay navigable.
    if (remapped && !menuOpen()) {
      // D-pad bits pass through; each listed button's bit is replaced by its target. For example,
      // with remap[0] = 2, Cross (1) sends Square (4). Two sources with the same target both press
      // it.
      int out = buttons & (UP | DOWN | LEFT | RIGHT);
      for (int b : REMAP_BITS)
        if ((1 << b & buttons) != 0)
          out |= 1 << remap[b];
      buttons = out;
    }
    float lx = active ? stickX[0] : 0f, ly = active ? stickY[0] : 0f;
    float rx = active ? stickX[1] : 0f, ry = active ? stickY[1] : 0f;
    // An unchanged pad state is not sent again; a send always redraws.
    if (buttons != sentButtons || lx != sentLx || ly != sentLy || rx != sentRx || ry != sentRy
        || active != sentOn) {
      // Triggers go as analog values, 1 when L2 or R2 is pressed and 0 otherwise, and are cut from
      // the button word.
      nativeSetPad(active, buttons & PAD_BUTTONS, lx, ly, rx, ry, (buttons & L2) != 0 ? 1f : 0f,
          (buttons & R2) != 0 ? 1f : 0f);
      sentButtons = buttons;
      sentLx = lx;
      sentLy = ly;
      sentRx = rx;
      sentRy = ry;
      sentOn = active;
      redraw = true;
    }
    if (buzz && haptics)
      performHapticFeedback(HapticFeedbackConstants.KEYBOARD_PRESS);
    if (redraw)
      invalidate();
  }

  /**
   * Builds the settings dialog in code; every control writes its preference as it changes.
   */
  void openSettings() {
    Context c = getContext();
    int pad = Math.round(16 * getResources().getDisplayMetrics().density);
    final LinearLayout col = new LinearLayout(c);
    col.setOrientation(LinearLayout.VERTICAL);
    col.setPadding(pad, pad / 2, pad, 0);

    RadioGroup modes = new RadioGroup(c);
    modes.setOrientation(RadioGroup.HORIZONTAL);
    for (int i = 0; i < MODE_NAMES.length; i++) {
      RadioButton b = new RadioButton(c);
      // Radio ids are 4000 plus the mode index, and the check listener turns them back with id −
      // 4000.
      b.setId(4000 + i);
      b.setText(MODE_NAMES[i]);
      modes.addView(b);
    }
    modes.check(4000 + mode);

    TextView hint = new TextView(c);
    hint.setText(
        "Auto: hidden while a gamepad is connected. Off: never shown (the launcher turns it back on).");

    final TextView opLabel = new TextView(c);
    final TextView szLabel = new TextView(c);
    final SeekBar opBar = new SeekBar(c);
    final SeekBar sizeBar = new SeekBar(c);
    // The bar runs 0..90, shown as 10..100% opacity; for example, 0.6 opacity sets progress 50.
    opBar.setMax(90); // 10..100 %
    opBar.setProgress(Math.round(opacity * 100) - 10);
    sizeBar.setMax(90); // 60..150 %
    sizeBar.setProgress(Math.round(scale * 100) - 60);
    // Both labels are refreshed from both bars, since one listener serves both.
    Runnable refresh = () -> {
      opLabel.setText("Opacity " + (opBar.getProgress() + 10) + " %");
      szLabel.setText("Size " + (sizeBar.getProgress() + 60) + " %");
    };
    refresh.run();
    SeekBar.OnSeekBarChangeListener lis = new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar b, int p, boolean u) {
        // Any change reads both bars. Only a size change relays out; opacity only needs a redraw.
        refresh.run();
        opacity = (opBar.getProgress() + 10) / 100f;
        float ns = (sizeBar.getProgress() + 60) / 100f;
        // Compared first, so dragging the opacity bar does not relay out.
        if (ns != scale) {
          scale = ns;
          relayout();
        }
        prefs(getContext()).edit().putFloat("opacity", opacity).putFloat("scale", scale)
            .apply();
        invalidate();
      }

      @Override
      public void onStartTrackingTouch(SeekBar b) {
      }

      @Override
      public void onStopTrackingTouch(SeekBar b) {
      }
    };
    opBar.setOnSeekBarChangeListener(lis);
    sizeBar.setOnSeekBarChangeListener(lis);

    CheckBox haptic = new CheckBox(c);
    haptic.setText("Vibrate on press");
    haptic.setChecked(haptics);
    haptic.setOnCheckedChangeListener((b, ch) -> {
      haptics = ch;
      prefs(getContext()).edit().putBoolean("haptics", ch).apply();
    });

    col.addView(modes);
    col.addView(hint);
    col.addView(opLabel);
    col.addView(opBar);
    col.addView(szLabel);
    col.addView(sizeBar);
    col.addView(haptic);

    // A divider, then the stats overlay's settings.
    View rule = new View(c);
    rule.setBackgroundColor(0x40000000 | Palette.INK);
    LinearLayout.LayoutParams rp =
        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            Math.max(1, pad / 16));
    rp.topMargin = rp.bottomMargin = pad / 2;
    col.addView(rule, rp);
    // The stats overlay appends its own settings here; the callback refreshes the overlay when one
    // is set.
    StatsOverlay.addSettings(c, col, () -> {
      if (stats != null)
        stats.refresh();
    });

    ScrollView scroll = new ScrollView(c);
    scroll.addView(col);
    // "Edit layout" starts the on-screen editor after the dialog closes.
    AlertDialog dlg = new AlertDialog.Builder(c, android.R.style.Theme_DeviceDefault_Dialog_Alert)
        .setTitle("On-screen controls").setView(scroll).setPositiveButton("Close", null)
        .setNeutralButton("Edit layout", (d, w) -> startEditLayout()).create();
    // The listener is attached after the initial check(), so opening the dialog does not fire it.
    modes.setOnCheckedChangeListener((g, id) -> {
      mode = id - 4000;
      setMode(getContext(), mode);
      Log.i("vcs", "[touch] on-screen controls: " + MODE_NAMES[mode]);
      releaseAll();
    });
    // Closing the dialog tells the side panel that preferences may have changed.
    dlg.setOnDismissListener(x -> {
      if (panel != null)
        panel.prefsChanged();
    });
    dlg.show();
    Dialogs.fit(dlg);
  }

  boolean isEditing() {
    return editing;
  }

  void startEditLayout() {
    // The editor needs a profile to save into, so it does nothing before the first layout.
    if (prof == null)
      return;
    // Held input is released first; while editing, active() is false, so the game gets the pad
    // off.
    releaseAll();
    editing = true;
    editVehicle = false;
    selName = null;
    selGroup = -1;
    sliderId = pinchId = dragId = -1;
    resetAllArmed = 0;
    Log.i("vcs", "[touch] layout editor open (screen " + prof + ")");
    relayout();
    placeEditorUi();
    // Tells the game the pad is off for the duration of the edit.
    send();
    invalidate();
  }

  void endEditLayout() {
    if (!editing)
      return;
    // Edits are saved on leaving, then the layout is rebuilt for the current game state.
    editing = false;
    editVehicle = false;
    sliderId = pinchId = dragId = -1;
    // Leaving the editor also saves the layout, not only each lift inside it.
    saveLayout();
    relayout();
    Log.i("vcs", "[touch] layout kept for screen " + prof);
    send();
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);
    // Chips are only re-placed while editing and when the bounds actually changed.
    if (editing && changed)
      placeEditorUi();
  }

  /** The Vehicle chip only exists with separate vehicle layouts. */
  private boolean chipShown(int i) {
    // With a single shared layout the Vehicle chip gets an empty rect and is neither drawn nor
    // tapped.
    return i != CH_VEHICLE || contextLayouts;
  }

  /** Places the editor's chips in the first band with room beside the controls. */
  private void placeEditorUi() {
    // Places the chips in the first band that has room for them between the left-side and
    // right-side controls.
    int w = getWidth(), h = getHeight();
    if (w <= 0 || h <= 0)
      return;
    float u = unit();
    // Sizes in layout units: 10 margin, 34 per row, 6 gap, chips 52 to 84 wide.
    float margin = 10 * u, row = 34 * u, gap = 6 * u;
    float minW = 52 * u, maxW = 84 * u;
    int count = 0;
    for (int i = 0; i < CHIP.length; i++)
      if (chipShown(i))
        count++;

    // Candidate bands: top, middle and bottom; in portrait every band below the game, then
    // the top. Each is tried with one row, then two.
    float[] bands = {margin, h / 2f - row, h - margin - row * 2 - gap};
    // In portrait the bands are every 8 units below the picture, then the top.
    if (portraitLayout) {
      ArrayList<Float> below = new ArrayList<>();
      for (float y = frame.bottom + margin; y + row <= h - margin; y += 8 * u)
        below.add(y);
      below.add(margin);
      bands = new float[below.size()];
      for (int i = 0; i < bands.length; i++)
        bands[i] = below.get(i);
    }
    int rows = 2, perRow;
    float x0 = margin, x1 = w - margin, y0 = margin;
    boolean ok = false;
    // Each band is tried with one row and then with two, and the first that fits wins.
    for (int attempt = 0; attempt < bands.length * 2 && !ok; attempt++) {
      rows = attempt % 2 + 1;
      float top = bands[attempt / 2];
      // In landscape, two rows in the middle band are centred on the middle of the screen.
      if (rows == 2 && !portraitLayout && top == bands[1])
        top -= (row + gap) / 2;
      float bottom = top + row * rows + (rows - 1) * gap;
      // The free horizontal span between the controls on either side of this band.
      float lo = 0, hi = w;
      // Only controls that overlap the band vertically narrow it, each from its own side of the
      // centre.
      for (int i = 0; i < n; i++)
        if (cy[i] + extY(i) < top || cy[i] - extY(i) > bottom)
          continue;
        else if (cx[i] < w / 2f)
          lo = Math.max(lo, cx[i] + extX(i));
        else
          hi = Math.min(hi, cx[i] - extX(i));
      // Chips per row. Seven chips in two rows gives 4; with u = 3 those need 4 × 156 + 3 × 18 =
      // 678 px plus 60 px of margins.
      int per = (int) Math.ceil(count / (float) rows);
      // Chips may be narrower than maxW, but the band must hold them at their minimum width.
      if (hi - lo - margin * 2 >= per * minW + (per - 1) * gap) {
        x0 = lo + margin;
        x1 = hi - margin;
        y0 = top;
        ok = true;
      }
    }
    // Nothing free anywhere: two rows across the top.
    if (!ok) {
      x0 = margin;
      x1 = w - margin;
      y0 = margin;
      rows = 2;
    }
    perRow = (int) Math.ceil(count / (float) rows);
    // Chips share the span but never exceed the maximum width.
    float chipW = Math.min(maxW, (x1 - x0 - (perRow - 1) * gap) / perRow);
    int idx = 0;
    for (int i = 0; i < CHIP.length; i++) {
      if (!chipShown(i)) {
        chip[i].setEmpty();
        continue;
      }
      int rowAt = idx / perRow, colAt = idx % perRow;
      // The last row may be short, so each row is centred with its own count.
      int onRow = Math.min(perRow, count - rowAt * perRow);
      // centre each row on its own, so a short second row does not hang off the edge
      float left =
          (x0 + x1) / 2 - (onRow * chipW + (onRow - 1) * gap) / 2 + colAt * (chipW + gap);
      float top = y0 + rowAt * (row + gap);
      chip[i].set(left, top, left + chipW, top + row);
      idx++;
    }
    // Marks the area the chips cover; the hint text and the selection card are placed from it.
    toolbar.set(x0, y0, x1, y0 + rows * row + (rows - 1) * gap);
  }

  /** Controls in the current selection, by name (button mode) or group. */
  private int[] selection() {
    // Button mode matches by name, group mode by group number; for example, selecting L3 in group
    // mode selects both left-stick controls.
    int[] out = new int[n];
    int k = 0;
    for (int i = 0; i < n; i++)
      if (editMode == EDIT_BUTTON ? name[i].equals(selName) : group[i] == selGroup)
        out[k++] = i;
    return Arrays.copyOf(out, k);
  }

  private boolean hasSelection() {
    return selection().length > 0 || selHud >= 0;
  }

  private RectF selectionBox() {
    // A selected HUD box overrides any control selection.
    if (selHud >= 0)
      return selHud == 0 ? hudRadar : hudMoney;
    int[] sel = selection();
    if (sel.length == 0)
      return null;
    RectF box = null;
    for (int i : sel) {
      RectF b = new RectF(cx[i] - extX(i), cy[i] - extY(i), cx[i] + extX(i), cy[i] + extY(i));
      if (box == null)
        box = b;
      else
        box.union(b);
    }
    return box;
  }

  // Per-button entries are [dx, dy, scale, opacity].
  private float[] entry(String key) {
    // Creates an identity entry on first edit, so later moves and scales have something to change.
    float[] e = btn.get(key);
    if (e == null) {
      e = new float[] {0f, 0f, 1f, 1f};
      btn.put(key, e);
    }
    return e;
  }

  private float selScale() {
    // The slider shows the HUD part's scale, the group scale, or only the button's own multiplier.
    if (selHud >= 0)
      return hudPart(selHud)[2];
    if (editMode == EDIT_GROUP)
      return selGroup >= 0 ? gsc[selGroup] : 1f;
    // In button mode the group scale is not included, so the slider reads 100% until the button
    // itself is resized.
    float[] e = btn.get(selName);
    return e != null ? e[2] : 1f;
  }

  private void setSelScale(float v) {
    float s = clampScale(v);
    if (selHud >= 0) {
      entry(HUD_PART[selHud])[2] = s;
      return;
    }
    if (editMode == EDIT_GROUP && selGroup >= 0) {
      gsc[selGroup] = s;
      return;
    }
    if (selName != null)
      entry(selName)[2] = s;
  }

  private float selOpacity() {
    int[] sel = selection();
    // Opacity is shown as global × relative, from the first selected control and capped at 1.
    return sel.length == 0 ? opacity : Math.min(1f, opacity * op[sel[0]]);
  }

  /** Sets the selection's opacity, stored relative to the global one. */
  private void setSelOpacity(float v) {
    // Stored relative to the global opacity. For example, global 0.6 and a slider at 0.3 give 0.5.
    float rel = v / Math.max(0.05f, opacity);
    for (int i : selection())
      entry(name[i])[3] = rel;
  }

  /** Moves the selection by a distance in layout units. */
  private void moveSel(float dx, float dy) {
    if (selHud >= 0) {
      // HUD offsets are in 640x448 game units. With u = 3, a move of 10 units is 30 px, which on a
      // frame 1920 wide is 10 game units.
      float u = unit();
      float[] e = entry(HUD_PART[selHud]);
      e[0] += dx * u * 640f / Math.max(1f, frame.width());
      e[1] += dy * u * 448f / Math.max(1f, frame.height());
      return;
    }
    if (editMode == EDIT_GROUP && selGroup >= 0) {
      gdx[selGroup] += dx;
      gdy[selGroup] += dy;
      return;
    }
    if (selName != null) {
      float[] e = entry(selName);
      e[0] += dx;
      e[1] += dy;
    }
  }

  private void resetSel() {
    // Removing an entry returns it to the identity edit.
    if (selHud >= 0) {
      btn.remove(HUD_PART[selHud]);
      return;
    }
    if (editMode == EDIT_GROUP && selGroup >= 0) {
      gdx[selGroup] = 0;
      gdy[selGroup] = 0;
      gsc[selGroup] = 1f;
      // A group reset also drops its members' own button edits, so the group returns fully to the
      // automatic layout.
      for (int i = 0; i < n; i++)
        if (group[i] == selGroup)
          btn.remove(name[i]);
      return;
    }
    if (selName != null)
      btn.remove(selName);
  }

  /** Like hit(), with a wider reach around each control's box. */
  private int editHit(float x, float y) {
    // An exact hit wins. Otherwise the nearest control within 1.5 of its half-extents on the worse
    // axis is picked.
    int hit = hit(x, y);
    if (hit >= 0)
      return hit;
    float best = 1.5f;
    for (int i = 0; i < n; i++) {
      // The worse of the two axis ratios, so for example 1.4 across and 0.2 down still counts as
      // 1.4.
      float d = Math.max(Math.abs(x - cx[i]) / extX(i), Math.abs(y - cy[i]) / extY(i));
      if (d < best) {
        hit = i;
        best = d;
      }
    }
    return hit;
  }

  /** Places the selection's card where it does not cover the selection, and its sliders. */
  private void placeCard() {
    int w = getWidth(), h = getHeight();
    float u = unit();
    // At least as wide as the toolbar or 240 units, but no more than 320 units or the screen minus
    // 20 units.
    float cw = Math.min(Math.max(toolbar.width(), 240f * u), Math.min(w - 20f * u, 320f * u));
    float ch = 100f * u;
    RectF sel = selectionBox();
    float mid = toolbar.isEmpty() ? w / 2f : toolbar.centerX();
    float half = cw / 2f, margin = 10f * u;
    float x = Math.max(half + margin, Math.min(w - half - margin, mid));
    float gap = 8f * u;
    float[] tops = {toolbar.bottom + gap, toolbar.top - gap - ch, h / 2f - ch / 2f, h - margin - ch};
    // Tries below the toolbar, above it, mid-screen and at the bottom. If all of them cover the
    // selection, the last on-screen one is kept.
    for (float top : tops) {
      if (top < 0 || top + ch > h)
        continue;
      card.set(x - half, top, x + half, top + ch);
      if (sel == null || !RectF.intersects(card, sel))
        break;
    }
    float pad = 12f * u, labelW = 104f * u;
    for (int i = 0; i < 2; i++) {
      // Two slider tracks 30 units apart, each starting after a label column.
      float y = card.top + 40f * u + i * 30 * u;
      track[i].set(card.left + pad + labelW, y - pad, card.right - pad, y + pad);
    }
  }

  private void setSlider(int which, float x) {
    RectF t = track[which];
    // The finger's fraction along the track. The size slider maps 0..1 to 0.5..2, so a quarter is
    // 0.875; the opacity slider maps it to 0.1..1.
    float f = Math.max(0f, Math.min(1f, (x - t.left) / Math.max(1f, t.width())));
    if (which == 0)
      setSelScale(f * 1.5f + 0.5f);
    else
      setSelOpacity(f * 0.9f + 0.1f);
    relayout();
  }

  private void chipTap(int c) {
    switch (c) {
      case CH_BUTTON:
      case CH_GROUP: {
        // Switching to button mode clears the button selection; switching to group mode keeps the
        // group of the last tapped control.
        int was = editMode;
        editMode = c == CH_BUTTON ? EDIT_BUTTON : EDIT_GROUP;
        if (was != editMode) {
          if (editMode == EDIT_BUTTON)
            selName = null;
          prefs(getContext()).edit().putInt("edit_mode", editMode).apply();
        }
        break;
      }
      case CH_VEHICLE:
        // Shows the other context's layout and clears the selection, since the set of controls
        // differs.
        editVehicle = !editVehicle;
        selName = null;
        selGroup = -1;
        relayout();
        break;
      case CH_HUD:
        showHud = !showHud;
        break;
      case CH_RESET:
        if (hasSelection()) {
          resetSel();
          relayout();
          saveLayout();
        }
        break;
      case CH_RESET_ALL:
        // Reset all needs a second tap within 3 s of the first.
        if (System.currentTimeMillis() - resetAllArmed < 3000) {
          resetAllArmed = 0;
          resetLayout();
          break;
        }
        resetAllArmed = System.currentTimeMillis();
        // Redraws after 3.1 s, so "Sure?" goes away once the window closes.
        postDelayed(() -> invalidate(), 3100); // redraw once the arming runs out
        break;
      case CH_DONE:
        // Returns straight away: endEditLayout has already relaid out and saved.
        endEditLayout();
        return;
      default:
        break;
    }
    invalidate();
  }

  private boolean editTouch(MotionEvent ev) {
    int act = ev.getActionMasked();
    int ai = ev.getActionIndex();
    int id = ev.getPointerId(ai);
    float x = ev.getX(ai), y = ev.getY(ai);
    float u = unit();
    float dp = getResources().getDisplayMetrics().density;
    if (act == MotionEvent.ACTION_MOVE) {
      // A slider drag takes over all movement until its finger lifts.
      if (sliderId >= 0) {
        int pi = ev.findPointerIndex(sliderId);
        if (pi >= 0)
          setSlider(slider, ev.getX(pi));
        return true;
      }
      int pi = ev.findPointerIndex(dragId);
      if (dragId >= 0 && pi >= 0) {
        float mx = ev.getX(pi), my = ev.getY(pi);
        if (pinchId >= 0) {
          int qi = ev.findPointerIndex(pinchId);
          // The scale follows the ratio of finger distances; setSelScale holds it to 0.5..2.
          if (qi >= 0 && pinchD0 > 0)
            setSelScale(pinchS0 * (float) Math.hypot(mx - ev.getX(qi), my - ev.getY(qi))
                / pinchD0);
        } else if (!tapEmpty && hasSelection()) {
          // A drag starts only past a small slop.
          if (!moved && Math.hypot(mx - downX, my - downY) < dp * 4f)
            return true;
          // The first move past the 4 dp slop is measured from the press point, so the slop
          // distance is not lost.
          if (!moved) {
            lastX = downX;
            lastY = downY;
          }
          moved = true;
          // Pixels become layout units, so the stored offsets do not depend on the display's
          // density.
          moveSel((mx - lastX) / u, (my - lastY) / u);
        }
        lastX = mx;
        lastY = my;
        // Relays out on every move so the drag shows live; saving waits for the lift.
        relayout();
      }
      return true;
    }
    if (act == MotionEvent.ACTION_UP || act == MotionEvent.ACTION_CANCEL) {
      // A tap on empty space, with no drag, clears the selection.
      if (act == MotionEvent.ACTION_UP && tapEmpty && dragId == id) {
        selName = null;
        selGroup = -1;
        selHud = -1;
      }
      sliderId = pinchId = dragId = -1;
      // Saved on every lift, so an edit survives even without tapping Done.
      saveLayout();
      invalidate();
      return true;
    }
    if (act == MotionEvent.ACTION_POINTER_DOWN) {
      // A second finger on a dragged selection starts a pinch.
      if (sliderId < 0 && pinchId < 0 && dragId >= 0 && hasSelection()) {
        int pi = ev.findPointerIndex(dragId);
        if (pi >= 0) {
          pinchId = id;
          pinchD0 = (float) Math.hypot(x - ev.getX(pi), y - ev.getY(pi));
          pinchS0 = selScale();
          tapEmpty = false;
          moved = true;
        }
      }
      return true;
    }
    if (act == MotionEvent.ACTION_POINTER_UP) {
      // Lifting the drag finger also ends the pinch; lifting the pinch finger lets the drag go on.
      if (id == pinchId)
        pinchId = -1;
      else if (id == dragId) {
        pinchId = -1;
        dragId = -1;
      }
      if (id == sliderId)
        sliderId = -1;
      invalidate();
      return true;
    }
    if (act != MotionEvent.ACTION_DOWN)
      return true;

    // A first finger is checked against the chips, then the card's sliders, then the HUD boxes,
    // then the controls.
    sliderId = pinchId = dragId = -1;
    tapEmpty = false;
    moved = false;
    for (int i = 0; i < chip.length; i++)
      if (!chip[i].isEmpty() && chip[i].contains(x, y)) {
        if (haptics)
          performHapticFeedback(HapticFeedbackConstants.KEYBOARD_PRESS);
        chipTap(i);
        return true;
      }
    // A press anywhere on the card is consumed, even off its sliders, so it never selects what is
    // underneath.
    if (hasSelection() && card.contains(x, y)) {
      for (int i = 0; i < 2; i++) {
        float slack = u * 4f;
        // Each track's touch area extends 4 units up and down and 12 units to the left.
        if (y >= track[i].top - slack && y <= track[i].bottom + slack
            && x >= track[i].left - 12f * u) {
          slider = i;
          sliderId = id;
          setSlider(i, x);
          break;
        }
      }
      return true;
    }
    dragId = id;
    lastX = downX = x;
    lastY = downY = y;
    int hud = -1;
    // HUD boxes are only pickable when visible and when no control lies under the finger.
    if (hit(x, y) < 0 && showHud)
      for (int i = 0; i < 2; i++) {
        RectF box = i == 0 ? hudRadar : hudMoney;
        if (box != null && box.contains(x, y))
          hud = i;
      }
    if (hud >= 0) {
      if (hud != selHud && haptics)
        performHapticFeedback(HapticFeedbackConstants.KEYBOARD_PRESS);
      selHud = hud;
      selName = null;
      selGroup = -1;
      invalidate();
      return true;
    }
    selHud = -1;
    int at = editHit(x, y);
    if (at >= 0) {
      // Buzzes only when the tap changes the selection.
      boolean same = editMode == EDIT_BUTTON ? name[at].equals(selName) : group[at] == selGroup;
      selName = name[at];
      selGroup = group[at];
      if (!same && haptics)
        performHapticFeedback(HapticFeedbackConstants.KEYBOARD_PRESS);
    } else {
      tapEmpty = true;
    }
    invalidate();
    return true;
  }

  // ---- drawing ----

  private int alpha(float a) {
    // The final alpha is a × 255 × min(1, opacity × drawOp), held to 0..255. For example, a 0.5
    // with opacity 0.6 gives 77.
    return Math.max(0, Math.min(255, Math.round(a * 255f * Math.min(1f, opacity * drawOp))));
  }

  private int col(float a, int rgb) {
    return alpha(a) << 24 | 0xffffff & rgb;
  }

  /** Left-side controls are teal, right-side ones pink. */
  private int accent(int i) {
    // The colour follows the control's current x, so a control moved across the middle changes
    // colour.
    return cx[i] < getWidth() / 2f ? Palette.TEAL : Palette.PINK;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // Hidden controls draw nothing but the top bar, if it is shown.
    if (!visible() && !editing) {
      if (topShown())
        drawTopButtons(canvas);
      return;
    }
    float dp = getResources().getDisplayMetrics().density;
    line.setStrokeWidth(Math.max(1.5f, dp * 1.6f));
    line.setStrokeCap(Paint.Cap.ROUND);
    line.setStrokeJoin(Paint.Join.ROUND);
    // The editor draws every control, whatever the toggle says.
    if (editing) {
      drawControls(canvas);
      drawEditor(canvas);
      return;
    }
    if (topShown())
      drawTopButtons(canvas);
    if (shown)
      drawControls(canvas);
  }

  private void drawTopButtons(Canvas canvas) {
    // The top bar fades to 75% while the controls are toggled off.
    float a = shown ? 1f : 0.75f;
    float hw = 1.3f * tr, hh = tr * 0.85f;
    boolean ff = fastForwardOn();
    float[] xs = {tx, gx, kx, fx, px};
    // The panel button is drawn only when a panel exists.
    for (int i = 0; i < (panel != null ? 5 : 4); i++) {
      rect.set(xs[i] - hw, ty - hh, xs[i] + hw, ty + hh);
      fill.setColor(Color.argb(Math.round(102f * a), 26, 20, 48));
      canvas.drawRoundRect(rect, hh, hh, fill);
      line.setColor(Color.argb(Math.round(114.75f * a), 244, 240, 255));
      canvas.drawRoundRect(rect, hh, hh, line);
    }
    // Toggle: three dots, struck through while the controls are hidden.
    float a80 = a * 204f;
    // The toggle's three dots, with a stroke across them while hidden.
    fill.setColor(Color.argb(Math.round(a80), 63, 224, 207));
    for (int i = -1; i <= 1; i++)
      canvas.drawCircle(tx + i * tr * 0.55f, ty, tr * 0.17f, fill);
    if (!shown) {
      line.setColor(Color.argb(200, 244, 240, 255));
      float sx = hw * 0.7f, sy = hh * 0.6f;
      canvas.drawLine(tx - sx, ty + sy, tx + sx, ty - sy, line);
    }
    // Settings: a gear.
    float a85 = a * 216.75f;
    line.setColor(Color.argb(Math.round(a85), 255, 90, 174));
    canvas.drawCircle(gx, gy, tr * 0.38f, line);
    for (int i = 0; i < 8; i++) {
      double ang = i * Math.PI / 4;
      float c = (float) Math.cos(ang), s = (float) Math.sin(ang);
      canvas.drawLine(gx + c * tr * 0.42f, gy + s * tr * 0.42f, gx + c * tr * 0.62f,
          gy + s * tr * 0.62f, line);
    }
    fill.setColor(Color.argb(Math.round(a85), 255, 90, 174));
    canvas.drawCircle(gx, gy, tr * 0.12f, fill);
    // Trainer: a four-pointed star and a spark.
    float outer = 0.56f * tr, inner = 0.14f * tr;
    float starX = kx - 0.12f * tr, starY = ky + tr * 0.04f;
    path.reset();
    for (int i = 0; i < 8; i++) {
      double ang = i * Math.PI / 4 - Math.PI / 2;
      float rad = (i & 1) == 0 ? outer : inner;
      float x = (float) Math.cos(ang) * rad + starX, y = (float) Math.sin(ang) * rad + starY;
      if (i == 0)
        path.moveTo(x, y);
      else
        path.lineTo(x, y);
    }
    path.close();
    fill.setColor(Color.argb(Math.round(a85), 63, 224, 207));
    canvas.drawPath(path, fill);
    fill.setColor(Color.argb(Math.round(a80), 244, 240, 255));
    canvas.drawCircle(kx + tr * 0.5f, ky - 0.4f * tr, tr * 0.11f, fill);
    // Fast forward: two arrowheads, lit while it runs.
    for (int i = 0; i < 2; i++) {
      float x0 = fx - tr * 0.5f + i * tr * 0.5f;
      path.reset();
      path.moveTo(x0, fy - tr * 0.35f);
      path.lineTo(tr * 0.45f + x0, fy);
      path.lineTo(x0, fy + tr * 0.35f);
      path.close();
      fill.setColor(ff ? Color.argb(Math.round(a * 242.25f), 63, 224, 207)
          : Color.argb(Math.round(178.5f * a), 244, 240, 255));
      canvas.drawPath(path, fill);
    }
    if (panel == null)
      return;
    // Panel: a bar with an arrow, and two lines.
    line.setColor(Color.argb(Math.round(a85), 255, 90, 174));
    canvas.drawLine(tr * 0.55f + px, py - tr * 0.45f, px + 0.55f * tr, py + tr * 0.45f, line);
    canvas.drawLine(tr * 0.25f + px, py - tr * 0.25f, px, py, line);
    canvas.drawLine(px, py, tr * 0.25f + px, py + tr * 0.25f, line);
    line.setColor(Color.argb(Math.round(a80), 244, 240, 255));
    canvas.drawLine(px - tr * 0.6f, py - tr * 0.22f, px - 0.2f * tr, py - tr * 0.22f, line);
    canvas.drawLine(px - tr * 0.6f, tr * 0.22f + py, px - 0.2f * tr, py + tr * 0.22f, line);
  }

  private void drawControls(Canvas canvas) {
    // Dispatch by kind, then shape, then face bits; the remaining round buttons, L3 and R3, and
    // the lock are drawn as hexagons.
    for (int i = 0; i < n; i++) {
      if (menuHides(i))
        continue;
      // The saved per-control opacity multiplies into every colour through alpha().
      drawOp = op[i];
      if (kind[i] == STICK)
        drawStick(canvas, i);
      else if (shape[i] == PEDAL)
        drawPedal(canvas, i);
      else if (kind[i] == DPAD)
        drawDpad(canvas, i);
      else if ((bits[i] & (CROSS | CIRCLE | SQUARE | TRIANGLE)) != 0)
        drawFace(canvas, i);
      else if (shape[i] == PILL)
        drawTab(canvas, i);
      else
        drawHex(canvas, i);
    }
    drawOp = 1f;
  }

  private static int faceRgb(int bit) {
    switch (bit) {
      case CROSS:
        return 0x7DAAFF;
      case CIRCLE:
        return 0xFF696E;
      case SQUARE:
        return 0xF096DC;
      case TRIANGLE:
        return 0x5ADCAA;
      default:
        return Palette.INK;
    }
  }

  private void drawFace(Canvas canvas, int i) {
    // Any lit bit draws the button pressed.
    boolean on = pressed[i] != 0;
    float x = cx[i], y = cy[i], rad = r[i];
    float half = 0.78f * rad;
    int rgb = faceRgb(bits[i]);
    if (on) {
      fill.setColor(col(0.22f, rgb));
      canvas.drawCircle(x, y, 1.3f * rad, fill);
    }
    canvas.save();
    // The rounded square is rotated 45° into a diamond.
    canvas.rotate(45f, x, y);
    rect.set(x - half, y - half, x + half, y + half);
    fill.setColor(on ? col(0.9f, rgb) : col(0.5f, Palette.GLASS));
    float corner = half * 0.32f;
    canvas.drawRoundRect(rect, corner, corner, fill);
    line.setColor(col(on ? 1f : 0.7f, rgb));
    canvas.drawRoundRect(rect, corner, corner, line);
    canvas.restore();
    float g = 0.36f * rad;
    float sw = line.getStrokeWidth();
    line.setStrokeWidth(Math.max(sw, rad * 0.11f));
    line.setColor(on ? col(1f, Palette.GLASS) : col(1f, rgb));
    // The symbol is chosen by the exact bit, so a control with several bits would get the square.
    if (bits[i] == CROSS) {
      float d = g * 0.8f;
      canvas.drawLine(x - d, y - d, x + d, y + d, line);
      canvas.drawLine(x - d, y + d, x + d, y - d, line);
    } else if (bits[i] == CIRCLE) {
      canvas.drawCircle(x, y, g * 0.85f, line);
    } else if (bits[i] == TRIANGLE) {
      path.reset();
      path.moveTo(x, y - g);
      float d = 0.95f * g, base = y + g * 0.7f;
      path.lineTo(x + d, base);
      path.lineTo(x - d, base);
      path.close();
      canvas.drawPath(path, line);
    } else {
      float d = g * 0.75f;
      rect.set(x - d, y - d, x + d, y + d);
      canvas.drawRect(rect, line);
    }
    line.setStrokeWidth(sw);
  }

  /** A shoulder tab, slanted toward the screen edge it sits by. */
  private void drawTab(Canvas canvas, int i) {
    boolean on = pressed[i] != 0;
    float x = cx[i], y = cy[i], rad = r[i];
    float hh = rad * 0.6f, slant = 0.32f * rad;
    // The slant faces the nearer side edge: 1 on the left half, −1 on the right.
    float dir = x < getWidth() / 2f ? 1f : -1f;
    int accent = accent(i);
    float l = x - rad, t = y - hh, rr = x + rad, b = y + hh;
    path.reset();
    path.moveTo(l + (dir > 0 ? slant : 0), t);
    path.lineTo(rr - (dir < 0 ? slant : 0), t);
    path.lineTo(rr - (dir > 0 ? slant : 0), b);
    path.lineTo((dir < 0 ? slant : 0) + l, b);
    path.close();
    fill.setColor(on ? col(0.85f, accent) : col(0.5f, Palette.GLASS));
    canvas.drawPath(path, fill);
    line.setColor(col(0.45f, Palette.INK));
    canvas.drawPath(path, line);
    float sw = line.getStrokeWidth();
    line.setStrokeWidth(2.2f * sw);
    line.setColor(col(on ? 1f : 0.9f, on ? Palette.INK : accent));
    float inset = 0.25f * rad, uy = b - 1.6f * sw;
    canvas.drawLine(l + (dir < 0 ? slant : 0) + inset, uy, rr - (dir > 0 ? slant : 0) - inset, uy,
        line);
    line.setStrokeWidth(sw);
    int len = label[i].length();
    // Labels over four characters, such as SELECT, get half-size text with wider spacing.
    text.setTextSize(rad * (len > 4 ? 0.3f : 0.62f));
    text.setLetterSpacing(len > 4 ? 0.08f : 0.04f);
    text.setColor(on ? col(1f, Palette.GLASS) : col(0.95f, Palette.INK));
    // Subtracting (descent + ascent) / 2 centres the text vertically on y.
    canvas.drawText(label[i], x, y - hh * 0.12f - (text.descent() + text.ascent()) / 2f, text);
    text.setLetterSpacing(0f);
  }

  private void drawHex(Canvas canvas, int i) {
    boolean on = pressed[i] != 0;
    float x = cx[i], y = cy[i], rad = r[i];
    int accent = accent(i);
    path.reset();
    for (int k = 0; k < 6; k++) {
      // Starts at 30°, giving a hexagon with a point at the top and bottom.
      double ang = k * Math.PI / 3 + Math.PI / 6;
      float vx = (float) Math.cos(ang) * rad + x, vy = (float) Math.sin(ang) * rad + y;
      if (k == 0)
        path.moveTo(vx, vy);
      else
        path.lineTo(vx, vy);
    }
    path.close();
    fill.setColor(on ? col(0.85f, accent) : col(0.5f, Palette.GLASS));
    canvas.drawPath(path, fill);
    line.setColor(col(0.8f, accent));
    canvas.drawPath(path, line);
    text.setTextSize(rad * (label[i].length() > 2 ? 0.42f : 0.7f));
    text.setColor(on ? col(1f, Palette.GLASS) : col(1f, accent));
    canvas.drawText(label[i], x, y - (text.descent() + text.ascent()) / 2f, text);
  }

  private void drawPedal(Canvas canvas, int i) {
    boolean on = pressed[i] != 0;
    float x = cx[i], y = cy[i], rad = r[i];
    float hw = rad * 0.72f, hh = rad * 1.08f;
    // The gas pedal is teal, the brake pink.
    int rgb = bits[i] == CROSS ? Palette.TEAL : Palette.PINK;
    rect.set(x - hw, y - hh, x + hw, y + hh);
    fill.setColor(on ? col(0.85f, rgb) : col(0.5f, Palette.GLASS));
    float corner = hw * 0.35f;
    canvas.drawRoundRect(rect, corner, corner, fill);
    line.setColor(col(on ? 1f : 0.75f, rgb));
    canvas.drawRoundRect(rect, corner, corner, line);
    // grip lines
    line.setColor(on ? col(0.6f, Palette.GLASS) : col(0.35f, Palette.INK));
    for (int k = -2; k <= 2; k++) {
      float gw = 0.55f * hw;
      float lineY = 0.18f * hh * k + y + 0.25f * hh;
      canvas.drawLine(x - gw, lineY, gw + x, lineY, line);
    }
    text.setTextSize(r[i] * 0.34f);
    text.setLetterSpacing(0.08f);
    text.setColor(on ? col(1f, Palette.GLASS) : col(0.95f, Palette.INK));
    canvas.drawText(label[i], x, y - hh * 0.55f - (text.descent() + text.ascent()) / 2f, text);
    text.setLetterSpacing(0f);
  }

  private void drawStick(Canvas canvas, int i) {
    int s = i == stickIndex[1] ? 1 : 0;
    // A held stick draws at its floating centre, an idle one at its rest position.
    boolean held = stickSlot[s] >= 0;
    float x = held ? stickCx[s] : cx[i], y = held ? stickCy[s] : cy[i];
    float rad = r[i], dx = stickX[s], dy = stickY[s];
    int accent = accent(i);
    fill.setColor(col(0.3f, Palette.GLASS));
    canvas.drawCircle(x, y, rad, fill);
    float sw = line.getStrokeWidth();
    line.setStrokeWidth(1.8f * sw);
    line.setColor(col(held ? 0.95f : 0.65f, accent));
    rect.set(x - rad, y - rad, x + rad, y + rad);
    for (int k = 0; k < 12; k++)
      canvas.drawArc(rect, k * 30 + 5, 20f, false, line);
    line.setStrokeWidth(sw);
    line.setColor(col(0.25f, Palette.INK));
    // The knob travels up to 0.55 radius, so full deflection stays inside the ring.
    float travel = 0.55f * rad;
    canvas.drawCircle(x, y, travel, line);
    float knobX = x + dx * travel, knobY = y + dy * travel;
    if (held) {
      line.setColor(col(0.6f, accent));
      canvas.drawLine(x, y, knobX, knobY, line);
    }
    fill.setColor(col(held ? 0.9f : 0.6f, accent));
    canvas.drawCircle(knobX, knobY, 0.4f * rad, fill);
    line.setColor(col(0.8f, Palette.GLASS));
    canvas.drawCircle(knobX, knobY, rad * 0.24f, line);
  }

  private void drawDpad(Canvas canvas, int i) {
    float x = cx[i], y = cy[i], rad = r[i];
    float arm = 0.32f * rad, reach = rad * 0.95f;
    int accent = accent(i);
    // Each arm is drawn as the top one and then rotated by k × 90°, in this order.
    int[] dirs = {UP, RIGHT, DOWN, LEFT}; // each arm drawn as the top one, rotated
    path.reset();
    float l = x - arm, t = y - reach, rr = x + arm, corner = arm * 0.45f;
    // The outline is the union of a vertical and a horizontal rounded bar, drawn last over the
    // arms.
    path.addRoundRect(l, t, rr, y + reach, corner, corner, Path.Direction.CW);
    dpadBar.reset();
    float barTop = y - arm, barBottom = y + arm;
    dpadBar.addRoundRect(x - reach, barTop, x + reach, barBottom, corner, corner,
        Path.Direction.CW);
    path.op(dpadBar, Path.Op.UNION);
    rect.set(l, barTop, rr, barBottom);
    fill.setColor(col(0.5f, Palette.GLASS));
    canvas.drawRect(rect, fill);
    // The centre square is filled once; each arm is clipped to the part above it.
    for (int k = 0; k < 4; k++) {
      boolean on = (pressed[i] & dirs[k]) != 0;
      canvas.save();
      canvas.rotate(k * 90, x, y);
      // Clipping at barTop keeps each arm from painting over the shared centre.
      canvas.clipRect(l, t, rr, barTop);
      rect.set(l, t, rr, barBottom);
      fill.setColor(on ? col(0.9f, accent) : col(0.5f, Palette.GLASS));
      canvas.drawRoundRect(rect, corner, corner, fill);
      line.setColor(on ? col(1f, Palette.GLASS) : col(0.9f, Palette.INK));
      float hc = corner * 0.5f, ay = y - 0.62f * reach;
      float lo = ay + hc, hi = ay - hc;
      canvas.drawLine(x - corner, lo, x, hi, line);
      canvas.drawLine(x, hi, x + corner, lo, line);
      canvas.restore();
    }
    line.setColor(col(0.7f, accent));
    canvas.drawPath(path, line);
  }

  /**
   * Names for the editor card; keys not listed, such as L1, show as they are.
   */
  private static String displayName(String key) {
    switch (key) {
      case "LSTICK":
        return "Left stick";
      case "TRIANGLE":
        return "Triangle";
      case "RSTICK":
        return "Right stick";
      case "SELECT":
        return "Select";
      case "SQUARE":
        return "Square";
      case "GAS":
        return "Gas";
      case "DPAD":
        return "D-pad";
      case "LOCK":
        return "Accelerator lock";
      case "BRAKE":
        return "Brake";
      case "CROSS":
        return "Cross";
      case "START":
        return "Start";
      case "CIRCLE":
        return "Circle";
      default:
        return key;
    }
  }

  /** Draws text at a size, shrunk to fit a width. */
  private void fitText(Canvas canvas, String s, float x, float y, float maxW, float size) {
    // Shrinks proportionally to fit. For example, a size of 40 measuring 300 px against 200 px
    // allowed becomes 26.7.
    text.setTextSize(size);
    float w = text.measureText(s);
    if (w > maxW && w > 0)
      text.setTextSize(size * maxW / w);
    canvas.drawText(s, x, y, text);
  }

  private void drawEditor(Canvas canvas) {
    int w = getWidth(), h = getHeight();
    float u = unit();
    line.setColor(Color.argb(110, 255, 255, 255));
    // The picture's outline is drawn only when the frame does not fill the view.
    if (frame.top > 1f || frame.bottom < h - 1 || frame.left > 1f || frame.right < w - 1)
      canvas.drawRect(frame, line);
    if (showHud) {
      RectF[] huds = {hudRadar, hudMoney};
      for (int i = 0; i < 2; i++) {
        RectF box = huds[i];
        if (box == null)
          continue;
        // Only the selected box is drawn teal; the others are orange.
        boolean sel = (box == hudRadar ? 0 : 1) == selHud;
        fill.setColor(sel ? Color.argb(70, 63, 224, 207) : Color.argb(70, 255, 154, 60));
        float c = 6f * u;
        canvas.drawRoundRect(box, c, c, fill);
        line.setColor(sel ? Palette.TEAL | 0xff000000 : 0xc8000000 | Palette.EDIT);
        canvas.drawRoundRect(box, c, c, line);
        text.setColor(Color.argb(230, 255, 200, 150));
        fitText(canvas, box == hudRadar ? "HUD: radar" : "HUD: money, health", box.centerX(),
            box.centerY() + u * 5f, box.width() - u * 4f, u * 12f);
      }
    }
    // The selection is computed once and used for the outlines, the chips and the card.
    int[] sel = selection();
    if (editMode == EDIT_GROUP) {
      for (int g = 0; g < GROUPS; g++) {
        RectF box = gbox[g];
        if (box == null)
          continue;
        rect.set(box);
        float in = -4f * u;
        rect.inset(in, in);
        float c = u * 8f;
        if (g == selGroup && sel.length > 0) {
          fill.setColor(Color.argb(60, 63, 224, 207));
          canvas.drawRoundRect(rect, c, c, fill);
          line.setColor(Palette.TEAL | 0xff000000);
        } else {
          line.setColor(Color.argb(150, 255, 255, 255));
        }
        canvas.drawRoundRect(rect, c, c, line);
      }
    } else {
      for (int i = 0; i < n; i++) {
        boolean on = name[i].equals(selName);
        float m = 3f * u;
        rect.set(cx[i] - extX(i) - m, cy[i] - extY(i) - m, cx[i] + extX(i) + m,
            cy[i] + extY(i) + m);
        float c = u * 8f;
        if (on) {
          fill.setColor(Color.argb(60, 63, 224, 207));
          canvas.drawRoundRect(rect, c, c, fill);
        }
        line.setColor(on ? Palette.TEAL | 0xff000000 : Color.argb(110, 255, 255, 255));
        canvas.drawRoundRect(rect, c, c, line);
      }
    }
    chipOn[CH_BUTTON] = editMode == EDIT_BUTTON;
    chipOn[CH_GROUP] = editMode == EDIT_GROUP;
    chipOn[CH_VEHICLE] = editVehicle;
    chipOn[CH_HUD] = showHud && (hudRadar != null || hudMoney != null);
    chipOn[CH_RESET] = false;
    chipOn[CH_RESET_ALL] = false;
    // The same 3 s window as chipTap, so the chip shows "Sure?" exactly while a second tap resets
    // everything.
    boolean armed = System.currentTimeMillis() - resetAllArmed < 3000;
    for (int i = 0; i < chip.length; i++) {
      if (chip[i].isEmpty())
        continue;
      boolean done = i == CH_DONE;
      // Reset is dimmed with no control selected, and HUD is dimmed when no HUD box exists.
      boolean dim = i == CH_RESET && sel.length == 0
          || i == CH_HUD && hudRadar == null && hudMoney == null;
      fill.setColor(done || i == CH_RESET_ALL && armed ? Color.argb(235, 255, 90, 174)
          : chipOn[i] ? Color.argb(230, 63, 224, 207) : Color.argb(210, 26, 20, 48));
      float c = u * 8f;
      canvas.drawRoundRect(chip[i], c, c, fill);
      line.setColor(Color.argb(dim ? 90 : 220, 255, 255, 255));
      canvas.drawRoundRect(chip[i], c, c, line);
      text.setColor(!done && !chipOn[i] && (i != CH_RESET_ALL || !armed)
          ? Color.argb(dim ? 110 : 255, 255, 255, 255) : Color.BLACK);
      fitText(canvas, i == CH_RESET_ALL && armed ? "Sure?" : CHIP[i], chip[i].centerX(),
          chip[i].centerY() + u * 5f, chip[i].width() - c, 14f * u);
    }
    text.setColor(Color.argb(235, 255, 255, 255));
    if (sel.length == 0 && selHud < 0) {
      // Nothing selected: a hint under (or, without room, over) the toolbar.
      String hint = editMode == EDIT_BUTTON ? "Tap a button, drag to move it, pinch to resize"
          : "Tap a group, drag to move it, pinch to resize";
      if (showHud && (hudRadar != null || hudMoney != null))
        hint = hint.concat("; the orange HUD boxes too");
      String hudLine = null;
      if (showHud && hudMode >= 0)
        hudLine = "Orange: the game's HUD (Screen > HUD: "
            + (hudMode == 2 ? "Screen edges" : hudMode == 1 ? "Stretch" : "Keep 4:3") + ")";
      float y = toolbar.bottom + 20f * u;
      // If the hint lines would run off the bottom, they go above the toolbar instead.
      if ((hudLine != null ? 18f * u : 0f) + y > h - u * 4f)
        y = toolbar.top - (hudLine != null ? 24f * u : u * 8f);
      float minW = u * 200f;
      drawShadowed(canvas, hint, toolbar.centerX(), y, Math.max(toolbar.width(), minW), u * 13f);
      if (hudLine != null)
        drawShadowed(canvas, hudLine, toolbar.centerX(), y + 18f * u,
            Math.max(toolbar.width(), minW), u * 12f);
      return;
    }
    // The selection's card: its name and two sliders.
    placeCard();
    fill.setColor(Color.argb(225, 26, 20, 48));
    float c = 10f * u;
    canvas.drawRoundRect(card, c, c, fill);
    line.setColor(0xc0000000 | Palette.TEAL);
    canvas.drawRoundRect(card, c, c, line);
    String title = (selHud == 0 ? "HUD: radar"
        : selHud == 1 ? "HUD: money, health"
        : editMode == EDIT_GROUP ? GROUP_NAME[selGroup] : displayName(selName))
        + " \u00b7 drag to move, pinch to resize";
    text.setColor(Palette.TEAL | 0xff000000);
    float pad = 20f * u, ts = 13f * u;
    fitText(canvas, title, card.centerX(), card.top + pad, card.width() - pad, ts);
    // Slider values are read back from the selection, so the card always shows the stored values.
    float[] vals = {selScale(), selOpacity()};
    String[] names = {"Size " + Math.round(vals[0] * 100f) + " %",
        "Opacity " + Math.round(vals[1] * 100f) + " %"};
    // The inverse of setSlider's mappings. For example, a scale of 1.25 puts the knob halfway.
    float[] pos = {(vals[0] - 0.5f) / 1.5f, (vals[1] - 0.1f) / 0.9f};
    for (int i = 0; i < 2; i++) {
      RectF t = track[i];
      text.setTextAlign(Paint.Align.LEFT);
      text.setColor(Color.argb(235, 255, 255, 255));
      fitText(canvas, names[i], u * 12f + card.left, u * 5f + t.centerY(),
          t.left - card.left - 16f * u, ts);
      text.setTextAlign(Paint.Align.CENTER);
      float f = Math.max(0f, Math.min(1f, pos[i]));
      float knob = t.left + f * t.width();
      float sw = line.getStrokeWidth();
      line.setStrokeWidth(u * 4f);
      line.setColor(Color.argb(120, 255, 255, 255));
      canvas.drawLine(t.left, t.centerY(), t.right, t.centerY(), line);
      line.setColor(Color.argb(255, 63, 224, 207));
      canvas.drawLine(t.left, t.centerY(), knob, t.centerY(), line);
      line.setStrokeWidth(sw);
      // The active slider's knob is teal while its finger is down.
      fill.setColor(i == slider && sliderId >= 0 ? Palette.TEAL | 0xff000000 : Color.WHITE);
      canvas.drawCircle(knob, t.centerY(), 9f * u, fill);
    }
  }

  private void drawShadowed(Canvas canvas, String s, float x, float y, float maxW, float size) {
    // Draws a dark copy 1.5 px down-right, then the text in its own colour, keeping the caller's
    // colour.
    int color = text.getColor();
    text.setColor(Color.argb(200, 0, 0, 0));
    fitText(canvas, s, x + 1.5f, y + 1.5f, maxW, size);
    text.setColor(color);
    fitText(canvas, s, x, y, maxW, size);
  }

  /**
   * The speed a fast-forward press applies; setFastForward passes 1 to stop.
   */
  static native void nativeFastForward(float speed);

  static native float nativeFastForwardNow();

  /**
   * Bits as in the STATE_* constants, read on every poll.
   */
  static native int nativeGameState();

  /**
   * Relative camera input, in the look counts computed in track().
   */
  static native void nativeLook(float dx, float dy);

  /**
   * Decides what empty-space touches do and whether the latches survive.
   */
  static native boolean nativeLookWanted();

  static native boolean nativeRealGamepad();

  static native void nativeSetFastForwardSpeed(float speed);

  /**
   * Offsets in 640x448 game units and a scale for the radar and the money/health box.
   */
  private static native void nativeSetHudParts(float radarX, float radarY, float radarScale,
      float moneyX, float moneyY, float moneyScale);

  /**
   * on tells the game whether the pad is in use. buttons excludes L2 and R2, which arrive as l2
   * and r2 values of 0 or 1; stick values range from -1 to 1.
   */
  private static native void nativeSetPad(boolean on, int buttons, float lx, float ly, float rx,
      float ry, float l2, float r2);

  static native void nativeToggleMenu();

  static native void nativeToggleTrainer();
}
