/*
 * Checks DiscCheck.check against ISO images that TestFiles writes into a temporary folder, each
 * carrying a boot serial. The two known serials are accepted and mapped to their game ids. Another
 * PS2 serial, a PS1 boot line, a file of zero bytes and a truncated image are each refused, with a
 * message that says why.
 */
package io.github.soltavan.vcsrecomp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** DiscCheck.check on small ISO images the test makes itself. */
public class DiscCheckTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Opens the file read-only and passes its channel with the file name; try-with-resources
     * closes it after check returns.
     */
    private DiscCheck.Result check(File f) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
            return DiscCheck.check(in.getChannel(), f.getName());
        }
    }

    @Test public void namesEachGameFromItsBootLine() throws IOException {
        DiscCheck.Result vcs = check(TestFiles.iso(tmp.getRoot(), "SLUS_215.90"));
        assertTrue(vcs.ok);
        assertEquals(DiscCheck.VCS.id, vcs.game);
        DiscCheck.Result lcs = check(TestFiles.iso(tmp.getRoot(), "SLUS_214.23"));
        assertTrue(lcs.ok);
        assertEquals(DiscCheck.LCS.id, lcs.game);
        // game(id) returns the shared constant itself, and an unknown or null id returns null.
        assertTrue(DiscCheck.game("lcs") == DiscCheck.LCS);
        assertEquals(null, DiscCheck.game("gta3"));
        assertEquals(null, DiscCheck.game(null));
    }

    @Test public void refusesWhatIsNotOneOfTheGamesDiscs() throws IOException {
        DiscCheck.Result other = check(TestFiles.iso(tmp.getRoot(), "SLUS_200.62"));
        assertFalse(other.ok);
        // The refusal names the other disc's serial in dashed form, SLUS-20062 for SLUS_200.62.
        assertTrue(other.message, other.message.contains("another PS2 disc (SLUS-20062)"));

        DiscCheck.Result ps1 = check(TestFiles.image(tmp.newFile("ps1.iso"), "PS1",
                "BOOT = cdrom:\\SLUS_000.67;1\r\n"));
        assertFalse(ps1.ok);
        assertTrue(ps1.message, ps1.message.contains("PS1 disc"));

        File text = tmp.newFile("notes.iso");
        Files.write(text.toPath(), new byte[64 * 1024]);
        DiscCheck.Result none = check(text);
        assertFalse(none.ok);
        assertTrue(none.message, none.message.contains("not a disc image"));
    }

    @Test public void refusesACutShortImage() throws IOException {
        File iso = TestFiles.iso(tmp.getRoot(), "SLUS_215.90");
        try (RandomAccessFile f = new RandomAccessFile(iso, "rw")) {
            // Drops the last 4096 bytes, so the file ends before the full image does.
            f.setLength(f.length() - 4096);
        }
        DiscCheck.Result r = check(iso);
        assertFalse(r.ok);
        assertTrue(r.message, r.message.contains("cut short"));
    }
}
