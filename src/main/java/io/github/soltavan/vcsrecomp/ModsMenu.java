/*
 * Keeps the chosen game's mods for the Mods menu. load reads each mod folder's manifest.json into
 * a Mod, the menu rows and dialogs show and edit those Mods, and writeActive turns every enabled
 * entry that is not set aside into mods/active.txt directives, plus places.txt for kept sources.
 * Imports and relocations read the picked Uris and write the mod folder on a worker thread, then
 * post back to the main looper to clear busy, set note and call refresh. The mods list, note, busy
 * and checkedAt are shared by the row lambdas and those posted callbacks. finding carries the mod
 * being repicked from findOriginal to onResult.
 */
package io.github.soltavan.vcsrecomp;

import static io.github.soltavan.vcsrecomp.ModFormats.autoTarget;
import static io.github.soltavan.vcsrecomp.ModFormats.matchText;
import static io.github.soltavan.vcsrecomp.ModFormats.targetName;
import static io.github.soltavan.vcsrecomp.ModFormats.targetSlot;
import static io.github.soltavan.vcsrecomp.ModFormats.vehicleEntry;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.text.format.DateFormat;
import android.util.Log;

import io.github.soltavan.vcsrecomp.ModFormats.Entry;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// The Mods screen: one row per mod, each either imported (the app keeps a
// copy of the picked files) or kept where it is (the app stores the pick's
// persistable Uri and only reads it there). Nothing is applied here: the
// manager writes mods/active.txt, and places.txt for kept originals, which
// the game reads at its start.
final class ModsMenu {

    /**
     * Request codes for startActivityForResult. onResult claims these four and returns false for
     * any other, so they must differ from the activity's other request codes.
     */
    static final int PICK_MOD = 30;
    static final int PICK_MOD_PLACE = 31;
    /**
     * The two FIND codes repick the sources of a mod that is already listed. FIND_ORIGINAL, like
     * PICK_MOD_PLACE, asks for a persistable read grant; FIND_AS_COPY does not, because its pick
     * is read once and copied in.
     */
    static final int FIND_ORIGINAL = 32;
    static final int FIND_AS_COPY = 33;
    /**
     * addTo creates this many fixed Mod rows once. A mod past the 32nd gets no row, but it is
     * still written to active.txt and counted in the overview, since both walk the whole list.
     */
    private static final int ROWS = 32;
    // The most that is read from one pick, all its files together.
    private static final int MAX_PICKED = 128 << 20;
    // The two ways to add a mod, as the pick dialog lists them.
    static final String IMPORT_CHOICE = "Import (the app keeps a copy; you can delete the original)";
    /**
     * pick lists this second, and it is the item's index 1 that selects PICK_MOD_PLACE, so the
     * text and the request code are tied by their position in that array.
     */
    static final String PLACE_CHOICE = "Keep where it is (the app only reads it; don't move or delete it)";

    private final Activity activity;
    /**
     * Redraws the menu. The posted worker callbacks call it last, after busy and note are set, so
     * the rows read the final state.
     */
    private final Runnable refresh;
    /**
     * The loaded mods, sorted by import time in load and appended in import order after that. The
     * fixed rows index into this list, and writeActive emits the mods' blocks in this order.
     */
    private final List<Mod> mods = new ArrayList<>();
    /**
     * Handler on the main looper. Worker threads post their results here, so the list, busy and
     * note are changed on the UI thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * True while a worker reads picks. It disables the import and mod rows, and it keeps follow
     * from starting a measure of the originals in the meantime.
     */
    private boolean busy;
    private String note; // the import row's current situation
    private String loadedFor; // the game the list was loaded for (null = not yet)
    private long checkedAt; // when the originals were last measured (ms)
    // The mod whose original is being repicked: set before FIND_ORIGINAL or
    // FIND_AS_COPY opens, read when the pick comes back.
    private Mod finding;

