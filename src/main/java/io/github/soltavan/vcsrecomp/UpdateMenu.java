/*
 * Adds the update items to a MenuView category and backs them with fields (newest, checked,
 * skipped, busy, note) that the items' value, visible and enabled lambdas read back. A check
 * fetches the GitHub release list on a worker thread and posts the result to the main thread. An
 * update runs in this order: confirm dialog, download into the cache's "update" folder, sha256 and
 * package/version/signing checks, then a PackageInstaller session. The session's result comes back
 * as a broadcast to one receiver per process, which hands it to the static live menu. busy is set
 * before any worker starts and cleared only in posted main-thread callbacks, so one check or
 * download runs at a time.
 */
package io.github.soltavan.vcsrecomp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher's update items: lookup, "what's new", install, and the daily check
 * at start if the user asked for it. Network and IO errors end in a note that
 * starts with "✗".
 */
final class UpdateMenu {
    private static final String PREFS = "updates";
    private static final String KEY_AUTO = "auto_check";
    /**
     * Wall-clock milliseconds of the last successful check; onResume compares it with now to allow
     * at most one daily check.
     */
    private static final String KEY_LAST = "last_check";
    private static final long DAY_MS = 86_400_000L;
    /**
     * Action of the broadcast that the install session's PendingIntent sends back; the same string
     * is used for the receiver's IntentFilter.
     */
    private static final String ACTION_STATUS = "com.example.gtastories.UPDATE_STATUS";
    private static final String USER_AGENT = "vcs-recomp-android-updater";
    private static final String TAG = "vcs";

    /** The choices of "Check at start". */
    private static final String[] OFF_ON = {"Off", "On: once a day, at the launcher's start"};

    private final Activity activity;
    private final Runnable refresh;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * The version this install compares releases against; the null checks elsewhere let
     * available() and checkState still work if it is null.
     */
    private final UpdateVersion current = UpdateVersion.parseName("0.3.1-1");

    /**
     * True from the start of a check or download until its result is handled on the main thread;
     * for a download that is the installer's final status. It gates every new check, download and
     * the Update item.
     */
    private boolean busy;
    /**
     * Set only after a fetch succeeds, so checkState can tell "not checked yet" apart from "no
     * releases".
     */
    private boolean checked;
    /**
     * Per instance, so a fresh UpdateMenu may try the daily check again.
     */
    private boolean autoTried;
    /**
     * Count from UpdateVersion.skipped, shown only when no release qualified as newest.
     */
    private int skipped;
    /**
     * Result of the last successful check; null before one or when no release qualified.
     */
    private UpdateVersion.Release newest;
    /** Notes from the last action: a progress line or an error starting with "✗". */
    private String note;

    /** The menu shown last; the installer's status broadcasts are handed to it. */
    private static UpdateMenu live;
    /**
     * Static so it is registered once per process, not once per menu.
     */
    private static BroadcastReceiver receiver;

