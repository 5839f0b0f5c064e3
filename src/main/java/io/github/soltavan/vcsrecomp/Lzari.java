/*
 * A Lzari instance is single-use: the constructor builds flat starting models, and decode creates
 * one and runs it once. run primes the 17-bit code register, prefills the history window, then
 * pulls symbols from decodeChar; literals go straight out, while higher symbols give a match
 * length followed by an offset from decodePosition. Both decoders narrow the low..high interval
 * against a cumulative table and call renormalize, which shifts new input bits into code.
 */
package io.github.soltavan.vcsrecomp;

/**
 * LZARI decoder (LZSS with adaptive arithmetic coding). Returns the decoded bytes, up to
 * {@code maxSize}.
 */
final class Lzari {
    private static final int MIN_MATCH_LEN = 3;    // shortest match worth a back-reference
    private static final int ARITH_BITS   = 15;
    private static final int MAX_CUM      = (1 << ARITH_BITS) - 1;   // cumulative-freq cap
    /**
     * Quarter points of a 17-bit range, with Q4 = 2^17 the starting high bound.
     */
    private static final long Q1 = 0x8000, Q2 = 0x10000, Q3 = 0x18000, Q4 = 0x20000;

    // Dictionary (history) buffer
    private static final int HIST_LEN        = 4096;       // history size
    private static final int MAX_MATCH_LEN   = 60;         // longest match

    // Character alphabet size
    private static final int MAX_CHAR = 256 + MAX_MATCH_LEN - MIN_MATCH_LEN + 1;

    private long low = 0, high = Q4, code = 0;
    private final byte[] src;
    private long bitPos = 0;

    // adaptive character model and position model
    private final int[] symCum = new int[MAX_CHAR + 1];
    /**
     * Model positions are kept by frequency, symbolToChar maps a position to its character, and
     * positionCum holds falling cumulative offset weights with the total at index 0.
     */
    private final int[] symFreq = new int[MAX_CHAR + 1];
    private final int[] symbolToChar = new int[MAX_CHAR + 1];
    private final int[] positionCum = new int[HIST_LEN + 1];

    private Lzari(byte[] src) {
        this.src = src;
        int i, sum;
        // MAX_CHAR is 256 + 60 - 3 + 1 = 314: 256 literals plus lengths 3..60. Each symbol starts
        // with weight 1, and position i maps to character i - 1.
        for (i = 0; i <= MAX_CHAR; i++) {
            symCum[i] = i;
            symFreq[i] = 1;
            symbolToChar[i] = i - 1;
        }
        // Slot 0 is a zero-frequency sentinel that stops the equal-frequency scan in decodeChar.
        symCum[0] = 0; symFreq[0] = 0;
        symbolToChar[0] = 0;
        sum = 0;
        // Weight for offset i-1 is 10000/(i+200), so small offsets are favored: 49 for the first
        // slot and 2 for the last, with positionCum[HIST_LEN] left at 0.
        for (i = HIST_LEN; i > 0; i--) {
            sum += 10000 / (i + 200);
            positionCum[i - 1] = sum;
        }
    }

    /** Decode a complete lzari.bin payload into up to {@code maxSize} bytes. */
    static byte[] decode(byte[] data, int maxSize) {
        return new Lzari(data).run(maxSize);
    }

    private int readBit() { // MSB-first bit source
        long i = bitPos++;
        long byteIdx = i >>> 3;
        // Reading past the end yields zero bits, so truncated input still decodes to maxSize bytes
        // instead of throwing.
        if (byteIdx >= src.length) return 0;
        return (src[(int) byteIdx] >> (7 - (int) (i & 7))) & 1;
    }

