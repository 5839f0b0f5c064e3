/*
 * Builds the launcher's Saves category: one entry per occupied card slot that starts the game from
 * that slot, plus entries to import a save and to export the game's folder as .psu or .zip. An
 * import reads the picked document on a worker thread, parses it with PS2Save, picks one save with
 * SaveCard.choose and checks its region, then asks before SaveCard.install replaces the folder. An
 * export reads the folder, serialises it, parses the bytes back and only then writes them to the
 * document the picker created. Picker results arrive through onResult, which the activity must
 * forward. Each worker posts its outcome to the main thread, which clears busy and sets the note
 * shown on the import entry.
 */
package io.github.soltavan.vcsrecomp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The Saves category: pick which slot to start from, move a save in from a file, take one out to
 * one, or look at what is on the card.
 */
final class SavesMenu {
    /**
     * Byte limit for a picked file (64 MiB); readAll gives up past it and readImport then refuses
     * the file without parsing it.
     */
    private static final int MAX_PICKED = 64 * 1024 * 1024;

    /**
     * Request codes handed to startActivityForResult; onResult claims exactly these three, so the
     * activity's other requests must use different codes.
     */
    static final int PICK_IMPORT = 20, CREATE_PSU = 21, CREATE_ZIP = 22;

    /** Why importing or exporting is off while the game runs: it would write over the card. */
    private static final String QUIT_FIRST =
            "The game is running: it keeps the memory card's state and would "
                    + "write over the card. Quit it first (side panel, or swipe it away in Recents).";

    /**
     * Also cast to LauncherActivity in askStart, so this menu must be built with one.
     */
    private final Activity activity;
    /**
     * Rebuilds the menu; run by setNote, and by askStart when a slot has vanished.
     */
    private final Runnable refresh;
    /**
     * Worker threads post their results here, so busy, note and every dialog are only touched on
     * the main thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /** "On the card" line: a short report of the last import or export. Null: describe the card. */
    private String note;
    /** An import or an export is in flight. */
    private boolean busy;
    /**
     * Uptime in ms of the last game check and of the last card listing; 0 means never asked, which
     * forces the first call to query.
     */
    private long runningAt, slotsAt;
    private boolean running;
    private List<String> slotsCache;

    SavesMenu(Activity activity, Runnable refresh) {
        this.activity = activity;
        this.refresh = refresh;
    }

    private File userdata() {
        return GameFiles.dataDir(activity);
    }

    private boolean lcs() {
        return DiscCheck.LCS.id.equals(GameFiles.libraryGame(activity));
    }

    /** The PS2 save folder of this game on the card. */
    private String saveDir() {
        // Every card path below is built from this folder name, so the game chosen in the library
        // decides what is listed, imported and exported.
        return lcs() ? "BASLUS-21423GTA30001" : "BASLUS-21590GTA40001"; // LCS : VC
    }

    private File gameDir() {
        return SaveCard.gameDir(userdata(), saveDir());
    }

