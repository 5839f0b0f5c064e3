/*
 * Runs the launcher's title screen: a category menu whose rows read their values, help, enabled
 * and visible states from lambdas that are evaluated again on each refresh(). refresh() rereads
 * the INI, the game-running flag and the locked settings, updates the header's game switch and
 * repaints the menu; while the game runs and the activity is in front, it re-posts itself every
 * 1.5 s. File pickers come back through onActivityResult, which lets the saves and mods menus
 * claim a result first. Disc checks, library imports, Lossless.dll copies and reports then run on
 * worker threads, which post back to the main Handler to clear busy, set a row note and refresh.
 * Starting a game opens VCSActivity with the selected game's id in the intent.
 */
package io.github.soltavan.vcsrecomp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

/** Title screen: the launcher's menu (Play, Disc, saves, mods, Settings,
 *  Controls, Frame generation and About). */
public class LauncherActivity extends Activity implements MenuView.Host {

    /**
     * Request codes for startActivityForResult. onActivityResult compares against them only after
     * SavesMenu and ModsMenu have declined the result, so a result either of those claims never
     * reaches these checks.
     */
    private static final int PICK_DISC = 1;
    private static final int PICK_LIBRARY = 2;
    private static final int PICK_LSFG = 3;
    private static final int PICK_LSFG_FOLDER = 4;
    private static final int SAVE_REPORT = 40;

    /**
     * The drop-down's indexes are positions in this array, so gameIndex, gameIndexOf and pickGame
     * must all use the same order.
     */
    private static final DiscCheck.Game[] GAMES = DiscCheck.GAMES;
    private static final String BOTH_NAME = "Both cities";
    private static final String BOTH_SHORT = "BOTH";
    /** The drop-down's choices: the games. */
    private int choiceCount() {
        return GAMES.length;
    }

    /**
     * The main-thread Handler: worker threads post their outcomes here so views and fields are
     * touched only on the UI thread, and the game-running poll is scheduled on it.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private WaveView waves;
    private FrameLayout root;

    private MenuView menu;
    private SavesMenu saves;
    private ModsMenu mods;
    private UpdateMenu updates;
    /**
     * The INI snapshot taken by the last refresh(); row lambdas read it, so it must be loaded
     * before the menu is first drawn.
     */
    private VcsIni ini;
    // Settings the selected game's library doesn't use, with the reason
    // (read again on each refresh): the rows show the reason instead.
    private java.util.Map<String, String> lockedIni = new java.util.HashMap<>();
    /**
     * Cached from VcsIni.gameRunning at each refresh, so it can lag the real state by up to one
     * poll interval.
     */
    private boolean gameRunning;
    /**
     * Set while a picked file is checked, imported or searched on a worker thread; rows and
     * pickGame refuse new work until the posted result clears it.
     */
    private boolean busy;
    /**
     * True between onResume and onPause; refresh() only schedules the running-game poll while this
     * is set.
     */
    private boolean resumed;
    /**
     * Makes the automatic Lossless.dll search in onResume happen at most once for each activity
     * instance, so a folder without the file isn't searched on every resume.
     */
    private boolean autoFindTried;
    /**
     * Per-row override texts (progress or error). While one is non-null, its row shows it instead
     * of the state computed from the files; null means show the computed state.
     */
    private String libraryNote;
    private String discNote;
    private String lsfgNote;
    private String reportNote;

    /**
     * Index 0 is false and index 1 is true; the toggle rows convert with i == 1 and "? 1 : 0".
     */
    private static final String[] OFF_ON = { "Off", "On" };

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Migration runs before anything reads GameFiles, and the palette is chosen before any
        // view exists, so the first frame already uses the selected game's colours.
        GameFiles.migrate(this);
        Palette.select(GameFiles.game(this));
        // We pad for the system bars and the cutout ourselves.
        getWindow().setDecorFitsSystemWindows(false);

