package io.github.soltavan.vcsrecomp;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Small files the tests make themselves: disc images and game libraries. */
final class TestFiles {
    private static final int SECTOR = 2048;

    private TestFiles() {}

    /** A PS2 disc image, dir/serial.iso, whose SYSTEM.CNF boots that serial (SLUS_215.90). */
    static File iso(File dir, String serial) throws IOException {
        return image(new File(dir, serial + ".iso"), "PLAYSTATION",
                "BOOT2 = cdrom0:\\" + serial + ";1\r\nVER = 1.00\r\nVMODE = NTSC\r\n");
    }

    /**
     * An ISO 9660 image: volume descriptor, terminator, root directory with SYSTEM.CNF (null:
     * none) and the boot executable it names, whose contents are a small ELF header.
     */
    static File image(File file, String volumeId, String systemCnf) throws IOException {
        int blocks = 21;
        ByteBuffer b = ByteBuffer.allocate(blocks * SECTOR).order(ByteOrder.LITTLE_ENDIAN);
        // Primary volume descriptor at sector 16.
        int pvd = 16 * SECTOR;
        b.put(pvd, (byte) 1);
        ascii(b, pvd + 1, "CD001");
        b.put(pvd + 6, (byte) 1);
        ascii(b, pvd + 8, String.format("%-32s", "PLAYSTATION"));
        ascii(b, pvd + 40, String.format("%-32s", volumeId));
        both32(b, pvd + 80, blocks);
        b.putShort(pvd + 128, (short) SECTOR);
        record(b, pvd + 156, 18, SECTOR, true, "\0");
        // Terminator at 17, the root directory at 18, SYSTEM.CNF at 19, the executable at 20.
        b.put(17 * SECTOR, (byte) 255);
        ascii(b, 17 * SECTOR + 1, "CD001");
        int root = 18 * SECTOR;
        root += record(b, root, 18, SECTOR, true, "\0");
        root += record(b, root, 18, SECTOR, true, "\1");
        if (systemCnf != null) {
            byte[] cnf = systemCnf.getBytes(StandardCharsets.ISO_8859_1);
            b.position(19 * SECTOR);
            b.put(cnf);
            root += record(b, root, 19, cnf.length, false, "SYSTEM.CNF;1");
            int slash = systemCnf.indexOf('\\');
            if (slash >= 0) {
                String exe = systemCnf.substring(slash + 1, systemCnf.indexOf(';', slash));
                ascii(b, 20 * SECTOR, "\u007fELF");
                record(b, root, 20, SECTOR, false, exe + ";1");
            }
        }
        Files.write(file.toPath(), b.array());
        return file;
    }

    private static int record(ByteBuffer b, int at, int sector, int size, boolean dir,
                              String name) {
        int len = 33 + name.length() + (name.length() % 2 == 0 ? 1 : 0);
        b.put(at, (byte) len);
        both32(b, at + 2, sector);
        both32(b, at + 10, size);
        b.put(at + 25, (byte) (dir ? 2 : 0));
        b.putShort(at + 28, (short) 1);
        b.put(at + 32, (byte) name.length());
        ascii(b, at + 33, name);
        return len;
    }

    // ISO 9660 stores its numbers twice: little-endian, then big-endian.
    private static void both32(ByteBuffer b, int at, int v) {
        b.putInt(at, v);
        b.putInt(at + 4, Integer.reverseBytes(v));
    }

    private static void ascii(ByteBuffer b, int at, String s) {
        byte[] bytes = s.getBytes(StandardCharsets.ISO_8859_1);
        for (int i = 0; i < bytes.length; i++) b.put(at + i, bytes[i]);
    }

    /**
     * A game library, dir/libvcs_game.so: a 64-bit arm64 ELF shared object whose stamp section
     * names the game (null: a stamp without the game field).
     */
    static File library(File dir, String game) throws IOException {
        return elf(new File(dir, GameFiles.GAME_LIBRARY), GameFiles.STAMP_PREFIX + "1"
                + (game == null ? "" : " " + GameFiles.STAMP_GAME + game));
    }

    /** An arm64 ELF shared object with that stamp (null: no stamp section). */
    static File elf(File file, String stamp) throws IOException {
        String names = "\0.shstrtab\0" + (stamp == null ? "" : GameFiles.STAMP_SECTION + "\0");
        byte[] data = ((stamp == null ? "" : stamp) + "\0").getBytes(StandardCharsets.US_ASCII);
        int namesAt = 64;
        int dataAt = namesAt + names.length();
        int shoff = (dataAt + data.length + 7) & ~7;
        int shnum = stamp == null ? 2 : 3;
        ByteBuffer b = ByteBuffer.allocate(shoff + shnum * 64).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(0, 0x464C457F);
        b.put(4, (byte) 2);                 // 64-bit
        b.put(5, (byte) 1);                 // little-endian
        b.put(6, (byte) 1);
        b.putShort(16, (short) 3);          // shared object
        b.putShort(18, (short) 183);        // AArch64
        b.putInt(20, 1);
        b.putLong(40, shoff);
        b.putShort(52, (short) 64);
        b.putShort(58, (short) 64);
        b.putShort(60, (short) shnum);
        b.putShort(62, (short) 1);          // .shstrtab
        b.position(namesAt);
        b.put(names.getBytes(StandardCharsets.US_ASCII));
        b.put(data);
        section(b, shoff + 64, 1, 3, namesAt, names.length());
        if (stamp != null) section(b, shoff + 128, 11, 1, dataAt, data.length);
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(0);
            out.write(b.array());
        }
        return file;
    }

    private static void section(ByteBuffer b, int at, int name, int type, long off, long size) {
        b.putInt(at, name);
        b.putInt(at + 4, type);
        b.putLong(at + 24, off);
        b.putLong(at + 32, size);
    }
}
