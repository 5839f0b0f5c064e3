/*
 * Drives the Disc category end to end. Each test starts the launcher through Launcher.start, taps
 * a row, answers the system picker with a temporary file served through LocalDocuments, then polls
 * until the background check has posted its verdict into the row text. The assertions read that
 * row text, the game that GameFiles reports, and the files left in the app's storage, so they
 * check both what the player sees and what is kept. Files come from TestFiles helpers and a
 * per-test TemporaryFolder, which JUnit deletes after each test.
 */
package io.github.soltavan.vcsrecomp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import io.github.soltavan.vcsrecomp.stub.LocalDocuments;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.function.Supplier;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The Disc category: choosing the disc image, importing the game library, the test copy. */
@RunWith(RobolectricTestRunner.class)
public class LauncherDiscTest {
    /**
     * A fresh folder for each test, so disc images and libraries from one test never reach the
     * next; pick serves files from it through document URIs.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Launcher.row matches an exact label first and otherwise the first shown row starting with
     * the text, so these prefixes are enough and the real labels' trailing parts need not be spelt
     * here.
     */
    private static final String DISC = "Choose disc image";
    private static final String LIBRARY = "Import game library";

    /** Taps the row, answers the picker with the file and waits for the row to settle. */
    private static String pick(LauncherActivity a, String row, File file) {
        // The tap opens the picker for a result, and answerPicker needs that pending request, so
        // tapping must come before answering.
        Launcher.tap(a, row);
        Launcher.answerPicker(a, LocalDocuments.documentUri(file));
        // The value goes in as a supplier so that settle can re-read the row on each poll instead
        // of keeping the first reading.
        return settle(() -> Launcher.value(a, row));
    }

    /** The row's value once the worker has posted back (its note no longer ends in "…"). */
    private static String settle(Supplier<String> value) {
        // Launcher.await gives up after 20 s without failing, so a row still ending in the
        // ellipsis is returned and the caller's assertion reports it.
        Launcher.await(() -> !value.get().endsWith("\u2026"));
        return value.get();
    }

    @Test public void chooseDiscImage() throws IOException {
        LauncherActivity a = Launcher.start();
        // A fresh start has lcs as its game, which is why picking the other game's disc below can
        // be seen to switch it.
        assertEquals("lcs", GameFiles.game(a));
        // The other game's disc names its game and switches to it.
        String row = pick(a, DISC, TestFiles.iso(tmp.getRoot(), "SLUS_215.90"));
        // The disc built with serial SLUS_215.90 is reported as Vice City Stories, and choosing it
        // switches the game to vcs.
        assertEquals("\u2713 SLUS_215.90.iso \u00b7 Vice City Stories", row);
        assertEquals("vcs", GameFiles.game(a));

        File notes = tmp.newFile("notes.iso");
        // Text with an .iso name: the name alone does not pass the check, so the row refuses it.
        Files.write(notes.toPath(), "my shopping list".getBytes());
        row = pick(a, DISC, notes);
        // Only the start of the message is compared, and the row is passed as the assertion
        // message so that a failure shows all of it.
        assertTrue(row, row.startsWith("\u2717 notes.iso is not a disc image (.iso)"));
    }

    @Test public void refusedDiscLeavesPlayWithoutDisc() throws IOException {
        LauncherActivity a = Launcher.start();
        // An accepted disc but no library imported yet, so Play reports the missing library
        // instead of being ready.
        pick(a, DISC, TestFiles.iso(tmp.getRoot(), "SLUS_214.23"));
        String play = Launcher.value(a, "Play");
        assertTrue(play, play.contains("No game library"));

        // Another PS2 game's disc replaces the chosen one and says which it is.
        String row = pick(a, DISC, TestFiles.iso(tmp.getRoot(), "SLUS_203.62"));
        assertTrue(row, row.startsWith("\u2717 SLUS_203.62.iso is another PS2 disc (SLUS-20362)"));
        // The refused disc also clears the earlier, accepted choice, so Play falls back to the
        // no-disc note.
        assertEquals("\u2717 No disc yet: choose one under Disc", Launcher.value(a, "Play"));
    }