    UpdateMenu(Activity activity, Runnable refresh) {
        this.activity = activity;
        this.refresh = refresh;
        // The newest menu becomes the target of installer broadcasts.
        live = this;
        // Removes files left in the update cache by an earlier run, before any new download.
        cleanCache();
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Does this build carry an update source? */
    private static boolean enabled() {
        // Returns true when the update-source literal is non-empty; every network action and the
        // Check items are gated on it.
        return !"example-owner/gta-stories-recompiled".isEmpty();
    }

    /** A release newer than this install is known. */
    private boolean available() {
        // When current is null, any known release counts as an update.
        return newest != null && (current == null || newest.version.compareTo(current) > 0);
    }

    // MARK: - Menu items.

    void addTo(MenuView.Category pane) {
        // Disabled while busy, so a second tap cannot start a parallel check; an explicit tap
        // passes asked = true, which only changes the log line.
        pane.add(new MenuView.Item("Check for updates")
                .value(this::checkState)
                .help(() -> enabled() ? "Looks at the project's releases on GitHub ("
                        + "example-owner/gta-stories-recompiled" + ")."
                        : "This build has no update source (built with -PvcsUpdateRepo=).")
                .enabled(() -> enabled() && !busy)
                .action(() -> check(true)));

        // Shown only when a newer release is known; its value is a short summary of the notes, or
        // the release's name or tag when the notes yield nothing.
        pane.add(new MenuView.Item("What's new")
                .visible(this::available)
                .value(() -> newest == null ? "" : summaryLine(newest))
                .action(this::showNotes));

        // Its value line warns whether the game library must be rebuilt before the release can
        // play.
        pane.add(new MenuView.Item("Update")
                .visible(this::available)
                .value(this::updateState)
                .enabled(() -> !busy)
                .action(this::startUpdate));

        pane.add(new MenuView.Item("Check at start")
                .help("Once a day at most, when the launcher opens. Nothing is downloaded without asking.")
                .enabled(UpdateMenu::enabled)
                .choice(OFF_ON,
                        () -> prefs().getBoolean(KEY_AUTO, false) ? 1 : 0,
                        index -> {
                            // Index 1 is the "On" entry of OFF_ON, so any other index turns the
                            // daily check off.
                            prefs().edit().putBoolean(KEY_AUTO, index == 1).apply();
                            // Redraws the menu so the choice shows its new value.
                            refresh.run();
                        }));
    }

    /**
     * Called on every return to the launcher: at most once a day, only if enabled,
     * never twice for this menu, skipped while an update is running.
     */
    void onResume() {
        // Re-claims live on every resume, so installer results go to the menu on screen.
        live = this;
        if (!enabled() || busy || autoTried || !prefs().getBoolean(KEY_AUTO, false)) {
            return;
        }
        long last = prefs().getLong(KEY_LAST, 0);
        long now = System.currentTimeMillis();
        // Skips only when less than a day has passed and the clock has not gone backwards. With
        // last = 1,000,000 and now = 1,000,000 + 3,600,000, it skips. If the clock was set back so
        // that now < last, the check runs.
        if (now - last < DAY_MS && now >= last) {
            return;
        }
        // Set before the check starts, so a failed daily check is not retried on later resumes of
        // the same menu.
        autoTried = true;
        check(false);
    }

    /** The ready line of the corner message when an update is known. */
    String cornerNote() {
        return available() ? " · update " + newest.version + " available (About)" : "";
    }

    private String checkState() {
        String head = "This app " + (current == null ? "0.3.1-1" : current);
        // A progress or error note takes precedence over every computed state line until the next
        // check result clears it.
        if (note != null) {
            return note;
        }
        if (!enabled()) {
            return head + " · updates are off in this build";
        }
        if (!checked) {
            return head + " · not checked yet";
        }
        if (newest == null) {
            // For example, with skipped = 2 the line ends "no releases yet (2 without an APK or
            // marked pre-release)".
            String skip = skipped > 0 ? " (" + skipped + " without an APK or marked pre-release)" : "";
            return head + " · no releases yet" + skip;
        }
        if (available()) {
            return head + " · newest " + newest.version;
        }
        return "✓ " + head + " · up to date (newest " + newest.version + ")";
    }

    private static String summaryLine(UpdateVersion.Release release) {
        // Asks UpdateVersion.summary for a short excerpt with limits 3 and 240, then joins its
        // lines with " · " so it fits one value line.
        String body = UpdateVersion.summary(release.body, 3, 240).replace("\n", " · ");
        if (body.isEmpty()) {
            return release.name.isEmpty() ? release.tag : release.name;
        }
        return body;
    }

    private String updateState() {
        if (newest == null) {
            return "";
        }
        UpdateVersion.Asset apk = newest.apk();
        // A release that needs a new library is reported first; otherwise a build with the game
        // inside is warned that the release is the app alone.
        String keep = needsNewLibrary(newest)
                ? "needs a new game library"
                : GameFiles.bundledGame(activity)
                ? "the app alone: a personal build loses its game"
                : "keeps your game library";
        return newest.version + " · " + size(apk.size) + " · " + keep;
    }

    private static String size(long bytes) {
        if (bytes <= 0) {
            return "size unknown";
        }
        // Uses MB from 1 << 20 bytes upward and rounds down by shifting. 5,500,000 bytes >> 20
        // gives "5 MB", and 300,000 bytes >> 10 gives "292 KB".
        return bytes >= 1 << 20 ? (bytes >> 20) + " MB" : (bytes >> 10) + " KB";
    }

    // MARK: - The game library's stamp: the compatibility rule.

    /** The game interface this install's library was imported for, -1 if no library,
     *  -2 if it has no readable stamp. */
    private int libraryAbi() {
        // -1 and -2 are sentinels that callers test for: -1 means nothing to rebuild yet, and -2
        // counts as a mismatch.
        File so = GameFiles.gameLibrary(activity);
        if (!so.exists()) {
            return -1;
        }
        String stamp = GameFiles.readStamp(so);
        // The stamp must start with this exact prefix. The number is the first space-separated
        // token after it, so "vcs-game-library abi=7 extra" gives 7.
        if (stamp == null || !stamp.startsWith("vcs-game-library abi=")) {
            return -2;
        }
        try {
            return Integer.parseInt(
                    stamp.substring("vcs-game-library abi=".length()).split(" ", 2)[0].trim());
        } catch (NumberFormatException e) {
            return -2;
        }
    }

    /** An update of THIS build needs a new game library (it uses a game interface this
     *  install's library doesn't match). False for personal builds: their release is
     *  the app alone. */
    private boolean needsNewLibrary(UpdateVersion.Release release) {
        int need = release.gameAbi();
        int have = libraryAbi();
        // Returns false when the build has the game inside, when the release states no interface
        // (need < 0), or when no library exists (have == -1). For need = 4 and have = -2
        // (unreadable stamp) it returns true.
        return !GameFiles.bundledGame(activity) && need >= 0 && have != -1 && have != need;
    }

    private String libraryLine(UpdateVersion.Release release) {
        int need = release.gameAbi();
        int have = libraryAbi();
        String fix = "build it with tools/android.py build-game from this release's source (git checkout "
                + release.tag + ") and import it under Disc";
        // The checks run in the same order as needsNewLibrary, so the dialog text agrees with the
        // title and value line built from it.
        if (GameFiles.bundledGame(activity)) {
            return "This app is a personal build with the game inside. The release is the app "
                    + "alone: afterwards, " + fix + ".";
        }
        if (need < 0) {
            return "The release doesn't say which game library it needs. If Play then says your "
                    + "library is for another version, " + fix + ".";
        }
        if (have == -1) {
            return "No game library imported yet: " + fix + " (game interface " + need + ").";
        }
        if (have == need) {
            return "Your game library stays: it fits this release (game interface " + need + ").";
        }
        // A negative have here can only be -2, since -1 returned earlier.
        String theirs = have < 0 ? "has no readable stamp" : "is " + have;
        return "This release needs a NEW game library: it uses game interface " + need
                + ", yours " + theirs + ". Play refuses the old one until you " + fix + ".";
    }

    // MARK: - Check.

    private void setNote(final String text) {
        // Stores the note and redraws. It touches menu state, so workers reach it only through
        // ui.post.
        note = text;
        refresh.run();
    }

    private void check(final boolean asked) {
        // Also stops a check while a download is running, since both share busy.
        if (busy || !enabled()) {
            return;
        }
        busy = true;
        setNote("Checking GitHub for releases…");
        // The fetch runs off the main thread, where Android does not allow network access.
        new Thread(() -> {
            List<UpdateVersion.Release> releases = null;
            String error = null;
            try {
                releases = fetchReleases();
            } catch (IOException e) {
                error = e.getMessage();
            } catch (JSONException e) {
                error = "GitHub's answer could not be read (" + e.getMessage() + ")";
            }
            Log.i(TAG, "[update] check (" + (asked ? "asked" : "daily") + "): "
                    + (error != null ? error : releases.size() + " releases"));
            final String finalError = error;
            final List<UpdateVersion.Release> finalReleases = releases;
            // Results are applied on the main looper, so busy, newest and note are written on the
            // same thread that reads them.
            ui.post(() -> {
                busy = false;
                if (finalError != null) {
                    note = "✗ " + finalError;
                } else {
                    // A successful check clears any earlier "✗" note, so checkState shows the
                    // computed line again.
                    note = null;
                    checked = true;
                    newest = UpdateVersion.newest(finalReleases);
                    skipped = UpdateVersion.skipped(finalReleases);
                    // The timestamp is stored only on success, so a failed daily check can run
                    // again when a new menu resumes.
                    prefs().edit().putLong(KEY_LAST, System.currentTimeMillis()).apply();
                    Log.i(TAG, "[update] this app " + current + ", newest release "
                            + (newest == null ? "none" : newest.tag) + (available() ? ": an update" : ""));
                }
                refresh.run();
            });
        }, "vcs-update-check").start();
    }

    private static HttpURLConnection open(String url) throws IOException {
        // Connect and read timeouts of 15 s and 30 s keep a stalled network from holding busy
        // forever.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestProperty("User-Agent", USER_AGENT);
        c.setConnectTimeout(15000);
        c.setReadTimeout(30000);
        c.setInstanceFollowRedirects(true);
        return c;
    }

    /** All releases of the configured repo; throws with a readable message on any trouble. */
    private static List<UpdateVersion.Release> fetchReleases() throws IOException, JSONException {
        // A "vcsrecomp.releases" system property replaces the URL. Only this single page of at
        // most 50 releases is read.
        String api = System.getProperty("vcsrecomp.releases",
                "https://api.github.com/repos/example-owner/gta-stories-recompiled/releases?per_page=50");
        HttpURLConnection c;
        int status;
        try {
            c = open(api);
            c.setRequestProperty("Accept", "application/vnd.github+json");
            c.setRequestProperty("X-GitHub-Api-Version", "2022-11-28");
            // getResponseCode opens the connection, so any network failure up to here becomes the
            // "No connection" message.
            status = c.getResponseCode();
        } catch (IOException e) {
            throw new IOException("No connection to GitHub (" + e.getMessage() + ")");
        }
        try {
            // Each known status gets a readable message, because check() shows getMessage() as the
            // note.
            if (status == 404) {
                throw new IOException("No release page at github.com/example-owner/gta-stories-recompiled");
            }
            if (status == 403 || status == 429) {
                throw new IOException("GitHub's limit for checks without an account is reached: try again in an hour");
            }
            if (status != 200) {
                throw new IOException("GitHub answered " + status);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[65536];
                int n;
                // Reading stops at end of stream (-1); the body is collected in memory before
                // parsing.
                while ((n = in.read(buf)) > 0) {
                    body.write(buf, 0, n);
                    // The cap is 8 << 20 = 8,388,608 bytes, checked after each chunk, so at most
                    // one 64 KiB buffer goes past it before the throw.
                    if (body.size() > 8 << 20) {
                        throw new IOException("GitHub's answer is too long");
                    }
                }
            }
            // Throws JSONException when the answer is not a JSON array; check() reports it as
            // unreadable.
            JSONArray arr = new JSONArray(new String(body.toByteArray(), StandardCharsets.UTF_8));
            List<UpdateVersion.Release> result = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject r = arr.getJSONObject(i);
                // Each field uses opt* with a default, so a release missing a field still loads.
                UpdateVersion.Release rel = new UpdateVersion.Release(
                        r.optString("tag_name", ""), r.optString("name", ""), r.optString("body", ""),
                        r.optString("html_url", ""), r.optBoolean("draft", false),
                        r.optBoolean("prerelease", false));
                JSONArray assets = r.optJSONArray("assets");
                // A release without an "assets" array keeps an empty asset list.
                for (int j = 0; assets != null && j < assets.length(); j++) {
                    JSONObject a = assets.getJSONObject(j);
                    rel.assets.add(new UpdateVersion.Asset(a.optString("name", ""),
                            a.optLong("size", -1), a.optString("browser_download_url", "")));
                }
                result.add(rel);
            }
            return result;
        } finally {
            // Runs on every path, including the status errors thrown above.
            c.disconnect();
        }
    }

