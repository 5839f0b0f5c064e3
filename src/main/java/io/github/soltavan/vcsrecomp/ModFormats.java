/*
 * Reads a user's mod upload into a list of entries, each aimed at a game slot and rendered as a
 * directive line. files() sniffs the bytes: a "PK" start goes to unzip and a "vcm" header to
 * unvcm. Anything else is sorted by name as a model, a .gxt, a listed image or a loose text file,
 * all under the size caps. parse() runs every text line through the stream, handling, weapon and
 * carcols parsers, adds model and .gxt entries, records notes for what it can't carry, and
 * auto-targets entries through the slot table. That table lives in the shared static SLOTS and
 * GAME, so loadSlots and useGame must run before anything reaches slots(), which throws otherwise.
 */
package io.github.soltavan.vcsrecomp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Reads mods (a zip, a .vcm bundle or loose files) into entries, each of
 * which can be turned into a directive line.
 */
final class ModFormats {

    /**
     * Holds static helpers only; no instance is ever made.
     */
    private ModFormats() {
    }

    // Memory caps.
    static final int MAX_FILES   = 512;
    /**
     * Cap for one .gxt file, whether it arrives inside a zip or is picked on its own; a larger one
     * is rejected in both cases.
     */
    static final int MAX_GXT     = 32 * 1024 * 1024;
    /**
     * Cap for one .dff or .txd. Past it a zip entry makes unzip throw, while a .vcm payload is
     * listed under other or dropped.
     */
    static final int MAX_MODEL   = 32 * 1024 * 1024;
    /**
     * Total bytes one zip may unpack to, summed over its entries. A nested .vcm counts by its
     * packed size, and an oversized text file counts as MAX_TEXT.
     */
    static final long MAX_TOTAL  = 256L * 1024 * 1024;
    /**
     * Cap for one text file. Larger text is dropped from a zip and listed under other from a .vcm,
     * and a larger loose pick that matches no other type is rejected.
     */
    static final long MAX_TEXT   = 1024 * 1024;

    // ------------------------------------------------------------- slots

    static final class Slot {
        /**
         * For vehicles modelId equals id; for weapons it is the optional fourth head column, or -1
         * when that is "-" or missing.
         */
        final int id, modelId;
        /**
         * The three pipe-separated columns after the head, trimmed; label is what targetName shows
         * for a matched entry.
         */
        final String model, label, cls;
        Slot(int id, int modelId, String model, String label, String cls) {
            this.id = id; this.modelId = modelId; this.model = model;
            this.label = label; this.cls = cls;
        }
    }

    /**
     * One game's slot table: the slot lists in file order and, per kind, a normalised-name index
     * whose values pair the Slot with how the key was listed.
     */
    static final class Slots {
        final List<Slot> vehicles = new ArrayList<>();
        final List<Slot> weapons = new ArrayList<>();
        final Map<String, Object[]> vehicleNames = new HashMap<>();  // key -> {Slot, kind}
        final Map<String, Object[]> weaponNames = new HashMap<>();
    }

    /**
     * Keyed by the first head word of each mod_slots.txt line; read and replaced only under the
     * class lock, through loadSlots and slots.
     */
    private static final Map<String, Slots> SLOTS = new HashMap<>();
    /**
     * Volatile, so a game chosen by useGame on one thread is seen by the next slots() call on
     * another; "vcs" until changed.
     */
    private static volatile String GAME = "vcs";

