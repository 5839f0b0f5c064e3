package io.github.soltavan.vcsrecomp;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Which game's library, disc and save data this app uses.
 */
final class GameFiles {
    /**
     * Holds only static helpers and is never instantiated.
     */
    private GameFiles() {}

    /**
     * Every game uses this same file name, in its own folder under files/game/ (see gameLibrary).
     */
    static final String GAME_LIBRARY = "libvcs_game.so";
    static final String LOAD_ERROR = "game_library_error.txt";
    static final String STAMP_SECTION = ".vcs_game_stamp";

    // Start of the stamp line: "vcs-game-library abi=<n>"; a library without it
    // carries no interface stamp.
    static final String STAMP_PREFIX = "vcs-game-library abi=";
    // "game=<id>" inside the stamp names the game the library was built for;
    // libraries without it count as DiscCheck.VCS.
    static final String STAMP_GAME = "game=";

    /**
     * The game of the running session, when known; it takes precedence over
     * the stored choice and the libraries on disk.
     */
    static String runningGame;

    private static final String PREFS = "vcs";
    private static final String KEY_GAME = "game";
    private static final String KEY_DISC = "disc.uri";
    private static final String KEY_DISC_NAME = "disc.name";
    private static final String KEY_DISC_OK = "disc.ok";
    private static final String KEY_DISC_GAME = "disc.game";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Whether the game is built into this APK; never in this build. */
    static boolean bundledGame(Context context) {
        return false;
    }

    /** Whether the user can choose the game; always in this build. */
    static boolean canChooseGame() {
        return true;
    }

    /**
     * Preferences key for one per-game setting; the VCS game keeps the
     * unsuffixed key.
     */
    private static String key(String base, String game) {
        // For a game id g, "disc.uri" becomes "disc.uri.g". The VCS slot is the plain key, which
        // is what migrate reads as the unsuffixed slot.
        return DiscCheck.VCS.id.equals(game) ? base : base + "." + game;
    }

    /**
     * The game this launch is for (its id): the bundled game, else the running
     * session's game, else the stored choice, else the first game whose library
     * is on disk, else LCS.
     */
    static String game(Context context) {
        if (bundledGame(context)) return "vcs";
        if (runningGame != null) return runningGame;
        String chosen = prefs(context).getString(KEY_GAME, null);
        // A stored id that DiscCheck does not know is ignored here, so the fallbacks below apply
        // instead.
        if (chosen != null && DiscCheck.game(chosen) != null) return chosen;
        // No valid choice stored: use whatever library is installed.
        for (DiscCheck.Game g : DiscCheck.GAMES)
            if (gameLibrary(context, g.id).isFile()) return g.id;
        return DiscCheck.LCS.id;     // none installed
    }

    /** Stores the chosen game, when choosing is allowed and the id is known. */
    static void selectGame(Context context, String game) {
        if (!canChooseGame() || DiscCheck.game(game) == null) return;
        // commit() writes synchronously, so a game() call right after this already sees the new
        // choice.
        prefs(context).edit().putString(KEY_GAME, game).commit();
    }

    /** The id of the game whose library is in use. */
    static String libraryGame(Context context) {
        return game(context);
    }

    /** The game whose library is in use, as a DiscCheck.Game; VCS when unknown. */
    static DiscCheck.Game libraryGameInfo(Context context) {
        DiscCheck.Game g = DiscCheck.game(game(context));
        return g != null ? g : DiscCheck.VCS;
    }

    /** The disc the user picked, as a content URI; null until one is picked. */
    static Uri disc(Context context) {
        // The key follows the current game, so changing the game also changes which disc is
        // returned.
        String t = prefs(context).getString(key(KEY_DISC, game(context)), null);
        return t == null ? null : Uri.parse(t);
    }

    /** The disc picked for one specific game; null until one is picked. */
    static Uri disc(Context context, String game) {
        String t = prefs(context).getString(key(KEY_DISC, game), null);
        return t == null ? null : Uri.parse(t);
    }

    /** A disc image placed in the external files directory for one game, or null. */
    static File pushedDisc(Context context, String game) {
        // Uses the same naming as pushedDiscName(Context). The two must agree, or a pushed disc is
        // found by one and not the other.
        File f = new File(context.getExternalFilesDir(null),
            DiscCheck.VCS.id.equals(game) ? "disc.iso" : "disc-" + game + ".iso");
        return f.isFile() ? f : null;
    }