    void addTo(MenuView menu) {
        MenuView.Category saves = menu.category("Saves", 6);

        // All eight slots are always added, but each one shows only while slotName finds it on the
        // card; the 300 ms listing cache keeps these eight checks from each listing the folder.
        for (int i = 1; i <= 8; i++) {
            final int slot = i;
            saves.add(new MenuView.Item("Slot " + i)
                    .visible(() -> slotName(slot) != null)
                    .value(() -> {
                        // An empty name, a card entry with a number only, shows as "Saved game";
                        // the date is the picture's modification time, so a slot with no picture
                        // shows no date.
                        String name = slotName(slot), date = "";
                        File pic = shot(slot);
                        if (pic.isFile()) {
                            date = " \u00b7 "
                                    + DateFormat.format("d MMM, HH:mm", pic.lastModified());
                        }
                        return (name == null || name.isEmpty() ? "Saved game" : name) + date;
                    })
                    .picture(() -> shot(slot).isFile() ? shot(slot) : null)
                    .help(() -> (shot(slot).isFile() ? ""
                            : "No picture: saved before pictures were kept, or elsewhere. ")
                            + "Start the game from it, or load it in the game: pause > Game > Load Game.")
                    .action(() -> askStart(slot)));
        }

        // Import is offered only for VC, while the two exports have no such check; all three are
        // off while an import or export is running or the game runs.
        saves.add(new MenuView.Item("Import a save\u2026")
                .visible(() -> !lcs())
                .value(this::cardState)
                .help(() -> gameRunning() ? QUIT_FIRST
                        : "A save of the US PS2 disc (BASLUS-21590) from a PC or another "
                                + "console: Max Drive .max, CodeBreaker .cbs, .psu (PCSX2, mymc, "
                                + "uLaunchELF), PS3 .psv, or a .zip of the save folder. Your "
                                + "current save is backed up first.")
                .enabled(() -> !busy && !gameRunning()).action(() -> open(PICK_IMPORT)));
        // haveSave only needs the game's folder to exist, so export is enabled even when the
        // folder holds no slot.
        saves.add(new MenuView.Item("Export as .psu\u2026")
                .value(() -> haveSave()
                        ? "For mymc+ (PCSX2 cards), uLaunchELF, PS2 save tools"
                        : "No save on the card yet")
                .help(() -> gameRunning() ? QUIT_FIRST
                        : "Your save folder (" + saveDir()
                                + ", every slot) as one .psu file. Choose where it goes.")
                .enabled(() -> !busy && !gameRunning() && haveSave())
                .action(() -> create(CREATE_PSU)));
        saves.add(new MenuView.Item("Export as .zip\u2026")
                .value(() -> haveSave() ? "The save folder as it is on the card"
                        : "No save on the card yet")
                .help(() -> gameRunning() ? QUIT_FIRST
                        : "The save folder zipped, for a PC build of the game (unzip it into "
                                + "its mc0 folder) or to keep. This app imports it back.")
                .enabled(() -> !busy && !gameRunning() && haveSave())
                .action(() -> create(CREATE_ZIP)));
    }

    private File shot(int slot) {
        return new File(new File(userdata(), "save_shots"), "slot" + slot + ".png");
    }

    /** The name of a slot's save on the card, or null when the slot is empty. */
    private String slotName(int slot) {
        // The card's listing is cached for 300 ms: the menu asks for it on every refresh.
        long now = SystemClock.uptimeMillis();
        // A listing older than 300 ms is read again; otherwise every visible, value and help call
        // would list the folder.
        if (slotsAt == 0 || now - slotsAt > 300) {
            slotsCache = slotsOnCard();
            slotsAt = now;
        }
        List<String> slots = slotsCache;
        // Null when the game's folder does not exist.
        if (slots == null) {
            return null;
        }
        for (String s : slots) {
            if (SaveCard.slotNumber(s) == slot) {
                // Strips the leading digits, an optional colon and spaces: "3: Vice City" gives
                // "Vice City", while "3" gives "", which callers show as "Saved game".
                return s.replaceFirst("^\\d+:?\\s*", "");
            }
        }
        return null;
    }

    private boolean haveSave() {
        return gameDir().isDirectory();
    }

    /** The last note, or else what the card holds now. */
    private String cardState() {
        // The note stays until setNote(null): a successful read clears it, and import and export
        // replace it with their result.
        if (note != null) {
            return note;
        }
        // Unlike slotName this reads the folder each time, uncached.
        List<String> slots = slotsOnCard();
        if (slots == null) {
            return "No save on the card yet";
        }
        return slots.isEmpty() ? "On the card: the game's folder, no saved game in it"
                : "On the card: " + String.join(", ", slots);
    }

    /** The slots in the card's folder, in the order SaveCard.cardOrder gives. */
    private List<String> slotsOnCard() {
        String[] names = gameDir().list();
        if (names == null) {
            return null;
        }
        List<String> decoded = new ArrayList<>();
        for (String name : names) {
            // The ordering file is left out of the names given to decodeName and cardOrder.
            if (name.equals(".ps2x-order")) {
                continue;
            }
            decoded.add(SaveCard.decodeName(name));
        }
        List<String> slots = new ArrayList<>();
        for (String n : SaveCard.cardOrder(saveDir(), decoded)) {
            // Names for which slotNumber gives no slot (a negative number) are dropped, so only
            // slots are listed.
            if (SaveCard.slotNumber(n) >= 0) {
                slots.add(n);
            }
        }
        return slots;
    }

