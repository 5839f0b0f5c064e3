package io.github.soltavan.vcsrecomp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * A PlayStation 2 memory-card save: a folder name and its files.
 *
 * <p>Read from Max Drive (.max), CodeBreaker (.cbs), .psu and .psv containers, or from a zip
 * holding such files or a save folder; written back as a .psu or a zip of the folder.
 */
final class PS2Save {

    /** Dirent mode of the save folder and its "." and ".." entries in a .psu. */
    static final int MODE_DIR = 0x8427;
    /** Dirent mode of a file in a .psu. */
    static final int MODE_FILE = 0x8497;
    /** Dirent mode flag bits. */
    static final int DF_EXISTS = 0x8000;
    static final int DF_FILE = 0x0010;
    static final int DF_DIR = 0x0020;
    /** One .psu directory entry, in bytes. */
    static final int DIRENT = 512;
    /** Largest accepted save: one whole 8 MB memory card. */
    static final int MAX_SAVE = 8_388_608;

    /** One file of a save: name, bytes and the time its container carried. */
    static final class File {
        final String name;
        final byte[] data;
        /** Unix-ms mtime, or 0 when the container carried none. */
        long modified;
        File(String name, byte[] data, long modified) {
            this.name = name;
            this.data = data;
            this.modified = modified;
        }
    }

    /** A save that can't be read; the message is a sentence meant for the user. */
    static final class FormatException extends Exception {
        FormatException(String message) {
            super(message);
        }
    }

    /** The save folder's name. */
    final String dir;
    /** A description of the container the save was read from. */
    String format;
    /** Unix-ms mtime carried by the container; 0 if unknown. */
    long modified;
    final List<File> files = new ArrayList<>();

    PS2Save(String dir, String format) {
        this.dir = dir;
        this.format = format;
    }

    File file(String name) {
        for (File f : files) if (f.name.equals(name)) return f;
        return null;
    }

    /** Total file-data bytes. */
    long totalSize() {
        long n = 0;
        for (File f : files) n += f.data.length;
        return n;
    }

    /**
     * Reads every save a picked file holds: one for a single container, possibly several for a
     * zip. Throws FormatException when there is none.
     */
    static List<PS2Save> read(byte[] data, String fileName) throws FormatException {
        List<PS2Save> out = new ArrayList<>();
        if (startsWith(data, "") || startsWith(data, "")) {
            readZip(data, out);
        } else {
            out.add(readOne(data, fileName));
        }
        if (out.isEmpty()) throw new FormatException("There is no PS2 save in " + fileName + ".");
        return out;
    }

    /** Detects and reads one non-zip container: .max, .cbs, .psu, or .psv. */
    static PS2Save readOne(byte[] data, String fileName) throws FormatException {
        try {
            if (startsWith(data, "Ps2PowerSave")) return readMax(data);
            if (startsWith(data, "")) return readCbs(data);
            if (startsWith(data, "")) return readPsv(data);
            if (looksLikePsu(data)) return readPsu(data);
        } catch (IndexOutOfBoundsException | BufferUnderflowException e) {
            throw new FormatException(fileName + " is cut short or damaged.");
        }
        throw new FormatException(fileName + " is not a save this app reads (.max, .cbs, .psu, .psv, or a .zip of a save folder).");
    }

    private static boolean startsWith(byte[] data, String s) {
        if (data.length < s.length()) return false;
        for (int i = 0; i < s.length(); i++) if (data[i] != (byte) s.charAt(i)) return false;
        return true;
    }