    /** Display name and trust flag for the chosen disc. */
    static String discName(Context context) {
        return prefs(context).getString(key(KEY_DISC_NAME, game(context)), "");
    }

    static boolean discOk(Context context) {
        // This is false when nothing has been recorded for the current game.
        return prefs(context).getBoolean(key(KEY_DISC_OK, game(context)), false);
    }

    static void setDisc(Context context, Uri uri, String name, boolean ok, String detectedId) {
        // A verified disc of a known game is filed under that game, when the
        // game can be chosen; otherwise under the current game.
        String target;
        if (ok && detectedId != null && DiscCheck.game(detectedId) != null && canChooseGame()) {
            target = detectedId;
        } else {
            target = game(context);
        }
        prefs(context).edit()
            .putString(key(KEY_DISC, target), uri.toString())
            .putString(key(KEY_DISC_NAME, target), name)
            .putBoolean(key(KEY_DISC_OK, target), ok)
            .putString(key(KEY_DISC_GAME, target), detectedId)
            .commit();
        // Done after the write, so the disc is stored before the game switches.
        if (!target.equals(game(context))) selectGame(context, target);
    }

    /** Which game the current game's disc carries; null until known. */
    static String discGame(Context context) {
        String g = prefs(context).getString(key(KEY_DISC_GAME, game(context)), null);
        if (g != null) return g;
        // No game recorded: a verified disc counts as the VCS one.
        return discOk(context) ? DiscCheck.VCS.id : null;
    }

    /** Whether the disc is for the game whose library is in use. */
    static boolean discMatchesLibrary(Context context) {
        // discGame may return null, so equals is called on game(), which the code above never lets
        // be null.
        return game(context).equals(discGame(context));
    }

    /**
     * Moves records from the older layout: a disc of another game stored in the
     * unsuffixed slot goes to its own game's slot, and a library in files/game/
     * goes to the folder of the game its stamp names.
     */
    static void migrate(Context context) {
        SharedPreferences p = prefs(context);
        String dg = p.getString(KEY_DISC_GAME, null);
        // This only runs when the unsuffixed slot records a known game other than VCS and holds a
        // disc. Once it has run, KEY_DISC_GAME is gone from that slot, so a second run does
        // nothing.
        if (canChooseGame() && dg != null && !DiscCheck.VCS.id.equals(dg)
                && DiscCheck.game(dg) != null && p.contains(KEY_DISC)) {
            // Copying and removing happen in one commit, so the disc is never left in both slots
            // or in neither.
            p.edit()
                .putString(key(KEY_DISC, dg), p.getString(KEY_DISC, null))
                .putString(key(KEY_DISC_NAME, dg), p.getString(KEY_DISC_NAME, ""))
                .putBoolean(key(KEY_DISC_OK, dg), p.getBoolean(KEY_DISC_OK, false))
                .putString(key(KEY_DISC_GAME, dg), dg)
                .remove(KEY_DISC).remove(KEY_DISC_NAME).remove(KEY_DISC_OK).remove(KEY_DISC_GAME)
                .commit();
            Log.i("vcs", "[launcher] the " + dg + " disc moved to its own slot");
        }
        File legacy = new File(new File(context.getFilesDir(), "game"), GAME_LIBRARY);
        if (legacy.isFile()) {
            // A library with no readable stamp gives stampGame(null), which is the VCS game.
            String legacyGame = stampGame(readStamp(legacy));
            File dest = gameLibrary(context, legacyGame);
            // renameTo does not create missing parent folders, so they are made first.
            dest.getParentFile().mkdirs();
            // An existing library at the destination is never overwritten. If the rename fails,
            // the old file stays in place and the move is retried on the next launch.
            if (!dest.exists() && legacy.renameTo(dest)) {
                Log.i("vcs", "[launcher] game library moved to " + dest);
                // A choice the user already stored is left alone.
                if (!p.contains(KEY_GAME)) selectGame(context, legacyGame);
            }
        }
    }

    /** The game a library declares, read off its stamp; a stamp without the
     *  field counts as the VCS game. */
    static String stampGame(String stamp) {
        if (stamp != null) {
            // For example, "vcs-game-library abi=1 game=x" gives "x". A bare "game=" token is
            // skipped.
            for (String token : stamp.split(" "))
                if (token.startsWith(STAMP_GAME) && token.length() > STAMP_GAME.length())
                    return token.substring(STAMP_GAME.length());
        }
        return DiscCheck.VCS.id;
    }