    /**
     * Slot tables are loaded before follow runs, because load, the row texts and the pickers all
     * go through ModFormats. A missing or bad mod_slots.txt is only logged, and construction
     * continues.
     */
    ModsMenu(Activity activity, Runnable refresh) {
        this.activity = activity;
        this.refresh = refresh;
        // The slot tables the pickers list come from the app's assets.
        try (InputStream in = activity.getAssets().open("mod_slots.txt")) {
            // readAll returns null for a file over MAX_PICKED; new String(null, …) then throws a
            // NullPointerException, which the RuntimeException branch catches and logs.
            ModFormats.loadSlots(new String(readAll(in), StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            Log.w("vcs", "[mods] mod_slots.txt", e);
        }
        // loadedFor starts null, so this first follow loads the list for the current game.
        follow();
    }

    // The chosen game's mods folder.
    private File dir() {
        // Computed anew from GameFiles on every call and never cached, so every path below follows
        // whatever dataDir returns at that moment.
        return new File(GameFiles.dataDir(activity), "mods");
    }

    // Re-read the list when the chosen game differs from the one it was read
    // for; otherwise re-measure the originals at most every few seconds.
    private void follow() {
        String game = GameFiles.game(activity);
        // The first call takes this branch because loadedFor starts null. A reload replaces the
        // whole list, so state held only in memory, such as original, is measured again.
        if (!game.equals(loadedFor)) {
            loadedFor = game;
            // useGame runs before load, so ModFormats answers for the new game when load, migrate
            // and the rows call it.
            ModFormats.useGame(game);
            load();
            return;
        }
        // The rows call follow on every redraw. With the last measure at 10000 ms, a redraw at
        // 12500 skips it and one at 13001 measures again; while busy it is skipped whatever the
        // time.
        if (System.currentTimeMillis() - checkedAt > 3000 && !busy) checkOriginals();
    }

    // Off is a marker file next to the mods.
    private boolean loaderOn() {
        return !new File(dir(), "loader_off").exists();
    }

    private String gameTitle() {
        // Any game id other than the LCS one is titled Vice City Stories.
        return DiscCheck.LCS.id.equals(GameFiles.game(activity)) ? "Liberty City Stories" : "Vice City Stories";
    }

    /**
     * Registers the Mods category. Each row's text, visibility and enabled state are lambdas that
     * run whenever the menu draws, so the rows show the current list, note and busy state without
     * being rebuilt.
     */
    void addTo(MenuView menu) {
        MenuView.Category mods = menu.category("Mods", 2);
        mods.add(new MenuView.Item("Import a mod…")
                .visible(() -> { follow(); return true; }) // always shown; keeps the list current
                .value(() -> note != null ? note
                        : "A .zip, a .vcm, handling.cfg / weapon.dat, or a .dff with its .txd (pick both)")
                .help("Two ways: Import (the app keeps a copy; you can delete the original), or Keep where it is (the app only reads it there and keeps no copy; don't move or delete it). You choose each time.")
                .enabled(() -> !busy)
                .action(this::pick));
        // Index 0 creates the empty loader_off marker and index 1 deletes it. writeActive then
        // deletes active.txt and places.txt while the loader is off, or rebuilds them when it is
        // on.
        mods.add(new MenuView.Item("Mod loader")
                .choice(new String[] {"Off: the stock game", "On"}, () -> loaderOn() ? 1 : 0, i -> {
                    File off = new File(dir(), "loader_off");
                    try {
                        dir().mkdirs();
                        if (i == 0) new FileOutputStream(off).close(); else off.delete();
                    } catch (IOException e) { Log.w("vcs", "[mods] loader switch", e); }
                    writeActive(); // the next start reflects it either way
                    refresh.run();
                }));
        // A fixed number of rows; those past the end of the list are hidden.
        for (int i = 0; i < ROWS; i++) {
            // Each row captures its own index. Rows past the list size hide, and the action checks
            // the size again in case the list shrank after the row was drawn.
            final int row = i;
            mods.add(new MenuView.Item("Mod " + (i + 1))
                    .visible(() -> row < this.mods.size())
                    .value(() -> row < this.mods.size() ? rowText(this.mods.get(row)) : "")
                    .enabled(() -> !busy)
                    .action(() -> { if (row < this.mods.size()) modDialog(this.mods.get(row)); }));
        }
        mods.add(new MenuView.Item("What is modified")
                .visible(() -> !this.mods.isEmpty())
                .value(this::overviewLine).action(this::overview));
        // Shown once the game has logged a start, or as soon as any mod is listed.
        mods.add(new MenuView.Item("At the last start")
                .visible(() -> new File(dir(), "applied.txt").isFile() || !this.mods.isEmpty())
                .value(this::lastStart)
                .action(this::showApplied));
        // Only listed for LCS. It only shows text and has no action.
        mods.add(new MenuView.Item("Your music")
                .visible(() -> DiscCheck.LCS.id.equals(GameFiles.game(activity)))
                .value(() -> "Copy .mp3 / .ogg / .flac / .wav files into files/userdata-lcs/music")
                .help("They play as a radio station: in the game's side panel, Audio > User tracks chooses the station they replace (LCFR by default); its DJ and adverts go too. Nothing changes while the folder is empty. Replacing a weapon's or a car's sound with a .wav is done on the PC for now (tools/mods.py sound)."));
        mods.add(new MenuView.Item("What converts")
                .value(() -> "Handling, weapon lines, car and bike parts, paint, own wheels; not extras")
                .help("Converted: every handling.cfg value with a match here (mass to lights, the flags bit by bit; GTA III, VC and SA lines each in their own columns), weapon.dat range, rate, clip, damage and muzzle position (SA's std skill line), a car's body, doors, bonnet, boot, bumpers, windscreen and damaged parts, its paint, dummies and wheel size, the mod's own wheels (LCS: on that car only), a bike's forks, handlebars and wheels. Not converted: extras, collision, carcols numbers without a colour list, SA's other skill levels and suspension limits, animations, PC plugins. .rar / .7z: unpack on a PC. Each entry lists what it skipped."));
    }

    // One row: "Name · On · state · where the entries land".
    private String rowText(Mod mod) {
        // Only one state is added, checked in the order missing, changed, kept. Imported mods are
        // set to "ok" by checkOriginals, so they show no state.
        StringBuilder value = new StringBuilder(mod.name).append(" · ").append(mod.enabled ? "On" : "Off");
        if (mod.original.equals("missing"))
            value.append(" · original missing (skipped)");
        else if (mod.original.equals("changed"))
            value.append(" · original changed");
        else if (mod.inPlace)
            value.append(" · kept where it is");
        List<String> targets = new ArrayList<>();
        for (Entry e : mod.entries) targets.add(kindWord(e) + " " + targetName(e)
                + (e.off ? " (set aside)" : ""));
        if (!targets.isEmpty()) value.append(" · ").append(String.join(", ", targets));
        // usable counts the entries that have a target. Example: with 3 entries and 2 targets, 2 <
        // 3 adds "choose a slot" once.
        if (mod.usable() < mod.entries.size()) value.append(" · choose a slot");
        // Added at most once per row, and only when the mod is on. conflict itself ignores entries
        // that are set aside.
        for (Entry e : mod.entries) if (mod.enabled && conflict(e)) { value.append(" · conflict"); break; }
        return value.toString();
    }

    /**
     * Kinds not listed here, "stream" among them, read as "data:".
     */
    private static String kindWord(Entry e) {
        switch (e.kind) {
            case "weapon": return "fires:";
            case "handling": return "drives:";
            case "colours": return "paint:";
            case "sound": return "sounds:";
            case "anims": return "moves:";
            case "hero": return "player:";
            case "model": return "looks:";
            case "replace": return "file:";
            default: return "data:";
        }
    }

    // What an entry changes, in plain words.
    private static String changes(Entry e) {
        // Kinds not listed fall back to "model data".
        switch (e.kind) {
            case "weapon": return "changes how it fires (a weapon.dat line)";
            case "handling": return "changes how it drives (a handling.cfg line)";
            case "colours": return "changes its paint colours (a carcols.dat line)";
            case "model": return "changes how it looks (a .dff model with its .txd textures)";
            case "sound": return "changes how it sounds (an effect sound from an audio file; LCS)";
            case "anims": return "changes how he moves (an animation set made from your other Stories disc; LCS)";
            case "hero": return "changes who the player is (the other Stories game's hero, made from your disc)";
            case "replace": return "replaces a whole game file";
            default: return "model data";
        }
    }

    // The last line the game wrote to applied.txt at its last start, with
    // the time it was written.
    private String lastStart() {
        // Without a log, the loader state chooses the text. With one, the last line is followed by
        // the log's modification time; an empty log gives just the separator and the time, and a
        // read error gives an empty value.
        File log = new File(dir(), "applied.txt");
        if (!log.isFile()) {
            if (!loaderOn()) return "The loader is off";
            return "Mods apply when the game starts";
        }
        try {
            List<String> lines = Files.readAllLines(log.toPath(), StandardCharsets.UTF_8);
            String last = lines.isEmpty() ? "" : lines.get(lines.size() - 1);
            // The time is formatted as day, short month, then 24-hour hours and minutes.
            return last + " · " + DateFormat.format("d MMM, HH:mm", log.lastModified());
        } catch (IOException e) { return ""; }
    }

    // The game's own log, raw.
    private void showApplied() {
        // When the log can't be read, the dialog shows the exception's message in place of the
        // log.
        File log = new File(dir(), "applied.txt");
        String text;
        try {
            text = log.isFile() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8)
                    : "The game has not started with mods yet.";
        } catch (IOException e) { text = e.getMessage(); }
        message("What the game changed at its last start", text);
    }

    // ---- slots with owners: the overview and conflicts ----

    // The slot an entry claims: handling/weapon/model entries are one slot per
    // target; paint has its own; other kinds key on their kind and disc name
    // (or target). null = no slot chosen yet.
    private static String slotKey(Entry e) {
        // Example, where vehicleEntry is true: a handling entry and a model entry on target 5 give
        // "vehicle behaviour 5" and "vehicle looks 5", so they never collide. Two handling entries
        // on 5 share a key.
        if (e.target < 0) return null;
        if (e.kind.equals("handling") || e.kind.equals("weapon") || e.kind.equals("model"))
            return (vehicleEntry(e) ? "vehicle " : "weapon ")
                    + (e.kind.equals("model") ? "looks " : "behaviour ") + e.target;
        if (e.kind.equals("colours")) return "vehicle paint " + e.target;
        // Any other kind with a target keys on its kind plus the "disc" field when there is one,
        // or plus the target number when there is not.
        return e.kind + " " + (e.fields.containsKey("disc") ? e.fields.get("disc") : e.target);
    }

    /**
     * Lists each enabled mod once, however many of its entries claim the key, and a null key gives
     * an empty list. A count above 1 therefore means two distinct mods, never two entries of the
     * same mod.
     */
    private List<Mod> activeOn(String key) {
        List<Mod> owners = new ArrayList<>();
        if (key == null) return owners;
        for (Mod m : mods) if (m.enabled && !m.original.equals("missing"))
            for (Entry e : m.entries) // a mod whose original is missing claims nothing
                if (!e.off && key.equals(slotKey(e)) && !owners.contains(m)) owners.add(m);
        return owners;
    }

    /**
     * An entry that is set aside never reports a conflict, even when two other mods still share
     * its slot.
     */
    private boolean conflict(Entry e) {
        return !e.off && activeOn(slotKey(e)).size() > 1;
    }

    // Give the slot to one entry: every other entry on it is set aside.
    private void prefer(Mod chosen, Entry entry) {
        // A null key, from an entry without a target, sets nothing aside but still clears this
        // entry's own off flag.
        String key = slotKey(entry);
        entry.off = false;
        for (Mod m : mods)
            for (Entry e : m.entries)
                if (e != entry && key != null && key.equals(slotKey(e))) e.off = true;
        note = "✓ " + targetName(entry) + ": " + chosen.name + " has it now";
        // Every mod is saved, not only the ones that changed. A failed save replaces the ✓ note
        // with its error, and a later failure overwrites an earlier one.
        for (Mod m : mods) try { save(m); } catch (IOException e) { note = "✗ " + e.getMessage(); }
        writeActive();
        refresh.run();
    }

    /**
     * Counts the distinct keys of entries that are on in enabled mods, and marks a key as a
     * conflict when two or more distinct owners hold it. Example: mods A and B both on with
     * handling on 5 give "1 slot changed · 1 conflict: choose which mod wins".
     */
    private String overviewLine() {
        List<String> slots = new ArrayList<>();
        int changed = 0, conflicts = 0;
        for (Mod m : mods) if (m.enabled) for (Entry e : m.entries) {
            String key = slotKey(e);
            if (key == null || e.off || slots.contains(key)) continue;
            slots.add(key);
            changed++;
            if (activeOn(key).size() > 1) conflicts++;
        }
        return changed + (changed == 1 ? " slot changed" : " slots changed")
                + (conflicts > 0 ? " · " + conflicts + (conflicts == 1 ? " conflict: choose which mod wins"
                : " conflicts: choose which mod wins") : "");
    }

    // One line per slot that a mod which is on claims, with its claimants;
    // a slot with several claims opens the choice of who wins.
    private void overview() {
        // Unlike overviewLine, claims that are set aside are listed too, so a slot settled by
        // prefer still shows all its claimants. Claims of a mod whose original is missing are
        // listed, but activeOn leaves them out of the conflict count.
        Map<String, List<Object[]>> slots = new LinkedHashMap<>(); // key -> {mod, entry}
        for (Mod m : mods) for (Entry e : m.entries) {
            String key = slotKey(e);
            if (key != null && m.enabled)
                slots.computeIfAbsent(key, k -> new ArrayList<>()).add(new Object[] {m, e});
        }
        List<String> rows = new ArrayList<>();
        List<Runnable> onTap = new ArrayList<>();
        for (Map.Entry<String, List<Object[]>> s : slots.entrySet()) {
            List<Object[]> claims = s.getValue();
            // The first claim supplies the kind word and the target name for the row's label.
            Entry sample = (Entry) claims.get(0)[1];
            List<String> claimants = new ArrayList<>();
            Mod winner = null;
            for (Object[] c : claims) {
                Entry e = (Entry) c[1];
                claimants.add(((Mod) c[0]).name + (e.off ? " (set aside)" : ""));
                // winner ends as the last claim that is not set aside, in list order, which the
                // row text calls the one loaded later. A conflict needs two such claims, so winner
                // is set whenever the ⚠ text uses it.
                if (!e.off) winner = (Mod) c[0];
            }
            boolean conflict = activeOn(s.getKey()).size() > 1;
            rows.add(kindWord(sample) + " " + targetName(sample) + " ← " + String.join(", ", claimants)
                    + (conflict ? "  ⚠ " + winner.name + " wins (loaded later): tap to choose"
                    : claims.size() > 1 && winner != null ? "  · " + winner.name + " has it" : ""));
            // Only slots with two or more claims open chooseWinner. The null placeholders keep
            // onTap aligned with rows by index.
            onTap.add(claims.size() > 1 ? () -> chooseWinner(claims) : null);
        }
        if (rows.isEmpty()) {
            message("What is modified", "Nothing yet: no mod that is on has a slot.");
            return;
        }
        Dialogs.fit(new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("What is modified · " + gameTitle())
                .setItems(rows.toArray(new String[0]), (d, i) -> {
                    if (onTap.get(i) != null) onTap.get(i).run();
                })
                .setNegativeButton("Close", null).show());
    }

    // The claims on one slot; the one picked keeps it, the others are set aside.
    private void chooseWinner(List<Object[]> claims) {
        // on preselects the last claim that is not set aside, or nothing (-1) when all of them
        // are. Picking an item dismisses the dialog and passes that claim to prefer, which sets
        // the rest aside and saves every mod.
        String[] names = new String[claims.size()];
        int on = -1;
        for (int i = 0; i < claims.size(); i++) {
            Mod m = (Mod) claims.get(i)[0];
            Entry e = (Entry) claims.get(i)[1];
            names[i] = m.name + " (" + e.pcName + ")";
            if (!e.off) on = i;
        }
        Dialogs.fit(new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("Which mod gets " + targetName(((Entry) claims.get(0)[1])) + "?")
                .setSingleChoiceItems(names, on, (d, i) -> {
                    d.dismiss();
                    prefer((Mod) claims.get(i)[0], (Entry) claims.get(i)[1]);
                })
                .setNegativeButton("Cancel", null).show());
    }

    // ---- loading, saving, active.txt -----------------------------------

    private void load() {
        // Each subfolder of dir() whose manifest.json parses becomes a Mod. A folder whose
        // manifest is missing or malformed is logged and skipped, and it stays on disk.
        mods.clear();
        File[] dirs = dir().listFiles(File::isDirectory);
        if (dirs != null) for (File d : dirs) {
            try {
                mods.add(fromJson(new JSONObject(new String(Files.readAllBytes(
                        new File(d, "manifest.json").toPath()), StandardCharsets.UTF_8))));
            } catch (IOException | JSONException e) {
                Log.w("vcs", "[mods] skipping " + d.getName() + ": " + e.getMessage());
            }
        }
        // Sorting by import time sets the row order and the order in which writeActive writes the
        // blocks.
        Collections.sort(mods, (a, b) -> Long.compare(a.imported, b.imported));
        // Imported mods whose converted files have no "from" reference yet get
        // one from their stored sources.
        boolean anyMigrated = false;
        // |= rather than || runs migrate for every mod, not only up to the first one that changes.
        for (Mod m : mods) anyMigrated |= migrate(m);
        // active.txt is rewritten only when a manifest gained links, because fileValue then
        // resolves those files to a source entry.
        if (anyMigrated) writeActive();
        // Runs after migrate, so it deletes the stored copies of every file linked to a source,
        // old links and new ones alike.
        for (Mod m : mods) dropDerived(m);
        checkOriginals();
    }

    // Whether each kept mod's originals are still there. ok: every source
    // answers with its size; changed: one has another size; missing: one has
    // no read permission or can't be queried.
    private void checkOriginals() {
        // The grants are read once per pass. A source whose Uri is not among the persisted read
        // grants counts as missing without any query.
        checkedAt = System.currentTimeMillis();
        Set<String> reachable = new HashSet<>();
        for (UriPermission p : activity.getContentResolver().getPersistedUriPermissions())
            if (p.isReadPermission()) reachable.add(p.getUri().toString());
        for (Mod m : mods) {
            if (!m.inPlace) { m.original = "ok"; continue; }
            String state = "ok";
            // The loop stops at the first missing source, and a later missing one replaces
            // "changed". Example: stored sizes 100 and 200 that now read 100 and 250 give
            // "changed"; a size of -1 (the provider gives none) leaves the state as it was.
            for (int i = 0; i < m.sources.length() && !state.equals("missing"); i++) {
                JSONObject s = m.sources.optJSONObject(i);
                String uri = s == null ? "" : s.optString("uri", "");
                long size = uri.isEmpty() || !reachable.contains(uri) ? -2 : querySize(Uri.parse(uri));
                if (size == -2) state = "missing";
                else if (size >= 0 && size != s.optLong("size", size)) state = "changed";
            }
            m.original = state;
        }
    }

    // The size of a picked file: -1 when the provider gives none, -2 when it
    // can't be queried.
    private long querySize(Uri uri) {
        // A null cursor, or one with no row, also returns -2, so a provider that answers with
        // nothing reads as missing.
        try (Cursor c = activity.getContentResolver().query(uri, new String[] { OpenableColumns.SIZE },
                null, null, null)) {
            if (c != null && c.moveToFirst()) return c.isNull(0) ? -1 : c.getLong(0);
        } catch (Exception e) { return -2; }
        return -2;
    }

    // Links an imported mod's converted files to the stored sources they came
    // from. true when the manifest changed.
    private boolean migrate(Mod m) {
        // Kept mods are skipped, because their sources are Uris and not files under source/.
        if (m.inPlace) return false;
        List<JSONObject> unlinked = new ArrayList<>();
        for (int i = 0; i < m.files.length(); i++) {
            JSONObject f = m.files.optJSONObject(i);
            if (f != null && !f.has("from")) unlinked.add(f);
        }
        // Nothing to do when every converted file already has a "from".
        if (unlinked.isEmpty()) return false;
        File srcDir = new File(new File(dir(), m.id), "source");
        boolean changed = false;
        for (int i = 0; i < m.sources.length(); i++) {
            JSONObject s = m.sources.optJSONObject(i);
            File src = s == null ? null : new File(srcDir, s.optString("name"));
            // A source with no stored copy, or one over MAX_PICKED, is skipped. Its files stay
            // unlinked and keep their own copies.
            if (src == null || !src.isFile() || src.length() > MAX_PICKED) continue;
            // A source that fails to convert is logged, and the remaining sources are still tried.
            try { changed |= deriveFrom(m, s.optString("name"), Files.readAllBytes(src.toPath())); }
            catch (IOException | JSONException | ModFormats.FormatException | RuntimeException e) {
                Log.w("vcs", "[mods] " + m.id + ": " + e.getMessage());
            }
        }
        if (changed) {
            // If the save fails, the new links are dropped again, so dropDerived keeps the copies
            // the manifest still names, and load then skips the active list rewrite.
            try { save(m); } catch (IOException e) {
                for (JSONObject f : unlinked) f.remove("from");
                return false;
            }
        }
        return changed;
    }

    // Marks each of the mod's files that one source yields with the same name
    // and sha256 as coming "from" that source's entry.
    private static boolean deriveFrom(Mod m, String srcName, byte[] data)
            throws IOException, JSONException, ModFormats.FormatException {
        // Converts the source again and hashes each output that the conversion traces to an entry
        // inside it. A manifest file with the same safe name and the same sha256 that has no
        // "from" yet gets {source, entry}. A file whose bytes differ stays unlinked.
        ModFormats.Files files = ModFormats.files(srcName, data);
        boolean changed = false;
        for (Map.Entry<String, String> o : files.origin.entrySet()) {
            // An output found among the models is taken from there; otherwise it is looked up
            // among the gxt files, and one found in neither is skipped.
            byte[] d = files.models.containsKey(o.getKey()) ? files.models.get(o.getKey())
                    : files.gxt.get(o.getKey());
            if (d == null) continue;
            String sha = sha256(d);
            for (int i = 0; i < m.files.length(); i++) {
                JSONObject fj = m.files.getJSONObject(i);
                if (fj.optString("name").equals(safeName(o.getKey())) && !fj.has("from")
                        && sha.equals(fj.optString("sha256"))) {
                    JSONObject from = new JSONObject();
                    from.put("source", srcName);
                    from.put("entry", o.getValue());
                    fj.put("from", from);
                    changed = true;
                }
            }
        }
        return changed;
    }

    // Files that come "from" a source need no copy of their own: delete them,
    // and the files folder once it is empty.
    private void dropDerived(Mod m) {
        // Only deletes. Files listed without "from" are kept, and a missing files folder lists as
        // null and is left alone.
        File modDir = new File(dir(), m.id);
        File dir = new File(modDir, "files");
        for (int i = 0; i < m.files.length(); i++) {
            JSONObject fj = m.files.optJSONObject(i);
            if (fj != null && fj.has("from"))
                new File(dir, fj.optString("name")).delete();
        }
        String[] left = dir.list();
        if (left != null && left.length == 0) dir.delete();
    }

    // The value a directive names for one of the mod's files: the source entry
    // it comes "from" when it has one, else the mod's own stored file.
    private static String fileValue(Mod m, String relPath) {
        // Example: a converted "car.dff" whose "from" names source "pack.zip" at index 0 resolves
        // through ModFormats.fileValue with that index and entry. A file without "from", or whose
        // source name no longer matches any source, falls back to the mod's own stored copy.
        String name = safeName(relPath);
        for (int i = 0; i < m.files.length(); i++) {
            JSONObject f = m.files.optJSONObject(i);
            JSONObject from = f == null || !f.optString("name").equals(name) ? null : f.optJSONObject("from");
            if (from == null) continue;
            for (int s = 0; s < m.sources.length(); s++) {
                JSONObject src = m.sources.optJSONObject(s);
                if (src != null && src.optString("name").equals(from.optString("source")))
                    return ModFormats.fileValue(m.id, m.inPlace, src.optString("name"), s,
                            from.optString("entry"), name);
            }
        }
        return ModFormats.fileValue(m.id, false, null, -1, null, name);
    }

    /**
     * id, name and entries, each entry with its kind and fields, are required: a missing one
     * throws JSONException, which load turns into a skipped folder. Everything else has a default,
     * such as enabled true and no sources or files.
     */
    private static Mod fromJson(JSONObject j) throws JSONException {
        Mod m = new Mod();
        m.id = j.getString("id");
        m.name = j.getString("name");
        m.source = j.optString("source");
        m.imported = j.optLong("imported");
        m.enabled = j.optBoolean("enabled", true);
        m.inPlace = "in_place".equals(j.optString("storage")); // absent = a copy
        JSONArray a = j.getJSONArray("entries");
        for (int i = 0; i < a.length(); i++) {
            JSONObject e = a.getJSONObject(i);
            Entry entry = new Entry(e.getString("kind"), e.optString("pcName"), e.optString("dialect"),
                    e.optString("line"), e.optString("source"));
            entry.target = e.optInt("target", -1);
            // A missing match becomes "picked" when the entry has a target, else "none".
            entry.match = e.optString("match", entry.target >= 0 ? "picked" : "none");
            entry.off = e.optBoolean("off", false);
            JSONObject f = e.getJSONObject("fields");
            for (Iterator<String> k = f.keys(); k.hasNext();) {
                String key = k.next();
                entry.fields.put(key, f.getString(key));
            }
            JSONArray sk = e.optJSONArray("skipped");
            for (int k = 0; sk != null && k < sk.length(); k++) entry.skipped.add(sk.getString(k));
            m.entries.add(entry);
        }
        JSONArray notes = j.optJSONArray("notes");
        for (int i = 0; notes != null && i < notes.length(); i++) m.notes.add(notes.getString(i));
        // The manifest's own arrays are kept, so later edits to sources and files go straight into
        // the JSON that toJson writes back.
        if (j.optJSONArray("sources") != null) m.sources = j.getJSONArray("sources");
        if (j.optJSONArray("files") != null) m.files = j.getJSONArray("files");
        return m;
    }

    /**
     * Stamps the current loadedFor as "game", so a save records the game the list is loaded for
     * right now. "loader" and "targetName" are written here but fromJson never reads them back.
     */
    private JSONObject toJson(Mod m) throws JSONException {
        JSONObject j = new JSONObject();
        j.put("loader", 2);
        j.put("game", loadedFor); // the game whose slots the targets are
        j.put("id", m.id);
        j.put("name", m.name);
        j.put("source", m.source);
        j.put("imported", m.imported);
        j.put("enabled", m.enabled);
        j.put("storage", m.inPlace ? "in_place" : "copy"); // where the sources live
        JSONArray entries = new JSONArray();
        for (Entry e : m.entries) {
            JSONObject je = new JSONObject();
            je.put("kind", e.kind);
            je.put("pcName", e.pcName);
            je.put("dialect", e.dialect);
            je.put("line", e.line);
            je.put("source", e.source);
            je.put("target", e.target);
            je.put("targetName", targetName(e));
            je.put("match", e.match);
            je.put("off", e.off);
            JSONObject f = new JSONObject();
            for (Map.Entry<String, String> x : e.fields.entrySet()) f.put(x.getKey(), x.getValue());
            je.put("fields", f);
            je.put("skipped", new JSONArray(e.skipped));
            entries.put(je);
        }
        j.put("entries", entries);
        j.put("notes", new JSONArray(m.notes));
        j.put("sources", m.sources);
        j.put("files", m.files);
        return j;
    }

    /**
     * Writes manifest.json.part first and then renames it to manifest.json, so a write that fails
     * leaves the old manifest untouched. A JSONException is rethrown as an IOException for the
     * callers.
     */
    private void save(Mod m) throws IOException {
        File modDir = new File(dir(), m.id);
        modDir.mkdirs();
        File part = new File(modDir, "manifest.json.part");
        try {
            Files.write(part.toPath(), toJson(m).toString(2).getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) { throw new IOException(e.getMessage()); }
        if (!part.renameTo(new File(modDir, "manifest.json"))) throw new IOException("can't write the manifest");
    }

    // Rewrite mods/active.txt from the mods that are on, with each mod's file
    // names resolved, and places.txt for the kept sources. With the loader off
    // or no line left, both are deleted: no list is the stock game.
    private void writeActive() {
        File active = new File(dir(), "active.txt");
        if (!loaderOn()) {
            active.delete();
            new File(dir(), "places.txt").delete();
            return;
        }
        // The header line starts with "#".
        StringBuilder out = new StringBuilder("# written by the mod manager (the launcher's Mods); the game reads it at start (src/game/vcs_mods.h)\n");
        StringBuilder places = new StringBuilder();
        int lines = 0;
        // Only enabled mods are written. Within a mod, an entry that is set aside, or one for
        // which ModFormats.directive returns null, writes nothing.
        for (Mod m : mods) {
            if (!m.enabled) continue;
            StringBuilder block = new StringBuilder();
            for (Entry e : m.entries) {
                // Example of the rewrites below: a directive with dff=car.dff becomes dff= plus
                // fileValue(m, "car.dff"), which names the source entry when the file is linked
                // and the mod's stored copy otherwise. Only that exact key=value text is replaced.
                String line = e.off ? null : ModFormats.directive(e);
                if (line == null) continue;
                // File names in the directives point into the mod's own folder.
                if ((e.kind.equals("stream") || e.kind.equals("replace")) && e.fields.containsKey("file"))
                    line = line.replace("file=" + e.fields.get("file"),
                            "file=" + fileValue(m, e.fields.get("file")));
                if (e.kind.equals("sound") || e.kind.equals("anims"))
                    line = line.replace("file=" + e.fields.get("file"),
                            "file=" + fileValue(m, e.fields.get("file")));
                // Hero lines have up to three file keys, and empty ones are left as they are.
                if (e.kind.equals("hero"))
                    for (String k : new String[] {"mdl", "xtx", "outfits"})
                        if (e.fields.containsKey(k) && !e.fields.get(k).isEmpty())
                            line = line.replace(k + "=" + e.fields.get(k),
                                    k + "=" + fileValue(m, e.fields.get(k)));
                if (e.kind.equals("model")) {
                    for (String k : new String[] {"dff", "txd"})
                        if (e.fields.containsKey(k))
                            line = line.replace(k + "=" + e.fields.get(k),
                                    k + "=" + fileValue(m, e.fields.get(k)));
                }
                block.append(line).append('\n');
                // lines counts directives across all mods; zero means nothing is on, and the list
                // is deleted.
                lines++;
            }
            // Only a kept mod that wrote at least one line adds "needs" lines and places. A kept
            // mod with nothing on adds neither.
            if (block.length() > 0 && m.inPlace) {
                // A kept mod needs each of its sources at its place; places.txt
                // maps the place names to the picked Uris.
                for (int i = 0; i < m.sources.length(); i++) {
                    String place = ModFormats.place(m.id, i);
                    // Inserting at 0 puts the needs lines ahead of the mod's directives, in
                    // reverse source order: with sources 0 and 1, the block starts with source 1's
                    // line.
                    block.insert(0, "needs file=" + place + "\n");
                    JSONObject s = m.sources.optJSONObject(i);
                    // Each places.txt line is the place name with its first "place:".length()
                    // characters cut, a space, and the Uri, which is empty when the source entry
                    // is not an object.
                    places.append(place.substring("place:".length()))
                            .append(' ').append(s == null ? "" : s.optString("uri")).append('\n');
                }
            }
            // Each block's header gives the mod's id and name on one line. CR and LF in the name
            // become spaces, so the name can't split the line.
            if (block.length() > 0)
                out.append("mod ").append(m.id).append(' ').append(m.name.replaceAll("[\\r\\n]", " ")).append('\n').append(block);
        }
        try {
            dir().mkdirs();
            File place = new File(dir(), "places.txt");
            // places.txt is deleted when no kept mod wrote lines or when no lines were written at
            // all. Otherwise it goes through a .part rename, like active.txt below.
            if (places.length() == 0 || lines == 0) place.delete();
            else {
                File part = new File(dir(), "places.txt.part");
                Files.write(part.toPath(), places.toString().getBytes(StandardCharsets.UTF_8));
                if (!part.renameTo(place)) throw new IOException("rename");
            }
            if (lines == 0) { active.delete(); return; } // no list = stock
            File part = new File(dir(), "active.txt.part");
            Files.write(part.toPath(), out.toString().getBytes(StandardCharsets.UTF_8));
            if (!part.renameTo(active)) throw new IOException("rename");
        } catch (IOException e) {
            Log.w("vcs", "[mods] writing active.txt", e);
            // Errors end here: they are logged and shown in note, and no exception leaves
            // writeActive.
            note = "✗ Can't write the mod list: " + e.getMessage();
        }
    }

    // Save a changed mod, rewrite the list and refresh.
    private void changed(Mod m) {
        // A failed save only sets note, and writeActive and refresh still run.
        try { save(m); } catch (IOException e) { note = "✗ " + e.getMessage(); }
        writeActive();
        refresh.run();
    }

    // ---- picking & converting ------------------------------------------

    private void pick() {
        // Two ways in, asked every time.
        Dialogs.fit(new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("Add a mod")
                .setItems(new String[] { IMPORT_CHOICE, PLACE_CHOICE }, (d, i) -> openPicker(i == 1 ? PICK_MOD_PLACE : PICK_MOD))
                .setNegativeButton("Cancel", null).show());
    }

    /**
     * A persistable read grant is asked for only when the picked Uris will be kept, that is for
     * PICK_MOD_PLACE and FIND_ORIGINAL. Imports and FIND_AS_COPY read the files once.
     */
    private void openPicker(int request) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true); // a .dff and its .txd are one mod
        if (request == PICK_MOD_PLACE || request == FIND_ORIGINAL)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        activity.startActivityForResult(intent, request);
    }