    // MARK: - What's new.

    private AlertDialog.Builder dialog() {
        return new AlertDialog.Builder(activity,
                android.R.style.Theme_DeviceDefault_Dialog_Alert);
    }

    private void showNotes() {
        // The local copy keeps the dialog and its buttons tied to the release shown, even if a
        // later check replaces newest.
        final UpdateVersion.Release release = newest;
        if (release == null) {
            return;
        }
        String text = UpdateVersion.summary(release.body, 14, 1500);
        AlertDialog.Builder b = dialog()
                .setTitle(release.name.isEmpty() ? release.tag : release.name)
                .setMessage(new StringBuilder()
                        .append(text.isEmpty() ? "No notes." : text)
                        .append("\n\n").append(release.version)
                        .append(" · this app ").append(current).toString())
                .setNegativeButton("Close", null)
                .setPositiveButton("Update…", (d, w) -> startUpdate());
        // The page button is offered only for https links under github.com.
        if (release.page.startsWith("https://github.com/")) {
            b.setNeutralButton("Release page", (d, w) -> {
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(release.page)));
                } catch (RuntimeException e) {
                    setNote("✗ No browser to open " + release.page);
                }
            });
        }
        Dialogs.fit(b.show());
    }

    // MARK: - Update: confirm, download, check, hand to Android's installer.

    private void startUpdate() {
        final UpdateVersion.Release release = newest;
        // Checked again because the dialog's Update button may be pressed after state has changed.
        if (busy || release == null || !available()) {
            return;
        }
        // Without the install-unknown-apps permission the session would not be allowed. The dialog
        // sends the user to the setting and returns, so Update must be chosen again afterwards.
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            Dialogs.fit(dialog()
                    .setTitle("Allow this app to install its update")
                    .setMessage("Android asks once: in the next screen turn on "
                            + "\"Allow from this source\" for this app, then come back and choose "
                            + "Update again. Android still asks before installing anything.")
                    .setNegativeButton("Not now", null)
                    .setPositiveButton("Open the setting", (d, w) -> {
                        try {
                            activity.startActivity(new Intent(
                                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + activity.getPackageName())));
                        } catch (RuntimeException e) {
                            setNote("✗ The setting could not be opened: Settings > Apps > "
                                    + "Special access > Install unknown apps");
                        }
                    })
                    .show());
            return;
        }
        final UpdateVersion.Asset asset = release.apk();
        // The confirm text reports a null digest as "only its size is checked".
        final String digest = release.sha256();
        StringBuilder text = new StringBuilder();
        // Example first lines: "This app 0.3.1-1 → <release version>", then the asset name, its
        // size from size(), and which check applies.
        text.append("This app ").append(current).append(" → ").append(release.version)
                .append("\n").append(asset.name).append(", ").append(size(asset.size))
                .append(digest != null ? ", checked against the notes' sha256" : ", the notes carry no sha256: only its size is checked")
                .append(".\n\n")
                .append(libraryLine(release))
                .append("\n\nSettings and saves stay. Android asks you to confirm the install.");
        AlertDialog confirm = dialog()
                .setTitle(needsNewLibrary(release)
                        ? "Update? It needs a new game library" : "Update to " + release.version + "?")
                .setMessage(text.toString())
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Download and install", (d, w) -> download(release))
                .create();
        // Initial focus lands on Cancel, not on Download, when the dialog opens.
        confirm.setOnShowListener(d -> confirm.getButton(AlertDialog.BUTTON_NEGATIVE).requestFocus());
        confirm.show();
        Dialogs.fit(confirm);
    }

    private File cacheDir() {
        return new File(activity.getCacheDir(), "update");
    }

    /**
     * Deletes only the folder's direct files. listFiles returns null when the folder does not
     * exist yet, and then nothing happens.
     */
    private void cleanCache() {
        File dir = cacheDir();
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }

    private void download(final UpdateVersion.Release release) {
        // Guards against a second Download tap from an older dialog while one is running.
        if (busy) {
            return;
        }
        // busy stays true through download, checks and install until a failure or the installer's
        // final status clears it.
        busy = true;
        final UpdateVersion.Asset asset = release.apk();
        setNote("Downloading " + release.version + "…");
        new Thread(() -> {
            File dir = cacheDir();
            // Clears older APKs so the cache holds at most the one being fetched.
            cleanCache();
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
            // Named after the release version, so a leftover file is easy to tell apart in logs.
            File file = new File(dir, "vcs-recomp-" + release.version + ".apk");
            String error = null;
            try {
                fetch(asset, file);
                String want = release.sha256();
                if (want != null) {
                    String got = sha256(file);
                    // Both sides are compared as lowercase hex: sha256() always returns 64
                    // lowercase digits.
                    if (!want.equals(got)) {
                        error = "The download doesn't match the release's sha256 ("
                                + got.substring(0, 12) + "… instead of " + want.substring(0, 12)
                                + "…): not installed. Try again.";
                    }
                }
                if (error == null) {
                    // Package, version and signer are checked only after the hash passed or was
                    // absent.
                    error = checkArchive(file, release);
                }
            } catch (IOException e) {
                error = "Download failed: " + e.getMessage();
            }
            Log.i(TAG, "[update] download " + asset.url + ": "
                    + (error == null ? file.length() + " bytes ok" : error));
            // A failed or refused file is deleted at once, so it never reaches the installer.
            if (error != null) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
                final String finalError = error;
                ui.post(() -> {
                    busy = false;
                    setNote("✗ " + finalError);
                    // Only the signing refusal from checkArchive starts with this prefix, and it
                    // gets the longer explanation dialog.
                    if (finalError.startsWith(SIGNED_ELSEWHERE)) {
                        explainSigning(finalError);
                    }
                });
                return;
            }
            ui.post(() -> setNote("Handing " + release.version + " to Android's installer…"));
            // Copying into the session can take a while, so it runs on this worker thread.
            String problem = install(file);
            ui.post(() -> {
                if (problem != null) {
                    busy = false;
                    //noinspection ResultOfMethodCallIgnored
                    file.delete();
                    setNote("✗ " + problem);
                } else {
                    // Success here means only that the session was committed; busy stays set until
                    // the broadcast arrives.
                    setNote("Waiting for Android's installer…");
                }
            });
        }, "vcs-update-download").start();
    }

    /**
     * Downloads the APK to the file, with a progress note, and checks its length
     * against the size the release lists.
     *
     * @param asset the published asset
     * @param file the download's destination path
     */
    private void fetch(final UpdateVersion.Asset asset, File file) throws IOException {
        HttpURLConnection c = open(asset.url);
        try {
            int status = c.getResponseCode();
            if (status != 200) {
                throw new IOException("GitHub answered " + status);
            }
            // Uses the release's listed size, else the Content-Length header, which is -1 when
            // unknown; then the progress shows "? MB".
            long length = asset.size > 0 ? asset.size : c.getContentLengthLong();
            // The cap 1L << 30 is 1,073,741,824 bytes and applies to whichever length was chosen.
            if (length > 1L << 30) {
                throw new IOException("the APK is over 1 GB: not an update of this app");
            }
            long done = 0;
            long shown = 0;
            try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    done += n;
                    // Stops as soon as the stream passes the listed size, without waiting for the
                    // end.
                    if (asset.size > 0 && done > asset.size) {
                        throw new IOException("more data than the release lists (" + size(asset.size) + ")");
                    }
                    long now = SystemClock.uptimeMillis();
                    // Posts progress at most every 250 ms of uptime; d copies done because the
                    // lambda needs an effectively final value.
                    if (now - shown > 250) {
                        shown = now;
                        long d = done;
                        // Whole megabytes rounded down: 3,500,000 bytes shows as 3.
                        ui.post(() -> setNote("Downloading… " + (d >> 20) + " / "
                                + (length > 0 ? (length >> 20) + " MB" : "? MB")));
                    }
                }
            }
            // When the release lists a size, a short download fails too; with no listed size, the
            // length is not checked.
            if (asset.size > 0 && done != asset.size) {
                throw new IOException("got " + done + " bytes, the release lists " + asset.size);
            }
        } finally {
            c.disconnect();
        }
    }

    /** Streaming SHA-256 as lowercase hex, for the background thread. */
    private static String sha256(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest d = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) {
                d.update(buf, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : d.digest()) {
                // Each byte prints as two hex digits, negative bytes included ((byte) -1 gives
                // "ff"), so a digest is always 64 characters.
                hex.append(String.format(Locale.ROOT, "%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Turns the missing-algorithm case into the IOException that download() already
            // reports.
            throw new IOException(e);
        }
    }

    /**
     * Prefix that download() uses to tell a signing refusal apart from other errors.
     */
    private static final String SIGNED_ELSEWHERE = "Signed with another key";

    /** Checks the downloaded APK before Android does: the same package, a newer version
     *  and a matching signing key. Returns why it is not installed, or null. */
    private String checkArchive(File file, UpdateVersion.Release release) {
        PackageManager pm = activity.getPackageManager();
        // Reads the APK file without installing it; the flags-object overload needs API 33. A file
        // that cannot be parsed gives null.
        PackageInfo apk = pm.getPackageArchiveInfo(file.getPath(), PackageManager.PackageInfoFlags.of(
                PackageManager.GET_SIGNING_CERTIFICATES));
        if (apk == null) {
            return "The download is not an Android app (damaged?): not installed.";
        }
        if (!activity.getPackageName().equals(apk.packageName)) {
            return "The release's APK is another app (" + apk.packageName + "): not installed.";
        }
        PackageInfo mine;
        try {
            mine = pm.getPackageInfo(activity.getPackageName(),
                    PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES));
        } catch (PackageManager.NameNotFoundException e) {
            return null; // this app's own info is missing: leave the decision to Android
        }
        // Uses the long version code, so a release whose tag is newer but whose APK is not is
        // refused before Android sees it.
        if (apk.getLongVersionCode() <= mine.getLongVersionCode()) {
            return "The APK is version " + apk.versionName + ", not newer than this app ("
                    + mine.versionName + "): the release's tag and its APK disagree. Not installed.";
        }
        if (apk.signingInfo == null || mine.signingInfo == null) {
            return null; // no signing info: leave the decision to Android
        }
        List<String> ours = digests(mine.signingInfo.getApkContentsSigners());
        // When the APK carries a key-rotation history, every past certificate is compared. An APK
        // signed with a rotated key still matches if its history holds this app's current key.
        Signature[] theirs = apk.signingInfo.hasPastSigningCertificates()
                ? apk.signingInfo.getSigningCertificateHistory()
                : apk.signingInfo.getApkContentsSigners();
        // Any single shared digest between the two lists is enough to accept.
        for (String digest : digests(theirs)) {
            if (ours.contains(digest)) {
                return null; // one of the APK's keys signs this app too
            }
        }
        return SIGNED_ELSEWHERE + ": Android refuses to install the release over this app.";
    }

    private static List<String> digests(Signature[] signers) {
        List<String> out = new ArrayList<>();
        if (signers == null) {
            return out;
        }
        for (Signature s : signers) {
            try {
                // Arrays.toString of the SHA-256 bytes gives a comparable string such as "[12, -3,
                // …]"; both sides are built the same way.
                out.add(Arrays.toString(MessageDigest.getInstance("SHA-256").digest(s.toByteArray())));
            } catch (NoSuchAlgorithmException ignored) {
            }
        }
        return out;
    }

    /** Explains the signing refusal: no update in place is possible, and the text says
     *  what to do instead. */
    private void explainSigning(String error) {
        // No dialog is shown for an activity that is finishing.
        if (activity.isFinishing()) {
            return;
        }
        Dialogs.fit(dialog()
                .setTitle("This app can't be updated in place")
                .setMessage(error + "\n\n"
                        + "Android installs an update only over an app signed with the same key. "
                        + "Releases are signed with the project's release key; this app was signed "
                        + "with another key.\n\n"
                        + "To switch to the releases: export your saves (Saves > Export), uninstall "
                        + "this app (that deletes its data), install the release's APK from its page, "
                        + "then import your saves and the game library again.")
                .setPositiveButton("OK", null)
                .show());
    }

    /** Hands the APK to Android's installer through a PackageInstaller session; the result
     *  comes back through a broadcast receiver. Returns the reason this couldn't start. */
    private String install(File file) {
        Context app = activity.getApplicationContext();
        // Registered before the session is committed, so the status broadcast has a receiver when
        // it arrives.
        registerReceiver(app);
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(app.getPackageName());
        // Declares the full size up front so the installer can reserve space.
        params.setSize(file.length());
        int id = -1;
        try {
            id = installer.createSession(params);
            try (PackageInstaller.Session session = installer.openSession(id)) {
                try (InputStream in = new FileInputStream(file);
                     OutputStream out = session.openWrite("base.apk", 0, file.length())) {
                    byte[] buf = new byte[65536];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                    }
                    // Flushes the written bytes to storage before commit hands the session to the
                    // installer.
                    session.fsync(out);
                }
                // The explicit package restricts the broadcast to this app.
                Intent result = new Intent(ACTION_STATUS).setPackage(app.getPackageName());
                // Uses the session id as request code, so each session has its own PendingIntent.
                // It is mutable because the installer adds the status extras to it.
                PendingIntent sink = PendingIntent.getBroadcast(app, id, result,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                session.commit(sink.getIntentSender());
            }
            Log.i(TAG, "[update] install session " + id + " committed (" + file.length() + " bytes)");
            return null;
        } catch (IOException | RuntimeException e) {
            // An id of -1 means no session was created, so there is nothing to abandon.
            if (id >= 0) {
                try {
                    installer.abandonSession(id);
                } catch (RuntimeException ignored) {
                }
            }
            return "Android's installer couldn't take the APK (" + e.getMessage() + ")";
        }
    }

    /** Registered once per process; {@link #live} gets the results (without it they
     *  are only logged). */
    private static synchronized void registerReceiver(Context app) {
        // Registered on the application context and kept in a static field, so it outlives any one
        // activity.
        if (receiver != null) {
            return;
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                // A missing status extra is treated as a generic failure.
                int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                        PackageInstaller.STATUS_FAILURE);
                String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
                Log.i(TAG, "[update] installer status " + status
                        + (message != null ? ": " + message : ""));
                UpdateMenu menu = live;
                // The installer asks for user confirmation first. The enclosed intent opens its
                // dialog, and the final status arrives as a second broadcast.
                if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
                    if (confirm != null) {
                        try {
                            if (menu != null && !menu.activity.isFinishing()) {
                                menu.activity.startActivity(confirm);
                            } else {
                                // No launcher on screen: start the confirmation in a new task.
                                ctx.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            }
                        } catch (RuntimeException e) {
                            Log.w(TAG, "[update] the installer's confirmation could not be shown: " + e);
                        }
                    }
                } else if (menu != null) {
                    // Final statuses reach the menu on its main-thread handler; with no live menu
                    // they are only logged.
                    menu.ui.post(() -> menu.installed(status, message));
                }
            }
        };
        // Not exported, so only broadcasts from this app or the system reach it.
        app.registerReceiver(receiver, new IntentFilter(ACTION_STATUS),
                Context.RECEIVER_NOT_EXPORTED);
    }

    private void installed(int status, String message) {
        // Every final status ends the update: busy is cleared and the downloaded APK is removed.
        busy = false;
        cleanCache();
        String text = message != null ? message : "";
        switch (status) {
            case PackageInstaller.STATUS_SUCCESS:
                setNote("✓ Updated: start the app again");
                break;
            case PackageInstaller.STATUS_FAILURE_ABORTED:
                setNote("Update cancelled");
                break;
            case PackageInstaller.STATUS_FAILURE_STORAGE:
                setNote("✗ Not enough space on the phone for the update");
                break;
            case PackageInstaller.STATUS_FAILURE_BLOCKED:
                setNote("✗ The phone blocked the install (a policy or Play Protect)"
                        + (text.isEmpty() ? "" : ": " + text));
                break;
            default:
                // Unmapped statuses are sorted by keywords in the installer's message, compared in
                // upper case so letter case does not matter.
                String upper = text.toUpperCase(Locale.ROOT);
                if (upper.contains("SIGNATURE") || upper.contains("UPDATE_INCOMPATIBLE")
                        || upper.contains("INCONSISTENT_CERTIFICATES")) {
                    // The same explanation as a checkArchive refusal, with Android's own text
                    // quoted.
                    setNote("✗ Signed with another key: Android refused the update");
                    explainSigning("Signed with another key (Android: " + text + ").");
                } else if (upper.contains("VERSION_DOWNGRADE")) {
                    setNote("✗ Android refused: the release is older than this app");
                } else {
                    setNote("✗ Android refused the update"
                            + (text.isEmpty() ? " (status " + status + ")" : ": " + text));
                }
        }
    }
}