    /**
     * Keeps only a-z and 0-9 after lowercasing, so "Cheetah-2" and "CHEETAH 2" both become
     * "cheetah2". Null gives "", which never matches because empty keys are never stored.
     */
    static String norm(String s) {
        return s == null ? "" : s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    /** Parses mod_slots.txt. */
    static synchronized void loadSlots(String text) {
        // Every call drops all games' tables first, so the text must list every game that will be
        // used.
        SLOTS.clear();
        // Counts every physical line, blank and comment lines included, so error messages give the
        // line's position in the file.
        int n = 0;
        for (String raw : text.split("\r?\n")) {
            n++;
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            // A limit of -1 keeps trailing empty columns, so a line whose alias and similar
            // columns are blank still splits into six parts.
            String[] parts = line.split("\\|", -1);
            String[] head = parts[0].trim().split("\\s+");
            // Expected shape: "game kind id [modelId] | model | label | class | aliases |
            // similar"; anything else stops the whole load.
            if (parts.length != 6 || head.length < 3)
                throw new IllegalArgumentException("mod_slots.txt:" + n + ": bad line");
            Slots s = SLOTS.computeIfAbsent(head[0], k -> new Slots());
            // Any kind word other than exactly "vehicle" is filed as a weapon.
            boolean veh = head[1].equals("vehicle");
            // A non-numeric id throws NumberFormatException out of the load.
            int id = Integer.parseInt(head[2]);
            // Example: "vcs weapon 12 260 | ..." gives modelId 260, "vcs weapon 12 - | ..." gives
            // -1, and "vcs vehicle 170 | ..." gives 170.
            int modelId = veh ? id : (head.length <= 3 || head[3].equals("-")) ? -1 : Integer.parseInt(head[3]);
            Slot slot = new Slot(id, modelId, parts[1].trim(), parts[2].trim(), parts[3].trim());
            (veh ? s.vehicles : s.weapons).add(slot);
            Map<String, Object[]> names = veh ? s.vehicleNames : s.weaponNames;
            // Three token groups in priority order: the slot's model name, then its aliases, then
            // its similar names, each tagged by the kind at the same index.
            String[][] tok = {{parts[1].trim()}, parts[4].trim().split("\\s+"), parts[5].trim().split("\\s+")};
            String[] kind = {"name", "alias", "similar"};
            for (int t = 0; t < 3; t++)
                for (String tk : tok[t]) {
                    String key = norm(tk);
                    // The first claim on a key wins, across groups and lines, so a later slot
                    // whose alias normalises to an earlier slot's model name does not take it
                    // over. A blank column splits to one empty token, which this skips.
                    if (!key.isEmpty() && !names.containsKey(key)) names.put(key, new Object[]{slot, kind[t]});
                }
        }
    }

    /**
     * Not synchronized; the volatile field alone carries the change. A game with no loaded table
     * makes the next slots() call throw.
     */
    static void useGame(String game) { GAME = game; }
    static String game() { return GAME; }

    /**
     * Throws IllegalStateException when mod_slots.txt held no lines for the current game, and any
     * auto-match or targetName lookup passes that up.
     */
    static synchronized Slots slots() {
        Slots s = SLOTS.get(GAME);
        if (s == null) throw new IllegalStateException("mod_slots.txt not loaded for " + GAME);
        return s;
    }

    /** {@code Slot, kind} for a mod-side name, or null. */
    static Object[] match(boolean vehicle, String token) {
        // Looks up the normalised token only; no partial or fuzzy search happens here, and
        // "similar" is just a listed key.
        Slots s = slots();
        return (vehicle ? s.vehicleNames : s.weaponNames).get(norm(token));
    }

    /**
     * Slot id of the match, or -1 when the token normalises to no listed key.
     */
    static int matchVehicle(String token) {
        Object[] m = match(true, token);
        return m == null ? -1 : ((Slot) m[0]).id;
    }

    static int matchWeapon(String token) {
        Object[] m = match(false, token);
        return m == null ? -1 : ((Slot) m[0]).id;
    }

    /**
     * Linear scan in file order; with repeated ids the first listed slot wins.
     */
    static Slot vehicle(int id) {
        for (Slot v : slots().vehicles) if (v.id == id) return v;
        return null;
    }

    static Slot weapon(int id) {
        for (Slot w : slots().weapons) if (w.id == id) return w;
        return null;
    }

    /** Weapon id -> the slot's own model id, or -1. */
    static int weaponModel(int id) {
        Slot w = weapon(id);
        return w == null ? -1 : w.modelId;
    }

    /**
     * Negative models are refused up front, because every weapon without a model id carries -1 and
     * would otherwise match.
     */
    static Slot weaponOfModel(int model) {
        if (model < 0) return null;
        for (Slot w : slots().weapons) if (w.modelId == model) return w;
        return null;
    }

    static String matchText(String kind) {
        // Null and any unknown kind fall through to the "no match" wording.
        switch (kind == null ? "none" : kind) {
            case "name":    return "matched by name";
            case "alias":   return "alias";
            case "similar": return "nearest equivalent";
            case "picked":  return "picked by you";
            default:        return "no match: pick a slot";
        }
    }

    // --------------------------------------------------- mod-side model

    /** One directive-able thing the mod adds. */
    static final class Entry {
        final String kind;       // "handling" | "colours" | "weapon" | "stream" | "model" | "replace" | "sound" | "anims" | "hero"
        final String pcName;     // PC identifier, or "" (streaming entries)
        final String dialect;    // gta3 | vc | sa | vcs | car | weapon | carcols | gxt
        final String line;       // the line as the mod wrote it
        final String source;     // the file it came from
        final Map<String, String> fields = new LinkedHashMap<>();
        final List<String> skipped = new ArrayList<>(); // params not carried (+ reasons)
        /**
         * Stays -1 until autoTarget or a parser sets it; while it is negative, directive returns
         * null and targetName says no slot is chosen.
         */
        int target = -1;         // slot/type/index id
        /**
         * Only the SA weapon parser sets it; weaponSkill then uses it to keep one line per weapon
         * name.
         */
        int skill = -1;          // SA weapon skill level, or -1
        String match = "none";   // name | alias | similar | picked | none
        boolean off;

        Entry(String kind, String pcName, String dialect, String line, String source) {
            this.kind = kind; this.pcName = pcName; this.dialect = dialect;
            this.line = line; this.source = source;
        }
    }

    /** A parsed upload: entries plus the raw files. */
    static final class Files {
        final Map<String, byte[]> text = new LinkedHashMap<>();      // text files
        final Map<String, Long> other = new LinkedHashMap<>();       // not read: name -> size
        final Map<String, byte[]> models = new LinkedHashMap<>();    // .dff / .txd
        final Map<String, byte[]> gxt = new LinkedHashMap<>();       // .gxt (whole-file swaps)
        final Map<String, String> origin = new LinkedHashMap<>();    // name -> path inside the archive
        /**
         * read() marks every origin name with 0. readAll marks each with the index of the file
         * that last supplied it, so loose text files never appear here.
         */
        final Map<String, Integer> picked = new LinkedHashMap<>();   // name -> index of the picked file it came from
    }

    /**
     * title starts as the name given to parse without its extension, and is replaced when a .vcm
     * script has a title element.
     */
    static final class Parsed {
        Files files;
        String title;
        final List<Entry> entries = new ArrayList<>();
        final List<String> notes = new ArrayList<>(); // what-was-found-but-not-carried
    }

    // ----------------------------------------------------------- zip

    static final class FormatException extends Exception {
        /**
         * The message is shown to the user as is.
         */
        FormatException(String msg) { super(msg); }
    }

    /**
     * A name with no dot at all counts as text, so an extensionless "handling" is read as data.
     */
    private static boolean textLike(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        return n.endsWith(".cfg") || n.endsWith(".dat") || n.endsWith(".txt") || n.endsWith(".ide")
                || n.endsWith(".xml") || n.endsWith(".ini") || !n.contains(".");
    }

    private static boolean contains(byte[] b, String s) {
        byte[] pat = s.getBytes(StandardCharsets.ISO_8859_1);
        // Plain byte-by-byte search. ISO-8859-1 turns each char of the pattern into exactly one
        // byte, and a null array never matches.
        for (int i = 0; b != null && i + pat.length <= b.length; i++) {
            boolean hit = true;
            for (int j = 0; j < pat.length; j++) if (b[i + j] != pat[j]) { hit = false; break; }
            if (hit) return true;
        }
        return false;
    }

    private static boolean gxtFile(String n) { return n.toLowerCase(Locale.ROOT).endsWith(".gxt"); }
    private static boolean modelFile(String n) {
        String l = n.toLowerCase(Locale.ROOT);
        return l.endsWith(".dff") || l.endsWith(".txd");
    }

    /**
     * Keeps only the last path part for either separator, so "mods/cars/car.dff" and "car.dff"
     * land on the same key, and a later one replaces the earlier in the maps.
     */
    private static String leaf(String path) {
        String p = path.replace('\\', '/');
        int s = p.lastIndexOf('/');
        return s < 0 ? p : p.substring(s + 1);
    }

    /** Reads a zip into {@link Files} under the caps. .vcm entries inside
     *  the zip are split as {@link #unvcm} does and merged in. */
    static Files unzip(byte[] zip) throws IOException, FormatException {
        Files f = new Files();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            ZipEntry e;
            // count covers every non-directory entry, skipped hidden files and nested .vcm entries
            // included; total is the bytes actually unpacked so far.
            int count = 0;
            long total = 0;
            while ((e = in.getNextEntry()) != null) {
                if (e.isDirectory()) continue;
                if (++count > MAX_FILES) throw new FormatException("The zip holds more than " + MAX_FILES + " files.");
                String name = leaf(e.getName());
                // Hidden names and names ending in a separator are skipped after being counted.
                if (name.isEmpty() || name.startsWith(".")) continue;
                if (name.toLowerCase(Locale.ROOT).endsWith(".vcm")) {
                    // A nested .vcm may use whatever is left of the total budget; its parts are
                    // not charged again when unpacked.
                    byte[] vcm = readLimited(in, MAX_TOTAL - total);
                    if (vcm == null) throw new FormatException("The zip unpacks to more than 256 MB.");
                    total += vcm.length;
                    Files add = unvcm(vcm);
                    // Only text, models and other are taken over, since unvcm fills no gxt map;
                    // its origin map is not carried over.
                    f.text.putAll(add.text); f.models.putAll(add.models); f.other.putAll(add.other);
                    // A zip entry read earlier under the same name loses its recorded zip path,
                    // since its bytes were just replaced by the .vcm's copy.
                    for (String k : add.models.keySet()) f.origin.remove(k); // no zip position inside a vcm
                    continue;
                }
                if (textLike(name)) {
                    byte[] data = readLimited(in, MAX_TEXT);
                    // Text over MAX_TEXT is left out without a note, yet charged at the full cap
                    // to the total.
                    if (data != null) f.text.put(name, data);
                    total += data == null ? MAX_TEXT : data.length;
                } else if (modelFile(name)) {
                    byte[] data = readLimited(in, MAX_MODEL);
                    if (data == null) throw new FormatException(name + " is over 32 MB.");
                    f.models.put(name, data);
                    // origin keeps the full path inside the zip, unlike the map keys, which are
                    // leaf names.
                    f.origin.put(name, e.getName());
                    total += data.length;
                } else if (gxtFile(name)) {
                    byte[] data = readLimited(in, MAX_GXT);
                    if (data == null) throw new FormatException(name + " is over 32 MB.");
                    f.gxt.put(name, data);
                    f.origin.put(name, e.getName());
                    total += data.length;
                } else {
                    // Entries of any other type are read through only to count them, so the size
                    // recorded is the uncompressed length.
                    long size = skipAll(in);
                    f.other.put(name, size); // size only; not read
                    total += size;
                }
                // The check runs after each entry, so the entry that crosses the budget is already
                // read, up to its own cap, before the zip is rejected.
                if (total > MAX_TOTAL) throw new FormatException("The zip unpacks to more than 256 MB.");
            }
        }
        return f;
    }

    /** Reads up to {@code max} bytes; null when the entry is over the cap
     *  (the stream is still drained so the caller stays positioned). */
    private static byte[] readLimited(InputStream in, long max) throws IOException {
        // The cap is tested after each chunk is kept, so at most max plus one 16 KB chunk is
        // buffered. With a max of 1 MB, a 1.5 MB entry is abandoned just past the 1 MB mark.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        int r;
        // A read of 0 or -1 ends the loop; ZipInputStream returns -1 at the end of the current
        // entry, not of the whole zip.
        while ((r = in.read(buf)) > 0) {
            out.write(buf, 0, r);
            if (out.size() > max) { skipAll(in); return null; }
        }
        return out.toByteArray();
    }

