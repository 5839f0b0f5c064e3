/*
 * Starts the launcher through the Launcher helpers and drives its menu with key events, controller
 * buttons, touches and picker answers. It then checks the rows' text and the stored settings, read
 * back through GameFiles, VcsIni, TouchControls, Lsfg and StatsOverlay. Some tests set up outside
 * state first: gameRuns registers a running game process and cycles the activity through pause and
 * resume so the launcher sees it, and the controls test adds a gyroscope before starting. Rows are
 * found by label or prefix, so a renamed label fails with "no row".
 */
package io.github.soltavan.vcsrecomp;

import static io.github.soltavan.vcsrecomp.Launcher.answerPicker;
import static io.github.soltavan.vcsrecomp.Launcher.choose;
import static io.github.soltavan.vcsrecomp.Launcher.press;
import static io.github.soltavan.vcsrecomp.Launcher.tap;
import static io.github.soltavan.vcsrecomp.Launcher.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import io.github.soltavan.vcsrecomp.stub.LocalDocuments;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The launcher's own jobs (start, game switch, settings, controls, frame generation), driven
 *  through the menu as a person would, and the menu's rules. */
@RunWith(RobolectricTestRunner.class)
public class LauncherMenuTest {
    /**
     * A fresh folder for each test; only the busy and frame-generation tests write files into it.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The label of the selected row, looked up through the menu's selected category and item
     * indices.
     */
    private static String selected(MenuView m) {
        return m.categories.get(m.selectedCategory()).items.get(m.selectedItem()).label;
    }

    private static void gameRuns() {
        ActivityManager.RunningAppProcessInfo game = new ActivityManager.RunningAppProcessInfo();
        // A process named like the app's :game process, which is what the launcher's running-game
        // check finds among the running processes.
        game.processName = "io.github.soltavan.vcsrecomp:game";
        // Robolectric's ActivityManager shadow then lists this single process.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class))
                .setProcesses(Collections.singletonList(game));
        // The player comes back from the game to the launcher.
        Launcher.controller.pause().resume();
    }

