/*
 * Tests the Mods category through the launcher's menu: mod files are picked through LocalDocuments
 * URIs and either copied into vcs's data folder or kept where they are. The tests then read the
 * lists written in that folder's mods directory, active.txt with its fixed header line and
 * places.txt mapping place names to document URIs. Each test prepares vcs with SavesTest.readyVcs,
 * writes mod files to a temporary folder, adds them with add, and checks row text, dialogs and
 * files. handling and directive build a config line and the directive expected from it, so the
 * expected text comes from the same values.
 */
package io.github.soltavan.vcsrecomp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import io.github.soltavan.vcsrecomp.stub.LocalDocuments;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The Mods category: adding mods, their rows and dialogs, and the lists the game reads. */
@RunWith(RobolectricTestRunner.class)
public class ModsTest {
    /**
     * Mod files are written here and picked back through document URIs; one test moves a file
     * between two of its subfolders.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private static final String ADD = "Import a mod";
    /**
     * Every active.txt written starts with this exact line, so tests compare whole prefixes
     * against it.
     */
    private static final String HEAD = "# written by the mod manager (the launcher's Mods); the game"
            + " reads it at start (src/game/vcs_mods.h)\n";

    /** A VC handling.cfg line: the name, the mass, then the other 31 columns. */
    private static String handling(String name, String mass) {
        // Only the name and mass vary; the other columns are fixed so that directive can build the
        // expected output from the same two values.
        return name + " " + mass + " 2.2 5.0 1.2 0.0 0.0 -0.2 70 0.8 0.8 0.5 5 200.0 30.0 R P"
                + " 11.0 0.5 0 35.0 1.2 0.1 0.3 0.2 105000 0.25 -0.1 0.5 0.3 40002004 1 1\n";
    }

    /** Its directive, up to the first columns. */
    private static String directive(int id, String mass) {
        // The expected text stops after submerged, so tests match it with contains or startsWith;
        // id is the vehicle slot the line was matched to.
        return "handling id=" + id + " mass " + mass + " dimx 2.2 dimy 5.0 comx 0.0 comy 0.0 comz"
                + " -0.2 submerged 70 ";
    }

