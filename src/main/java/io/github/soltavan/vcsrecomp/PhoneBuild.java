package io.github.soltavan.vcsrecomp;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.tukaani.xz.XZInputStream;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Building a game's code pack on the phone: the compiler (Termux's clang packages, downloaded once
 * into toolsDir and checked against the SHA-256 sums in the assets), the game's executable read
 * off the disc, the recompiler the app carries, and the compile. BuildService runs it.
 */
final class PhoneBuild {
    private PhoneBuild() {}

    /** Rows: name, version, path on the server, size, SHA-256, licence (_ for spaces). */
    private static final String LIST = "phone-build-packages.txt";
    // Termux's packages unpack under its own prefix; toolsDir keeps what lies below it.
    private static final String PREFIX = "data/data/com.termux/files/";
    // The recompiler ships with the app as a native executable, named like a library so that
    // Android unpacks it where it may run.
    private static final String RECOMPILER = "librecompiler.so";
    private static final int SECTOR = 2048;

    /** Told each step; throws to stop the build. */
    interface Progress {
        void status(String text) throws IOException;
    }

    /** Where the packages are served; the property points it at another server (a stand-in). */
    private static String server() {
        return System.getProperty("vcsrecomp.packages",
                "https://packages-cf.termux.dev/apt/termux-main/");
    }

    static File toolsDir(Context context) {
        return new File(context.getFilesDir(), "clang");
    }

    /** The build's own folder: what a stopped build had done stays here until the end. */
    static File workDir(Context context, String game) {
        return new File(new File(context.getFilesDir(), "phone-build"), game);
    }