        root = new FrameLayout(this);
        // OR-ing in 0xFF000000 forces the background to full opacity whatever alpha bits
        // Palette.GLASS carries.
        root.setBackgroundColor(0xFF000000 | Palette.GLASS);
        waves = new WaveView(this);
        // Added first, so the wave animation sits under the menu in the FrameLayout's stacking
        // order.
        root.addView(waves, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        menu = new MenuView(this, this);
        // An initial tag; refresh() sets it again with the update menu's corner note appended.
        menu.setBuildTag(versionName() + " \u00b7 android@5e4616039a");
        root.addView(menu, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // With decor fitting switched off, the window draws under the bars. This listener hands
        // the larger of the bars' and the cutout's insets on each side to the menu as padding.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            android.graphics.Insets i = insets.getInsets(
                    android.view.WindowInsets.Type.systemBars()
                            | android.view.WindowInsets.Type.displayCutout());
            menu.setInsets(i.left, i.top, i.right, i.bottom);
            // Consuming the insets keeps other children, such as the wave view, from padding
            // themselves as well.
            return android.view.WindowInsets.CONSUMED;
        });
        setContentView(root);

        // buildMenu must run before refresh(): refresh() calls updates.cornerNote(), and updates
        // is created inside buildMenu.
        buildMenu();
        refresh();
        // The saved selection is restored only after the rows exist. Keys "cat" and "item" match
        // those written in onSaveInstanceState.
        if (saved != null) menu.select(saved.getInt("cat", 0), saved.getInt("item", 0));
        menu.requestFocus();
    }

    /** The Both cities mode stays off: the drop-down doesn't offer it. */
    private boolean bothMode() {
        return false;
    }

    private void setBothMode(boolean both) {
        // Committed at once, not lazily.
        getSharedPreferences("launcher_ui", MODE_PRIVATE)
                .edit().putBoolean("both_cities", both).commit();
    }

    /** The drop-down's selected index: the selected game. */
    private int gameIndex() {
        if (bothMode()) return GAMES.length;
        // The stored game id is matched against GAMES; an id that matches none falls back to the
        // first game.
        String cur = GameFiles.game(this);
        for (int i = 0; i < GAMES.length; i++) {
            if (GAMES[i].id.equals(cur)) return i;
        }
        return 0;
    }

    /** Non-null while a game switch is refused, saying why: a personal build
     *  runs one game only, and a running game must be quit first. */
    private String gameSwitchNote() {
        // The personal-build check comes first, so its note wins even while the game is also
        // running.
        if (!GameFiles.canChooseGame()) {
            return "This personal build has " + GameFiles.libraryGameInfo(this).name
                    + " inside: it runs that game only.";
        }
        if (gameRunning) {
            return "The game is running: quit it first to switch games.";
        }
        return null;
    }

    /** The drop-down changed: switch to that game's own files and colours,
     *  repainted with a crossfade. A refused switch says why. */
    @Override public void pickGame(int index) {
        // Indexes outside the drop-down's range are ignored without a message.
        if (index < 0 || index >= choiceCount()) return;
        String note = gameSwitchNote();
        // A busy launcher has no note of its own, so the toast falls back to "Busy…".
        if (note != null || busy) {
            Toast.makeText(this, note != null ? note : "Busy\u2026", Toast.LENGTH_SHORT).show();
            return;
        }
        if (index == GAMES.length) {
            if (!bothMode()) {
                setBothMode(true);
                refresh();
            }
            return;
        }
        boolean wasBoth = bothMode();
        if (wasBoth) setBothMode(false);
        String id = GAMES[index].id;
        // Re-picking the current game changes nothing: no reselect, no fade and no log line.
        if (id.equals(GameFiles.game(this))) {
            if (wasBoth) refresh();
            return;
        }
        // Switches the stored game before the fade, so the palette and every row lambda read the
        // new game's files.
        GameFiles.selectGame(this, id);
        android.util.Log.i("vcs", "[launcher] game: " + id);
        // Each game keeps its own import outcome and disc check: show this
        // game's state, not the previous game's error.
        discNote = libraryNote = null;
        // The fade callback repaints both views and sets the background again, because onCreate
        // set that background as a fixed colour rather than reading the palette at draw time.
        Palette.fadeTo(id, () -> {
            waves.invalidate();
            menu.invalidate();
            root.setBackgroundColor(0xFF000000 | Palette.GLASS);
        });
        refresh();
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        // Stores the menu's selection under the keys that onCreate reads back after a
        // configuration change.
        super.onSaveInstanceState(out);
        out.putInt("cat", menu.selectedCategory());
        out.putInt("item", menu.selectedItem());
    }

    // === Menu definition ======================================================

    private static String[] percents(int[] values) {
        // Labels for a list of percentages, in the same order; for example {25, 50} gives "25 %"
        // and "50 %".
        String[] s = new String[values.length];
        for (int i = 0; i < values.length; i++) s[i] = values[i] + " %";
        return s;
    }

    private static int indexOf(int[] values, int v) {
        // Exact match only, or -1 when the stored value isn't in the list. The frame generation
        // rows pass this straight to the menu as the selected index.
        for (int i = 0; i < values.length; i++) if (values[i] == v) return i;
        return -1;
    }

    private static int nearest(int[] values, int v) {
        // Returns the first index with the smallest distance, since a tie never replaces the
        // current best. For {10, 20, 30} and 25: index 1 is 5 away, beating index 0 at 15; index 2
        // is also 5 away, which isn't smaller, so index 1 (20) is kept.
        int best = 0;
        for (int i = 1; i < values.length; i++) {
            if (Math.abs(values[i] - v) < Math.abs(values[best] - v)) best = i;
        }
        return best;
    }

    /** Why changing INI values can't take effect while the game runs: one
     *  note for the preset and the setting rows. */
    private String gameRunningNote() {
        return gameRunning ? "The game is running: it keeps its own copy of these"
                + " and would overwrite them. Change them in its side panel"
                + " (Back in the game), or quit it first." : null;
    }

    private MenuView.Item iniItem(VcsIni.Setting setting) {
        // A row for one INI setting. Help text and enabled state are chosen in the same order: the
        // running-game note first, then the lock reason, then the setting's own help. The selected
        // index is looked up from the value in the last INI snapshot.
        return new MenuView.Item(setting.label)
                .help(() -> gameRunning ? gameRunningNote()
                        : lockedIni.containsKey(setting.key)
                                ? lockedNote(setting) : setting.help)
                .enabled(() -> !gameRunning && !lockedIni.containsKey(setting.key))
                .choice(setting.names,
                        () -> setting.index(ini.value(setting)),
                        i -> {
                            // Checks VcsIni.gameRunning again at the moment of the pick, because
                            // the cached gameRunning may be stale by up to one poll. A write while
                            // the game runs would be overwritten by the game's own copy.
                            if (!VcsIni.gameRunning(this)) VcsIni.set(this, setting, setting.values[i]);
                            refresh();
                        });
    }

    /** Why this row is dimmed: the game's own note, or the generic one, plus
     *  a note that the choice is kept for the other game (the INI is shared). */
    private String lockedNote(VcsIni.Setting setting) {
        // A lock entry with an empty or null reason falls back to the generic text. For a library
        // whose game info is named X, that gives "Not used by X. Your choice is kept for the other
        // game."
        String reason = lockedIni.get(setting.key);
        if (reason == null || reason.isEmpty()) {
            reason = "Not used by " + GameFiles.libraryGameInfo(this).name + ".";
        }
        return reason + " Your choice is kept for the other game.";
    }

    private MenuView.Item prefToggle(String label, String help,
                                     String prefs, String key, boolean def) {
        // A boolean preference shown as Off/On and stored in the SidePanel.prefs file named by
        // prefs. commit() is synchronous, so the refresh right after the write already sees the
        // new value.
        return new MenuView.Item(label).help(help)
                .choice(OFF_ON,
                        () -> SidePanel.prefs(this, prefs).getBoolean(key, def) ? 1 : 0,
                        i -> {
                            SidePanel.prefs(this, prefs).edit().putBoolean(key, i == 1).commit();
                            refresh();
                        });
    }

    /**
     * Rebuilt by the options supplier as: index 0 null for Auto, then the connected pads, then an
     * optional placeholder for a disconnected pin, and last a null for Touch only. The index and
     * setter lambdas read the list built by the latest options call.
     */
    private final java.util.List<Gamepads.Pad> controllerPads = new java.util.ArrayList<>();

    /** Which controller gameplay reads: Auto takes the one pressed last, or
     *  pin a specific one (a disconnected pin is listed as not connected),
     *  or Touch only. The list is rebuilt each time the choices are asked for. */
    private MenuView.Item controllerItem() {
        java.util.function.Supplier<String[]> options = () -> {
            // Cleared and rebuilt on every call, so a pad that connects or disconnects shows up
            // the next time the choices are asked for.
            controllerPads.clear();
            controllerPads.add(null); // auto
            controllerPads.addAll(Gamepads.android());
            int pinVendor = Gamepads.chosenVendor(this);
            int pinProduct = Gamepads.chosenProduct(this);
            String pinName = Gamepads.chosenName(this);
            boolean pinnedPresent = false;
            // Starts at 1 to skip Auto's null. The Touch-only null isn't added yet, so every entry
            // checked here is a real pad.
            for (int i = 1; i < controllerPads.size(); i++) {
                pinnedPresent |= controllerPads.get(i).same(pinVendor, pinProduct, pinName);
            }
            Gamepads.Pad missing = null;
            // A placeholder row appears only for an explicit pin that has a stored name and is
            // absent from the connected pads. An unnamed pin or a non-CHOSEN choice adds none.
            if (!pinnedPresent && Gamepads.choice(this) == Gamepads.CHOSEN
                    && !pinName.isEmpty()) {
                missing = new Gamepads.Pad();
                missing.name = pinName;
                missing.vendor = pinVendor;
                missing.product = pinProduct;
                controllerPads.add(missing);
            }
            controllerPads.add(null); // touch only
            String[] names = new String[controllerPads.size()];
            names[0] = "Auto: the one pressed last";
            // Labels for every entry between Auto and Touch only. The placeholder is matched by
            // identity and gets " (not connected)" appended.
            for (int i = 1; i < names.length - 1; i++) {
                names[i] = controllerPads.get(i) == missing
                        ? controllerPads.get(i).name + " (not connected)"
                        : controllerPads.get(i).name;
            }
            names[names.length - 1] = "Touch only: ignore controllers";
            return names;
        };
        return new MenuView.Item("Controller")
                .value(() -> Gamepads.summary(this))
                .help("Which controller the game reads. Auto takes the one"
                        + " you pressed last.")
                .choice(options,
                        () -> {
                            // Turns the stored choice into a row index: Touch only is the last
                            // row, and a pin is the row of the pad it matches. An AUTO choice, or
                            // a pin that matches no row, selects row 0.
                            int choice = Gamepads.choice(this);
                            if (choice == Gamepads.TOUCH_ONLY) {
                                return controllerPads.size() - 1;
                            }
                            if (choice == Gamepads.CHOSEN) {
                                for (int i = 1; i < controllerPads.size() - 1; i++) {
                                    if (controllerPads.get(i).same(Gamepads.chosenVendor(this),
                                            Gamepads.chosenProduct(this), Gamepads.chosenName(this))) {
                                        return i;
                                    }
                                }
                            }
                            return 0;
                        },
                        i -> {
                            // The inverse mapping. Row 0 is Auto and the last row is Touch only;
                            // any row between pins that pad, including the placeholder, which pins
                            // the same stored vendor, product and name again.
                            if (i <= 0) {
                                Gamepads.choose(this, Gamepads.AUTO, null);
                            } else if (i >= controllerPads.size() - 1) {
                                Gamepads.choose(this, Gamepads.TOUCH_ONLY, null);
                            } else {
                                Gamepads.choose(this, Gamepads.CHOSEN, controllerPads.get(i));
                            }
                            refresh();
                        });
    }

    private MenuView.Item prefInt(String label, String help, String prefs, String key,
                                  int def, int[] values, String[] names) {
        // An integer preference shown from a fixed list. The nearest entry is selected, so a
        // stored value that isn't in the list still highlights a row; for example gyro_sens 110
        // against {…, 100, 125, …} selects 100 (10 away against 15).
        return new MenuView.Item(label).help(help)
                .choice(names,
                        () -> nearest(values, SidePanel.prefs(this, prefs).getInt(key, def)),
                        i -> {
                            SidePanel.prefs(this, prefs).edit().putInt(key, values[i]).commit();
                            refresh();
                        });
    }

    private MenuView.Item prefPercent(String label, String help,
                                      String key, float defFraction, int[] values) {
        // The touch-control preferences store fractions but rows show percents. The stored
        // fraction is scaled by 100 and rounded, so the opacity default 0.6 becomes 60, which is
        // index 5 of its list. A pick stores values[i] / 100.
        return new MenuView.Item(label).help(help)
                .choice(percents(values),
                        () -> nearest(values, Math.round(
                                TouchControls.prefs(this).getFloat(key, defFraction) * 100f)),
                        i -> {
                            TouchControls.prefs(this).edit().putFloat(key, values[i] / 100f).commit();
                            refresh();
                        });
    }

    private void buildMenu() {
        // Categories are created with explicit indexes; the save/restore selection and the key
        // handling in MenuView address rows by category and item index.
        MenuView.Category play = menu.category("Play", 0);
        play.add(new MenuView.Item("Play").primary()
                .value(() -> bothMode() ? storiesReadiness() : readiness())
                .help(() -> bothMode() ? (storiesReady()
                        ? "Liberty City in front, Vice City on the horizon east of"
                                         + " Portland, in one program. Experimental:"
                                         + " the side panel does nothing in this mode."
                        : storiesNeedNote())
                        : (ready() ? null : "Choose your disc under Disc first."))
                .enabled(() -> (bothMode() ? storiesReady() : ready()) && !busy)
                .action(() -> {
                    if (bothMode()) {
                        playStories();
                    } else {
                        play(false);
                    }
                }));
        // The labels are built once here in GAMES order; the selected index comes from gameIndex
        // on each refresh.
        String[] gameNames = new String[choiceCount()];
        for (int i = 0; i < GAMES.length; i++) gameNames[i] = GAMES[i].name;
        play.add(new MenuView.Item("Game")
                .visible(GameFiles::canChooseGame)
                .help(() -> gameSwitchNote() != null ? gameSwitchNote()
                                : "Each game keeps its own disc, game library, saves"
                                        + " and colours; the settings, controls and"
                                        + " frame generation are shared. Y on a"
                                        + " controller or the switch at the top"
                                        + " changes it too.")
                .enabled(() -> gameSwitchNote() == null && !busy)
                .choice(gameNames,
                        this::gameIndex, this::pickGame));
        // The bring-up test scene; the row says what it draws.
        play.add(new MenuView.Item("Test graphics")
                .value(() -> "Vulkan, touch and the screen, without the game")
                .help("The bring-up test: a spinning picture and touch"
                        + " markers. Back leaves it.")
                .enabled(() -> !busy)
                .action(() -> play(true)));

        MenuView.Category disc = menu.category("Disc", 1);
        // Disabled while the game runs or other file work is in progress, because a checked disc
        // can switch the selected game.
        disc.add(new MenuView.Item("Choose disc image\u2026")
                .value(this::discState)
                .help("Your own PS2 disc, USA release (Vice City Stories SLUS-21590"
                        + " or Liberty City Stories SLUS-21423), as an .iso image. It"
                        + " stays where it is; the app only reads it. Each game keeps"
                        + " its own disc: picking one switches to its game.")
                .enabled(() -> !busy && !gameRunning)
                .action(() -> pick(PICK_DISC)));
        disc.add(new MenuView.Item("Import game library (code pack)\u2026")
                .value(this::libraryState)
                .help("Built on your PC from the same disc (libvcs_game.so, see"
                        + " the Player's guide in the project's README), then copied"
                        + " to this phone. The app always keeps its own copy (unlike"
                        + " the disc, it can't be read where it is: Android runs code"
                        + " only from the app's own storage), so you can delete the"
                        + " file afterwards. Each game has its own: importing one"
                        + " switches to its game.")
                .enabled(() -> !busy && !gameRunning)
                .action(() -> pick(PICK_LIBRARY)));
        // The MB figure is computed once when the menu is built: downloadSize shifted right by 20
        // bits, so, for example, 230,686,720 bytes shows as 220.
        disc.add(new MenuView.Item("Build code pack on this phone (experimental)\u2026")
                .value(this::phoneBuildState)
                .help("Makes this game's code pack here, from your disc, instead of"
                        + " on a PC: the app recompiles the game's executable and"
                        + " compiles it with a compiler it downloads once (Termux's"
                        + " clang, about " + (PhoneBuild.downloadSize(this) >> 20)
                        + " MB). Takes 5-30 minutes and about 1 GB of free space while"
                        + " it runs; keep the phone charging. Tap again while it runs"
                        + " to cancel; a build that stopped goes on where it was.")
                .visible(() -> !GameFiles.bundledGame(this))
                .action(this::phoneBuild));
        disc.add(new MenuView.Item("Delete the code pack compiler")
                .visible(() -> BuildService.building == null && PhoneBuild.toolsDir(this).exists())
                .value(() -> "Termux's clang in the app's folder, "
                        + size(PhoneBuild.treeSize(PhoneBuild.toolsDir(this)))
                        + ": downloaded again for the next phone build")
                .action(() -> {
                    // The next refresh finds no tools folder and hides this row.
                    PhoneBuild.deleteTree(PhoneBuild.toolsDir(this));
                    refresh();
                }));
        // The pushed test copy, shown once the chosen disc matches the
        // library and the copy only takes space.
        disc.add(new MenuView.Item("Delete the test copy")
                .visible(() -> GameFiles.disc(this) != null && GameFiles.discOk(this)
                        && GameFiles.discMatchesLibrary(this)
                        && GameFiles.pushedDisc(this) != null)
                .value(() -> {
                    // pushedDisc is fetched again because the file can disappear between the
                    // visibility check and this value call; an empty string covers that case.
                    File pushed = GameFiles.pushedDisc(this);
                    return pushed == null ? "" : pushed.getName() + " in the"
                            + " app's folder, " + size(pushed.length()) + ", not used";
                })
                .help("A copy of the disc in Android/data (pushed there for"
                        + " testing). The game now reads the disc you chose, so"
                        + " this copy only takes space. Asks before deleting.")
                .enabled(() -> !busy && !gameRunning)
                .action(this::confirmDeleteCopy));

        // Both add their own categories and call refresh when their state changes; they must exist
        // before onActivityResult runs, since it hands results to them first.
        saves = new SavesMenu(this, this::refresh);
        saves.addTo(menu);
        mods = new ModsMenu(this, this::refresh);
        mods.addTo(menu);

        MenuView.Category settings = menu.category("Settings", 2);
        String[] presets = { "Balanced", "Authentic (PS2)" };
        settings.add(new MenuView.Item("Graphics preset")
                .value(() -> ini.presetName())
                .help(() -> gameRunning ? gameRunningNote()
                                : "Balanced: the screen's shape, HUD at the edges,"
                                + " 2x resolution, 60 fps, 4x texture filtering."
                                + " Authentic: the PS2's picture and timing (4:3, 1x,"
                                + " 30 fps). Sets the rows below.")
                .enabled(() -> !gameRunning)
                .choice(presets,
                        () -> {
                            // "Balanced" selects row 0 and any name starting with "Authentic"
                            // selects row 1; any other preset name gives -1.
                            String p = ini.presetName();
                            return p.equals("Balanced") ? 0
                                    : p.startsWith("Authentic") ? 1 : -1;
                        },
                        i -> {
                            // As in iniItem, the live running check guards the write; a whole
                            // preset written while the game runs would be overwritten by the game.
                            if (!VcsIni.gameRunning(this)) {
                                VcsIni.write(this, i == 0 ? VcsIni.balanced() : VcsIni.authentic());
                            }
                            refresh();
                        }));
        // The array's order is the order the rows appear in.
        VcsIni.Setting[] iniRows = {
                VcsIni.SCALE, VcsIni.FPS, VcsIni.TIMING, VcsIni.ASPECT,
                VcsIni.HUD, VcsIni.CUTSCENE_BARS, VcsIni.MSAA,
                VcsIni.ANISO, VcsIni.REDUCE_POSTFX, VcsIni.SKIP_INTRO,
                VcsIni.FPS_COUNTER };
        // Each row gets the shared running and locked rules from iniItem.
        for (VcsIni.Setting s : iniRows) settings.add(iniItem(s));
        settings.add(new MenuView.Item("Stats overlay")
                .value(() -> StatsOverlay.summary(this))
                .help("The phone's numbers over the game: frame rate and frame"
                        + " time, GPU time, CPU clock caps, heat, battery, memory.")
                .choice(OFF_ON, () -> StatsOverlay.enabled(this) ? 1 : 0, i -> {
                    // The overlay's own setter stores the flag; the refresh then shows or hides
                    // the items row below.
                    StatsOverlay.setEnabled(this, i == 1);
                    refresh();
                }));
        settings.add(new MenuView.Item("Stats overlay items\u2026")
                .visible(() -> StatsOverlay.enabled(this))
                .help("Which numbers the overlay shows, and its compact one-line form.")
                .action(this::statsItems));

        MenuView.Category controls = menu.category("Controls", 3);
        controls.add(controllerItem());
        controls.add(new MenuView.Item("On-screen controls")
                .help("A PS2 pad on the touchscreen. Auto hides it while a gamepad is connected.")
                .choice(new String[] { "Auto: shown without a gamepad", "On: always shown", "Off: never shown" },
                        () -> TouchControls.mode(this),
                        i -> { TouchControls.setMode(this, i); refresh(); }));
        // Stored under the "opacity" key as a fraction with default 0.6, shown as 60 %.
        controls.add(prefPercent("Opacity", "How solid the on-screen controls are.",
                "opacity", 0.6f,
                new int[] { 10, 20, 30, 40, 50, 60, 70, 80, 90, 100 }));
        controls.add(prefPercent("Size", "The on-screen controls' size (Edit the layout in the game's side panel moves them).",
                "scale", 1.0f,
                new int[] { 60, 70, 80, 90, 100, 110, 120, 130, 140, 150 }));
        controls.add(prefToggle("Vibrate on press", "A short tick when an on-screen button is pressed.",
                "touch_controls", "haptics", true));
        // The default is the floating stick; the values array and TouchControls.CAMERA_NAMES must
        // list the modes in the same order.
        controls.add(prefInt("Camera",
                "Floating stick: a right stick starts under your thumb anywhere free"
                        + " on the right half. Drag: swipe there to look.",
                "touch_controls", "camera", TouchControls.CAMERA_STICK,
                new int[] { TouchControls.CAMERA_DRAG, TouchControls.CAMERA_STICK }, TouchControls.CAMERA_NAMES));
        controls.add(prefInt("Gyro aiming",
                "Turning the phone moves the camera as a drag does.",
                "touch_controls", "gyro", Gyro.OFF,
                new int[] { Gyro.OFF, Gyro.AIMING, Gyro.ALWAYS }, Gyro.MODE_NAMES).visible(() -> Gyro.available(this)));
        // Stored as whole percents, unlike the opacity and size rows, so prefInt is used with
        // labels made by percents.
        int[] gyroPercents = { 25, 50, 75, 100, 125, 150, 200, 300, 400 };
        // Shown only on phones with a gyro and while gyro aiming isn't Off, matching the "gyro"
        // key and default used by the row above.
        controls.add(prefInt("Gyro sensitivity", null,
                "touch_controls", "gyro_sens", 100, gyroPercents,
                percents(gyroPercents)).visible(() -> Gyro.available(this)
                        && TouchControls.prefs(this).getInt("gyro", Gyro.OFF) != Gyro.OFF));
        controls.add(prefToggle("Phone rumble",
                "The game's rumble on the phone's vibrator while no controller is connected.",
                "touch_controls", "rumble", true)
                .visible(() -> Rumble.available(this)));
        int[] rumblePercents = { 10, 20, 30, 40, 50, 60, 70, 80, 90, 100 };
        // Shown only while phone rumble is available and its toggle is on, reading the same key
        // and default true as the toggle.
        controls.add(prefInt("Phone rumble strength", null,
                "touch_controls", "rumble_strength", 100, rumblePercents,
                percents(rumblePercents)).visible(() -> Rumble.available(this)
                        && TouchControls.prefs(this).getBoolean("rumble", true)));
        // Pad vibration lives in the INI, so it follows the same running and locked rules as the
        // Settings rows.
        controls.add(iniItem(VcsIni.PAD_VIBRATION));
        controls.add(prefToggle("On foot / in a vehicle layouts",
                "In a vehicle Cross and Square become Gas and Brake pedals.",
                "touch_controls", "context_layouts", true));
        controls.add(prefToggle("Accelerator lock",
                "A LOCK button in a vehicle: Gas held until Brake or a tap.",
                "touch_controls", "cruise_button", true));
        controls.add(prefToggle("Look latch",
                "In a vehicle, a tap on L2 / R2 keeps looking left / right"
                        + " (a drive-by: drag to aim, Circle to fire) until a"
                        + " tap on either.",
                "touch_controls", "look_latch", true));
        controls.add(prefToggle("Sprint toggle", "On foot, a tap on Cross sprints until the next tap.",
                "touch_controls", "sprint_toggle", false));
        controls.add(prefToggle("Portrait mode",
                "Outer screen: turn the phone upright to play: the picture at"
                        + " the top, the on-screen controls below it. Off: the"
                        + " outer screen stays landscape.",
                "touch_controls", "portrait_outer", false));

        MenuView.Category lsfg = menu.category("Frame generation", 4);
        // Can't be switched on until a Lossless.dll copy is installed.
        lsfg.add(new MenuView.Item("Frame generation")
                .value(this::lsfgState)
                .help("Lossless Scaling's frame generation (LSFG): frames made"
                        + " between the game's own, x2 shows a 60 fps game at"
                        + " 120 (the display must run that fast). Applies at"
                        + " the next start.")
                .enabled(() -> Lsfg.installed(this) && !busy)
                .choice(OFF_ON, () -> Lsfg.on(this) ? 1 : 0,
                        i -> { Lsfg.setOn(this, i == 1); refresh(); }));
        lsfg.add(new MenuView.Item("Multiplier")
                .help("Frames shown for each frame the game makes.")
                .enabled(() -> true)
                .choice(new String[] { "2x", "3x", "4x" },
                        () -> indexOf(Lsfg.MULTS, Lsfg.multiplier(this)),
                        i -> { Lsfg.setMultiplier(this, Lsfg.MULTS[i]); refresh(); }));
        lsfg.add(new MenuView.Item("Flow scale")
                .help("The motion estimate's resolution: lower is faster.")
                .enabled(() -> true)
                .choice(percents(Lsfg.FLOWS),
                        () -> indexOf(Lsfg.FLOWS, Lsfg.flow(this)),
                        i -> { Lsfg.setFlow(this, Lsfg.FLOWS[i]); refresh(); }));
        lsfg.add(new MenuView.Item("Find Lossless.dll in a folder\u2026")
                .value(() -> {
                    // Shows the remembered folder tree, or a prompt when no folder was ever
                    // granted.
                    Uri t = Lsfg.tree(this);
                    return t == null ? "Not set: grant a folder once that holds Lossless.dll"
                            : "Folder: " + Lsfg.treeName(t);
                })
                .help("Pick the folder you keep Lossless.dll in, once: the app may"
                        + " then read that folder only, finds the file in it (or"
                        + " below) and copies it in. Choose it again to search again.")
                .enabled(() -> !busy)
                .action(this::pickLsfgFolder));
        // Passes report = true, so a miss in the folder shows on the row.
        lsfg.add(new MenuView.Item("Search the folder again")
                .visible(() -> Lsfg.tree(this) != null)
                .help("Copies Lossless.dll from the folder again, e.g. after"
                        + " Lossless Scaling updated it.")
                .enabled(() -> !busy)
                .action(() -> findLsfg(Lsfg.tree(this), true)));
        // The same picker as the disc, using request code PICK_LSFG; onActivityResult routes the
        // result to importLsfg.
        lsfg.add(new MenuView.Item("Choose the file\u2026")
                .value(() -> Lsfg.installed(this) ? "Replace the copy with another Lossless.dll"
                        : "Pick Lossless.dll itself")
                .help("Your own Lossless.dll from Lossless Scaling's folder on your"
                        + " PC (Steam). It is copied into the app, never shared.")
                .enabled(() -> !busy)
                .action(() -> pick(PICK_LSFG)));

        MenuView.Category about = menu.category("About", 5);
        about.add(new MenuView.Item(getString(R.string.app_name))
                .value(() -> "Version " + versionName()
                        + " \u00b7 android@5e4616039a")
                .help("The build tag (branch@commit) names the code this app"
                        + " was built from: give it with any report."));
        // Adds its own rows to About and provides the corner note that refresh appends to the
        // build tag.
        updates = new UpdateMenu(this, this::refresh);
        updates.addTo(about);
        about.add(new MenuView.Item("Bring your own disc")
                .value(() -> "This app contains no game code or data")
                .help("The game is recompiled from your own disc; everything"
                        + " else streams from the .iso at run time."));
        about.add(new MenuView.Item("Credits")
                .value(() -> "Vice City Stories' PC port: example-dev/gta-vcs-recomp")
                .help("The recompilation of Vice City Stories comes from that"
                        + " project; Liberty City Stories and this Android app"
                        + " are this project's. Problems on the phone with either"
                        + " game: report them here."));
        about.add(new MenuView.Item("Licence")
                .value(() -> "GPL-3.0 · the frame generation port GPL-3.0-or-later")
                .help("Lossless.dll is not part of this app: you bring your own copy."));
        // A pending report note (saving, shared, failed) replaces the last run's summary until it
        // is cleared.
        about.add(new MenuView.Item("Game log and crash report\u2026")
                .value(() -> reportNote != null ? reportNote
                        : CrashReport.lastRunSummary(this))
                .help("Saves or shares a report: this phone's model and Android"
                        + " version, the app's version and the game's log. Send it"
                        + " with any crash report. It holds no game data and nothing"
                        + " from your disc.")
                .action(this::reportMenu));
        about.add(new MenuView.Item("Where your data is")
                .value(() -> "Settings files/vcs.ini \u00b7 saves files/"
                        + GameFiles.dataDir(this).getName())
                .help("Inside the app's private folder. Uninstalling the app deletes them."));
    }

    private boolean haveDisc() {
        // A chosen disc counts only if it passed the check and matches the library's game; a
        // pushed copy counts on its own, with no check.
        return (GameFiles.disc(this) != null && GameFiles.discOk(this)
                && GameFiles.discMatchesLibrary(this))
                || GameFiles.pushedDisc(this) != null;
    }

    private boolean haveLibrary() {
        // A bundled game needs no imported library file.
        return GameFiles.bundledGame(this)
                || GameFiles.gameLibrary(this).exists();
    }

    private boolean ready() {
        // Play also needs no library problem reported by GameFiles.
        return haveDisc() && haveLibrary() && GameFiles.libraryProblem(this) == null;
    }

    private String readiness() {
        // The checks run in a fixed order and the first hit wins. Running and busy come first;
        // then a checked disc for the wrong game, before the generic "no disc" line, since
        // haveDisc is false in both cases.
        if (gameRunning) return "\u2713 The game is running: Play returns to it";
        if (busy) return "Busy\u2026";
        // A disc that passed the check but fails haveDisc can only be mismatched with the library.
        // Its game name comes from DiscCheck, or "another game" when the id is unknown.
        if (!haveDisc() && GameFiles.disc(this) != null && GameFiles.discOk(this)) {
            DiscCheck.Game game = DiscCheck.game(GameFiles.discGame(this));
            return "\u2717 The disc is " + (game != null ? game.name : "another game")
                    + ", the game library " + GameFiles.libraryGameInfo(this).name
                    + ": choose the matching one under Disc";
        }
        if (!haveDisc()) return "\u2717 No disc yet: choose one under Disc";
        if (!haveLibrary()) return "\u2717 No game library yet: import it under Disc";
        String problem = GameFiles.libraryProblem(this);
        if (problem != null) return "\u2717 " + problem;
        // A library the game itself refused last time is not shown as ready.
        String refused = GameFiles.lastLoadError(this);
        // A bundled library skips this check, so a stored load error doesn't block it.
        if (refused != null && !GameFiles.bundledGame(this)) {
            return "\u2717 The game refused the library last time: " + refused;
        }
        DiscCheck.Game game = GameFiles.libraryGameInfo(this);
        // The game's name is left out for DiscCheck.VCS. Otherwise the line reads "✓ Ready ·
        // <game> · <preset>, <scale>, <fps> fps".
        return "\u2713 Ready \u00b7 "
                + (game == DiscCheck.VCS ? "" : game.name + " \u00b7 ")
                + ini.presetName() + ", "
                + VcsIni.SCALE.name(ini.value(VcsIni.SCALE)) + ", "
                + VcsIni.FPS.name(ini.value(VcsIni.FPS)) + " fps";
    }

    private String discState() {
        // An in-progress or error note from checkDisc or the copy deletion takes the row first.
        if (discNote != null) return discNote;
        Uri disc = GameFiles.disc(this);
        File pushed = GameFiles.pushedDisc(this);
        // A pushed copy takes the row unless a chosen disc matches the library.
        if (pushed != null && (disc == null || !GameFiles.discMatchesLibrary(this))) {
            return "\u2713 " + GameFiles.pushedDiscName(this)
                    + " in the app's folder (copied there, not checked here)";
        }
        // From here on a chosen disc is described: unsupported, or supported with ✓ or ✗ depending
        // on whether it matches the library.
        if (disc == null) return "No disc chosen";
        if (!GameFiles.discOk(this)) {
            return "\u2717 " + GameFiles.discName(this) + " is not a supported disc";
        }
        DiscCheck.Game game = DiscCheck.game(GameFiles.discGame(this));
        // A disc that doesn't match the game library is not ready.
        return (GameFiles.discMatchesLibrary(this) ? "\u2713 " : "\u2717 ")
                + GameFiles.discName(this) + (game != null ? " \u00b7 " + game.name : "");
    }

    private String libraryState() {
        // The import's progress or error note wins over the computed state.
        if (libraryNote != null) return libraryNote;
        if (GameFiles.bundledGame(this)) {
            return "\u2713 Built into this app: a personal build from your"
                    + " disc. Don't share this APK.";
        }
        File library = GameFiles.gameLibrary(this);
        String problem = GameFiles.libraryProblem(this);
        if (problem != null) return "\u2717 " + problem;
        // The size uses integer division by 1,048,576, so a 43,000,000-byte library shows as 41
        // MB.
        if (library.exists()) {
            return "\u2713 Imported: " + GameFiles.libraryGameInfo(this).name
                    + " (" + library.length() / (1024 * 1024) + " MB)";
        }
        return GameFiles.libraryGameInfo(this).name + "'s: not imported yet";
    }

    /** The phone-build row's state for the selected game: the running build,
     *  another game's build, the last failure, a stopped build, or what it
     *  needs first. */
    private String phoneBuildState() {
        // BuildService's static fields describe the one build that may run; building holds the id
        // of that build's game, or null when none runs.
        String game = GameFiles.game(this);
        // Order: this game's running build, another game's build, this game's last error, a
        // pending resume, a missing or wrong disc, a kept status text, then the idle hint.
        if (game.equals(BuildService.building)) {
            return "\u27F3 " + BuildService.statusText;
        }
        if (BuildService.building != null) {
            return "Building " + DiscCheck.game(BuildService.building).name
                    + "'s now";
        }
        String failure = BuildService.lastError(this, game);
        if (failure != null) return failure;
        if (game.equals(BuildService.pending(this))) {
            return "Stopped before the end: tap to go on";
        }
        if (GameFiles.disc(this) == null || !GameFiles.discOk(this)
                || !game.equals(GameFiles.discGame(this))) {
            return "Choose " + DiscCheck.game(game).name + "'s disc first";
        }
        // A status text left from an earlier build is shown only when it belongs to the selected
        // game.
        if (BuildService.statusText != null && game.equals(BuildService.statusGame)) {
            return BuildService.statusText;
        }
        return "From the chosen disc, here (no PC needed)";
    }

    /** Why a phone build can't start right now, in plain language (null =
     *  start it). Shown instead of silently ignoring the tap. */
    private String phoneBuildRefusal(String game) {
        // Returns the first reason that applies, or null to go ahead. A pending build for this
        // game resumes with no disc or space checks.
        String name = DiscCheck.game(game).name;
        if (gameRunning) return name + " is running. Close it first, then tap this row again.";
        if (busy) return "The app is busy with another step (importing or checking a file)."
                + " Wait for it to end, then tap again.";
        if (game.equals(BuildService.pending(this))) return null; // resuming
        if (GameFiles.disc(this) == null) {
            return "No disc is chosen yet. Use \"Choose disc image\" in this menu to"
                    + " pick " + name + "'s disc image (.iso), then tap this row again.";
        }
        if (!GameFiles.discOk(this)) {
            return "The chosen disc image did not pass the check (see its row)."
                    + " Choose " + name + "'s disc again.";
        }
        if (!game.equals(GameFiles.discGame(this))) {
            return "The chosen disc is not " + name + "'s. Choose " + name
                    + "'s disc (or switch the game at the top).";
        }
        File files = getFilesDir();
        long free = files.getUsableSpace();
        // The 1 GiB threshold (1L << 30 bytes) is checked only before the tools are downloaded.
        // With 800 MB free the message ends "has 800 MB free here."
        if (!PhoneBuild.toolsReady(this) && free < 1L << 30) {
            return "Not enough free space: the build needs about 1 GB and this phone"
                    + " has " + size(free) + " free here.";
        }
        return null;
    }

    private void phoneBuild() {
        // A running build of any game is cancelled by the same tap; no new build starts in that
        // case.
        if (BuildService.building != null) {
            // A tap while a build runs cancels it.
            startService(new android.content.Intent(this, BuildService.class)
                    .setAction("io.github.soltavan.vcsrecomp.BUILD_CANCEL"));
            return;
        }
        String game = GameFiles.game(this);
        String refusal = phoneBuildRefusal(game);
        if (refusal != null) {
            // A refusal is shown in a dialog rather than ignored, and nothing starts.
            Dialogs.fit(new AlertDialog.Builder(this,
                    android.R.style.Theme_DeviceDefault_Dialog_Alert)
                    .setTitle("Can't build the code pack yet")
                    .setMessage(refusal).setPositiveButton("OK", null).show());
            return;
        }
        // The build shows a notification; ask for the permission (the build
        // works without it too).
        if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            // The permission answer isn't awaited: the code below goes on and starts or confirms
            // the build whatever the user decides.
            requestPermissions(new String[] {
                    android.Manifest.permission.POST_NOTIFICATIONS}, 7301);
        }
        // Before the compiler's first download (not when resuming this game's
        // build), confirm with what the build takes and what it fetches.
        if (!PhoneBuild.toolsReady(this) && !game.equals(BuildService.pending(this))) {
            // The downloaded packages' licences, each named once.
            StringBuilder notices = new StringBuilder();
            try {
                // The LinkedHashSet keeps the first-seen order and skips a package name that is
                // already listed. Each line shows the package's first and second fields and its
                // sixth field with underscores turned into spaces.
                java.util.Set<String> shown = new java.util.LinkedHashSet<>();
                for (String[] pkg : PhoneBuild.packages(this)) {
                    if (shown.add(pkg[0])) {
                        notices.append("\n \u00b7 ").append(pkg[0]).append(' ')
                                .append(pkg[1]).append(" - ").append(pkg[5].replace('_', ' '));
                    }
                }
            } catch (java.io.IOException ignored) {}
            // Only used to show the core count next to the time estimate.
            int cores = Runtime.getRuntime().availableProcessors();
            String message = "Experimental. The app builds "
                    + DiscCheck.game(game).name + "'s code pack here from your disc,"
                    + " as the PC build does: it recompiles the game's executable to"
                    + " C++ and compiles that." + "\n\n"
                    + "\u2022 Time: about 5-10 minutes on a recent flagship, up to 30"
                    + " on slower phones (" + cores + " cores here).\n"
                    + "\u2022 Space: about 1 GB free while it runs; afterwards only the"
                    + " pack (~40 MB) and the compiler (~220 MB, deletable in this"
                    + " menu) stay.\n"
                    + "\u2022 Keep the phone charging. The screen may turn off; a"
                    + " notification shows the progress. If the phone gets too hot it"
                    + " pauses. If it stops, tap the row again: it goes on where it was.\n\n"
                    + "First it downloads the compiler once ("
                    + (PhoneBuild.downloadSize(this) >> 20) + " MB): Termux's official"
                    + " clang/LLVM packages from "
                    + "https://packages-cf.termux.dev/apt/termux-main/"
                    + " (checked against SHA-256 sums in this app). Licences:"
                    + notices.toString() + "\n"
                    + "Nothing from your disc leaves the phone; nothing of the game"
                    + " is downloaded.";
            Dialogs.fit(new AlertDialog.Builder(this,
                            android.R.style.Theme_DeviceDefault_Dialog_Alert)
                    .setTitle("Build the code pack on this phone").setMessage(message)
                    .setPositiveButton("Build", (d, w) -> {
                        // The build starts only from the dialog's Build button; Cancel leaves
                        // everything as it was.
                        BuildService.start(this, game);
                        refresh();
                    })
                    .setNegativeButton("Cancel", null).show());
            return;
        }
        // The tools are already present or this game's build is resuming, so the build starts with
        // no dialog.
        BuildService.start(this, game);
        refresh();
    }

    private String lsfgState() {
        // A copy or search note wins; otherwise the row shows on/off, the multiplier, the flow and
        // the copy's size in whole KB.
        if (lsfgNote != null) return lsfgNote;
        if (!Lsfg.installed(this)) {
            return "No Lossless.dll yet: find it in a folder or choose the file below";
        }
        return (Lsfg.on(this)
                ? "\u2713 On: x" + Lsfg.multiplier(this) + ", flow " + Lsfg.flow(this) + " %"
                : "Off") + " \u00b7 Lossless.dll "
                + (Lsfg.privateCopy(this).length() / 1024) + " KB";
    }

    private static String size(long bytes) {
        // Up to 1 GiB the size is in whole MB, truncated; at or above, GB with one decimal and
        // Locale.ROOT, so the point is always '.'. For example 524,288,000 gives "500 MB" and
        // 1,610,612,736 gives "1.5 GB".
        if (bytes >= 1L << 30) {
            return String.format(java.util.Locale.ROOT, "%.1f GB", bytes / 1073741824.0);
        }
        return (bytes >> 20) + " MB";
    }

    // === Menu actions =========================================================

    private void refresh() {
        // Loads the three snapshots the row lambdas read (INI values, running flag, locked
        // settings) before repainting, so every row is drawn from the same state.
        ini = VcsIni.read(this);
        gameRunning = VcsIni.gameRunning(this);
        lockedIni = VcsIni.lockedForGame(this);
        // updates must already exist, which is why buildMenu runs before the first refresh.
        menu.setBuildTag(versionName() + " \u00b7 android@5e4616039a"
                + updates.cornerNote());
        DiscCheck.Game game = GameFiles.libraryGameInfo(this);
        // With a game choice there is no title, just the switch with names and upper-cased ids;
        // without one, the title names the game unless it is DiscCheck.VCS.
        if (GameFiles.canChooseGame()) {
            // The header's game switch: the games' names and their short ids.
            String[] names = new String[choiceCount()];
            String[] chips = new String[choiceCount()];
            for (int i = 0; i < GAMES.length; i++) {
                names[i] = GAMES[i].name;
                // Locale.ROOT keeps the upper-casing independent of the phone's language.
                chips[i] = GAMES[i].id.toUpperCase(Locale.ROOT);
            }
            menu.setHeaderTitle(null);
            // The switch is enabled only under the same conditions as the Game row: no refusal
            // note and not busy.
            menu.setGameSwitch(names, chips, gameIndex(),
                    gameSwitchNote() == null && !busy);
        } else {
            menu.setHeaderTitle(game == DiscCheck.VCS ? null
                    : getString(R.string.app_name) + " \u00b7 " + game.name);
            menu.setGameSwitch(null, null, 0, false);
        }
        menu.refresh();
        // While the game runs (and we're in front), poll so the rows follow it.
        ui.removeCallbacks(recheck);
        if (gameRunning && resumed) ui.postDelayed(recheck, 1500);
    }

    /**
     * One Runnable instance, so removeCallbacks in refresh and onPause finds the one that was
     * posted.
     */
    private final Runnable recheck = this::refresh;

    /** Opens the system file picker. */
    private void pick(int request) {
        // Any MIME type is accepted; what the file really is gets checked after the pick.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(intent, request);
    }

    /** Asks for the folder that holds Lossless.dll, with read access that can be kept. */
    private void pickLsfgFolder() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // Suggests Lsfg.documentsUri() as the picker's first location; the flags ask for read
        // access that can be made persistent.
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Lsfg.documentsUri());
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        startActivityForResult(intent, PICK_LSFG_FOLDER);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // The saves and mods menus get the first look; a result either claims goes no further.
        if (saves.onResult(request, result, data)) return;
        if (mods.onResult(request, result, data)) return;
        // Cancelled picks and results without a URI end here.
        if (result != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        if (request == SAVE_REPORT) {
            saveReport(uri);
        } else if (request == PICK_DISC) {
            checkDisc(uri);
        } else if (request == PICK_LIBRARY) {
            importLibrary(uri);
        } else if (request == PICK_LSFG) {
            importLsfg(uri);
        } else if (request == PICK_LSFG_FOLDER) {
            grantLsfgFolder(uri);
        }
    }

    /** Game log and crash report: save it, or share it (the shared copy is
     *  size-capped). */
    private void reportMenu() {
        // Share builds a shortened report; Save first asks for a file through the document
        // creator, whose result comes back as SAVE_REPORT.
        Dialogs.fit(new AlertDialog.Builder(this,
                android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("Game log and crash report")
                .setMessage(CrashReport.lastRunSummary(this)
                        + "\n\nThe report: this phone (model, chip, Android version),"
                        + " the app's version and the game's log from the last two"
                        + " runs. No game data, nothing from your disc. Save it to a"
                        + " file, or share it (long logs are cut there).")
                .setNegativeButton("Share\u2026", (d, w) -> shareReport())
                .setPositiveButton("Save to a file\u2026", (d, w) -> {
                    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("text/plain");
                    // The suggested file name carries the date and minute in Locale.ROOT digits.
                    intent.putExtra(Intent.EXTRA_TITLE, "gta-stories-report-"
                            + new java.text.SimpleDateFormat("yyyyMMdd-HHmm",
                            java.util.Locale.ROOT).format(new java.util.Date()) + ".txt");
                    startActivityForResult(intent, SAVE_REPORT);
                })
                .setNeutralButton("Close", null).show());
    }

    private void reportNote(String note) {
        // Callable from worker threads: the note and the refresh always run on the UI thread.
        runOnUiThread(() -> {
            reportNote = note;
            refresh();
        });
    }

    private void shareReport() {
        reportNote("Making the report\u2026");
        new Thread(() -> {
            // The report is built and shortened on a worker thread; the cap passed to
            // CrashReport.shortened is 409600.
            String report = CrashReport.shortened(CrashReport.build(this),
                    409600);
            runOnUiThread(() -> {
                // The progress note is cleared before the chooser opens, so the row shows the last
                // run's summary again.
                reportNote = null;
                refresh();
                Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_SUBJECT,
                                getString(R.string.app_name) + " crash report")
                        .putExtra(Intent.EXTRA_TEXT, report);
                // Without a share target, the exception becomes a row note rather than ending the
                // activity.
                try {
                    startActivity(Intent.createChooser(send, "Share the report"));
                } catch (RuntimeException e) {
                    // No share target: say so on this row instead of crashing
                    // the launcher.
                    reportNote("\u2717 Couldn't share (" + e.getClass().getSimpleName()
                            + "): save it to a file instead");
                }
            });
        }, "report").start();
    }

    private void saveReport(Uri uri) {
        reportNote("Saving the report\u2026");
        new Thread(() -> {
            // Saved in full, unlike the shared copy.
            String report = CrashReport.build(this);
            // Mode "wt" truncates an existing document, so an overwritten file doesn't keep a
            // longer old tail.
            try (java.io.OutputStream out = getContentResolver()
                    .openOutputStream(uri, "wt")) {
                if (out == null) throw new java.io.IOException("no stream");
                out.write(report.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                // The KB figure counts the report's characters divided by 1024, not the UTF-8
                // bytes written.
                reportNote("\u2713 Saved " + displayName(uri)
                        + " (" + (report.length() / 1024) + " KB)");
            } catch (java.io.IOException | RuntimeException e) {
                android.util.Log.w("vcs", "[report] save: " + e);
                reportNote("\u2717 Couldn't save the report: " + e.getMessage());
            }
        }, "report").start();
    }

    /** The picked document's display name, or the URI's last segment. */
    private String displayName(Uri uri) {
        // Any failure of the query, or an empty cursor, falls through to the URI's last path
        // segment.
        try (android.database.Cursor cursor = getContentResolver().query(uri,
                new String[] { android.provider.OpenableColumns.DISPLAY_NAME },
                null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) return cursor.getString(0);
        } catch (Exception ignored) {
        }
        return uri.getLastPathSegment();
    }

    private void checkDisc(Uri uri) {
        try {
            // A persistent grant lets the disc be opened after a restart; without one, the check
            // below still works on the picker's temporary grant.
            getContentResolver().takePersistableUriPermission(uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (SecurityException ignored) {
            // Some providers grant temporary access only.
        }
        String name = displayName(uri);
        // busy and the progress note are set and drawn before the thread starts, so no second pick
        // can start meanwhile.
        busy = true;
        discNote = "Checking " + name + "\u2026";
        refresh();
        new Thread(() -> {
            DiscCheck.Result result;
            // Both the descriptor and the stream are closed by try-with-resources. Any failure to
            // open or read becomes a failed result with the "not_found" id and the exception's
            // message.
            try (ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(uri, "r");
                 FileInputStream in = new FileInputStream(pfd.getFileDescriptor())) {
                result = DiscCheck.check(in.getChannel(), name);
            } catch (IOException | RuntimeException e) {
                result = new DiscCheck.Result(false, "not_found",
                        "Can't open it (" + e.getMessage() + ").");
            }
            // An effectively final copy, so the posted lambda can capture it.
            DiscCheck.Result out = result;
            ui.post(() -> {
                // setDisc may switch the selected game to the disc's own game; comparing the id
                // before and after tells whether to fade to the new palette.
                String before = GameFiles.game(this);
                GameFiles.setDisc(this, uri, name, out.ok, out.game);
                if (!before.equals(GameFiles.game(this))) {
                    // The disc's own game took over: repaint to its colours,
                    // like a drop-down switch.
                    Palette.fadeTo(GameFiles.game(this), () -> {
                        waves.invalidate();
                        menu.invalidate();
                        root.setBackgroundColor(0xFF000000 | Palette.GLASS);
                    });
                }
                // Cleared only after the disc is stored, so rows never see the new disc while
                // still marked busy.
                busy = false;
                // A passing disc clears the note, so the row shows the computed state with its ✓
                // or ✗.
                discNote = out.ok ? null : "\u2717 " + out.message;
                refresh();
            });
        }).start();
    }

    private void importLibrary(Uri uri) {
        // The flow is copy to a .part file, validate it, then rename it into the chosen game's
        // library path.
        busy = true;
        libraryNote = "Importing\u2026";
        refresh();
        new Thread(() -> {
            File dir = new File(getFilesDir(), "game");
            File part = new File(dir, "libvcs_game.so.part");
            String problem = null;
            String importedGame = null;
            try {
                dir.mkdirs();
                // Removes a .part left over from an earlier, interrupted import before writing a
                // new one.
                part.delete();
                try (InputStream raw = getContentResolver().openInputStream(uri);
                     InputStream in = unpacked(raw);
                     FileOutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[1024 * 1024];
                    int n;
                    while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
                }
                // Checks run in order and the first problem stops the rest: the file itself, then
                // its stamp, then which game it is for.
                problem = GameFiles.checkLibrary(part);
                if (problem == null) problem = GameFiles.stampProblem(part);
                if (problem == null) {
                    // Store it under the game it is actually for: the picker
                    // offers every file type, so any game's library can come in.
                    importedGame = GameFiles.libraryFileGame(part);
                    if (importedGame == null || DiscCheck.game(importedGame) == null) {
                        problem = "A library of a game this app doesn't know ("
                                + importedGame + ").";
                    } else if (!GameFiles.canChooseGame()
                            && !importedGame.equals(GameFiles.game(this))) {
                        problem = "This personal build runs "
                                + GameFiles.libraryGameInfo(this).name + " only.";
                    }
                }
                if (problem == null) {
                    File dst = GameFiles.gameLibrary(this, importedGame);
                    dst.getParentFile().mkdirs();
                    // A stale load error must not outlive the library it
                    // described.
                    GameFiles.loadError(this).delete();
                    // The previous copy was made read-only on import, so it is made writable
                    // before it is deleted.
                    if (dst.exists()) {
                        dst.setWritable(true);
                        dst.delete();
                    }
                    // Either a failed rename or a failed read-only flag is reported as a storage
                    // problem.
                    if (!part.renameTo(dst) || !dst.setReadOnly()) {
                        problem = "Couldn't store it in the app's folder.";
                    }
                }
            } catch (IOException | RuntimeException e) {
                problem = "Can't read it (" + e.getMessage() + ").";
            } finally {
                // Runs on every path; after a successful rename the .part no longer exists, so
                // this does nothing then.
                part.delete();
            }

            // The game id is handed over only for a stored import; a failure leaves it null so no
            // game switch follows.
            String storedGame = problem == null ? importedGame : null;
            String note = problem;
            ui.post(() -> {
                // busy is cleared before the possible pickGame below, because pickGame refuses a
                // switch while busy.
                busy = false;
                libraryNote = note != null ? "\u2717 " + note : null;
                if (storedGame != null && !storedGame.equals(GameFiles.game(this))) {
                    // The import's own game takes over.
                    if (GameFiles.canChooseGame()) {
                        // pickGame refreshes on its own, so the return avoids a second refresh. If
                        // pickGame refuses, it shows a toast and the imported game isn't selected.
                        pickGame(gameIndexOf(storedGame));
                        return;
                    }
                }
                refresh();
            });
        }).start();
    }

    /** The drop-down index of a game id (the order of {@link #GAMES}). */
    private static int gameIndexOf(String id) {
        // Unknown ids fall back to index 0, as gameIndex does.
        for (int i = 0; i < GAMES.length; i++) {
            if (GAMES[i].id.equals(id)) return i;
        }
        return 0;
    }

    /** The library as picked: gzipped, the first .so inside a .zip, or the
     *  bare file. */
    private static InputStream unpacked(InputStream raw) throws IOException {
        // A null stream from the resolver is turned into an IOException, which importLibrary shows
        // as "Can't read it".
        if (raw == null) throw new IOException("can't open it");
        BufferedInputStream in = new BufferedInputStream(raw, 65536);
        // Only two bytes are read, well inside the mark limit, and reset rewinds them so the
        // chosen decoder sees the file from its start.
        in.mark(4);
        int m1 = in.read();
        int m2 = in.read();
        in.reset();
        // 0x1f 0x8b is the gzip header.
        if (m1 == 0x1f && m2 == 0x8b) return new GZIPInputStream(in, 65536);
        // "PK" starts a zip. The returned stream is positioned at the first non-directory entry
        // whose name ends in .so; for a zip holding readme.txt then lib.so, readme.txt is skipped.
        if (m1 == 'P' && m2 == 'K') {
            java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(in);
            java.util.zip.ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (entry.isDirectory() || !entry.getName().endsWith(".so")) continue;
                return zip;
            }
            throw new IOException("no .so in the .zip");
        }
        // Anything else is read as it is.
        return in;
    }

    private void importLsfg(Uri uri) {
        busy = true;
        // displayName runs on the UI thread here, before the worker starts.
        lsfgNote = "Copying " + displayName(uri) + "\u2026";
        refresh();
        new Thread(() -> {
            String problem = Lsfg.install(this, uri);
            ui.post(() -> {
                busy = false;
                // A fresh copy switches frame generation on.
                if (problem == null && !Lsfg.on(this)) Lsfg.setOn(this, true);
                lsfgNote = problem != null ? "\u2717 " + problem : null;
                refresh();
            });
        }).start();
    }

    /** The folder picked: keep read access to it, make it the one we
     *  search, and find the file in it now. */
    private void grantLsfgFolder(Uri tree) {
        try {
            // Without a persistent grant the folder couldn't be searched later, so the folder
            // isn't stored and nothing is searched.
            getContentResolver().takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (SecurityException e) {
            lsfgNote = "\u2717 The folder's permission could not be kept (" + e.getMessage() + ")";
            refresh();
            return;
        }
        Uri old = Lsfg.tree(this);
        // The previous folder's grant is released only when a different folder was picked; a
        // release failure is ignored.
        if (old != null && !old.equals(tree)) {
            try {
                getContentResolver().releasePersistableUriPermission(old, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (SecurityException ignored) {
            }
        }
        Lsfg.setTree(this, tree);
        // Reports a miss, since the user just picked this folder.
        findLsfg(tree, true);
    }

    /** Copies Lossless.dll out of a folder tree. {@code report} shows a miss
     *  on the row; a silent retry does not. */
    private void findLsfg(Uri tree, boolean report) {
        // Skipped with no folder or while other file work runs; the onResume auto-search can
        // therefore be dropped when busy.
        if (tree == null || busy) return;
        busy = true;
        lsfgNote = "Looking for Lossless.dll in " + Lsfg.treeName(tree) + "\u2026";
        refresh();
        new Thread(() -> {
            String problem;
            // The search and the copy both run on the worker thread; the outcome is logged whether
            // or not it is shown.
            Uri found = Lsfg.findInTree(this, tree);
            if (found == null) {
                problem = "No Lossless.dll in " + Lsfg.treeName(tree) + " or its folders";
            } else {
                problem = Lsfg.install(this, found);
            }
            Log.i("vcs", "[launcher] Lossless.dll search in " + Lsfg.treeName(tree)
                    + ": " + (problem == null ? "copied" : problem));
            ui.post(() -> {
                busy = false;
                if (problem == null && !Lsfg.on(this)) Lsfg.setOn(this, true);
                // With report false, a miss or a copy error leaves no note, so the row shows the
                // plain state.
                lsfgNote = problem != null && report ? "\u2717 " + problem : null;
                refresh();
            });
        }).start();
    }

    /** Deletes the pushed test copy after an explicit confirmation naming
     *  exactly what is going. */
    private void confirmDeleteCopy() {
        // Nothing to confirm when no pushed copy exists.
        File pushed = GameFiles.pushedDisc(this);
        if (pushed == null) return;
        AlertDialog dialog = new AlertDialog.Builder(this,
                android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("Delete the test copy?")
                .setMessage("Deletes " + pushed.getName() + " (" + size(pushed.length())
                        + ") from the app's folder in Android/data. The disc you chose ("
                        + GameFiles.discName(this) + ") stays where it is. This can't be"
                        + " undone.")
                .setNegativeButton("Keep it", null)
                .setPositiveButton("Delete", (d, w) -> {
                    // The pushed file captured when the dialog opened is the one deleted. A failed
                    // delete leaves a note on the disc row; a successful one clears it.
                    boolean ok = pushed.delete();
                    android.util.Log.i("vcs", "[launcher] test copy " + pushed
                            + (ok ? " deleted" : " NOT deleted"));
                    discNote = ok ? null : "\u2717 Couldn't delete " + pushed.getName();
                    refresh();
                })
                .create();
        // Focus starts on "Keep it": only a deliberate press deletes.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_NEGATIVE).requestFocus());
        dialog.show();
        // Dialogs.fit runs after show(), once the dialog's window exists.
        Dialogs.fit(dialog);
    }

    /** The stats overlay's items in a scrolling dialog; closing it refreshes
     *  the menu. */
    private void statsItems() {
        // StatsOverlay fills this layout with its own setting views; the scroll view lets a long
        // list fit small screens.
        android.widget.LinearLayout content = new android.widget.LinearLayout(this);
        content.setOrientation(android.widget.LinearLayout.VERTICAL);
        // 16 dp in pixels; at density 2.75 this is 44 px, with half of that, 22 px, at the top and
        // nothing at the bottom.
        int pad = Math.round(16 * getResources().getDisplayMetrics().density);
        content.setPadding(pad, pad / 2, pad, 0);
        StatsOverlay.addSettings(this, content, null);
        android.widget.ScrollView scroll = new android.widget.ScrollView(this);
        scroll.addView(content);
        Dialogs.fit(new AlertDialog.Builder(this,
                        android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("Stats overlay").setView(scroll)
                .setPositiveButton("Close", null)
                .setOnDismissListener(d -> refresh()).show());
    }

    // === Host callbacks =======================================================

    @Override public void play() {
        // The key that starts the game follows the same readiness and busy checks as the Play
        // row's enabled state.
        if (bothMode()) {
            if (storiesReady() && !busy) playStories();
        } else if (ready() && !busy) {
            play(false);
        }
    }

    private void play(boolean smokeTest) {
        // smokeTest true opens the test scene instead of the game.
        Intent intent = new Intent(this, VCSActivity.class);
        intent.putExtra("smokeTest", smokeTest);
        // Name the selected game explicitly.
        intent.putExtra("game", GameFiles.game(this));
        startActivity(intent);
    }

    /** Whether the selected game can start now. */
    boolean canPlay() { return ready() && !busy; }

    // === Both cities (experimental) ===========================================

    private boolean storiesReady() {
        // A chosen or pushed disc counts for each of DiscCheck.LCS and DiscCheck.VCS, with no
        // check of whether it passed or matches a library.
        return (GameFiles.disc(this, DiscCheck.LCS.id) != null
                || GameFiles.pushedDisc(this, DiscCheck.LCS.id) != null)
                && (GameFiles.disc(this, DiscCheck.VCS.id) != null
                || GameFiles.pushedDisc(this, DiscCheck.VCS.id) != null);
    }

    /**
     * A ready line when both discs are present; otherwise what is still missing.
     */
    private String storiesReadiness() {
        if (storiesReady()) return "\u2713 Ready \u00b7 Liberty City + Vice City";
        return "\u2717 Disc missing: " + storiesNeedNote();
    }

    private String storiesNeedNote() {
        boolean lcs = GameFiles.disc(this, DiscCheck.LCS.id) != null
                || GameFiles.pushedDisc(this, DiscCheck.LCS.id) != null;
        boolean vcs = GameFiles.disc(this, DiscCheck.VCS.id) != null
                || GameFiles.pushedDisc(this, DiscCheck.VCS.id) != null;
        // Names both discs, or the one that is absent; when neither flag is false the last branch
        // is taken.
        String need = !lcs && !vcs ? "both discs"
                : !lcs ? "the Liberty City Stories disc"
                        : "the Vice City Stories disc";
        return "Choose " + need + " first: switch to LCS or VCS at the"
                + " top and pick each disc under Disc.";
    }

    /** Starts both cities in one game, led by Liberty City. */
    private void playStories() {
        // Led by DiscCheck.LCS: that id goes in the "game" extra, with the "stories" flag set.
        Intent intent = new Intent(this, VCSActivity.class);
        intent.putExtra("game", DiscCheck.LCS.id);
        intent.putExtra("stories", true);
        android.util.Log.i("vcs", "[launcher] both cities");
        startActivity(intent);
    }

    /** Starts the selected game and loads the given save slot. */
    void playSlot(int slot) {
        // The slot is passed with the selected game's id; VCSActivity does the loading.
        Intent intent = new Intent(this, VCSActivity.class);
        intent.putExtra("loadSlot", slot);
        intent.putExtra("game", GameFiles.game(this));
        android.util.Log.i("vcs", "[launcher] start from slot " + slot);
        startActivity(intent);
    }

    private String versionName() {
        // A failed lookup shows "?" in the build tag instead of stopping the launcher.
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "?";
        }
    }

    // === Keys, resume and back navigation =====================================

    // The menu sees every key first and consumes what it drives.
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // Keys the menu uses for navigation are consumed here; the rest go on to the normal
        // dispatch.
        if (menu.handleKey(event)) return true;
        return super.dispatchKeyEvent(event);
    }

    @Override public void onBackPressed() {
        // Back goes through the menu first; only then may it leave the title.
        if (!menu.back()) super.onBackPressed();
    }

    @Override protected void onResume() {
        super.onResume();
        // The build service may call its listener off the main thread; posting moves the refresh
        // onto the UI thread.
        BuildService.listener = () -> ui.post(this::refresh);
        // Set before refresh(), so that refresh can already schedule the poll when the game is
        // running.
        resumed = true;
        waves.setRunning(true);
        refresh();
        // Once, search the remembered folder if no copy is installed.
        Uri tree = Lsfg.tree(this);
        // The flag is set before the search starts, so later resumes don't search again even if
        // this one finds nothing.
        if (tree != null && !Lsfg.installed(this) && !autoFindTried) {
            autoFindTried = true;
            findLsfg(tree, false);
        }
        // Passed on to the update rows once the launcher is back in front.
        updates.onResume();
    }

    @Override protected void onPause() {
        // Stops the game-running poll, the wave animation and the build's refreshes while the
        // launcher isn't in front.
        resumed = false;
        // Cleared here so the build service doesn't call into a launcher that isn't in front;
        // onResume installs it again.
        BuildService.listener = null;
        ui.removeCallbacks(recheck);
        waves.setRunning(false);
        super.onPause();
    }
}