    private void setNote(String shown) {
        note = shown;
        refresh.run();
    }

    /** Pick a file to import. */
    private void open(int requestCode) {
        Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        pick.setType("*/*"); // .max/.cbs/.psu have odd MIME types; PS2Save decides what it got
        activity.startActivityForResult(pick, requestCode);
    }

    /** Take the game's save folder out to a new file, as a .psu or a .zip. */
    private void create(int requestCode) {
        if (gameRunning()) {
            setNote("\u2717 " + QUIT_FIRST);
            return;
        }
        // The suggested file name is stamped with the newest modification time in the folder, or
        // with now when the folder is empty or missing; Locale.ROOT keeps the digits ASCII.
        File[] files = gameDir().listFiles();
        long latest = 0;
        if (files != null) {
            for (File f : files) {
                latest = Math.max(latest, f.lastModified());
            }
        }
        String stamp = new SimpleDateFormat("yyyy-MM-dd HHmm", Locale.ROOT)
                .format(new Date(latest > 0 ? latest : System.currentTimeMillis()));
        // Only CREATE_ZIP gives a zip; every other code here gives a .psu.
        boolean zip = requestCode == CREATE_ZIP;
        Intent make = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        make.addCategory(Intent.CATEGORY_OPENABLE);
        make.setType(zip ? "application/zip" : "application/octet-stream");
        make.putExtra(Intent.EXTRA_TITLE, (lcs() ? "GTA LCS save " : "GTA VCS save ")
                + stamp + (zip ? ".zip" : ".psu"));
        activity.startActivityForResult(make, requestCode);
    }