    /**
     * Counts the bytes left in the current zip entry while discarding them, which moves the stream
     * to where getNextEntry expects it.
     */
    private static long skipAll(InputStream in) throws IOException {
        long total = 0;
        byte[] buf = new byte[16384];
        int r;
        while ((r = in.read(buf)) > 0) total += r;
        return total;
    }

    // ----------------------------------------------------------- vcm

    /**
     * Splits a .vcm bundle: after a 36-byte header, each file is
     * {@code !NAME!<packed>sf}, its payload, then {@code !NAME!ef}; a packed
     * flag of '1' means the payload is deflated.
     */
    static Files unvcm(byte[] b) throws FormatException {
        // Requires at least the 36 header bytes and the magic "vcm" plus a zero byte; the rest of
        // the header is not examined.
        if (b.length < 36 || b[0] != 'v' || b[1] != 'c' || b[2] != 'm' || b[3] != 0)
            throw new FormatException("Not a VC Mod Manager file (no \"vcm\" header).");
        // pos always points at the start of the next record. The loop stops at the first byte that
        // is not '!', so trailing bytes are ignored.
        int pos = 36, n = 0;
        Files f = new Files();
        while (pos < b.length && b[pos] == '!') {
            // The closing '!' is looked for only within 200 bytes, so a name of 199 or more
            // characters reads as damage.
            int nameEnd = indexOf(b, (byte) '!', pos + 1, Math.min(b.length, pos + 200));
            // Record head: '!' name '!' flag 's' 'f'. For "!data/handling.cfg!1sf" the name is
            // "data/handling.cfg", the flag is '1', and the payload starts right after "sf".
            if (nameEnd < 0 || nameEnd + 3 >= b.length || b[nameEnd + 2] != 's' || b[nameEnd + 3] != 'f')
                throw new FormatException("The .vcm file is damaged near byte " + pos + ".");
            String entry = new String(b, pos + 1, nameEnd - pos - 1, StandardCharsets.ISO_8859_1);
            boolean packed = b[nameEnd + 1] == '1';
            // The end marker repeats the exact entry name, so the payload runs to the first
            // "!name!ef" after it.
            byte[] endMark = ("!" + entry + "!ef").getBytes(StandardCharsets.ISO_8859_1);
            int payloadStart = nameEnd + 4;
            int payloadEnd = indexOf(b, endMark, payloadStart);
            if (payloadEnd < 0)
                throw new FormatException("The .vcm entry " + entry + " has no end.");
            // A record is counted only once it is known to be whole.
            if (++n > MAX_FILES) throw new FormatException("The .vcm holds too many files.");
            String name = leaf(entry);
            // The size test uses the stored length; inflate applies the same cap again to the
            // unpacked result.
            if (textLike(name) && payloadEnd - payloadStart <= MAX_TEXT) {
                byte[] data = Arrays.copyOfRange(b, payloadStart, payloadEnd);
                if (packed) data = inflate(data, MAX_TEXT);
                // A null from inflate, for a bad or oversized payload, drops the file without a
                // note or a listing.
                if (data != null) f.text.put(name, data);
                // a payload that doesn't inflate is skipped
            } else if (modelFile(name) && payloadEnd - payloadStart <= MAX_MODEL) {
                byte[] data = Arrays.copyOfRange(b, payloadStart, payloadEnd);
                if (packed) data = inflate(data, MAX_MODEL);
                // origin holds the path inside the .vcm; unzip does not carry it over when the
                // .vcm came from a zip.
                if (data != null) { f.models.put(name, data); f.origin.put(name, entry); }
            } else {
                // Oversized text or models and every other type go here with their stored size, so
                // parse can note big models.
                f.other.put(name, (long) (payloadEnd - payloadStart)); // size only; not read
            }
            // Skips the payload and the end marker, landing on the next record's '!'.
            pos = payloadEnd + endMark.length;
        }
        // A header with no records is rejected rather than returned as an empty upload.
        if (n == 0) throw new FormatException("The .vcm file holds nothing.");
        return f;
    }

    /**
     * Inflater() expects zlib-wrapped deflate data. Returns null for data it can't decode or for
     * output past max; a stream cut short returns what came out before it stalled.
     */
    private static byte[] inflate(byte[] data, long max) {
        Inflater inf = new Inflater();
        try {
            inf.setInput(data);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            while (!inf.finished()) {
                int k = inf.inflate(buf);
                // No output while it needs input or a dictionary means the data ran out, so the
                // loop stops instead of spinning.
                if (k == 0 && (inf.needsInput() || inf.needsDictionary())) break;
                out.write(buf, 0, k);
                if (out.size() > max) return null;
            }
            return out.toByteArray();
        } catch (DataFormatException e) {
            return null; // unreadable payload
        } finally {
            // Frees the inflater's native memory on every path, the null returns included.
            inf.end();
        }
    }

    /**
     * Searches the half-open range from to to-1 for one byte; -1 when it is absent.
     */
    private static int indexOf(byte[] b, byte c, int from, int to) {
        for (int i = from; i < to; i++) if (b[i] == c) return i;
        return -1;
    }

    /**
     * Naive forward search for the whole pattern starting at from; -1 when it never fits.
     */
    private static int indexOf(byte[] b, byte[] pat, int from) {
        for (int i = from; i + pat.length <= b.length; i++) {
            boolean hit = true;
            for (int j = 0; j < pat.length; j++) if (b[i + j] != pat[j]) { hit = false; break; }
            if (hit) return i;
        }
        return -1;
    }

    // ----------------------------------------------------------- read

    /** Routes a picked file by its own bytes: a zip, a vcm, or a lone file. */
    static Parsed read(String fileName, byte[] bytes) throws IOException, FormatException {
        // files() does the sniffing; read then treats the single pick as file 0.
        Files files = files(fileName, bytes);
        // Only models and .gxt files carry an origin, so only they are marked as coming from pick
        // 0.
        for (String name : files.origin.keySet()) files.picked.put(name, 0);
        return parse(files, fileName);
    }

    /** Merges several picked files into one upload. */
    static Parsed readAll(String title, List<String> names, List<byte[]> datas)
            throws IOException, FormatException {
        // names and datas are parallel lists; later files overwrite earlier ones with the same
        // leaf name in every map.
        Files files = new Files();
        for (int i = 0; i < names.size(); i++) {
            Files one = files(names.get(i), datas.get(i));
            files.text.putAll(one.text);
            files.models.putAll(one.models);
            files.gxt.putAll(one.gxt);
            files.other.putAll(one.other);
            // Stale origin and picked marks for a replaced model or .gxt are cleared first, so a
            // model now supplied by a .vcm inside a zip ends with neither.
            for (String name : one.models.keySet()) { files.origin.remove(name); files.picked.remove(name); }
            for (String name : one.gxt.keySet()) { files.origin.remove(name); files.picked.remove(name); }
            // Example: pick 0 is car.dff and pick 2 is a zip holding mods/car.dff. models keeps
            // the zip's bytes, origin says "mods/car.dff" and picked says 2.
            for (Map.Entry<String, String> e : one.origin.entrySet()) {
                files.origin.put(e.getKey(), e.getValue());
                files.picked.put(e.getKey(), i);
            }
        }
        return parse(files, title);
    }

