/*
 * Checks the game-log report end to end under Robolectric: a plain activity acts as the game's
 * process once CrashReport.installInGameProcess runs on it, and the launcher's About row then
 * shows that run's summary, saves the report through a create-document picker and shares it
 * through a chooser. A second test replaces the default uncaught-exception handler to show that a
 * crash in the game is both recorded and handed on, and it restores the handler afterwards. A
 * third checks how an over-long report is cut to a set length.
 */
package io.github.soltavan.vcsrecomp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import io.github.soltavan.vcsrecomp.stub.LocalDocuments;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

/** About's "Game log and crash report": the game's process keeps the log, the launcher sends it. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
    /**
     * Gives each test a fresh folder for the saved report file; JUnit deletes it after the test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The About row's label; Launcher.tap and Launcher.value find the row by this text.
     */
    private static final String ROW = "Game log and crash report";

    /** The game's process as VCSActivity starts it: its log kept from then on. */
    private static Activity gameRun() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        CrashReport.installInGameProcess(game);
        return game;
    }

    /** Waits (seconds at most) for the report to hold the text: logcat writes from its own
     *  process. */
    private static String reportWith(Activity a, String text) {
        // The report is built once per poll and once more for the caller, so the returned text may
        // hold more than the version that passed the check.
        Launcher.await(() -> CrashReport.build(a).contains(text));
        return CrashReport.build(a);
    }

    private static AlertDialog reportDialog(LauncherActivity a) {
        Launcher.tap(a, ROW);
        // getLatestAlertDialog returns the newest dialog, so the title check confirms the tap
        // opened the report's dialog and not an earlier one.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Game log and crash report", shadowOf(d).getTitle().toString());
        return d;
    }

    private static void click(AlertDialog d, int button) {
        d.getButton(button).performClick();
        // Runs the work the button posted to the main looper, so the test sees its results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void saveAndShareTheReport() throws Exception {
        LauncherActivity a = Launcher.start();
        assertEquals("No game run yet: the report holds this phone's details only",
                Launcher.value(a, ROW));
        gameRun();
        reportWith(a, "beginning of main");
        // Pausing and resuming makes the launcher refresh the row, which now shows the last run
        // instead of the no-run text.
        Launcher.controller.pause().resume();
        assertTrue(Launcher.value(a, ROW), Launcher.value(a, ROW).startsWith("Last run "));

        // The positive button saves, so the next activity started for a result must be the
        // create-document picker.
        click(reportDialog(a), AlertDialog.BUTTON_POSITIVE);
        Intent create = shadowOf(a).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        // The picker makes the file the person named, then hands it back.
        File saved = tmp.newFile("report.txt");
        Launcher.answerPicker(a, LocalDocuments.documentUri(saved));
        // While the save runs, the row ends with an ellipsis; the wait ends once it no longer
        // does.
        Launcher.await(() -> !Launcher.value(a, ROW).endsWith("\u2026"));
        String row = Launcher.value(a, ROW);
        assertTrue(row, row.startsWith("\u2713 Saved report.txt"));
        String text = new String(Files.readAllBytes(saved.toPath()), "UTF-8");
        // The saved file must hold the phone details, the game's log and the "Last run " summary,
        // but not the "Last run: " form.
        assertTrue(text, text.contains("\nAndroid: ") && text.contains("android@5e4616039a")
                && text.contains("beginning of main") && text.contains("\nLast run ")
                && !text.contains("Last run: "));

        // The negative button shares the report instead of saving it.
        click(reportDialog(a), AlertDialog.BUTTON_NEGATIVE);
        // The started activities: the save picker, answered above, then the share chooser.
        Intent[] chooser = new Intent[1];
        // getNextStartedActivity removes one started intent on each call, so the poll moves past
        // anything queued earlier until it reaches the chooser.
        Launcher.await(() -> (chooser[0] = shadowOf(a).getNextStartedActivity()) != null
                && Intent.ACTION_CHOOSER.equals(chooser[0].getAction()));
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("VCS Recomp crash report", send.getStringExtra(Intent.EXTRA_SUBJECT));
        String shared = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.startsWith("VCS Recomp report, ")
                && shared.contains("android@5e4616039a") && shared.contains("beginning of main"));
    }

    @Test public void crashInTheGameIsRecordedAndPassedOn() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        AtomicReference<Throwable> passedOn = new AtomicReference<>();
        // This handler is set before gameRun, so the crash reaching it shows that the game
        // process's handler records the crash and still passes it on.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.set(e));
        try {
            Activity game = gameRun();
            Thread engine = new Thread(() -> {
                throw new IllegalStateException("engine stopped");
            }, "engine");
            engine.start();
            // Joining guarantees that the thread's uncaught-exception handling has finished before
            // the asserts read its effects.
            engine.join();
            assertEquals("engine stopped", passedOn.get().getMessage());
            String summary = CrashReport.lastRunSummary(game);
            assertTrue(summary, summary.startsWith("\u2717 The last run (") && summary.endsWith(
                    ") crashed: java.lang.IllegalStateException: engine stopped"));
            String report = reportWith(game, "beginning of main");
            assertTrue(report, report.contains("*** Crashed in thread engine:"
                    + " java.lang.IllegalStateException: engine stopped"));
        } finally {
            // Restores the JVM-wide handler so later tests see the original one.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test public void sharedReportKeepsItsHeadAndEnd() {
        StringBuilder log = new StringBuilder("Phone: head\n");
        while (log.length() < 5000) log.append("a line of the game's log\n");
        log.append("*** Crashed at the end");
        // Text of about 5000 characters cut to 1000 must come out at exactly 1000, keep both its
        // first and last lines, and say that it was cut.
        String cut = CrashReport.shortened(log.toString(), 1000);
        assertEquals(1000, cut.length());
        assertTrue(cut.startsWith("Phone: head\n") && cut.endsWith("*** Crashed at the end"));
        assertTrue(cut.contains("cut"));
        String small = "Phone: head\n";
        // Text already within the limit comes back as the very same object.
        assertSame(small, CrashReport.shortened(small, 1000));
    }
}