    /** The game a library file declares; null when it carries no stamp at all. */
    static String libraryFileGame(File libraryFile) {
        String stamp = readStamp(libraryFile);
        return stamp == null ? null : stampGame(stamp);
    }

    /** The save directory for the current game. */
    static File dataDir(Context context) {
        return dataDir(context, game(context));
    }

    /** The save directory for one specific game; the VCS game keeps the
     *  unsuffixed "userdata". */
    static File dataDir(Context context, String game) {
        return new File(context.getFilesDir(), DiscCheck.VCS.id.equals(game) ? "userdata" : "userdata-" + game);
    }

    /** A disc image placed in the external files directory for the current game, or null. */
    static File pushedDisc(Context context) {
        File f = new File(context.getExternalFilesDir(null), pushedDiscName(context));
        return f.isFile() ? f : null;
    }

    /** Its file name; the VCS game keeps the plain "disc.iso". */
    static String pushedDiscName(Context context) {
        String game = game(context);
        return DiscCheck.VCS.id.equals(game) ? "disc.iso" : "disc-" + game + ".iso";
    }

    /** The current game's library path. */
    static File gameLibrary(Context context) {
        return gameLibrary(context, game(context));
    }

    /** One specific game's library path. */
    static File gameLibrary(Context context, String game) {
        return new File(new File(new File(context.getFilesDir(), "game"), game), GAME_LIBRARY);
    }