    static Files files(String name, byte[] bytes) throws IOException, FormatException {
        String lower = name.toLowerCase(Locale.ROOT);
        // Only the first two bytes are compared, so any pick starting with "PK" is treated as a
        // zip, whatever its name.
        if (bytes.length >= 4 && bytes[0] == 'P' && bytes[1] == 'K') {
            return unzip(bytes);
        }
        // The same four-byte test as unvcm, so the name need not end in .vcm.
        if (bytes.length >= 4 && bytes[0] == 'v' && bytes[1] == 'c' && bytes[2] == 'm' && bytes[3] == 0) {
            return unvcm(bytes);
        }
        // Checked by name only after the magic tests, since these archives are never unpacked.
        if (lower.endsWith(".rar") || lower.endsWith(".7z")) {
            throw new FormatException("A " + lower.substring(lower.lastIndexOf('.')) + " archive can't be "
                    + "opened on the phone (the app has no .rar / .7z reader). Please pick a .zip instead, "
                    + "or unpack it and pick its files (a folder's files).");
        }
        // A model over MAX_MODEL falls through and, being over MAX_TEXT too, ends at the final
        // exception.
        if (modelFile(name) && bytes.length <= MAX_MODEL) {
            Files f = new Files();
            f.models.put(leaf(name), bytes);
            // An empty origin marks a file picked loose rather than found inside an archive.
            f.origin.put(leaf(name), "");
            return f;
        }
        if (gxtFile(name) && bytes.length <= MAX_GXT) {
            Files f = new Files();
            f.gxt.put(leaf(name), bytes);
            f.origin.put(leaf(name), "");
            return f;
        }
        // An image or a collision file: never a mod source, only listed.
        if (lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg")
                || lower.endsWith(".bmp") || lower.endsWith(".gif") || lower.endsWith(".webp")
                || lower.endsWith(".col")) {
            Files f = new Files();
            f.other.put(leaf(name), (long) bytes.length);
            return f;
        }
        // Any other name up to 1 MB, such as handling.cfg or a readme, is kept as text for parse
        // to try line by line.
        if (bytes.length <= MAX_TEXT) {   // a loose data file
            Files f = new Files();
            f.text.put(leaf(name), bytes);
            return f;
        }
        throw new FormatException("Not a .zip, a .vcm, a model or a text file.");
    }

    static Parsed parse(Files files, String fileName) {
        Parsed p = new Parsed();
        p.files = files;
        // Drops one trailing extension of one to four letters or digits: "bike mod.zip" gives
        // "bike mod", "pack.tar.gz" gives "pack.tar", and "notes" stays as is.
        p.title = fileName.replaceFirst("\\.[A-Za-z0-9]{1,4}$", "");

        // Text files: the mod data.
        for (Map.Entry<String, byte[]> e : files.text.entrySet()) {
            String fname = e.getKey();
            String text = new String(e.getValue(), StandardCharsets.ISO_8859_1);
            // The .vcm script is read for its title and handling updates only, never through the
            // line parsers.
            if (fname.equalsIgnoreCase("VCM.XML")) {
                readVcmScript(text, fname, p);
                continue;
            }
            // vcs_stream.txt lines go only to parseStream and are never treated as handling,
            // weapon or colour lines.
            boolean streamIni = fname.equalsIgnoreCase("vcs_stream.txt");
            // The palette is looked up across all text files, so a car section in one file uses
            // the col rows of another.
            List<int[]> palette = streamIni ? new ArrayList<>() : carcolsPalette(files);
            String carcolsSection = null;
            // Splits on CRLF, LF or a lone CR.
            for (String raw : text.split("\r?\n|\r")) {
                // The part before any '#' is used only to spot section words; the parsers still
                // get the whole raw line.
                String code = raw.split("#", -1)[0].trim();
                String word = code.toLowerCase(Locale.ROOT);
                // col, car and car4 open a section and end closes it. The section-word line itself
                // is still offered to the parsers, which return null for it.
                if (word.equals("col") || word.equals("car") || word.equals("car4") || word.equals("end"))
                    carcolsSection = word.equals("end") ? null : word;
                // Parsers run in a fixed order, handling before weapon before colours, and the
                // first non-null result is kept.
                Entry entry = streamIni ? parseStream(raw, fname) : parseHandling(raw, fname);
                if (entry == null && !streamIni) entry = parseWeapon(raw, fname);
                if (entry == null && !streamIni && !palette.isEmpty()
                        && ("car".equals(carcolsSection) || "car4".equals(carcolsSection)))
                    entry = parseCarcols(raw, fname, palette, "car4".equals(carcolsSection));
                // An entry equal in kind and fields to one already kept is dropped, or replaces it
                // when the kept one came from a .vcm script. When no parser took a line that looks
                // like "name, n, n" outside a col section, a note says its colours were not
                // applied.
                if (entry != null && !duplicate(p, entry)) p.entries.add(entry);
                else if (entry == null && !streamIni && !"col".equals(carcolsSection) && carcols(raw))
                    note(p, "Colours (" + raw.trim() + "): not applied (its numbers are the PC game's "
                            + "palette and the mod has no colour list)");
            }
        }
        // Runs after every text file, so skill lines for one weapon spread over several files
        // still compete.
        weaponSkill(p);

        // Models: named for the dff; a dff that mentions chassis or names a vehicle slot is a car.
        List<String> txds = new ArrayList<>();
        // Every .txd name, for pairing with the .dff models below.
        for (String n : files.models.keySet()) if (n.toLowerCase(Locale.ROOT).endsWith(".txd")) txds.add(n);
        for (String dffName : files.models.keySet()) {
            if (!dffName.toLowerCase(Locale.ROOT).endsWith(".dff")) continue;
            String base = dffName.substring(0, dffName.length() - 4);
            String txd = null;
            // Takes the texture file sharing the model's base name, case ignored; with several
            // such files, the last in order wins.
            for (String t : txds) if (t.substring(0, t.length() - 4).equalsIgnoreCase(base)) txd = t;
            // A mod with exactly one .txd pairs it with each of its models, even under another
            // name.
            if (txd == null && txds.size() == 1) txd = txds.get(0); // single-txd mods
            // Only a RenderWare clump is offered as a model; anything else is
            // noted but never offered as something to install.
            byte[] dffBytes = files.models.get(dffName);
            boolean isClump = dffBytes.length >= 12 && (dffBytes[0] & 0xFF) == 0x10
                    && dffBytes[1] == 0 && dffBytes[2] == 0 && dffBytes[3] == 0;
            if (!isClump) {
                note(p, dffName + ": not a RenderWare model (no clump), not used");
                continue;
            }
            // matchVehicle reaches slots(), so a model upload needs the slot table loaded. A file
            // without the bytes "chassis" but named after a vehicle slot still counts as a car.
            boolean isCar = contains(files.models.get(dffName), "chassis") || matchVehicle(base) >= 0;
            // pcName is the base name without ".dff", which autoTarget later matches; dialect
            // records car or weapon for vehicleEntry.
            Entry entry = new Entry("model", base, isCar ? "car" : "weapon",
                    dffName + (txd != null ? " + " + txd : ""), dffName);
            entry.fields.put("dff", dffName);
            if (txd != null) entry.fields.put("txd", txd);
            else entry.skipped.add("textures (no .txd)");
            if (isCar) entry.skipped.add("the mod's wheel model (the slot's is kept, sized to the mod's), "
                    + "extras, collision");
            p.entries.add(entry);
        }

        // Whole-file .gxt swaps.
        for (String gxt : files.gxt.keySet()) {
            // A .gxt is a whole-file swap with a fixed target of 0 and match "name", so autoTarget
            // leaves it alone and directive writes it at once.
            Entry e = new Entry("replace", leaf(gxt), "gxt", gxt, gxt);
            // Example: "american.gxt" gives the disc path "TEXT/AMERICAN.GXT".
            e.fields.put("disc", "TEXT/" + leaf(gxt).toUpperCase(Locale.ROOT));
            e.fields.put("file", gxt);
            e.target = 0;
            e.match = "name";
            p.entries.add(e);
        }

        // Files that were not read: unreadable models, PC collision files and
        // nested archives are reported, never installed.
        for (Map.Entry<String, Long> other : files.other.entrySet()) {
            // Names with any other extension stay listed in files.other without a note.
            String n = other.getKey();
            String l = n.toLowerCase(Locale.ROOT);
            if (l.endsWith(".dff") || l.endsWith(".txd")) {
                note(p, n + ": a model file too big or unreadable - not used");
            } else if (l.endsWith(".col")) {
                note(p, n + ": PC collision - not used (the slot's own collision stays)");
            } else if (l.endsWith(".rar") || l.endsWith(".7z")) {
                note(p, n + ": an archive inside the archive - unpack it and import its files");
            }
        }

        // Auto-match everything that names a PC thing.
        for (Entry e : p.entries) autoTarget(e);
        // Entries come back in order: text lines, then models, then .gxt swaps. Handling, weapon,
        // model and colours entries carry an auto-matched target; stream entries keep the index
        // they were parsed with.
        return p;
    }