    @Test public void start_showsTheMenuDrivenByKeysControllerAndTouch() {
        LauncherActivity a = Launcher.start();
        MenuView m = Launcher.menu(a);
        List<String> names = new ArrayList<>();
        for (MenuView.Category c : m.categories) names.add(c.name);
        // The category order matters to the touch checks below, where About is the eighth category
        // target.
        assertEquals(Arrays.asList("Play", "Disc", "Saves", "Mods", "Settings", "Controls",
                "Frame generation", "About"), names);
        assertEquals("Play", selected(m));
        assertEquals("\u2717 No disc yet: choose one under Disc", value(a, "Play"));

        // Down moves inside the Play category, from its first row to the Game row.
        press(a, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("Game", selected(m));
        // The shoulder buttons change category: R1 goes to the next one, L1 to the one before.
        press(a, KeyEvent.KEYCODE_BUTTON_R1);
        assertEquals("Disc", m.categories.get(m.selectedCategory()).name);
        press(a, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("Import game library (code pack)\u2026", selected(m));
        // The place survives a recreation (a turned phone).
        m = Launcher.menu(a = Launcher.controller.recreate().get());
        assertEquals("Import game library (code pack)\u2026", selected(m));
        // L1 goes back to Play, Down reaches Game, and A opens the row's choices the way Enter
        // does.
        press(a, KeyEvent.KEYCODE_BUTTON_L1);
        press(a, KeyEvent.KEYCODE_DPAD_DOWN);
        press(a, KeyEvent.KEYCODE_BUTTON_A);
        assertNotNull("A opens the Game row's drop-down", m.dropDown);
        // B closes the open drop-down without picking anything.
        press(a, KeyEvent.KEYCODE_BUTTON_B);
        assertNull(m.dropDown);

        // Y switches the game, Start plays only when ready (no disc yet: nothing starts).
        String first = GameFiles.game(a);
        // Y switches to the other game directly, without going through the Game row.
        press(a, KeyEvent.KEYCODE_BUTTON_Y);
        assertNotEquals(first, GameFiles.game(a));
        // Start does nothing here because no disc has been chosen, so no activity is started.
        press(a, KeyEvent.KEYCODE_BUTTON_START);
        assertNull(shadowOf(a).getNextStartedActivity());

        // Touch: the header's chips are the first tap targets drawn (the last chip first), the
        // categories follow.
        Launcher.draw(a);
        // The chips take indices 0 to GAMES.length - 1, drawn last first, and tapping the one at
        // GAMES.length - 1 brings back the game the launcher started on.
        RectF firstChip = m.hitRects.get(DiscCheck.GAMES.length - 1);
        Launcher.touch(a, firstChip.centerX(), firstChip.centerY());
        assertEquals(first, GameFiles.game(a));
        // Drawn again before the next touch, so that hitRects matches the screen after the switch.
        Launcher.draw(a);
        // The category targets follow the chips in order, so GAMES.length + 7 is the eighth
        // category, About.
        RectF about = m.hitRects.get(DiscCheck.GAMES.length + 7);
        Launcher.touch(a, about.centerX(), about.centerY());
        assertEquals("About", m.categories.get(m.selectedCategory()).name);

        // Back with nothing open leaves the launcher.
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test public void switchGame_byTheRow_fadesTheColours() {
        LauncherActivity a = Launcher.start();
        String first = GameFiles.game(a);
        // Takes whichever of the first two games is not the current one, so the test holds
        // whatever game the launcher starts with.
        DiscCheck.Game other = DiscCheck.GAMES[0].id.equals(first) ? DiscCheck.GAMES[1]
                : DiscCheck.GAMES[0];
        choose(a, "Game", other.name);
        assertEquals(other.id, GameFiles.game(a));
        assertEquals(other.name, value(a, "Game"));
        // Half a second of looper and real time lets the colour fade finish, after which the
        // palette constant equals the new game's teal.
        Launcher.idle(500);
        assertEquals(Palette.of(other.id).teal, Palette.TEAL);
    }

    @Test public void switchGame_isRefusedWhileBusyOrWhileTheGameRuns() throws Exception {
        LauncherActivity a = Launcher.start();
        String first = GameFiles.game(a);
        File notADisc = tmp.newFile("notes.txt");
        Files.write(notADisc.toPath(), "not a disc".getBytes());
        tap(a, "Choose disc image");
        // A text file for the disc check; the check is only needed to keep the launcher busy.
        answerPicker(a, LocalDocuments.documentUri(notADisc));
        // The check runs; its answer waits for the main thread, so the launcher is busy now.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_Y));
        // The Y key-down was dispatched without idling the looper, so the check's answer is still
        // queued when Y arrives and the launcher answers with the busy toast.
        assertEquals("Busy\u2026", ShadowToast.getTextOfLatestToast());
        assertEquals(first, GameFiles.game(a));
        // Waits for the check to finish, so the refusal that follows comes from the running game
        // alone.
        Launcher.await(() -> !value(a, "Choose disc image").endsWith("\u2026"));

        gameRuns();
        press(a, KeyEvent.KEYCODE_BUTTON_Y);
        assertEquals("The game is running: quit it first to switch games.",
                ShadowToast.getTextOfLatestToast());
        assertEquals(first, GameFiles.game(a));
        // While the game runs, the Game row itself is switched off.
        assertFalse(Launcher.item(a, "Game").on);
    }

    @Test public void settings_presetIniRowAndStatsOverlay() {
        LauncherActivity a = Launcher.start();
        // Authentic sets the frame rate in the ini the game reads to 30.
        choose(a, "Graphics preset", "Authentic");
        assertEquals("Authentic (PS2)", value(a, "Graphics preset"));
        assertEquals(30, VcsIni.read(a).value(VcsIni.FPS));
        choose(a, "Frame rate cap", "60");
        assertEquals(60, VcsIni.read(a).value(VcsIni.FPS));
        // Changing one value the preset set turns the preset row to Custom.
        assertEquals("Custom", value(a, "Graphics preset"));

        choose(a, "Stats overlay", "On");
        // The items row is tapped after the overlay is switched on.
        tap(a, "Stats overlay items");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        CheckBox tag = findBox(dialog.getWindow().getDecorView(), "Build tag");
        // One click on the Build tag box; the summary asserted below names every item but a build
        // tag.
        tag.performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // idle(0) still runs one 20 ms step, enough for what the OK button posted.
        Launcher.idle(0);
        assertEquals("On: frame rate, GPU, CPU, thermals, battery, memory",
                value(a, "Stats overlay"));
    }

    private static CheckBox findBox(View v, String text) {
        // contentEquals compares with the CharSequence the box shows, which need not be a String.
        if (v instanceof CheckBox && text.contentEquals(((CheckBox) v).getText())) return (CheckBox) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                CheckBox b = findBox(((ViewGroup) v).getChildAt(i), text);
                if (b != null) return b;
            }
        }
        return null;
    }

    @Test public void controls_rowsStoreWhatTheGameReads() {
        // A gyroscope is added before the start, ahead of the gyro rows this test chooses.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        LauncherActivity a = Launcher.start();
        choose(a, "Controller", "Touch only");
        assertEquals("Touch only", value(a, "Controller"));
        choose(a, "On-screen controls", "Off");
        // Off is stored as mode 2.
        assertEquals(2, TouchControls.mode(a));
        choose(a, "Opacity", "30 %");
        // Opacity is stored as a fraction, so 30 % becomes 0.3.
        assertEquals(0.3f, TouchControls.prefs(a).getFloat("opacity", 0), 0.001f);
        choose(a, "Camera", "Drag");
        // The default of 1 given to getInt means a 0 read back can only be the value the Drag
        // choice wrote.
        assertEquals(0, TouchControls.prefs(a).getInt("camera", 1));
        choose(a, "Gyro aiming", "Always");
        choose(a, "Gyro sensitivity", "150 %");
        assertEquals(150, TouchControls.prefs(a).getInt("gyro_sens", 0));
        choose(a, "Phone rumble", "Off");
        // With rumble off its strength row is hidden, so looking it up throws Launcher.row's
        // AssertionError.
        assertThrows(AssertionError.class, () -> Launcher.item(a, "Phone rumble strength"));
        choose(a, "Sprint toggle", "On");
        assertTrue(TouchControls.prefs(a).getBoolean("sprint_toggle", false));
    }

    @Test public void frameGeneration_folderFileOnOffMultiplierFlow() throws Exception {
        File folder = tmp.newFolder("Lossless Scaling");
        // The file sits in a bin subfolder, so the folder search has to look below the picked
        // folder.
        File dll = new File(new File(folder, "bin"), "Lossless.dll");
        dll.getParentFile().mkdirs();
        // 120,000 bytes starting with the letters M and Z; 120000 / 1024 is 117.19, which the row
        // shows as 117 KB.
        byte[] bytes = new byte[120_000];
        bytes[0] = 'M';
        bytes[1] = 'Z';
        Files.write(dll.toPath(), bytes);

        LauncherActivity a = Launcher.start();
        tap(a, "Find Lossless.dll in a folder");
        // A tree URI for the folder, as the system's folder picker answers; the search runs in the
        // background, hence the wait.
        answerPicker(a, LocalDocuments.treeUri(folder));
        Launcher.await(() -> !value(a, "Frame generation").endsWith("\u2026"));
        // Finding the file switches frame generation on with x2 and a flow of 50 %.
        assertEquals("\u2713 On: x2, flow 50 % \u00b7 Lossless.dll 117 KB",
                value(a, "Frame generation"));
        assertEquals("Folder: " + folder.getAbsolutePath(), value(a, "Find Lossless.dll"));

        choose(a, "Multiplier", "3x");
        choose(a, "Flow scale", "75 %");
        assertEquals("\u2713 On: x3, flow 75 % \u00b7 Lossless.dll 117 KB",
                value(a, "Frame generation"));
        choose(a, "Frame generation", "Off");
        // Switching it off keeps the copy, which the row still names.
        assertEquals("Off \u00b7 Lossless.dll 117 KB", value(a, "Frame generation"));

        // A fresh copy from the folder switches it on again.
        tap(a, "Search the folder again");
        Launcher.await(() -> !value(a, "Frame generation").endsWith("\u2026"));
        // Searching the folder again keeps the multiplier and flow chosen before.
        assertEquals("\u2713 On: x3, flow 75 % \u00b7 Lossless.dll 117 KB",
                value(a, "Frame generation"));
        // The private copy is deleted first, so the install checked below must come from the file
        // picker.
        Lsfg.privateCopy(a).delete();
        tap(a, "Choose the file");
        answerPicker(a, LocalDocuments.documentUri(dll));
        Launcher.await(() -> !value(a, "Frame generation").endsWith("\u2026"));
        assertTrue(Lsfg.installed(a));
        // With a copy installed, the row offers to replace it.
        assertEquals("Replace the copy with another Lossless.dll", value(a, "Choose the file"));
    }

    @Test public void dropDown_aGetterOfMinusOneShowsNoChoiceAndStillPicks() {
        Context app = RuntimeEnvironment.getApplication();
        // 5 matches none of the Multiplier choices, so the row shows nothing and the drop-down's
        // index is -1.
        Lsfg.setMultiplier(app, 5);
        LauncherActivity a = Launcher.start();
        assertEquals("", value(a, "Multiplier"));
        tap(a, "Multiplier");
        MenuView m = Launcher.menu(a);
        assertEquals(-1, m.dropDown.index);
        // With no match the cursor starts on the first choice, so one press down reaches the
        // second, 3x.
        assertEquals(0, m.cursor);
        press(a, KeyEvent.KEYCODE_DPAD_DOWN);
        press(a, KeyEvent.KEYCODE_ENTER);
        assertEquals(3, Lsfg.multiplier(a));
        assertEquals("3x", value(a, "Multiplier"));
    }

    @Test public void disabledRow_staysSelectableButNeitherActsNorOpens() {
        LauncherActivity a = Launcher.start();
        // The running game disables rows, yet they can still be selected.
        gameRuns();
        MenuView.Item disc = Launcher.item(a, "Choose disc image");
        assertFalse(disc.on);
        tap(a, "Choose disc image");
        assertEquals("Choose disc image\u2026", selected(Launcher.menu(a)));
        // The disabled row opened no picker.
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        tap(a, "Graphics preset");
        assertNull(Launcher.menu(a).dropDown);
        // The disabled row's help text says why it is off.
        assertTrue(Launcher.item(a, "Graphics preset").helpText.startsWith("The game is running"));
    }

    @Test public void refresh_keepsThePlaceWhenItsRowVanishes() {
        LauncherActivity a = Launcher.start();
        choose(a, "Stats overlay", "On");
        MenuView m = Launcher.menu(a);
        // Moves the place to the row after Stats overlay, its items row.
        m.select(m.selectedCategory(), m.selectedItem() + 1);
        assertEquals("Stats overlay items\u2026", selected(m));
        // The overlay is switched off outside the menu, and refresh then removes the items row
        // while it is selected.
        StatsOverlay.setEnabled(a, false);
        m.refresh();
        // The last row went: the place moves to the row before it.
        assertEquals("Stats overlay", selected(m));
    }
}
