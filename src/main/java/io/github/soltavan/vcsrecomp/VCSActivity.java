/*
 * Sets up the native game process around SDL and keeps its Android side in step. onCreate writes
 * the data, library, load-slot and mod-place settings to the process environment before
 * super.onCreate, then picks a display mode, reports the refresh rate, sets the orientation and
 * stacks the stats, touch and side-panel overlays. SDL then calls getLibraries and getArguments to
 * load the native library and build argv. Disc and mod descriptors opened for that argv are held
 * in fields and closed in onDestroy, which also stops the process when the activity finishes.
 */
package io.github.soltavan.vcsrecomp;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.Os;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.libsdl.app.SDLActivity;

public class VCSActivity extends SDLActivity {

    /**
     * String extra naming the game; onCreate stores it in GameFiles.runningGame only when
     * DiscCheck.game recognises it.
     */
    static final String EXTRA_GAME = "game";
    /** Test mode: loads the smoke library instead of main and starts without a disc. */
    static final String EXTRA_SMOKE_TEST = "smokeTest";
    /** Both-cities mode: the LCS disc is passed first and the VCS disc second. */
    static final String EXTRA_STORIES = "stories";
    /**
     * Int extra; only 1 to 8 become VCS_LOAD_SLOT, and the default 0 or any other value unsets it.
     */
    static final String EXTRA_LOAD_SLOT = "loadSlot";
    /**
     * Registered by watchRefreshRate; onDestroy unregisters it and sets it back to null.
     */
    private DisplayManager.DisplayListener displayListener;