    // ---- carcols: the mod's own colour list (carcols.dat in the folder) ----

    /** The mod's colour palette (the file's col section), or empty. */
    static List<int[]> carcolsPalette(Files files) {
        // Scans text files in insertion order and returns the col rows of the first file holding
        // at least two colours; later files are not consulted once one qualifies.
        for (byte[] bytes : files.text.values()) {
            List<int[]> palette = new ArrayList<>();
            String section = null;
            for (String raw : new String(bytes, StandardCharsets.ISO_8859_1)
                    .split("\r?\n|\r")) {
                String code = raw.split("#", -1)[0].trim();
                String word = code.toLowerCase(Locale.ROOT);
                // Section words switch the state and are skipped; a car or car4 section ends the
                // col rows until col appears again.
                if (word.equals("col") || word.equals("car") || word.equals("car4") || word.equals("end")) {
                    section = word.equals("end") ? null : word;
                    continue;
                }
                // Accepts "12,34,56", "12 34 56" or "12, 34 ,56 trailing text"; lines outside col
                // are ignored.
                Matcher rgb = Pattern
                        .compile("(\\d{1,3})\\s*[,\\s]\\s*(\\d{1,3})\\s*[,\\s]\\s*(\\d{1,3})(\\s.*)?")
                        .matcher(code);
                // Example: "300,0,7" in col gives {255, 0, 7}. A colour's position in the list is
                // the code that car lines refer to.
                if ("col".equals(section) && rgb.matches())
                    palette.add(new int[]{ // each channel clamped to 255
                            Math.min(255, Integer.parseInt(rgb.group(1))),
                            Math.min(255, Integer.parseInt(rgb.group(2))),
                            Math.min(255, Integer.parseInt(rgb.group(3)))});
            }
            // A file with fewer than two colours is passed over, since a car line needs at least a
            // pair.
            if (palette.size() >= 2) return palette;
        }
        return new ArrayList<>();
    }

    /** A carcols car / car4 line resolved through the mod's palette; null if
     *  the palette or the model name doesn't resolve. */
    static Entry parseCarcols(String raw, String fname, List<int[]> palette, boolean car4) {
        String text = raw.split("#", -1)[0].trim();
        String[] tok = text.split("[\\s,]+");
        // The model name must start with a letter and be 2 to 24 word characters, followed by at
        // least two codes.
        if (tok.length < 3 || !tok[0].matches("[A-Za-z][A-Za-z0-9_]{1,23}")) return null;
        int[] codes = new int[tok.length - 1];
        for (int i = 1; i < tok.length; i++) {
            // Every code must be a palette index; one out of range rejects the whole line, which
            // parse may then note as an unapplied colour line.
            if (!tok[i].matches("\\d{1,3}")) return null;
            codes[i - 1] = Integer.parseInt(tok[i]);
            if (codes[i - 1] >= palette.size()) return null;
        }
        Entry e = new Entry("colours", tok[0], "carcols", raw.trim(), fname);
        // car lines take codes two at a time; car4 lines take them four at a time and keep only
        // the first two of each group.
        int step = car4 ? 4 : 2;
        int pair = 0;
        // Example: car4 "bobcat 1 2 3 4 5 6 7 8" gives pair1 from codes 1 and 2 and pair2 from
        // codes 5 and 6. An odd trailing code in a car line is dropped.
        for (int i = 0; i + 1 < codes.length; i += step) {
            if (pair == 8) { e.skipped.add("colour pairs after the 8th (the game keeps 8)"); break; }
            int[] a = palette.get(codes[i]), b = palette.get(codes[i + 1]);
            // Stored as "r,g,b,r,g,b", for example "255,0,0,0,0,255" for red over blue.
            e.fields.put("pair" + (++pair), a[0] + "," + a[1] + "," + a[2] + "," + b[0] + "," + b[1] + "," + b[2]);
        }
        return pair > 0 ? e : null;
    }

    /**
     * Shape of a PC colour line, "name, n, n" with more allowed after a comma; used only to decide
     * whether to note a line no parser took.
     */
    private static boolean carcols(String line) {
        return line.trim().matches("[A-Za-z0-9_%]{2,24}\\s*,\\s*\\d{1,3}\\s*,\\s*\\d{1,3}(\\s*,.*)?");
    }

    /**
     * Keeps notes unique and in first-seen order.
     */
    private static void note(Parsed p, String s) {
        if (!p.notes.contains(s)) p.notes.add(s);
    }

    private static boolean duplicate(Parsed p, Entry e) {
        for (int i = 0; i < p.entries.size(); i++) {
            Entry o = p.entries.get(i);
            // Names are not compared: any two entries of one kind with equal field maps count as
            // the same, whatever their field order or target.
            if (o.kind.equals(e.kind) && o.fields.equals(e.fields)) {
                // An entry from the .vcm script has no real name: prefer the named one.
                if (o.pcName.equals("VCMCAR") && !e.pcName.equals("VCMCAR")) p.entries.set(i, e);
                return true;
            }
        }
        return false;
    }

    /** Reads a .vcm's VCM.XML script: its title, its handling updates as
     *  entries, and its colour lines as notes. */
    private static void readVcmScript(String xml, String fname, Parsed p) {
        // The first title element of 1 to 80 characters without '<' becomes the upload title.
        Matcher t = Pattern
                .compile("<title>([^<]{1,80})</title>").matcher(xml);
        if (t.find()) p.title = t.group(1).trim();
        // Each param2 value directly before a car_updatehandling element body is a handling line
        // without its name, so "VCMCAR" is put in front to parse it.
        Matcher h = Pattern
                .compile("param2=\"([^\"]*)\"\\s*>\\s*car_updatehandling").matcher(xml);
        while (h.find()) {
            Entry e = parseHandling("VCMCAR " + h.group(1), fname);
            if (e != null && !duplicate(p, e)) p.entries.add(e);
        }
        // config_replaceline bodies are not converted; their third parameter is only reported,
        // with the car file placeholder shown as "car".
        Matcher c = Pattern
                .compile("param3=\"([^\"]*)\"\\s*>\\s*config_replaceline").matcher(xml);
        while (c.find()) {
            note(p, "Colours (" + c.group(1).replace("%%carfilename%%", "car").trim()
                    + "): not applied yet (the PC and VCS colour palettes differ)");
        }
    }

    // ------------------------------------------------------ handling.cfg

    // Field names per dialect in column order. A leading "-" marks a column
    // that is skipped; the rest of the name says why.
    private static final String[] GTA3 = {
        "mass", "dimx", "dimy", "-dimension z (not used: the turn mass comes from x and y)",
        "comx", "comy", "comz", "submerged", "tractionmult", "tractionloss", "tractionbias",
        "gears", "maxspeed", "accel", "drive", "engine", "brake", "brakebias", "abs", "steer",
        "suspforce", "suspdamp", "seatoffset", "collision", "value",
        "suspupper", "susplower", "suspbias", "flags", "frontlights", "rearlights"};
    /**
     * The GTA3 list with antidive added before flags, so a VC line has 32 values after its name
     * and a GTA3 line has 31.
     */
    private static final String[] VC = {
        "mass", "dimx", "dimy", "-dimension z (not used: the turn mass comes from x and y)",
        "comx", "comy", "comz", "submerged", "tractionmult", "tractionloss", "tractionbias",
        "gears", "maxspeed", "accel", "drive", "engine", "brake", "brakebias", "abs", "steer",
        "suspforce", "suspdamp", "seatoffset", "collision", "value",
        "suspupper", "susplower", "suspbias", "antidive", "flags", "frontlights", "rearlights"};
    /**
     * 35 columns; parseHandling also takes a line that stops one short, without the anim group.
     */
    private static final String[] SA = {
        "mass", "turnmass", "drag", "comx", "comy", "comz", "submerged", "tractionmult", "tractionloss",
        "tractionbias", "gears", "maxspeed", "accel", "inertia", "drive", "engine", "brake",
        "brakebias", "abs", "steer", "suspforce", "suspdamp", "-high speed damping",
        "-suspension upper limit (SA's, for SA's collision)", "-suspension lower limit (SA's, for SA's collision)",
        "suspbias", "antidive", "seatoffset", "collision", "value", "modelflags", "handlingflags",
        "frontlights", "rearlights", "-anim group"};