    @Test public void importGameLibrary() throws IOException {
        LauncherActivity a = Launcher.start();
        // A library for lcs from TestFiles, in a folder of its own so its file name cannot clash
        // with the libraries made later.
        File so = TestFiles.library(tmp.newFolder(), "lcs");
        // The tiny test library rounds down to 0 MB; the row's note is the whole check of the
        // import's verdict.
        assertEquals("\u2713 Imported: Liberty City Stories (0 MB)", pick(a, LIBRARY, so));
        File stored = GameFiles.gameLibrary(a, "lcs");
        // Kept read-only (root, which runs some test machines, could write it all the same).
        assertFalse(Files.getPosixFilePermissions(stored.toPath())
                .contains(PosixFilePermission.OWNER_WRITE));

        // Gzipped: the other game's library, which switches to its game.
        File gz = tmp.newFile("vcs.so.gz");
        // Try-with-resources closes the gzip stream, which writes its trailer before the picker
        // hands the file over.
        try (OutputStream out = new GZIPOutputStream(new FileOutputStream(gz))) {
            Files.copy(TestFiles.library(tmp.newFolder(), "vcs").toPath(), out);
        }
        assertEquals("\u2713 Imported: Vice City Stories (0 MB)", pick(a, LIBRARY, gz));
        assertEquals("vcs", GameFiles.game(a));

        // Zipped, after a file that isn't the library: the first .so is taken, replacing the copy.
        File zip = tmp.newFile("pack.zip");
        File fresh = TestFiles.library(tmp.newFolder(), "vcs");
        // README.txt comes first, so the import has to pass over entries until it reaches the .so,
        // which here sits in a subfolder.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("README.txt"));
            out.write("read me".getBytes());
            out.putNextEntry(new ZipEntry("build/libvcs_game.so"));
            Files.copy(fresh.toPath(), out);
        }
        // Deleting the stored copy first makes the isFile check below prove that this zip import
        // wrote it, not the earlier gzip one.
        GameFiles.gameLibrary(a, "vcs").delete();
        assertEquals("\u2713 Imported: Vice City Stories (0 MB)", pick(a, LIBRARY, zip));
        assertTrue(GameFiles.gameLibrary(a, "vcs").isFile());

        File text = tmp.newFile("libvcs_game.txt");
        Files.write(text.toPath(), "no code in here at all".getBytes());
        // A file with no ELF header is refused; the isFile check after it shows that a refusal
        // leaves the library stored earlier in place.
        assertEquals("\u2717 Not a library (no ELF header): pick the libvcs_game.so your PC"
                + " build made.", pick(a, LIBRARY, text));
        assertTrue(GameFiles.gameLibrary(a, "vcs").isFile());
    }

    @Test public void libraryRefusals() throws IOException {
        LauncherActivity a = Launcher.start();
        // An ELF file whose stamp, built from GameFiles' prefixes, gives interface 2 for lcs, so
        // the refusal names interface 2.
        File old = TestFiles.elf(tmp.newFile("old.so"),
                GameFiles.STAMP_PREFIX + "2 " + GameFiles.STAMP_GAME + "lcs");
        String row = pick(a, LIBRARY, old);
        assertTrue(row, row.startsWith(
                "\u2717 Game library built for another version (interface 2"));

        // A well-formed library for gta3, a game the app does not list, is refused by its game
        // name.
        row = pick(a, LIBRARY, TestFiles.library(tmp.newFolder(), "gta3"));
        assertEquals("\u2717 A library of a game this app doesn't know (gta3).", row);

        File zip = tmp.newFile("docs.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("README.txt"));
            out.write("read me".getBytes());
        }
        assertEquals("\u2717 Can't read it (no .so in the .zip).", pick(a, LIBRARY, zip));
        // Nothing refused is kept, and no half-copied file stays behind.
        assertFalse(GameFiles.gameLibrary(a, "lcs").exists());
        // Counting the entries of files/game covers all three refusals at once, whatever temporary
        // names the import uses.
        assertEquals(0, new File(a.getFilesDir(), "game").list().length);
    }

    @Test public void deleteTheTestCopy() throws IOException {
        LauncherActivity a = Launcher.start();
        // A disc copied as disc.iso into the app's external files folder, the file the Delete the
        // test copy row reports on; the disc chosen next is the one in the temp folder, so this
        // copy is not the one in use.
        File pushed = new File(a.getExternalFilesDir(null), "disc.iso");
        File disc = TestFiles.iso(tmp.getRoot(), "SLUS_215.90");
        Files.copy(disc.toPath(), pushed.toPath());
        pick(a, DISC, disc);
        assertEquals("disc.iso in the app's folder, 0 MB, not used",
                Launcher.value(a, "Delete the test copy"));

        Launcher.tap(a, "Delete the test copy");
        // The confirmation names the file before anything is deleted; only its positive button
        // deletes it.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(ask).getMessage().toString().startsWith("Deletes disc.iso"));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs whatever the click posted to the main looper before the file and the menu are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(pushed.exists());
        // Deleting the copy leaves the chosen disc in the Disc row.
        assertTrue(Launcher.value(a, DISC).startsWith("\u2713 SLUS_215.90.iso"));
        // Once the copy is gone its row is hidden, checked over the shown rows of every category.
        assertFalse(Launcher.menu(a).categories.stream().flatMap(c -> c.items.stream())
                .anyMatch(i -> i.shown && i.label.equals("Delete the test copy")));
    }
}