    private static ByteBuffer le(byte[] b, int pos, int len) {
        return ByteBuffer.wrap(b, pos, len).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** A NUL-padded fixed-width name field: the text before the first NUL. */
    static String name(byte[] b, int pos, int len) {
        int end = pos;
        while (end < pos + len && b[end] != 0) end++;
        return new String(b, pos, end - pos, StandardCharsets.ISO_8859_1);
    }

    private static byte[] slice(byte[] data, int pos, int len) throws FormatException {
        if (pos < 0 || len < 0 || pos + len > data.length || pos + len < 0)
            throw new FormatException("The save is cut short or damaged.");
        byte[] out = new byte[len];
        System.arraycopy(data, pos, out, 0, len);
        return out;
    }

    /**
     * A save-entry name becomes a file name, so empty names, dot names, names with a '/' and
     * names longer than 31 characters are refused.
     */
    private static void checkName(String name) throws FormatException {
        if (name.isEmpty() || name.equals(".") || name.equals("..")
                || name.indexOf('/') >= 0 || name.length() > 31)
            throw new FormatException("The save holds a file with an impossible name (\"" + name + "\").");
    }

    // .max -- Max Drive.

    static PS2Save readMax(byte[] data) throws FormatException {
        if (data.length < 92) throw new FormatException("The Max Drive save is cut short.");
        ByteBuffer h = le(data, 0, 92);
        String dir = name(data, 0x10, 0x20);
        long compSize = h.getInt(0x50) & 0xFFFFFFFFL;
        long fileCount = h.getInt(0x54) & 0xFFFFFFFFL;
        long unSize = h.getInt(0x58) & 0xFFFFFFFFL;
        if (unSize > MAX_SAVE || fileCount > 4096)
            throw new FormatException("The Max Drive save's header is damaged.");
        // When the two sizes differ, the stored size (less 4 bytes) bounds the payload, with the
        // remaining bytes as the fallback.
        byte[] comp = compSize == unSize
            ? slice(data, 92, data.length - 92)
            : slice(data, 92, (int) Math.min(compSize - 4, data.length - 92));
        byte[] raw = Lzari.decode(comp, (int) unSize);

        PS2Save out = new PS2Save(dir, "Max Drive (.max)");
        int pos = 0;
        for (int i = 0; i < fileCount; i++) {
            if (raw.length - pos < 36) throw new FormatException("The Max Drive save is cut short.");
            int fsize = le(raw, pos, 4).getInt();
            String entryName = name(raw, pos + 4, 0x20);
            pos += 36;
            checkName(entryName);
            out.files.add(new File(entryName, slice(raw, pos, fsize), 0));
            // Entries are padded so that each next header, plus 8, sits on a 16-byte boundary.
            pos = roundUp(pos + fsize + 8, 0x10) - 8;
        }
        return out;
    }

    // .cbs -- CodeBreaker.

    // Initial RC4 state for .cbs payloads; each read works on a copy.
    private static final int[] CBS_RC4S = {};

    static PS2Save readCbs(byte[] data) throws FormatException {
        if (data.length < 12) throw new FormatException("The CodeBreaker save is cut short.");
        ByteBuffer h = le(data, 0, data.length);
        int folderStart = h.getInt(0x08);
        if (folderStart < 0x7C || folderStart > data.length)
            throw new FormatException("The CodeBreaker save's header is damaged.");
        long decompSize = h.getInt(0x0C) & 0xFFFFFFFFL;
        long compSize = h.getInt(0x10) & 0xFFFFFFFFL;
        String dir = name(data, 0x14, 0x20);
        // Two header times; the one at 0x3C is preferred for the save's date.
        long fileT = tod(data, 0x34);
        long saveT = tod(data, 0x3C);
        if (decompSize > MAX_SAVE)
            throw new FormatException("The CodeBreaker save's header is damaged.");
        // The stored length may count from the file start or from the payload start; a length
        // past the end of the file is accepted only in the first form.
        int postHeader = data.length - folderStart;
        int packedLen = (int) Math.min(compSize, postHeader);
        if (packedLen != compSize && packedLen != compSize - folderStart)
            throw new FormatException("The CodeBreaker save is cut short.");
        byte[] packed = slice(data, folderStart, packedLen);
        int[] S = CBS_RC4S.clone();
        int i = 0, j = 0;
        for (int k = 0; k < packed.length; k++) {
            i = (i + 1) & 0xFF;
            j = (j + S[i]) & 0xFF;
            int t = S[i]; S[i] = S[j]; S[j] = t;
            packed[k] ^= (byte) S[(S[i] + S[j]) & 0xFF];
        }
        byte[] stream = inflate(packed, (int) decompSize);

        PS2Save out = new PS2Save(dir, "CodeBreaker (.cbs)");
        out.modified = saveT != 0 ? saveT : fileT;
        for (int pos = 0; pos < stream.length; ) {
            if (stream.length - pos < 0x40) throw new FormatException("The CodeBreaker save is cut short.");
            ByteBuffer e = le(stream, pos, 0x40);
            long entryT = tod(stream, pos + 8);
            int fsize = e.getInt(pos + 0x10);
            short mode = e.getShort(pos + 0x14);
            String entryName = name(stream, pos + 0x20, 0x20);
            // Every entry must be an existing plain file.
            if ((mode & (DF_EXISTS | DF_FILE | DF_DIR)) != (DF_EXISTS | DF_FILE))
                throw new FormatException("The CodeBreaker save holds a folder inside the save; PS2 saves have none.");
            checkName(entryName);
            out.files.add(new File(entryName, slice(stream, pos + 0x40, fsize), entryT));
            pos += 0x40 + fsize;
        }
        return out;
    }

    private static byte[] inflate(byte[] data, int want) throws FormatException {
        Inflater in = new Inflater();
        in.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        try {
            while (!in.finished() && out.size() < want) {
                int n = in.inflate(buf, 0, Math.min(buf.length, want - out.size()));
                if (n == 0) {
                    // Input ran out: return what was inflated so far.
                    if (in.needsInput() || in.needsDictionary()) break;
                }
                out.write(buf, 0, n);
            }
        } catch (DataFormatException e) {
            throw new FormatException("The CodeBreaker save's data is damaged (" + e.getMessage() + ").");
        } finally {
            in.end();
        }
        return out.toByteArray();
    }

    // .psu

    static boolean looksLikePsu(byte[] data) {
        if (data.length < 1536) return false;
        ByteBuffer h = le(data, 0, data.length);
        return isDir(h.getShort(0)) && isDir(h.getShort(DIRENT))
            && isDir(h.getShort(2 * DIRENT)) && (h.getInt(4) & 0xFFFFFFFFL) >= 2
            && name(data, 0x240, 0x20).equals(".") && name(data, 0x440, 0x20).equals("..");
    }

    static PS2Save readPsu(byte[] data) throws FormatException {
        ByteBuffer h = le(data, 0, data.length);
        // The folder's entry count includes "." and "..".
        long totalEntries = (h.getInt(4) & 0xFFFFFFFFL) - 2;
        if (totalEntries > 4096)
            throw new FormatException("The .psu file's header is damaged.");

        PS2Save out = new PS2Save(name(data, 0x40, 0x20), "");
        out.modified = tod(data, 0x18);
        int pos = 3 * DIRENT;
        for (int i = 0; i < totalEntries; i++) {
            if (pos + DIRENT > data.length) throw new FormatException("The .psu file is cut short.");
            short mode = h.getShort(pos);
            int fsize = h.getInt(pos + 4);
            long entryT = tod(data, pos + 0x18);
            String entryName = name(data, pos + 0x40, 0x20);
            if ((mode & (DF_EXISTS | DF_FILE | DF_DIR)) != (DF_EXISTS | DF_FILE)) {
                throw new FormatException("The .psu file holds a folder inside the save; PS2 saves have none.");
            }
            checkName(entryName);
            // Each file body follows its entry, padded to a 1024-byte boundary.
            out.files.add(new File(entryName, slice(data, pos + DIRENT, fsize), entryT));
            pos += DIRENT + roundUp(fsize, 1024);
        }
        return out;
    }

    // .psv

    static PS2Save readPsv(byte[] data) throws FormatException {
        ByteBuffer h = le(data, 0, data.length);
        if (h.getInt(4) != 0) throw new FormatException("This .psv file has an unknown version.");
        // Save type: 1 is a PS1 save, 2 a PS2 save.
        int fileType = h.getInt(0x3C);
        if (fileType == 1)
            throw new FormatException("This .psv file holds a PS1 save, not a PS2 one.");
        if (fileType != 2)
            throw new FormatException("This .psv file holds a save type this app doesn't know (" + fileType + ").");
        long totalEntries = h.getInt(0x64) & 0xFFFFFFFFL;
        if (!isDir((short) h.getInt(0x7C)))
            throw new FormatException("The .psv file's folder entry is damaged.");

        PS2Save out = new PS2Save(name(data, 128, 32), "");
        out.modified = tod(data, 112);
        int pos = 0xA0;
        if (totalEntries > 4096) throw new FormatException("The .psv file's header is damaged.");
        for (int i = 0; i < totalEntries; i++) {
            long entryT = tod(data, pos + 8);
            int fsize = h.getInt(pos + 0x10);
            int mode = h.getInt(pos + 0x14);
            String entryName = name(data, pos + 0x18, 0x20);
            int fileOffset = h.getInt(pos + 0x38);
            pos += 0x3C;
            if (isDir((short) mode))
                throw new FormatException("The .psv file holds a folder inside the save; PS2 saves have none.");
            checkName(entryName);
            out.files.add(new File(entryName, slice(data, fileOffset, fsize), entryT));
        }
        return out;
    }

    // .zip -- any of the above, or a save folder in a zip.

    static void readZip(byte[] data, List<PS2Save> out) throws FormatException {
        // Save containers anywhere in the zip are read on their own; other files are grouped by
        // the folder that holds them.
        Map<String, PS2Save> zipFolders = new LinkedHashMap<>();
        List<PS2Save> topSaves = new ArrayList<>();
        Map<String, List<File>> folders = new LinkedHashMap<>();
        String lastSaveError = null;
        try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(data), StandardCharsets.UTF_8)) {
            long budget = MAX_SAVE;
            for (ZipEntry e; (e = zis.getNextEntry()) != null; ) {
                if (e.isDirectory()) continue;
                String path = e.getName().replace('\\', '/');
                if (path.startsWith("__MACOSX/") || path.contains("/__MACOSX/")) continue;
                // All entries together may not exceed a whole card.
                byte[] saveData = readAll(zis, budget);
                budget -= saveData.length;
                int slash = path.lastIndexOf('/');
                String fileName = path.substring(slash + 1);
                if (!fileName.isEmpty() && !fileName.equals(".DS_Store") && !fileName.equals(".ps2x-order") && !fileName.equals("backup.json")) {
                    if (slash > 0) {
                        String folder = path.substring(0, slash);
                        long time = e.getTime();
                        folders.computeIfAbsent(folder, k -> new ArrayList<>())
                            .add(new File(SaveCard.decodeName(latin1(fileName)), saveData, time <= 0 ? 0 : time));
                    }
                    if (saveData.length >= 4 && (startsWith(saveData, "Ps2PowerSave") || startsWith(saveData, "")
                            || startsWith(saveData, "") || looksLikePsu(saveData))) {
                        try {
                            topSaves.add(readOne(saveData, fileName));
                        } catch (FormatException ex) {
                            // kept to report when the zip yields no save at all
                            lastSaveError = ex.getMessage();
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new FormatException("The zip file can't be read (" + e.getMessage() + ").");
        }
        // A folder counts as a save only if one of its files has the marker name.
        for (var entry : folders.entrySet()) {
            boolean isSave = false;
            for (File f : entry.getValue()) isSave |= f.name.equalsIgnoreCase("");
            if (!isSave) continue;
            String folder = entry.getKey();
            String dir = SaveCard.decodeName(latin1(folder.substring(folder.lastIndexOf('/') + 1)));
            PS2Save save = new PS2Save(dir, "a save folder in a .zip");
            for (File f : entry.getValue()) {
                checkName(f.name);
                save.files.add(f);
            }
            zipFolders.put(folder, save);
        }
        out.addAll(zipFolders.values());
        out.addAll(topSaves);
        if (out.isEmpty() && lastSaveError != null) throw new FormatException(lastSaveError);
    }

    /** A name with characters past Latin-1 turned into its UTF-8 bytes read as Latin-1. */
    private static String latin1(String name) {
        for (int i = 0; i < name.length(); i++) if (name.charAt(i) > 0xFF)
            return new String(name.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
        return name;
    }

    /** Reads one zip entry, refusing to read past the ceiling. */
    static byte[] readAll(InputStream in, long ceiling) throws IOException, FormatException {
        var out = new ByteArrayOutputStream();
        byte[] b = new byte[65536];
        for (int n; (n = in.read(b)) > 0; ) {
            out.write(b, 0, n);
            if (out.size() > ceiling)
                throw new FormatException("It is larger than a whole memory card (8 MB): not a PS2 save.");
        }
        return out.toByteArray();
    }

    // Shared bits.

    static int roundUp(int n, int to) {
        return (n + to - 1) / to * to;
    }

    /** An existing folder entry. */
    private static boolean isDir(short mode) {
        return (mode & (DF_EXISTS | DF_FILE | DF_DIR)) == (DF_EXISTS | DF_DIR);
    }

    /**
     * The 8-byte PS2 time at b[pos]: u8 pad, u8 second, u8 minute, u8 hour, u8 day, u8 month,
     * u16 year, all LE, in Japan Standard Time. Returns Unix ms, or 0 when the field is out of
     * range or not a plausible date.
     */
    static long tod(byte[] b, int pos) {
        if (pos < 0 || pos + 8 > b.length) return 0;
        int second = b[pos + 1] & 0xFF, minute = b[pos + 2] & 0xFF, hour = b[pos + 3] & 0xFF;
        int day = b[pos + 4] & 0xFF, month = b[pos + 5] & 0xFF;
        int year = (b[pos + 6] & 0xFF) | (b[pos + 7] & 0xFF) << 8;
        if (year < 1990 || year > 2200 || month < 1 || month > 12 || day < 1 || day > 31
                || hour > 23 || minute > 59 || second > 59) return 0;
        Calendar cal = Calendar.getInstance(JST, Locale.ROOT);
        cal.clear();
        cal.set(year, month - 1, day, hour, minute, second);
        return cal.getTimeInMillis();
    }

    /** Writes a PS2 time at b[pos]; 0 or less means now. */
    static void putTod(ByteBuffer b, int pos, long millis) {
        Calendar cal = Calendar.getInstance(JST, Locale.ROOT);
        cal.setTimeInMillis(millis > 0 ? millis : System.currentTimeMillis());
        b.put(pos, (byte) 0);
        b.put(pos + 1, (byte) cal.get(Calendar.SECOND));
        b.put(pos + 2, (byte) cal.get(Calendar.MINUTE));
        b.put(pos + 3, (byte) cal.get(Calendar.HOUR_OF_DAY));
        b.put(pos + 4, (byte) cal.get(Calendar.DATE));
        b.put(pos + 5, (byte) (cal.get(Calendar.MONTH) + 1));
        b.putShort(pos + 6, (short) cal.get(Calendar.YEAR));
    }

    /** Writes a .psu directory entry: mode, length, two times and a name of up to 32 bytes. */
    private static void dirent(ByteBuffer b, int pos, int mode, int length, long created, long modified, String name) {
        b.putShort(pos, (short) mode);
        b.putInt(pos + 4, length); // dir entries: child count; files: byte length
        putTod(b, pos + 8, created);
        putTod(b, pos + 24, modified);
        byte[] n = name.getBytes(StandardCharsets.ISO_8859_1);
        for (int i = 0; i < Math.min(n.length, 0x20); i++) b.put(pos + 0x40 + i, n[i]);
    }

    // Writing.

    /**
     * The save as a .psu: the folder, "." and ".." entries, then each file's entry and its data
     * padded to 1024 bytes. The folder entries carry the newest of the save's and its files' times.
     */
    byte[] toPsu() {
        int size = 3 * DIRENT;
        for (File f : files) size += DIRENT + roundUp(f.data.length, 1024);
        byte[] out = new byte[size];
        ByteBuffer b = le(out, 0, out.length);

        long newest = modified;
        for (File f : files) newest = Math.max(newest, f.modified);
        dirent(b, 0, MODE_DIR, files.size() + 2, newest, newest, dir);
        dirent(b, DIRENT, MODE_DIR, 0, newest, newest, ".");
        dirent(b, 2 * DIRENT, MODE_DIR, 0, newest, newest, "..");
        int pos = 3 * DIRENT;
        for (File f : files) {
            dirent(b, pos, MODE_FILE, f.data.length, f.modified, f.modified, f.name);
            pos += DIRENT;
            System.arraycopy(f.data, 0, out, pos, f.data.length);
            pos += roundUp(f.data.length, 1024);
        }
        return out;
    }

    /** One zip: this save's folder entry, then its files, with their times where known. */
    byte[] toZip() throws IOException {
        var bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(bytes, StandardCharsets.UTF_8)) {
            String folder = SaveCard.encodeName(dir) + "/";
            ZipEntry dirEntry = new ZipEntry(folder);
            if (modified > 0) dirEntry.setTime(modified);
            zos.putNextEntry(dirEntry);
            zos.closeEntry();
            for (File f : files) {
                ZipEntry e = new ZipEntry(folder + SaveCard.encodeName(f.name));
                if (f.modified > 0) e.setTime(f.modified);
                zos.putNextEntry(e);
                zos.write(f.data);
                zos.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** Japan Standard Time, the clock of PS2 times. */
    private static final TimeZone JST = TimeZone.getTimeZone("GMT+09:00");
}