    /**
     * Handling and colour entries always aim at vehicle slots; a model does only when parse judged
     * it a car.
     */
    static boolean vehicleEntry(Entry e) {
        return e.kind.equals("handling") || e.kind.equals("colours")
                || (e.kind.equals("model") && e.dialect.equals("car"));
    }

    /** Computes an entry's target from its PC name and auto-match outcome. */
    static void autoTarget(Entry e) {
        // Stream, replace and other kinds keep whatever target they already have.
        if (!(e.kind.equals("handling") || e.kind.equals("weapon")
                || e.kind.equals("model") || e.kind.equals("colours"))) return;
        // Looks the PC name up in the vehicle or the weapon index, depending on the entry kind.
        Object[] m = match(vehicleEntry(e), e.pcName);
        if (m == null) { e.target = -1; e.match = "none"; return; }
        Slot slot = (Slot) m[0];
        // Weapon models target the slot's model id; everything else the slot id.
        e.target = (e.kind.equals("model") && !vehicleEntry(e)) ? slot.modelId : slot.id;
        e.match = e.target >= 0 ? (String) m[1] : "none";
    }

    /** The slot an entry currently targets (vehicle id, weapon id, or
     *  weapon model), or null. */
    static Slot targetSlot(Entry e) {
        // Resolves through the current game's table, so after useGame switches games a slot id may
        // point elsewhere or nowhere.
        if (e.target < 0) return null;
        if (vehicleEntry(e)) return vehicle(e.target);
        // Weapon models hold a model id, so they are looked up by modelId rather than by slot id.
        if (e.kind.equals("model")) return weaponOfModel(e.target);
        if (e.kind.equals("weapon")) return weapon(e.target);
        return null;
    }

    /** A hex word of up to 8 digits (optional 0x), or -1. */
    private static long hexWord(String text) {
        // Example: "0x1A" gives 26, "FFFFFFFF" gives 4294967295, and "123456789" (nine digits)
        // gives -1; eight hex digits always fit in a long.
        String h = text.trim().toLowerCase(Locale.ROOT);
        if (h.startsWith("0x")) h = h.substring(2);
        return h.matches("[0-9a-f]{1,8}") ? Long.parseLong(h, 16) : -1;
    }

    private static boolean isNumber(String s) {
        // parseDouble also accepts forms such as "1e3", and it parses NaN and Infinity too, hence
        // the explicit rejection.
        try { double d = Double.parseDouble(s); return !Double.isNaN(d) && !Double.isInfinite(d); }
        catch (NumberFormatException e) { return false; }
    }

    /** A handling.cfg line in GTA3/VC/SA dialect, or null (comments too). */
    static Entry parseHandling(String raw, String src) {
        String line = raw.trim();
        // Lines starting with punctuation, such as ';', '#' or '%', are comments or markers, not
        // data.
        if (line.isEmpty() || !Character.isLetterOrDigit(line.charAt(0))) return null;
        String[] tok = line.split("[\\s,]+");
        // The name must be 1 to 24 word characters and not itself a number, so purely numeric rows
        // are left to the other parsers.
        if (tok.length < 2 || !tok[0].matches("[A-Za-z0-9_]{1,24}") || isNumber(tok[0])) return null;
        // The token count picks the dialect.
        int body = tok.length - 1;
        // Example: 31 values after the name read as gta3, 32 as vc, and 34 or 35 as sa; any other
        // count is not a handling line.
        String[] names = (body == GTA3.length) ? GTA3 : (body == VC.length) ? VC : null;
        String dialect = (body == GTA3.length) ? "gta3" : (body == VC.length) ? "vc" : "sa";
        if (names == null) {
            if (body != SA.length && body != SA.length - 1) return null;
            names = SA;
        }
        // In all three layouts tok[15] and tok[16] are the drive and engine columns, which must be
        // F, R or 4 and P, D or E; this keeps other lines of the same length out.
        if (!tok[15].matches("[FfRr4]") || !tok[16].matches("[PpDdEe]")) return null;

        Entry e = new Entry("handling", tok[0], dialect, line, src);
        // Flag words are gathered here and turned into flags and flagmask only after every column
        // is read.
        Map<String, Long> hex = new HashMap<>();
        for (int i = 0; i < body; i++) {
            String n = names[i], v = tok[i + 1];
            // A skipped column adds its reason, the text after "-", to the entry's skipped list.
            if (n.startsWith("-")) { e.skipped.add(n.substring(1)); continue; }
            else if (n.equals("drive") || n.equals("engine")) e.fields.put(n, v.toUpperCase(Locale.ROOT));
            else if (n.equals("flags") || n.equals("modelflags") || n.equals("handlingflags")) {
                long h = hexWord(v);
                if (h < 0) { e.skipped.add(n + " (" + v + " is not a hex number)"); continue; }
                hex.put(n, h);
            } else if (!isNumber(v)) {
                // Any other non-numeric column discards the whole line, including the columns
                // already collected.
                return null; // not a handling line at all
            } else {
                // Example: submerged "0" or "-10" is reported and left out, so the slot keeps its
                // own value.
                if (n.equals("submerged") && Double.parseDouble(v) <= 0) {
                    // Zero or below is not a percentage: skip it, the slot's
                    // own value stands.
                    e.skipped.add("percent submerged (" + v + " is not a percentage)");
                    continue;
                }
                // These three are written as whole numbers, truncated: "1.9" becomes "1".
                if (n.equals("frontlights") || n.equals("rearlights") || n.equals("abs"))
                    v = Integer.toString((int) Double.parseDouble(v));
                e.fields.put(n, v);
            }
        }
        if (hex.containsKey("flags")) {
            // GTA3 keeps the low 16 flag bits, VC the low 27; the rest is reported.
            long mask = dialect.equals("gta3") ? 0xFFFFL : 0x07FFFFFFL;
            // Example: GTA3 flags "12345" keep 0x2345 and report "flag bits 0x10000"; a VC line
            // keeps bits 0 to 26.
            long all = hex.get("flags");
            e.fields.put("flags", "0x" + Long.toHexString(all & mask));
            e.fields.put("flagmask", "0x" + Long.toHexString(mask));
            if ((all & ~mask) != 0)
                e.skipped.add("flag bits 0x" + Long.toHexString(all & ~mask) + " (no known meaning)");
        } else if (hex.containsKey("modelflags") || hex.containsKey("handlingflags")) {
            // SA splits the flags across two words with different bit orders;
            // each bit with a VC equivalent is mapped onto it, the rest reported.
            // An absent word counts as zero.
            String[]  swords = {"modelflags", "handlingflags"};
            String[][] snames = {SA_MODEL_NAMES, SA_HANDLING_NAMES};
            int[][]   smap = {SA_MODEL_VC, SA_HANDLING_VC};
            // merged holds the VC bits the mod sets. mask marks every VC bit that some SA bit
            // maps onto, set or not, and is written out as flagmask.
            long merged = 0, mask = 0;
            for (int w = 0; w < 2; w++) {
                // Example: modelflags 0x1 and no handlingflags: bit 0 of the model word maps to VC
                // bit 5 through SA_MODEL_VC[0], giving flags 0x20.
                long word = hex.containsKey(swords[w]) ? hex.get(swords[w]) : 0;
                for (int b = 0; b < smap[w].length; b++) {
                    int v = smap[w][b];
                    if (v >= 0) {
                        // Several SA bits may point at one VC bit, so both the mask and the merged
                        // value OR them in.
                        mask |= 1L << v;
                        if (((word >> b) & 1) != 0) merged |= 1L << v;
                    } else if (((word >> b) & 1) != 0)
                        e.skipped.add("flag " + snames[w][b] + " (no equivalent)");
                }
            }
            // Both are written as lowercase hex with a "0x" prefix, the same form as the GTA3 and
            // VC branch.
            e.fields.put("flags", "0x" + Long.toHexString(merged));
            e.fields.put("flagmask", "0x" + Long.toHexString(mask));
        }
        return e;
    }