    /** Returns true when the pick was ours. */
    boolean onResult(int requestCode, int resultCode, Intent data) {
        // Returns false for other codes so the activity can pass them on elsewhere.
        if (requestCode != PICK_IMPORT && requestCode != CREATE_PSU
                && requestCode != CREATE_ZIP) {
            return false;
        }
        // A cancelled pick or a result with no URI is still claimed, and nothing changes.
        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            if (requestCode == PICK_IMPORT) {
                readImport(data.getData());
            } else {
                export(data.getData(), requestCode == CREATE_ZIP);
            }
        }
        return true;
    }

    /**
     * Uses the provider's display name, then the URI's last path segment, then "the file"; a
     * failed query is ignored so the fallbacks apply.
     */
    private String displayName(Uri uri) {
        try (Cursor c = activity.getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst() && c.getString(0) != null) {
                return c.getString(0);
            }
        } catch (Exception ignored) {
        }
        String seg = uri.getLastPathSegment();
        return seg == null ? "the file" : seg;
    }

    /** Read a picked file and check it holds a save the card can take, before asking anything. */
    private void readImport(Uri uri) {
        final String name = displayName(uri);
        // busy is set on the main thread before the worker starts, so the import and export
        // entries are disabled at once.
        busy = true;
        setNote("Reading " + name + "\u2026");
        // Reading and parsing run off the main thread; only the error text and the chosen save are
        // posted back.
        new Thread(() -> {
            List<PS2Save> saves = null;
            PS2Save picked = null;
            String refused = null;
            try (InputStream in =
                    activity.getContentResolver().openInputStream(uri)) {
                if (in == null) {
                    throw new IOException("no data");
                }
                byte[] bytes = readAll(in);
                // Null means the data passed MAX_PICKED.
                if (bytes == null) {
                    refused = name + " is far larger than a memory card: not a PS2 save.";
                } else {
                    saves = PS2Save.read(bytes, name);
                    // When the file holds several saves, choose decides which one goes on;
                    // regionProblem returns a reason to refuse, or null to accept.
                    picked = SaveCard.choose(saves);
                    refused = SaveCard.regionProblem(picked.dir);
                    if (refused == null && picked.files.isEmpty()) {
                        refused = "The save in " + name + " is empty.";
                    }
                    if (refused == null && saves.size() > 1) {
                        // Several saves in one file: only the chosen one is imported.
                        Log.i("vcs", "[saves] " + name + " holds " + saves.size()
                                + " saves; importing " + picked.dir);
                    }
                }
            } catch (PS2Save.FormatException e) {
                // A format error's message is shown as it is; other failures below are wrapped
                // with the file's name.
                refused = e.getMessage();
            } catch (IOException | RuntimeException e) {
                refused = "Can't read " + name + " (" + e.getMessage() + ").";
                Log.w("vcs", "[saves] reading " + name, e);
            }
            // Copied to finals so the posted lambda can use them.
            final String error = refused;
            final PS2Save save = picked;
            ui.post(() -> {
                busy = false;
                if (error != null) {
                    Log.i("vcs", "[saves] import of " + name + " refused: " + error);
                    setNote("\u2717 " + error);
                    message("Not imported", error);
                    return;
                }
                // Clearing the note brings the card's state back, and confirmImport runs on the
                // main thread since it may show a dialog.
                setNote(null);
                confirmImport(save, name);
            });
        }).start();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[64 * 1024];
        // Stops when read returns 0 or -1; the size check comes after each chunk, so up to
        // MAX_PICKED plus one 64 KiB chunk is held before giving up.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
            if (out.size() > MAX_PICKED) {
                return null;
            }
        }
        return out.toByteArray();
    }

    private void confirmImport(PS2Save save, String name) {
        // Asked again because the game may have started while the file was being read.
        if (gameRunning()) {
            setNote("\u2717 " + QUIT_FIRST);
            message("Quit the game first", QUIT_FIRST);
            return;
        }
        // Name the saves on both sides of the replacement.
        List<String> from = SaveCard.slots(save);
        String incoming = from.isEmpty() ? "no saved game (only the game's settings)"
                : String.join(", ", from);
        // A null listing means no folder yet, so there is nothing to confirm and install runs
        // directly.
        List<String> card = slotsOnCard();
        if (card == null) {
            install(save, name); // nothing to replace
            return;
        }
        String existing = card.isEmpty() ? "no saved game" : String.join(", ", card);
        AlertDialog ask = new AlertDialog.Builder(activity,
                android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("Replace your save?")
                .setMessage("The card already has this game's save folder. A PS2 game has "
                        + "one folder, so the import replaces it whole.\n\n"
                        + "On the card now: " + existing + "\n"
                        + "From " + name + " (" + save.format + "): " + incoming
                        + "\n\nYour current save is copied to files/userdata/backups first.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Replace", (d, w) -> install(save, name))
                .create();
        // Cancel takes focus, so a confirm key pressed at once does not replace the save.
        ask.setOnShowListener(d -> ask.getButton(AlertDialog.BUTTON_NEGATIVE).requestFocus());
        ask.show();
        Dialogs.fit(ask);
    }

    private void install(PS2Save save, String name) {
        // Also reached from the dialog's Replace button, so the running check is repeated here.
        if (gameRunning()) {
            setNote("\u2717 " + QUIT_FIRST);
            return;
        }
        busy = true;
        setNote("Importing " + name + "\u2026");
        new Thread(() -> {
            String note;
            boolean ok = false;
            try {
                // SaveCard.install replaces the folder and makes the backup; its slots, backup and
                // folder feed the note and the log.
                SaveCard.Installed done = SaveCard.install(userdata(), save);
                ok = true;
                note = "\u2713 Imported "
                        + (done.slots.isEmpty() ? "the save"
                        : String.join(", ", done.slots))
                        + (done.backup != null
                        ? " \u00b7 the old save is in backups/" + done.backup.getParentFile().getName()
                        : "");
                Log.i("vcs", "[saves] imported " + name + " (" + save.format + ") into "
                        + done.folder + ", slots " + done.slots
                        + (done.backup != null ? ", old save backed up to " + done.backup : ""));
            } catch (IOException | RuntimeException e) {
                note = "\u2717 Import failed: " + e.getMessage();
                Log.w("vcs", "[saves] import of " + name, e);
            }
            final String result = note;
            final boolean imported = ok;
            ui.post(() -> {
                busy = false;
                setNote(result);
                if (!imported) {
                    // substring(2) drops the two leading characters, the cross mark and its space.
                    message("Import failed", result.substring(2)); // past the mark
                }
            });
        }).start();
    }

    /** Take the save folder out to the file the picker chose, and read it back to confirm. */
    private void export(Uri uri, boolean zip) {
        if (gameRunning()) {
            setNote("\u2717 " + QUIT_FIRST);
            return;
        }
        final String name = displayName(uri);
        busy = true;
        setNote("Writing " + name + "\u2026");
        new Thread(() -> {
            String note;
            try {
                // Null means there is nothing to export, reported as an export failure.
                PS2Save save = SaveCard.readFolder(gameDir());
                if (save == null) {
                    throw new IOException("no save on the card");
                }
                byte[] bytes = zip ? save.toZip() : save.toPsu();
                // Read it back the way an import would, before handing it to another app to rely on.
                PS2Save check = PS2Save.read(bytes, name).get(0);
                if (!check.dir.equals(save.dir) || check.files.size() != save.files.size()
                        || check.totalSize() != save.totalSize()) {
                    throw new IOException("the written file did not read back the same");
                }
                // "wt" truncates an existing file; fall back to "w" where the provider
                // doesn't take that mode.
                OutputStream out;
                try {
                    out = activity.getContentResolver().openOutputStream(uri, "wt");
                } catch (IllegalArgumentException | UnsupportedOperationException e) {
                    out = activity.getContentResolver().openOutputStream(uri, "w");
                }
                if (out == null) {
                    throw new IOException("can't write there");
                }
                // The stream is closed even when the write throws.
                try (OutputStream target = out) {
                    target.write(bytes);
                }
                List<String> shown = SaveCard.slots(save);
                note = "\u2713 Exported "
                        + (shown.isEmpty() ? "the save" : String.join(", ", shown))
                        + " to " + name;
                Log.i("vcs", "[saves] exported " + save.dir + " (" + save.files.size()
                        + " files, " + bytes.length + " bytes) as " + name);
            } catch (IOException | PS2Save.FormatException | RuntimeException e) {
                note = "\u2717 Export failed: " + e.getMessage();
                Log.w("vcs", "[saves] export to " + name, e);
            }
            final String result = note;
            ui.post(() -> {
                busy = false;
                setNote(result);
            });
        }).start();
    }

    /** Whether the game is running, asked again at most every 300 ms. */
    private boolean gameRunning() {
        long now = SystemClock.uptimeMillis();
        // Cached for 300 ms like the card listing, because the menu's enabled and help lambdas ask
        // on every refresh.
        if (runningAt == 0 || now - runningAt > 300) {
            running = VcsIni.gameRunning(activity);
            runningAt = now;
        }
        return running;
    }

    /** Ask before starting the game from a slot. */
    private void askStart(int slot) {
        if (gameRunning()) {
            message("The game is running", "Slot " + slot + " can only be chosen as the "
                    + "game starts. Quit the game first (side panel, or swipe it away in "
                    + "Recents), or load the slot in the game: pause > Game > Load Game.");
            return;
        }
        // Checked before asking, not after "Start".
        LauncherActivity launcher = (LauncherActivity) activity;
        if (!launcher.canPlay()) {
            message("Not ready to play", "Choose your disc and import the game library under Disc first.");
            return;
        }
        String name = slotName(slot);
        // The slot has vanished since the menu was drawn; refreshing hides its entry.
        if (name == null) {
            refresh.run();
            return;
        }
        File pic = shot(slot);
        String date = pic.isFile()
                ? " (" + DateFormat.format("d MMM, HH:mm", pic.lastModified()) + ")" : "";
        AlertDialog ask = new AlertDialog.Builder(activity,
                android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("Start from slot " + slot + "?")
                .setMessage((name.isEmpty() ? "Saved game" : name) + date
                        + "\n\nThe game starts and loads this save instead of the newest "
                        + "one. Nothing on the memory card changes.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Start", (d, w) -> {
                    if (gameRunning()) { // raced in behind the dialog
                        message("The game is running", "Quit it first to start from slot "
                                + slot + ".");
                        return;
                    }
                    // The game starts from this slot; the card itself is left as it is.
                    launcher.playSlot(slot);
                })
                .create();
        ask.show();
        Dialogs.fit(ask);
    }

    /**
     * A plain dialog with only an OK button; Dialogs.fit is applied after show, as for the other
     * dialogs here.
     */
    private void message(String title, String text) {
        AlertDialog msg = new AlertDialog.Builder(activity,
                android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(title).setMessage(text).setPositiveButton("OK", null).create();
        msg.show();
        Dialogs.fit(msg);
    }
}