    private byte[] run(int maxSize) {
        byte[] outb = new byte[maxSize];
        int outPos = 0, pos = HIST_LEN - MAX_MATCH_LEN, j, k;
        int i, c, off;
        int[] hist = new int[HIST_LEN];

        for (i = 0; i < 17; i++) code = 2 * code + readBit();   // prime with 17 bits

        // The first 4036 history slots hold 32, so early matches may refer to that prefill; the
        // remaining 60 stay 0.
        for (i = 0; i < HIST_LEN - MAX_MATCH_LEN; i++) hist[i] = 32;   // init dictionary

        while (outPos < maxSize) {
            c = decodeChar();
            if (c >= 256) {
                off = decodePosition();
                // Symbol 256 becomes length 3 and symbol 313 becomes length 60.
                c -= 256 - MIN_MATCH_LEN;
                // The copy starts off + 1 bytes behind pos modulo 4096, so offset 0 repeats the
                // last byte; writing while reading lets overlapping matches repeat runs, and the
                // copy stops at maxSize.
                for (j = 0, k = Math.floorMod(pos - off - 1, HIST_LEN); j < c && outPos < maxSize; j++, outPos++) {
                    int ch = hist[(k + j) % HIST_LEN];
                    outb[outPos] = (byte) ch;
                    hist[pos++] = ch; pos %= HIST_LEN;
                }
                continue;
            }
            outb[outPos] = (byte) c;
            hist[pos++] = c; pos %= HIST_LEN;
            outPos++;
        }
        return outb;
    }

    /**
     * The upper half and middle half are shifted down before doubling; the loop ends once high
     * passes the midpoint while low is below it, and each doubling pulls one more bit into code.
     */
    private void renormalize() {       // decoder_renormalization
        while (true) {
            if (low >= Q2) {
                low -= Q2; code -= Q2; high -= Q2;
            } else if (low >= Q1 && high <= Q3) {
                low -= Q1; code -= Q1; high -= Q1;
            } else if (high > Q2) {
                return;
            }
            low *= 2; high *= 2;
            code = 2 * code + readBit();
        }
    }

    private int decodeChar() {          // decode_character
        long f = high - low;
        // Scales the code's place in the interval to the model total; the search finds the first
        // index whose cumulative value exceeds it, and that index is mirrored into model position
        // j.
        long target = ((code - low + 1) * symCum[MAX_CHAR] - 1) / f;
        int i, j, k, lim, minI, c;

        i = 1; j = MAX_CHAR + 1;
        while (i < j) {
            k = (i + j) >>> 1;
            if (target < symCum[k]) j = k; else i = k + 1;
        }
        i = j; minI = Math.min(i, MAX_CHAR);

        high = low + symCum[minI] * f / symCum[MAX_CHAR];
        low += symCum[minI - 1] * f / symCum[MAX_CHAR];

        renormalize();

        k = j = MAX_CHAR + 1 - minI;
        c = symbolToChar[k];

        // update_dictionary
        if (symCum[MAX_CHAR] >= MAX_CUM) {
            lim = MAX_CHAR;
            k = 0;
            for (i = lim; i > 0; i--) {
                symCum[lim - i] = k;
                symFreq[i] = (symFreq[i] + 1) >>> 1;
                k += symFreq[i];
            }
            symCum[lim] = k;
        }
        // Swapping j with the leftmost position of equal frequency before incrementing keeps
        // frequencies non-increasing from position 1 upward.
        i = j;
        k = symFreq[j];
        while (symFreq[i - 1] == k) i--;
        if (i != j) {
            int s = symbolToChar[i]; symbolToChar[i] = symbolToChar[j]; symbolToChar[j] = s;
        }
        symFreq[i]++;
        for (i = MAX_CHAR + 1 - i; i <= MAX_CHAR; i++) {
            symCum[i]++;
        }
        return c;
    }

    private int decodePosition() {      // decode_position
        long f = high - low;
        // positionCum falls as the index rises, so the search finds the first index at or below
        // the scaled target; the offset is one less, between 0 and 4095.
        long k = ((code - low + 1) * positionCum[0] - 1) / f;
        int i, j, mid;
        i = 1; j = positionCum.length - 1;
        do {
            mid = (j + i) / 2;
            if (positionCum[mid] <= k) j = mid; else i = mid + 1;
        } while (i < j);
        i = j - 1;

        high = low + positionCum[i] * f / positionCum[0];
        low = low + positionCum[j] * f / positionCum[0];

        renormalize();
        return i;
    }

}