    // SA handling flag names by bit, and the VC flag bit each maps to
    // (-1 = no equivalent).
    private static final String[] SA_MODEL_NAMES = {"IS_VAN", "IS_BUS", "IS_LOW", "IS_BIG",
        "REVERSE_BONNET", "HANGING_BOOT", "TAILGATE_BOOT", "NOSWING_BOOT", "NO_DOORS",
        "TANDEM_SEATS", "SIT_IN_BOAT", "CONVERTIBLE", "NO_EXHAUST", "DBL_EXHAUST",
        "NO1FPS_LOOK_BEHIND", "FORCE_DOOR_CHECK", "AXLE_F_NOTILT", "AXLE_F_SOLID",
        "AXLE_F_MCPHERSON", "AXLE_F_REVERSE", "AXLE_R_NOTILT", "AXLE_R_SOLID",
        "AXLE_R_MCPHERSON", "AXLE_R_REVERSE", "IS_BIKE", "IS_HELI", "IS_PLANE", "IS_BOAT",
        "BOUNCE_PANELS", "DOUBLE_RWHEELS", "FORCE_GROUND_CLEARANCE", "IS_HATCHBACK"};
    /**
     * Indexed by modelflags bit, each value being the VC bit it sets; 32 entries, one per
     * SA_MODEL_NAMES name.
     */
    private static final int[] SA_MODEL_VC = {5, 6, 7, 14, 2, 3, 9, 10, 4, -1, 23, 13, 20, 8,
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 16, 17, 18, 19, -1, -1, -1, -1};

    private static final String[] SA_HANDLING_NAMES = {"1G_BOOST", "2G_BOOST", "NPC_ANTI_ROLL",
        "NPC_NEUTRAL_HANDL", "NO_HANDBRAKE", "STEER_REARWHEELS", "HB_REARWHEEL_STEER",
        "ALT_STEER_OPT", "WHEEL_F_NARROW2", "WHEEL_F_NARROW", "WHEEL_F_WIDE", "WHEEL_F_WIDE2",
        "WHEEL_R_NARROW2", "WHEEL_R_NARROW", "WHEEL_R_WIDE", "WHEEL_R_WIDE2", "HYDRAULIC_GEOM",
        "HYDRAULIC_INST", "NOS_INST", "HYDRAULIC_NONE", "OFFROAD_ABILITY", "OFFROAD_ABILITY2",
        "HALOGEN_LIGHTS", "PROC_REARWHEEL_1ST", "USE_MAXSP_LIMIT", "LOW_RIDER", "STREET_RACER",
        "UNDEFINED", "SWINGING_CHASSIS"};
    /**
     * Indexed by handlingflags bit, with 29 entries matching SA_HANDLING_NAMES; equal values mean
     * two SA bits set the same VC bit.
     */
    private static final int[] SA_HANDLING_VC = {0, 1, 11, 12, -1, -1, -1, -1, 25, 25, -1, -1,
        -1, -1, 24, 24, -1, -1, -1, -1, 26, 26, 15, 21, -1, -1, -1, -1, -1};

    /**
     * Fire type names accepted, case ignored, in the column after a weapon's name; SA lines also
     * accept AFFECT_AREA.
     */
    private static final String[] FIRE_TYPES = {"MELEE", "INSTANT_HIT", "PROJECTILE",
        "AREA_EFFECT", "CAMERA", "USE"};
    /**
     * The nine numeric columns after the fire type, tok[2] to tok[10] in GTA3/VC lines, stored
     * under these names in order.
     */
    private static final String[] WEAPON_COLS = {
        "range", "rate", "reload", "clip", "damage", "speed", "radius", "lifespan", "spread"};

    /** An SA weapon.dat stat line (starting with $), or null. */
    private static Entry parseWeaponSa(String[] tok, String raw, String src) {
        // tok[0] is "$", tok[1] the weapon name and tok[2] its fire type; 18 tokens are the
        // minimum.
        if (tok.length < 18 || !tok[1].matches("[A-Za-z][A-Za-z0-9_]{0,23}")) return null;
        boolean fire = tok[2].equalsIgnoreCase("AFFECT_AREA");
        for (String f : FIRE_TYPES) fire |= f.equalsIgnoreCase(tok[2]);
        if (!fire) return null;
        // The first non-numeric token after the fire type splits the stats.
        int split = -1;
        // split ends up at the first non-numeric token from tok[3] on, the one column between two
        // numeric runs.
        for (int i = 3; i < tok.length && split < 0; i++)
            if (!isNumber(tok[i])) split = i;
        // At least three numbers before split and seven after are needed for the fields read
        // below.
        if (split < 6 || split + 7 >= tok.length) return null;
        for (int i = 3; i < split + 8; i++) {
            // every field up to seven past the split token is numeric
            if (i == split) continue;
            if (!isNumber(tok[i])) return null;
        }
        Entry e = new Entry("weapon", tok[1], "sa", raw, src);
        // range comes from tok[4]; tok[3] is not carried.
        e.fields.put("range", tok[4]);
        // Example: with split at 8, clip is tok[9], damage tok[10], the fire offset tok[11] to
        // tok[13] and the skill level tok[14]. Clip, damage and skill are truncated to whole
        // numbers.
        e.fields.put("clip", Integer.toString((int) Double.parseDouble(tok[split + 1])));
        e.fields.put("damage", Integer.toString((int) Double.parseDouble(tok[split + 2])));
        // An all-zero offset is left out, so the slot's own offset stays.
        if (Double.parseDouble(tok[split + 3]) != 0 || Double.parseDouble(tok[split + 4]) != 0
                || Double.parseDouble(tok[split + 5]) != 0) {
            e.fields.put("firex", tok[split + 3]);
            e.fields.put("firey", tok[split + 4]);
            e.fields.put("firez", tok[split + 5]);
        }
        e.skill = (int) Double.parseDouble(tok[split + 6]);
        e.skipped.add("fire type (kept)");
        e.skipped.add("aiming range");
        e.skipped.add("models, slot, animation group");
        e.skipped.add("skill level " + tok[split + 6] + ", accuracy, move speed, animation timings, flags");
        return e;
    }

    /** When a mod defines the same weapon at several skill levels, keep only
     *  the standard line (skill 1), else the first one, and report the rest
     *  as not used. A single line imports as-is. */
    private static void weaponSkill(Parsed p) {
        List<Entry> cand = new ArrayList<>();
        // Only SA $ lines set skill, so GTA3/VC weapon entries never compete here.
        for (Entry e : p.entries) if (e.skill >= 0) cand.add(e);
        for (Entry e : cand) {
            Entry best = null;
            for (Entry o : cand) {
                if (!o.pcName.equalsIgnoreCase(e.pcName)) continue;
                // Per name, case ignored, the winner is the first skill-1 line in entry order,
                // else the first line of any skill.
                if (best == null || (o.skill == 1 && best.skill != 1)) best = o;
            }
            // remove compares by identity, as Entry keeps Object's equals, and the note is written
            // only when the line was still in the list. Example: pistol lines at skills 0, 1 and 2
            // keep the skill-1 line and note the other two.
            if (best != e && p.entries.remove(e))
                note(p, e.pcName + ": SA skill level " + e.skill + " line not used (the std line is)");
        }
    }