    /**
     * These overlay fields stay null when the native libraries failed or there is no layout, and
     * panel also stays null in smoke tests, so every use checks for null first.
     */
    private TouchControls controls;
    private SidePanel panel;
    private Gyro gyro;
    private Rumble rumble;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("vcs", "[android] VCS Recomp 0.3.1-1 (android@5e4616039a)");
        CrashReport.installInGameProcess(this);
        String libraryGame = getIntent().getStringExtra(EXTRA_GAME);
        if (libraryGame != null && DiscCheck.game(libraryGame) != null)
            GameFiles.runningGame = libraryGame;
        GameFiles.runningGame = GameFiles.game(this);
        Palette.select(GameFiles.runningGame);
        try {
            File dataDir = GameFiles.dataDir(this);
            dataDir.mkdirs();
            Log.i("vcs", "[android] game " + GameFiles.libraryGame(this)
                    + ", data " + dataDir.getName());
            // The environment is written before super.onCreate so the native side can read it once
            // SDL starts.
            Os.setenv("VCS_APP_DIR", getFilesDir().getAbsolutePath(), true);
            Os.setenv("VCS_DATA_DIR", dataDir.getAbsolutePath(), true);
            Os.setenv("VCS_GAME_LIBRARY", GameFiles.gameLibrary(this).getAbsolutePath(), true);
            int loadSlot = getIntent().getIntExtra(EXTRA_LOAD_SLOT, 0);
            // With slot 3 the engine gets VCS_LOAD_SLOT=3; with 0 or 9 the variable is removed, so
            // no earlier value stays in the process environment.
            if (loadSlot >= 1 && loadSlot <= 8) {
                Os.setenv("VCS_LOAD_SLOT", Integer.toString(loadSlot), true);
                Log.i("vcs", "[android] starting from slot " + loadSlot);
            } else {
                Os.unsetenv("VCS_LOAD_SLOT");
            }
            if (stories()) {
                Os.setenv("VCS_STORIES", "1", true);
                // the VCS side gets its own data directory
                Os.setenv("VCS_STORIES_VCS_DATA",
                        GameFiles.dataDir(this, DiscCheck.VCS.id).getAbsolutePath(), true);
                Log.i("vcs", "[android] both cities (prototype)");
            } else {
                Os.unsetenv("VCS_STORIES");
            }
            // The descriptors opened here go into modPlaces, and the returned "name=fd" list is
            // what the native side receives.
            Os.setenv("VCS_MODS_PLACES", openModPlaces(new File(dataDir, "mods")), true);
        } catch (ErrnoException e) {
            Log.e("vcs", "setenv: " + e);
        }
        Lsfg.env(this);
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        preferDisplayMode();
        watchRefreshRate();
        applyOrientation();
        // mBrokenLibraries comes from SDLActivity, and gamepad setup only runs when the native
        // libraries loaded.
        if (!mBrokenLibraries) {
            Gamepads.logDevices();
            Gamepads.apply(this);
        }
        // overlays only when the native libraries loaded and the layout exists
        if (!mBrokenLibraries && mLayout != null) {
            // Views are added in this order (stats, then controls, then panel), so each later
            // overlay draws above the earlier ones.
            StatsOverlay stats = new StatsOverlay(this);
            mLayout.addView(stats,
                    new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
            controls = new TouchControls(this);
            controls.setStatsOverlay(stats);
            mLayout.addView(controls,
                    new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
            gyro = new Gyro(controls);
            rumble = new Rumble(this);
            // no side panel in smoke test runs
            if (!getIntent().getBooleanExtra(EXTRA_SMOKE_TEST, false)) {
                panel = new SidePanel(this, controls, stats, gyro, rumble);
                controls.setPanel(panel);
                mLayout.addView(panel,
                        new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }
    }

    /**
     * Opens each "name uri" line of places.txt and returns the "name=fd" pairs,
     * space-separated. The descriptors stay open until onDestroy; unreadable entries
     * are logged and skipped.
     */
    private String openModPlaces(File modsDir) {
        File places = new File(modsDir, "places.txt");
        StringBuilder spec = new StringBuilder();
        if (!places.isFile()) return "";
        try {
            for (String line : Files.readAllLines(places.toPath(), StandardCharsets.UTF_8)) {
                int space = line.indexOf(' ');
                if (space <= 0) continue;
                String name = line.substring(0, space);
                String uri = line.substring(space + 1).trim();
                try {
                    ParcelFileDescriptor pfd =
                            getContentResolver().openFileDescriptor(Uri.parse(uri), "r");
                    if (pfd == null) continue;
                    // The descriptor is kept open so its number stays valid for the native side
                    // until onDestroy closes it.
                    modPlaces.add(pfd);
                    spec.append(spec.length() > 0 ? " " : "")
                            .append(name).append('=').append(pfd.getFd());
                } catch (IOException | RuntimeException e) {
                    Log.w("vcs", "[mods] " + name + ": original missing (" + e.getMessage() + ")");
                }
            }
        } catch (IOException e) {
            Log.w("vcs", "[mods] places.txt: " + e);
        }
        return spec.toString();
    }

    /**
     * Picks a display mode at the current resolution: the highest refresh rate when frame
     * generation is on or the fps cap is above 60 or unset, otherwise the mode nearest
     * to 60 Hz (within 1 Hz).
     */
    private void preferDisplayMode() {
        // Example: with cap 30 and modes at 120, 60.0 and 59.94 Hz, 60.0 wins because it is
        // nearest. With cap 0 or above 60, 120 wins.
        boolean frameGen = Lsfg.on(this) && Lsfg.installed(this);
        int frameCap = VcsIni.read(this).value(VcsIni.FPS);
        boolean preferHigh = frameGen || frameCap > 60 || frameCap <= 0;
        Display display = getDisplay();
        if (display == null) return;
        Display.Mode current = display.getMode();
        Display.Mode best = null;
        for (Display.Mode m : display.getSupportedModes()) {
            // Only modes at the current physical resolution are considered, so switching mode
            // changes the refresh rate but never the resolution.
            if (m.getPhysicalWidth() != current.getPhysicalWidth()
                    || m.getPhysicalHeight() != current.getPhysicalHeight()) continue;
            float hz = m.getRefreshRate();
            if (preferHigh) {
                if (best == null || hz > best.getRefreshRate()) best = m;
            } else if (Math.abs(hz - 60f) < 1f
                    && (best == null
                        || Math.abs(hz - 60f) < Math.abs(best.getRefreshRate() - 60f))) {
                best = m;
            }
        }
        // When no mode is within 1 Hz of 60, best stays null and the window keeps its current
        // preference.
        if (best != null) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            // Writing the attributes only on change avoids a redundant window update and log line
            // on every configuration change.
            if (params.preferredDisplayModeId != best.getModeId()) {
                params.preferredDisplayModeId = best.getModeId();
                getWindow().setAttributes(params);
                Log.i("vcs", "[android] " + (frameGen ? "frame generation" : "power")
                        + ": display mode " + best.getModeId()
                        + " (" + Math.round(best.getRefreshRate()) + " Hz)"
                        + " asked for (frame rate cap " + frameCap + ")");
            }
        }
    }

    /** Tells the engine the display's refresh rate now and whenever the display changes. */
    private void watchRefreshRate() {
        // The native method is only usable when the libraries loaded.
        if (mBrokenLibraries) return;
        DisplayManager dm = getSystemService(DisplayManager.class);
        Runnable send = () -> {
            Display d = getDisplay();
            if (d == null) return;
            // UnsatisfiedLinkError is caught so a library lacking this native method only logs
            // instead of crashing the listener.
            try {
                nativeDisplayRefresh(d.getRefreshRate());
            } catch (UnsatisfiedLinkError e) {
                Log.w("vcs", "nativeDisplayRefresh: " + e);
            }
        };
        // Runs once now, then again on every display change, such as a refresh-rate switch made by
        // preferDisplayMode.
        send.run();
        if (dm != null) {
            displayListener = new DisplayManager.DisplayListener() {
                @Override public void onDisplayAdded(int id) {}
                @Override public void onDisplayRemoved(int id) {}
                @Override public void onDisplayChanged(int id) { send.run(); }
            };
            // The main-looper handler keeps send on the UI thread, where getDisplay is called.
            dm.registerDisplayListener(displayListener, new Handler(Looper.getMainLooper()));
        }
    }

    private static native void nativeDisplayRefresh(float hz);

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The display mode and orientation are re-evaluated because the window bounds or fps
        // settings may differ after the change.
        preferDisplayMode();
        applyOrientation();
        if (controls != null) controls.screenChanged();
    }

    /**
     * Landscape on windows clearly wider than tall or taller than wide; any way round on
     * near-square windows, or when portrait_outer is set.
     */
    void applyOrientation() {
        Rect bounds = getWindowManager().getMaximumWindowMetrics().getBounds();
        int width = bounds.width();
        int height = bounds.height();
        // Near-square means the short side is at least 80% of the long one. For example, 2208x1840
        // gives 1840 ≥ 1766.4, so any rotation is allowed, while 2400x1080 gives 1080 < 1920, so
        // it stays landscape. Maximum window metrics are used, so the result does not depend on
        // split-screen size.
        boolean wide = Math.min(width, height) >= Math.max(width, height) * 0.8f;
        boolean outer = !wide && TouchControls.prefs(this).getBoolean("portrait_outer", false);
        int orientation;
        if (wide || outer) {
            // FULL_USER: any way round, following the user's rotation setting.
            orientation = ActivityInfo.SCREEN_ORIENTATION_FULL_USER;
        } else {
            // SENSOR_LANDSCAPE: either landscape way.
            orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        }
        // Requesting only on change stops repeated calls from SDL and configuration changes from
        // re-requesting the same orientation.
        if (getRequestedOrientation() != orientation) {
            Log.i("vcs", "[orientation] " + width + "x" + height
                    + (wide ? ": any way round"
                       : outer ? ": any way round (portrait on the outer screen)"
                       : ": landscape"));
            setRequestedOrientation(orientation);
        }
    }

    /** SDL's orientation requests are replaced by applyOrientation's choice. */
    @Override
    public void setOrientationBis(int w, int h, boolean resizable, String hint) {
        // The size, resizable flag and hint SDL passes are ignored.
        applyOrientation();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (gyro != null) gyro.setResumed(true);
        if (rumble != null) rumble.setResumed(true);
    }

    @Override
    protected void onPause() {
        // Held touch buttons are released before pausing, so no input stays pressed while the game
        // is in the background.
        if (controls != null) controls.releaseAll();
        if (gyro != null) gyro.setResumed(false);
        if (rumble != null) rumble.setResumed(false);
        super.onPause();
    }

    /** Back ends touch layout editing on key-up instead of reaching SDL. */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Both the down and up Back events are consumed, but editing ends only on the up event, so
        // one press ends it once.
        if (controls != null && controls.isEditing()
                && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) controls.endEditLayout();
            return true;
        }
        // the side panel takes the keys it handles before the engine sees them
        if (panel != null && panel.handleKey(event)) return true;
        return super.dispatchKeyEvent(event);
    }

    /** Smoke test runs load the smoke library instead of main. */
    @Override
    protected String[] getLibraries() {
        // SDL loads the library named here, so a smoke run never loads main.
        return new String[]{
                getIntent().getBooleanExtra(EXTRA_SMOKE_TEST, false) ? "smoke" : "main"};
    }

    /** Open disc descriptors, kept until onDestroy. */
    private ParcelFileDescriptor disc;
    private ParcelFileDescriptor disc2;
    private final List<ParcelFileDescriptor> modPlaces = new ArrayList<>();

    /**
     * A path to the disc with the given id: an fd path for a picked disc, else the pushed
     * file, else empty. The descriptor is kept in disc2 for the second disc, disc otherwise.
     */
    private String discPath(String discId, boolean second) {
        // If opening the picked disc fails, this falls through to the pushed file, and returns ""
        // when neither exists.
        Uri uri = GameFiles.disc(this, discId);
        if (uri != null) {
            try {
                ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(uri, "r");
                if (second) disc2 = pfd; else disc = pfd;
                return "/proc/self/fd/" + pfd.getFd();
            } catch (IOException | SecurityException e) {
                Log.e("vcs", "can't open the " + discId + " disc: " + e);
            }
        }
        File pushed = GameFiles.pushedDisc(this, discId);
        return pushed != null ? pushed.getAbsolutePath() : "";
    }

    /**
     * The game's argv: nothing in smoke tests, both discs in both-cities mode, otherwise
     * the picked disc as an fd path or the pushed disc file.
     */
    @Override
    protected String[] getArguments() {
        // Smoke tests start with an empty argv.
        if (getIntent().getBooleanExtra(EXTRA_SMOKE_TEST, false)) return new String[0];
        if (stories()) {
            return new String[]{discPath(DiscCheck.LCS.id, false),
                    discPath(DiscCheck.VCS.id, true)};
        }
        Uri uri = GameFiles.disc(this);
        // The picked disc is used when it matches the library game or no pushed disc exists.
        // Otherwise the pushed file is preferred. A failed open returns an empty argv and does not
        // fall back to the pushed file.
        if (uri != null && (GameFiles.discMatchesLibrary(this)
                || GameFiles.pushedDisc(this) == null)) {
            try {
                disc = getContentResolver().openFileDescriptor(uri, "r");
                return new String[]{"/proc/self/fd/" + disc.getFd()};
            } catch (IOException | SecurityException e) {
                Log.e("vcs", "can't open the disc: " + e);
                return new String[0];
            }
        }
        File pushedDisc = GameFiles.pushedDisc(this);
        if (pushedDisc != null) return new String[]{pushedDisc.getAbsolutePath()};
        return new String[0];
    }

    @Override
    protected void onDestroy() {
        // The listener is removed first so send cannot run while the activity is being torn down.
        if (displayListener != null) {
            DisplayManager dm = getSystemService(DisplayManager.class);
            if (dm != null) dm.unregisterDisplayListener(displayListener);
            displayListener = null;
        }
        super.onDestroy();
        // Descriptors are closed only after super.onDestroy, and each close error is ignored so
        // every descriptor still gets its turn.
        if (disc != null) {
            try { disc.close(); } catch (IOException ignored) {}
            disc = null;
        }
        if (disc2 != null) {
            try { disc2.close(); } catch (IOException ignored) {}
            disc2 = null;
        }
        for (ParcelFileDescriptor place : modPlaces) {
            try { place.close(); } catch (IOException ignored) {}
        }
        modPlaces.clear();
        // when finishing, the game process ends shortly afterwards
        if (isFinishing()) {
            new Handler(Looper.getMainLooper()).postDelayed(
                    () -> android.os.Process.killProcess(android.os.Process.myPid()), 300);
        }
    }

    private boolean stories() {
        return false;
    }
}