    // Handles a pick result for the mod requests; false when it is another one.
    boolean onResult(int request, int resultCode, Intent data) {
        if (request != PICK_MOD && request != PICK_MOD_PLACE && request != FIND_ORIGINAL && request != FIND_AS_COPY)
            return false;
        // finding is cleared on every result for these codes, cancelled picks included, so a
        // remembered mod can't carry over into a later pick.
        Mod repicking = finding;
        finding = null;
        if (resultCode == Activity.RESULT_OK && data != null) {
            List<Uri> uris = new ArrayList<>();
            ClipData clip = data.getClipData();
            // Several picks arrive as ClipData. A single pick can come only through getData, which
            // is used when the clip gave nothing.
            if (clip != null) for (int i = 0; i < clip.getItemCount(); i++)
                if (clip.getItemAt(i).getUri() != null) uris.add(clip.getItemAt(i).getUri());
            if (uris.isEmpty() && data.getData() != null) uris.add(data.getData());
            boolean place = request == PICK_MOD_PLACE || request == FIND_ORIGINAL;
            // Grants are taken before the read. A failure is only logged and the pick goes on;
            // with no grant held, checkOriginals later reports the source as missing.
            if (place) for (Uri uri : uris) try { // read access that outlasts this pick
                activity.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (SecurityException e) {
                Log.w("vcs", "[mods] no lasting permission for " + uri + ": " + e.getMessage());
            }
            if (!uris.isEmpty()) {
                if (request == FIND_ORIGINAL || request == FIND_AS_COPY) {
                    // A repick that comes back with no remembered mod is ignored.
                    if (repicking != null) relocate(repicking, uris, request == FIND_AS_COPY);
                } else importMod(uris, place);
            }
        }
        return true;
    }

    // Gives up the lasting read permission on a Uri, unless a kept mod still
    // reads it or it is the game disc.
    private void release(Uri uri) {
        // Checked against the current list: a Uri still named by a kept mod, or equal to the game
        // disc's Uri, keeps its grant. Callers update the list and inPlace before releasing, as
        // confirmRemove and switched do.
        for (Mod m : mods)
            for (int i = 0; i < m.sources.length(); i++) {
                JSONObject s = m.sources.optJSONObject(i);
                if (m.inPlace && s != null && uri.toString().equals(s.optString("uri"))) return;
            }
        if (!uri.equals(GameFiles.disc(activity))) {
            try {
                activity.getContentResolver().releasePersistableUriPermission(uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (SecurityException ignored) {}
        }
    }

    // The picked file's name, or the Uri's last segment when the provider
    // gives none.
    private String displayName(Uri uri) {
        try (Cursor c = activity.getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME },
                null, null, null)) {
            if (c != null && c.moveToFirst() && c.getString(0) != null) return c.getString(0);
        } catch (Exception ignored) {}
        String last = uri.getLastPathSegment();
        // With no display name and no path segment, the name is "mod".
        return last == null ? "mod" : last;
    }

    // Reads every picked file whole; over MAX_PICKED together is refused.
    private List<byte[]> readPicked(List<Uri> uris, List<String> names)
            throws IOException, ModFormats.FormatException {
        // Example: picks of 100 MB and 40 MB raise total to 140 MB, which is over 128 MB, so the
        // whole pick is refused with the second file's name. A single file over the limit comes
        // back null from readAll and fails the same way.
        List<byte[]> picked = new ArrayList<>();
        long total = 0;
        for (int i = 0; i < uris.size(); i++) {
            byte[] data;
            try (InputStream in = activity.getContentResolver().openInputStream(uris.get(i))) {
                if (in == null) throw new IOException("no data");
                data = readAll(in);
            }
            if (data == null || (total += data.length) > MAX_PICKED)
                throw new ModFormats.FormatException(names.get(i) + ": over 128 MB.");
            picked.add(data);
        }
        return picked;
    }

    /**
     * Works in three phases: names and busy are set on the UI thread; a worker reads, converts and
     * writes the mod folder; a posted step then adds the Mod to the list, writes active.txt and
     * asks for a slot.
     */
    private void importMod(List<Uri> uris, boolean place) {
        List<String> names = new ArrayList<>();
        for (Uri u : uris) names.add(displayName(u));
        String picked = String.join(", ", names);
        busy = true;
        note = "Reading " + picked + "…";
        refresh.run();
        new Thread(() -> {
            Mod added = null;
            String errorText;
            try {
                List<byte[]> pickedDatas = readPicked(uris, names);
                // One file goes to ModFormats.read. Several go to readAll, titled by the first
                // name with a 1–4 character extension removed, for example "car.dff" becomes
                // "car".
                ModFormats.Parsed p = uris.size() == 1 ? ModFormats.read(names.get(0), pickedDatas.get(0))
                        : ModFormats.readAll(names.get(0).replaceFirst("\\.[A-Za-z0-9]{1,4}$", ""), names, pickedDatas);
                // A parse with no entries is reported as an error, and nothing has been written at
                // this point.
                if (p.entries.isEmpty())
                    errorText = "Nothing in " + picked + " that the game can use: no handling.cfg or weapon.dat line,"
                            + " no .dff model with its .txd, no .gxt text."
                            + (p.notes.isEmpty() ? "" : "\n\n• " + String.join("\n• ", p.notes));
                else {
                    Mod m = new Mod();
                    m.name = p.title;
                    m.source = picked;
                    m.imported = System.currentTimeMillis();
                    // idFor returns a folder name not yet taken under dir().
                    m.id = idFor(p.title);
                    m.inPlace = place;
                    m.entries.addAll(p.entries);
                    m.notes.addAll(p.notes);
                    File modDir = new File(dir(), m.id);
                    // The picked files: kept ones are recorded by Uri, imported
                    // ones are copied into source/.
                    modDir.mkdirs();
                    File srcDir = new File(modDir, "source");
                    List<String> srcNames = new ArrayList<>();
                    for (int i = 0; i < names.size(); i++) {
                        String safe = safeName(names.get(i));
                        while (srcNames.contains(safe)) safe = "_" + safe; // same name picked twice
                        srcNames.add(safe);
                        JSONObject src = fileInfo(safe, pickedDatas.get(i));
                        // A kept source records only its Uri, while an imported one is also
                        // written to source/ under its safe name.
                        if (place) src.put("uri", uris.get(i).toString());
                        else {
                            srcDir.mkdirs();
                            Files.write(new File(srcDir, safe).toPath(), pickedDatas.get(i));
                        }
                        m.sources.put(src);
                    }
                    File dir = new File(modDir, "files");
                    // Converted files: those taken from a picked source only
                    // record where they came from; the others are written.
                    Map<String, byte[]> converted = new LinkedHashMap<>(p.files.models);
                    // gxt outputs are added after the models, keyed by name.
                    converted.putAll(p.files.gxt);
                    for (Map.Entry<String, byte[]> f : converted.entrySet()) {
                        JSONObject info = fileInfo(safeName(f.getKey()), f.getValue());
                        // picked gives the index of the pick an output was read from. With an
                        // origin as well, the file is linked through "from" instead of written,
                        // which relies on srcNames being indexed like names.
                        Integer holder = p.files.picked.get(f.getKey());
                        if (holder != null && p.files.origin.containsKey(f.getKey())) {
                            JSONObject from = new JSONObject();
                            from.put("source", srcNames.get(holder));
                            from.put("entry", p.files.origin.get(f.getKey()));
                            info.put("from", from);
                        } else {
                            dir.mkdirs();
                            Files.write(new File(dir, safeName(f.getKey())).toPath(), f.getValue());
                        }
                        m.files.put(info);
                    }
                    // The manifest is written last. If anything before it throws, the folder can
                    // hold files but no manifest, and load skips such a folder.
                    save(m);
                    Log.i("vcs", "[mods] " + (place ? "added (kept where it is) " : "imported ")
                            + picked + " as " + m.id + ": " + m.entries.size() + " entries");
                    added = m;
                    errorText = null;
                }
            } catch (ModFormats.FormatException e) {
                errorText = e.getMessage();
            } catch (IOException | JSONException | RuntimeException e) {
                // Errors other than FormatException are logged with their stack trace and shown
                // together with the names of the picks.
                errorText = "Can't read " + picked + " (" + e.getMessage() + ").";
                Log.w("vcs", "[mods] import of " + picked, e);
            }
            final String err = errorText;
            final Mod imported = added;
            ui.post(() -> {
                busy = false;
                if (err != null) {
                    note = "✗ Not imported: " + picked;
                    // On failure, the grants just taken for a kept pick are released unless a kept
                    // mod already names the same Uri.
                    if (place) for (Uri u : uris) release(u);
                    message("Not imported", err);
                } else {
                    mods.add(imported);
                    note = imported.inPlace
                            ? "✓ Added " + imported.name + " · applies at the next start · kept where it is: don't move or delete it"
                            : "✓ Imported " + imported.name + " · applies at the next start · the original file can be deleted";
                    writeActive();
                    // The first entry without a slot is asked about right away.
                    ModFormats.Entry unpicked = null;
                    for (Entry e : imported.entries)
                        if (e.target < 0 && unpicked == null && !e.kind.equals("stream")) unpicked = e;
                    if (unpicked != null) chooseTarget(imported, unpicked);
                    else details(imported);
                }
                refresh.run();
            });
        }).start();
    }

    // Pick a mod's original again; copy = the app keeps a copy of it after.
    private void findOriginal(Mod m, boolean copy) {
        // finding has to be set before the picker opens, because onResult reads it and clears it.
        finding = m;
        openPicker(copy ? FIND_AS_COPY : FIND_ORIGINAL);
    }

    // A kept source's bytes, read from its Uri. null = unreachable.
    private byte[] readSource(JSONObject s) {
        // Returns null for any failure, including a source with no "uri", whose empty string
        // cannot be opened.
        try (InputStream in = activity.getContentResolver().openInputStream(Uri.parse(s.optString("uri")))) {
            return in == null ? null : readAll(in);
        } catch (IOException | RuntimeException e) { return null; }
    }

    // Points a mod at re-picked originals, matched to its sources by sha256.
    // copy = store them in the app (the mod becomes imported); otherwise the
    // mod reads them where they are and the app's copy goes.
    private void relocate(Mod m, List<Uri> uris, boolean copy) {
        List<String> names = new ArrayList<>();
        for (Uri u : uris) names.add(displayName(u));
        busy = true;
        note = "Reading " + String.join(", ", names) + "…";
        refresh.run();
        new Thread(() -> {
            List<Uri> revoke = new ArrayList<>(); // grants this change makes unneeded
            List<Uri> unused = new ArrayList<>(uris); // picks that did not become a source
            String errorText;
            try {
                List<byte[]> pickedDatas = readPicked(uris, names);
                // Each source takes the first pick with its hash, and one pick can fill several
                // sources that share a hash. Example: with sources A and B and a single pick
                // hashing like B, rescue is {1: 0}.
                Map<Integer, Integer> rescue = new LinkedHashMap<>(); // source index -> picked index
                for (int i = 0; i < pickedDatas.size(); i++) {
                    String sha = sha256(pickedDatas.get(i));
                    for (int s = 0; s < m.sources.length(); s++)
                        if (sha.equals(m.sources.getJSONObject(s).optString("sha256")) && !rescue.containsKey(s))
                            rescue.put(s, i);
                }
                if (rescue.isEmpty())
                    throw new ModFormats.FormatException("None of the picked files is this mod's original:"
                            + " their contents differ. To use a new version, add it as a new mod.");
                File storeDir = new File(new File(dir(), m.id), "source");
                // Every source must be picked, stored, or still fine where it is.
                for (int s = 0; s < m.sources.length(); s++) {
                    JSONObject src = m.sources.getJSONObject(s);
                    boolean stored = copy && new File(storeDir, src.optString("name")).isFile();
                    // The rule before anything changes: every source must be re-picked now,
                    // already stored in the app that keeps its copy, or belong to a kept mod whose
                    // originals were last measured as ok.
                    if (!rescue.containsKey(s) && !stored && (!m.inPlace || !m.original.equals("ok")))
                        throw new ModFormats.FormatException("Also pick " + src.optString("name")
                                + " (this mod has " + m.sources.length() + " files: pick them together).");
                }
                // deriveFrom links the repicked bytes' outputs that match stored files. When the
                // mod stays kept, the source's Uri moves to the new pick and the old Uri is queued
                // for release.
                for (Map.Entry<Integer, Integer> hit : rescue.entrySet()) {
                    JSONObject src = m.sources.getJSONObject(hit.getKey());
                    deriveFrom(m, src.optString("name"), pickedDatas.get(hit.getValue()));
                    if (!copy) {
                        if (!src.optString("uri").isEmpty()) revoke.add(Uri.parse(src.optString("uri")));
                        src.put("uri", uris.get(hit.getValue()).toString());
                        // Picks used as a source keep their grant. Those left in unused are
                        // released after success.
                        unused.remove(uris.get(hit.getValue()));
                    }
                }
                // Every source without a stored copy is written from its new pick, or else read
                // through its old Uri. A hash mismatch throws before inPlace changes and before
                // any save, so the manifest on disk stays as it was.
                if (copy) {
                    storeDir.mkdirs();
                    for (int s = 0; s < m.sources.length(); s++) {
                        JSONObject src = m.sources.getJSONObject(s);
                        File stored = new File(storeDir, src.optString("name"));
                        if (stored.isFile()) continue;
                        byte[] orig = rescue.containsKey(s) ? pickedDatas.get(rescue.get(s)) : readSource(src);
                        if (orig == null || !sha256(orig).equals(src.optString("sha256")))
                            throw new IOException(src.optString("name") + " can't be read, or isn't the same file any more");
                        Files.write(stored.toPath(), orig);
                    }
                    // Stored now: the grants on the originals are not needed.
                    for (int s = 0; s < m.sources.length(); s++)
                        if (!m.sources.getJSONObject(s).optString("uri").isEmpty())
                            revoke.add(Uri.parse(m.sources.getJSONObject(s).optString("uri")));
                }
                // inPlace changes only after every check above has passed, and save follows
                // straight after.
                m.inPlace = !copy;
                save(m);
                errorText = null;
            } catch (ModFormats.FormatException e) {
                errorText = e.getMessage();
            } catch (IOException | JSONException | RuntimeException e) {
                errorText = "Can't read " + String.join(", ", names) + " (" + e.getMessage() + ").";
                Log.w("vcs", "[mods] relocate " + m.id, e);
            }
            final String err = errorText;
            ui.post(() -> {
                busy = false;
                if (err != null) {
                    note = "✗ " + m.name + ": not changed";
                    // On failure every pick goes to release, which keeps any Uri that a kept mod
                    // still names.
                    for (Uri u : uris) release(u);
                    message(m.name, err);
                } else {
                    switched(m, revoke);
                    // Picks that did not become a source drop their grant only after success.
                    for (Uri u : unused) release(u);
                    note = "✓ " + m.name + (m.inPlace
                            ? ": read where it is (the app's copy is deleted) · don't move or delete it"
                            : ": the app keeps its own copy now · you may delete the original");
                }
                refresh.run();
            });
        }).start();
    }

    // After a mod changed between kept and imported: rewrite the list; a kept
    // mod loses the app's copy; the given grants are released.
    private void switched(Mod m, List<Uri> redundant) {
        // writeActive runs first, with the new inPlace. A mod that is now kept then loses its
        // source/ folder and its linked copies; the grants passed in are released, and the
        // originals are measured again.
        writeActive();
        if (m.inPlace) {
            deleteTree(new File(new File(dir(), m.id), "source"));
            dropDerived(m);
        }
        for (Uri u : redundant) release(u);
        checkOriginals();
    }

    // Kept -> imported: copies every original in, checked by sha256, and
    // switches only once all of them are stored.
    private void importCopy(Mod m) {
        // Each source must read back with its recorded sha256. The first failure stops the copy
        // with inPlace unchanged, and files already written to source/ remain there.
        busy = true;
        note = "Copying " + m.name + "…";
        refresh.run();
        new Thread(() -> {
            List<Uri> revoke = new ArrayList<>();
            String errorText;
            try {
                File storeDir = new File(new File(dir(), m.id), "source");
                storeDir.mkdirs();
                for (int s = 0; s < m.sources.length(); s++) {
                    JSONObject src = m.sources.getJSONObject(s);
                    byte[] orig = readSource(src);
                    if (orig == null || !sha256(orig).equals(src.optString("sha256")))
                        throw new IOException(src.optString("name") + " can't be read, or isn't the same file any more");
                    Files.write(new File(storeDir, src.optString("name")).toPath(), orig);
                    revoke.add(Uri.parse(src.optString("uri")));
                }
                m.inPlace = false;
                save(m);
                errorText = null;
            } catch (IOException | JSONException | RuntimeException e) {
                errorText = e.getMessage();
            }
            final String err = errorText;
            ui.post(() -> {
                busy = false;
                if (err != null) {
                    note = "✗ " + m.name + ": not copied";
                    message(m.name, "Not copied: " + err);
                } else {
                    switched(m, revoke);
                    note = "✓ " + m.name + ": the app keeps its own copy now · you may delete the original";
                }
                refresh.run();
            });
        }).start();
    }

    // ---- helpers --------------------------------------------------------

    private static String sha256(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            // Each digest byte becomes two lowercase hex digits, 64 characters in all; the byte
            // 0x0a, for example, becomes "0a". Locale.ROOT keeps the digits ASCII.
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data))
                hex.append(String.format(Locale.ROOT, "%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) { return ""; }
    }

    /**
     * The name, size and sha256 recorded here are what relocate and importCopy match sources
     * against, and what deriveFrom matches converted files against.
     */
    private static JSONObject fileInfo(String name, byte[] data) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("name", name);
        o.put("size", data.length);
        o.put("sha256", sha256(data));
        return o;
    }