    /** A weapon.dat line in GTA3/VC column form, an SA $ stat line, or null. */
    static Entry parseWeapon(String raw, String src) {
        String line = raw.trim();
        String[] tok = line.split("[\\s,]+");
        // A lone "$" first token routes the line to the SA stat layout.
        if (tok.length > 0 && tok[0].equals("$")) return parseWeaponSa(tok, line, src);
        // Name, fire type and nine stats make the 11-token minimum; the name must start with a
        // letter.
        if (tok.length < 11 || !tok[0].matches("[A-Za-z][A-Za-z0-9_]{0,23}")) return null;
        boolean fire = false;
        for (String f : FIRE_TYPES) fire |= f.equalsIgnoreCase(tok[1]);
        if (!fire) return null;
        // The column count alone picks the dialect: up to 22 tokens is gta3, more is vc.
        Entry e = new Entry("weapon", tok[0], tok.length <= 22 ? "gta3" : "vc", line, src);
        for (int i = 0; i < WEAPON_COLS.length; i++) {
            String v = tok[2 + i];
            // A non-numeric stat discards the line, so text rows with a fire-type word in second
            // place are not taken.
            if (!isNumber(v)) return null;
            e.fields.put(WEAPON_COLS[i], v);
        }
        e.skipped.add("fire type (kept: it decides animations, sounds and the HUD)");
        // A nonzero muzzle offset is carried.
        if (tok.length > 14 && isNumber(tok[11]) && isNumber(tok[12]) && isNumber(tok[13])) {
            // tok[11] to tok[13] are read as the muzzle offset only when more than 14 tokens exist
            // and all three are numbers.
            if (Double.parseDouble(tok[11]) != 0 || Double.parseDouble(tok[12]) != 0 || Double.parseDouble(tok[13]) != 0) {
                e.fields.put("firex", tok[11]);
                e.fields.put("firey", tok[12]);
                e.fields.put("firez", tok[13]);
            }
        }
        // Any columns past the stats are reported as not carried.
        if (tok.length > 11)
            e.skipped.add("animations, models, flags, weapon slot");
        return e;
    }

    /** One vcs_stream.txt line, or null. */
    static Entry parseStream(String raw, String src) {
        String line = raw.trim();
        // Example: "index=40 file=car.dff copy=2" gives target 40 with the fields file and copy.
        if (!line.startsWith("index=")) return null;
        Entry e = new Entry("stream", "", "vcs", line, src);
        for (String tok : line.split("\\s+")) {
            int eq = tok.indexOf('=');
            // Every space-separated token must be key=value with a non-empty key, else the line is
            // rejected.
            if (eq <= 0) return null;
            String k = tok.substring(0, eq), v = tok.substring(eq + 1);
            if (k.equals("index")) {
                // A repeated index keeps the last value; a non-number rejects the line.
                try { e.target = Integer.parseInt(v); } catch (NumberFormatException x) { return null; }
            } else if (k.equals("copy") && v.matches("\\d{1,5}")) {
                e.fields.put("copy", v);
            } else if (k.equals("file") && v.matches("[A-Za-z0-9_.\\-]{1,64}") && !v.contains("..")) {
                // Only a bare file name of 1 to 64 listed characters is taken, with no slashes and
                // no "..".
                e.fields.put("file", v);
            } else {
                // An unknown key, or a copy or file with a bad value, rejects the whole line.
                return null;
            }
        }
        // Needs an index of 0 or more and at least a copy or a file.
        return e.target >= 0 && !e.fields.isEmpty() ? e : null;
    }

    // --------------------------------------------- direction strings

    /** The directive line an entry converts to, or null. */
    static String directive(Entry e) {
        // Unmatched entries produce no line; callers get null rather than a line with id=-1.
        if (e.target < 0) return null;
        StringBuilder b = new StringBuilder();
        // Example: a handling entry at target 7 with mass 1500 and gears 5 gives "handling id=7
        // mass 1500 gears 5".
        if (e.kind.equals("handling")) b.append("handling id=").append(e.target);
        else if (e.kind.equals("colours")) b.append("colours id=").append(e.target);
        else if (e.kind.equals("weapon")) b.append("weapon type=").append(e.target);
        else if (e.kind.equals("stream")) b.append("stream index=").append(e.target);
        else if (e.kind.equals("model")) b.append("model id=").append(e.target);
        else if (e.kind.equals("replace")) return "replace disc=" + e.fields.get("disc")
                + " file=" + e.fields.get("file");
        else if (e.kind.equals("sound")) return "sound id=" + e.target + " file=" + e.fields.get("file");
        else if (e.kind.equals("anims")) return "anims set=" + e.fields.get("set") + " file=" + e.fields.get("file");
        else if (e.kind.equals("hero")) return "hero name=" + e.fields.get("name")
                + " mdl=" + e.fields.get("mdl") + " xtx=" + e.fields.get("xtx")
                + (e.fields.containsKey("outfits") && !e.fields.get("outfits").isEmpty()
                    ? " outfits=" + e.fields.get("outfits") : "");
        else return null;
        // Only handling, colours, weapon, stream and model reach here. Stream and model write
        // key=value, for example "model id=12 dff=car.dff txd=car.txd".
        if (e.kind.equals("stream") || e.kind.equals("model"))
            for (Map.Entry<String, String> f : e.fields.entrySet())
                b.append(' ').append(f.getKey()).append('=').append(f.getValue());
        else
            // Other kinds write "name value" pairs.
            for (Map.Entry<String, String> f : e.fields.entrySet())
                b.append(' ').append(f.getKey()).append(' ').append(f.getValue());
        return b.toString();
    }

    /** Where an entry lands, in words. */
    static String targetName(Entry e) {
        // Kinds without a slot are described from their own fields, with "?" for a missing one.
        if (e.kind.equals("replace"))
            return e.fields.containsKey("disc") ? e.fields.get("disc") : "a disc file";
        if (e.kind.equals("stream")) return "streaming entry " + e.target;
        if (e.kind.equals("sound")) return "sound " + e.target;
        if (e.kind.equals("anims")) return "the " + (e.fields.containsKey("set") ? e.fields.get("set") : "?") + " animations";
        if (e.kind.equals("hero")) return "the player (" + (e.fields.containsKey("name") ? e.fields.get("name") : "?") + ")";
        // Below this point only slot-backed kinds remain; a negative target means nothing was
        // matched or picked.
        if (e.target < 0) return "no slot chosen";
        Slot s = targetSlot(e);
        if (s != null) return s.label;
        // When no slot in the current table has the id, the raw number is shown: "model 12" for
        // vehicle entries and models, "weapon 12" otherwise.
        return (vehicleEntry(e) || e.kind.equals("model") ? "model " : "weapon ") + e.target;
    }

    // --------------------------------------------------------- encoding

    /** Escapes a string by its UTF-8 bytes: printable ASCII other than '%'
     *  and '!' stays literal, every other byte becomes %XX. */
    static String enc(String s) {
        // Example: "my mod!.zip" becomes "my%20mod%21.zip", "é" becomes "%C3%A9", and '/' stays
        // literal. Escaping '!' keeps that character free for fileValue's separator.
        StringBuilder b = new StringBuilder();
        for (byte value : s.getBytes(StandardCharsets.UTF_8)) {
            int c = value & 0xFF;
            if (c > 32 && c < 127 && c != '%' && c != '!') b.append((char) c);
            else b.append(String.format(Locale.ROOT, "%%%02X", c));
        }
        return b.toString();
    }

    /**
     * Example: place("vcs", 2) gives "place:vcs/2".
     */
    static String place(String game, int image) { return "place:" + game + "/" + image; }

    /** Directive-line value for a file: the clone's files/ path when no
     *  source is given, else a place: reference or the encoded source path,
     *  with an optional "!"-separated entry name. */
    static String fileValue(String clone, boolean game, String place, int image,
                            String zip, String file) {
        // Without a place, the file sits under the clone's files/ folder and is not encoded.
        if (place == null) return clone + "/files/" + file;
        // When game is true, the clone name is passed as place's game and the place string goes
        // unused; otherwise the path under source/ is escaped.
        String head = game ? place(clone, image) : enc(clone + "/source/" + place);
        // Example: clone "c1", game false, place "mods/car.zip" and zip "car.dff" give
        // "c1/source/mods/car.zip!car.dff".
        return head + (zip == null || zip.isEmpty() ? "" : "!" + enc(zip));
    }
}
