/*
 * Tests the launcher's Saves rows on a Vice City Stories setup made by readyVcs. Each test writes
 * slot files into the game's save folder or builds a save with SaveFiles, answers the document
 * picker through LocalDocuments, and reads the row's text once settle sees the background work
 * finish. Dialogs come from ShadowAlertDialog, and press runs the main looper so each click's work
 * is done before the next check. The cases are starting from a slot, importing a .max in a zip
 * with a backup of the old save, exports that fail their read-back check, and saves of another
 * game or region.
 */
package io.github.soltavan.vcsrecomp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import io.github.soltavan.vcsrecomp.stub.LocalDocuments;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The Saves category: the slot rows, Start from a slot, Import a save, Export. */
@RunWith(RobolectricTestRunner.class)
public class SavesTest {
    /**
     * Holds the picked files; the card itself lives in the app's data folders.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private static final String IMPORT = "Import a save";

    /** Vice City Stories ready to play: its library imported and a pushed copy of its disc. */
    static Context readyVcs() throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        File game = new File(app.getFilesDir(), "game/vcs");
        game.mkdirs();
        TestFiles.library(game, "vcs");
        // The pushed disc copy goes into the external files folder as disc.iso.
        TestFiles.image(new File(app.getExternalFilesDir(null), "disc.iso"), "PLAYSTATION",
                "BOOT2 = cdrom0:\\SLUS_215.90;1\r\n");
        return app;
    }

    /** The game's save folder on the card. */
    private static File card(Context c) {
        // Uses SaveCard to get the path from the game's data folder, the same path the launcher
        // reads.
        return SaveCard.gameDir(GameFiles.dataDir(c, "vcs"), SaveCard.GAME_DIR);
    }

    /** Writes files (name, text) into the save folder, as the game does. */
    private static void onCard(Context c, String... nameAndText) throws IOException {
        card(c).mkdirs();
        for (int i = 0; i < nameAndText.length; i += 2) {
            // Names go through encodeName, so the test files carry the on-disk names the launcher
            // lists.
            Files.write(new File(card(c), SaveCard.encodeName(nameAndText[i])).toPath(),
                    nameAndText[i + 1].getBytes(StandardCharsets.ISO_8859_1));
        }
    }

    private File file(String name, byte[] bytes) throws IOException {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), bytes);
        return f;
    }

    /** The row's value once the worker has posted back (no longer ends in "…"). */
    static String settle(LauncherActivity a, String row) {
        // Unlike PhoneBuildTest.waitFor this does not assert; after a timeout it returns whatever
        // the row shows, and the caller's assert fails.
        Launcher.await(() -> !Launcher.value(a, row).endsWith("\u2026"));
        return Launcher.value(a, row);
    }

    private static AlertDialog dialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no dialog", d);
        return d;
    }

    private static void press(AlertDialog d, int button) {
        d.getButton(button).performClick();
        // Runs the main looper so the click's handler, and any activity start, finish before the
        // next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void startFromASlot() throws IOException {
        Context app = readyVcs();
        onCard(app, "icon.sys", "icon", "2: Vice Point", "second slot");
        LauncherActivity a = Launcher.start();
        // The part of the slot file's name after "2: " becomes the Slot 2 row's value.
        assertEquals("Vice Point", Launcher.value(a, "Slot 2"));

        Launcher.tap(a, "Slot 2");
        assertEquals("Start from slot 2?", shadowOf(dialog()).getTitle().toString());
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(VCSActivity.class.getName(), started.getComponent().getClassName());
        // getIntExtra returns the default 0 when the extra is missing, so a missing slot fails the
        // check against 2.
        assertEquals(2, started.getIntExtra(VCSActivity.EXTRA_LOAD_SLOT, 0));
        assertEquals("vcs", started.getStringExtra(VCSActivity.EXTRA_GAME));
    }

    @Test public void importAMaxInAZip() throws IOException {
        Context app = readyVcs();
        onCard(app, "icon.sys", "old icon", "1: Old Town", "old");
        LauncherActivity a = Launcher.start();
        // The zip holds one .max with three files: icon.sys and two slots.
        File zip = file("vcs save.zip", SaveFiles.zip("save.max", SaveFiles.max(SaveCard.GAME_DIR,
                "icon.sys", "PS2D icon", "1: Vice Point", "slot one", "2: Downtown", "slot two")));

        Launcher.tap(a, IMPORT);
        Launcher.answerPicker(a, LocalDocuments.documentUri(zip));
        settle(a, IMPORT);
        // The confirmation lists the slots on the card and the slots in the picked file, with the
        // file's format.
        String ask = shadowOf(dialog()).getMessage().toString();
        assertTrue(ask, ask.contains("On the card now: 1: Old Town\nFrom vcs save.zip"
                + " (Max Drive (.max)): 1: Vice Point, 2: Downtown"));
        press(dialog(), AlertDialog.BUTTON_POSITIVE);

        String note = settle(a, IMPORT);
        assertTrue(note, note.startsWith("\u2713 Imported 1: Vice Point, 2: Downtown \u00b7 the old"
                + " save is in backups/"));
        assertEquals("slot two", new String(Files.readAllBytes(
                new File(card(app), SaveCard.encodeName("2: Downtown")).toPath())));
        // The old slot 1 is no longer on the card; the backup below holds it.
        assertFalse(new File(card(app), SaveCard.encodeName("1: Old Town")).exists());
        // backups[0] is the backup folder this import made; it holds the encoded folder and slot
        // names.
        File[] backups = new File(GameFiles.dataDir(app, "vcs"), "backups").listFiles();
        assertTrue(new File(backups[0], SaveCard.encodeName(SaveCard.GAME_DIR) + "/"
                + SaveCard.encodeName("1: Old Town")).isFile());
        Launcher.idle(400); // the slot listing is kept for 300 ms
        // refresh reads the slots again, now that the kept listing has expired.
        Launcher.menu(a).refresh();
        assertEquals("Downtown", Launcher.value(a, "Slot 2"));
    }

    @Test public void exportStopsAtTheBlankFormatChecks() throws IOException {
        Context app = readyVcs();
        onCard(app, "icon.sys", "PS2D icon", "1: Vice Point", "slot one");
        LauncherActivity a = Launcher.start();

        Launcher.tap(a, "Export as .psu");
        String title = shadowOf(a).peekNextStartedActivityForResult().intent
                .getStringExtra(Intent.EXTRA_TITLE);
        // The suggested file name begins and ends with fixed text.
        assertTrue(title, title.startsWith("GTA VCS save ") && title.endsWith(".psu"));
        File psu = file("out.psu", new byte[0]);
        Launcher.answerPicker(a, LocalDocuments.documentUri(psu));
        // The read-back check finds no save in the .psu: PS2Save.read's container literals are
        // blank, so every file goes to the zip reader.
        assertEquals("\u2717 Export failed: There is no PS2 save in out.psu.", settle(a, IMPORT));
        // The failed check leaves the picked file at zero bytes.
        assertEquals(0, psu.length());

        Launcher.tap(a, "Export as .zip");
        File zip = file("out.zip", new byte[0]);
        Launcher.answerPicker(a, LocalDocuments.documentUri(zip));
        // The zip reads back, but its files all pass the blank CodeBreaker test and none is one.
        assertEquals("\u2717 Export failed: The CodeBreaker save is cut short.", settle(a, IMPORT));
        assertEquals(0, zip.length());
    }

    @Test public void saveOfAnotherGameOrRegionRefused() throws IOException {
        Context app = readyVcs();
        LauncherActivity a = Launcher.start();
        File lcs = file("lcs.zip", SaveFiles.zip("lcs.max",
                SaveFiles.max(SaveCard.LCS_GAME_DIR, "1: Portland", "lcs slot")));
        Launcher.tap(a, IMPORT);
        Launcher.answerPicker(a, LocalDocuments.documentUri(lcs));
        assertEquals("\u2717 This is a save for another US PS2 disc (SLUS-21423); this port runs"
                + " the US PS2 disc (SLUS-21590) and only reads its saves.", settle(a, IMPORT));
        // The refusal shows in a dialog titled "Not imported" as well as in the row.
        assertEquals("Not imported", shadowOf(dialog()).getTitle().toString());

        File pal = file("pal.zip", SaveFiles.zip("pal.max",
                SaveFiles.max("BESLES-54623GTA40001", "1: Vice Point", "pal slot")));
        Launcher.tap(a, IMPORT);
        Launcher.answerPicker(a, LocalDocuments.documentUri(pal));
        assertTrue(settle(a, IMPORT).startsWith("\u2717 This is a save for a PS2 disc from Europe"
                + " (SLES-54623)"));
        // Neither refusal creates the save folder.
        assertFalse(card(app).exists());
    }

    @Test public void bareMaxStopsAtTheBlankZipCheck() throws IOException {
        readyVcs();
        LauncherActivity a = Launcher.start();
        // A .max picked on its own, with no zip around it.
        File max = file("vcs.max", SaveFiles.max(SaveCard.GAME_DIR, "1: Vice Point", "slot"));
        Launcher.tap(a, IMPORT);
        Launcher.answerPicker(a, LocalDocuments.documentUri(max));
        // Every file passes PS2Save.read's blank zip test, and a lone .max is no zip.
        assertEquals("\u2717 There is no PS2 save in vcs.max.", settle(a, IMPORT));
    }
}
