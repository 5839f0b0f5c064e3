package io.github.soltavan.vcsrecomp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.input.InputManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibratorManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import io.github.soltavan.vcsrecomp.stub.LocalDocuments;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

/** The game screen, started from the launcher as Android starts it, over the engine's stand-in
 *  (stubs/native), whose printed lines show what reached the game. */
@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private PrintStream out;
    private ActivityController<VCSActivity> game;

    @Before public void capture() {
        // An activity's own context, with its display, as Android gives it (VCSActivity asks
        // for the display's modes).
        System.setProperty("robolectric.createActivityContexts", "true");
        out = System.out;
        // What the engine prints is kept and still shown.
        System.setOut(new PrintStream(new OutputStream() {
            @Override public synchronized void write(int b) {
                printed.write(b);
                out.write(b);
            }
        }, true));
    }

    @After public void end() {
        if (game != null) game.pause().stop().destroy();
        System.setOut(out);
        System.clearProperty("robolectric.createActivityContexts");
        // The game's process ends with the game; here the launcher's tests share this one.
        GameFiles.runningGame = null;
    }

    // ---- the way in -------------------------------------------------------------------------

    /** The launcher with this game's library in place and its disc picked. */
    private LauncherActivity launcherWith(String game, String serial) throws IOException {
        LauncherActivity a = Launcher.start();
        File lib = GameFiles.gameLibrary(a, game);
        lib.getParentFile().mkdirs();
        Files.copy(TestFiles.library(tmp.newFolder(), game).toPath(), lib.toPath());
        pickDisc(a, TestFiles.iso(tmp.getRoot(), serial));
        return a;
    }

    private static void pickDisc(LauncherActivity a, File file) {
        Launcher.tap(a, "Choose disc image");
        Launcher.answerPicker(a, LocalDocuments.documentUri(file));
        Launcher.await(() -> !Launcher.value(a, "Choose disc image").endsWith("\u2026"));
    }

    /** Taps the row, then starts the activity the launcher asked for, as Android would. */
    private VCSActivity start(LauncherActivity a, String row) {
        shadowOf(a).clearNextStartedActivities(); // the pickers asked for before
        Launcher.tap(a, row);
        Intent started = shadowOf(a).getNextStartedActivity();
        if (started == null) throw new AssertionError(row + " started nothing: " + Launcher.value(a, "Play"));
        return start(started);
    }

    private VCSActivity start(Intent started) {
        assertEquals(VCSActivity.class.getName(), started.getComponent().getClassName());
        game = Robolectric.buildActivity(VCSActivity.class, started).setup();
        waitFor("[engine] main argc");
        // The engine's main, on its own thread, gets past its first lines to running.
        Launcher.await(() -> TouchControls.nativeGameState() != 0);
        Launcher.idle(100);
        return game.get();
    }

    private String printed() {
        synchronized (printed) {
            return printed.toString();
        }
    }

    /** Waits (seconds at most) for the engine to print a line that starts with this. */
    private String waitFor(String start) {
        Launcher.await(() -> line(start) != null);
        String line = line(start);
        if (line == null) {
            throw new AssertionError("the engine never printed " + start + "\n" + printed());
        }
        return line;
    }

    /** A variable of the environment that the engine printed at its start. */
    private String env(String name) {
        return waitFor("[engine] env " + name + "=").substring(("[engine] env " + name + "=").length());
    }

    private String line(String start) {
        for (String line : printed().split("\n")) {
            if (line.startsWith(start)) return line;
        }
        return null;
    }

    private void forget() {
        synchronized (printed) {
            printed.reset();
        }
    }

    private static <T extends View> T child(VCSActivity a, Class<T> type) {
        ViewGroup layout = (ViewGroup) a.findViewById(android.R.id.content);
        layout = (ViewGroup) layout.getChildAt(0);
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (type.isInstance(layout.getChildAt(i))) return type.cast(layout.getChildAt(i));
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    // ---- touch ------------------------------------------------------------------------------

    private static long downAt;

    private static void touch(VCSActivity a, int action, float x, float y) {
        if (action == MotionEvent.ACTION_DOWN) downAt = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(downAt, SystemClock.uptimeMillis(), action, x, y, 0);
        a.dispatchTouchEvent(e);
        e.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tapAt(VCSActivity a, float[] p) {
        touch(a, MotionEvent.ACTION_DOWN, p[0], p[1]);
        touch(a, MotionEvent.ACTION_UP, p[0], p[1]);
    }

    /** Where an on-screen control is drawn, by its name (CROSS, LSTICK, DPAD, GAS...). */
    private static float[] control(VCSActivity a, String name) {
        TouchControls c = child(a, TouchControls.class);
        String[] names = field(c, "name");
        float[] cx = field(c, "cx"), cy = field(c, "cy");
        int n = field(c, "n");
        for (int i = 0; i < n; i++) {
            if (names[i].equals(name)) return new float[]{cx[i], cy[i]};
        }
        throw new AssertionError("no control " + name);
    }

    /** The top bar's button that opens the side panel. */
    private static void panelButton(VCSActivity a) {
        TouchControls c = child(a, TouchControls.class);
        tapAt(a, new float[]{(Float) field(c, "px"), (Float) field(c, "py")});
        Launcher.idle(250);
    }

    // ---- the side panel ---------------------------------------------------------------------

    private static SidePanel.Row row(VCSActivity a, String label) {
        List<SidePanel.Row> rows = field(child(a, SidePanel.class), "rows");
        for (SidePanel.Row r : rows) {
            if (r.label.startsWith(label)) return r;
        }
        throw new AssertionError("no row " + label);
    }

    /** A tap on the row's right half: an action acts, a toggle flips, a choice steps on. */
    private static void tapRow(VCSActivity a, String label) {
        SidePanel.Row r = row(a, label);
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(t, t, action, r.getWidth() * 0.8f, 10, 0);
            r.dispatchTouchEvent(e);
            e.recycle();
        }
        Launcher.idle(200);
    }

    private static void key(VCSActivity a, int code) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        Launcher.idle(50);
    }

    /** Switches the open panel to a tab by its keys (E: the next tab). */
    private static void tab(VCSActivity a, String name) {
        SidePanel p = child(a, SidePanel.class);
        for (int i = 0; i < SidePanel.TABS.length && !SidePanel.TABS[(Integer) field(p, "tab")].equals(name); i++) {
            key(a, KeyEvent.KEYCODE_E);
        }
    }

    // ---- the jobs ---------------------------------------------------------------------------

    @Test public void playStartsTheGame() throws IOException {
        LauncherActivity a = launcherWith("vcs", "SLUS_215.90");
        VCSActivity g = start(a, "Play");

        // The picked disc goes in as a descriptor the game can open; the environment names
        // the game's folders and starts from no slot.
        String argv = waitFor("[engine] argv[1]=");
        assertTrue(argv, argv.matches("\\[engine\\] argv\\[1\\]=/proc/self/fd/\\d+"));
        assertEquals(GameFiles.dataDir(g).getAbsolutePath(), env("VCS_DATA_DIR"));
        assertEquals(GameFiles.gameLibrary(g, "vcs").getAbsolutePath(), env("VCS_GAME_LIBRARY"));
        assertEquals(g.getFilesDir().getAbsolutePath(), env("VCS_APP_DIR"));
        assertEquals("(unset)", env("VCS_LOAD_SLOT"));
        assertEquals("0", env("VCS_LSFG"));
        assertTrue(GameFiles.dataDir(g).isDirectory());
        // The engine, the overlays and the screen.
        assertTrue(printed().contains("[engine] display refresh"));
        assertTrue(child(g, TouchControls.class) != null && child(g, SidePanel.class) != null
                && child(g, StatsOverlay.class) != null);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
                g.getRequestedOrientation());
        assertEquals(TouchControls.STATE_GAME | TouchControls.STATE_PAUSE_MENU,
                TouchControls.nativeGameState());
    }

    @Test public void testGraphicsRunsWithoutDiscOrPanel() {
        LauncherActivity a = Launcher.start();
        VCSActivity g = start(a, "Test graphics");
        assertEquals("[engine] main argc=1", waitFor("[engine] main argc"));
        assertTrue(child(g, TouchControls.class) != null);
        assertNull(child(g, SidePanel.class));
    }

    @Test public void touchControlsReachTheGame() throws IOException {
        VCSActivity g = start(launcherWith("vcs", "SLUS_215.90"), "Play");
        float[] cross = control(g, "CROSS");
        forget();
        touch(g, MotionEvent.ACTION_DOWN, cross[0], cross[1]);
        waitFor("[engine] pad on=1 buttons=0x1 ");
        touch(g, MotionEvent.ACTION_UP, cross[0], cross[1]);
        waitFor("[engine] pad on=1 buttons=0x0 ");

        // The left stick follows the finger; the D-pad presses the way it is pushed.
        float[] stick = control(g, "LSTICK");
        touch(g, MotionEvent.ACTION_DOWN, stick[0], stick[1]);
        touch(g, MotionEvent.ACTION_MOVE, stick[0] + 400, stick[1]);
        waitFor("[engine] pad on=1 buttons=0x0 left=1.00,0.00");
        touch(g, MotionEvent.ACTION_UP, stick[0] + 400, stick[1]);
        float[] dpad = control(g, "DPAD");
        touch(g, MotionEvent.ACTION_DOWN, dpad[0], dpad[1] - 60);
        waitFor("[engine] pad on=1 buttons=0x" + Integer.toHexString(TouchControls.UP) + " ");
        touch(g, MotionEvent.ACTION_UP, dpad[0], dpad[1] - 60);

        // Triangle gets in a car: the vehicle layout puts Gas where Cross was.
        tapAt(g, control(g, "TRIANGLE"));
        Launcher.idle(500);
        assertEquals(TouchControls.STATE_IN_VEHICLE,
                TouchControls.nativeGameState() & TouchControls.STATE_IN_VEHICLE);
        float[] gas = control(g, "GAS");
        forget();
        touch(g, MotionEvent.ACTION_DOWN, gas[0], gas[1]);
        waitFor("[engine] pad on=1 buttons=0x1 ");
        touch(g, MotionEvent.ACTION_UP, gas[0], gas[1]);

        // With the drag camera, a drag on the empty right half turns the camera.
        TouchControls.prefs(g).edit().putInt("camera", TouchControls.CAMERA_DRAG).commit();
        child(g, TouchControls.class).loadPrefs();
        View v = child(g, TouchControls.class);
        touch(g, MotionEvent.ACTION_DOWN, v.getWidth() * 0.6f, v.getHeight() * 0.3f);
        touch(g, MotionEvent.ACTION_MOVE, v.getWidth() * 0.6f + 30, v.getHeight() * 0.3f);
        touch(g, MotionEvent.ACTION_UP, v.getWidth() * 0.6f + 30, v.getHeight() * 0.3f);
        assertTrue(waitFor("[engine] look dx="), waitFor("[engine] look dx=").contains("dy=0.00"));
    }

    @Test public void layoutEditorMovesSavesAndResets() throws IOException {
        VCSActivity g = start(launcherWith("vcs", "SLUS_215.90"), "Play");
        TouchControls c = child(g, TouchControls.class);
        float[] was = control(g, "CROSS");
        panelButton(g);
        tab(g, "Input");
        tapRow(g, "Edit layout");
        assertTrue(c.isEditing());
        assertFalse(child(g, SidePanel.class).isOpen());

        // Drag Cross 60 px left, then make it bigger on its card's size slider.
        touch(g, MotionEvent.ACTION_DOWN, was[0], was[1]);
        touch(g, MotionEvent.ACTION_MOVE, was[0] - 30, was[1]);
        touch(g, MotionEvent.ACTION_MOVE, was[0] - 60, was[1]);
        touch(g, MotionEvent.ACTION_UP, was[0] - 60, was[1]);
        android.graphics.RectF size = ((android.graphics.RectF[]) field(c, "track"))[0];
        tapAt(g, new float[]{size.right - 2, size.centerY()});
        assertEquals(was[0] - 60, control(g, "CROSS")[0], 2f);

        // Back ends the editor; the layout is kept for this screen.
        key(g, KeyEvent.KEYCODE_BACK);
        assertFalse(c.isEditing());
        String saved = TouchControls.prefs(g).getString("layout@" + field(c, "prof"), "");
        assertTrue(saved, saved.matches("v2;CROSS:-\\d+\\.\\d+,0\\.00,1\\.\\d+,1\\.00"));

        // Reset layout asks twice, then puts the screen back to its default.
        panelButton(g);
        tab(g, "Input");
        tapRow(g, "Reset layout");
        tapRow(g, "Press again to reset");
        assertEquals("v2", TouchControls.prefs(g).getString("layout@" + field(c, "prof"), ""));
        assertEquals(was[0], control(g, "CROSS")[0], 0.5f);
    }

    @Test public void sidePanelActions() throws Exception {
        VCSActivity g = start(launcherWith("lcs", "SLUS_214.23"), "Play");
        SidePanel p = child(g, SidePanel.class);
        forget();
        panelButton(g);
        assertTrue(p.isOpen());
        waitFor("[engine] panel open=1");
        tab(g, "Game");

        tapRow(g, "Screenshot");
        String shot = waitFor("[engine] screenshot ").substring("[engine] screenshot ".length());
        Launcher.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertFalse("the panel took the shot", new File(shot).exists());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Screenshot"));

        tapRow(g, "Save game here");
        waitFor("[engine] save anywhere 0");
        assertFalse(p.isOpen());
        panelButton(g);
        tapRow(g, "Quick save");
        tapRow(g, "Press again to save");
        waitFor("[engine] save anywhere 1");
        panelButton(g);
        tapRow(g, "Quick load");
        tapRow(g, "Press again to load");
        waitFor("[engine] save anywhere 2");

        // Pause freezes the game under the veil; a tap anywhere resumes it.
        panelButton(g);
        tapRow(g, "Pause");
        waitFor("[engine] paused=1");
        assertFalse(TouchControls.nativeLookWanted());
        tapAt(g, new float[]{200, 200});
        waitFor("[engine] paused=0");

        panelButton(g);
        tab(g, "Perf");
        assertEquals("Frame rate cap", row(g, "Frame rate cap").label);
        key(g, KeyEvent.KEYCODE_BACK);
        assertFalse(p.isOpen());
        waitFor("[engine] panel open=0");

        panelButton(g);
        tab(g, "Game");
        tapRow(g, "Quit to launcher");
        assertFalse(g.isFinishing());
        tapRow(g, "Press again to quit");
        assertTrue(g.isFinishing());
        game.pause().stop().destroy();
        game = null;
        // Gone with its window, the panel no longer polls the game.
        assertFalse(p.isAttachedToWindow());
        Launcher.idle(300);
        Field handler = SidePanel.class.getDeclaredField("handler");
        Field poll = SidePanel.class.getDeclaredField("poll");
        handler.setAccessible(true);
        poll.setAccessible(true);
        assertFalse(((Handler) handler.get(p)).hasCallbacks((Runnable) poll.get(p)));
    }

    @Test public void sidePanelSettingsAndController() throws IOException {
        InputDevice pad = InputDeviceBuilder.newBuilder().setId(7).setName("Test Pad")
                .setVendorId(0x45e).setProductId(0x2ea).setExternal(true)
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build();
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(InputManager.class)).addInputDevice(pad);
        VCSActivity g = start(launcherWith("vcs", "SLUS_215.90"), "Play");
        waitFor("[engine] joystick 7 added (045e:02ea)");
        padKey(g, KeyEvent.KEYCODE_BUTTON_A);
        assertTrue(TouchControls.nativeRealGamepad());

        // The controller's Home opens the panel; a setting row and a preset reach the game.
        padKey(g, KeyEvent.KEYCODE_BUTTON_MODE);
        Launcher.idle(250);
        tab(g, "Screen");
        tapRow(g, "Aspect ratio");
        waitFor("[engine] setting display.aspect=1610");
        tab(g, "Perf");
        tapRow(g, "Balanced");
        waitFor("[engine] setting display.fps=60");
        assertEquals(60, SidePanel.Setting.read("display.fps").value);

        // Remap: the Cross row waits for a button, Circle's old one moves to Cross's.
        tab(g, "Input");
        tapRow(g, "Remap controller");
        tapRow(g, "Cross");
        assertEquals("Press a button\u2026", row(g, "Cross").valueText());
        Launcher.idle(100);
        padKey(g, KeyEvent.KEYCODE_BUTTON_B);
        waitFor("[engine] setting pad.bind_circle=0");
        waitFor("[engine] setting pad.bind_cross=1");
        key(g, KeyEvent.KEYCODE_ESCAPE);

        // The controller choice: touch only leaves the pad out of the game.
        assertEquals("Test Pad", Gamepads.connected().get(0).name);
        tapRow(g, "Controller");
        tapRow(g, "Controller");
        waitFor("[engine] controller choice 2");
        assertEquals(Gamepads.TOUCH_ONLY, Gamepads.choice(g));
        assertFalse(TouchControls.nativeRealGamepad());
    }

    @Test public void theLauncherAndThePanelShareTheSettings() throws IOException {
        LauncherActivity a = launcherWith("vcs", "SLUS_215.90");
        Launcher.choose(a, "Frame rate cap", "120");
        VCSActivity g = start(a, "Play");
        assertEquals("[engine] vcs.ini display.fps=120", waitFor("[engine] vcs.ini display.fps="));
        panelButton(g);
        tab(g, "Perf");
        assertEquals("120", row(g, "Frame rate cap").valueText());

        // A change in the panel is kept for the launcher and the next start.
        tapRow(g, "Frame rate cap");
        waitFor("[engine] setting display.fps=144");
        assertEquals(144, VcsIni.read(g).value(VcsIni.FPS));
        assertEquals(1, VcsIni.read(g).value(VcsIni.TIMING));
    }

    private static void padKey(VCSActivity a, int code) {
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            a.dispatchKeyEvent(new KeyEvent(t, t, action, code, 0, 0, 7, 0, 0,
                    InputDevice.SOURCE_GAMEPAD));
            Launcher.idle(60);
        }
    }

    @Test public void statsOverlayShowsTheGamesFrames() throws Exception {
        VCSActivity g = start(launcherWith("vcs", "SLUS_215.90"), "Play");
        panelButton(g);
        tab(g, "Perf");
        tapRow(g, "Stats overlay");
        waitFor("[engine] stats wanted overlay=1 gpu=1");
        key(g, KeyEvent.KEYCODE_BACK);
        // What the overlay's worker reads: the game's frames at its 60 fps cap, no GPU timing.
        // (Robolectric reports the game's window as gone, so the worker itself stays off.)
        java.lang.reflect.Method read =
                StatsOverlay.class.getDeclaredMethod("nativeFrameStats", float[].class);
        read.setAccessible(true);
        float[] frame = new float[6];
        for (int i = 0; i < 1000 && !(Boolean) read.invoke(null, frame); i++) Launcher.idle(20);
        assertEquals(60f, frame[0], 5f);
        assertEquals(-1f, frame[4], 0f);
    }

    @Test public void gyroAimsAndThePhoneRumbles() throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        SensorManager sensors = app.getSystemService(SensorManager.class);
        Sensor gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        shadowOf(sensors).addSensor(gyro);
        TouchControls.prefs(app).edit().putInt("gyro", Gyro.ALWAYS).commit();
        VCSActivity g = start(launcherWith("vcs", "SLUS_215.90"), "Play");

        long t = SystemClock.elapsedRealtimeNanos();
        for (int i = 0; i < 2; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(gyro).setTimestamp(t + i * 10_000_000L)
                    .setValues(new float[]{0f, 0.5f, 0f}).build());
        }
        String look = waitFor("[engine] look");
        assertTrue(look, look.endsWith(" dy=2.00"));

        // Circle fires: the game's rumble reaches the phone's motor.
        float[] circle = control(g, "CIRCLE");
        touch(g, MotionEvent.ACTION_DOWN, circle[0], circle[1]);
        Launcher.idle(150);
        assertTrue(shadowOf(app.getSystemService(VibratorManager.class).getDefaultVibrator())
                .isVibrating());
        touch(g, MotionEvent.ACTION_UP, circle[0], circle[1]);
    }

    // ---- the rules --------------------------------------------------------------------------

    @Test public void aPushedDiscStandsInForAPickThatIsNoDisc() throws IOException {
        LauncherActivity a = launcherWith("vcs", "SLUS_215.90");
        File pushed = TestFiles.iso(a.getExternalFilesDir(null), "disc");
        // A pick that matches the library wins over the pushed copy...
        start(a, "Play");
        assertTrue(waitFor("[engine] argv[1]=").contains("/proc/self/fd/"));
        game.pause().stop().destroy();
        GameFiles.runningGame = null;

        // ...one that failed its check gives way to it.
        File notes = tmp.newFile("notes.iso");
        Files.write(notes.toPath(), "my shopping list".getBytes());
        pickDisc(a, notes);
        forget();
        start(a, "Play");
        assertEquals("[engine] argv[1]=" + pushed.getAbsolutePath(), waitFor("[engine] argv[1]="));
    }

    @Test public void onlySlotsOneToEightAreLoaded() throws IOException {
        LauncherActivity a = launcherWith("vcs", "SLUS_215.90");
        shadowOf(a).clearNextStartedActivities();
        a.playSlot(8);
        start(shadowOf(a).getNextStartedActivity());
        assertEquals("8", env("VCS_LOAD_SLOT"));
        game.pause().stop().destroy();
        GameFiles.runningGame = null;

        forget();
        a.playSlot(9);
        start(shadowOf(a).getNextStartedActivity());
        assertEquals("(unset)", env("VCS_LOAD_SLOT"));
    }

    @Test public void backWhileEditingOnlyEndsTheEditor() throws IOException {
        VCSActivity g = start(launcherWith("vcs", "SLUS_215.90"), "Play");
        TouchControls c = child(g, TouchControls.class);
        c.startEditLayout();
        forget();
        key(g, KeyEvent.KEYCODE_BACK);
        assertFalse(c.isEditing());
        assertFalse(printed(), printed().contains("[engine] request"));

        // Out of the editor, Back in play is the game's pause menu.
        key(g, KeyEvent.KEYCODE_BACK);
        waitFor("[engine] request 2: pause menu");
    }
}
