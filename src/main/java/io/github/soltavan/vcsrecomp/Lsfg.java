/*
 * Settings live in the "lsfg" preferences file, and setters use commit so the values are written
 * before they return. install copies a user-chosen document into app storage through a temporary
 * file and checks it. findInTree can locate the same file inside a folder tree the user granted.
 * env later reads the settings and the private copy and exports them for the native code.
 */
package io.github.soltavan.vcsrecomp;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.system.ErrnoException;
import android.system.Os;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;

// Lossless Scaling frame generation settings and the user's own Lossless.dll copy, handed to the
// native side through environment variables.
final class Lsfg {
    static final String DLL_NAME = "Lossless.dll";

    private Lsfg() {}

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("lsfg", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
    }

    static boolean on(Context c) { return prefs(c).getBoolean("on", false); }
    /**
     * No range check is made here, and an unset value reads as 2; MULTS lists the values offered
     * for choice.
     */
    static int multiplier(Context c) { return prefs(c).getInt("mult", 2); }
    /**
     * An unset value reads as 50; FLOWS lists the percentages offered for choice.
     */
    static int flow(Context c) { return prefs(c).getInt("flow", 50); }
    static void setOn(Context c, boolean on) { prefs(c).edit().putBoolean("on", on).commit(); }
    static void setMultiplier(Context c, int m) { prefs(c).edit().putInt("mult", m).commit(); }
    static void setFlow(Context c, int f) { prefs(c).edit().putInt("flow", f).commit(); }

    static final int[] MULTS = {2, 3, 4};
    static final int[] FLOWS = {25, 50, 75, 100};

    static File privateCopy(Context c) {
        // Resolves to files/lsfg/Lossless.dll under the app's private directory.
        return new File(new File(c.getFilesDir(), "lsfg"), DLL_NAME);
    }

    // a file of plausible size starting with the "MZ" executable signature
    static boolean looksLikeDll(File f) {
        // Files under 100,000 bytes are rejected, and only the first two bytes are checked for the
        // signature.
        if (!f.isFile() || f.length() < 100_000) return false;
        try (InputStream in = new FileInputStream(f)) {
            return in.read() == 'M' && in.read() == 'Z';
        } catch (IOException | SecurityException e) {
            return false;
        }
    }

    static boolean installed(Context c) {
        return looksLikeDll(privateCopy(c));
    }