    /**
     * Reads the game library's embedded stamp, the contents of its
     * STAMP_SECTION ELF section, or null when the file has none or isn't a
     * readable 64-bit ELF file. Reads only the section headers, the section
     * name table and the stamp itself.
     */
    static String readStamp(File file) {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            byte[] hdr = new byte[64];
            raf.readFully(hdr);
            ByteBuffer b = ByteBuffer.wrap(hdr).order(ByteOrder.LITTLE_ENDIAN);
            // The four magic bytes 7F 45 4C 46, read little-endian, give 0x464C457F. hdr[4] is
            // EI_CLASS.
            if (b.getInt(0) != 0x464C457F || hdr[4] != 2) return null;     // \x7FELF, ELFCLASS64
            // These are ELF64 header fields: e_shoff at 40, then e_shentsize, e_shnum and
            // e_shstrndx as unsigned 16-bit values at 58, 60 and 62.
            long shoff = b.getLong(40);
            int shentsize = b.getShort(58) & 0xFFFF;
            int shnum = b.getShort(60) & 0xFFFF;
            int shstrndx = b.getShort(62) & 0xFFFF;
            // 64 is the ELF64 section header size. The whole table must fit in the file; for
            // example, 30 sections need 1920 bytes from shoff. Since shnum is at most 65535, shnum
            // * 64 fits in an int.
            if (shentsize != 64 || shnum == 0 || shstrndx >= shnum || shoff <= 0
                    || shoff + (long) shnum * 64 > raf.length()) return null;

            byte[] shdrs = new byte[shnum * 64];
            raf.seek(shoff);
            raf.readFully(shdrs);
            ByteBuffer s = ByteBuffer.wrap(shdrs).order(ByteOrder.LITTLE_ENDIAN);
            // Within each 64-byte entry, sh_offset is at 24 and sh_size is at 32.
            long strOff = s.getLong(shstrndx * 64 + 24);
            long strSize = s.getLong(shstrndx * 64 + 32);
            // The 1 MiB cap keeps a corrupt size from forcing a huge allocation, and it also keeps
            // the int cast exact.
            if (strSize <= 0 || strSize > 1024 * 1024) return null;
            byte[] strs = new byte[(int) strSize];
            // An offset past the end makes readFully throw EOFException, and the catch below turns
            // that into null.
            raf.seek(strOff);
            raf.readFully(strs);

            byte[] wanted = STAMP_SECTION.getBytes(StandardCharsets.US_ASCII);
            for (int i = 0; i < shnum; i++) {
                // sh_name, at offset 0, is an offset into the name table just read.
                int nameOff = s.getInt(i * 64);
                // The name must be followed by a NUL, so a longer name that only starts with
                // STAMP_SECTION does not match. This check also keeps every index below
                // strs.length.
                if (nameOff < 0 || nameOff + wanted.length >= strs.length
                        || strs[nameOff + wanted.length] != 0) continue;
                boolean match = true;
                for (int j = 0; j < wanted.length && match; j++)
                    match = strs[nameOff + j] == wanted[j];
                if (!match) continue;

                long off = s.getLong(i * 64 + 24);
                long size = s.getLong(i * 64 + 32);
                // The first section with the right name decides the result: a bad size returns
                // null without looking at any later section.
                if (size <= 0 || size > 4096) return null;
                byte[] data = new byte[(int) size];
                raf.seek(off);
                raf.readFully(data);
                int end = 0;
                while (end < data.length && data[end] != 0) end++;          // stop at the first NUL
                return new String(data, 0, end, StandardCharsets.US_ASCII);
            }
            return null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static String cachedKey;
    private static String cachedProblem;

    /**
     * Why this file can't be used as the game library, or null when it can.
     * Cached by path+size+mtime. The stamp must start with
     * "vcs-game-library abi=<n>", with n this app's interface version.
     */
    static synchronized String stampProblem(File file) {
        // Including size and mtime means a file replaced at the same path is read again. Only the
        // most recent file is cached.
        String key = file.getAbsolutePath() + ":" + file.length() + ":" + file.lastModified();
        if (key.equals(cachedKey)) return cachedProblem;
        String stamp = readStamp(file);
        String problem = null;
        if (stamp == null || !stamp.startsWith(STAMP_PREFIX)) {
            problem = "Not a game library for this app (no interface stamp): build it with tools/android.py build-game.";
        } else {
            // For example, "vcs-game-library abi=1 game=x" gives "1".
            String abi = stamp.substring(STAMP_PREFIX.length()).split(" ", 2)[0];
            // The only interface version this app accepts is 1.
            if (!abi.equals(String.valueOf(1)))
                problem = "Game library built for another version (interface " + abi
                    + ", this app 1): rebuild it with tools/android.py build-game and import it again.";
        }
        cachedKey = key;
        cachedProblem = problem;
        return problem;
    }

    /**
     * Why the current game's library is unusable, or null when it is fine or
     * nothing is installed yet.
     */
    static String libraryProblem(Context context) {
        // A bundled library is not checked.
        if (bundledGame(context)) return null;
        File file = gameLibrary(context);
        // A missing file means nothing is installed yet, which is not reported as a problem.
        return file.exists() ? stampProblem(file) : null;
    }

    /** The file holding the reason a load failed. */
    static File loadError(Context context) {
        return new File(context.getFilesDir(), LOAD_ERROR);
    }

    /** The recorded reason of the last failed load, or null. */
    static String lastLoadError(Context context) {
        File file = loadError(context);
        if (!file.isFile()) return null;
        try (InputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[4096];
            // Only the bytes of a single read are used, at most 4096. A longer record is cut off.
            int n = in.read(buf);
            return n > 0 ? new String(buf, 0, n, StandardCharsets.UTF_8).trim() : null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Why a candidate library can't be loaded, null when it looks loadable,
     * checked from its ELF header.
     */
    static String checkLibrary(File candidate) {
        try (InputStream in = new FileInputStream(candidate)) {
            byte[] h = new byte[20];
            if (in.read(h) != h.length) return "Too short to be a library.";
            if (h[0] != 0x7f || h[1] != 'E' || h[2] != 'L' || h[3] != 'F')
                return "Not a library (no ELF header): pick the libvcs_game.so your PC build made.";
            if (h[4] != 2) return "A 32-bit library: the game is built for arm64 only.";
            // e_ident takes 16 bytes; e_type at 16 and e_machine at 18 follow it as little-endian
            // 16-bit values.
            int type = (h[16] & 0xff) | ((h[17] & 0xff) << 8);
            int machine = (h[18] & 0xff) | ((h[19] & 0xff) << 8);
            // 183 is the ELF machine number for AArch64. It is checked before the type, so a
            // library for the wrong processor is reported as such first.
            if (machine != 183) return "Built for another processor (ELF machine " + machine + "): build it for Android arm64.";
            if (type != 3) return "Not a shared library (ELF type " + type + ").";
            return null;
        } catch (IOException e) {
            return "Can't read it (" + e.getMessage() + ").";
        }
    }
}
