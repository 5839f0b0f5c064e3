/*
 * Tests the on-phone code pack build from start to finish under Robolectric. Each test chooses a
 * disc in the launcher, taps the build row, presses the confirmation, and runs the BuildService
 * whose start Android recorded. It then waits until BuildService.building is null. setUp builds a
 * local package server from the package list and stub packages, and puts a stub recompiler in the
 * native library folder. The tests check the row text, the notification, the library file and what
 * state is left after a success, a checksum mismatch, a failed recompile, a thermal pause with
 * cancel and resume, and refusals. BuildService.statusText and BuildService.listener are static,
 * so setUp clears the first and the pause test puts the second back.
 */
package io.github.soltavan.vcsrecomp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.PowerManager;

import io.github.soltavan.vcsrecomp.stub.LocalDocuments;
import io.github.soltavan.vcsrecomp.stub.TermuxPackages;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PhoneBuildTest {
    /**
     * Label of the build row; Launcher.tap and Launcher.value find the row by this text.
     */
    private static final String ROW = "Build code pack on this phone";

    /**
     * Holds the package repo, the lib folder and the disc images; JUnit deletes it after each
     * test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Context app;
    private File packages;
    /**
     * The server started in setUp; its served list records each path fetched, and the resume test
     * counts those entries.
     */
    private TermuxPackages server;

    @Before public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        packages = tmp.newFolder("termux");
        // Fills the packages folder from the package list asset and the stub packages, so the
        // server holds the files the build downloads.
        TermuxPackages.make(new File("src/main/assets/phone-build-packages.txt"),
                new File("stubs/phone-build/termux"), packages);
        server = TermuxPackages.serve(packages, 120);
        // Set to the local server's url and cleared in tearDown, so the value does not carry into
        // later tests.
        System.setProperty("vcsrecomp.packages", server.url);
        // As the installer does: the APK's native executables land in the native library folder.
        File lib = tmp.newFolder("lib");
        File recompiler = new File(lib, "librecompiler.so");
        Files.copy(new File("stubs/phone-build/librecompiler.so").toPath(), recompiler.toPath());
        // Made executable, as an installed native executable would be.
        recompiler.setExecutable(true);
        app.getApplicationInfo().nativeLibraryDir = lib.getPath();
        // statusText is static and outlives a test; clearing it stops an earlier test's "Paused"
        // or download text from satisfying a wait.
        BuildService.statusText = null;
    }

    @After public void tearDown() {
        server.stop();
        System.clearProperty("vcsrecomp.packages");
    }

    /** The launcher with Liberty City Stories' disc chosen. */
    private LauncherActivity withDisc() throws IOException {
        LauncherActivity a = Launcher.start();
        pick(a, TestFiles.iso(tmp.getRoot(), "SLUS_214.23"));
        return a;
    }

    private void pick(LauncherActivity a, File disc) {
        Launcher.tap(a, "Choose disc image");
        Launcher.answerPicker(a, LocalDocuments.documentUri(disc));
        // The disc row shows a check mark once the disc passes its check; a failing disc shows ✗
        // instead, as refusesWithoutAGoodDiscOrWhileTheGameRuns expects.
        waitFor(() -> Launcher.value(a, "Choose disc image").startsWith("\u2713"));
    }

    /** Confirms the first build's dialog and returns the service Android starts for it. */
    private ServiceController<BuildService> confirm() {
        // The confirmation is the newest dialog the row tap showed; the second build in
        // aFailedBuildLeavesNoWorkForTheNext and the resume skip this step.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the click's work run, so its startService intent is recorded before service reads
        // it.
        Launcher.idle(0);
        return service(null);
    }

    /** The started service, as Android runs it: made for the intent, or given it. */
    private ServiceController<BuildService> service(ServiceController<BuildService> running) {
        // Robolectric records startService intents without running the service; this takes the
        // next one off the list, so each start is used once.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull("no service started", started);
        // A new service is created and then gets startCommand with start id 1. A running one gets
        // the intent on the same instance with start id 2, as a second startService to a live
        // service would.
        return running == null ? Robolectric.buildService(BuildService.class, started).create()
                .startCommand(0, 1) : running.withIntent(started).startCommand(0, 2);
    }

    private static void waitFor(java.util.function.BooleanSupplier done) {
        // Idling 100 more after await lets posted UI updates land; the final assert turns a
        // timeout into a failure instead of checks against stale values.
        Launcher.await(done);
        Launcher.idle(100);
        assertTrue("timed out", done.getAsBoolean());
    }

    @Test public void buildsTheCodePackFromTheDisc() throws IOException {
        LauncherActivity a = withDisc();
        Launcher.tap(a, ROW);
        // The confirmation dialog names each tool with its licence; clang's line is the one
        // checked.
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(message, message.contains("clang 0-standin - Apache-2.0 WITH LLVM-exception"));
        confirm();
        // building returns to null when the build's work ends, whether it succeeds or fails.
        waitFor(() -> BuildService.building == null);

        assertEquals("\u2713 Built here: the code pack is ready", Launcher.value(a, ROW));
        Notification note = shadowOf(app.getSystemService(NotificationManager.class))
                .getAllNotifications().get(0);
        // The notification carries the same text as the row.
        assertEquals(Launcher.value(a, ROW), note.extras.getString(Notification.EXTRA_TEXT));
        // A finished build also imports the game library, so the import row turns to ✓.
        assertTrue(Launcher.value(a, "Import game library"),
                Launcher.value(a, "Import game library").startsWith("\u2713 Imported: Liberty"));
        File library = GameFiles.gameLibrary(app, "lcs");
        // The imported library is left without owner write permission.
        assertFalse(Files.getPosixFilePermissions(library.toPath())
                .contains(PosixFilePermission.OWNER_WRITE));
        // Nothing is pending after success, and the tools stay in place until the delete tap below
        // removes their folder.
        assertNull(BuildService.pending(app));
        assertTrue(PhoneBuild.toolsReady(app));

        Launcher.tap(a, "Delete the code pack compiler");
        assertFalse(PhoneBuild.toolsDir(app).exists());
    }

    @Test public void aPackageWithAnotherSumIsRefused() throws IOException {
        // Appends one byte to clang's package on the server. Its SHA-256 no longer matches the sum
        // the app holds, while the server still serves it.
        try (FileOutputStream out = new FileOutputStream(new File(packages,
                "pool/main/c/clang/clang_0-standin_aarch64.deb"), true)) {
            out.write('x');
        }
        LauncherActivity a = withDisc();
        Launcher.tap(a, ROW);
        confirm();
        waitFor(() -> BuildService.building == null);

        assertEquals("\u2717 Build failed: clang's download doesn't match its SHA-256 sum in"
                + " this app, so it was not used.", Launcher.value(a, ROW));
        // The refused package is not unpacked: there are no ready tools, no clang binary, no
        // library and nothing to resume.
        assertFalse(PhoneBuild.toolsReady(app));
        assertFalse(new File(PhoneBuild.toolsDir(app), "usr/bin/clang").exists());
        assertFalse(GameFiles.gameLibrary(app, "lcs").exists());
        assertNull(BuildService.pending(app));
    }

    @Test public void aFailedBuildLeavesNoWorkForTheNext() throws IOException {
        LauncherActivity a = Launcher.start();
        File bad = TestFiles.iso(tmp.newFolder(), "SLUS_214.23");
        // Overwrites bytes in place; the image keeps its size.
        try (RandomAccessFile f = new RandomAccessFile(bad, "rw")) {
            f.seek(20 * 2048);                              // the boot file: no ELF executable
            f.write("MZ\0\0".getBytes());
        }
        pick(a, bad);
        Launcher.tap(a, ROW);
        confirm();
        waitFor(() -> BuildService.building == null);
        // The recompiler's own error text follows this prefix, so only the prefix is checked.
        assertTrue(Launcher.value(a, ROW), Launcher.value(a, ROW).startsWith(
                "\u2717 Build failed: Recompiling the executable failed: recompiler: "));

        pick(a, TestFiles.iso(tmp.getRoot(), "SLUS_214.23"));
        Launcher.tap(a, ROW);
        // The service is taken straight from the tap, with no dialog pressed first.
        service(null);
        waitFor(() -> BuildService.building == null);
        assertEquals("\u2713 Built here: the code pack is ready", Launcher.value(a, ROW));
        File library = GameFiles.gameLibrary(app, "lcs");
        // A library with no stamp problem and the game lcs shows that the build used the good
        // disc, with nothing left over from the failed one.
        assertNull(GameFiles.stampProblem(library));
        assertEquals("lcs", GameFiles.libraryFileGame(library));
    }

    @Test public void aCancelledBuildGoesOnWhereItWas() throws IOException {
        LauncherActivity a = withDisc();
        // The phone gets too hot during the second download: the build pauses there.
        PowerManager power = app.getSystemService(PowerManager.class);
        // The original listener updates the row; the wrapper still calls it, so the row shows
        // every status.
        Runnable row = BuildService.listener;
        BuildService.listener = () -> {
            // String.valueOf turns a null statusText into "null", so startsWith never throws.
            if (String.valueOf(BuildService.statusText).startsWith("Downloading lld")) {
                // Raising the thermal status while lld downloads pauses the build after clang has
                // already been fetched.
                shadowOf(power).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE);
            }
            row.run();
        };
        Launcher.tap(a, ROW);
        ServiceController<BuildService> running = confirm();
        // Waits on statusText instead of building, because a paused build is still running.
        waitFor(() -> String.valueOf(BuildService.statusText).startsWith("Paused"));
        assertEquals("\u27F3 Paused: the phone is too hot", Launcher.value(a, ROW));

        Launcher.tap(a, ROW);                               // a tap while it runs cancels
        // The cancel intent goes to the same running service instance.
        service(running);
        waitFor(() -> BuildService.building == null);
        assertEquals("Stopped before the end: tap to go on", Launcher.value(a, ROW));
        // The cancelled build leaves lcs as the pending game, and the next tap resumes it.
        assertEquals("lcs", BuildService.pending(app));

        shadowOf(power).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_NONE);
        // Puts back the plain listener before resuming, so the thermal status is not raised again.
        BuildService.listener = row;
        Launcher.tap(a, ROW);                               // no confirmation when resuming
        service(null);
        waitFor(() -> BuildService.building == null);
        assertTrue(GameFiles.gameLibrary(app, "lcs").isFile());
        // clang was fetched once over both runs, so the resumed build reused the download made
        // before the pause.
        assertEquals(1, Collections.frequency(server.served,
                "pool/main/c/clang/clang_0-standin_aarch64.deb"));
    }

    @Test public void refusesWithoutAGoodDiscOrWhileTheGameRuns() throws IOException {
        LauncherActivity a = Launcher.start();
        Launcher.tap(a, ROW);
        assertRefused("No disc is chosen yet.");

        Launcher.tap(a, "Choose disc image");
        File notDisc = tmp.newFile("notes.iso");
        // 40000 zero bytes fail the disc check.
        Files.write(notDisc.toPath(), new byte[40000]);
        Launcher.answerPicker(a, LocalDocuments.documentUri(notDisc));
        waitFor(() -> Launcher.value(a, "Choose disc image").startsWith("\u2717"));
        Launcher.tap(a, ROW);
        assertRefused("The chosen disc image did not pass the check");

        ActivityManager.RunningAppProcessInfo game = new ActivityManager.RunningAppProcessInfo();
        // A process named with the app's package plus ":game" counts as the game running.
        game.processName = app.getPackageName() + ":game";
        shadowOf(app.getSystemService(ActivityManager.class))
                .setProcesses(Collections.singletonList(game));
        // Pausing and resuming the launcher lets it see the new process list before the tap.
        Launcher.controller.pause().resume();
        Launcher.tap(a, ROW);
        assertRefused("Liberty City Stories is running.");
    }

    private void assertRefused(String start) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Can't build the code pack yet", shadowOf(d).getTitle().toString());
        String message = shadowOf(d).getMessage().toString();
        assertTrue(message, message.startsWith(start));
        d.dismiss();
        // A refusal only shows a dialog; no service intent was recorded.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}