    // Copy the user's file into app-private storage. Returns null on success or a short reason.
    static String install(Context c, Uri src) {
        File dst = privateCopy(c);
        // Bytes go to a ".part" file first, so a failed or rejected copy never sits at the final
        // path; the finally block deletes it, and after a successful rename it no longer exists.
        File tmp = new File(dst.getPath() + ".part");
        try {
            File dir = dst.getParentFile();
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) return "can't create " + dir;
            try (InputStream in = c.getContentResolver().openInputStream(src);
                 OutputStream out = new FileOutputStream(tmp)) {
                // The output stream is already open at this point, so an empty temporary file
                // exists until the finally block removes it.
                if (in == null) return "can't open it";
                byte[] buf = new byte[64 * 1024];
                // Copies in 64 KB chunks until read returns -1 at end of stream.
                for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
            }
            if (!looksLikeDll(tmp)) return "that file is not a Windows DLL (Lossless.dll from Lossless Scaling's folder)";
            // The old copy is deleted before the rename moves the new one into place.
            if (dst.exists() && !dst.delete()) return "can't replace the copy";
            return tmp.renameTo(dst) ? null : "can't store it in the app's folder";
        } catch (IOException | SecurityException e) {
            return e.getMessage();
        } finally {
            tmp.delete();
        }
    }

    // ---- optional auto-find in a SAF tree picked by the user ----
    static Uri tree(Context c) {
        String s = prefs(c).getString("tree", null);
        if (s == null) return null;
        Uri uri = Uri.parse(s);
        // only return the tree while its read grant is still held
        for (UriPermission p : c.getContentResolver().getPersistedUriPermissions())
            if (p.getUri().equals(uri) && p.isReadPermission()) return uri;
        return null;
    }

    static void setTree(Context c, Uri tree) {
        // Passing null stores a null string, which removes the saved tree.
        prefs(c).edit().putString("tree", tree == null ? null : tree.toString()).commit();
    }

    static Uri documentsUri() {
        // Builds a document Uri for the Documents folder on primary external storage.
        return DocumentsContract.buildDocumentUri(
                "com.android.externalstorage.documents", "primary:Documents");
    }

    /**
     * Keeps the part after the last colon, so "primary:Games/x" gives "Games/x" and "primary:"
     * gives "the whole storage".
     */
    static String treeName(Uri tree) {
        String id = DocumentsContract.getTreeDocumentId(tree);
        int colon = id.lastIndexOf(':');
        if (colon >= 0) id = id.substring(colon + 1);
        return id.isEmpty() ? "the whole storage" : id;
    }

    // Bounded walk of the picked tree for Lossless.dll, limited in depth and in listed entries.
    static Uri findInTree(Context c, Uri tree) {
        // Two parallel queues pair each folder id with its depth, giving a breadth-first walk that
        // returns the shallowest match first.
        ArrayDeque<String> dirs = new ArrayDeque<>();
        ArrayDeque<Integer> depth = new ArrayDeque<>();
        dirs.add(DocumentsContract.getTreeDocumentId(tree));
        depth.add(0);
        int listed = 0;
        final String[] proj = {DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE};
        // The 20,000 limit counts entries across all folders listed, not per folder.
        while (!dirs.isEmpty() && listed < 20_000) {
            String dir = dirs.poll();
            int d = depth.poll();
            Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, dir);
            try (Cursor cur = c.getContentResolver().query(children, proj, null, null, null)) {
                if (cur == null) continue;
                while (cur.moveToNext()) {
                    listed++;
                    String id = cur.getString(0);
                    String name = cur.getString(1);
                    // Anything whose MIME type is not the directory type is treated as a file.
                    boolean file = !DocumentsContract.Document.MIME_TYPE_DIR.equals(cur.getString(2));
                    if (file && DLL_NAME.equalsIgnoreCase(name))
                        return DocumentsContract.buildDocumentUriUsingTree(tree, id);
                    // The root is depth 0, so folders up to depth 8 are listed and nothing deeper
                    // is queued.
                    if (!file && d < 8) { dirs.add(id); depth.add(d + 1); }
                }
            } catch (RuntimeException e) { // skip the folder, keep looking
                Log.w("vcs", "[launcher] can't list " + dir + ": " + e);
            }
        }
        return null;
    }

    // ---- env handoff ----
    static void env(Context c) {
        File dll = privateCopy(c);
        try {
            Os.setenv("VCS_LSFG", on(c) ? "1" : "0", true);
            Os.setenv("VCS_LSFG_MULT", Integer.toString(multiplier(c)), true);
            Os.setenv("VCS_LSFG_FLOW", Integer.toString(flow(c)), true);
            // When the private copy fails the check, the variable is unset so a value from an
            // earlier call in this process does not linger.
            if (looksLikeDll(dll)) Os.setenv("VCS_LSFG_DLL", dll.getAbsolutePath(), true);
            else Os.unsetenv("VCS_LSFG_DLL");
        } catch (ErrnoException e) {
            Log.e("vcs", "setenv: " + e);
        }
        // Logged only when frame generation is on, and the check is repeated so the log matches
        // what was exported.
        if (on(c)) Log.i("vcs", "[android] frame generation asked for: "
                + "x" + multiplier(c) + ", flow " + flow(c) + "%, "
                + (looksLikeDll(dll) ? DLL_NAME + " " + dll.length() + " bytes"
                        : "no " + DLL_NAME));
    }
}
