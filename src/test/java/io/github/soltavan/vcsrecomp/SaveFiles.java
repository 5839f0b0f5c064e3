/*
 * Builds in memory the bytes of the save files that the import tests hand to the launcher. max
 * packs named files into a container with a fixed header and an LZARI-coded body, and zip packs
 * any byte arrays into a zip. lzari runs an arithmetic coder with an adaptive frequency model: it
 * writes every byte as a literal, updates the model after each symbol, and packs the bits through
 * BitOut.
 */
package io.github.soltavan.vcsrecomp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Builds small save files for the tests: a Max Drive .max (LZARI, literals only) and zips. */
final class SaveFiles {
    private SaveFiles() {
    }

    /** A .max holding the folder dir with the given files (name, contents). */
    static byte[] max(String dir, String... nameAndText) {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int i = 0; i < nameAndText.length; i += 2) {
            byte[] data = nameAndText[i + 1].getBytes(StandardCharsets.ISO_8859_1);
            // Each file header is 36 bytes: a little-endian length followed by the name,
            // zero-filled; a name over 32 bytes overflows the buffer.
            ByteBuffer h = ByteBuffer.allocate(36).order(ByteOrder.LITTLE_ENDIAN).putInt(data.length);
            h.put(nameAndText[i].getBytes(StandardCharsets.ISO_8859_1));
            raw.write(h.array(), 0, 36);
            // Example: a first file with 8 bytes of data brings the size to 44, and zeros pad it
            // to 56, since 56 + 8 = 64.
            raw.write(data, 0, data.length);
            // The next header, plus 8, sits on a 16-byte boundary.
            while ((raw.size() + 8) % 16 != 0) raw.write(0);
        }
        byte[] packed = lzari(raw.toByteArray());
        // The container is a 92-byte header followed by the packed bytes.
        ByteBuffer b = ByteBuffer.allocate(92 + packed.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put("Ps2PowerSave".getBytes(StandardCharsets.US_ASCII));
        b.position(0x10);
        b.put(dir.getBytes(StandardCharsets.ISO_8859_1));
        // The header holds the packed length plus 4 at 0x50, the file count at 0x54 and the
        // unpacked size at 0x58.
        b.putInt(0x50, packed.length + 4).putInt(0x54, nameAndText.length / 2).putInt(0x58, raw.size());
        b.position(92);
        b.put(packed);
        return b.array();
    }

    /** A zip of the given entries (name, bytes). */
    static byte[] zip(Object... nameAndBytes) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            for (int i = 0; i < nameAndBytes.length; i += 2) {
                z.putNextEntry(new ZipEntry((String) nameAndBytes[i]));
                z.write((byte[]) nameAndBytes[i + 1]);
                z.closeEntry();
            }
        }
        return out.toByteArray();
    }

    // LZARI with literals only: the arithmetic coder and adaptive model that Lzari decodes.
    private static final int N = 256 + 60 - 3 + 1;
    /**
     * Q1, Q2 and Q3 are the quarter, half and three-quarter points of the 0x20000 range that low
     * and high start from.
     */
    private static final long Q1 = 0x8000, Q2 = 0x10000, Q3 = 0x18000;

    static byte[] lzari(byte[] in) {
        int[] cum = new int[N + 1], freq = new int[N + 1], sym = new int[N + 1];
        // sym[j] = j - 1, so byte s starts in slot s + 1, and cum[i] starts at i.
        for (int i = 0; i <= N; i++) { cum[i] = i; freq[i] = 1; sym[i] = i - 1; }
        // Slot 0 has frequency 0, so the search for equal frequencies in the update stops at slot
        // 1.
        cum[0] = 0; freq[0] = 0; sym[0] = 0;
        BitOut out = new BitOut();
        long low = 0, high = 0x20000;
        for (byte value : in) {
            int j = 1;
            while (sym[j] != (value & 0xFF)) j++;
            // cum runs the other way, so the byte's share lies between cum[minI - 1] and
            // cum[minI]. Example: a first byte 0 has j = 1 and minI = 314, so high stays and low
            // moves to 313/314 of the range.
            int minI = N + 1 - j;
            long f = high - low;
            high = low + cum[minI] * f / cum[N];
            low += cum[minI - 1] * f / cum[N];
            while (true) {
                // A range in the low half emits 0, a range in the high half emits 1, and a range
                // across the middle quarters defers a bit into shifts. Each case doubles the range
                // until none applies.
                if (high <= Q2) out.bit(0);
                else if (low >= Q2) { out.bit(1); low -= Q2; high -= Q2; }
                else if (low >= Q1 && high <= Q3) { out.shifts++; low -= Q1; high -= Q1; }
                else break;
                low *= 2; high *= 2;
            }
            // The model update, as the decoder makes it.
            if (cum[N] >= (1 << 15) - 1) {
                int k = 0;
                for (int i = N; i > 0; i--) { cum[N - i] = k; freq[i] = (freq[i] + 1) >>> 1; k += freq[i]; }
                cum[N] = k;
            }
            int i = j, k = freq[j];
            while (freq[i - 1] == k) i--;
            if (i != j) { int s = sym[i]; sym[i] = sym[j]; sym[j] = s; }
            freq[i]++;
            // The cum entries from N + 1 - i upward all include this slot's count.
            for (i = N + 1 - i; i <= N; i++) cum[i]++;
        }
        // Flushes one more deferred bit and a final bit that chooses by the quarter low lies in.
        out.shifts++;
        out.bit(low < Q1 ? 0 : 1);
        return out.bytes();
    }

    private static final class BitOut {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        /**
         * acc collects bits, count says how many, and shifts holds the deferred bits that wait for
         * the next decided one.
         */
        int acc, count, shifts;

        void bit(int b) {
            put(b);
            // Deferred bits come out as the opposite of the bit just decided.
            for (; shifts > 0; shifts--) put(1 - b);
        }

        void put(int b) {
            acc = acc << 1 | b;
            // Bits fill each byte from the high end.
            if (++count == 8) { bytes.write(acc); acc = 0; count = 0; }
        }

        byte[] bytes() {
            // A partly filled byte is padded with zeros on the right.
            if (count > 0) bytes.write(acc << (8 - count));
            return bytes.toByteArray();
        }
    }
}