    private File file(String path, String text) throws IOException {
        File f = new File(tmp.getRoot(), path);
        f.getParentFile().mkdirs();
        // ISO-8859-1 writes each char as exactly one byte, so the binary headers written as Java
        // strings come out byte for byte as written.
        Files.write(f.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
        return f;
    }

    private static File mods(Context c) {
        // The mods folder in vcs's data folder, where active.txt, places.txt, applied.txt,
        // loader_off and each mod's own folder are found.
        return new File(GameFiles.dataDir(c, "vcs"), "mods");
    }

    private static String read(File f) throws IOException {
        // Returns null for a missing file, so an assertEquals on a missing list reports a
        // mismatch.
        return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : null;
    }

    private static AlertDialog dialog() {
        // Re-read on every call, so after a click it returns the next dialog when one has opened.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no dialog", d);
        return d;
    }

    /** Taps the latest dialog's list item that starts with the text. */
    private static void item(String text) {
        CharSequence[] items = shadowOf(dialog()).getItems();
        for (int i = 0; i < items.length; i++) {
            // The first item starting with the text wins, so callers give only the start of a
            // label.
            if (items[i].toString().startsWith(text)) {
                shadowOf(dialog()).clickOnItem(i);
                // Runs what the click posted, such as the next dialog or a file write, before the
                // caller checks.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no item " + text + " in " + String.join(" | ", items));
    }

    /** Import a mod…: one of the two ways, then the files picked together. */
    private static void add(LauncherActivity a, boolean keep, File... files) {
        Launcher.tap(a, ADD);
        // keep chooses ModsMenu's keep-in-place choice, otherwise the import-a-copy one.
        item(keep ? ModsMenu.PLACE_CHOICE : ModsMenu.IMPORT_CHOICE);
        Uri[] uris = new Uri[files.length];
        for (int i = 0; i < files.length; i++) uris[i] = LocalDocuments.documentUri(files[i]);
        // All files go back in one picker answer, as ClipData, and they become one mod.
        Launcher.answerPicker(a, uris);
        // Waits until the Import row's note stops ending in the ellipsis.
        SavesTest.settle(a, ADD);
    }

    @Test public void importACopyOfSeveralFiles() throws IOException {
        Context app = SavesTest.readyVcs();
        LauncherActivity a = Launcher.start();
        // A RenderWare clump (chunk type 0x10) that has a chassis, with its textures.
        File dff = file("infernus.dff", "\u0010\0\0\0\u0020\0\0\0\0\0\0\0 chassis_hi");
        File txd = file("infernus.txd", "\u0016\0\0\0 textures");
        // Both files are named infernus, which becomes the mod's name.
        add(a, false, dff, txd);

        assertEquals("\u2713 Imported infernus \u00b7 applies at the next start \u00b7 the original"
                + " file can be deleted", Launcher.value(a, ADD));
        // Mod rows are labelled by their order: Mod 1, then Mod 2.
        assertEquals("infernus \u00b7 On \u00b7 looks: Infernus", Launcher.value(a, "Mod 1"));
        // The model line names the copies under the mod's source folder, with slot 170, the one
        // the row calls Infernus.
        assertEquals(HEAD + "mod infernus infernus\nmodel id=170 dff=infernus/source/infernus.dff"
                + " txd=infernus/source/infernus.txd\n", read(new File(mods(app), "active.txt")));
        // The app's copies: the originals may go.
        assertTrue(dff.delete() && new File(mods(app), "infernus/source/infernus.dff").isFile());
        // A copied mod needs no places.txt.
        assertFalse(new File(mods(app), "places.txt").exists());
    }

    @Test public void theOriginalInsteadTakesEveryFile() throws IOException {
        Context app = SavesTest.readyVcs();
        LauncherActivity a = Launcher.start();
        File dff = file("infernus.dff", "\u0010\0\0\0\u0020\0\0\0\0\0\0\0 chassis_hi");
        add(a, false, dff, file("infernus.txd", "\u0016\0\0\0 textures"));

        // Only one of the two picked: the app's copy of the other is its only copy, so it stays.
        Launcher.tap(a, "Mod 1");
        // Switching to the original needs every file of the mod picked again.
        item("Use the original instead");
        Launcher.answerPicker(a, LocalDocuments.documentUri(dff));
        // Only the .dff is answered, so the switch is refused and the dialog names the missing
        // .txd.
        assertEquals("\u2717 infernus: not changed", SavesTest.settle(a, ADD));
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("Also pick infernus.txd"));
        assertTrue(new File(mods(app), "infernus/source/infernus.txd").isFile());
    }

    @Test public void streamLineNamesTheFileWhereTheModKeepsIt() throws IOException {
        Context app = SavesTest.readyVcs();
        LauncherActivity a = Launcher.start();
        File zip = new File(tmp.getRoot(), "car.zip");
        // A zip with a stream list and a model; SaveFiles.zip takes entry names and bytes in
        // pairs.
        Files.write(zip.toPath(), SaveFiles.zip("vcs_stream.txt", "index=12 file=infernus.dff\n"
                .getBytes(), "infernus.dff", "\u0010\0\0\0\u0020\0\0\0\0\0\0\0 chassis".getBytes()));
        add(a, false, zip);

        // The zip's model is kept in source/ only: the stream line points there, as the model's.
        String active = read(new File(mods(app), "active.txt"));
        // A path into a zip is the zip's path, then !, then the entry name, and the mod is named
        // after the zip, car.
        assertTrue(active, active.contains("\nstream index=12 file=car/source/car.zip!infernus.dff\n"));
        assertTrue(active, active.contains("\nmodel id=170 dff=car/source/car.zip!infernus.dff\n"));
        // Nothing from the zip is unpacked into a files folder.
        assertFalse(new File(mods(app), "car/files").exists());
    }

    @Test public void keepWhereItIsAndTheGameGetsPlaces() throws IOException {
        Context app = SavesTest.readyVcs();
        LauncherActivity a = Launcher.start();
        File cfg = file("mods/handling.cfg", handling("CHEETAH", "1500.0"));
        // true: the file is kept where it is, not copied.
        add(a, true, cfg);

        assertEquals("handling \u00b7 On \u00b7 kept where it is \u00b7 drives: Infernus",
                Launcher.value(a, "Mod 1"));
        String active = read(new File(mods(app), "active.txt"));
        // A kept mod begins with a needs line for place handling/0, which places.txt maps to the
        // picked document's URI.
        assertTrue(active, active.startsWith(HEAD + "mod handling handling\nneeds"
                + " file=place:handling/0\n" + directive(170, "1500.0")));
        assertEquals("handling/0 " + LocalDocuments.documentUri(cfg) + "\n",
                read(new File(mods(app), "places.txt")));
        // No source folder, because the app holds no copy of a kept mod.
        assertFalse(new File(mods(app), "handling/source").exists());

        // Play: the game screen opens each place and hands the engine its descriptor.
        shadowOf(a).clearNextStartedActivities();
        // Play starts the game screen; its intent is taken from the shadow and built into a real
        // activity.
        Launcher.tap(a, "Play");
        // The game screen asks its own context for the display, as an activity's context gives.
        System.setProperty("robolectric.createActivityContexts", "true");
        ActivityController<VCSActivity> game =
                Robolectric.buildActivity(VCSActivity.class, shadowOf(a).getNextStartedActivity());
        try {
            game.setup();
            // The game screen passes each place to the engine through this environment variable as
            // name=descriptor.
            String places = android.system.Os.getenv("VCS_MODS_PLACES");
            assertTrue(places, places.matches("handling/0=\\d+"));
        } finally {
            // The teardown sits in finally so that a failed assertion still destroys the activity
            // and clears the property before the next test.
            game.pause().stop().destroy();
            System.clearProperty("robolectric.createActivityContexts");
            GameFiles.runningGame = null; // the game's process ends with it
        }
    }

    @Test public void modRowAndItsDialogs() throws IOException {
        Context app = SavesTest.readyVcs();
        File active = new File(mods(app), "active.txt");
        LauncherActivity a = Launcher.start();
        add(a, false, file("handling.cfg", handling("CHEETAH", "1500.0")));
        // A copied mod's row has no "kept where it is" part.
        assertEquals("handling \u00b7 On \u00b7 drives: Infernus", Launcher.value(a, "Mod 1"));

        Launcher.tap(a, "Mod 1");
        item("Turn off");
        assertEquals("handling \u00b7 Off \u00b7 drives: Infernus", Launcher.value(a, "Mod 1"));
        // With its only mod off, active.txt is removed rather than written with just its header.
        assertFalse(active.exists());
        Launcher.tap(a, "Mod 1");
        item("Turn on");
        assertTrue(read(active).contains(directive(170, "1500.0")));

        // The slot choice, then the match by name again.
        Launcher.tap(a, "Mod 1");
        // The drives item shows the config's vehicle name, the slot, and how the slot was chosen:
        // CHEETAH went to Infernus as the nearest equivalent.
        item("drives: CHEETAH \u2192 Infernus (nearest equivalent)");
        item("Choose the vehicle\u2026 (now Infernus)");
        item("Banshee");
        // Banshee is slot 171, Infernus 170.
        assertTrue(read(active).contains(directive(171, "1500.0")));
        Launcher.tap(a, "Mod 1");
        item("drives: CHEETAH \u2192 Banshee (picked by you)");
        item("Match by name again");
        // Match by name again brings back the slot chosen from the name.
        assertTrue(read(active).contains(directive(170, "1500.0")));

        Launcher.tap(a, "Mod 1");
        item("Remove");
        // Remove asks first; only the positive button removes the mod.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Removed handling", Launcher.value(a, ADD));
        // Removal deletes the mod's folder and the now-empty active list, and its row disappears.
        assertFalse(new File(mods(app), "handling").exists());
        assertFalse(active.exists());
        assertFalse(Launcher.menu(a).categories.stream().flatMap(c -> c.items.stream())
                .anyMatch(i -> i.shown && i.label.equals("Mod 1")));
    }

    @Test public void atTheLastStartAndTheLoaderSwitch() throws IOException {
        Context app = SavesTest.readyVcs();
        File active = new File(mods(app), "active.txt");
        LauncherActivity a = Launcher.start();
        add(a, false, file("handling.cfg", handling("CHEETAH", "1500.0")));
        // Before the game has written applied.txt, the row shows this note.
        assertEquals("Mods apply when the game starts", Launcher.value(a, "At the last start"));

        Launcher.choose(a, "Mod loader", "Off: the stock game");
        // Turning the loader off writes a marker file and removes active.txt.
        assertTrue(new File(mods(app), "loader_off").exists());
        assertFalse(active.exists());
        assertEquals("The loader is off", Launcher.value(a, "At the last start"));
        Launcher.choose(a, "Mod loader", "On");
        // Turning it on again rewrites active.txt from the mods.
        assertTrue(read(active).contains(directive(170, "1500.0")));

        // The game's own log of what it changed.
        Files.write(new File(mods(app), "applied.txt").toPath(),
                "handling -> vehicle 170: mass 1500.0 (was 1200.0)\n1 mod, 1 change\n".getBytes());
        // refresh makes the row re-read applied.txt; the row then opens with its summary line.
        Launcher.menu(a).refresh();
        assertTrue(Launcher.value(a, "At the last start").startsWith("1 mod, 1 change \u00b7 "));
        Launcher.tap(a, "At the last start");
        assertEquals("What the game changed at its last start",
                shadowOf(dialog()).getTitle().toString());
        // The dialog shows the whole log.
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("handling -> vehicle 170"));
    }

    @Test public void handlingLinesMatchedToTheirSlots() throws IOException {
        Context app = SavesTest.readyVcs();
        LauncherActivity a = Launcher.start();
        add(a, false, file("handling.cfg",
                "; a comment\n" + handling("INFERNUS", "1500.0") + handling("ZEBRA", "900.0")));
        // The line that names no slot is asked about at once.
        assertEquals("Which Vice City Stories vehicle gets ZEBRA's values?",
                shadowOf(dialog()).getTitle().toString());
        // The INFERNUS line matched its slot and is written even while ZEBRA is still unassigned;
        // the comment line produces nothing.
        assertTrue(read(new File(mods(app), "active.txt")).startsWith(HEAD
                + "mod handling handling\n" + directive(170, "1500.0")));
        assertTrue(Launcher.value(a, "Mod 1").endsWith("drives: no slot chosen \u00b7 choose a slot"));
        // Picking Sentinel in the open dialog gives ZEBRA slot 172, written after the first
        // directive.
        item("Sentinel");
        assertTrue(read(new File(mods(app), "active.txt")).contains("\n" + directive(172, "900.0")));
    }

    @Test public void contestedSlot() throws IOException {
        Context app = SavesTest.readyVcs();
        LauncherActivity a = Launcher.start();
        add(a, false, file("a.cfg", handling("INFERNUS", "1500.0")));
        // Both mods drive slot 170, so the later one, b, is flagged with a conflict.
        add(a, false, file("b.cfg", handling("CHEETAH", "1400.0")));
        assertEquals("b \u00b7 On \u00b7 drives: Infernus \u00b7 conflict", Launcher.value(a, "Mod 2"));
        assertEquals("1 slot changed \u00b7 1 conflict: choose which mod wins",
                Launcher.value(a, "What is modified"));

        Launcher.tap(a, "What is modified");
        // The conflict item names the slot, both mods, and the current winner, b by load order.
        item("drives: Infernus \u2190 a, b  \u26a0 b wins (loaded later): tap to choose");
        // Choosing a sets b aside: b's lines leave active.txt while a's stay.
        item("a (INFERNUS)");
        assertEquals("1 slot changed", Launcher.value(a, "What is modified"));
        assertEquals("b \u00b7 On \u00b7 drives: Infernus (set aside)", Launcher.value(a, "Mod 2"));
        String active = read(new File(mods(app), "active.txt"));
        assertTrue(active, active.startsWith(HEAD + "mod a a\n" + directive(170, "1500.0")));
        assertFalse(active, active.contains("mod b"));
    }

    @Test public void missingOriginalFoundAgainThenCopied() throws IOException {
        Context app = SavesTest.readyVcs();
        File places = new File(mods(app), "places.txt");
        File cfg = file("old/handling.cfg", handling("CHEETAH", "1500.0"));
        // This first launcher only adds the mod; the second start below reads the places again.
        add(Launcher.start(), true, cfg);

        File moved = new File(tmp.newFolder("new"), "handling.cfg");
        // The move leaves places.txt pointing at a URI that no longer opens.
        assertTrue(cfg.renameTo(moved));
        LauncherActivity a = Launcher.start();
        // The mod stays On but is skipped while its original is missing.
        assertEquals("handling \u00b7 On \u00b7 original missing (skipped) \u00b7 drives: Infernus",
                Launcher.value(a, "Mod 1"));

        Launcher.tap(a, "Mod 1");
        assertEquals("handling \u00b7 original missing", shadowOf(dialog()).getTitle().toString());
        item("Find it again");
        Launcher.answerPicker(a, LocalDocuments.documentUri(moved));
        SavesTest.settle(a, ADD);
        assertEquals("handling \u00b7 On \u00b7 kept where it is \u00b7 drives: Infernus",
                Launcher.value(a, "Mod 1"));
        // places.txt now holds the new URI.
        assertEquals("handling/0 " + LocalDocuments.documentUri(moved) + "\n", read(places));

        Launcher.tap(a, "Mod 1");
        // Importing a copy turns the kept mod into a copied one.
        item("Import a copy (then you may move or delete the original)");
        assertEquals("\u2713 handling: the app keeps its own copy now \u00b7 you may delete the"
                + " original", SavesTest.settle(a, ADD));
        // With no kept mod left, places.txt is removed and active.txt loses its needs line.
        assertFalse(places.exists());
        assertEquals(handling("CHEETAH", "1500.0"),
                read(new File(mods(app), "handling/source/handling.cfg")));
        assertFalse(read(new File(mods(app), "active.txt")).contains("needs"));
    }
}