    static List<String[]> packages(Context context) throws IOException {
        List<String[]> rows = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                context.getAssets().open(LIST), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                if (!line.isEmpty() && !line.startsWith("#")) rows.add(line.split("\\s+"));
            }
        }
        return rows;
    }

    static long downloadSize(Context context) {
        long sum = 0;
        try {
            for (String[] p : packages(context)) sum += Long.parseLong(p[3]);
        } catch (IOException e) {
            return 0;
        }
        return sum;
    }

    /** Left in toolsDir once a package is unpacked, so it is downloaded only once. */
    private static File marker(Context context, String[] pkg) {
        return new File(toolsDir(context), ".installed/" + pkg[0] + "_" + pkg[1]);
    }

    static boolean toolsReady(Context context) {
        try {
            for (String[] p : packages(context)) if (!marker(context, p).isFile()) return false;
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    static long treeSize(File f) {
        if (Files.isSymbolicLink(f.toPath())) return 0;
        File[] children = f.listFiles();
        if (children == null) return f.length();
        long sum = 0;
        for (File c : children) sum += treeSize(c);
        return sum;
    }

    static void deleteTree(File f) {
        // A link is removed, never followed: it may point out of the tree.
        File[] children = Files.isSymbolicLink(f.toPath()) ? null : f.listFiles();
        if (children != null) for (File c : children) deleteTree(c);
        f.delete();
    }

    /**
     * Builds the game's code pack and stores it where an imported one goes. Steps that a stopped
     * build finished are not done again.
     */
    static void build(Context context, String game, Progress progress) throws IOException {
        List<String[]> pkgs = packages(context);
        for (int i = 0; i < pkgs.size(); i++) {
            if (!marker(context, pkgs.get(i)).isFile()) {
                install(context, pkgs.get(i), " (" + (i + 1) + "/" + pkgs.size() + ")", progress);
            }
        }
        File work = workDir(context, game);
        work.mkdirs();
        File exe = new File(work, "executable.elf");
        if (!exe.isFile()) {
            progress.status("Reading the game's executable from the disc");
            readExecutable(context, game, exe);
        }
        File src = new File(work, "src");
        if (!src.isDirectory()) {
            run(context, work, "Recompiling the executable", progress, Collections.singletonList(
                    new String[] {src.getPath(), new File(context.getApplicationInfo()
                            .nativeLibraryDir, RECOMPILER).getPath(), game, exe.getPath(),
                            src + ".part"}));
        }
        String clang = new File(toolsDir(context), "usr/bin/clang++").getPath();
        File obj = new File(work, "obj");
        obj.mkdirs();
        File[] sources = src.listFiles();
        Arrays.sort(sources);
        List<String[]> compiles = new ArrayList<>();
        List<String> link = new ArrayList<>(Arrays.asList(clang, "-shared", "-o",
                new File(work, GameFiles.GAME_LIBRARY) + ".part"));
        for (File s : sources) {
            File o = new File(obj, s.getName() + ".o");
            link.add(o.getPath());
            if (!o.isFile()) {
                compiles.add(new String[] {o.getPath(), clang, "-c", "-O2", "-fPIC", "-o",
                        o + ".part", s.getPath()});
            }
        }
        run(context, work, "Compiling", progress, compiles);
        File lib = new File(work, GameFiles.GAME_LIBRARY);
        link.add(0, lib.getPath());
        run(context, work, "Linking", progress,
                Collections.singletonList(link.toArray(new String[0])));
        store(context, game, lib);
        deleteTree(work);
    }

    /** Downloads one package, checks its sum and unpacks it into toolsDir. */
    private static void install(Context context, String[] pkg, String count, Progress progress)
            throws IOException {
        File deb = new File(context.getFilesDir(), "phone-build/" + pkg[0] + ".deb");
        deb.getParentFile().mkdirs();
        MessageDigest sha;
        try {
            sha = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        progress.status("Downloading " + pkg[0] + count);
        HttpURLConnection http = (HttpURLConnection) new URL(server() + pkg[2]).openConnection();
        try {
            if (http.getResponseCode() != 200) {
                throw new IOException("The package server answered " + http.getResponseCode()
                        + " for " + pkg[0] + ".");
            }
            try (InputStream in = http.getInputStream(); OutputStream out = new FileOutputStream(deb)) {
                long size = Math.max(1, Long.parseLong(pkg[3]));
                long got = 0;
                byte[] buffer = new byte[64 * 1024];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    sha.update(buffer, 0, n);
                    got += n;
                    progress.status("Downloading " + pkg[0] + count + ", "
                            + Math.min(100, got * 100 / size) + " %");
                }
            }
        } finally {
            http.disconnect();
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : sha.digest()) hex.append(String.format("%02x", b));
        if (!hex.toString().equals(pkg[4])) {
            deb.delete();
            throw new IOException(pkg[0] + "'s download doesn't match its SHA-256 sum in this"
                    + " app, so it was not used.");
        }
        progress.status("Unpacking " + pkg[0] + count);
        unpack(deb, toolsDir(context));
        deb.delete();
        File done = marker(context, pkg);
        done.getParentFile().mkdirs();
        done.createNewFile();
    }

    /** Unpacks a .deb (an ar archive) whose data.tar.xz holds the files. */
    private static void unpack(File deb, File dir) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                new FileInputStream(deb)))) {
            byte[] header = new byte[60];
            in.readFully(header, 0, 8);
            if (!"!<arch>\n".equals(text(header, 0, 8))) throw new IOException(deb.getName()
                    + " is not a .deb package.");
            while (true) {
                in.readFully(header);
                String name = text(header, 0, 16).trim();
                long size = Long.parseLong(text(header, 48, 10).trim());
                if (name.startsWith("data.tar.xz")) {
                    untar(new XZInputStream(in), dir);
                    return;
                }
                // Members are padded to an even size.
                copy(in, size + (size & 1), null);
            }
        }
    }

    private static void untar(InputStream in, File dir) throws IOException {
        DataInputStream tar = new DataInputStream(in);
        byte[] h = new byte[512];
        String longName = null;
        while (true) {
            tar.readFully(h);
            if (h[0] == 0) return;                          // the end-of-archive block
            long size = Long.parseLong(text(h, 124, 12).trim(), 8);
            long padding = (512 - size % 512) % 512;
            byte type = h[156];
            if (type == 'L') {                              // GNU tar: the next entry's long name
                byte[] b = new byte[(int) size];
                tar.readFully(b);
                copy(tar, padding, null);
                longName = text(b, 0, b.length);
                continue;
            }
            String name = longName != null ? longName : text(h, 0, 100);
            // A POSIX header may carry the name's first part in its prefix field.
            if (longName == null && text(h, 257, 6).equals("ustar") && h[345] != 0) {
                name = text(h, 345, 155) + "/" + name;
            }
            longName = null;
            if (name.startsWith("./")) name = name.substring(2);
            if (name.startsWith(PREFIX)) name = name.substring(PREFIX.length());
            File f = new File(dir, name);
            if (type == '5') {
                f.mkdirs();
            } else if (type == '2') {
                f.getParentFile().mkdirs();
                Files.deleteIfExists(f.toPath());
                Files.createSymbolicLink(f.toPath(), Paths.get(text(h, 157, 100)));
            } else if (type == '0' || type == 0) {
                f.getParentFile().mkdirs();
                Files.deleteIfExists(f.toPath());
                try (OutputStream out = new FileOutputStream(f)) {
                    copy(tar, size, out);
                }
                if ((Long.parseLong(text(h, 100, 8).trim(), 8) & 0100) != 0) {
                    f.setExecutable(true, false);
                }
                size = 0;
            }
            copy(tar, size + padding, null);                // what is left of the entry
        }
    }

    /** Copies n bytes to out, or skips them (out null). */
    private static void copy(DataInputStream in, long n, OutputStream out) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        while (n > 0) {
            int part = (int) Math.min(n, buffer.length);
            in.readFully(buffer, 0, part);
            if (out != null) out.write(buffer, 0, part);
            n -= part;
        }
    }

    /** A NUL-ended text field. */
    private static String text(byte[] b, int at, int n) {
        int end = at;
        while (end < at + n && b[end] != 0) end++;
        return new String(b, at, end - at, StandardCharsets.ISO_8859_1);
    }

    /** Copies the game's executable, the file SYSTEM.CNF's BOOT2 line names, off its disc. */
    private static void readExecutable(Context context, String game, File out)
            throws IOException {
        Uri disc = GameFiles.disc(context, game);
        String name = DiscCheck.game(game).name;
        if (disc == null) throw new IOException("No disc is chosen for " + name + ".");
        try (ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(disc, "r");
             FileInputStream in = new FileInputStream(pfd.getFileDescriptor())) {
            FileChannel channel = in.getChannel();
            DiscCheck.Result checked = DiscCheck.check(channel, "The chosen disc");
            if (!checked.ok) throw new IOException(checked.message);
            if (!game.equals(checked.game)) {
                throw new IOException("The chosen disc is not " + name + "'s.");
            }
            // The root directory's record sits at offset 156 of the primary volume descriptor.
            ByteBuffer pvd = read(channel, 16L * SECTOR, SECTOR);
            ByteBuffer root = read(channel, (pvd.getInt(158) & 0xFFFFFFFFL) * SECTOR,
                    pvd.getInt(166));
            long[] cnf = find(root, "SYSTEM.CNF");
            String boot = StandardCharsets.ISO_8859_1.decode(
                    read(channel, cnf[0], (int) cnf[1])).toString();
            boot = boot.substring(boot.indexOf("BOOT2"));
            boot = boot.substring(boot.indexOf('\\') + 1, boot.indexOf(';'));
            long[] exe = find(root, boot);
            File part = new File(out + ".part");
            try (FileChannel to = new RandomAccessFile(part, "rw").getChannel()) {
                to.truncate(0);
                for (long done = 0; done < exe[1]; ) {
                    done += channel.transferTo(exe[0] + done, exe[1] - done, to);
                }
            }
            if (!part.renameTo(out)) throw new IOException("Can't keep the executable.");
        }
    }

    /** A file's place and size ({offset, size}) in a directory's records. */
    private static long[] find(ByteBuffer dir, String wanted) throws IOException {
        for (int pos = 0; pos < dir.limit(); ) {
            int len = dir.get(pos) & 0xFF;
            if (len == 0) {                                 // the rest of this sector is padding
                pos = (pos / SECTOR + 1) * SECTOR;
                continue;
            }
            byte[] id = new byte[dir.get(pos + 32) & 0xFF];
            for (int i = 0; i < id.length; i++) id[i] = dir.get(pos + 33 + i);
            if (text(id, 0, id.length).split(";")[0].equalsIgnoreCase(wanted)) {
                return new long[] {(dir.getInt(pos + 2) & 0xFFFFFFFFL) * SECTOR,
                        dir.getInt(pos + 10) & 0xFFFFFFFFL};
            }
            pos += len;
        }
        throw new IOException("The disc has no " + wanted + ".");
    }

    private static ByteBuffer read(FileChannel channel, long pos, int n) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN);
        while (b.hasRemaining()) {
            if (channel.read(b, pos + b.position()) < 0) throw new IOException("The disc ends early.");
        }
        b.flip();
        return b;
    }

    /**
     * Runs the jobs ({output, command...}), up to one a core at once; a job writes output.part,
     * which becomes output when its process ends well. The output goes to the work folder's log.
     */
    private static void run(Context context, File work, String what, Progress progress,
                            List<String[]> jobs) throws IOException {
        File log = new File(work, "log.txt");
        int cores = Runtime.getRuntime().availableProcessors();
        Map<Process, File> running = new HashMap<>();
        int next = 0;
        int done = 0;
        try {
            while (done < jobs.size()) {
                while (next < jobs.size() && running.size() < cores) {
                    String[] job = jobs.get(next++);
                    deleteTree(new File(job[0] + ".part"));
                    ProcessBuilder b = new ProcessBuilder(Arrays.copyOfRange(job, 1, job.length))
                            .redirectErrorStream(true)
                            .redirectOutput(ProcessBuilder.Redirect.appendTo(log));
                    // Termux's programs look for their libraries under its prefix.
                    b.environment().put("LD_LIBRARY_PATH",
                            new File(toolsDir(context), "usr/lib").getPath());
                    running.put(b.start(), new File(job[0]));
                }
                progress.status(jobs.size() == 1 ? what : what + " " + done + "/" + jobs.size());
                Thread.sleep(100);
                for (Iterator<Map.Entry<Process, File>> it = running.entrySet().iterator();
                     it.hasNext(); ) {
                    Map.Entry<Process, File> e = it.next();
                    if (e.getKey().isAlive()) continue;
                    it.remove();
                    if (e.getKey().exitValue() != 0) throw new IOException(what + " failed: "
                            + tail(log));
                    File out = e.getValue();
                    if (!new File(out + ".part").renameTo(out)) {
                        throw new IOException("Can't keep " + out.getName() + ".");
                    }
                    done++;
                }
            }
        } catch (InterruptedException e) {
            throw new InterruptedIOException(what + " was stopped.");
        } finally {
            for (Process p : running.keySet()) p.destroy();
        }
    }

    /** The log's last line, which says why a step failed. */
    private static String tail(File log) throws IOException {
        List<String> lines = Files.readAllLines(log.toPath(), StandardCharsets.UTF_8);
        return lines.isEmpty() ? "no output" : lines.get(lines.size() - 1);
    }

    /** Checks the built library as an import is checked, and stores it read-only in its place. */
    private static void store(Context context, String game, File lib) throws IOException {
        String problem = GameFiles.checkLibrary(lib);
        if (problem == null) problem = GameFiles.stampProblem(lib);
        if (problem == null && !game.equals(GameFiles.libraryFileGame(lib))) {
            problem = "The built library is not " + DiscCheck.game(game).name + "'s.";
        }
        if (problem != null) {
            lib.delete();                                   // so the next build links again
            throw new IOException(problem);
        }
        File dst = GameFiles.gameLibrary(context, game);
        dst.getParentFile().mkdirs();
        // A stale load error must not outlive the library it described.
        GameFiles.loadError(context).delete();
        if (dst.exists()) {
            dst.setWritable(true);
            dst.delete();
        }
        if (!lib.renameTo(dst) || !dst.setReadOnly()) {
            throw new IOException("Couldn't store it in the app's folder.");
        }
    }
}
