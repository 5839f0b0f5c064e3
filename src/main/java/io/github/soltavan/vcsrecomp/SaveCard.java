package io.github.soltavan.vcsrecomp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * PS2 memory-card folder handling: host-safe encoding of save names, region
 * checks, on-card file order, and reading and installing save folders.
 */
final class SaveCard {

    static final String GAME_DIR = "BASLUS-21590GTA40001";
    static final String LCS_GAME_DIR = "BASLUS-21423GTA30001";
    /** The serial prefix of this game's save folders. */
    static final String GAME_PREFIX = "BASLUS-21590";
    /** Where {@link #install} records a folder's file order; {@link #readFolder}
     *  sorts by it. */
    static final String ORDER_FILE = ".ps2x-order";

    // ---- name encoding ----------------------------------------------------------
    //
    // Names are percent-encoded so they are valid host file names and read back
    // byte-exact: bytes outside 0x20-0x7E, '%', the Win32 set <>:"/\|?*, and
    // name-ending '.' or ' ' are escaped as %XX. Clean names stay themselves.

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /** The host file name for a card name (ISO-8859-1 bytes, escaped as above). */
    static String encodeName(String dir) {
        // Characters above 0xFF become '?' here. Only names within ISO-8859-1 read back unchanged,
        // since decodeName yields chars 0 to 255.
        byte[] b = dir.getBytes(StandardCharsets.ISO_8859_1);
        // tail is the start of the trailing run of '.' and ' '; every byte from there on is
        // escaped, so "A. " becomes "A%2E%20".
        int tail = b.length;   // Win32 strips trailing '.' / ' ' — encode them
        while (tail > 0 && (b[tail - 1] == '.' || b[tail - 1] == ' ')) tail--;
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < b.length; i++) {
            int c = b[i] & 0xFF;
            // '%' itself is escaped so that decoding is unambiguous.
            boolean esc = c < 0x20 || c > 0x7E || c == '%'
                    || "<>:\"/\\|?*".indexOf(c) >= 0 || i >= tail;
            if (esc) out.append('%').append(HEX[c >> 4]).append(HEX[c & 15]);
            else out.append((char) c);
        }
        String enc = out.toString();
        // Reserved DEVICE names (Win32: CON, NUL, COM1...) cannot be created,
        // whatever the extension: escape the first character.
        int dot = enc.indexOf('.');
        // The stem runs up to the first dot, so "con.txt" is caught as "con".
        String stem = dot < 0 ? enc : enc.substring(0, dot);
        String lower = stem.toLowerCase(Locale.ROOT);
        if (lower.equals("con") || lower.equals("prn") || lower.equals("aux") || lower.equals("nul")
                || (lower.length() == 4 && (lower.startsWith("com") || lower.startsWith("lpt"))
                && lower.charAt(3) >= '1' && lower.charAt(3) <= '9')) {
            // The first character is a plain letter here, so "nul" becomes "%6Eul" and "COM1"
            // becomes "%43OM1". decodeName turns both back.
            char h = enc.charAt(0);
            return "%" + HEX[h >> 4] + HEX[h & 15] + enc.substring(1);
        }
        return enc;
    }

    /** Reverse of {@link #encodeName}. Malformed sequences pass through. */
    static String decodeName(String enc) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < enc.length(); i++) {
            char c = enc.charAt(i);
            // A '%' needs two hex digits after it; otherwise it is kept as is. Lowercase hex is
            // accepted too.
            if (c == '%' && i + 2 < enc.length()
                    && hex(enc.charAt(i + 1)) >= 0 && hex(enc.charAt(i + 2)) >= 0) {
                out.append((char) (hex(enc.charAt(i + 1)) * 16 + hex(enc.charAt(i + 2))));
                i += 2;
            } else out.append(c);
        }
        return out.toString();
    }

    private static int hex(char c) {
        if (c >= '0' && c <= '9') return c - '0';
        if (c >= 'A' && c <= 'F') return c - 'A' + 10;
        if (c >= 'a' && c <= 'f') return c - 'a' + 10;
        return -1;
    }

    /** Why this save folder can't be read here (this port runs the US PS2
     *  disc), or null if it can. */
    static String regionProblem(String game) {
        if (game.startsWith(GAME_PREFIX)) return null;
        String g = game.toUpperCase(Locale.ROOT);
        String kind, region;
        // The regex guarantees at least nine characters, so substring(0, 9) below cannot fail.
        if (g.matches("^(UL|UC|NP)[A-Z]{2}\\d{5}.*")) {
            // A PSP product code; its third letter gives the region.
            switch (g.charAt(2)) {
                case 'U': region = "USA"; break;
                case 'E': region = "Europe"; break;
                case 'J': region = "Japan"; break;
                default:  region = (g.charAt(2) == 'K' || g.charAt(2) == 'A') ? "Asia" : "PSP"; break;
            }
            kind = "the PSP (" + region + ", " + game.substring(0, 9) + "): PSP saves don't work on the PS2 version";
        } else if (g.length() >= 12 && g.charAt(0) == 'B' && g.charAt(6) == '-') {
            // A PS2 save folder; its second letter gives the region.
            switch (g.charAt(1)) {
                case 'A': region = "USA"; break;
                case 'E': region = "Europe"; break;
                case 'I': region = "Japan"; break;
                case 'K': region = "Korea"; break;
                case 'C': region = "China"; break;
                default:  region = "another region"; break;
            }
            // The length check above guarantees characters 2 to 11 exist.
            String serial = game.substring(2, 12);
            kind = g.charAt(1) == 'A' ? "another US PS2 disc (" + serial + ")"
                    : "a PS2 disc from " + region + " (" + serial + ")";
        } else {
            kind = "something other than this game (" + game + ")";
        }
        return "This is a save for " + kind + "; this port runs the US"
                + " PS2 disc (SLUS-21590) and only reads its saves.";
    }

    /** The save to import: the first one this port can read, else the first. */
    static PS2Save choose(List<PS2Save> saves) {
        // saves must not be empty; get(0) throws on an empty list.
        for (PS2Save c : saves) if (regionProblem(c.dir) == null) return c;
        return saves.get(0);
    }

    // ---- on-card ordering ---------------------------------------------------------

    /** Leading digits as a number, -1 when the name doesn't open with a run of
     *  one to six digits. */
    static int slotNumber(String name) {
        int i = 0;
        while (i < name.length() && Character.isDigit(name.charAt(i))) i++;
        // Capping at six digits keeps parseInt within int range, since the largest value is
        // 999999.
        if (i == 0 || i > 6) return -1;
        return Integer.parseInt(name.substring(0, i));
    }

    /** On-card order: icon.sys, then icons, then the file named like the folder,
     *  then numbered slots by number, then the rest; ties by name. */
    static List<String> cardOrder(String dir, List<String> names) {
        List<String> sorted = new ArrayList<>(names);
        // Only rank-3 names are keyed by number, so "2" sorts before "10". "01" and "1" tie at 1
        // and fall to name order.
        sorted.sort(Comparator.comparingInt((String n) -> rank(dir, n))
                .thenComparingInt(n -> rank(dir, n) == 3 ? slotNumber(n) : 0)
                .thenComparing(Comparator.naturalOrder()));
        return sorted;
    }

    private static int rank(String dir, String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.equals("icon.sys")) return 0;
        if (n.endsWith(".ico") || n.endsWith(".icn")) return 1;
        // The folder-named file must match exactly, while icon names are matched ignoring case.
        if (name.equals(dir)) return 2;
        if (slotNumber(name) >= 0) return 3;
        return 4;
    }

    /** The numbered slot files of a save, in on-card order. */
    static List<String> slots(PS2Save save) {
        List<String> out = new ArrayList<>();
        // A name matching an earlier rank is not a slot, even when it starts with digits.
        for (String n : cardOrder(save.dir, names(save))) if (rank(save.dir, n) == 3) out.add(n);
        return out;
    }

    private static List<String> names(PS2Save save) {
        List<String> out = new ArrayList<>();
        for (PS2Save.File f : save.files) out.add(f.name);
        return out;
    }

    // ---- paths ----------------------------------------------------------------

    static File card(File dataRoot) {
        return new File(dataRoot, "mc0");
    }

    static File gameDir(File dataRoot) {
        return gameDir(dataRoot, GAME_DIR);
    }

    static File gameDir(File dataRoot, String dir) {
        return new File(card(dataRoot), encodeName(dir));
    }

    // ---- folder (de)serialization ------------------------------------------------

    /** Read a save folder into a {@link PS2Save}, files in the recorded order
     *  (unlisted ones last, by name); null if it isn't a readable folder. */
    static PS2Save readFolder(File dir) throws IOException {
        if (!dir.isDirectory()) return null;
        File[] entries = dir.listFiles();
        if (entries == null) return null;
        List<File> files = new ArrayList<>();
        // The order file is bookkeeping, not part of the save.
        for (File f : entries) if (f.isFile() && !f.getName().equals(ORDER_FILE)) files.add(f);
        List<String> order = new ArrayList<>();
        File ord = new File(dir, ORDER_FILE);
        if (ord.isFile())
            for (String l : new String(Files.readAllBytes(ord.toPath()), StandardCharsets.ISO_8859_1).split("\n"))
                order.add(l.endsWith("\r") ? l.substring(0, l.length() - 1) : l);
        // The order lists encoded host names, which are what getName() returns here.
        files.sort(Comparator.comparingInt((File f) -> { int i = order.indexOf(f.getName());
            return i < 0 ? Integer.MAX_VALUE : i; })
                .thenComparing(File::getName));
        // The save's date is the newest of its files' dates.
        PS2Save save = new PS2Save(decodeName(dir.getName()), "the memory card");
        for (File f : files) {
            // Files over 8 MB can't come from a memory card.
            if (f.length() > PS2Save.MAX_SAVE)
                throw new IOException(f.getName() + " is larger than a memory card");
            save.files.add(new PS2Save.File(decodeName(f.getName()), Files.readAllBytes(f.toPath()), f.lastModified()));
            save.modified = Math.max(save.modified, f.lastModified());
        }
        return save;
    }

    /** Where an import put things: the installed folder, its slot list, and the
     *  backup of the previous folder (null if none). */
    static final class Installed {
        File folder;
        List<String> slots;
        File backup;
    }

    /** Write a save into mc0/. It is first built in a staging folder; an existing
     *  folder of the same name is then copied to backups/<stamp>/ and removed,
     *  and the staged folder takes its place. */
    static Installed install(File dataRoot, PS2Save save) throws IOException {
        String folderName = encodeName(save.dir);
        File card = card(dataRoot);
        File targetDir = new File(card, folderName);   // the real destination, untouched until commit
        File stageRoot = new File(dataRoot, ".import-tmp");
        // Clears a leftover from an earlier, interrupted import, so stale files cannot mix into
        // this one.
        deleteTree(stageRoot);   // leftover from an earlier, interrupted import
        File stage = new File(stageRoot, folderName);
        if (!stage.mkdirs()) throw new IOException("can't make " + stage);
        List<String> recordedOrder = new ArrayList<>();
        // Names are recorded encoded because readFolder matches them against host file names.
        for (String n : cardOrder(save.dir, names(save))) recordedOrder.add(encodeName(n));
        // Each file keeps its own date, or the save's when it has none.
        for (PS2Save.File f : save.files) {
            File out = new File(stage, encodeName(f.name));
            try (OutputStream o = new FileOutputStream(out)) { o.write(f.data); }
            long m = f.modified > 0 ? f.modified : save.modified;
            // A date of zero or less is left to the file system.
            if (m > 0) out.setLastModified(m);
        }
        StringBuilder ord = new StringBuilder();
        for (String n : recordedOrder) ord.append(n).append('\n');
        try (OutputStream o = new FileOutputStream(new File(stage, ORDER_FILE)))
        { o.write(ord.toString().getBytes(StandardCharsets.ISO_8859_1)); }
        // The commit: back up and remove the old folder, then move the staged one in.
        Installed r = new Installed();
        r.folder = targetDir;
        r.slots = slots(save);
        if (targetDir.exists()) {
            String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date());
            File bd = new File(new File(new File(dataRoot, "backups"), stamp), folderName);
            // Folders for later imports in the same second get the suffixes -2, -3 and so on.
            for (int dup = 2; bd.exists(); dup++)   // same second as a previous import
                bd = new File(new File(new File(dataRoot, "backups"), stamp + "-" + dup), folderName);
            // Copy before deleting; if removal then fails, the exception names the copy, and the
            // staged folder stays in .import-tmp.
            copyTree(targetDir, bd);
            r.backup = bd;
            deleteTree(targetDir);
            if (targetDir.exists())
                throw new IOException("can't remove the old " + targetDir.getName()
                        + " (its copy is in " + bd + ")");
        }
        if (!card.isDirectory() && !card.mkdirs())
            throw new IOException("can't make " + card);
        // Copy when the staged folder can't simply be renamed into place.
        if (!stage.renameTo(targetDir)) copyTree(stage, targetDir);
        deleteTree(stageRoot);
        return r;
    }

    static void copyTree(File from, File to) throws IOException {
        if (from.isDirectory()) {
            if (!to.isDirectory() && !to.mkdirs()) throw new IOException("can't make " + to);
            File[] kids = from.listFiles();
            if (kids != null) {
                // Sorting makes the copy order the same on every run.
                Arrays.sort(kids);   // listFiles order is unspecified
                for (File k : kids) copyTree(k, new File(to, k.getName()));
            }
        } else {
            try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
                byte[] b = new byte[65536]; int n;
                while ((n = in.read(b)) > 0) out.write(b, 0, n);
            }
            // Dates are kept because readFolder takes the save's date from them.
            to.setLastModified(from.lastModified());
        }
    }

    /**
     * Failures are ignored; callers that need the folder gone check exists() afterwards.
     */
    static void deleteTree(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteTree(k);
        f.delete();
    }
}
