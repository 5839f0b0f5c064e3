package io.github.soltavan.vcsrecomp;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/** The two games this port runs, and the check of a picked disc image: an
 *  ISO 9660 image whose SYSTEM.CNF boots one of their US PS2 executables. */
final class DiscCheck {

    static final class Game {
        final String id;
        final String name;
        final String serial;

        private Game(String id, String name, String serial) {
            this.id = id;
            this.name = name;
            this.serial = serial;
        }
    }

    static final Game LCS = new Game("lcs", "Liberty City Stories", "SLUS-21423");
    static final Game VCS = new Game("vcs", "Vice City Stories", "SLUS-21590");
    static final Game[] GAMES = { LCS, VCS };

    /** The game with this id, or null for an unknown or null id. */
    static Game game(String id) {
        for (Game g : GAMES) if (g.id.equals(id)) return g;
        return null;
    }

    /** The outcome: on success game is the game's id; on failure a short
     *  code of what was found, and message says why in a sentence. */
    static final class Result {
        final boolean ok;
        final String game;
        final String message;

        Result(boolean ok, String game, String message) {
            this.ok = ok;
            this.game = game;
            this.message = message;
        }
    }

    private static final int SECTOR = 2048;

    static Result check(FileChannel disc, String name) throws IOException {
        long size = disc.size();
        ByteBuffer pvd = read(disc, 16L * SECTOR, SECTOR);
        if (pvd == null || pvd.get(0) != 1
                || !"CD001".equals(text(pvd, 1, 5))) {
            return new Result(false, "not_iso", name + " is not a disc image (.iso): it has"
                    + " no ISO 9660 volume. Make the image from your own disc as a plain .iso.");
        }
        if (text(pvd, 8, 32).trim().startsWith("PSP GAME")) {
            return new Result(false, "psp", name + " is a PSP disc; this port runs the US PS2"
                    + " disc (SLUS-21590 or SLUS-21423).");
        }
        long blocks = pvd.getInt(80) & 0xFFFFFFFFL;
        if (size < blocks * SECTOR) {
            return new Result(false, "short", name + " is cut short: " + (size >> 20)
                    + " MB of " + ((blocks * SECTOR) >> 20) + " MB. Copy the whole image again.");
        }
        // The root directory's record sits at offset 156 of the primary volume descriptor.
        ByteBuffer root = read(disc, (pvd.getInt(156 + 2) & 0xFFFFFFFFL) * SECTOR,
                Math.min(pvd.getInt(156 + 10), 64 * SECTOR));
        ByteBuffer cnf = root == null ? null : file(disc, root, "SYSTEM.CNF");
        String boot = null;
        boolean ps1 = false;
        if (cnf != null) {
            for (String line : StandardCharsets.ISO_8859_1.decode(cnf).toString().split("[\r\n]+")) {
                String[] kv = line.split("=", 2);
                if (kv.length < 2) continue;
                String key = kv[0].trim().toUpperCase(Locale.ROOT);
                if (key.equals("BOOT2")) boot = kv[1].trim();
                else if (key.equals("BOOT")) ps1 = true;
            }
        }
        if (boot == null) {
            return new Result(false, ps1 ? "ps1" : "other", name + (ps1
                    ? " is a PS1 disc; this port runs the US PS2 disc (SLUS-21590 or SLUS-21423)."
                    : " is a disc image, but not of a PS2 game: it has no PS2 boot file."));
        }
        // cdrom0:\SLUS_215.90;1 -> SLUS-21590
        String exe = boot.substring(boot.lastIndexOf('\\') + 1);
        int semi = exe.indexOf(';');
        if (semi >= 0) exe = exe.substring(0, semi);
        String serial = exe.toUpperCase(Locale.ROOT).replace('_', '-').replace(".", "");
        for (Game g : GAMES) {
            if (g.serial.equals(serial)) return new Result(true, g.id, g.name + " (" + serial + ")");
        }
        return new Result(false, "other", name + " is another PS2 disc (" + serial + "); this"
                + " port runs the US disc of Vice City Stories (SLUS-21590) or Liberty City"
                + " Stories (SLUS-21423).");
    }

    /** The contents of a file in the given directory's records, or null. */
    private static ByteBuffer file(FileChannel disc, ByteBuffer dir, String wanted)
            throws IOException {
        int pos = 0;
        while (pos < dir.limit()) {
            int len = dir.get(pos) & 0xFF;
            if (len == 0) {
                // Records don't cross sectors: the rest of this one is padding.
                pos = (pos / SECTOR + 1) * SECTOR;
                continue;
            }
            String fileName = text(dir, pos + 33, dir.get(pos + 32) & 0xFF);
            int semi = fileName.indexOf(';');
            if (semi >= 0) fileName = fileName.substring(0, semi);
            if (fileName.equalsIgnoreCase(wanted)) {
                return read(disc, (dir.getInt(pos + 2) & 0xFFFFFFFFL) * SECTOR,
                        Math.min(dir.getInt(pos + 10), SECTOR));
            }
            pos += len;
        }
        return null;
    }

    /** Exactly n bytes at pos, or null where the image ends first. */
    private static ByteBuffer read(FileChannel disc, long pos, int n) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(Math.max(n, 0)).order(ByteOrder.LITTLE_ENDIAN);
        while (b.hasRemaining()) {
            if (disc.read(b, pos + b.position()) < 0) return null;
        }
        b.flip();
        return b;
    }

    private static String text(ByteBuffer b, int at, int n) {
        byte[] bytes = new byte[n];
        for (int i = 0; i < n; i++) bytes[i] = b.get(at + i);
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }

    private DiscCheck() {}
}
