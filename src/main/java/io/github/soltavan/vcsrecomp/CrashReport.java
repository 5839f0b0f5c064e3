package io.github.soltavan.vcsrecomp;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The game's log and crash report: the game's process keeps its log in the app's files, the
 *  launcher reads it back into a report. */
final class CrashReport {
    // This run's log and the one before; the crash line of this run, if it crashed.
    private static final String LOG = "game.log";
    private static final String LOG_BEFORE = "game.before.log";
    private static final String CRASH = "game.crash.txt";

    /** The log this process keeps; set once, so a recreated game activity goes on with it. */
    private static File kept;

    private CrashReport() {}

    /** In the game's process: starts this run's log (the last one becomes the one before),
     *  copies the process's system log into it and records an uncaught exception. */
    static synchronized void installInGameProcess(Activity activity) {
        File dir = activity.getFilesDir();
        File log = new File(dir, LOG);
        if (log.equals(kept)) return;
        kept = log;
        File crash = new File(dir, CRASH);
        if (log.isFile()) log.renameTo(new File(dir, LOG_BEFORE));
        crash.delete();
        // The file marks the run even where no system log can be copied into it.
        write(log, "", false);
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            // Written here, as the process may die before the system's log reaches the file.
            StringWriter trace = new StringWriter();
            e.printStackTrace(new PrintWriter(trace));
            write(log, "\n*** Crashed in thread " + thread.getName() + ": " + trace, true);
            write(crash, e.toString(), false);
            if (previous != null) previous.uncaughtException(thread, e);
        });
        try {
            // logcat appends this process's lines to the file until the process ends (Android
            // ends the whole process group with it).
            new ProcessBuilder("logcat", "-v", "threadtime",
                    "--pid=" + android.os.Process.myPid())
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.appendTo(log))
                    .start();
        } catch (IOException e) {
            Log.w("vcs", "[android] no game log: " + e);
        }
    }

    private static void write(File file, String text, boolean append) {
        try (OutputStream out = new FileOutputStream(file, append)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
            // Nothing else can record it now.
        }
    }

    /** One line on the last run, from the log's date and size and the crash line (asked at every
     *  refresh, so it reads no log). */
    static String lastRunSummary(Context context) {
        File dir = context.getFilesDir();
        File log = new File(dir, LOG);
        if (!log.isFile()) return "No game run yet: the report holds this phone's details only";
        String when = DateFormat.format("d MMM, HH:mm", log.lastModified()).toString();
        File crash = new File(dir, CRASH);
        if (crash.isFile()) {
            return "\u2717 The last run (" + when + ") crashed: "
                    + read(crash).trim().split("\n", 2)[0];
        }
        return "Last run " + when + " \u00b7 its log " + (log.length() + 1023) / 1024 + " KB";
    }

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "(can't read it: " + e.getMessage() + ")";
        }
    }

    /** The report: the phone, the app and the game's log from the last two runs. */
    static String build(Context context) {
        String version = "?";
        long code = 0;
        try {
            PackageInfo p = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = p.versionName;
            code = p.getLongVersionCode();
        } catch (Exception ignored) {
            // Shown as "?", as in the launcher's build tag.
        }
        StringBuilder r = new StringBuilder();
        r.append(context.getString(R.string.app_name)).append(" report, ")
                .append(DateFormat.format("yyyy-MM-dd HH:mm", System.currentTimeMillis()))
                .append("\nPhone: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                .append(" (").append(Build.DEVICE).append(')')
                .append("\nChip: ").append(Build.SOC_MANUFACTURER).append(' ')
                .append(Build.SOC_MODEL).append(" \u00b7 ")
                .append(String.join(", ", Build.SUPPORTED_ABIS))
                .append("\nAndroid: ").append(Build.VERSION.RELEASE)
                .append(" (API ").append(Build.VERSION.SDK_INT).append(')')
                .append("\nApp: ").append(version).append(" (").append(code).append(")")
                .append(" \u00b7 android@5e4616039a")
                .append('\n').append(lastRunSummary(context)).append('\n');
        File dir = context.getFilesDir();
        appendLog(r, "The game's log, last run", new File(dir, LOG));
        appendLog(r, "The game's log, the run before", new File(dir, LOG_BEFORE));
        return r.toString();
    }

    private static void appendLog(StringBuilder r, String title, File log) {
        r.append("\n===== ").append(title);
        if (!log.isFile()) {
            r.append(": none =====\n");
            return;
        }
        r.append(" (").append(DateFormat.format("yyyy-MM-dd HH:mm", log.lastModified()))
                .append(") =====\n").append(read(log));
    }

    /** At most max characters: the head and the end of the text, the middle cut. */
    static String shortened(String text, int max) {
        if (text.length() <= max) return text;
        String cut = "\n[\u2026 the middle of the report is cut here \u2026]\n";
        int keep = max - cut.length();
        int head = keep / 2;
        return text.substring(0, head) + cut + text.substring(text.length() - (keep - head));
    }
}