    private String idFor(String title) {
        // Example: "My Car! (v2)" becomes "my_car_v2"; if mods/my_car_v2 exists, the next tries
        // are "my_car_v2_2", then "_3". The base is cut to 32 characters before any suffix.
        String base = title.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "_").replaceAll("^_+|_+$", "");
        if (base.isEmpty()) base = "mod";
        if (base.length() > 32) base = base.substring(0, 32);
        String id = base;
        for (int n = 2; new File(dir(), id).exists(); n++) id = base + "_" + n;
        return id;
    }

    private static String safeName(String name) {
        // Example: "my car.dff" becomes "my_car.dff", ".hidden" becomes "mod.hidden", and an empty
        // name becomes "mod".
        name = name.replaceAll("[^A-Za-z0-9_.\\-]+", "_");
        return name.isEmpty() || name.startsWith(".") ? "mod" + name : name;
    }

    // The whole stream, or null once it passes MAX_PICKED.
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1 << 16];
        // Stops as soon as the buffer passes MAX_PICKED, so an oversized stream is never read to
        // its end.
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
            if (out.size() > MAX_PICKED) return null;
        }
        return out.toByteArray();
    }

    /**
     * labels and actions are filled in step, so item i runs action i. Stream and replace entries
     * get no row here.
     */
    private void modDialog(Mod m) {
        List<String> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        labels.add(m.enabled ? "Turn off" : "Turn on");
        actions.add(() -> { m.enabled = !m.enabled; changed(m); });
        for (Entry e : m.entries) {
            if (e.kind.equals("stream") || e.kind.equals("replace")) continue;
            String car = e.pcName.equals("VCMCAR") ? "this car" : e.pcName;
            labels.add(kindWord(e) + " " + car + " → " + targetName(e)
                    + " (" + matchText(e.match) + ")" + (e.off ? " · set aside" : conflict(e) ? " · conflict" : "") + "…");
            actions.add(() -> entryDialog(m, e));
        }
        // A kept mod whose original has a problem offers to find it again or to import it from a
        // new pick. A kept mod with a fine original copies it in through importCopy, and an
        // imported one repicks its original to become kept.
        if (m.inPlace && !m.original.equals("ok")) {
            labels.add("Find it again… (pick the same file where it is now)");
            actions.add(() -> findOriginal(m, false));
            labels.add("Import a copy instead… (pick it; the app keeps a copy)");
            actions.add(() -> findOriginal(m, true));
        } else if (m.inPlace) {
            labels.add("Import a copy (then you may move or delete the original)");
            actions.add(() -> importCopy(m));
        } else {
            labels.add("Use the original instead… (pick it; the app's copy is deleted)");
            actions.add(() -> findOriginal(m, false));
        }
        labels.add("Details");
        actions.add(() -> details(m));
        labels.add("Remove");
        actions.add(() -> confirmRemove(m));

        Dialogs.fit(new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(m.name + (m.original.equals("missing") ? " · original missing"
                        : m.original.equals("changed") ? " · original changed"
                        : m.inPlace ? " · kept where it is" : " · imported"))
                .setItems(labels.toArray(new String[0]), (d, i) -> actions.get(i).run())
                .setNegativeButton("Close", null).show());
    }

    private void entryDialog(Mod m, Entry e) {
        List<String> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        boolean vehicle = vehicleEntry(e);
        labels.add(vehicle ? "Choose the vehicle… (now " + targetName(e) + ")"
                                          : "Choose the weapon… (now " + targetName(e) + ")");
        actions.add(() -> chooseTarget(m, e));
        // Only a target chosen by hand offers to go back to autoTarget's name match.
        if (e.match.equals("picked")) {
            labels.add("Match by name again");
            actions.add(() -> { autoTarget(e); changed(m); });
        }
        // Offered where another mod that is on claims the same slot.
        List<Mod> others = activeOn(slotKey(e)); others.remove(m);
        boolean contested = false;
        // contested counts any other enabled mod's entry on the same key, set aside or not, so an
        // entry that is set aside can be taken back even when its rival is set aside too.
        for (Mod o : mods) if (o != m && o.enabled) for (Entry oe : o.entries)
            contested |= slotKey(e) != null && slotKey(e).equals(slotKey(oe));
        if (contested && (e.off || !others.isEmpty())) {
            labels.add("Use this mod's " + kindWord(e).replace(":", "") + " line for " + targetName(e));
            actions.add(() -> prefer(m, e));
        }
        String car = e.pcName.equals("VCMCAR") ? "this car" : e.pcName;
        Dialogs.fit(new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(car + " → " + targetName(e))
                .setItems(labels.toArray(new String[0]), (d, i) -> actions.get(i).run())
                .setNegativeButton("Close", null).show());
    }

    // Picking a slot sets only the entry's target.
    private void chooseTarget(Mod m, Entry e) {
        boolean vehicle = vehicleEntry(e);
        // Vehicles choose by slot id. Weapon models choose by model id, and weapons without a
        // model (modelId < 0) are dropped from the list.
        boolean byModel = e.kind.equals("model"); // weapon looks are picked by model id
        ModFormats.Slots t = ModFormats.slots();
        List<ModFormats.Slot> catalog = new ArrayList<>(vehicle ? t.vehicles : t.weapons);
        if (byModel && !vehicle)
            for (Iterator<ModFormats.Slot> it = catalog.iterator(); it.hasNext();)
                if (it.next().modelId < 0) it.remove(); // no model to replace
        Collections.sort(catalog, (a, b) -> a.label.compareToIgnoreCase(b.label));
        String[] labels = new String[catalog.size()];
        int current = -1;
        for (int i = 0; i < catalog.size(); i++) {
            ModFormats.Slot s = catalog.get(i);
            int value = byModel && !vehicle ? s.modelId : s.id;
            labels[i] = s.label + "  (" + s.cls + ")";
            // current preselects the slot whose value equals the target, or nothing (-1) when the
            // entry has none.
            if (value == e.target) current = i;
        }
        String car = e.pcName.equals("VCMCAR") ? "this car" : e.pcName;
        Dialogs.fit(new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("Which " + gameTitle() + (vehicle ? " vehicle gets " : " weapon gets ")
                        + car + (byModel ? "'s model?" : "'s values?"))
                .setSingleChoiceItems(labels, current, (d, i) -> {
                    ModFormats.Slot s = catalog.get(i);
                    e.target = byModel && !vehicle ? s.modelId : s.id;
                    // Setting match to "picked" makes entryDialog offer "Match by name again".
                    e.match = "picked";
                    d.dismiss();
                    changed(m);
                })
                .setNegativeButton("Cancel", null).show());
    }

    /**
     * A missing path is neither a file nor a listable folder, so it adds 0.
     */
    private static long treeSize(File f) {
        if (f.isFile()) return f.length();
        long total = 0;
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) total += treeSize(k);
        return total;
    }

    private static String size(long bytes) {
        // Example: 1,572,864 bytes gives "1.5 MB", 10,240 gives "10 KB", and 500 gives "1 KB"
        // because the KB value is at least 1.
        return bytes >= 1 << 20 ? String.format(Locale.ROOT, "%.1f MB", bytes / 1048576.0)
                : Math.max(1, bytes / 1024) + " KB";
    }

    // The weapons' stock values as the last start's applied.txt logged them
    // ("was" values), keyed "weapon <id>" then field name.
    private Map<String, Map<String, String>> stock() {
        Map<String, Map<String, String>> out = new LinkedHashMap<>();
        // Example: "x -> weapon 3: damage 40 (was 25)" yields stock["weapon 3"]["damage"] = "25".
        // Only the first "was" per field is kept.
        Pattern line = Pattern.compile("^\\S+ -> weapon (\\d+): (\\w+) (\\S+) \\(was (\\S+)\\)");
        try {
            File log = new File(dir(), "applied.txt");
            if (log.isFile()) for (String ln : Files.readAllLines(log.toPath(), StandardCharsets.UTF_8)) {
                Matcher x = line.matcher(ln);
                if (x.find())
                    out.computeIfAbsent("weapon " + x.group(1), k -> new LinkedHashMap<>())
                        .putIfAbsent(x.group(2), x.group(4));
            }
        } catch (IOException ignored) {}
        return out;
    }

    private void details(Mod m) {
        StringBuilder d = new StringBuilder("From ").append(m.source).append(". ")
                .append(m.enabled ? "On" : "Off").append(": applies when the game starts; nothing is written to your saves.\n");
        File modDir = new File(dir(), m.id);
        // Measured separately so Details can show the converted models apart from the whole
        // folder, which treeSize of modDir includes.
        long converted = treeSize(new File(modDir, "converted"));
        long footprint = treeSize(modDir); // everything the app keeps of the mod
        String cache = converted > 0 ? ", converted models " + size(converted) : "";
        if (!m.inPlace)
            d.append("Imported: the app keeps its own copy (").append(size(footprint)).append(cache)
                    .append("), so you can delete the file you imported from.\n");
        else {
            d.append("Kept where it is: the app only reads the original there and keeps no copy (")
                    .append(size(footprint)).append(cache).append("). Don't move, rename or delete it.\n");
            if (m.original.equals("missing"))
                d.append("The original is missing (moved, renamed, deleted, or the app's permission is gone):"
                        + " the game skips this mod until you find it again.\n");
            else if (m.original.equals("changed"))
                d.append("The original changed (another size): find the one you added again, or add the new one as a new mod.\n");
        }
        Map<String, Map<String, String>> was = stock();
        for (Entry e : m.entries) {
            ModFormats.Slot s = targetSlot(e);
            // "VCMCAR" as the PC name is shown as "this car".
            d.append("\n").append(e.pcName.equals("VCMCAR") ? "this car" : e.pcName).append(" → ").append(targetName(e));
            if (!e.kind.equals("stream") && !e.kind.equals("replace"))
                d.append(" (").append(matchText(e.match))
                        .append(e.match.equals("similar") && s != null ? ", " + s.cls : "").append(")");
            d.append("\n").append(changes(e)).append(", from ").append(e.source)
                    .append(e.kind.equals("handling") ? " (" + e.dialect.toUpperCase(Locale.ROOT) + " handling.cfg)" : "").append("\n");
            if (e.off) d.append("Set aside: another mod has this slot.\n");
            else if (conflict(e)) d.append("Conflict: another mod changes this slot too; the one loaded later wins (What is modified).\n");
            // Each value, with the stock one beside it where the log has it
            // and it differs.
            Map<String, String> base = e.kind.equals("weapon") ? was.get("weapon " + e.target) : null;
            // Every field is listed. A weapon field gets a "(stock …)" note only when the log has
            // a value for it and that value differs.
            List<String> changed = new ArrayList<>();
            for (Map.Entry<String, String> f : e.fields.entrySet()) {
                String stockValue = base != null ? base.get(f.getKey()) : null;
                changed.add(f.getKey() + " " + f.getValue()
                        + (stockValue != null && !stockValue.equals(f.getValue()) ? " (stock " + stockValue + ")" : ""));
            }
            d.append("Values: ").append(String.join(", ", changed)).append("\n");
            if (e.kind.equals("handling"))
                d.append("Max speed is approximate (scaled from the slot's own); the game clamps values outside safe ranges.\n");
            if (!e.skipped.isEmpty()) d.append("Not used: ").append(String.join(", ", e.skipped)).append("\n");
        }
        if (!m.notes.isEmpty()) d.append("\n• ").append(String.join("\n• ", m.notes)).append("\n");
        List<String> lines = appliedLines(m.id);
        if (!lines.isEmpty())
            d.append("\nAt the last start (\"was\" = the value before the mod):\n")
                    .append(String.join("\n", lines));
        message(m.name, d.toString());
    }

    // This mod's lines in applied.txt ("<id> ..." or "<id>: ..."), without the
    // id, at most 40.
    private List<String> appliedLines(String modId) {
        List<String> out = new ArrayList<>();
        File log = new File(dir(), "applied.txt");
        try {
            if (log.isFile()) for (String ln : Files.readAllLines(log.toPath(), StandardCharsets.UTF_8))
                if (ln.startsWith(modId + " ") || ln.startsWith(modId + ":"))
                    out.add(ln.substring(modId.length()).replaceFirst("^:?\\s*", ""));
        } catch (IOException ignored) {}
        // Only the first 40 matching lines are kept, in log order.
        return out.size() > 40 ? out.subList(0, 40) : out;
    }

    private void confirmRemove(Mod m) {
        AlertDialog dialog = new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("Remove " + m.name + "?")
                .setMessage("What the app keeps of it (files/" + GameFiles.dataDir(activity).getName()
                        + "/mods/" + m.id + (m.inPlace ? ": its list and converted models"
                        : ": its copy and converted models") + ") is deleted; your original file is not touched."
                        + " The slot is stock again at the next start. Saves are not affected.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Remove", (d, w) -> {
                    // The mod leaves the list before writeActive and release run, so the list that
                    // is written and the grant check no longer see it.
                    mods.remove(m);
                    writeActive();
                    deleteTree(new File(dir(), m.id));
                    for (int i = 0; i < m.sources.length(); i++) {
                        JSONObject src = m.sources.optJSONObject(i);
                        if (m.inPlace && src != null && !src.optString("uri").isEmpty())
                            release(Uri.parse(src.optString("uri")));
                    }
                    note = "Removed " + m.name;
                    refresh.run();
                }).create();
        // Focus starts on Cancel.
        dialog.setOnShowListener(di -> dialog.getButton(AlertDialog.BUTTON_NEGATIVE).requestFocus());
        dialog.show();
        // fit is called after show, on the dialog already shown.
        Dialogs.fit(dialog);
    }

    /**
     * Children are deleted before their folder. A plain file lists null and is deleted directly.
     */
    private static void deleteTree(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteTree(k);
        f.delete();
    }

    private void message(String title, String text) {
        Dialogs.fit(new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(title).setMessage(text).setPositiveButton("OK", null).show());
    }

    /**
     * One manifest held in memory. Besides original, which checkOriginals measures, every field is
     * read from the manifest and written back to it.
     */
    static final class Mod {
        String id, name, source;
        long imported;
        boolean enabled = true, inPlace;
        final List<Entry> entries = new ArrayList<>();
        final List<String> notes = new ArrayList<>();
        // The picked files (kept ones with their "uri") and the converted files.
        JSONArray sources = new JSONArray();
        JSONArray files = new JSONArray();
        // "ok", "changed" or "missing" (see checkOriginals); imported mods are always "ok".
        String original = "ok";

        /**
         * Counts the entries that have a target (>= 0), whether they are set aside or not.
         */
        int usable() {
            int n = 0;
            for (Entry e : entries) if (e.target >= 0) n++;
            return n;
        }
    }
}
